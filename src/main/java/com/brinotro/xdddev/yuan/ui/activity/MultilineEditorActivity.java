/*
 * Generic multiline text editor started for a result. The caller supplies the title, an optional
 * brief text, a hint, the initial text and a character limit through intent extras. The right
 * (Done) button returns the current text in the String extra with RESULT_OK, and the left button
 * returns RESULT_CANCELED with no data.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 多行文本编辑：标题、说明、提示、原文和字数上限由调用方传入，完成时以 RESULT_OK 返回编辑后的文字
 */
public class MultilineEditorActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Read in onActionButtonClicked, so it must be set before the title bar listener can fire.
     */
    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiline_editor_activity);
        if (mInitViewFail) {
            return;
        }
        Intent intent = getIntent();
        curTitle = intent.getStringExtra("com.brinotro.xdddev.multiline_editor_activity.extras.title_text");
        String brief = intent.getStringExtra("com.brinotro.xdddev.multiline_editor_activity.extras.brief_text");
        // The default of 0 means no limit; only a positive value installs a LengthFilter.
        int maxLength = intent.getIntExtra("com.brinotro.xdddev.multiline_editor_activity.extras.text_max_length", 0);

        TitleActionBar bar = (TitleActionBar) findViewById(R.id.title_bar);
        bar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, getString(R.string.common_done));
        bar.setTitleActionBarListener(this);

        TextView briefView = (TextView) findViewById(R.id.multiline_editor_brief);
        // When the extra is absent or empty, the brief view keeps the visibility set in the
        // layout.
        if (brief != null && brief.length() > 0) {
            briefView.setText(brief);
            briefView.setVisibility(View.VISIBLE);
        }
        mEditText = (EditText) findViewById(R.id.multiline_editor_text);
        if (maxLength > 0) {
            // setFilters replaces any earlier filters. The length filter also applies to setText,
            // so with a limit of 140 a 150-character input or paste keeps only its first 140
            // characters.
            mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        }
        mEditText.setHint(intent.getStringExtra("com.brinotro.xdddev.multiline_editor_activity.extras.hint_text"));
        String input = intent.getStringExtra("com.brinotro.xdddev.multiline_editor_activity.extras.input_text");
        if (input != null) {
            mEditText.setText(input);
            // Places the cursor after the prefilled text.
            mEditText.setSelection(mEditText.length());
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
        case LEFT:
            setResult(Activity.RESULT_CANCELED);
            finish();
            break;
        case RIGHT:
            Intent data = new Intent();
            // The text is returned untrimmed, exactly as typed.
            data.putExtra("com.brinotro.xdddev.yuan.String", mEditText.getText().toString());
            setResult(Activity.RESULT_OK, data);
            finish();
            break;
        default:
            break;
        }
    }
}
