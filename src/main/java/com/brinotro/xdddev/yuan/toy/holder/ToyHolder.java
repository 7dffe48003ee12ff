/*
 * Binds one toy or book entry to a row from holder_toy_and_book and opens the detail screen when
 * the row is tapped. onInitializeView stores the row's views in fields, and setData then fills
 * them. setData loads the first entry of twjImage twice, once blurred into the background view
 * iv_bag and once plain into toy_image, and loads the owner photo through Glide as well. A click
 * sends the item's _id and the fixed type "toyAndbook" to ToyAndBookDetailActivity.
 */
package com.brinotro.xdddev.yuan.toy.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.newadd.utils.FastBlurUtil;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.yuan.toy.activity.ToyAndBookDetailActivity;
import com.brinotro.xdddev.yuan.toy.bean.ToyBean;
import com.brinotro.xdddev.yuan.views.CircularImage;

public class ToyHolder extends BaseViewHolder<ToyBean.Info> {
    private final Context mContext;

    private ImageView iv_bag;
    private ImageView toy_image;
    private TextView tv_toy_nameself;
    private TextView tv_toy_name;
    private TextView tv_toy_maijia;
    private TextView tv_toy_yuanjia;
    private TextView tv_toy_coll;
    private CircularImage cir_photo;
    private TextView tv_toy_location;
    private TextView btn_buy;

    public ToyHolder(ViewGroup parent, int viewType,Context context) {
        super(parent, R.layout.holder_toy_and_book);
        this.mContext =context;
    }

    @Override
    public void setData(ToyBean.Info object) {
        super.setData(object);

        // Needs at least one entry in twjImage, because get(0) fails on an empty collection before
        // any view is filled.
        Glide.with(mContext)
                .load(object.twjImage.get(0))
                .asBitmap()
                .into(new BitmapImageViewTarget(iv_bag) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                        Bitmap bitmap = FastBlurUtil.toBlur(resource, 8);
                        iv_bag.setImageBitmap(bitmap);
                    }
                });
        // This is a second, separate Glide request for the same URL, and it shows the unblurred
        // image in toy_image.
        Glide.with(mContext).load(object.twjImage.get(0)).into(toy_image);
        tv_toy_name.setText(object.twjTitle);
        tv_toy_maijia.setText("¥"+object.salePrice);
        tv_toy_yuanjia.setText("¥"+object.origPrice);
        tv_toy_yuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//中间杠
        // A collectCount of 12, for example, shows as "收藏:12".
        tv_toy_coll.setText("收藏:"+object.collectCount);
        Glide.with(mContext).load(object.photo).into(cir_photo);
        tv_toy_location.setText(object.address);
        tv_toy_nameself.setText(object.name);
    }

    @Override
    public void onInitializeView() {
        super.onInitializeView();
        iv_bag= (ImageView) findViewById(R.id.iv_bag);
        toy_image= (ImageView) findViewById(R.id.toy_image);
        tv_toy_nameself= (TextView) findViewById(R.id.tv_toy_nameself);
        tv_toy_name= (TextView) findViewById(R.id.tv_toy_name);
        tv_toy_maijia= (TextView) findViewById(R.id.tv_toy_maijia);
        tv_toy_yuanjia= (TextView) findViewById(R.id.tv_toy_yuanjia);
        tv_toy_coll= (TextView) findViewById(R.id.tv_toy_coll);
        cir_photo= (CircularImage) findViewById(R.id.cir_photo);
        tv_toy_location= (TextView) findViewById(R.id.tv_toy_location);
        btn_buy= (TextView) findViewById(R.id.btn_buy);
    }

    @Override
    public void onItemViewClick(ToyBean.Info object) {
        super.onItemViewClick(object);
        Intent intent = new Intent(mContext, ToyAndBookDetailActivity.class);
        // Uses _id where the comment-list holder uses ID; both are sent under the same "toyID"
        // key.
        intent.putExtra("toyID",object._id);
        intent.putExtra("toySelectType","toyAndbook");
        mContext.startActivity(intent);
    }
}
