/*
 * Carries a single integer result code from a server response.
 */
package com.brinotro.xdddev.yuan.ui.bean;

/**
 * 只带结果码的应答，200 为成功。
 */
public class SuccessBean {

	public int code;
}
