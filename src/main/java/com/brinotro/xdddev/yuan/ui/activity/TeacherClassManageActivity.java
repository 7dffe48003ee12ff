/*
 * Lists the teacher's classes, showing for each class the user its userId points to (name, icon
 * and cover) and three tappable areas per row. Each onResume reloads classes from ClassDao and
 * fetches their users in a background task under a progress bar. When that finishes, it reloads
 * the list, refreshes the adapter on success, and switches between the list and the empty-state
 * text. Row clicks read the row index stored on the tapped KRelativeLayout and open
 * PhotoGridActivity with type 0 or 1 (request code 26) or ViewClassActivity. mClassList and mUser
 * are shared between the adapter, the click listeners and the fetch callback.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.widget.KRelativeLayout;
import com.brinotro.xdddev.yuan.util.LogUtils;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TeacherClassManageActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private ListView mListViewClass;

    private TextView mNoClass;

    /**
     * Replaced on every resume and after a successful fetch, but the adapter only receives the new
     * reference through setClassList in the success path, so the adapter and this field can point
     * at different lists.
     */
    private List<ClassEntity> mClassList;

    private ClassListAdapter mListAdapter;

    /**
     * Scratch field overwritten by both getView and onClick, so it only ever holds the user of the
     * last row bound or clicked.
     */
    private User mUser;

    /**
     * Listener type that opens ViewClassActivity; the other types used here (0 for icon, 1 for
     * cover) are forwarded to PhotoGridActivity as the Type extra.
     */
    public static final int TYPE_VIEW_ACTIVITY = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.teacher_class_manage_activity);

        setTitleBar();

        mNoClass = (TextView) findViewById(R.id.no_class);
        mListViewClass = (ListView) findViewById(R.id.class_list);
        mClassList = ClassDao.getMyClasses(true);
        mListAdapter = new ClassListAdapter(mClassList);
        mListViewClass.setAdapter(mListAdapter);
    }

    private void setTitleBar() {
        int titleType = 3;

        // curTitle is also passed to startActivityForResultWithTitle when a row opens
        // PhotoGridActivity.
        curTitle = getString(R.string.menu_class_manager);

        TitleActionBar title = (TitleActionBar) findViewById(R.id.title_bar);
        title.setTitleActionBarListener(this);

        title.setTitleActionBar(titleType, getString(R.string.common_back), preTitlePicId, curTitle, 0, null, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded before fetchClassList so the user ids sent to the server match the classes
        // currently stored.
        mClassList = ClassDao.getMyClasses(true);
        fetchClassList();
    }

    private void fetchClassList() {
        // A set removes duplicates, e.g. three classes whose userIds are A, A and B produce a
        // fetch for just {A, B}.
        Set<String> classUserIds = new HashSet<String>();
        for (int i = 0; i < mClassList.size(); i++) {
            classUserIds.add(mClassList.get(i).userId);
            LogUtils.v("OKO", mClassList.get(i).name);
        }
        TaskUtil.TaskThread it = TaskUtil.executeProtocol(new FetchClassId(classUserIds), new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int errorCode, XddException xe) {
                if (errorCode == 0) {
                    // Re-read after the fetch so rows are built from the stored data; the
                    // adapter's reference is swapped before notifyDataSetChanged so the redraw
                    // uses the new list.
                    mClassList = ClassDao.getMyClasses(true);
                    mListAdapter.setClassList(mClassList);
                    mListAdapter.notifyDataSetChanged();
                    updateUI();

                } else {
                    // On failure the list is not reloaded, but the empty/list visibility is still
                    // set from the current mClassList before the error is reported.
                    updateUI();
                    onException(errorCode, xe, -1);
                }
                closeProgressBar();
            }

        });
        // The progress bar is tied to the returned thread, and the completion callback closes it
        // in both branches.
        startProgressBar(R.string.main_menu_processing_loading, it);
        registerThread(it);
    }

    private void updateUI() {
        // 没有班级
        if (mClassList.size() == 0) {
            mNoClass.setVisibility(View.VISIBLE);
            mListViewClass.setVisibility(View.GONE);
        } else {
            mNoClass.setVisibility(View.GONE);
            mListViewClass.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        switch (button) {
            case LEFT:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used by MyOnclickListener; only redraws the rows and does not
        // reload classes from the DAO.
        if (requestCode == 26 && resultCode == RESULT_OK) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    class ClassListAdapter extends BaseAdapter {

        private List<ClassEntity> classList = new ArrayList<ClassEntity>();

        /**
         * Keeps the caller's list reference rather than a copy, so the ArrayList from the field
         * initializer is discarded.
         */
        private ClassListAdapter(List<ClassEntity> classList) {
            this.classList = classList;
        }

        private void setClassList(List<ClassEntity> classList) {
            this.classList = classList;
        }

        @Override
        public int getCount() {
            return classList.size();
        }

        @Override
        public Object getItem(int position) {
            return classList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply row positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder holder;
            // Inflation and findViewById run only for a fresh row; recycled rows reuse the
            // ViewHolder stored as the view's tag.
            if (v == null) {
                holder = new ViewHolder();
                v = LayoutInflater.from(XddApp.context).inflate(R.layout.class_manager_info_item, parent, false);
                holder.mTvName = (TextView) v.findViewById(R.id.class_name);
                holder.mIvIcon = (ImageView) v.findViewById(R.id.set_icon);
                holder.mIvCover = (ImageView) v.findViewById(R.id.set_cover);
                holder.mRelativeLayoutIcon = (KRelativeLayout) v.findViewById(R.id.rl_set_icon);
                holder.mRelativeLayoutCover = (KRelativeLayout) v.findViewById(R.id.rl_set_cover);
                holder.mRelativeLayoutViewActivity = (KRelativeLayout) v.findViewById(R.id.rl_view_active);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Each row displays the user whose id is stored in the class entry, looked up from
            // UserDao on every bind.
            mUser = UserDao.getUserByID(classList.get(position).userId);

            EmotionManager.dealContent(holder.mTvName, mUser.getFullName());

            ImageLoader.loadUserIcon(holder.mIvIcon, TeacherClassManageActivity.this, mUser.icon, mUser.gender);
            ImageLoader.load(DownloadedImageManager.getInstance(), mUser.cover, ImageProtocol.Shrink.THUMBNAIL,
                    holder.mIvCover, TeacherClassManageActivity.this);

            // The position is stored on each tappable layout because the click listeners carry
            // only a type; onClick reads this index back to find the row. Recycled views get their
            // index overwritten here.
            holder.mRelativeLayoutIcon.setIndex(position);
            holder.mRelativeLayoutCover.setIndex(position);
            holder.mRelativeLayoutViewActivity.setIndex(position);
            // Fresh listeners are built on every bind; getInstance then creates and returns a
            // second listener of the same type, and that second one is the one installed.
            holder.mRelativeLayoutViewActivity.setOnClickListener(new MyOnclickListener(TYPE_VIEW_ACTIVITY)
                    .getInstance());
            holder.mRelativeLayoutIcon.setOnClickListener(new MyOnclickListener(0).getInstance());
            holder.mRelativeLayoutCover
                    .setOnClickListener(new MyOnclickListener(1).getInstance());
            return v;
        }
    }

    class ViewHolder {
        public TextView mTvName;
        public ImageView mIvIcon;
        public ImageView mIvCover;
        public KRelativeLayout mRelativeLayoutIcon;
        public KRelativeLayout mRelativeLayoutCover;
        public KRelativeLayout mRelativeLayoutViewActivity;
    }

    class MyOnclickListener implements View.OnClickListener {

        /**
         * Lazily created copy with the same mType, returned by getInstance instead of the
         * receiving object.
         */
        private MyOnclickListener instance = null;

        private int mType;

        private MyOnclickListener(int type) {
            mType = type;
        }

        public MyOnclickListener getInstance() {
            if (instance == null) {
                instance = new MyOnclickListener(mType);
            }
            return instance;
        }

        @Override
        public void onClick(View v) {
            int index = ((KRelativeLayout) v).getIndex();
            // The index is resolved against the activity's mClassList, not the adapter's own list.
            mUser = UserDao.getUserByID(mClassList.get(index).userId);
            if (mType != TYPE_VIEW_ACTIVITY) {
                // Icon (0) and cover (1) taps pass the type and the user's id to
                // PhotoGridActivity, using request code 26 so onActivityResult redraws the list
                // afterwards.
                Intent intent = new Intent(TeacherClassManageActivity.this, PhotoGridActivity.class);
                intent.putExtra("com.brinotro.xdddev.yuan.Type", mType);
                intent.putExtra("com.brinotro.xdd.medal_grid.student_id", mUser.id);
                startActivityForResultWithTitle(intent, 26, curTitle);
            } else {
                Intent intent = new Intent(TeacherClassManageActivity.this, ViewClassActivity.class);
                // The class entry's userId is sent under the String key.
                intent.putExtra("com.brinotro.xdddev.yuan.String", mClassList.get(index).userId);
                startActivity(intent);
            }
        }

    }

    class FetchClassId extends AbstractTask {

        /**
         * Deduplicated user ids collected by fetchClassList.
         */
        private Set<String> ids;

        public FetchClassId(Set<String> ids) {
            this.ids = ids;
        }

        @Override
        public void execute() throws Exception {
            // Exceptions from fetchUsers are printed here and rethrown, so they leave execute.
            try {
                UserProtocol.fetchUsers(ids, false);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }
}
