/*
 * Lets the user pick one local album. onCreate loads the albums from LocalAlbum.getAlbums and
 * shows each as "name(count)" in a simple list. A tap returns RESULT_OK with that LocalAlbum in
 * the Object extra. Back or the left button leaves without this class setting a result.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.entity.LocalAlbum;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择本地相册，返回 RESULT_OK 和选中的 LocalAlbum。
 */
public class AlbumsListActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	private List<LocalAlbum> mAlbums;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.albums_list_activity);
		if (mInitViewFail) return;
		TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.title_bar);
		titleBar.setTitleActionBar(3, getString(R.string.common_back), 0, getString(R.string.select_albums), null);
		titleBar.setTitleActionBarListener(this);

		mAlbums = LocalAlbum.getAlbums(this);
		// names and mAlbums share indices, so a list position maps straight to its album; for
		// example, an album "Camera" with 12 photos shows as "Camera(12)".
		List<String> names = new ArrayList<String>();
		for (LocalAlbum album : mAlbums) {
			names.add(album.name + "(" + album.count + ")");
		}
		ListView list = (ListView) findViewById(R.id.albums_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// Put into the intent as an extra, so LocalAlbum must be Serializable or
				// Parcelable.
				data.putExtra("com.brinotro.xdddev.yuan.Object", mAlbums.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		if (clicked == TitleActionBar.TitleButton.LEFT) {
			// Takes the same path as the system back key, so any handling in BaseActivity still
			// applies.
			onBackPressed();
		}
	}
}
