/*
 * Builds an expandable contact list whose groups are schools and classes and whose children are
 * staff or parents. It loads from local storage first and then refreshes from the server. On
 * resume, loadLocalGroup runs BuildGroupTask, which reads schools and classes from the DAOs, loads
 * each group's members into mLoadingGroupMap and stores the groups in mTmpGroups. Its completion
 * pushes both into the adapter and then calls refreshGroups, whose success reloads the local
 * groups once more. Expanding a group with no real children fetches its members from the server
 * and applies them through loadLocalContact and LoadContactsTask.
 */
package com.brinotro.xdddev.yuan.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.SchoolProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.task.util.TaskUtil.ProtocolCompletion;
import com.brinotro.xdddev.yuan.task.util.TaskUtil.TaskThread;
import com.brinotro.xdddev.yuan.ui.BaseFragment;
import com.brinotro.xdddev.yuan.ui.activity.ChatListActivity;
import com.brinotro.xdddev.yuan.ui.adapter.ContactsExpandableAdapter;
import com.brinotro.xdddev.yuan.ui.adapter.ContactsExpandableAdapter.ContactGroup;
import com.brinotro.xdddev.yuan.ui.adapter.ContactsExpandableAdapter.ContactItem;
import com.brinotro.xdddev.yuan.ui.widget.ProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Listens to its own ExpandableListView for group expansion, group collapse and child clicks;
 * onCreateView wires these listeners.
 */
