/*
 * Shows credit history rows, each with a reason, a formatted time and a signed score;
 * setAdapterData either replaces the rows or appends to them, copying them into the adapter's own
 * list.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.entity.CreditsDetailsData;
import com.brinotro.xdddev.yuan.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 积分记录：原因、时间、得分。
 */
public class CreditsDetailAdapter extends BaseAdapter {

    private final List<CreditsDetailsData> mRows = new ArrayList<CreditsDetailsData>();

    /** replace 为 true 时换掉原有的行，否则接在后面；rows 的内容被复制，调用方可以清空它 */
    public void setAdapterData(List<CreditsDetailsData> rows, boolean replace) {
        if (replace) {
            mRows.clear();
        }
        // addAll copies the references, so clearing rows afterwards leaves these rows in place; a
        // null rows list would throw.
        mRows.addAll(rows);
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates from the parent's context, so the adapter needs no context of its own.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.credits_detail_item, parent, false);
        }
        // The time is read as epoch milliseconds for Date; zero and positive scores get a leading
        // plus and negative ones already carry a minus, e.g. 5 shows +5, 0 shows +0 and -3 shows
        // -3.
        CreditsDetailsData row = mRows.get(position);
        ((TextView) convertView.findViewById(R.id.credits_detail_reason)).setText(row.reason);
        ((TextView) convertView.findViewById(R.id.credits_detail_time))
                .setText(DateUtil.getDHMDateTimeFormat().format(new Date(row.time)));
        ((TextView) convertView.findViewById(R.id.credits_detail_score))
                .setText((row.score >= 0 ? "+" : "") + row.score);
        return convertView;
    }
}
