/*
 * Shows a title bar and a list of teacher job posts, loaded from the recruitment endpoint with the
 * saved token. Gson parses the reply into JobBean. Each job becomes a two-line row: title and
 * salary on top, then school, address and creation time below. The left title button closes the
 * page.
 */
package com.brinotro.xdddev.yuan.recruitment.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.utils.GsonUtil;
import com.brinotro.xdddev.yuan.newadd.utils.SmallAppCallback;
import com.brinotro.xdddev.yuan.newadd.utils.saveUtils;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 教师招聘宝：幼儿园发布的教师职位，最新的在前
 */
public class FamilyRecruitmentActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * This is the Gson target for the reply, and its field names are matched to the JSON keys.
     */
    static class JobBean {
        int code;
        ArrayList<Job> jobs;

        static class Job {
            String school;
            String title;
            String salary;
            String address;
            String createAt;
        }
    }

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discovery_list_activity);
        // When the base class reports that view setup failed, nothing else on the page is set up.
        if (mInitViewFail) {
            return;
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.discovery_list_title);
        // preTitle and preTitlePicId are fields of the base class.
        bar.setTitleActionBar(3, preTitle, preTitlePicId, "教师招聘宝", null);
        bar.setTitleActionBarListener(this);
        mListView = (ListView) findViewById(R.id.discovery_list);
        // The token from saveUtils is sent as the "token" parameter, and tag(this) marks the
        // request with this activity.
        OkHttpUtils.get(NewsUrl.HOME_dev + "/2/s/recruit/jobs").tag(this).params("token", saveUtils.getToken())
                .execute(new SmallAppCallback() {
                    @Override
                    public void onSuccess(String s) {
                        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
                        for (JobBean.Job job : GsonUtil.GsonToBean(s, JobBean.class).jobs) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            // For example, title "Teacher" and salary "5k" display as "Teacher
                            // 5k" with two spaces.
                            map.put("title", job.title + "  " + job.salary);
                            map.put("info", job.school + " · " + job.address + " · " + job.createAt);
                            data.add(map);
                        }
                        // The adapter is set inside the callback, so the list stays empty until a
                        // successful reply arrives.
                        mListView.setAdapter(new SimpleAdapter(FamilyRecruitmentActivity.this, data,
                                android.R.layout.simple_list_item_2, new String[]{"title", "info"},
                                new int[]{android.R.id.text1, android.R.id.text2}));
                    }
                });
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        // Only the left button is handled; the other title buttons do nothing.
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }
}
