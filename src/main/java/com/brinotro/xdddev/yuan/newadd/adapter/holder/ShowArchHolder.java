/*
 * Binds one article item to a row and opens it on tap. onInitializeView looks up the widgets of
 * holder_show_arch. setData loads the cover and author avatar with Glide and fills in the title,
 * creation time and visit count. onItemViewClick starts ArchWebActivity with the item's id, cover
 * and title as extras.
 */
package com.brinotro.xdddev.yuan.newadd.adapter.holder;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.newadd.activity.ArchWebActivity;
import com.brinotro.xdddev.yuan.newadd.bean.ShowArchBean;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.yuan.views.CircularImage;

public class ShowArchHolder extends BaseViewHolder<ShowArchBean.Items> {
    private final Context mContext;
    private CircularImage ciArchIcon;
    private ImageView ivArchBg;
    private TextView tvArchName;
    private TextView tvArchTime;
    private TextView tvArchAcount;

    public ShowArchHolder ( ViewGroup parent , Context context ) {
        super( parent , R.layout.holder_show_arch );
        mContext = context;
    }

    @Override
    public void setData ( ShowArchBean.Items object ) {
        super.setData( object );
        // Glide replaces any earlier request aimed at the same ImageView, so a recycled row does
        // not keep an old cover.
        Glide.with(mContext)
                .load(object.cover)
                .fitCenter()
                .diskCacheStrategy( DiskCacheStrategy.SOURCE)
                .into(ivArchBg);
        tvArchName.setText(object.title);
        tvArchTime.setText(object.createAt);
        // The count is joined to the label, so a visit value of 12 shows 12次浏览.
        tvArchAcount.setText(object.visit+"次浏览");
        Glide.with(mContext)
                .load(object.authorAvatar)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(ciArchIcon);

    }

    @Override
    public void onInitializeView() {
        super.onInitializeView();
        ivArchBg = findViewById(R.id.iv_arch_bg);
        tvArchName = findViewById(R.id.tv_arch_name);
        tvArchTime = findViewById(R.id.tv_arch_time);
        tvArchAcount = findViewById( R.id.tv_arch_acount );
        ciArchIcon = findViewById( R.id.ci_arch_icon );
    }

    @Override
    public void onItemViewClick ( ShowArchBean.Items object ) {
        super.onItemViewClick( object );
        // Starting an activity from mContext needs an Activity context; otherwise Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = new Intent(mContext, ArchWebActivity.class);
        intent.putExtra("WENZHANG_ID",object.id);
        intent.putExtra("WENZHANG_ICON",object.cover);
        intent.putExtra("WENZHANG_TITLE",object.title);
        mContext.startActivity(intent);
    }
}
