package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

/**
 * 记录详情：显示记录的文字；记录已不存在时返回 flag=true 并关闭
 */
public class NoteDetailsActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_simple_activity);
        Note note = NoteDao.getNoteByID(getIntent().getStringExtra("com.brinotro.xdddev.yuan.noteid"));
        if (note == null) {
            setResult(RESULT_OK, new Intent().putExtra("com.brinotro.xdddev.yuan.flag", true));
            finish();
            return;
        }
        if (mInitViewFail) {
            return;
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        bar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), 0, null, 0, null, 0);
        bar.setTitleActionBarListener(this);
        ((TextView) findViewById(R.id.simple_content)).setText(note.text);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}
