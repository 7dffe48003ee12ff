/*
 * Wraps one reused Toast pinned to the bottom of the screen; each show call replaces its text and
 * duration, and nothing is shown while the owning BaseActivity reports that it is not showing.
 */
package com.brinotro.xdddev.yuan.ui;

import android.view.Gravity;
import android.widget.Toast;

/*
 * 用于替换Toast显示，以免麻烦
 */
public class ActivityToast {

	Toast mToast;
	private BaseActivity mContext;
	public ActivityToast(BaseActivity context){
		this.mContext = context;
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.BOTTOM, 0, 0);
	}
	
	public void show(int resId,int duration){
		if(!mContext.isShowing()){
			return;
		}
		mToast.setText(resId);
		mToast.setDuration(duration);
		mToast.show();
	}
	public void show(String text, int duration) {
		if(!mContext.isShowing()){
			return;
		}
		mToast.setText(text);
		mToast.setDuration(duration);
		mToast.show();
	}
	
	public void hide(){
		mToast.cancel();
	}
}
