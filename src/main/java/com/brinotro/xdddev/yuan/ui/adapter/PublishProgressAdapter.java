/*
 * Lists queued drafts, each with a summary, a progress bar and a status line that shows a
 * percentage, an error code or a waiting message. loadItems builds the rows from notes and
 * restores each draft's stored progress from DictionaryDao; saveProgress writes the values back,
 * so the two calls round-trip progress. getView counts only the note that PublishService reports
 * as publishing as in progress. setStatus does the per-row drawing, both for getView and for
 * callers that push progress by note id.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.DictionaryDao;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.services.PublishService;
import com.brinotro.xdddev.yuan.ui.activity.PublishProgressActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 发送队列里的草稿：内容摘要、发送进度，失败时显示错误码和重发按钮。
 */
public class PublishProgressAdapter extends BaseAdapter {

	/**
	 * One row's data, holding copies of the Note fields the row needs.
	 */
	public static class DraftItem {
		public String id;
		public long createAt;
		public String summary;
		/** 已上传的百分比 */
		public int progress;
	}

	/**
	 * The row's view lookups, cached in its tag so that recycled rows skip findViewById.
	 */
	public static class Holder {
		TextView text;
		ProgressBar progress;
		TextView status;
		Button resend;
	}

	private final PublishProgressActivity mActivity;
	private final List<DraftItem> mItems = new ArrayList<DraftItem>();

	public PublishProgressAdapter(PublishProgressActivity activity) {
		mActivity = activity;
	}

	public void loadItems(List<Note> drafts) {
		mItems.clear();
		for (Note note : drafts) {
			DraftItem item = new DraftItem();
			item.id = note.id;
			// Every note must have a createAt; it is stored as epoch milliseconds.
			item.createAt = note.createAt.getTimeInMillis();
			item.summary = summary(note);
			// Reads back the value saveProgress stored, so the bar starts at the last saved
			// percentage.
			item.progress = DictionaryDao.getPublishProgress(note.id);
			mItems.add(item);
		}
	}

	private String summary(Note note) {
		// Type 17 shows only the voice label and ignores any text. Types 2 and 10 put the images
		// or video label in front of the text. Other types show the text alone, with null text
		// treated as empty.
		if (note.noteType == 17) {
			return mActivity.getString(R.string.publish_progress_voice);
		}
		String text = note.text == null ? "" : note.text;
		if (note.noteType == 2) {
			return mActivity.getString(R.string.publish_progress_images) + text;
		}
		if (note.noteType == 10) {
			return mActivity.getString(R.string.publish_progress_video) + text;
		}
		return text;
	}

	/** 把各草稿的进度存下来 */
	public void saveProgress() {
		for (DraftItem item : mItems) {
			DictionaryDao.savePublishProgress(item.id, item.progress);
		}
	}

	/** 草稿在列表中的位置，没有时为 -1 */
	public int getViewByNoteId(String noteId) {
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).id.equals(noteId)) {
				return i;
			}
		}
		return -1;
	}

	public void removeItem(DraftItem item) {
		mItems.remove(item);
	}

	/**
	 * progress 为 0..100 时显示发送进度；-1 表示不在发送：失败的显示错误码和重发按钮，其余显示等待发送。
	 */
	public void setStatus(String noteId, Holder holder, int progress) {
		int position = getViewByNoteId(noteId);
		// Does nothing when the note is no longer listed or no holder was given.
		if (position == -1 || holder == null) {
			return;
		}
		DraftItem item = mItems.get(position);
		int error = PublishService.getNoteError(noteId);
		// Only a non-negative progress updates the stored value. For example, setStatus(id, h, 40)
		// stores 40 and shows the percentage; a later call with -1 and error 0 shows waiting while
		// the bar stays at 40.
		if (progress >= 0) {
			item.progress = progress;
			holder.status.setText(mActivity.getString(R.string.publish_progress_percent, progress));
		} else if (error != 0) {
			holder.status.setText(mActivity.getString(R.string.publish_progress_failed, error));
		} else {
			holder.status.setText(R.string.publish_progress_waiting);
		}
		holder.progress.setProgress(item.progress);
		// The resend button shows only when the draft is not sending and has a nonzero error.
		holder.resend.setVisibility(progress < 0 && error != 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public DraftItem getItem(int position) {
		return position < 0 || position >= mItems.size() ? null : mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.publish_progress_item, parent, false);
			holder = new Holder();
			holder.text = (TextView) convertView.findViewById(R.id.draft_text);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.draft_progress);
			holder.status = (TextView) convertView.findViewById(R.id.draft_status);
			holder.resend = (Button) convertView.findViewById(R.id.draft_resend);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		DraftItem item = mItems.get(position);
		holder.text.setText(item.summary);
		// The listener is set again on every bind because a recycled row would otherwise resend
		// the draft at its old position.
		holder.resend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.resendDraft(position);
			}
		});
		// Drafts that are not publishing pass -1, so setStatus picks the failed or waiting text
		// from their error code.
		boolean sending = item.id.equals(PublishService.getPublishingNoteId());
		setStatus(item.id, holder, sending ? item.progress : -1);
		return convertView;
	}
}
