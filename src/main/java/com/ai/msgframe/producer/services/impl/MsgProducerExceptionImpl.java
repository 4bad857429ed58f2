/*
 * Stores a record of a message send that failed. It serializes the message, shortens the exception
 * text, and passes both to the DAO along with the center name taken from the config. Errors from
 * serializing or saving are printed and not thrown, so saveException reports no failure to its
 * caller.
 */
package com.ai.msgframe.producer.services.impl;

import com.ai.msgframe.bean.config.MfConfig;
import com.ai.msgframe.dao.impl.MsgProducerExceptionDAOImpl;
import com.ai.msgframe.dao.interfaces.IMsgProducerExceptionDAO;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.persistence.IMsgProducerExceptionInterface;
import com.ai.msgframe.util.MsgUtil;

import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgProducerExceptionImpl implements IMsgProducerExceptionInterface {
    private static final transient Logger log = LoggerFactory.getLogger(MsgProducerExceptionImpl.class);
    
    private IMsgProducerExceptionDAO producerExcepDao = new MsgProducerExceptionDAOImpl();
    
    String centerName;
    
    public MsgProducerExceptionImpl(MfConfig mfConfig) {
        centerName = mfConfig.getCenterName();
    }
    
    public void saveException(String msgId, MsgFMessage message, String topic, String excep) throws JMSException{
        if(msgId==null)msgId="";
        // Stays null if serialization fails, and the row is then saved without content.
        byte[] msg_content = null;
        
        try {
            msg_content = MsgUtil.serializeObject(message);
        } catch (MsgFrameClientException e) {
            e.printStackTrace();
        }
        
        // Text longer than 3000 characters keeps only its first 3000; for example, a
        // 3500-character trace loses its last 500.
        if(excep!=null&&excep.length()>3000){
            excep = excep.substring(0, 3000);
        }
        
        try {
            producerExcepDao.saveException(msgId, msg_content, centerName, topic, excep);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
}
