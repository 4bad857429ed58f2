/*
 * Checked exception for the client. Constructors taking a code or an ExceptionCodeEnum prefix the
 * message with "code:" and record the code; those taking only a message leave getCode null.
 */
package com.ai.msgframe.exception;

/**
 * 消息框架客户端异常，message以"编码:描述"开头
 */
public class MsgFrameClientException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String code;

	/**
	 * Delegates to the (code, message) constructor, so R20001 gives the message "R20001:" followed
	 * by its description.
	 */
	public MsgFrameClientException(ExceptionCodeEnum codeEnum)
	{
		this(codeEnum.getCode(), codeEnum.getMessage());
	}

	public MsgFrameClientException(ExceptionCodeEnum codeEnum, Throwable cause)
	{
		super(codeEnum.getCode() + ":" + codeEnum.getMessage(), cause);
		this.code = codeEnum.getCode();
	}

	public MsgFrameClientException(String message)
	{
		super(message);
	}

	public MsgFrameClientException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public MsgFrameClientException(String code, String message)
	{
		super(code + ":" + message);
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
