/*
 * Lists the accounts stored in AccountDao and lets the user switch to, remove or add one. The list
 * is reloaded in onResume, so coming back from SignInActivity shows a newly added account.
 * switchTo saves the chosen account as current (status 1) and restarts at HomeActivity; an account
 * without a token goes to sign-in with its account string passed along. Removing the current
 * account first runs the sign-out protocol on a TaskThread behind a progress bar, then deletes the
 * account and opens sign-in. Any other account is deleted at once.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Account;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.CircularImage;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 账号管理：本机登录过的账号。点一个切换过去（已退出的要重新登录），长按从本机删除
 * （删除当前账号时先退出登录），也可以登录再添加一个账号。
 */
public class AccountManageActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Replaced on each reload rather than changed in place; the adapter reads this field on every
     * call, so it follows the new list.
     */
    private List<Account> mAccounts = new ArrayList<Account>();
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_manage_activity);
        if (mInitViewFail) {
            return;
        }
        curTitle = getString(R.string.me_label_account_manage);
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        bar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, 0, null, 0);
        bar.setTitleActionBarListener(this);

        ListView list = (ListView) findViewById(R.id.account_manage_list);
        mAdapter = new AccountAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mAccounts directly, the same list the adapter shows.
                switchTo(mAccounts.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmRemove(mAccounts.get(position));
                return true;
            }
        });
        findViewById(R.id.account_manage_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccountManageActivity.this, SignInActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate covers returns from sign-in and other screens.
        mAccounts = AccountDao.getAccounts();
        mAdapter.notifyDataSetChanged();
    }

    /** 有凭据的账号直接设为当前账号，进入首页；已退出的到登录页重新登录 */
    private void switchTo(Account account) {
        // A null or empty token both count as signed out.
        if (account.token != null && account.token.length() > 0) {
            // Called before the chosen account is marked current and saved.
            AccountDao.resetAccount();
            account.status = 1;
            AccountDao.updateAccount(account);
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP brings back an existing HomeActivity in the task and removes the
            // activities above it; finish closes this screen as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, SignInActivity.class);
            // Passes the stored account string to the sign-in screen.
            intent.putExtra("com.brinotro.xdddev.yuan.String", account.accountString);
            startActivity(intent);
        }
    }

    private void confirmRemove(final Account account) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.account_manage_remove_confirm, nameOf(account)))
                .setPositiveButton(R.string.account_manage_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        remove(account);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null).show();
    }

    private void remove(final Account account) {
        // Status 1 marks the current account; any other account is deleted locally with no network
        // call.
        if (account.status != 1) {
            AccountDao.deleteAccountByUserId(account.userid);
            // The list is reloaded from the DAO rather than having the entry removed from
            // mAccounts.
            mAccounts = AccountDao.getAccounts();
            mAdapter.notifyDataSetChanged();
            return;
        }
        // 当前账号：先退出登录，再删除，回到登录页
        TaskUtil.TaskThread task = TaskUtil.executeProtocol(AccountProtocol.signOut(), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                // Runs for every result code, including errors and 50000, so the account is
                // deleted and the screen left whatever sign-out returned.
                closeProgressBar();
                AccountDao.deleteAccountByUserId(account.userid);
                Intent intent = new Intent(AccountManageActivity.this, SignInActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        startProgressBar(R.string.processing_refresh, task, false);
    }

    private String nameOf(Account account) {
        User user = UserDao.getUserByIdIfExist(account.userid);
        // Falls back to the account string when no user is stored or the user has no full name.
        return user != null && user.getFullName() != null ? user.getFullName() : account.accountString;
    }

    private class AccountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAccounts.size();
        }

        @Override
        public Object getItem(int position) {
            return mAccounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row and inflates only when none is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(AccountManageActivity.this).inflate(R.layout.account_manage_item,
                        parent, false);
            }
            // The state text reads "current" for status 1, "signed out" for demo accounts, and is
            // empty otherwise.
            Account account = mAccounts.get(position);
            User user = UserDao.getUserByIdIfExist(account.userid);
            if (user != null) {
                // loadUserIcon tracks the view, so on a reused row only the last request's icon is
                // applied.
                ImageLoader.loadUserIcon((CircularImage) convertView.findViewById(R.id.account_item_icon),
                        AccountManageActivity.this, user);
            }
            ((TextView) convertView.findViewById(R.id.account_item_name)).setText(nameOf(account));
            ((TextView) convertView.findViewById(R.id.account_item_state)).setText(account.status == 1
                    ? getString(R.string.account_manage_current)
                    : account.isDemo() ? getString(R.string.account_manage_signed_out) : "");
            return convertView;
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}
