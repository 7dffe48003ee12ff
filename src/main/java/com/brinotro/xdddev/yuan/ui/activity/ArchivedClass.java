/*
 * Shows the archived classes of the current school as a plain list of class names. onCreate sets
 * up the title bar and list views, then runs the archived-class protocol on a task thread that is
 * registered with the activity and tied to a progress bar. The completion callback closes the
 * progress bar and then either reports a non-zero code or fills the list and switches the empty
 * hint.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 本园已归档的班级（园长、管理员从班级列表进入）。
 */
public class ArchivedClass extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private ListView mListView;
    private TextView mTvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_classification_layout);
        // The layout is set first; when the base activity reports that view setup failed, no view
        // here is touched.
        if (mInitViewFail) {
            return;
        }
        curTitle = getString(R.string.archived_class_title);
        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.common_title);
        titleBar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, null);
        titleBar.setTitleActionBarListener(this);
        mListView = (ListView) findViewById(R.id.classes_list_listView);
        mTvEmpty = (TextView) findViewById(R.id.item_view_no_student);
        mTvEmpty.setText(R.string.archived_class_none);

        // The protocol is kept final so the completion callback can read the fetched classes from
        // the same object after a zero code.
        final ClassProtocol protocol = ClassProtocol.getArchivedClassProtocol(ProfileDao.getCurrent().getCurrentSchoolId());
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                closeProgressBar();
                if (code != 0) {
                    onException(code, e, -1);
                    return;
                }
                List<String> names = new ArrayList<String>();
                for (ClassEntity c : protocol.getArchivedClasses()) {
                    names.add(c.name);
                }
                // Each row shows only the class name, in the order the protocol returned the
                // classes.
                mListView.setAdapter(new ArrayAdapter<String>(ArchivedClass.this, R.layout.common_string_menu_item,
                        R.id.menu_item_text, names));
                // The empty hint depends only on a successful fetch: it is shown when that fetch
                // returns no classes and hidden otherwise.
                mTvEmpty.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        registerThread(thread);
        startProgressBar(R.string.class_list_loading, thread);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        // Only the left button is handled; it closes the page.
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}
