/*
 * Binds one class-join request to a row and lets the user accept or reject it. onInitializeView
 * looks up the widgets, and setData fills in the avatar, the names and a result label chosen from
 * the request's state, then wires both buttons. A click posts to the request's accept or reject
 * endpoint with the account's auth header. On reply, that request's state is set, and the row is
 * redrawn only if it still holds the same object. mData is shared between setData and the click
 * handlers.
 */
package com.brinotro.xdddev.yuan.newadd.adapter.holder;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.bean.ApplayClassBean;
import com.brinotro.xdddev.yuan.newadd.view.recycleview.adapter.BaseViewHolder;
import com.brinotro.xdddev.yuan.views.CircularImage;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.PostRequest;

import okhttp3.Request;
import okhttp3.Response;

public class ApplayClassHolder extends BaseViewHolder<ApplayClassBean.Requests> {

    private final Activity mContext;
    private TextView tvKidName;
    private TextView tvClassName;
    private ImageButton btnAccept;
    private ImageButton btnReject;
    private LinearLayout llOption;
    private TextView tvShowResult;
    private CircularImage cliKidIcon;
    /**
     * The request currently bound; reply handlers compare against it to detect that the row was
     * rebound while waiting.
     */
    private ApplayClassBean.Requests mData;

    public ApplayClassHolder( ViewGroup parent , Activity context ) {
        super( parent , R.layout.holder_class_apply );
        mContext = context;
    }

    @Override
    public void setData(final ApplayClassBean.Requests object ) {
        super.setData( object );
        mData = object;
        // A missing avatar URL shows the default baby-head image instead of starting a Glide load.
        if (object.user.avatarUrl == null){
            cliKidIcon.setImageResource(R.drawable.ic_baby_head);
        }else {
            // DiskCacheStrategy.SOURCE makes Glide cache the downloaded original rather than the
            // resized result.
            Glide.with(XddApp.context)
                    .load(object.user.avatarUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .fitCenter()
                    .into(cliKidIcon);
        }
        tvKidName.setText( object.kid.name+"的家长" );
        tvClassName.setText("申请加入"+object.cls.name);
        // accepted, rejected and deleted hide the buttons and show a fixed label, and any other
        // state shows the buttons again. equals is called on state, so a null state throws here.
        if(object.state.equals( "accepted" )){
            llOption.setVisibility( View.GONE );
            tvShowResult.setVisibility(View.VISIBLE);
            tvShowResult.setText("已同意");
        }else if (object.state.equals( "rejected" )){
            llOption.setVisibility( View.GONE );
            tvShowResult.setVisibility(View.VISIBLE);
            tvShowResult.setText("已拒绝");
        }else if (object.state.equals( "deleted" )){
            llOption.setVisibility( View.GONE );
            tvShowResult.setVisibility(View.VISIBLE);
            tvShowResult.setText("已删除");
        }else {
            // recycled views may still show a previous item's result
            llOption.setVisibility( View.VISIBLE );
            tvShowResult.setVisibility(View.GONE);
        }
        // Listeners are reset on every bind, so each button posts for the id of the request now
        // shown.
        setAcceptListener(object.id);
        setRejectListener(object.id);
    }

    private void setRejectListener ( final String id ) {
        btnReject.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                // The request is captured at click time, so the reply updates that object even if
                // the row shows another one by then.
                final ApplayClassBean.Requests item = mData;
                // The URL is the request base, then the id, then /reject, with an empty reason
                // parameter.
                OkHttpUtils.post( NewsUrl.NEW_GET_CLASS_REQUEST  + "/" + id + "/reject" )
                .headers( "Authorization" , AccountDao.getAuthHeader() )
                .tag( this )
                .params("reason","")
                .execute( new StringCallback() {
                    @Override
                    public void onResponse ( boolean isFromCache , String s , Request request , @Nullable Response response ) {
                        // Any exception in this block is caught and dropped, leaving the row as it
                        // was.
                        try{
                            // The bean's state is updated so a later bind redraws the result; the
                            // views change only if this row still shows the same request.
                            item.state = "rejected";
                            if ( item != mData ) return;
                            llOption.setVisibility( View.GONE );
                            tvShowResult.setVisibility(View.VISIBLE);
                            tvShowResult.setText("已拒绝");
                        } catch ( Exception e ){
                        }
                    }
                } );
            }
        } );
    }

    private void setAcceptListener ( final String id ) {
        btnAccept.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                final ApplayClassBean.Requests item = mData;
                // Same flow as the reject listener, but it posts to /accept and records accepted.
                OkHttpUtils.post( NewsUrl.NEW_GET_CLASS_REQUEST  + "/" + id + "/accept" )
                .headers( "Authorization" , AccountDao.getAuthHeader() )
                .tag( this )
                .params("reason","")
                .execute( new StringCallback() {
                    @Override
                    public void onResponse ( boolean isFromCache , String s , Request request , @Nullable Response response ) {
                        try{
                            item.state = "accepted";
                            // For example, the user accepts request A and scrolls so the holder
                            // rebinds to B. The reply marks A accepted but returns here, leaving
                            // B's buttons untouched.
                            if ( item != mData ) return;
                            llOption.setVisibility( View.GONE );
                            tvShowResult.setVisibility(View.VISIBLE);
                            tvShowResult.setText("已同意");
                        } catch ( Exception e ){
                        }
                    }
                } );
            }
        } );
    }

    @Override
    public void onInitializeView() {
        super.onInitializeView();
        // Each id must exist in holder_class_apply, the layout passed to the base constructor.
        tvKidName = findViewById( R.id.tv_kid_name );
        tvClassName = findViewById( R.id.tv_class_name );
        btnAccept = findViewById( R.id.btn_accept );
        btnReject = findViewById( R.id.btn_reject );
        llOption = findViewById( R.id.ll_option );
        tvShowResult = findViewById( R.id.tv_show_result );
        cliKidIcon = findViewById(R.id.cli_kid_icon);
    }

    @Override
    public void onItemViewClick ( ApplayClassBean.Requests object ) {
        super.onItemViewClick( object );
    }
}
