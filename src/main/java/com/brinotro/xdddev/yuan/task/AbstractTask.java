package com.brinotro.xdddev.yuan.task;

import com.brinotro.xdddev.yuan.exception.XddException;

/**
 * 后台任务，由 TaskUtil.executeProtocol 在工作线程里执行。
 */
public abstract class AbstractTask {

	private volatile boolean canceled;

	public abstract void execute() throws Exception;

	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** 已取消时抛出 50000 */
	protected void checkCancel() {
		if (canceled) {
			throw new XddException(50000);
		}
	}
}
