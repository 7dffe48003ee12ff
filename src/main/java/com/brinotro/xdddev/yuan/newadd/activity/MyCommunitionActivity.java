/*
 * Lists the user's goutong items from the toy service, using the toy token held by saveUtils.
 * onCreate checks the toy login first, then wires up the title bar, an adapter of
 * ToyCommentListHolder rows in goutong mode and a pull-to-refresh action. getData replaces the
 * whole list each time it succeeds. It runs on every onResume and on each pull, so the list
 * reloads whenever the screen comes back into view.
 */
package com.brinotro.xdddev.yuan.newadd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ViewGroup;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.utils.GsonUtil;
import com.brinotro.xdddev.yuan.newadd.utils.SmallAppCallback;
import com.brinotro.xdddev.yuan.newadd.utils.saveUtils;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.RefreshRecyclerView;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.Action;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.RecyclerAdapter;
import com.brinotro.xdddev.yuan.toy.activity.ToyLoginActivity;
import com.brinotro.xdddev.yuan.toy.bean.ToyCommentListBean;
import com.brinotro.xdddev.yuan.toy.holder.ToyCommentListHolder;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;

/**
 * 交流社区里“我的沟通”：我在淘玩具里和卖家沟通过的玩具和书（ToyCommentListHolder 的 "goutong" 类型），
 * 点一项打开它和沟通内容。用淘玩具的小程序账号，不需要登录幼儿园账号；没登录时先去淘玩具登录
 */
public class MyCommunitionActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private RefreshRecyclerView mRecyclerView;
    private RecyclerAdapter<ToyCommentListBean.Info> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When not logged in to the toy service, this opens ToyLoginActivity with
        // EXTRA_COMMUNITION set and closes this screen. It returns before any view is built, so
        // mAdapter stays null.
        if (!saveUtils.getToyIsLogin()) {
            startActivity(new Intent(this, ToyLoginActivity.class).putExtra(ToyLoginActivity.EXTRA_COMMUNITION, true));
            finish();
            return;
        }
        setContentView(R.layout.discovery_recycler_activity);
        if (mInitViewFail) {
            return;
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.discovery_recycler_title);
        bar.setTitleActionBar(3, getString(R.string.common_back), 0, getString(R.string.communition_title), 0, null, 0);
        bar.setTitleActionBarListener(this);
        mAdapter = new RecyclerAdapter<ToyCommentListBean.Info>(this) {
            @Override
            public BaseViewHolder<ToyCommentListBean.Info> onCreateBaseViewHolder(ViewGroup parent, int viewType) {
                // Every holder gets the goutong type; viewType is passed through unchanged.
                return new ToyCommentListHolder(parent, viewType, MyCommunitionActivity.this, "goutong");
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mAdapter is null when onCreate returned early (login redirect or view init failure), so
        // no request is sent then. Otherwise this call also does the first load right after
        // onCreate.
        if (mAdapter != null) {
            getData();
        }
    }

    private void getData() {
        // tag(this) links the request to this activity; the toy token goes as the token query
        // parameter.
        OkHttpUtils.get(NewsUrl.HOME_dev + "/2/s/twj/my/goutong").tag(this).params("token", saveUtils.getToyToken())
                .execute(new SmallAppCallback() {
                    @Override
                    public void onSuccess(String s) {
                        // Clear then addAll replaces the list instead of appending, so there is no
                        // paging. SmallAppCallback calls onSuccess only on HTTP 200.
                        mAdapter.clear();
                        mAdapter.addAll(GsonUtil.GsonToBean(s, ToyCommentListBean.class).items);
                        mRecyclerView.dismissSwipeRefresh();
                    }
                });
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}
