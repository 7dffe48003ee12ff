/*
 * Connects ArchWebActivity's three view fields to its layout. bind looks up each id in the source,
 * requires that view to exist, casts it to the field's type and stores it on the target. unbind
 * clears the same three fields.
 */
package com.brinotro.xdddev.yuan.newadd.activity;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.newadd.view.ObjectWebView;

public class ArchWebActivity$$ViewBinder<T extends ArchWebActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The quoted field name is used only to describe the field if the lookup or the cast
        // fails.
        view = (View) finder.findRequiredView(source, R.id.arch_webview, "field 'webView'");
        target.webView = (ObjectWebView) finder.castView(view, R.id.arch_webview, "field 'webView'");
        view = (View) finder.findRequiredView(source, R.id.article_backButton, "field 'back'");
        target.back = (ImageButton) finder.castView(view, R.id.article_backButton, "field 'back'");
        view = (View) finder.findRequiredView(source, R.id.article_share, "field 'share'");
        target.share = (ImageButton) finder.castView(view, R.id.article_share, "field 'share'");
    }

    @Override
    public void unbind(T target) {
        target.webView = null;
        target.back = null;
        target.share = null;
    }
}
