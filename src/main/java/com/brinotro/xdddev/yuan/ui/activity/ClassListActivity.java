/*
 * Shows the current school's name and a list of classes, with a header counting them. Managers of
 * a school see all its classes and an archived-classes link; other users see their own classes.
 * onCreate first shows locally stored data. Each onResume then fetches the school and classes from
 * the server and rereads the local lists on success. Tapping the school row or a class opens
 * UserTimelineActivity for that entry's userId.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.SchoolProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.ClassListAdapter;

import java.util.List;

public class ClassListActivity extends BaseActivity {
    
    private ListView mListView;
    
    private ClassListAdapter mAdapter;
    
    private Profile mProfile;

    private TextView mTextHeader;

    private TextView mTextEmpty;
    
    private TextView mTextSchool;
    /**
     * School of the current profile. It is replaced on the task thread in loadClasses and read by
     * the school row click and by getClasses.
     */
    private School mUserSchool;
    private TextView mArchivedClass;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_list_activity);
        if (!mInitViewFail) {
            mProfile = ProfileDao.getCurrent();
            curTitle = getString(R.string.class_list_title_text);
            
            mListView = (ListView) findViewById(R.id.classes_list);
            mTextHeader = (TextView) findViewById(R.id.class_list_header);
            mTextEmpty = (TextView) findViewById(R.id.class_list_empty);
            mTextSchool = (TextView) findViewById(R.id.tv_school_item);
            mArchivedClass =(TextView) findViewById(R.id.archived_class);
            //园长才能看到已归档班级
            if (mProfile.isManagingSchool()) {
                mArchivedClass.setVisibility(View.VISIBLE);
            } else {
                mArchivedClass.setVisibility(View.GONE);
            }
            mArchivedClass.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ClassListActivity.this, ArchivedClass.class);
                    startActivityWithTitle(intent,curTitle);
                }
            });
            
          //添加点击校园空间的监听
            
            mUserSchool  = SchoolDao.getSchoolByID(mProfile.getCurrentSchoolId());
            // The school may not be stored locally yet. getClasses fills in the name after the
            // server fetch.
            if(null != mUserSchool){
            	mTextSchool.setText(mUserSchool.getName());         
            }
            
            RelativeLayout rlMySchool = (RelativeLayout) findViewById(R.id.class_list_school_item);
            rlMySchool.setOnClickListener(new View.OnClickListener() {
            	
            	@Override
            	public void onClick(View view) {
            		// Does nothing until a school is known, because mUserSchool can still be null
            		// before the first fetch ends.
            		if (null != mUserSchool) {
                        Intent i = new Intent(ClassListActivity.this, UserTimelineActivity.class);
                        // The timeline is opened with the school's userId, not its id.
                        i.putExtra("com.brinotro.xdddev.yuan.String", mUserSchool.userId);
                        startActivityWithTitle(i,curTitle);
            		}
            	}
            });

            mAdapter = new ClassListAdapter(this);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    ClassListAdapter.ClassListItem item = mAdapter.getItem(position);
                    Intent i = new Intent(ClassListActivity.this, UserTimelineActivity.class);
                    i.putExtra("com.brinotro.xdddev.yuan.String", item.userId);
                    startActivityWithTitle(i,curTitle);
                }
                
            });
            // Shows stored classes at once. onResume, which follows onCreate, then refreshes them
            // from the server.
            getClasses();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The server fetch runs each time the screen comes to the front, not only on first
        // creation.
        loadClasses();
    }
    
    //获取学校及班级信息
    private void loadClasses() {
        // Runs on the task thread. The school fetch runs first because the manager's class fetch
        // needs mUserSchool.id. When the server returns no school, no class fetch is made.
        TaskUtil.TaskThread task = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                SchoolProtocol protocol = SchoolProtocol.getFetchProtocol();
                protocol.execute();

                mUserSchool = protocol.getMySchool();
                if (mUserSchool != null) {
                    if (mProfile.isManagingSchool()) {
                        ClassProtocol classProtocol = ClassProtocol
                                .getFetchClassBySchoolProtocol(mUserSchool.id);
                        classProtocol.execute();
                    } else {
                        ClassProtocol classProtocol = ClassProtocol.getFetchMyClassProtocol();
                        classProtocol.execute();
                    }
                }
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int result, XddException e) {
                // On success the classes are reread from ClassDao, and the school name is updated
                // from the newly fetched mUserSchool.
                if (result == 0) {
                    getClasses();
                } else {
                    onException(result, e, -1);
                }
                // The progress bar is closed after success and after failure.
                closeProgressBar();
            }
        });
        startProgressBar(R.string.class_list_loading, task);
        registerThread(task);
    }

    private void getClasses() {
        List<ClassEntity> classes;
        if (mProfile.isManagingSchool()) {
            // 园长查全校班级
            classes = ClassDao.getSchoolClasses(true);
        } else {
            // 老师查自己班级
            classes = ClassDao.getMyClasses(true);
        }
        mAdapter.loadClasses(classes);
        mAdapter.notifyDataSetChanged();
        
        // count stays 0 when the adapter is empty, so the header still shows a count of zero.
        int count = 0;
        if (mAdapter.getCount() > 0) {
            mListView.setVisibility(View.VISIBLE);
            mTextEmpty.setVisibility(View.GONE);
            count = mAdapter.getCount();
        } else {
            mListView.setVisibility(View.GONE);
            mTextEmpty.setVisibility(View.VISIBLE);
        }
        // The plural format is used unless there is exactly one class. For example, 0 or 3 classes
        // use the plural format, and 1 uses the singular.
        int res = R.string.class_list_header_format_pl;
        if (count == 1) {
            res = R.string.class_list_header_format;
        }
        mTextHeader.setText(getString(res, count));
        if (mUserSchool != null) {
            mTextSchool.setText(mUserSchool.getName());
        }
    }
}
