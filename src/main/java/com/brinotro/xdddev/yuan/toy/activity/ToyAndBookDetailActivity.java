/*
 * Detail screen for one toy or book id. It shows either public comments or the seller
 * conversation, depending on toySelectType. onCreate reads the extras, sets the label and hint for
 * the mode, and wires the send button to POST the trimmed text. getData GETs the item with the
 * same token and type, and show fills in the image, texts and a rebuilt comment list. The right
 * title button opens a new instance of this screen in conversation mode for the same id.
 */
package com.brinotro.xdddev.yuan.toy.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.utils.GsonUtil;
import com.brinotro.xdddev.yuan.newadd.utils.SmallAppCallback;
import com.brinotro.xdddev.yuan.newadd.utils.saveUtils;
import com.brinotro.xdddev.yuan.toy.bean.ToyBean;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;

/**
 * 一件玩具或书（extra "toyID"）和它的评论；toySelectType 为 "goutong" 时（从“我的沟通”或右按钮“联系卖家”打开）
 * 是和卖家的沟通。下面可以写一条新的评论或沟通
 */
public class ToyAndBookDetailActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private String toyID;
    private String toySelectType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toy_detail_activity);
        if (mInitViewFail) {
            return;
        }
        toyID = getIntent().getStringExtra("toyID");
        toySelectType = getIntent().getStringExtra("toySelectType");
        // Only the exact string "goutong" selects conversation mode; null or any other value means
        // comments.
        boolean goutong = "goutong".equals(toySelectType);
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.toy_detail_title);
        bar.setTitleActionBar(goutong ? 3 : 1, null, 0, "详情", "联系卖家");
        bar.setTitleActionBarListener(this);
        ((TextView) findViewById(R.id.toy_detail_comments_label)).setText(goutong ? "沟通" : "评论");
        final EditText input = (EditText) findViewById(R.id.toy_detail_input);
        input.setHint(goutong ? "和卖家沟通" : "写评论");
        findViewById(R.id.toy_detail_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed before sending; the same type as getData goes along with it.
                OkHttpUtils.post(NewsUrl.HOME_dev + "/2/s/twj/item/" + toyID + "/comment").tag(this)
                        .params("token", saveUtils.getToyToken()).params("type", toySelectType)
                        .params("text", input.getText().toString().trim()).execute(new SmallAppCallback() {
                            @Override
                            public void onSuccess(String s) {
                                // After a successful post, the input is cleared and the whole list
                                // is fetched again instead of appending the text locally.
                                input.setText("");
                                getData();
                            }
                        });
            }
        });
        getData();
    }

    private void getData() {
        // type is sent so the server knows whether comments holds the comments or the
        // conversation.
        OkHttpUtils.get(NewsUrl.HOME_dev + "/2/s/twj/item/" + toyID).tag(this).params("token", saveUtils.getToyToken())
                .params("type", toySelectType).execute(new SmallAppCallback() {
                    @Override
                    public void onSuccess(String s) {
                        show(GsonUtil.GsonToBean(s, ToyBean.class));
                    }
                });
    }

    private void show(ToyBean bean) {
        ToyBean.Info item = bean.item;
        // Only the first image is shown; ToyBean documents that there is at least one.
        Glide.with(this).load(item.twjImage.get(0)).into((ImageView) findViewById(R.id.toy_detail_image));
        ((TextView) findViewById(R.id.toy_detail_name)).setText(item.twjTitle);
        ((TextView) findViewById(R.id.toy_detail_price)).setText("¥" + item.salePrice);
        TextView origPrice = (TextView) findViewById(R.id.toy_detail_orig_price);
        origPrice.setText("¥" + item.origPrice);
        // setFlags replaces every paint flag with strike-through alone.
        origPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) findViewById(R.id.toy_detail_seller)).setText(item.name + " · " + item.address);
        LinearLayout comments = (LinearLayout) findViewById(R.id.toy_detail_comments);
        // Cleared first so a refetch after sending does not duplicate lines.
        comments.removeAllViews();
        for (ToyBean.Comment comment : bean.comments) {
            TextView line = new TextView(this);
            // The padding values are pixels.
            line.setPadding(0, 8, 0, 8);
            line.setText(comment.name + "：" + comment.text + "  " + comment.publishTime);
            comments.addView(line);
        }
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            finish();
        } else if (clicked == TitleActionBar.TitleButton.RIGHT) {
            // Stacks a new screen on this one, keeping toyID and forcing conversation mode.
            Intent intent = new Intent(this, ToyAndBookDetailActivity.class);
            intent.putExtra("toyID", toyID);
            intent.putExtra("toySelectType", "goutong");
            startActivity(intent);
        }
    }
}
