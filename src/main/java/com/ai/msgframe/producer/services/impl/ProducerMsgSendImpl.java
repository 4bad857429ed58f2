package com.ai.msgframe.producer.services.impl;

import com.ai.msgframe.bean.BOMsgErrorBean;
import com.ai.msgframe.bean.BOMsgLogBean;
import com.ai.msgframe.bean.BOMsgSendBean;
import com.ai.msgframe.dao.impl.ProducerMsgErrorDAOImpl;
import com.ai.msgframe.dao.impl.ProducerMsgInfoDAOImpl;
import com.ai.msgframe.dao.impl.ProducerMsgLogDAOImpl;
import com.ai.msgframe.dao.interfaces.IProducerMsgErrorDAO;
import com.ai.msgframe.dao.interfaces.IProducerMsgInfoDAO;
import com.ai.msgframe.dao.interfaces.IProducerMsgLogDAO;
import com.ai.msgframe.exception.ExceptionCodeEnum;
import com.ai.msgframe.exception.MsgFrameClientException;
import com.ai.msgframe.message.MsgFMessage;
import com.ai.msgframe.producer.client.MfProducerClient;
import com.ai.msgframe.producer.services.interfaces.IProducerMsgSendInterface;
import com.ai.msgframe.util.MsgUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 消息发送处理
 */
public class ProducerMsgSendImpl implements IProducerMsgSendInterface {
    private static final transient Logger log = LoggerFactory.getLogger(ProducerMsgSendImpl.class);
    
    private IProducerMsgErrorDAO producerMsgErrorDao = new ProducerMsgErrorDAOImpl();
    
    private IProducerMsgInfoDAO producerMsgInfoDao = new ProducerMsgInfoDAOImpl();
    
    private IProducerMsgLogDAO producerMsgLogDao = new ProducerMsgLogDAOImpl();

    /**
     * The last message id given out: the current time in milliseconds, or one more than the last
     * id when that is not smaller, so no two messages of this JVM share an id.
     */
    private static final AtomicLong LAST_MSG_ID = new AtomicLong();
    
    /**
     * Each thread gets a random UUID as its transaction id on first use, and a new one after a
     * commit or rollback succeeds. Threads started later inherit their parent's id, so their sends
     * join the parent's transaction.
     */
    public ThreadLocal<String> threadLocal = new InheritableThreadLocal<String>() {
        /** 复写本地变量方法，该方法用于返回当前线程本地变量的初始值 */
        protected String initialValue() {
            return UUID.randomUUID().toString();
        }
    };

    /** The transaction id that this thread's last commit sent; flushMsg2Log moves its rows. */
    private ThreadLocal<String> committed = new ThreadLocal<String>();
    
