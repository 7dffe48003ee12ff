package com.brinotro.xdddev.yuan.exception;

/**
 * 网络请求的错误：code 为 HTTP 状态码或 1xxxx 网络错误码；服务器返回 {code, msg} 时带着 msg。
 */
public class XddNetworkException extends XddException {

	private final String msg;

	public XddNetworkException(int code, String msg) {
		super(code, msg);
		this.msg = msg;
	}

	public XddNetworkException(int httpStatus, int serverCode, String msg) {
		super(httpStatus, serverCode + " " + msg);
		this.msg = msg;
	}

	@Override
	public String getVellaMessage() {
		return msg;
	}
}
