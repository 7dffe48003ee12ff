/*
 * Shows, in a pull-to-refresh list, the request entries fetched from NEW_GET_CLASS_REQUEST.
 * onCreate wires the title bar, the adapter and the refresh and load-more actions, then schedules
 * a first refresh. getData passes only refreshes to getNetData, which sends an authorized GET and
 * fills the adapter from the parsed ApplayClassBean. The whole list comes from one request, so a
 * successful reply ends with the no-more footer.
 */
package com.brinotro.xdddev.yuan.newadd.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.adapter.ApplayClassAdapter;
import com.brinotro.xdddev.yuan.newadd.bean.ApplayClassBean;
import com.brinotro.xdddev.yuan.newadd.utils.GsonUtil;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ApplayClassManageActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener{


    /**
     * Owns the swipe spinner and the no-more footer; every onResponse call and every onError call
     * dismisses the spinner.
     */
    private RefreshRecyclerView mRecyclerView;
    private ApplayClassAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applay_class_activity);
        TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.family_arch_bar);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3 ,"返回", 0, "申请列表", null);


        mAdapter = new ApplayClassAdapter(this);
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

        // Posting delays the first load until the view is attached, so showSwipeRefresh runs on a
        // laid-out view before the request starts.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.showSwipeRefresh();
                getData(true);
            }
        });
    }


    /**
     * Only a refresh sends a request, always with page 0. A load-more call sends nothing, so
     * together with showNoMore after each reply the list stays at a single page.
     */
    public void getData(boolean isRefresh) {
        if(isRefresh) {
            int page = 0;
            getNetData(page, isRefresh);
        }
    }

    private void getNetData(int page, final boolean isRefresh) {
        // The Authorization header is read from AccountDao on every call. Tagging the request with
        // the activity groups pending requests under it.
        OkHttpUtils.get(NewsUrl.NEW_GET_CLASS_REQUEST)
                .headers("Authorization", AccountDao.getAuthHeader())
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                        super.onError(isFromCache, call, response, e);
                        mRecyclerView.dismissSwipeRefresh();
                    }

                    @Override
                    public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {

                        // A null response, a non-200 code or malformed JSON leave the list unchanged
                        // and dismiss the refresh.
                        try {
                            if (response.code() == 200) {
                                if (isRefresh) {
                                    // On a refresh the adapter is cleared before the body is
                                    // parsed. A 200 reply whose body fails to parse therefore
                                    // leaves the list empty.
                                    mAdapter.clear();
                                }
                                ApplayClassBean applayClassBean = GsonUtil.GsonToBean(s, ApplayClassBean.class);
                                if (applayClassBean.requests != null && !applayClassBean.requests.isEmpty()) {
                                    mAdapter.addAll(applayClassBean.requests);
                                    mRecyclerView.dismissSwipeRefresh();
                                    // Both branches end with showNoMore, because nothing is
                                    // fetched beyond the first page.
                                    mRecyclerView.showNoMore();
                                }else {
                                    mRecyclerView.showNoMore();
                                }
                            }
                        }catch (Exception e){

                        }
                        // This runs whether or not parsing succeeded, so the spinner is dismissed
                        // on every reply, even when the non-empty branch already dismissed it.
                        mRecyclerView.dismissSwipeRefresh();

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
