/*
 * Edits three chat permission checkboxes (master, teacher, class). On creation, GetChatSettingTask
 * fetches the current flags into mFlag, tFlag and cFlag, and the completion callback copies them
 * into the checkboxes. Leaving through back or the left title button calls setChatSetting, which
 * compares the checkboxes with those flags. If nothing changed it finishes at once. Otherwise it
 * sends the new flags, re-fetches the profile, and finishes after the request ends, even on
 * failure.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ChatProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

public class SettingChatActivity extends BaseActivity implements
		TitleActionBar.TitleActionBarListener {
	private CheckBox cb_master;
	private CheckBox cb_teacher;
	private CheckBox cb_class;
	/**
	 * Each flag is 1 for enabled, and any other value shows an unchecked box. All three stay 0
	 * until the fetch fills them.
	 */
	private int      mFlag; 
	private int      tFlag;
	private int      cFlag;
	private TitleActionBar mTitleActionBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_chat_activity);

		if (mInitViewFail) {
			return;
		}
		
		curTitle = getResources().getString(R.string.settings_chat);
		mTitleActionBar=(TitleActionBar) findViewById(R.id.setting_chat_title);
		mTitleActionBar.setTitleActionBarListener(this);
		mTitleActionBar.setTitleActionBar(3, preTitle, 0, curTitle, null);
		initView();

		//根据当前设置更新选择按钮
		getChatSetting();
	}

	/**
	 * The three rows reuse one item layout, so each row's description and checkbox are found
	 * inside its own container view.
	 */
	private void initView() {
		View view = findViewById(R.id.settings_chat_master);
		TextView tv= (TextView) view.findViewById(R.id.setting_item_desc);
		tv.setText(R.string.settings_chat_master);
		cb_master=(CheckBox) view.findViewById(R.id.setting_check_button);
		view=findViewById(R.id.settings_chat_teacher);
		tv= (TextView) view.findViewById(R.id.setting_item_desc);
		tv.setText(R.string.settings_chat_teacher);
		cb_teacher=(CheckBox) view.findViewById(R.id.setting_check_button);
		view=findViewById(R.id.settings_chat_class);
		tv= (TextView) view.findViewById(R.id.setting_item_desc);
		tv.setText(R.string.settings_chat_class);
		cb_class=(CheckBox) view.findViewById(R.id.setting_check_button);
	}
	private void updateChatItemSetting() {// update the items of chat setting
		cb_master.setChecked(mFlag==1?true:false);
		cb_teacher.setChecked(tFlag==1?true:false);
		cb_class.setChecked(cFlag==1?true:false);
		
	}
	
	@Override
	public void onBackPressed() {
		setChatSetting();
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked){
		case LEFT:
			setChatSetting();
			break;
		default:
			break;
		}
	}
	
	private void getChatSetting() {
		TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new GetChatSettingTask(), new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int status, XddException ex) {
				closeProgressBar();
				// On a nonzero status the error is reported and the checkboxes keep their
				// unchecked defaults.
				if(status!=0){
					onException(status, ex, -1);
				}else{
					updateChatItemSetting();
				}
				
			}
		});
		registerThread(thread);
		startProgressBar(R.string.processing_setting_info, thread);
	}

	/**
	 * request becomes true if any box differs from its stored flag. E.g. stored 1,0,1 with master
	 * unchecked gives flag 0 ≠ 1, so a save is sent. The flags are overwritten before the save so
	 * the task sends the new values.
	 */
	private void setChatSetting() {
		Boolean request=false;
		int flag=cb_master.isChecked()?1:0;
		request= mFlag!=flag ? true:request;
		mFlag=flag;
		flag=cb_teacher.isChecked()?1:0;
		request= tFlag!=flag ? true:request;
		tFlag=flag;
		flag=cb_class.isChecked()?1:0;
		request= cFlag!=flag ? true:request;
		cFlag=flag;
		if(!request){
			finish();
		}else{
			TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
				@Override
				public void execute() throws Exception {
					ChatProtocol.setSettings(mFlag,tFlag,cFlag).execute();
					// The profile is re-fetched after the chat settings are saved.
					ProfileProtocol.getFetchProtocol().execute();
				}
			}, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int status, XddException ex) {
					closeProgressBar();
					if(status!=0){
						onException(status ,ex, -1);
					}
					// finish runs after the error is reported too, so a failed save still closes
					// the screen.
					finish();
				}
			});
			registerThread(thread);
			startProgressBar(R.string.processing_saving_settings, thread);
		}
		
	}
	/**
	 * Stores the fetched flags in the activity's fields for updateChatItemSetting to read in the
	 * completion callback.
	 */
	private class GetChatSettingTask extends AbstractTask{

		@Override
		public void execute() throws Exception {
			ChatProtocol cp = ChatProtocol.getSettings();
			cp.execute();
			mFlag=cp.getChatMasterFlag();
			tFlag=cp.getChatTeacherFlag();
			cFlag=cp.getChatClassFlag();
		}
		
	}
}
