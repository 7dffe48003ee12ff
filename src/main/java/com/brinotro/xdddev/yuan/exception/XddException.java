/*
 * Runtime error that carries an int code along with the usual message and cause. getVellaMessage
 * returns null here and is overridden by subclasses that carry a server message.
 */
package com.brinotro.xdddev.yuan.exception;

/**
 * 应用内的错误，code 为错误码（HTTP 状态码、服务器错误码映射后的 2xxxx、网络 1xxxx、取消 50000 等）。
 */
public class XddException extends RuntimeException {

	private final int code;

	public XddException(int code) {
		this.code = code;
	}

	/** loggable 为 false 时不打印错误栈 */
	public XddException(int code, boolean loggable) {
		// A writableStackTrace of false skips capturing the stack trace; suppression is disabled
		// as well.
		super(null, null, false, loggable);
		this.code = code;
	}

	public XddException(int code, String message) {
		super(message);
		this.code = code;
	}

	public XddException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/** 给用户看的服务器提示，没有时为 null */
	public String getVellaMessage() {
		return null;
	}

	@Override
	public String toString() {
		// E.g. code 404 with message m prints as XddException(404): m, and a subclass prints its
		// own simple name.
		return getClass().getSimpleName() + "(" + code + "): " + getMessage();
	}
}
