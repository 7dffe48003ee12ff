package com.brinotro.xdddev.yuan.util;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * 动态被删除或置顶变化后，广播给显示动态列表的界面；列表按 combinId（MiscUtils.getCombinId）找到动态
 */
public class NotesUpdater {

	/** extra "combinId" */
	public static final String ACTION_NOTE_DELETED = "com.brinotro.zella.notedeleted";
	/** extras "id", "combinId", "oldId", "oldCombinId" */
	public static final String ACTION_NOTE_ON_TOP_REPLACED = "com.brinotro.zella.noteontopreplaced";

	public static void notifyNoteDeleted(String combinId, Context context) {
		Intent intent = new Intent(ACTION_NOTE_DELETED);
		intent.putExtra("combinId", combinId);
		context.sendBroadcast(intent);
	}

	public static void notifyNoteOnTopReplaced(Map<String, String> notes, Context context) {
		Intent intent = new Intent(ACTION_NOTE_ON_TOP_REPLACED);
		for (Map.Entry<String, String> e : notes.entrySet()) {
			intent.putExtra(e.getKey(), e.getValue());
		}
		context.sendBroadcast(intent);
	}
}