    /**
     * Only stores the message as a pending row with state "1" under the current transaction id.
     * Nothing reaches the broker until commit.
     */
    public void send(String topic, MsgFMessage message) throws MsgFrameClientException {
        try {
            byte[] buf = MsgUtil.serializeObject(message);
            BOMsgSendBean msgSendBean = new BOMsgSendBean();
            msgSendBean.setS_MsgContect(buf);
            msgSendBean.setS_MsgId(LAST_MSG_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
            msgSendBean.setS_CreateDate(new Timestamp((new Date()).getTime()));
            msgSendBean.setS_State("1");
            msgSendBean.setS_Topic(topic);
            msgSendBean.setS_TransactionId(threadLocal.get());
            producerMsgInfoDao.saveMsg(msgSendBean);
        }
        catch (Exception e) {
            log.error("发送失败", e);
            throw new MsgFrameClientException(ExceptionCodeEnum.R20001,e);
        }
    }
    
    /**
     * Each pending message of this transaction gets up to three send attempts. Only messages
     * failing all three are written to the error table, which makes the result false. An
     * exception while loading or updating rows is logged and also makes it false.
     */
    public boolean commit() {
        List<BOMsgSendBean> errorMsgList = new ArrayList<BOMsgSendBean>();
        List<BOMsgSendBean> sendFailMsgList = new ArrayList<BOMsgSendBean>();
        boolean commitflag = true;
        BOMsgSendBean[] beans = null;
        try {
        	beans = producerMsgInfoDao.getMsgInfo(threadLocal.get());
            // 第一次尝试提交消息
            if(beans!=null&&beans.length>0){
                for(int i=0;i<beans.length;i++){
                    try{
                        // 第一次发送消息
                        sendMsg(beans[i]);
                    }catch(Exception e){
                        log.error("消息对象：msgId="+beans[i].getS_MsgId()+",transactionId="+beans[i].getS_TransactionId()+"，消息提交失败,进行第二次消息提交",e);
                        errorMsgList.add(beans[i]);
                    }
                }
            }
            // Second pass covers only messages that failed the first, in their original order.
            if(!errorMsgList.isEmpty()){
                // 第二次尝试提交消息
                for(int i=0;i<errorMsgList.size();i++){
                    BOMsgSendBean bean = errorMsgList.get(i);
                    try{
                        sendMsg(bean);
                    }catch(Exception e){
                        log.error("消息对象：msgId="+bean.getS_MsgId()+",transactionId="+bean.getS_TransactionId()+"，消息提交失败,进行第三次消息提交",e);
                        sendFailMsgList.add(bean);
                    }
                }    
            }
            // 第三次尝试提交消息，失败消息保存到数据库
            if(!sendFailMsgList.isEmpty()){
                for(int i=0;i<sendFailMsgList.size();i++){
                    BOMsgSendBean failBean = sendFailMsgList.get(i);
                    try{
                        sendMsg(failBean);
                    }catch(Exception e){
                        log.error("消息对象：msgId="+failBean.getS_MsgId()+",transactionId="+failBean.getS_TransactionId()+"，发送失败,消息存储数据库",e);
                        // If this save throws, control jumps to the outer catch. Later failed
                        // messages are then neither retried nor saved, and the state update below
                        // is skipped.
                        saveErrorMsg(failBean, e);
                        commitflag = false;
                    }
                }    
            }
            // Sets every row of the transaction to "2", including messages just saved as errors.
            updateMsgInfo("2");
            committed.set(threadLocal.get());
            threadLocal.remove();
        }
        catch (Exception e1) {
            log.error("提交异常", e1);
            commitflag = false;
        }
        return commitflag;
    }
    
    /**
     * 保存发送失败的消息
     * @param bean
     * @param e
     * @throws MsgFrameClientException
     */
    private void saveErrorMsg(BOMsgSendBean bean, Exception e) throws MsgFrameClientException {
        try {
            BOMsgErrorBean msgErrorBean = new BOMsgErrorBean();
            msgErrorBean.setS_MsgId(bean.getS_MsgId());
            msgErrorBean.setS_State(bean.getS_State());
            msgErrorBean.setS_Topic(bean.getS_Topic());
            // Caps the stored text at 3500 characters. A null exception leaves the info unset.
            if(e!=null&&e.toString().length()>3500){
                msgErrorBean.setS_ExceptionInfo(e.toString().substring(0, 3500));
            }else if(e!=null){
                msgErrorBean.setS_ExceptionInfo(e.toString());
            }
            producerMsgErrorDao.saveErrorMsg(msgErrorBean);
        }
        catch (Exception e1) {
            log.error("保存错误消息失败", e1);
            throw new MsgFrameClientException(ExceptionCodeEnum.R20002,e1);
        }
    }
    /**
     * 发送消息
     * @param msgSendBean
     * @throws MsgFrameClientException
     */
    private void sendMsg(BOMsgSendBean msgSendBean) throws MsgFrameClientException {
        try{
            MsgFMessage msg = MsgUtil.transformBean(msgSendBean);
            // A new client is created for every attempt.
            new MfProducerClient().send(msgSendBean.getS_Topic(), msg);
        }catch(Exception e){
            log.error("发送消息失败", e);
            throw new MsgFrameClientException(ExceptionCodeEnum.R20009,e);
        }
    }
    
    /**
     * 保存日志消息
     * @param beans
     * @param type
     * @throws MsgFrameClientException
     */
    private void saveLogInfo(BOMsgSendBean[] beans,String type) throws MsgFrameClientException {
        // A null or empty array writes nothing. Every log row gets the given state and the current
        // time, not the original creation date.
        try{
            if(beans!=null&&beans.length>0){
                BOMsgLogBean[] logBeans = new BOMsgLogBean[beans.length];
                for(int i=0;i<beans.length;i++){
                    BOMsgSendBean msgSendBean  = beans[i];
                    BOMsgLogBean logBean = new BOMsgLogBean();
                    logBean.setS_MsgId(msgSendBean.getS_MsgId());
                    logBean.setS_TransactionId(msgSendBean.getS_TransactionId());
                    logBean.setS_State(type);
                    logBean.setS_CreateDate(new Timestamp((new Date()).getTime()));
                    logBean.setS_Topic(msgSendBean.getS_Topic());
                    logBean.setS_MsgContect(msgSendBean.getS_MsgContect());
                    logBeans[i] = logBean;
                }
                producerMsgLogDao.saveLogMsg(logBeans);
            }
        }catch(Exception e){
            log.error("保存日志消息失败", e);
            throw new MsgFrameClientException(ExceptionCodeEnum.R20001,e);
        }
    }
    
    /**
     * 删除消息
     * @param beans
     * @throws MsgFrameClientException
     */
    private void deleteSendInfo(BOMsgSendBean[] beans) throws MsgFrameClientException {
       try{
           producerMsgInfoDao.deleteSendMsg(beans);
       }catch(Exception e){
           log.error("保存错误消息失败", e);
           throw new MsgFrameClientException(ExceptionCodeEnum.R20007,e);
       }
    } 
    
    /**
     * Marks the transaction's rows with state "3" and keeps them. Returns false only if loading or
     * updating throws.
     */
    public boolean rollback() {
        boolean rollbackflag = true;
        try {
            producerMsgInfoDao.getMsgInfo(threadLocal.get());
            updateMsgInfo("3");
            threadLocal.remove();
        }
        catch (Exception e) {
            try{
                log.error("回滚失败", e);
                throw new MsgFrameClientException(ExceptionCodeEnum.R20003,e);
            }catch(MsgFrameClientException e1){
                rollbackflag = false;
            }
        }
        return rollbackflag;
    }
    
    /**
     * 把本线程最后提交的事务的消息转移到日志表并删除
     * @throws MsgFrameClientException
     */
    public void flushMsg2Log() throws MsgFrameClientException  {
        try{
            BOMsgSendBean[] beans = producerMsgInfoDao.getMsgInfo(committed.get());
            // Rows are copied to the log before they are deleted. A failed log save therefore
            // keeps them in the send table, while a failed delete leaves them in both tables.
            saveLogInfo(beans,"2");
            deleteSendInfo(beans);
        }catch(Exception e){
            log.error(" 把已发送的消息定时转移到日志表异常", e);
            throw new MsgFrameClientException(ExceptionCodeEnum.R20008,e);
        }
    }
    
    /**
     * Changes the state of every row with the current thread's transaction id.
     */
    private void updateMsgInfo(String s_State) throws MsgFrameClientException{
        try{
            producerMsgInfoDao.updateMsgInfo(threadLocal.get(),s_State);
        }catch(Exception e){
            log.error("更新事务消息状态异常", e);
            throw new MsgFrameClientException("更新事务消息状态异常",e);
        }
    }
}
