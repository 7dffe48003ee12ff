/*
 * Hosts ManageFragment in manage_container. onCreate sets the layout and stops if the base class
 * flagged a view setup failure; otherwise it adds a new fragment, but only on a first creation.
 */
package com.brinotro.xdddev.yuan.newadd.activity;

import android.os.Bundle;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.fragment.ManageFragment;

/**
 * 幼儿园管理：在首页标签之外（“我”页面的幼儿园管理一行）显示管理页 ManageFragment。
 */
public class ManageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_activity);
        if (mInitViewFail) {
            return;
        }
        // 重建时 Fragment 由 FragmentManager 自行恢复
        if (savedInstanceState == null) {
            // Adding it again after a restore would stack a second fragment over the restored one.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.manage_container, ManageFragment.newInstance()).commit();
        }
    }
}
