/*
 * Lets a logged-in user bind a mobile number by SMS code, set security questions and change the
 * password. onCreate builds one spinner and answer field per question slot, loads the selectable
 * questions from the server and shows the binding and question state from the local profile. Each
 * button validates its inputs and hands a request to run. run shows progress, reports success with
 * a toast and refreshes that state, and sends other failures to onException.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.AccountSecurityProtocol;
import com.brinotro.xdddev.yuan.protocol.MobileCodeProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 安全中心（设置页传 Type 6 打开）：绑定手机（验证码）、设置密保问题、修改密码
 */
public class SecurityActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener,
        View.OnClickListener {

    private EditText mMobile;
    private EditText mCode;
    /**
     * Both arrays have one slot per question the protocol expects; index i of each belongs to the
     * same question.
     */
    private final Spinner[] mQuestions = new Spinner[AccountSecurityProtocol.SECURITY_QUESTION_COUNT];
    private final EditText[] mAnswers = new EditText[AccountSecurityProtocol.SECURITY_QUESTION_COUNT];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_activity);
        if (mInitViewFail) {
            return;
        }
        curTitle = getString(R.string.security_title);
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
        bar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, 0, null, 0);
        bar.setTitleActionBarListener(this);
        mMobile = (EditText) findViewById(R.id.security_mobile);
        mCode = (EditText) findViewById(R.id.security_code);
        // All four buttons share onClick, which dispatches on the view id.
        for (int id : new int[]{R.id.security_get_code, R.id.security_bind, R.id.security_save_questions,
                R.id.security_change_password}) {
            findViewById(id).setOnClickListener(this);
        }
        LinearLayout questions = (LinearLayout) findViewById(R.id.security_questions);
        // Views are added in pairs, so the layout alternates question spinner and answer field.
        for (int i = 0; i < mQuestions.length; i++) {
            mQuestions[i] = new Spinner(this);
            mAnswers[i] = new EditText(this);
            mAnswers[i].setHint(R.string.security_answer_hint);
            questions.addView(mQuestions[i]);
            questions.addView(mAnswers[i]);
        }
        loadQuestions();
        showState();
    }

    /** 可选的密保问题，第 i 个问题默认选第 i 项 */
    private void loadQuestions() {
        final AccountSecurityProtocol protocol = AccountSecurityProtocol.getSysSecurityQuestions();
        registerThread(TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                // On failure the spinners get no adapter, so getSelectedItem returns null and
                // saveQuestions refuses to save.
                if (code != 0) {
                    onException(code, e, -1);
                    return;
                }
                List<String> items = protocol.getQuesListResult();
                for (int i = 0; i < mQuestions.length; i++) {
                    mQuestions[i].setAdapter(new ArrayAdapter<String>(SecurityActivity.this,
                            android.R.layout.simple_spinner_dropdown_item, items));
                    // When the question list is shorter than the slot count the index is clamped
                    // to the last item, e.g. three slots over two questions select 0, 1 and 1.
                    mQuestions[i].setSelection(Math.min(i, items.size() - 1));
                }
            }
        }));
    }

    private void showState() {
        Profile profile = ProfileDao.getCurrent();
        // Without a current profile both state labels keep their layout text.
        if (profile == null) {
            return;
        }
        // An empty mobile string counts as unbound, the same as null.
        boolean bound = profile.mobile != null && profile.mobile.length() > 0;
        ((TextView) findViewById(R.id.security_mobile_state)).setText(bound
                ? getString(R.string.security_mobile_bound_format, profile.mobile)
                : getString(R.string.security_mobile_unbound));
        ((TextView) findViewById(R.id.security_questions_state)).setText(profile.questionsEnabled == 1
                ? R.string.security_questions_set : R.string.security_questions_unset);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.security_get_code:
                if (isValid(mMobile, TYPE_MOBILE, false, null)) {
                    run(MobileCodeProtocol.getBindCode(mMobile.getText().toString()), R.string.security_code_sent, mMobile);
                }
                break;
            case R.id.security_bind:
                if (isValid(mMobile, TYPE_MOBILE, false, null) && isValid(mMobile, TYPE_MOBILE, true, mCode)) {
                    run(MobileCodeProtocol.bindMobile(mMobile.getText().toString(), mCode.getText().toString()),
                            R.string.security_bind_success, mCode);
                }
                break;
            case R.id.security_save_questions:
                saveQuestions();
                break;
            case R.id.security_change_password:
                changePassword();
                break;
        }
    }

    private void saveQuestions() {
        EditText password = (EditText) findViewById(R.id.security_questions_password);
        List<String> qa = new ArrayList<String>();
        for (int i = 0; i < mQuestions.length; i++) {
            String answer = mAnswers[i].getText().toString().trim();
            // Stops at the first slot whose trimmed answer is empty or whose spinner has no
            // question, so only a full set of answers is sent.
            if (answer.length() == 0 || mQuestions[i].getSelectedItem() == null) {
                showAlertDialog(getString(R.string.security_questions_incomplete), mAnswers[i]);
                return;
            }
            // 问题和答案用换行连成一项
            qa.add(mQuestions[i].getSelectedItem() + "\n" + answer);
        }
        // The account password is required and sent with the questions.
        if (password.getText().length() == 0) {
            showAlertDialog(getString(R.string.security_password_hint), password);
            return;
        }
        run(AccountSecurityProtocol.setMeSecurityQuestions(password.getText().toString(), qa),
                R.string.security_questions_saved, password);
    }

    private void changePassword() {
        EditText oldPwd = (EditText) findViewById(R.id.security_old_password);
        EditText newPwd = (EditText) findViewById(R.id.security_new_password);
        EditText newPwd2 = (EditText) findViewById(R.id.security_new_password2);
        // Checks run in order and only the first failure is shown: a missing old password, then a
        // new password under 6 characters (a 5-character one is rejected), then a mismatched
        // repeat.
        if (oldPwd.getText().length() == 0) {
            showAlertDialog(getString(R.string.security_old_password_hint), oldPwd);
        } else if (newPwd.getText().length() < 6) {
            showAlertDialog(getString(R.string.security_password_too_short), newPwd);
        } else if (!newPwd.getText().toString().equals(newPwd2.getText().toString())) {
            showAlertDialog(getString(R.string.security_password_mismatch), newPwd2);
        } else {
            run(AccountSecurityProtocol.changePwd(oldPwd.getText().toString(), newPwd.getText().toString()),
                    R.string.security_password_changed, oldPwd);
        }
    }

    /** 执行请求：成功时提示 doneMessage 并刷新状态；密码不对（403）时提示密码不正确，回到 editor 重输 */
    private void run(AbstractTask task, final int doneMessage, final EditText editor) {
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                closeProgressBar();
                if (code == 0) {
                    activityToast.show(doneMessage, Toast.LENGTH_SHORT);
                    // showState re-reads the stored profile to update both labels.
                    showState();
                } else if (code == 403) {
                    showAlertDialog(getString(R.string.security_wrong_password), editor);
                } else {
                    // Any other failure goes to the shared onException handling.
                    onException(code, e, -1);
                }
            }
        });
        startProgressBar(R.string.security_bind_processing, thread);
        registerThread(thread);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton button) {
        // Only the left title button is handled; it closes the screen.
        if (button == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}
