/*
 * Lists the locally stored draft notes with their publish status and keeps each row current from
 * publish-manager broadcasts, which arrive only between onResume and onPause. Tapping a row that
 * is not the note now being published opens an item menu. The menu's first entry deletes that
 * draft from the note store, drops its stored progress, removes its row and records a combined id
 * for it. When the screen finishes, the recorded ids go back to the caller as an OK result; with
 * none recorded, the result is cancelled.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.DictionaryDao;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.exception.XddNetworkException;
import com.brinotro.xdddev.yuan.services.PublishService;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.PublishProgressAdapter;
import com.brinotro.xdddev.yuan.ui.adapter.PublishProgressAdapter.DraftItem;
import com.brinotro.xdddev.yuan.ui.adapter.PublishProgressAdapter.Holder;
import com.brinotro.xdddev.yuan.util.MiscUtils;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.brinotro.xdddev.yuan.views.TitleActionBar.TitleActionBarListener;
import com.brinotro.xdddev.yuan.views.TitleActionBar.TitleButton;

import java.util.ArrayList;
import java.util.List;

public class PublishProgressActivity extends BaseActivity {
	
	private static final String TAG = PublishProgressActivity.class.getSimpleName();
	private PublishProgressAdapter mAdapter;
	private ListView mListView;
	/**
	 * Matches only the publish-manager action. It is paired with receiver in onResume and onPause,
	 * so row updates happen only while this screen is in front.
	 */
	private IntentFilter mPublishIntentFilter = new IntentFilter(PublishService.INTENT_ACTION_PUBLISH_MANAGER);
	private PublishManagerReceiver receiver = new PublishManagerReceiver();
	/**
	 * Combined ids, built from createAt and id, of the drafts deleted while this screen was open;
	 * finish returns them to the caller.
	 */
	private ArrayList<String> idsToBeDeleted = new ArrayList<String>();
	
	/**
	 * Keeps a second item menu from opening while one is up. It is cleared in the menu's item
	 * handler or when the menu is cancelled.
	 */
	private boolean isDialogShowing = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_progress_activity);
		
		// When the base class reports a failed view setup, nothing below runs and mAdapter stays
		// null, which is why onPause checks it.
		if (!mInitViewFail) {
			TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.title_bar);
			titleBar.setTitleActionBar(3, null, R.drawable.ic_homepage, getString(R.string.publish_progress_title), null);
			titleBar.setTitleActionBarListener(new TitleActionBarListener() {

				@Override
				public void onActionButtonClicked(TitleButton clicked) {
					if (clicked == TitleButton.LEFT) {
						onBackPressed();
					}
				}
			});
			mListView = (ListView) findViewById(R.id.progress_draft_list);
			mAdapter = new PublishProgressAdapter(this);
			mListView.setAdapter(mAdapter);
			mListView.setClickable(false);
			
			mListView.setOnItemClickListener(new OnItemClickListener() {

	            @Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	            	if (!isDialogShowing) {
	            		final DraftItem item = mAdapter.getItem(position);
	            		// The note that PublishService reports as publishing gets no menu, so a
	            		// draft cannot be deleted while it is being sent.
	            		if (item == null || item.id.equals(PublishService.getPublishingNoteId())) {
	            			return;
	            		}
	            		
	            		isDialogShowing = true;
						AlertDialog.Builder builder = new AlertDialog.Builder(
								PublishProgressActivity.this);
						builder.setItems(R.array.publish_progress_dialog,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Only the first menu entry does anything; any other entry
										// just closes the menu.
										switch (which) {
										case 0:
											// The row is found again by note id instead of reusing
											// the tapped position, since a publish broadcast can
											// reload the list while the menu is open. If the note
											// is gone, the lookup gives -1, which deleteDraft
											// ignores.
											deleteDraft(mAdapter.getViewByNoteId(item.id));
											break;
										}
										dialog.dismiss();
										isDialogShowing = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										isDialogShowing = false;
									}
								}).show();
	            	}
	            }
	        });
			
			loadDrafts();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {
		Dialog dialog = null;
		if (id == 12) {
			// A missing position gives -1, which deleteDraft treats as nothing to delete.
			final int position = args.getInt("com.brinotro.xdddev.yuan.Int", -1);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setItems(R.array.publish_progress_dialog,
					new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								deleteDraft(position);
								break;
							}
							dialog.dismiss();
						}
					});
			dialog = builder.create();
		}
		else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(receiver, mPublishIntentFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Must stay paired with the register call in onResume, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		unregisterReceiver(receiver);
		if (mAdapter != null) {
			// Lets the adapter save its progress as the screen leaves the front; skipped when view
			// setup failed.
			mAdapter.saveProgress();
		}
	}
	
	@Override
	public void finish() {
		// RESULT_OK with the id list is sent only when at least one draft was deleted.
		if (idsToBeDeleted == null || idsToBeDeleted.size() <= 0) {
			setResult(RESULT_CANCELED);
        } else {
		    Intent intent = new Intent();
		    intent.putStringArrayListExtra("com.brinotro.xdddev.yuan.String", idsToBeDeleted);
		    setResult(RESULT_OK, intent);
        }
        super.finish();
        // Called after super.finish so the slide-right animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
	}
	
	private void loadDrafts() {
		List<Note> draftNotes = NoteDao.getDrafts();
		// A null or empty draft list hides the list view; otherwise the adapter's rows are
		// replaced with the fresh drafts.
		if (draftNotes != null && draftNotes.size() > 0) {
			mListView.setVisibility(View.VISIBLE);
			mAdapter.loadItems(draftNotes);
			mAdapter.notifyDataSetChanged();
		} else {
			mListView.setVisibility(View.GONE);
		}
	}
	
	public void resendDraft(final int position) {
		DraftItem item = mAdapter.getItem(position);
		if (item != null) {
			// Clears the note's recorded error, sets its row to status -1 (the same value the
			// receiver sets after a failure), and starts the publish service again. The row view
			// is found by subtracting the first visible position from the adapter position.
			PublishService.clearError(item.id);
			View view = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
			Holder holder = (Holder) view.getTag();
			mAdapter.setStatus(item.id, holder, -1);
			XddApp.startPublishService();
		}
	}
	
	private void deleteDraft(final int position) {
		if (position != -1) {
			DraftItem item = mAdapter.getItem(position);
			if (item != null) {
				// Removes the note from the store, then its stored progress entry, then its row,
				// and only then records its combined id for the result.
				NoteDao.deleteNoteInStoreById(item.id);
				DictionaryDao.remove("com.brinotro.dictionary.key.publish_progress", item.id);
				mAdapter.removeItem(item);
				mAdapter.notifyDataSetChanged();
				idsToBeDeleted.add(MiscUtils.getCombinId(item.createAt, item.id));
			}
        }
	}
	
	private class PublishManagerReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PublishService.INTENT_ACTION_PUBLISH_MANAGER)) {
            	// A broadcast without an action extra gives -1 and is ignored.
            	int action = intent.getIntExtra(PublishService.EXTRA_PUBLISH_MANAGER_ACTION, -1); 
                if (action != -1) {
	            	String noteId = intent.getStringExtra(PublishService.EXTRA_PUBLISH_MANAGER_NOTE_ID);
	            	int progress = intent.getIntExtra(PublishService.EXTRA_PUBLISH_MANAGER_PROGRESS, 0);
	            	// This is -1 when the note has no row, as after it was deleted here.
	            	int position = mAdapter.getViewByNoteId(noteId);
	            	if (position != -1) {
	            		// ListView children exist only for visible rows, so the adapter position
	            		// is shifted by the first visible one: position 7 with first visible 5 is
	            		// child 2.
	            		View view = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
	                	// A null view means the row is scrolled off screen, and this update is
	                	// dropped for it unless the note was published.
	                	if (view != null || action == 2) {
	                    	Holder holder = view != null ? (Holder) view.getTag() : null;
	                    	switch (action) {
							case 1:
								// show the stored progress
								mAdapter.setStatus(noteId, holder, DictionaryDao.getPublishProgress(noteId));
								break;
							case 2:
								// published: drop the stored progress and reload the drafts
								DictionaryDao.remove("com.brinotro.dictionary.key.publish_progress", noteId);
								loadDrafts();
								break;
							case 3:
							case 4:
								// An error code of 401 is passed to the base class's exception
								// handling as a network exception before the row is reset.
								int error = PublishService.getNoteError(noteId);
								if (error == 401) {
									onException(401, new XddNetworkException(401, null), -1);
								}
								
								mAdapter.saveProgress();
								mAdapter.setStatus(noteId, holder, -1);
								break;
							case 5:
								// Progress comes from the broadcast extra and is 0 when the extra
								// is missing.
								mAdapter.setStatus(noteId, holder, progress);
								break;
							}
	                	}
	            	}
            	}
            }
		}
    }
}
