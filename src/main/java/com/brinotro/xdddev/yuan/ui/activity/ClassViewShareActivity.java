/*
 * Shows the classes visible to the current profile as expandable groups, whose children are the
 * users linked to each class's students, and opens a user's timeline when a child is tapped.
 * School managers see all school classes; other users see their own classes. On each resume, a
 * background task first builds the groups from the local store, then the class list is fetched
 * from the server and the local build runs again. A group that has no children fetches its
 * students from the server when expanded, then rebuilds only that group locally. Tasks pass their
 * results back through mLoadingGroupMap and mTmpGroups, and every write to the map is made under
 * contactLoadingLock.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.ClassViewShareAdapter;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 通过班级查看家长分享页面
 * <dl>
 * 描述:通过班级查看家长分享页面
 * </dl>
 *
 */
public class ClassViewShareActivity extends BaseActivity implements
        TitleActionBar.TitleActionBarListener, ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnChildClickListener {

    private ClassViewShareAdapter mAdapter;

    private ExpandableListView mParentList;

    private TextView mEmptyText;

    /**
     * Holds the classes read by getClasses and the group task; the adapter's groups come from
     * mTmpGroups, not from this list.
     */
    private List<ClassEntity> mClasses;

    private Profile mProfile;

    /**
     * Maps a class id to the users loaded for it. A null value marks a load still in progress, and
     * background tasks replace it with the finished list. Completion callbacks then move the lists
     * into the adapter and remove the entries.
     */
    private HashMap<String, List<User>> mLoadingGroupMap = new HashMap<String, List<User>>();

    /**
     * Groups built by getClassesGrouptask on its worker thread; they reach the adapter only in
     * that task's completion.
     */
    private List<ClassViewShareAdapter.ContactClassesGroup> mTmpGroups;

    /**
     * Set true when a student fetch for an expanded group starts, and back to false once any
     * group's children are placed in the adapter.
     */
    public static boolean mLoadingStudent = false;

    /**
     * Guards mLoadingGroupMap, which worker tasks write off the main thread, together with the
     * adapter's group and child updates.
     */
    private final Object contactLoadingLock = new Object();

    /**
     * Stops a second loadLocalGroup call from starting a build while one is running. The flag is
     * cleared in that build's completion, whatever the result code.
     */
    private boolean isLoadingClasses = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_view_parent_share_layout);

        TitleActionBar mTitleBar = (TitleActionBar) findViewById(R.id.common_title);
        // When the intent carries extras, the back label comes from the title extra; otherwise the
        // default back text is kept.
        Bundle b = getIntent().getExtras();
        String title = getString(R.string.common_back);
        if (b != null) {
            title = b.getString("com.brinotro.xdddev.yuan.title");
        }
        mTitleBar.setTitleActionBar(3, title, 0,
                getString(R.string.parent_shared_timeline_title), 0, null, 0);
        mTitleBar.setTitleActionBarListener(this);

        mClasses = new ArrayList<ClassEntity>();

        mParentList = (ExpandableListView) findViewById(R.id.class_contacts);
        mEmptyText = (TextView) findViewById(R.id.contacts_empty_label);
        mProfile = ProfileDao.getCurrent();
        mParentList.setOnChildClickListener(this);
        mParentList.setOnGroupExpandListener(this);
        mParentList.setOnGroupCollapseListener(this);
        mAdapter = new ClassViewShareAdapter(this);
        mParentList.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing false asks for the full cycle: local build, then server fetch, then a local-only
        // rebuild.
        loadLocalGroup(false);
    }

    /**
     * Refreshes the class list from the server. On success the groups are rebuilt locally with
     * localOnly set to true, so the cycle ends there. The progress bar closes whatever the
     * outcome.
     */
    private void getClasses() {
        if (mProfile.isManagingSchool()) {
            mClasses = ClassDao.getSchoolClasses(true);
            TaskUtil.TaskThread task = TaskUtil
                    .executeProtocol(
                            ClassProtocol
                                    .getFetchClassBySchoolProtocol(mProfile
                                            .getCurrentSchoolId()),
                            new TaskUtil.ProtocolCompletion() {

                                @Override
                                public void onComplete(int code, XddException ye) {
                                    if (code == 0) {
                                        loadLocalGroup(true);
                                    } else {
                                        onException(code, ye, -1);
                                    }
                                    closeProgressBar();
                                }
                            });
            startProgressBar(R.string.class_list_loading, task);

        } else {
            TaskUtil.TaskThread task = TaskUtil.executeProtocol(
                    ClassProtocol.getFetchMyClassProtocol(),
                    new TaskUtil.ProtocolCompletion() {

                        @Override
                        public void onComplete(int code, XddException ye) {
                            if (code == 0) {
                                loadLocalGroup(true);
                            } else {
                                // On failure the non-manager branch drops the class list, while
                                // the adapter keeps the groups it already shows.
                                mClasses = null;
                                onException(code, ye, -1);
                            }
                            closeProgressBar();
                        }
                    });
            startProgressBar(R.string.class_list_loading, task);

        }
    }

    /**
     * Builds class groups and their children from local data off the main thread, then pushes them
     * into the adapter on completion. With localOnly false it chains into getClasses. With true it
     * shows the empty label when no group exists.
     */
    private void loadLocalGroup(final boolean localOnly) {
        if (!isLoadingClasses) {
            isLoadingClasses = true;
            mEmptyText.setVisibility(View.GONE);
            mParentList.setVisibility(View.VISIBLE);

            // The task fills mTmpGroups and leaves each class's users in mLoadingGroupMap; the
            // completion reads both.
            TaskUtil.TaskThread thread = TaskUtil.executeProtocol(
                    new getClassesGrouptask(), new TaskUtil.ProtocolCompletion() {

                        @Override
                        public void onComplete(int code, XddException ye) {
                            isLoadingClasses = false;
                            if (code == 0) {
                                // Groups are set first, and then the users the task collected for
                                // each class become that group's children. The map is cleared
                                // afterwards so these entries are not applied again.
                                // onGroupChildrenLoaded takes the same lock again, which Java
                                // allows because monitors are reentrant.
                                synchronized (contactLoadingLock) {
                                    mAdapter.setClassesGroup(mTmpGroups);
                                    mAdapter.notifyDataSetChanged();
                                    for (String key : mLoadingGroupMap.keySet()) {
                                        onGroupChildrenLoaded(
                                                key,
                                                (mLoadingGroupMap.get(key)));
                                    }

                                    mLoadingGroupMap.clear();

                                }

                                if (!localOnly) {
                                    getClasses();
                                } else {
                                    // Reached only after the server refresh. A group count of 0
                                    // hides the list and shows the empty label.
                                    if (mAdapter.getGroupCount() == 0) {
                                        mEmptyText.setVisibility(View.VISIBLE);
                                        mParentList.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                onException(code, ye, -1);
                            }
                        }

                    });
            registerThread(thread);

        }

    }

    // 家长分享——班级联系人—— 学生—家长数据的封装
    private void onGroupChildrenLoaded(String groupId, List<User> contacts) {
        // A null list means no users were stored for the group, so the adapter is left unchanged.
        // Null entries inside the list are skipped, and each other user becomes a child keyed by
        // that user's id.
        if (contacts != null) {
            List<ClassViewShareAdapter.ContactStudentItem> childItems = null;
            synchronized (contactLoadingLock) {
                childItems = new ArrayList<ClassViewShareAdapter.ContactStudentItem>();
                for (User contact : contacts) {
                    if (contact != null) {

                        childItems.add(new ClassViewShareAdapter.ContactStudentItem(contact.id,
                                groupId, contact.getFullName(), contact.icon));
                    }

                }

                mAdapter.setChildren(groupId, childItems);
                mLoadingStudent = false;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton tb) {
        switch (tb) {
        case LEFT:
            finish();
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        ClassViewShareAdapter.ContactStudentItem item = mAdapter.getChild(groupPosition,
                childPosition);
        // Null rows and placeholder rows open nothing.
        if (item == null || item.isDummyItem()) {
            return false;
        }
        // The row's label becomes the title passed to the timeline screen.
        curTitle = item.label.toString();

        Intent intent = new Intent(this, UserTimelineActivity.class);
        // The child's id is the user id set in onGroupChildrenLoaded.
        intent.putExtra("com.brinotro.xdddev.yuan.String", item.id);

        startActivityWithTitle(intent, curTitle, curTitlePicId);
        return false;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        final ClassViewShareAdapter.ContactClassesGroup group = mAdapter.getGroup(groupPosition);
        int count = mAdapter.getRealChildrenCount(groupPosition);

        // Only groups with no real children start a server fetch, so expanding an already loaded
        // group again does no work.
        if (count <= 0) {

            refreshStudent(group.id);

        }
    }

    private void refreshStudent(final String groupId) {
        // Fetches the class's students from the server, then rebuilds only that group from local
        // data.
        mLoadingStudent = true;
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(
                StudentProtocol.getFetchAllProtocol(groupId),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException ye) {
                        if (code == 0) {
                            loadLocalStduent(true, groupId);
                        } else {
                            onException(code, ye, -1);
                        }
                    }
                });
        registerThread(thread);
    }

    private void loadLocalStduent(final boolean localOnly, final String groupId) {

        synchronized (contactLoadingLock) {
            // An id already in the map is being loaded, either by this path or by the group build,
            // so the call returns without starting a second task. The null value reserves the id
            // until LoadContactStduentTask stores its list.
            if (mLoadingGroupMap.containsKey(groupId))
                return;
            mLoadingGroupMap.put(groupId, null);
        }

        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(
                new LoadContactStduentTask(groupId), new TaskUtil.ProtocolCompletion() {

                    @Override
                    public void onComplete(int code, XddException ye) {
                        // This runs whatever the result code. If the task stopped before storing
                        // its list, the entry is still null and nothing changes. Removing the
                        // entry lets a later expansion load the group again.
                        onGroupChildrenLoaded(groupId,
                                mLoadingGroupMap.get(groupId));
                        synchronized (contactLoadingLock) {
                            mLoadingGroupMap.remove(groupId);
                        }
                        if (code == 0) {

                            // refreshStudent always passes true, so a student refresh never chains
                            // into getClasses.
                            if (!localOnly) {
                                getClasses();
                            }
                        } else {
                            onException(code, ye, -1);
                        }
                    }

                });
        registerThread(thread);
    }

    /**
     * Reads one class's students from the local store and resolves the user behind each one. It
     * runs either as its own task or inline inside getClassesGrouptask.
     */
    class LoadContactStduentTask extends AbstractTask {

        private String groupId;
        private List<User> users;

        public LoadContactStduentTask(String groupId) {
            super();
            this.groupId = groupId;
            this.users = new ArrayList<User>();
        }

        @Override
        public void execute() throws Exception {

            ClassEntity classentity = ClassDao.getClassById(groupId);
            List<Student> list = StudentDao.getStudentsByClassId(classentity.id);
            
            for (Student stu : list) {
				// Students with a null or empty user id are skipped, so the list can be shorter
				// than the class.
				if(stu.userId!=null&&stu.userId.length()>0){
					User user=UserDao.getUserByID(stu.userId);
					users.add(user);
				}
			}
            // The finished list replaces the null placeholder so the completion callback can read
            // it.
            synchronized (contactLoadingLock) {
                mLoadingGroupMap.put(groupId, users);
            }
        }

    }

    /**
     * Runs on a worker thread. It picks school or own classes the same way getClasses does and
     * builds one group per class. It then loads each class's users inline before publishing the
     * groups.
     */
    private class getClassesGrouptask extends AbstractTask {

        @Override
        public void execute() throws Exception {
            List<ClassViewShareAdapter.ContactClassesGroup> tmpContactGroups = new ArrayList<ClassViewShareAdapter.ContactClassesGroup>();
            if (mProfile.isManagingSchool()) {
                mClasses = ClassDao.getSchoolClasses(true);
            } else {
                mClasses = ClassDao.getMyClasses(true);
            }
            for (ClassEntity classes : mClasses) {
                tmpContactGroups.add(new ClassViewShareAdapter.ContactClassesGroup(classes.id,
                        classes.getUserName()));
            }

            for (ClassViewShareAdapter.ContactClassesGroup tmpGroup : tmpContactGroups) {
                checkCancel();

                synchronized (contactLoadingLock) {
                    // Reserves the id with null. The inline task below then stores the users, so
                    // every class's list is in the map when the completion runs.
                    mLoadingGroupMap.put(tmpGroup.id, null);
                }

                (new LoadContactStduentTask(tmpGroup.id)).execute();
            }

            // mTmpGroups is assigned only after all classes are processed, so the completion never
            // receives a partly built list.
            checkCancel();
            ClassViewShareActivity.this.mTmpGroups = tmpContactGroups;
        }
    }

}
