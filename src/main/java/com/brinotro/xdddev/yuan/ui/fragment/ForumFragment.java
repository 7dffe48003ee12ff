/*
 * Shows the forum list from local storage, refreshes it from the server, and opens either a
 * forum's topics or the forum-creation screen. loadLocalForums reads local data into mForumItems,
 * which the inner adapter reads directly. downloadForums runs ForumProtocol on a task thread and,
 * on success, reloads the local list. Pull-to-refresh, onCreateView and onResume all start
 * downloads, and results from the topic and creation screens update the list in onActivityResult.
 */
package com.brinotro.xdddev.yuan.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ForumDao;
import com.brinotro.xdddev.yuan.dao.ForumExtraDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.Forum;
import com.brinotro.xdddev.yuan.entity.ForumExtra;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ForumProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.task.util.TaskUtil.ProtocolCompletion;
import com.brinotro.xdddev.yuan.task.util.TaskUtil.TaskThread;
import com.brinotro.xdddev.yuan.ui.BaseFragment;
import com.brinotro.xdddev.yuan.ui.activity.ForumCreateActivity;
import com.brinotro.xdddev.yuan.ui.activity.ForumTopicListActivity;
import com.brinotro.xdddev.yuan.ui.widget.LabelView;
import com.brinotro.xdddev.yuan.ui.widget.ProgressView;
import com.brinotro.xdddev.yuan.views.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ForumFragment extends BaseFragment {

	public static ForumFragment newInstance() {
		ForumFragment fragment = new ForumFragment();
		return fragment;
	}

	private List<Forum> mForumItems;

	/**
	 * Static, so one lock serves every instance, while the refreshing flag it guards belongs to
	 * each instance; the flag stops a second pull from starting a download while one is running.
	 */
	private static final Object REFRESH_LOCK = new Object();

	private boolean refreshing = false;

	private PullToRefreshListView mListView;

	private ForumItemAdapter mAdapter;

	private ProgressView mProgressBar;

	private TextView mTextEmpty;
	
	/**
	 * Id of the last forum opened from the list; onResume reloads that forum's row from ForumDao
	 * so that changes made on the topic screen show up.
	 */
	private String mSelectForumId;
	
	/**
	 * Decided once per view creation from the current profile, and a missing profile means no
	 * editing; createForum checks it again before opening the creation screen.
	 */
	private boolean canEdit = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater
				.inflate(R.layout.forum_fragment, container, false);
		mProgressBar = (ProgressView) root.findViewById(R.id.progress_bar);

		Profile currentProfile = ProfileDao.getCurrent();
		canEdit = (currentProfile != null && currentProfile.canManageForum(null));
		LabelView labelAddForum = (LabelView) root.findViewById(R.id.forum_add);
		if (canEdit) {
			labelAddForum.setVisibility(View.VISIBLE);
			labelAddForum.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					createForum();
				}
			});
		} else {
			labelAddForum.setVisibility(View.GONE);
		}
		
		mSelectForumId = null;
		
		mListView = (PullToRefreshListView) root.findViewById(R.id.forum_list);
		mTextEmpty = (TextView)root.findViewById(R.id.no_forum_toast);
		mForumItems = new ArrayList<Forum>();
		mAdapter = new ForumItemAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setPullRefreshEnable(true);
		// Only pull-down refresh is enabled, which is why onLoadMore stays empty.
		mListView.setPullLoadEnable(false);
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// The check and the set happen under one lock; the completion in
						// downloadForums clears the flag whatever the result.
						synchronized (REFRESH_LOCK) {
							if (refreshing) {
								return;
							}
							refreshing = true;
						}
						// Passing false keeps the progress bar hidden during a pull.
						downloadForums(false);
					}

					@Override
					public void onLoadMore() {

					}
				});
		// Positions count header views, so the header count is subtracted before indexing the
		// adapter. Example: with one header, a tap at position 3 opens item 2.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position包含列表的header
				Forum forum = (Forum)mAdapter.getItem(position - mListView.getHeaderViewsCount());
				mSelectForumId = forum.forumId;
				
				Intent i = new Intent(getBaseActivity(),
						ForumTopicListActivity.class);
				i.putExtra("com.brinotro.xdddev.yuan.String", forum.forumId);
				// REQUSET_FORUM_UPDATED is handled in onActivityResult.
				startActivityForResultWithTitle(i,
						REQUSET_FORUM_UPDATED);
			}
		});
		// The local list shows at once without the empty label, since isRefresh is false, and a
		// download with the progress bar follows.
		loadLocalForums(false);
		downloadForums(true);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the selected forum's row is replaced, matched by forumId, and the loop stops at the
		// first match.
		if (mSelectForumId != null 
				&& mSelectForumId.length() > 0
				&& mForumItems != null
				&& mForumItems.size() > 0) {
			for (int i = 0; i < mForumItems.size(); i++) {
				Forum f = mForumItems.get(i);
				if (mSelectForumId.equals(f.forumId)) {
					f = ForumDao.getObject(mSelectForumId);
					mForumItems.set(i, f);
					break;
				}
			}
			
		}
		
		// A download runs on every resume, in addition to the one started in onCreateView.
		downloadForums(true);
		// 刷新未读消息
		mAdapter.notifyDataSetChanged();
	}

	private void createForum() {
		if (canEdit) {
			Intent i = new Intent(getBaseActivity(), ForumCreateActivity.class);
			startActivityForResultWithTitle(i, REQUSET_FORUM_ADDED);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUSET_FORUM_ADDED:
				// A new forum id is looked up locally and its forum appended to the end of the
				// list. An OK result with data returns without calling the superclass, while other
				// results fall through to it.
				if (resultCode == Activity.RESULT_OK && data != null) {
					String forumId = data
							.getStringExtra("com.brinotro.xdddev.yuan.String");
					if (forumId != null && forumId.length() > 0) {
						Forum newForum = ForumDao.getObject(forumId);
						mForumItems.add(newForum);
						// 刷新列表
						mAdapter.notifyDataSetChanged();
					}
					return;
				}
				break;
			case REQUSET_FORUM_UPDATED:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String isDelete = data
							.getStringExtra("com.brinotro.xdddev.forum_deleted");
					// Any non-null value of the deleted extra triggers a full local reload, which
					// can show the empty label.
					if (isDelete != null) {
						loadLocalForums(true);
					}
					return;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadLocalForums(boolean isRefresh) {
		// Replaces the list field instead of editing it; the adapter reads the field on every
		// call, so it sees the new list.
		mForumItems = ForumDao.listAllForums();
		mAdapter.notifyDataSetChanged();
		// The empty label appears only on a refresh pass with zero forums; the first local load
		// keeps the list visible.
		if (mAdapter.getCount() == 0 && isRefresh) {
			mListView.setVisibility(View.GONE);
			mTextEmpty.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mTextEmpty.setVisibility(View.GONE);
		}
	}

	/**
	 * 下载论坛列表
	 */
	private void downloadForums(boolean showProgressBar) {
		TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				ForumProtocol fp = ForumProtocol.getForum();
				fp.execute();
			}
		}, new ProtocolCompletion() {

			@Override
			public void onComplete(int result, XddException exception) {
				// The progress bar, the pull indicator and the refreshing flag are reset after
				// both success and failure, so a failed download can be retried by pulling again.
				if (result == 0) {
					loadLocalForums(true);
				} else {
					onException(result, exception, -1);
				}
				mProgressBar.close();
				mListView.stopRefresh();
				synchronized (REFRESH_LOCK) {
					refreshing = false;
				}
			}
		});
		if (showProgressBar) {
			mProgressBar.show();
		}
		registerThread(thread);
	}

	private class ForumItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mForumItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mForumItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, not forum ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			ForumItemHolder holder;
			// Views are recycled: a new view stores a ForumItemHolder in its tag and a recycled
			// one reuses it, so every field is set again below.
			if (item == null) {
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				item = inflater.inflate(R.layout.forum_list_item, parent, false);
				assert item != null;
				holder = new ForumItemHolder(item);
				item.setTag(holder);
			} else {
				holder = (ForumItemHolder) item.getTag();
			}
			
			Forum forum = (Forum)getItem(position);
			
			com.brinotro.xdddev.yuan.system.ImageLoader.load(
					com.brinotro.xdddev.yuan.system.DownloadedImageManager
							.getInstance(), forum.icon,
					com.brinotro.xdddev.yuan.protocol.ImageProtocol.Shrink.THUMBNAIL,
					holder.forumIcon, getBaseActivity(),
					R.drawable.forum_default_icon);

			holder.forumName.setText(forum.name);
			
			holder.fourmMemberCount.setText(String.format(getResources().getString(R.string.forum_member_count), forum.memberCount));
			
			// The unread badge shows only for a positive unread count; a missing extra or a zero
			// count hides it, which also clears a badge left on a recycled view.
			ForumExtra forumExtra = ForumExtraDao.getForumExtraByForumId(
					forum.forumId, 1); 
			if (forumExtra != null) {
				int unReadCount = forumExtra.unread;
				//有未读消息
				if (unReadCount > 0) {
					holder.forumUnread.setVisibility(View.VISIBLE);
					holder.forumUnread.setText(forumExtra.unread + "");
				} else {
				//无未读消息
					holder.forumUnread.setVisibility(View.GONE);
				}
			} else {
				holder.forumUnread.setVisibility(View.GONE);
			}
				
			return item;
		}
		
		private class ForumItemHolder {
			public final ImageView forumIcon;
			public final TextView forumName;
			public final TextView fourmMemberCount;
			public final TextView forumUnread;
			public ForumItemHolder (View galleryItem) {
				forumIcon = (ImageView)galleryItem.findViewById(R.id.iv_forum_icon);
				forumName = (TextView)galleryItem.findViewById(R.id.tv_forum_name);
				fourmMemberCount = (TextView)galleryItem.findViewById(R.id.tv_forum_member_count);
				forumUnread = (TextView)galleryItem.findViewById(R.id.tv_forum_unread);
				
			}
		}
	};

}
