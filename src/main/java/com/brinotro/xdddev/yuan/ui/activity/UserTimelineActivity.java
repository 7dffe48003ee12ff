/*
 * Lists the notes of one store and keeps that list in step with the server and with broadcasts.
 * The store is either the favorites, the current user's notes, or another user's notes. loadPage
 * runs a timeline protocol, which is given mStore, or a favorites protocol in the background; on
 * success it calls showNotes. showNotes rebuilds mNotes from mStore's ids through NoteDao, adds
 * matching drafts, sorts the list and refreshes mAdapter. The receiver, onResume, onActivityResult
 * and favorite toggles also end in showNotes.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.StoreMgr;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.FavoriteProtocol;
import com.brinotro.xdddev.yuan.protocol.TimelineProtocol;
import com.brinotro.xdddev.yuan.services.PublishService;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.activity.bases.VoicePlayer;
import com.brinotro.xdddev.yuan.ui.widget.NoteItemView;
import com.brinotro.xdddev.yuan.util.NotesUpdater;
import com.brinotro.xdddev.yuan.views.PullToRefreshListView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 一个用户（个人、班级、学校）主页的动态；Int 为 12 时是我的收藏。自己的主页里有未发出的草稿，
 * 点草稿打开发布队列。负责这个班级或学校的人可以从标题栏右边发布。
 */
