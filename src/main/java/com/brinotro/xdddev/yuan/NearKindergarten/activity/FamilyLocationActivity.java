/*
 * Lists kindergartens that are either near the device's position or recently viewed, and opens a
 * detail page when a row is tapped. Each onResume and each press of the right button calls load.
 * load sets the title for the current mode and requests one of two server lists, both handled by
 * the same callback. That callback rebuilds mData (the rows for PoiAdapter) and mIds (the school
 * ids) together, so a row's position is also the index of its id. In nearby mode a location fix
 * comes first, and the request is sent only when the fix yields a latitude.
 */
package com.brinotro.xdddev.yuan.NearKindergarten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amap.api.services.core.PoiItem;
import com.brinotro.xdddev.yuan.NearKindergarten.bean.SchoolBean;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.adapter.PoiAdapter;
import com.brinotro.xdddev.yuan.newadd.utils.GsonUtil;
import com.brinotro.xdddev.yuan.newadd.utils.SmallAppCallback;
import com.brinotro.xdddev.yuan.newadd.utils.SpUtils;
import com.brinotro.xdddev.yuan.newadd.utils.UIUtils;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.util.AppLocationManager;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 附近幼儿园：定位后列出周围的幼儿园（近的在前，收藏过的带标记），右按钮切换到最近看过的；点一项看详情
 */
public class FamilyLocationActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private TitleActionBar mTitleActionBar;
    /**
     * One map per row: "itemData" holds a PoiItem of name and distance or address, and "selected"
     * holds the favourite flag. The adapter reads this list directly.
     */
    private final List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    /**
     * Has the same length and order as mData, so the click handler can look up a school id by row
     * position.
     */
    private final List<String> mIds = new ArrayList<String>();
    private PoiAdapter mAdapter;
    /**
     * False shows the nearby list and true shows the recently viewed list; the right title button
     * toggles it.
     */
    private boolean showRecent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discovery_list_activity);
        if (mInitViewFail) {
            return;
        }
        mTitleActionBar = (TitleActionBar) findViewById(R.id.discovery_list_title);
        mTitleActionBar.setTitleActionBarListener(this);
        ListView listView = (ListView) findViewById(R.id.discovery_list);
        mAdapter = new PoiAdapter(mData, this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(FamilyLocationActivity.this, SchoolDetileActivity.class);
                // Gives the right id only while mIds matches what the adapter shows. This holds
                // because both lists are cleared and filled together before notifyDataSetChanged.
                intent.putExtra("schoolID", mIds.get(position));
                startActivityWithTitle(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to this page, so the list is fetched again after coming back
        // from the detail page.
        load();
    }

    private void load() {
        // The right button's label names the other mode: it reads "最近看过" in nearby mode and "附近"
        // in recent mode.
        mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId, showRecent ? "最近看过" : "附近幼儿园",
                showRecent ? "附近" : "最近看过");
        // Records the mode at request time. onSuccess compares it with showRecent and drops a
        // reply for a mode the user has already left, so it cannot overwrite the other list.
        final boolean recent = showRecent;
        final SmallAppCallback callback = new SmallAppCallback() {
            @Override
            public void onSuccess(String s) {
                if (recent != showRecent) {
                    return;
                }
                mData.clear();
                mIds.clear();
                for (SchoolBean.School school : GsonUtil.GsonToBean(s, SchoolBean.class).schools) {
                    Map<String, Object> item = new HashMap<String, Object>();
                    // Recent rows show only the address. Nearby rows put the distance first, so
                    // distance 350 gives "350米 · " followed by the address.
                    String where = showRecent ? school.address : school.distance + "米 · " + school.address;
                    item.put("itemData", new PoiItem(school.name, where));
                    item.put("selected", school.favourite);
                    mData.add(item);
                    mIds.add(school._id);
                }
                mAdapter.notifyDataSetChanged();
            }
        };
        if (showRecent) {
            OkHttpUtils.get(NewsUrl.NEW_GET_OR_POST_RECENT).tag(this).params("token", SpUtils.getString("nearKinderToken"))
                    .execute(callback);
            // Recent mode needs no location, so it returns before the positioning thread is
            // started.
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLocationManager.getInstance().doPositioning(new AppLocationManager.PositioningResultListener() {
                    @Override
                    public void onComplete(Float latitude, Float longitude, String city) {
                        // A null latitude means the fix failed. Only a toast is shown, and the
                        // list keeps its previous rows.
                        if (latitude == null) {
                            UIUtils.showToastSafe("定位失败，请打开定位后再试");
                            return;
                        }
                        // Longitude and latitude are sent as strings made by concatenating with
                        // "", so a Float of 30.5 becomes "30.5".
                        OkHttpUtils.get(NewsUrl.NEW_GET_LOCATION_SCHOOL).tag(FamilyLocationActivity.this)
                                .params("lng", "" + longitude).params("lat", "" + latitude)
                                .params("token", SpUtils.getString("nearKinderToken")).execute(callback);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            finish();
        } else if (clicked == TitleActionBar.TitleButton.RIGHT) {
            // Flips the mode and reloads. Any reply still in flight for the old mode is then
            // ignored by the check in onSuccess.
            showRecent = !showRecent;
            load();
        }
    }
}
