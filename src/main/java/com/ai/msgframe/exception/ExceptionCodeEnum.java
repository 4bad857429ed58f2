/*
 * Error codes with Chinese descriptions; MsgFrameClientException joins code and description as
 * "code:description" in its message.
 */
package com.ai.msgframe.exception;

/**
 * 客户端异常编码
 */
public enum ExceptionCodeEnum
{
	/**
	 * The code string of each constant equals the constant's own name.
	 */
	R90000("R90000", "集群类型不支持"),
	R20001("R20001", "保存或发送消息失败"),
	R20002("R20002", "保存错误消息失败"),
	R20003("R20003", "回滚失败"),
	R20007("R20007", "删除已发送消息失败"),
	R20008("R20008", "消息转移到日志表失败"),
	R20009("R20009", "发送消息失败");

	private final String code;

	private final String message;

	private ExceptionCodeEnum(String code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public String getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message;
	}
}
