/*
 * Shows a class's past attendance as one text row per day. loadHistory runs the history request on
 * a task thread, collects every user id named in the days' check-in, check-out and health-check
 * arrays, and fetches those users. It then builds mRows through buildRow, still on that thread.
 * The completion callback binds mRows to the list and shows the empty view when there are no days.
 * mType is read in onCreate before loadHistory starts, and buildRow uses it to choose which
 * sections each row gets.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.DailyCheckProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 班级以往的考勤记录：每天一项，列出入园签到、离园签退的学生和晨检结果。
 * Type 为 1 只看签到，2 只看签退，其余全部显示。
 */
public class DailyCheckHistoryActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Indexed directly by a health-check record's status field, in the order healthy, sick,
     * absent.
     */
    private static final int[] STATUS_NAMES = { R.string.health_check_status_healthy,
            R.string.health_check_status_sick, R.string.health_check_status_absent };

    private int mType;
    private String mClassId;
    private ListView mListView;
    /**
     * Filled on the task thread and handed to the adapter only in the completion callback. It is
     * cleared before each fill, so a repeated load does not duplicate days.
     */
    private final List<String> mRows = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_check_history_activity);
        if (mInitViewFail) {
            return;
        }
        mType = getIntent().getIntExtra("com.brinotro.xdddev.yuan.Type", 0);
        mClassId = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
        // A missing or empty class id leaves nothing to query, so the screen closes before the
        // title bar is set up.
        if (mClassId == null || mClassId.length() == 0) {
            finish();
            return;
        }
        curTitle = getString(R.string.menu_daily_check_multi);
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.title_bar);
        bar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, null);
        bar.setTitleActionBarListener(this);
        mListView = (ListView) findViewById(R.id.daily_check_history_list);
        loadHistory();
    }

    private void loadHistory() {
        final DailyCheckProtocol protocol = DailyCheckProtocol.getHistoryProtocol(mClassId);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                protocol.execute();
                // 记录里的学生本地没有时先取回，才能显示姓名
                JSONArray days = protocol.getHistoryResult();
                // A set, so an id that appears on several days or in several sections is fetched
                // only once.
                Set<String> ids = new HashSet<String>();
                for (int i = 0; i < days.length(); i++) {
                    JSONObject day = days.getJSONObject(i);
                    addIds(ids, day.optJSONArray("checkIn"));
                    addIds(ids, day.optJSONArray("checkOut"));
                    JSONArray health = day.optJSONArray("healthCheck");
                    // Health entries are objects carrying a userId, unlike the check-in and
                    // check-out arrays, which hold plain ids.
                    for (int j = 0; health != null && j < health.length(); j++) {
                        ids.add(health.getJSONObject(j).optString("userId"));
                    }
                }
                // This must finish before the rows are built, because buildRow and names look each
                // name up locally through UserDao.
                UserProtocol.fetchUsers(ids, false);
                mRows.clear();
                for (int i = 0; i < days.length(); i++) {
                    mRows.add(buildRow(days.getJSONObject(i)));
                }
            }
        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                closeProgressBar();
                // A code of 0 is success. Any other code goes to onException, with -1 passed in
                // place of a message resource.
                if (code == 0) {
                    mListView.setAdapter(new ArrayAdapter<String>(DailyCheckHistoryActivity.this,
                            R.layout.daily_check_history_item, mRows));
                    // An empty history shows the empty view instead of a blank list. Otherwise the
                    // empty view is hidden.
                    findViewById(R.id.daily_check_history_empty).setVisibility(
                            mRows.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    onException(code, e, -1);
                }
            }
        });
        // The thread is registered with the activity and also given to the progress bar started
        // here. closeProgressBar in the completion hides that bar again.
        registerThread(thread);
        startProgressBar(R.string.loading_label, thread);
    }

    /**
     * A null array adds nothing, and optString turns each entry into its string form. Used for
     * both the check-in and check-out arrays.
     */
    private static void addIds(Set<String> ids, JSONArray array) {
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optString(i));
        }
    }

    /**
     * Builds one row: the date line, then one line per shown section. For example, with a type
     * that is neither check-in nor check-out and a day with date D, checkIn [a, b] and no checkOut
     * or healthCheck, the result is D, then the check-in line with count 2 and both names, then
     * check-out and health lines with count 0 and empty lists.
     */
    private String buildRow(JSONObject day) {
        StringBuilder sb = new StringBuilder(day.optString("date"));
        if (mType != CheckInOutActivity.TYPE_CHECK_OUT) {
            List<String> names = names(day.optJSONArray("checkIn"));
            sb.append('\n').append(getString(R.string.daily_check_history_check_in_format, names.size(), join(names)));
        }
        if (mType != CheckInOutActivity.TYPE_CHECK_IN) {
            List<String> names = names(day.optJSONArray("checkOut"));
            sb.append('\n').append(getString(R.string.daily_check_history_check_out_format, names.size(), join(names)));
        }
        // Health results appear only in the combined view, not when the type is limited to
        // check-in or check-out.
        if (mType != CheckInOutActivity.TYPE_CHECK_IN && mType != CheckInOutActivity.TYPE_CHECK_OUT) {
            JSONArray health = day.optJSONArray("healthCheck");
            List<String> items = new ArrayList<String>();
            for (int i = 0; health != null && i < health.length(); i++) {
                JSONObject hc = health.optJSONObject(i);
                String name = UserDao.getUserByID(hc.optString("userId")).getFullName();
                String status = getString(STATUS_NAMES[hc.optInt("status")]);
                String detail = hc.optString("detail");
                // A non-empty detail selects the longer format that includes it. An empty detail
                // gives just name and status.
                items.add(detail.length() > 0
                        ? getString(R.string.daily_check_history_health_detail_format, name, status, detail)
                        : getString(R.string.daily_check_history_health_item_format, name, status));
            }
            sb.append('\n').append(getString(R.string.daily_check_history_health_format, items.size(), join(items)));
        }
        return sb.toString();
    }

    /**
     * Returns names in array order. A null array yields an empty list, so the format still shows a
     * count of 0.
     */
    private static List<String> names(JSONArray ids) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            names.add(UserDao.getUserByID(ids.optString(i)).getFullName());
        }
        return names;
    }

    private String join(List<String> items) {
        // An empty list joins to an empty string.
        return TextUtils.join(getString(R.string.daily_check_history_separator), items);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            onBackPressed();
        }
    }
}
