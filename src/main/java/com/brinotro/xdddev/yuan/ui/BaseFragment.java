/*
 * A base fragment that passes progress, navigation, transition and error calls to its host
 * BaseActivity. It does so only while the fragment is attached and the activity reports isShowing;
 * at any other time the call is dropped without notice. It keeps the worker threads registered
 * with it and interrupts the live ones each time the fragment pauses. On each resume it sets the
 * status bar color and calls the updateUnread hook.
 */
package com.brinotro.xdddev.yuan.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.newadd.utils.StatusBarUtils;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment implements BaseConstants{

	private List<TaskUtil.TaskThread> threads = new ArrayList<TaskUtil.TaskThread>();

	/**
	 * The host is cast without a check, so a host that is not a BaseActivity throws
	 * ClassCastException; before the fragment is attached, getActivity gives null and so does this
	 * method.
	 */
	public BaseActivity getBaseActivity() {
		return (BaseActivity) this.getActivity();
	}

	public void onException(int gobackActivityId, XddException exception, int showErrorId) {
		BaseActivity baseAcitvity = this.getBaseActivity();
		if (baseAcitvity != null && baseAcitvity.isShowing()) {
			baseAcitvity.onException(gobackActivityId, exception, showErrorId);
		}
	}

	/**
	 * Threads stay in the list after they finish; onPause skips entries that are null or no longer
	 * alive.
	 */
	public void registerThread(TaskUtil.TaskThread tThread) {
		this.threads.add(tThread);
	}


	public void startActivityWithTitle(Intent intent) {
		BaseActivity baseAcitvity = this.getBaseActivity();
		if (baseAcitvity != null && baseAcitvity.isShowing()) {
			baseAcitvity.startActivityWithTitle(intent);
		}
	}


	public void startActivityForResultWithTitle(Intent intent, int reqCode) {
		BaseActivity baseAcitvity = this.getBaseActivity();
		if (baseAcitvity != null && baseAcitvity.isShowing()) {
			baseAcitvity.startActivityForResultWithTitle(intent, reqCode);
		}
	}

	public void overridePendingTransition(int enterAnim, int exitAnim) {
		BaseActivity baseAcitvity = this.getBaseActivity();
		if (baseAcitvity != null && baseAcitvity.isShowing()) {
			baseAcitvity.overridePendingTransition(enterAnim, exitAnim);
		}
	}

	public void startProgressBar(int title, TaskUtil.TaskThread taskThread) {
		BaseActivity baseAcitvity = this.getBaseActivity();
		if (baseAcitvity != null && baseAcitvity.isShowing()) {
			baseAcitvity.startProgressBar(title, taskThread);
		}
	}

	public void closeProgressBar() {
		BaseActivity baseAcitvity = this.getBaseActivity();
		if (baseAcitvity != null && baseAcitvity.isShowing()) {
			baseAcitvity.closeProgressBar();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setStatusBar();
		updateUnread();
	}

	protected void setStatusBar(){
		StatusBarUtils.setColor(getActivity(), getResources().getColor(R.color.new_window_color));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		for (TaskUtil.TaskThread taskThread : this.threads) {
			if (taskThread != null && taskThread.isAlive()) {
				// interrupt only sets the thread's interrupt flag or wakes it from a blocking
				// call, so the task itself must check the flag in order to stop.
				taskThread.interrupt();
			}
		}
	}

	/**
	 * An empty hook that runs at the end of every onResume; subclasses may override it.
	 */
	public void updateUnread(){

	}
}
