/*
 * Lists articles ten at a time in a pull-to-refresh list with load-more paging. The refresh and
 * load-more actions call getData, which tracks the request offset in page and the number of extra
 * pages fetched in pagers. getNetData then sends an authorized GET with offset and limit. Each
 * reply is parsed into ShowArchBean, whose items fill the adapter and whose totalCount limits
 * later paging. A network reply that is not handled rolls the paging counters back, so the same
 * page can be requested again.
 */
package com.brinotro.xdddev.yuan.newadd.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.adapter.ShowArchAdapter;
import com.brinotro.xdddev.yuan.newadd.bean.ShowArchBean;
import com.brinotro.xdddev.yuan.newadd.utils.GsonUtil;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class FamilyArchActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    private RefreshRecyclerView mRecyclerView;
    private ShowArchAdapter mAdapter;
    /**
     * Holds the last parsed reply. getData reads its totalCount on load-more, so a load-more call
     * needs a reply to have been parsed first.
     */
    private ShowArchBean showArchBeen;
    /**
     * Offset sent as the offset parameter. It resets to 0 on refresh and grows by 10 with each
     * load-more.
     */
    private int page = 0;
    /**
     * Number of load-more pages requested since the last refresh.
     */
    private int pagers = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_arch);
        TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.family_arch_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3 ,"返回", 0, "文章", null);


        mAdapter = new ShowArchAdapter(this);
        mRecyclerView = (RefreshRecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setSwipeRefreshColors(-8405466, -1814632, -13652959);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setRefreshAction(new Action() {
            @Override
            public void onAction() {
                getData(true);
            }
        });
        mRecyclerView.setLoadMoreAction(new Action() {
            @Override
            public void onAction() {
                getData(false);
            }
        });

        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.showSwipeRefresh();
                getData(true);
            }
        });
    }


    public void getData(boolean isRefresh) {
        if(isRefresh) {
            page = 0;
            pagers = 0;
            getNetData(page, isRefresh);
        }else {
            //加载更多数据
            int count = showArchBeen.totalCount/10;
            // count is totalCount / 10 with integer division. For example, 35 gives 3: load-more
            // may run while pagers is 0, 1 or 2, fetching offsets 10, 20 and 30, and the fourth
            // call shows the no-more footer.
            Log.e("count",count+"");
            if (pagers >= count)
            {
                mRecyclerView.showNoMore();
            }else {
                page = page + 10;
                getNetData(page, isRefresh);
                // pagers is raised as soon as the asynchronous request starts, before any reply
                // arrives; the failure path lowers it again.
                pagers++;
            }
        }
    }

    private void getNetData(int page, final boolean isRefresh) {
        // With FIRST_CACHE_THEN_REQUEST, a cached reply can arrive before the network reply.
        // onResponse may therefore run twice for one request, and isFromCache tells the two calls
        // apart.
        OkHttpUtils.get(NewsUrl.NEW_GET_WENZHANGS)
                .headers("Authorization", AccountDao.getAuthHeader())
                .tag(this)
                .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
                .params("offset", "" + page)
                .params("limit", "10")
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        // A failed request is handled as a failed reply.
                        onResponse(isFromCache, null, null, null);
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                        boolean handled = false;
                        try {
                            // A null response, a non-200 code or a parse failure leaves the list
                            // as it was; the spinner is dismissed and the offset is restored.
                            if (response != null && response.code() == 200) {
                                if (isRefresh) {
                                    // The adapter is cleared before the body is parsed, so a 200
                                    // reply that fails to parse during a refresh leaves the list
                                    // empty.
                                    mAdapter.clear();
                                }
                                showArchBeen = GsonUtil.GsonToBean(s, ShowArchBean.class);
                                if (showArchBeen.items != null && !showArchBeen.items.isEmpty()) {
                                    mAdapter.addAll(showArchBeen.items);
                                    // Only a non-empty page dismisses the spinner here; an empty
                                    // page shows the no-more footer instead.
                                    mRecyclerView.dismissSwipeRefresh();
                                }else {
                                    mRecyclerView.showNoMore();
                                }
                                handled = true;
                            }
                        }catch (Exception e){
                            Log.e("FamilyArchActivity", "load failed", e);
                        }
                        // Failures of cached replies are ignored. Only a network reply that was
                        // not handled dismisses the spinner and undoes the load-more step.
                        if (!handled && !isFromCache) {
                            mRecyclerView.dismissSwipeRefresh();
                            if (!isRefresh) {
                                // The qualified name reaches the field, because the parameter page
                                // hides it. For example, a failed load-more at offset 20 returns
                                // page to 10 and pagers to 1, so the next load-more asks for
                                // offset 20 again.
                                FamilyArchActivity.this.page -= 10;
                                pagers--;
                            }
                        }

                    }
                });
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Only the left button is handled, and it closes the screen.
        switch (clicked){
            case LEFT:
                finish();
                break;
            default:break;
        }

    }
}
