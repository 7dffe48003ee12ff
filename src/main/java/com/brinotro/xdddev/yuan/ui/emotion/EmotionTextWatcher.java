/*
 * Wraps another TextWatcher and forwards every callback to it. After each change it rebuilds the
 * emotion images over the whole editor text, before the delegate's afterTextChanged runs.
 */
package com.brinotro.xdddev.yuan.ui.emotion;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.EditText;

/**
 * 输入时把表情码显示为表情图, 其余回调原样转给 delegate (可为 null).
 */
public class EmotionTextWatcher implements TextWatcher {

	private final EditText mEditor;
	private final TextWatcher mDelegate;

	public EmotionTextWatcher(EditText editor, TextWatcher delegate) {
		mEditor = editor;
		mDelegate = delegate;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (mDelegate != null) {
			mDelegate.beforeTextChanged(s, start, count, after);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mDelegate != null) {
			mDelegate.onTextChanged(s, start, before, count);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// 删改后表情码可能已不完整, 所以整段重新标注
		for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class)) {
			// Every ImageSpan is removed, whatever code added it.
			s.removeSpan(span);
		}
		// Changing spans does not change the characters, so this does not set off the text
		// callbacks again.
		EmotionManager.addEmotionSpans(s, mEditor.getTextSize());
		if (mDelegate != null) {
			mDelegate.afterTextChanged(s);
		}
	}
}
