/*
 * executeProtocol starts one TaskThread per task and returns it so the caller can cancel it by
 * interrupting. The thread runs execute and turns any other exception into an XddException with
 * code 30000. If either cancel flag is set, the outcome is replaced with 50000. onComplete is then
 * posted to the main handler.
 */
package com.brinotro.xdddev.yuan.task.util;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.system.XThread;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.util.LogUtils;

/**
 * 在工作线程里执行任务，结束后在主线程回调结果码：0 成功，50000 取消，其余为错误码。
 */
public class TaskUtil {

	public interface ProtocolCompletion {
		void onComplete(int code, XddException e);
	}

	public static TaskThread executeProtocol(AbstractTask task, ProtocolCompletion completion) {
		TaskThread thread = new TaskThread(task, completion);
		thread.start();
		// The thread is returned so the caller can interrupt it later.
		return thread;
	}

	public static class TaskThread extends XThread {

		private final AbstractTask task;
		private final ProtocolCompletion completion;

		private TaskThread(AbstractTask task, ProtocolCompletion completion) {
			this.task = task;
			this.completion = completion;
		}

		/** 取消任务（中断进行中的请求），结果为 50000；先记下取消，再中断请求，工作线程才不会把中断当成网络错误 */
		@Override
		public void interrupt() {
			super.interrupt();
			task.cancel();
		}

		@Override
		public void run() {
			XddException error = null;
			try {
				task.execute();
			} catch (XddException e) {
				error = e;
			} catch (Exception e) {
				// Any other exception, including a runtime one, becomes code 30000 with the
				// original kept as the cause.
				error = new XddException(30000, e);
			}
			// Checked after execute so a cancel wins even if the task finished or failed; for
			// example, a request broken by the interrupt reports 50000, not 30000.
			if (isCancelled() || task.isCanceled()) {
				error = new XddException(50000);
			} else if (error != null) {
				LogUtils.e("TaskUtil", "task failed", error);
			}
			final XddException e = error;
			// With a null completion the task still runs, just without a callback.
			if (completion != null) {
				XddApp.handler.post(new Runnable() {
					@Override
					public void run() {
						// Code 0 only when there was no exception and no cancel.
						completion.onComplete(e == null ? 0 : e.getCode(), e);
					}
				});
			}
		}
	}
}
