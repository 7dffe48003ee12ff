/*
 * Edits one survey option's name. The old name is shown in an editor, and OK returns the typed
 * text together with the option index the screen was opened with, while the left button just goes
 * back.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 输入调查的一个选项名：K.String 为原来的名字，K.Int 为选项序号（0..3），结果原样带回序号和新名字。
 */
public class SurveyOptionNameActivity extends BaseActivity {

	private EditText mEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey_option_name_activity);
		if (mInitViewFail) {
			return;
		}
		// Index 4 is used when the caller passes none; it is returned unchanged either way.
		final int index = getIntent().getIntExtra("com.brinotro.xdddev.yuan.Int", 4);
		mEditor = (EditText) findViewById(R.id.survey_option_name_edit);
		String name = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
		if (name != null) {
			mEditor.setText(name);
			// The cursor is placed after the old name so typing appends to it.
			mEditor.setSelection(name.length());
		}
		TitleActionBar title = (TitleActionBar) findViewById(R.id.survey_option_name_title);
		title.setTitleActionBar(1, getString(R.string.common_cancel), 0, getString(R.string.publish_survey_option_name),
				getString(R.string.common_ok));
		title.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
			@Override
			public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
				if (clicked == TitleActionBar.TitleButton.LEFT) {
					onBackPressed();
				} else if (clicked == TitleActionBar.TitleButton.RIGHT) {
					Intent data = new Intent();
					// The text is returned as typed, so an empty name can come back.
					data.putExtra("com.brinotro.xdddev.yuan.String", mEditor.getText().toString());
					data.putExtra("com.brinotro.xdddev.yuan.Int", index);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
	}
}
