/*
 * Screen listing toys and books from the toy service. onCreate builds the title bar and a
 * RefreshRecyclerView with ToyHolder rows. It calls getData both directly and on pull-to-refresh.
 * getData sends a GET with the stored toy token; on success it replaces the adapter contents with
 * the parsed items and hides the refresh spinner. The title buttons close the screen or open
 * MyCommunitionActivity.
 */
package com.brinotro.xdddev.yuan.toy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ViewGroup;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.activity.MyCommunitionActivity;
import com.brinotro.xdddev.yuan.newadd.utils.GsonUtil;
import com.brinotro.xdddev.yuan.newadd.utils.SmallAppCallback;
import com.brinotro.xdddev.yuan.newadd.utils.saveUtils;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.RecyclerAdapter;
import com.brinotro.xdddev.yuan.toy.bean.ToyBean;
import com.brinotro.xdddev.yuan.toy.holder.ToyHolder;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;

/**
 * 淘玩具：大家转让的玩具和书，最新的在前，下拉刷新；右按钮打开“我的沟通”
 */
public class FamilyToyActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private RefreshRecyclerView mRecyclerView;
    private RecyclerAdapter<ToyBean.Info> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discovery_recycler_activity);
        // The base class flags a failed layout setup; nothing else is initialised in that case.
        if (mInitViewFail) {
            return;
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.discovery_recycler_title);
        bar.setTitleActionBar(1, preTitle, preTitlePicId, "淘玩具", "我的沟通");
        bar.setTitleActionBarListener(this);
        mAdapter = new RecyclerAdapter<ToyBean.Info>(this) {
            @Override
            public BaseViewHolder<ToyBean.Info> onCreateBaseViewHolder(ViewGroup parent, int viewType) {
                // Each row is a ToyHolder given this activity.
                return new ToyHolder(parent, viewType, FamilyToyActivity.this);
            }
        };
        mRecyclerView = (RefreshRecyclerView) findViewById(R.id.discovery_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setRefreshAction(new Action() {
            @Override
            public void onAction() {
                getData();
            }
        });
        // The spinner is shown before the first load, and onSuccess dismisses it.
        mRecyclerView.showSwipeRefresh();
        getData();
    }

    private void getData() {
        // The request is tagged with this activity and carries the token saved by the toy login.
        OkHttpUtils.get(NewsUrl.HOME_dev + "/2/s/twj/items").tag(this).params("token", saveUtils.getToyToken())
                .execute(new SmallAppCallback() {
                    @Override
                    public void onSuccess(String s) {
                        // Cleared before adding, so a refresh replaces the list instead of
                        // duplicating entries.
                        mAdapter.clear();
                        // The whole response is parsed as ToyBean and only its items list is used
                        // here.
                        mAdapter.addAll(GsonUtil.GsonToBean(s, ToyBean.class).items);
                        mRecyclerView.dismissSwipeRefresh();
                    }
                });
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            finish();
        } else if (clicked == TitleActionBar.TitleButton.RIGHT) {
            startActivityWithTitle(new Intent(this, MyCommunitionActivity.class));
        }
    }
}
