/*
 * Binds one comment-list entry to a row inflated from holder_comment_list and opens the detail
 * screen when the row is tapped. onInitializeView stores the row's views in fields that setData
 * then fills, so the lookup has to run before any data is bound. The comment type given to the
 * constructor is used twice: setData compares it with "goutong" to decide whether to hide the edit
 * bar, and the click handler passes it on as "toySelectType" together with the item's ID.
 */
package com.brinotro.xdddev.yuan.toy.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.yuan.toy.activity.ToyAndBookDetailActivity;
import com.brinotro.xdddev.yuan.toy.bean.ToyCommentListBean;

/**
 * 说明:玩具评论列表数据的显示类
 */
public class ToyCommentListHolder extends BaseViewHolder<ToyCommentListBean.Info>{
    private final Context mContext;

    private  TextView tv_toy_name;
    private ImageView cir_photo;
    private TextView tv_toy_maijia;
    private TextView tv_toy_yuanjia;
    private TextView tv_comment_time;
    private RelativeLayout ll_edit_comment;

    /**
     * Read with equals in setData, so a null passed to the constructor makes setData throw
     * NullPointerException.
     */
    private String mCommentTypes;
    private int position;
    public ToyCommentListHolder(ViewGroup parent,int positions,Context context,String mCommentType) {
        super(parent, R.layout.holder_comment_list);
        this.mContext = context;
        this.position = positions;
        this.mCommentTypes = mCommentType;
    }


    @Override
    public void setData(ToyCommentListBean.Info object) {
        super.setData(object);

        //沟通类型时隐藏编辑栏
        if (mCommentTypes.equals("goutong")){
            ll_edit_comment.setVisibility(View.GONE);
        }
        Glide.with(mContext).load(object.mainPage).into(cir_photo);
        tv_toy_name.setText(object.twjTitle);
        // Prices are joined to the ¥ sign exactly as stored, so a salePrice of 59 shows as "¥59";
        // nothing is formatted or rounded.
        tv_toy_maijia.setText("¥"+object.salePrice);
        tv_toy_yuanjia.setText("¥"+object.origPrice);
        tv_toy_yuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//中间杠
        tv_comment_time.setText(object.publishTime);
    }

    @Override
    public void onInitializeView() {
        super.onInitializeView();
             tv_toy_name= (TextView) findViewById(R.id.tv_comment_title);
        tv_toy_maijia= (TextView) findViewById(R.id.tv_comment_maijia);
        tv_toy_yuanjia= (TextView) findViewById(R.id.tv_comment_yuanjia);
        cir_photo= (ImageView) findViewById(R.id.cir_comment_photo);
        tv_comment_time= (TextView) findViewById(R.id.tv_comment_time);
        ll_edit_comment= (RelativeLayout) findViewById(R.id.ll_edit_comment);
    }

    @Override
    public void onItemViewClick(ToyCommentListBean.Info object) {
        super.onItemViewClick(object);
        Intent intent = new Intent(mContext, ToyAndBookDetailActivity.class);
        // ToyHolder uses the same "toyID" and "toySelectType" keys, so both lists open the detail
        // screen the same way; here the type is the constructor's comment type.
        intent.putExtra("toyID",object.ID);
        intent.putExtra("toySelectType",mCommentTypes);
        mContext.startActivity(intent);

    }
}
