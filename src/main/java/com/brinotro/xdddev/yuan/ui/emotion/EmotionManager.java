/*
 * Turns bracketed emotion codes in text into inline images sized to the text. A regex finds each
 * bracketed run, the static table maps known codes to drawables, and each match gets an ImageSpan
 * over the code's characters, so the text itself still contains the code. dealContent and
 * EmotionTextWatcher both go through addEmotionSpans.
 */
package com.brinotro.xdddev.yuan.ui.emotion;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情: 文字中的 "[微笑]" 这类表情码显示为表情图片 (ImageSpan), 不认识的表情码保持原文.
 */
public class EmotionManager {

	/**
	 * Matches a pair of brackets with at least one non-bracket character between them; in "[[微笑]"
	 * the match starts at the second bracket.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\[[^\\[\\]]+\\]");

	private static final Map<String, Integer> EMOTIONS = new HashMap<String, Integer>();
	static {
		EMOTIONS.put("[微笑]", R.drawable.emotion_smile);
		EMOTIONS.put("[大笑]", R.drawable.emotion_laugh);
		EMOTIONS.put("[哭]", R.drawable.emotion_cry);
		EMOTIONS.put("[生气]", R.drawable.emotion_angry);
		EMOTIONS.put("[害羞]", R.drawable.emotion_shy);
		EMOTIONS.put("[惊讶]", R.drawable.emotion_surprise);
		EMOTIONS.put("[爱心]", R.drawable.emotion_heart);
		EMOTIONS.put("[赞]", R.drawable.emotion_good);
	}

	/** 认识的表情码和它们的图片 */
	public static Map<String, Integer> getEmotions() {
		// Returns the live table, not a copy.
		return EMOTIONS;
	}

	/** 把带表情的文字设置到 view 上, 表情图与 view 的字号同高. */
	public static void dealContent(TextView view, CharSequence text) {
		view.setText(buildExpression(text, view.getTextSize()));
	}

	/** text 中的表情码换成 textSize (像素) 大小的表情图, text 原有的 span 保留. */
	public static SpannableString buildExpression(CharSequence text, float textSize) {
		SpannableString ss = new SpannableString(text == null ? "" : text);
		addEmotionSpans(ss, textSize);
		return ss;
	}

	static void addEmotionSpans(Spannable text, float textSize) {
		// For example, a text size of 14.6 px gives images of 15 by 15 px.
		int size = Math.round(textSize);
		Matcher m = TOKEN.matcher(text);
		while (m.find()) {
			Integer resId = EMOTIONS.get(m.group());
			if (resId != null) {
				Drawable d = XddApp.context.getResources().getDrawable(resId);
				d.setBounds(0, 0, size, size);
				// Exclusive edges keep text typed right before or after a code out of the image
				// span.
				text.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
}
