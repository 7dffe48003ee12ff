/*
 * Thread that remembers a cancel request made through interrupt.
 */
package com.brinotro.xdddev.yuan.system;

/**
 * 可取消的线程：interrupt() 即取消，之后 isCancelled() 为 true。
 */
public class XThread extends Thread {

	private volatile boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void interrupt() {
		// The flag is set before interrupting, so code woken by the interrupt already sees
		// isCancelled() as true.
		cancelled = true;
		super.interrupt();
	}
}
