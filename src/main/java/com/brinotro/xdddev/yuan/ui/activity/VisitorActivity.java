/*
 * Lists the users who visited or liked one note, fetched from the server a page at a time into
 * mGetVisitors and shown through VisitorAdapter. onCreate reads the note ID, list type and count
 * from the intent, sets the title and loads the first page; pulling up at the bottom or tapping
 * past the last item loads the next page. The isLoading flag, checked under LOCK, keeps a second
 * request from starting until the completion callback of the current one clears it. Tapping a user
 * opens their profile.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.VisitorProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.VisitorAdapter;
import com.brinotro.xdddev.yuan.views.PullToRefreshListView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

public class VisitorActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Chosen by the "Type" extra, visitors by default; the type selects the title string, which
     * VisitorProtocol request is made and which Note list serves as fallback.
     */
    public static final int TYPE_VISITORS = 1;
    public static final int TYPE_LIKERS = 2;
    
    /**
     * Turns the number of loaded entries into the index of the next page to request.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;
    /**
     * Static, so every instance synchronizes on the same monitor when checking and setting its own
     * isLoading.
     */
    private static final Object LOCK = new Object();
    
    private PullToRefreshListView mListView;
    private TitleActionBar mTitleActionBar;
    private int mType;
    private String mNoteId;
    private Note mNote;
    private VisitorAdapter mAdapter;
    private boolean mHasMore;
    
    /**
     * Accumulates every page fetched so far; it is written only in the worker task, and the
     * adapter is given a copy.
     */
    private final List<VisitorProtocol.Visitor> mGetVisitors = new ArrayList<VisitorProtocol.Visitor>();
    
    private boolean isLoading = false;
    
    private int visitsCount = 0;
    private int likersCount = 0;
    
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.visitor_activity);
        if(mInitViewFail) return;
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mNoteId = bundle.getString("com.brinotro.xdddev.yuan.String");
            mNote = NoteDao.getNoteByID(mNoteId);
            
            // The same "Int" extra holds the count for whichever type was requested, and it is
            // shown in the title.
            mType = bundle.getInt("com.brinotro.xdddev.yuan.Type", TYPE_VISITORS);
            
            if (mType == TYPE_VISITORS) {
                visitsCount = bundle.getInt("com.brinotro.xdddev.yuan.Int", 0);
            } else {
                likersCount = bundle.getInt("com.brinotro.xdddev.yuan.Int", 0);
            }
            
        }
        
        // Missing extras and a note not found locally both end in finish.
        if (mNote == null) {
            finish();
        } else {
            if (mType == TYPE_VISITORS) {
                String visitedCounts = getString(R.string.visitor_title_visitors);
                curTitle = String.format(visitedCounts, visitsCount);
            } else {
                String visitedCounts = getString(R.string.visitor_title_likers);
                curTitle = String.format(visitedCounts, likersCount);
            }
            mTitleActionBar = (TitleActionBar) findViewById(R.id.visitor_list_title);
            mTitleActionBar.setTitleActionBarListener(this);
            mTitleActionBar.setTitleActionBar(
                    3,
                    getResources().getString(R.string.common_back), 0, curTitle,
                    null);

            mListView = (PullToRefreshListView) findViewById(R.id.visitor_list);
            // Only loading more at the bottom is enabled; mHasMore turns it off once the server
            // reports no next page.
            mListView.setPullRefreshEnable(false);
            mListView.setPullLoadEnable(true);
            mHasMore = true;
            mAdapter = new VisitorAdapter(this);
            mListView.setAdapter(mAdapter);
            setListeners();
            getVisitor();
        }
    }

    private void setListeners() {
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            
            @Override
            public void onRefresh() {

            }
            
            @Override
            public void onLoadMore() {
                getVisitor();
            }
        });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The position includes header rows, so they are subtracted; a position past the
                // adapter's items, such as the footer, starts another page load instead of opening
                // a profile.
                int pos = position - mListView.getHeaderViewsCount();
                if (pos >= mAdapter.getCount()) {
                    getVisitor();
                } else {
                    VisitorProtocol.Visitor visitor = mAdapter.getItem(pos);
                    Intent intent = new Intent(VisitorActivity.this, UserProfileActivity.class);
                    // Without a visitor item the profile activity is started with no user ID
                    // extra.
                    if (visitor != null) {
                        intent.putExtra("com.brinotro.xdddev.yuan.String", visitor.userId);
                    }
                    startActivityWithTitle(intent, curTitle, curTitlePicId);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                VisitorActivity.this.onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * The check-and-set under LOCK lets only one request run at a time, so a scroll and a footer
     * tap arriving together start one load; the flag is cleared only in the completion callback.
     */
    private void getVisitor() {
        synchronized (LOCK) {
            if (isLoading) {
                return;
            } else {
                isLoading = true;
            }
        }
        TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(new AbstractTask() {

            @Override
            public void execute() throws Exception {
                VisitorProtocol protocol;

                // Page index = entries held / page size: 99 held gives page 0, 200 or 250 held
                // give page 2.
                if (mType == TYPE_VISITORS) {
                    protocol = VisitorProtocol.getVisitorProtocol(mNoteId,
                            (mGetVisitors.size() / DEFAULT_PAGE_SIZE));
                } else if (mType == TYPE_LIKERS) {
                    protocol = VisitorProtocol.getLikedProtocol(mNoteId,
                            (mGetVisitors.size() / DEFAULT_PAGE_SIZE));//get liker
                } else {
                    return;
                }

                protocol.execute();
                
                // Fewer than a full page held means the first page is being loaded again, so the
                // old entries are dropped before the results are added.
                if(mGetVisitors.size() / DEFAULT_PAGE_SIZE == 0) {
                    mGetVisitors.clear();
                }
                // A partial last page on a later page is requested again, so it is replaced too.
                mGetVisitors.subList(mGetVisitors.size() / DEFAULT_PAGE_SIZE * DEFAULT_PAGE_SIZE,
                        mGetVisitors.size()).clear();
                // E.g. with 250 held, entries 200 to 249 were removed just above and page 2's
                // results are appended, so those entries are not listed twice.
                mGetVisitors.addAll(protocol.getVisitors());
                mHasMore = protocol.hasNextPage();
            }

        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                // On success the footer follows mHasMore and the adapter gets a copy of the
                // accumulated list.
                if (code == 0) {
                    mListView.setPullLoadEnable(mHasMore);
                    // set data
                    mAdapter.loadVisitors(new ArrayList<VisitorProtocol.Visitor>(mGetVisitors));
                    mAdapter.notifyDataSetChanged();
                    mListView.stopLoadMore();
                } else if (code == 404) {
                    // 404 treats the note as gone: it is deleted locally and the screen closes.
                    NoteDao.deleteNoteById(mNoteId);
                    VisitorActivity.this.finish();
                } else if (code != 50000 && mAdapter.getCount() <= 0){
                    List<VisitorProtocol.Visitor> visitors = new ArrayList<VisitorProtocol.Visitor>();
                    if (mType == TYPE_LIKERS) {
                        List<String> likedUsers = mNote.likedUsers;
                        for (String u : likedUsers) {
                            visitors.add(new VisitorProtocol.Visitor(u, 4));
                        }
                    } else if (mType == TYPE_VISITORS) {
                        List<String> noteVisitors = mNote.visits;
                        for (String u : noteVisitors) {
                            visitors.add(new VisitorProtocol.Visitor(u, -1));
                        }
                    }
                    mAdapter.loadVisitors(visitors);
                    mAdapter.notifyDataSetChanged();
                }
                // Runs for every code, so the load-more indicator stops and the loading guard is
                // released even after a failure.
                mListView.stopLoadMore();
                synchronized (LOCK) {
                    isLoading = false;
                }
                closeProgressBar();
            }
        });

        registerThread(taskThread);
    }
}