public class UserTimelineActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * The Int extra value that switches this page to the favorites store.
     */
    private static final int TYPE_FAVORITES = 12;
    /**
     * Request code for the publish queue opened from a draft; onActivityResult acts only on this
     * code.
     */
    private static final int REQUEST_PUBLISH_PROGRESS = 1;
    /**
     * 发布入口（PublishActivity 的 Type，见它的 getTitleString()）：园长、班主任发消息、会议、调查，
     * 其他人还有作业、食谱、课程、育儿、动态
     */
    private static final int[] MASTER_PUBLISH_ENTRIES = {6, 13, 14};
    /**
     * Parallel to MASTER_PUBLISH_ENTRIES: title i labels type i in the publish dialog, so both
     * arrays must keep the same length and order.
     */
    private static final int[] MASTER_PUBLISH_ENTRY_TITLES = {R.string.publish_title_entry_post,
            R.string.publish_title_entry_post_meeting, R.string.publish_title_entry_post_survey};
    /**
     * Publish types for everyone else, parallel to PUBLISH_ENTRY_TITLES; both arrays hold eight
     * items.
     */
    private static final int[] PUBLISH_ENTRIES = {6, 7, 10, 11, 15, 12, 13, 14};
    private static final int[] PUBLISH_ENTRY_TITLES = {R.string.publish_title_entry_post,
            R.string.publish_title_entry_homework, R.string.publish_title_entry_food,
            R.string.publish_title_entry_course, R.string.publish_title_entry_child_rearing,
            R.string.publish_title_entry_trends, R.string.publish_title_entry_post_meeting,
            R.string.publish_title_entry_post_survey};

    private String mUserId;
    /**
     * When true, drafts are not added, the publish button is off, the middle title button does
     * nothing and loadPage uses the favorites protocol.
     */
    private boolean mFavorites;
    /**
     * True when the viewed user is the signed-in profile; selects the own-notes store and stops
     * showNotes from adding drafts.
     */
    private boolean mMine;
    /**
     * Holds the combined ids that showNotes reads. It stays null only when onCreate returned
     * early, which onResume and onDestroy check for.
     */
    private StoreMgr mStore;
    private PullToRefreshListView mListView;
    /**
     * Cleared and refilled by every showNotes call; the adapter reads it directly.
     */
    private final List<Note> mNotes = new ArrayList<Note>();
    private final NotesAdapter mAdapter = new NotesAdapter();
    /**
     * One player shared by every row, so only one voice plays at a time; stopped in onDestroy.
     */
    private final VoicePlayer mVoicePlayer = new VoicePlayer();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (NotesUpdater.ACTION_NOTE_DELETED.equals(action)) {
                // A deleted note is removed from every store, not only this one.
                StoreMgr.removeFromAll(intent.getStringExtra("combinId"));
            } else if (NotesUpdater.ACTION_NOTE_ON_TOP_REPLACED.equals(action)) {
                List<String> ids = new ArrayList<String>();
                ids.add(intent.getStringExtra("combinId"));
                String oldCombinId = intent.getStringExtra("oldCombinId");
                // Membership is read before remove, because the old id is gone afterwards. The new
                // on-top note is inserted only if the note it replaces was in this store.
                boolean inStore = mStore.getCombinIds().contains(oldCombinId);
                mStore.remove(oldCombinId);
                if (inStore) {
                    mStore.insert(ids);
                }
            } else if (PublishService.INTENT_ACTION_PUBLISH_MANAGER.equals(action)
                    && intent.getIntExtra(PublishService.EXTRA_PUBLISH_MANAGER_ACTION, 0) == 2) {
                // 草稿发出了，取回最新的一页
                loadPage(0);
            }
            // Runs for every action the filter admits, including the draft-added action, which has
            // no branch of its own.
            showNotes();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_timeline_activity);
        if (mInitViewFail) {
            return;
        }
        mUserId = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
        // Any Int extra other than 12, including a missing one (default 0), gives a user timeline.
        mFavorites = getIntent().getIntExtra("com.brinotro.xdddev.yuan.Int", 0) == TYPE_FAVORITES;
        Profile profile = ProfileDao.getCurrent();
        // A missing user id makes mMine false, since equals(null) is false.
        mMine = profile.id.equals(mUserId);
        // Favorites take precedence over mine: a favorites page for the current user still opens
        // the favorites store.
        mStore = mFavorites ? StoreMgr.openFavoriteStore()
                : mMine ? StoreMgr.openMyNotesStore() : StoreMgr.openUserNotesStore(mUserId);

        User user = UserDao.getUserByIdIfExist(mUserId);
        // Favorites use a fixed label; otherwise the user's name, or the previous page's title
        // when the user is not stored.
        curTitle = mFavorites ? getString(R.string.me_label_favorites) : user != null ? user.getFullName() : preTitle;
        boolean canPublish = !mFavorites && profile.hasChargeOf() && (mMine || profile.isChargeOf(mUserId)
                || profile.isManagingSchool() && user != null && user.type == 2);
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        // Mode 1 with a publish label on the right when publishing is allowed, otherwise mode 3
        // with no right label; the left label falls back to the generic back text.
        bar.setTitleActionBar(canPublish ? 1 : 3, preTitle != null ? preTitle : getString(R.string.common_back), 0,
                curTitle, canPublish ? getString(R.string.timeline_publish) : null);
        bar.setTitleActionBarListener(this);

        mListView = (PullToRefreshListView) findViewById(R.id.timeline_list);
        mListView.setAdapter(mAdapter);
        mListView.setPullRefreshEnable(true);
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPage(0);
            }

            @Override
            public void onLoadMore() {
                // mNotes is sorted with on-top notes first and the rest newest first, so the loop
                // ends holding the creation time of the oldest ordinary note; drafts and on-top
                // notes are skipped. For notes created at 10:00, 9:00 and 8:00 it passes 8:00. If
                // only drafts or on-top notes are listed, before stays 0 and the newest page is
                // fetched again.
                long before = 0;
                for (Note n : mNotes) {
                    before = n.isDraft() || n.isOnTopNote() ? before : n.createAt.getTimeInMillis();
                }
                loadPage(before);
            }
        });
        // The receiver is registered only after mStore is set, which is why onDestroy unregisters
        // it only when mStore is non-null.
        IntentFilter filter = new IntentFilter(NotesUpdater.ACTION_NOTE_DELETED);
        filter.addAction(NotesUpdater.ACTION_NOTE_ON_TOP_REPLACED);
        filter.addAction("com.brinotro.zella.draftadded");
        filter.addAction(PublishService.INTENT_ACTION_PUBLISH_MANAGER);
        registerReceiver(mReceiver, filter);
        loadPage(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mStore is null only when onCreate stopped early; otherwise the list is rebuilt from the
        // current store contents on every resume.
        if (mStore != null) {
            showNotes();
        }
    }

    @Override
    protected void onDestroy() {
        if (mStore != null) {
            unregisterReceiver(mReceiver);
        }
        mVoicePlayer.stop();
        super.onDestroy();
    }

    /** before 为 0 时取最新的一页 */
    private void loadPage(final long before) {
        // A one-element array lets the background task hand hasMore to the completion callback,
        // because anonymous classes can capture only final locals.
        final boolean[] hasMore = new boolean[1];
        registerThread(TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                if (mFavorites) {
                    FavoriteProtocol p = FavoriteProtocol.getFavoritesProtocol(before);
                    p.execute();
                    hasMore[0] = p.hasMore();
                } else {
                    TimelineProtocol p = new TimelineProtocol(mUserId, before, mStore);
                    p.execute();
                    hasMore[0] = p.hasMore();
                }
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, XddException e) {
                // The refresh indicator is stopped on both outcomes. stopLoadMore is called only
                // on failure; on success load-more is turned on or off by hasMore.
                mListView.stopRefresh();
                if (resultCode == 0) {
                    mListView.setPullLoadEnable(hasMore[0]);
                    showNotes();
                } else {
                    mListView.stopLoadMore();
                    onException(resultCode, e, -1);
                }
            }
        }));
    }

    /** 列表里的动态（同一条只取一次），加上发到这个班级的草稿；置顶的在前，其余新的在前 */
    private void showNotes() {
        // The LinkedHashSet drops repeated note ids and keeps store order. Each combined id is cut
        // after its first underscore, so "a_123" yields "123"; an id without an underscore is kept
        // whole, because indexOf returns -1.
        Set<String> ids = new LinkedHashSet<String>();
        for (String combinId : mStore.getCombinIds()) {
            ids.add(combinId.substring(combinId.indexOf('_') + 1));
        }
        mNotes.clear();
        for (String id : ids) {
            Note note = NoteDao.getNoteByID(id);
            // Ids that NoteDao does not know are skipped rather than shown as empty rows.
            if (note != null) {
                mNotes.add(note);
            }
        }
        // Drafts are added only on another user's timeline, and only those whose xrep equals this
        // user id and whose id is not already listed.
        if (!mFavorites && !mMine) {
            for (Note draft : NoteDao.getDrafts()) {
                if (mUserId.equals(draft.xrep) && !ids.contains(draft.id)) {
                    mNotes.add(draft);
                }
            }
        }
        Collections.sort(mNotes, new Comparator<Note>() {
            @Override
            public int compare(Note a, Note b) {
                // On-top notes come first; within each group the later createAt sorts earlier.
                // Example: an on-top note from Monday and plain notes from Tuesday and Wednesday
                // sort as Monday, Wednesday, Tuesday.
                return a.isOnTopNote() != b.isOnTopNote() ? (a.isOnTopNote() ? -1 : 1) : b.createAt.compareTo(a.createAt);
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    /** 草稿打开发布队列，已发出的动态打开详情 */
    @Override
    public void showComments(String id, boolean showKeyboard, boolean showNewest) {
        Note note = NoteDao.getNoteByID(id);
        // Ids unknown to NoteDao fall through to the parent's handling.
        if (note != null && note.isDraft()) {
            startActivityForResult(new Intent(this, PublishProgressActivity.class), REQUEST_PUBLISH_PROGRESS);
        } else {
            super.showComments(id, showKeyboard, showNewest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each combined id returned by the publish queue is removed from every store before the
        // list is rebuilt.
        if (requestCode == REQUEST_PUBLISH_PROGRESS && resultCode == RESULT_OK && data != null) {
            for (String combinId : data.getStringArrayListExtra("com.brinotro.xdddev.yuan.String")) {
                StoreMgr.removeFromAll(combinId);
            }
            showNotes();
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        // The user is looked up on each click, so the middle button starts working once the user
        // is in UserDao, even if the user was missing during onCreate.
        User u = UserDao.getUserByIdIfExist(mUserId);
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        } else if (button == TitleActionBar.TitleButton.MIDDLE && !mFavorites && u != null && u.orgType == 3) {
            // 班级的成员
            startActivityWithTitle(new Intent(this, OrgMemberActivity.class)
                    .putExtra(OrgMemberActivity.EXTRA_USER_ID, mUserId), curTitle);
        } else if (button == TitleActionBar.TitleButton.MIDDLE && !mFavorites && u != null && u.orgType == 1) {
            // 学校的教职工
            startActivityWithTitle(new Intent(this, TeacherActivity.class).putExtra("com.brinotro.xdddev.yuan.String", mUserId)
                    .putExtra("com.brinotro.xdddev.yuan.Type", TeacherActivity.TYPE_SHOW_STAFF), curTitle);
        } else if (button == TitleActionBar.TitleButton.RIGHT) {
            Profile profile = ProfileDao.getCurrent();
            // Masters and form masters get three entries; everyone else gets all eight.
            boolean master = profile.isMaster() || profile.isFormMaster();
            final int[] entries = master ? MASTER_PUBLISH_ENTRIES : PUBLISH_ENTRIES;
            String[] items = new String[entries.length];
            for (int i = 0; i < items.length; i++) {
                // Titles come from the array that matches the chosen entries, at the same index,
                // so entries[which] in the callback is the type whose label was tapped.
                items[i] = getString((master ? MASTER_PUBLISH_ENTRY_TITLES : PUBLISH_ENTRY_TITLES)[i]);
            }
            new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(UserTimelineActivity.this, PublishActivity.class);
                    intent.putExtra("com.brinotro.xdddev.yuan.Type", entries[which]);
                    startActivityWithTitle(intent, curTitle);
                }
            }).show();
        }
    }

    /**
     * Adapter over mNotes that also listens for favorite toggles on its rows.
     */
    private class NotesAdapter extends BaseAdapter implements NoteItemView.OnNoteFavoriteSetListener {

        @Override
        public int getCount() {
            return mNotes.size();
        }

        @Override
        public Note getItem(int position) {
            return mNotes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is a NoteItemView; otherwise a new row is
            // created.
            NoteItemView view = convertView instanceof NoteItemView ? (NoteItemView) convertView
                    : new NoteItemView(UserTimelineActivity.this);
            view.setOnNoteFavoriteSetListener(this);
            // 赞、取消赞只改存下的动态和当时那一项，重新绑定（如滚回来）时取存下的
            Note stored = NoteDao.getNoteByID(mNotes.get(position).id);
            view.setNote(stored != null ? stored : mNotes.get(position), UserTimelineActivity.this, mVoicePlayer);
            return view;
        }

        @Override
        public void onNoteFavoriteSet(Note note, boolean isFavorite) {
            // Any favorite change reruns showNotes, so the list follows the current store and
            // NoteDao.
            showNotes();
        }
    }
}