public class ContactsFragment extends BaseFragment implements
        OnGroupExpandListener, OnGroupCollapseListener, OnChildClickListener {

    public static ContactsFragment newInstance() {
        ContactsFragment fragment = new ContactsFragment();
        return fragment;
    }

    private TextView mEmptyText;

    private ExpandableListView mColleagueList;

    private ContactsExpandableAdapter mAdapter;

    private ProgressView mProgressBar;

    private Profile mProfile;

    /**
     * Guards isLoadingGroup so that one BuildGroupTask run is in flight at a time; a
     * loadLocalGroup call made while one runs returns at once.
     */
    private final Object groupLoadingLock = new Object();

    private boolean isLoadingGroup = false;

    private final Object contactLoadingLock = new Object();

    /**
     * Members read per group id, written by LoadContactsTask and drained by the completions. A key
     * mapped to null marks a group whose load has started but has not produced a list yet, and
     * loadLocalContact uses the key's presence to skip duplicate loads. Guarded by
     * contactLoadingLock.
     */
    private HashMap<String, List<User>> mLoadingGroupMap = new HashMap<String, List<User>>();

    private final Object adapterUpdatingLock = new Object();

    /**
     * Groups built by the last finished BuildGroupTask run. It keeps its previous value, initially
     * null, when the task returns early because the current school is not found locally.
     */
    private List<ContactGroup> mTmpGroups;

    /**
     * Static, so it is shared across instances; refreshContact sets it true when a member fetch
     * starts, and onGroupChildrenLoaded sets it false when it applies a non-null list.
     */
    public static boolean isLoadingContacts = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.contacts_fragment, container,
                false);

        // The profile is read once per view creation; refreshGroups and BuildGroupTask both use it
        // to choose between the user's own classes and the school's classes.
        mProfile = ProfileDao.getCurrent();
        mEmptyText = (TextView) root.findViewById(R.id.contacts_empty_label);
        mEmptyText.setVisibility(View.GONE);
        mProgressBar = (ProgressView) root.findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.GONE);
        mColleagueList = (ExpandableListView) root
                .findViewById(R.id.contacts_list);
        mColleagueList.setOnGroupExpandListener(this);
        mColleagueList.setOnGroupCollapseListener(this);
        mColleagueList.setOnChildClickListener(this);
        mAdapter = new ContactsExpandableAdapter(getBaseActivity());
        mColleagueList.setAdapter(mAdapter);
        root.findViewById(R.id.contacts_chats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTitle(new Intent(getActivity(), ChatListActivity.class));
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing false makes the completion follow the local load with a server refresh through
        // refreshGroups.
        loadLocalGroup(false);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {

        ContactItem item = mAdapter.getChild(groupPosition, childPosition);
        boolean isHandled = false;
        // Dummy items and missing children leave the click unhandled, so returning false lets the
        // list apply its default behavior.
        if (item != null && !item.isDummyItem()) {
            getBaseActivity().showUser(item.id);
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        ContactGroup group = mAdapter.getGroup(groupPosition);
        // Members are fetched only while the group has no real children, so a group that already
        // shows members is not fetched again on later expansions.
        if (mAdapter.getRealChildrenCount(groupPosition) <= 0) {
            refreshContact(group.id, group.type);
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {

    }

    /**
     * 处理加载成员的结果
     */
    private void onGroupChildrenLoaded(String groupID, List<User> users) {
        // A null list, as stored for a load that has not produced results, leaves the adapter
        // untouched and isLoadingContacts unchanged.
        if (users == null) {
            return;
        }
        synchronized (adapterUpdatingLock) {
            List<ContactItem> tmp = new ArrayList<ContactsExpandableAdapter.ContactItem>();
            for (User user : users) {
                if (user == null) {
                    continue;
                }
                // Parents carry their mobile number into the item; other users use the constructor
                // without it.
                if (user.isParent()) {
                    tmp.add(new ContactItem(user.id, groupID, user
                            .getFullName(), user.icon, user.mobile));
                } else {
                    tmp.add(new ContactItem(user.id, groupID, user
                            .getFullName(), user.icon));
                }
            }
            mAdapter.setChildren(groupID, tmp);
            isLoadingContacts = false;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载群组，将本地存在的群组信息显示出来
     */
    private void onGroupLoaded(List<ContactGroup> groups) {
        if (groups != null) {
            synchronized (adapterUpdatingLock) {
                mAdapter.setGroups(groups);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /***
     * 刷新列表， 包括确定自己相关的班级或学校。然后下载数据。
     * 然后刷新UI
     */
    private void refreshGroups() {
        TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

            @Override
            public void execute() throws Exception {

                SchoolProtocol.getFetchProtocol().execute(); // 先抓取学校数据
                // The class fetch makes the same choice as BuildGroupTask: managed classes for a
                // profile that manages classes, otherwise every class of the current school.
                if (mProfile.isManagingClasses()) { // 获取本人管理的班级
                    ClassProtocol.getFetchMyClassProtocol().execute();
                } else {
                    ClassProtocol.getFetchClassBySchoolProtocol(
                            AccountDao.getCurrentSchoolId()).execute();
                }
            }
        }, new ProtocolCompletion() {

            @Override
            public void onComplete(int result, XddException exception) {
                // On success the groups are rebuilt from local storage with isLocal true, which
                // ends without another server refresh, so refreshGroups and loadLocalGroup do not
                // call each other in a loop. A result of 50000 skips both the error report and
                // closing the progress bar.
                if (result == 0) { // 执行成功，直接刷新所有的列表
                    loadLocalGroup(true);
                } else if (result != 50000) {
                    onException(result, exception, -1);
                    mProgressBar.close();
                }

            }
        });

        registerThread(thread);
    }

    private void refreshContact(final String groupId, final int groupType) {
        // Set before the thread starts and cleared in onGroupChildrenLoaded once a member list is
        // applied.
        isLoadingContacts = true;
        TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

            @Override
            public void execute() throws Exception {

                // Type 2 groups are classes and fetch their parents, type 1 groups are schools and
                // fetch their staff, and any other type fetches nothing.
                switch (groupType) {
                    case 2:
                        ClassProtocol.getParentListProtocol(groupId).execute();
                        break;
                    case 1:
                        UserProtocol userProtcol = UserProtocol
                                .getSchoolHQStaffProtocol(groupId);
                        userProtcol.execute();
                        break;
                }

            }
        }, new ProtocolCompletion() {

            @Override
            public void onComplete(int result, XddException exception) {
                if (result == 0) {

                    // Passing true for refresh keeps loadLocalContact from calling refreshGroups
                    // afterwards.
                    loadLocalContact(true, groupId, groupType);

                } else if (result != 50000) {
                    onException(result, exception, -1);
                }
            }
        });

        registerThread(thread);
    }

    /**
     * 加载本地的群组信息
     */
    private void loadLocalGroup(final boolean isLocal) {
        // The check and the set happen under one lock, so two callers cannot both start a build;
        // the completion clears the flag before anything else.
        synchronized (groupLoadingLock) {
            if (isLoadingGroup == true) {
                return;
            }
            isLoadingGroup = true;
        }

        // Hides the empty label before loading; it is shown again only by a pass with isLocal true
        // that ends with zero groups.
        mEmptyText.setVisibility(View.GONE);
        mColleagueList.setVisibility(View.VISIBLE);

        TaskThread thread = TaskUtil.executeProtocol(new BuildGroupTask(),
                new ProtocolCompletion() {

                    @Override
                    public void onComplete(int result, XddException exception) {

                        synchronized (groupLoadingLock) {
                            isLoadingGroup = false;
                        }
                        if (result != 0) {
                            onException(result, exception, -1);
                        }
                        // Any non-zero result is reported. A result of 50000 only closes the
                        // progress bar, while every other result, including failures, still
                        // applies whatever groups and members are available.
                        if (result == 50000) {
                            mProgressBar.close();
                        } else {
                            // 刷新列表
                            onGroupLoaded(mTmpGroups);
                            // 显示已经获取到的数据
                            synchronized (contactLoadingLock) {
                                // Members loaded by BuildGroupTask are applied after the groups,
                                // so the adapter already holds each group id; the map is cleared
                                // afterwards.
                                Set<String> keySet = mLoadingGroupMap.keySet();
                                for (String groupId : keySet) {
                                    List<User> users = mLoadingGroupMap
                                            .get(groupId);
                                    onGroupChildrenLoaded(groupId, users);
                                }
                                mLoadingGroupMap.clear();
                            }

                            // Example: onResume passes false, so after the local pass
                            // refreshGroups runs; its success calls back with true, which ends the
                            // chain and closes the progress bar.
                            if (!isLocal) {
                                refreshGroups(); // 刷新
                            } else {
                                if (mAdapter.getGroupCount() == 0) {
                                    mEmptyText.setVisibility(View.VISIBLE);
                                    mColleagueList.setVisibility(View.GONE);
                                }
                                mProgressBar.close();
                            }

                        }
                    }
                });
        // The progress bar is shown once the thread has been created and is closed by the
        // completion.
        mProgressBar.show();
        registerThread(thread);
    }

    private void loadLocalContact(final boolean refresh, final String groupId,
            final int groupType) {
        synchronized (contactLoadingLock) {
            // 已经在加载中的话，跳过
            if (mLoadingGroupMap.containsKey(groupId)) {
                return;
            } else {
                mLoadingGroupMap.put(groupId, null);
            }
        }

        TaskThread thread = TaskUtil.executeProtocol(new LoadContactsTask(
                groupId, groupType), new ProtocolCompletion() {

            @Override
            public void onComplete(int result, XddException exception) {
                // 显示已获取的成员
                onGroupChildrenLoaded(groupId, mLoadingGroupMap.get(groupId));

                synchronized (contactLoadingLock) {
                    mLoadingGroupMap.remove(groupId);
                }
                if (result != 0) {
                    onException(result, exception, -1);
                }
                // With refresh false the member load is followed by a full server refresh of the
                // groups; refreshContact passes true.
                if (!refresh) {
                    // 刷新
                    refreshGroups();
                }
            }
        });
        registerThread(thread);
    }

    /**
     * 从本地加载群组的成员。
     */
    private class LoadContactsTask extends AbstractTask {

        private String groupId;

        private int groupType;

        /**
         * Collects the class's parents. A class without a parents list still stores an empty list,
         * so the group gets zero children instead of keeping its null placeholder.
         */
        private List<User> parentList;

        public LoadContactsTask(String groupId, int groupType) {
            super();
            this.groupId = groupId;
            this.groupType = groupType;
            parentList = new ArrayList<User>();
        }

        @Override
        public void execute() throws Exception {
            switch (groupType) {
                case 2:
                    ClassEntity classEntity = ClassDao
                            .getClassByIdWithParent(groupId);
                    if (classEntity.parents != null) {
                        parentList.addAll(classEntity.parents);
                    }

                    // Storing the list replaces the null placeholder, which is how the completion
                    // finds the members ready.
                    synchronized (contactLoadingLock) {
                        mLoadingGroupMap.put(groupId, parentList);
                    }
                    break;
                case 1:
                    List<User> staffList = UserDao.getStaffList(groupId);
                    synchronized (contactLoadingLock) {
                        mLoadingGroupMap.put(groupId, staffList);
                    }
                    break;
            }

        }
    }

    /**
     * 构造联系人列表的group上下文部分，初期从本地获取。
     */
    private class BuildGroupTask extends AbstractTask {

        @Override
        public void execute() throws Exception {
            List<ContactGroup> tmp = new ArrayList<ContactGroup>();

            School currentSchool = SchoolDao.getSchoolByID(AccountDao
                    .getCurrentSchoolId());
            if (currentSchool == null) {
                return;
            }
            // checkCancel is called between steps, so a cancelled run stops before it publishes
            // mTmpGroups.
            checkCancel();
            List<School> schools = new ArrayList<School>();

            // 本园或者主园
            if (currentSchool.isHqSchool()) {

                schools.add(SchoolDao.getSchoolByID(currentSchool.parentSchoolId)); // 主园
                // 分园
                schools.addAll(SchoolDao.getBranchSchools(
                        currentSchool.parentSchoolId, -1));

            } else {
                schools.add(currentSchool);
            }
            checkCancel();

            // Rows built from a string alone act as section headers; school rows use type 1 and
            // class rows type 2, the values LoadContactsTask and refreshContact switch on.
            tmp.add(new ContactGroup(getString(R.string.chat_with_colleague)));
            for (School school : schools) {
                tmp.add(new ContactGroup(school.id, school.getName(),
                        1));
            }
            checkCancel();

            List<ClassEntity> clsList = null;
            // 获取班级
            if (mProfile.isManagingClasses()) { // 获取本人管理的班级
                clsList = ClassDao.getMyClasses(true);
            } else { // 本园的班级
                clsList = ClassDao.getSchoolClasses(currentSchool.id, true);
            }

            // The class header is added only when there is at least one class. Example: a
            // headquarters with two branches and four classes yields 1 + 3 + 1 + 4 = 9 rows.
            if (clsList.size() > 0) {
                tmp.add(new ContactGroup(getString(R.string.chat_with_class)));
            }

            for (ClassEntity entity : clsList) {
                tmp.add(new ContactGroup(entity.id, entity.getUserName(),
                        2));
            }
            // Each group of non-zero type gets its members loaded synchronously on this thread: a
            // null placeholder is put first, then the task replaces it. Header rows are skipped.
            for (ContactGroup group : tmp) {
                checkCancel();
                if (group.type != 0) {
                    synchronized (contactLoadingLock) {
                        mLoadingGroupMap.put(group.id, null);
                    }
                    new LoadContactsTask(group.id, group.type).execute();
                }

            }
            checkCancel();
            // Published only after every member load has run, so the completion sees the groups
            // and the members together.
            mTmpGroups = tmp;
        }

    }
}
