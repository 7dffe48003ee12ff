/*
 * Base for cancellable background work. cancel sets a volatile flag that execute implementations
 * poll through checkCancel, which throws code 50000. TaskThread also reads isCanceled after
 * execute returns.
 */
package com.brinotro.xdddev.yuan.task;

import com.brinotro.xdddev.yuan.exception.XddException;

/**
 * 后台任务，由 TaskUtil.executeProtocol 在工作线程里执行。
 */
public abstract class AbstractTask {

	/**
	 * Volatile so a cancel made on the main thread is seen by the worker thread.
	 */
	private volatile boolean canceled;

	public abstract void execute() throws Exception;

	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** 报告进度：0..100，101 为全部做完。默认不处理，要看进度的一方（如 PublishService）覆盖它 */
	protected void broadcastProgress(int progress) {
	}

	/** 已取消时抛出 50000 */
	protected void checkCancel() {
		if (canceled) {
			throw new XddException(50000);
		}
	}
}
