/*
 * Runs one worker thread that repeatedly takes the first stored draft without a recorded error and
 * publishes it through PublishTask; it stops the service when no such draft is left. Error codes
 * live in a static map shared with callers, so a failed draft is skipped until clearError is
 * called. Each step is broadcast inside the app with an action code, note id and progress.
 * Progress is also saved in DictionaryDao so it can be read back.
 */
package com.brinotro.xdddev.yuan.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brinotro.xdddev.yuan.dao.DictionaryDao;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.PublishTask;
import com.brinotro.xdddev.yuan.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布服务：在后台线程里按顺序把本地草稿一条条发出去（PublishTask），
 * 失败的草稿记下错误码，不再自动重发，直到 clearError。进度存在 DictionaryDao，并以广播通知。
 */
public class PublishService extends Service {

	private static final String TAG = PublishService.class.getSimpleName();

	public static final String INTENT_ACTION_PUBLISH_MANAGER = "com.brinotro.xdddev.yuan.publish_manager";
	/** int：1 开始发送（进度已存），2 已发出，3 发送失败，4 已取消，5 进度见 EXTRA_PUBLISH_MANAGER_PROGRESS */
	public static final String EXTRA_PUBLISH_MANAGER_ACTION = "com.brinotro.xdddev.yuan.publish_manager.action";
	public static final String EXTRA_PUBLISH_MANAGER_NOTE_ID = "com.brinotro.xdddev.yuan.publish_manager.note_id";
	public static final String EXTRA_PUBLISH_MANAGER_PROGRESS = "com.brinotro.xdddev.yuan.publish_manager.progress";

	/**
	 * volatile because the worker writes it while other threads read it through
	 * getPublishingNoteId.
	 */
	private static volatile String sPublishingNoteId;
	/**
	 * Every access here synchronizes on the map itself.
	 */
	private static final Map<String, Integer> sErrors = new HashMap<String, Integer>();
	/**
	 * This is guarded by the service's own lock, and null means no worker is running.
	 */
	private Thread mWorker;

	/** 正在发送的草稿 id，没有时为 null */
	public static String getPublishingNoteId() {
		return sPublishingNoteId;
	}

	/** 草稿上次发送失败的错误码，没有失败为 0 */
	public static int getNoteError(String noteId) {
		synchronized (sErrors) {
			Integer code = sErrors.get(noteId);
			return code == null ? 0 : code;
		}
	}

	/** 清掉草稿的错误，下次启动服务时重发它 */
	public static void clearError(String noteId) {
		synchronized (sErrors) {
			sErrors.remove(noteId);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Synchronized on the service, the same lock the worker holds while it picks the next draft.
	 */
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// A start while a worker is running adds no second thread; the running worker picks up new
		// drafts on its next pass.
		if (mWorker == null) {
			mWorker = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						Note note;
						// 与 onStartCommand 互斥：新草稿要么在这里取到，要么由新的线程发送
						synchronized (PublishService.this) {
							note = nextDraft();
							if (note == null) {
								// This is cleared before stopSelf, so a later onStartCommand
								// creates a fresh worker.
								mWorker = null;
								stopSelf();
								return;
							}
						}
						// Publishing runs outside the lock, so onStartCommand is not blocked
						// during an upload.
						publish(note);
					}
				}
			}, TAG);
			mWorker.start();
		}
		// With START_NOT_STICKY, the system does not restart the service after killing it;
		// remaining drafts wait for the next start.
		return START_NOT_STICKY;
	}

	/** 第一条没有出错的草稿 */
	private Note nextDraft() {
		List<Note> drafts = NoteDao.getDrafts();
		for (Note note : drafts) {
			// Drafts are taken in the order NoteDao.getDrafts returns them, and drafts with errors
			// are skipped but not removed.
			if (getNoteError(note.id) == 0) {
				return note;
			}
		}
		return null;
	}

	private void publish(final Note note) {
		sPublishingNoteId = note.id;
		broadcast(note.id, 1, 0);
		PublishTask task = new PublishTask(note) {
			@Override
			protected void broadcastProgress(int progress) {
				// Values above 100 are neither saved nor broadcast.
				if (progress <= 100) {
					DictionaryDao.savePublishProgress(note.id, progress);
					broadcast(note.id, 5, progress);
				}
			}
		};
		try {
			task.execute();
			// On success the saved progress is dropped, and the final broadcast reports 100.
			DictionaryDao.removePublishProgress(note.id);
			sPublishingNoteId = null;
			broadcast(note.id, 2, 100);
		} catch (Throwable e) {
			LogUtils.e(TAG, "publish failed: " + note.id, e);
			// A non-XddException failure is recorded as 30000. For example, an XddException with
			// code 50000 is broadcast as action 4 (cancelled), and any other code as action 3.
			int code = e instanceof XddException ? ((XddException) e).getCode() : 30000;
			synchronized (sErrors) {
				// The error is stored before the broadcast, so receivers see it through
				// getNoteError and nextDraft skips this draft on the worker's next pass.
				sErrors.put(note.id, code);
			}
			sPublishingNoteId = null;
			// The failure broadcast carries the last progress saved for this note.
			broadcast(note.id, code == 50000 ? 4 : 3, DictionaryDao.getPublishProgress(note.id));
		}
	}

	private void broadcast(String noteId, int action, int progress) {
		Intent intent = new Intent(INTENT_ACTION_PUBLISH_MANAGER);
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_PUBLISH_MANAGER_ACTION, action);
		intent.putExtra(EXTRA_PUBLISH_MANAGER_NOTE_ID, noteId);
		intent.putExtra(EXTRA_PUBLISH_MANAGER_PROGRESS, progress);
		sendBroadcast(intent);
	}
}
