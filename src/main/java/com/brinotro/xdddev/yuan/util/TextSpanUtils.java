/*
 * Builds the rich text shown for notes and comments. User ids are looked up, the names are run
 * through EmotionManager.buildExpression, and each name is made clickable so that a tap calls
 * BaseActivity.showUser. The names are then joined with fixed Chinese phrases for each kind of
 * note. Most builders go through getSpannedUserListText, which uses getSpannedUserName.
 * removeUnderlines works on a TextView that already shows such text.
 */
package com.brinotro.xdddev.yuan.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.UpdateAppearance;
import android.view.View;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Comment;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;

import java.util.List;

/**
 * 动态和评论里的文字：用户名可点击（打开该用户），表情转成图片
 */
public class TextSpanUtils {

	/** 去掉 ClickableSpan 的下划线（文字须为 Spannable，即已设置 LinkMovementMethod） */
	public static void removeUnderlines(TextView textView) {
		if (!(textView.getText() instanceof Spannable)) {
			return;
		}
		Spannable text = (Spannable) textView.getText();
		// Each ClickableSpan gets a NoUnderlineSpan over the same range. The click spans stay in
		// place, so taps still open the user.
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
			text.setSpan(new NoUnderlineSpan(), text.getSpanStart(span), text.getSpanEnd(span),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public static CharSequence getSpannedUserName(final BaseActivity ctx, final String userId, float textSize) {
		// A null id skips the lookup; when no user is found, buildExpression receives a null name.
		User user = userId == null ? null : UserDao.getUserByID(userId);
		SpannableString name = EmotionManager.buildExpression(user == null ? null : user.getFullName(), textSize);
		// The span covers the whole name, and its listener captures ctx and userId, so a tap opens
		// that user.
		name.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				ctx.showUser(userId);
			}
		}, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return name;
	}

	/** prefix 不为 null 时放在最前；最多列出 max 个用户，用“、”隔开；userIds 可为 null */
	public static SpannableStringBuilder getSpannedUserListText(BaseActivity ctx, String prefix, List<String> userIds,
			int max, float textSize) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (prefix != null) {
			builder.append(prefix);
		}
		// For example, five ids with max 3 give "A、B、C"; the builders below pass Integer.MAX_VALUE
		// to list every id.
		for (int i = 0; userIds != null && i < userIds.size() && i < max; i++) {
			if (i > 0) {
				builder.append("、");
			}
			builder.append(getSpannedUserName(ctx, userIds.get(i), textSize));
		}
		return builder;
	}

	/** 评论人，回复时为“评论人 回复 被回复人” */
	public static SpannableStringBuilder getSpannedCommentUserName(BaseActivity ctx, Comment comment, float textSize) {
		SpannableStringBuilder builder = new SpannableStringBuilder(getSpannedUserName(ctx, comment.userId, textSize));
		// An empty replyUserId counts as no reply, the same as null.
		if (comment.replyUserId != null && comment.replyUserId.length() > 0) {
			builder.append(ctx.getString(R.string.comment_reply));
			builder.append(getSpannedUserName(ctx, comment.replyUserId, textSize));
		}
		return builder;
	}

	public static CharSequence getSpannedTextWithEmoji(Note note, float textSize) {
		return EmotionManager.buildExpression(note.text, textSize);
	}

	/** 起床/睡觉：相关的小朋友加上动态文字 */
	public static CharSequence makeWakeOrSleepMain(BaseActivity ctx, Note note, float textSize) {
		// The result reads as the names from note.abouts, then a space, then the note text with
		// emotions.
		return getSpannedUserListText(ctx, null, note.abouts, Integer.MAX_VALUE, textSize)
				.append(" ").append(getSpannedTextWithEmoji(note, textSize));
	}

	public static CharSequence getSpannedJoinedText(BaseActivity ctx, Note note, float textSize) {
		return new SpannableStringBuilder("加入了").append(getSpannedTextWithEmoji(note, textSize));
	}

	public static CharSequence getChangedCoverText(BaseActivity ctx, float textSize) {
		// Returns a plain String, so this text carries no spans and nothing in it is clickable.
		return "更换了封面";
	}

	public static CharSequence getSpannedBeFriendsText(BaseActivity ctx, Note note, float textSize) {
		// For example, abouts A and B give "和A、B成为了好友".
		return getSpannedUserListText(ctx, "和", note.abouts, Integer.MAX_VALUE, textSize).append("成为了好友");
	}

	public static CharSequence getSpannedPlaceText(BaseActivity ctx, Note note, float textSize) {
		// A null atName yields just "在".
		return "在" + (note.atName == null ? "" : note.atName);
	}

	/** 新用户加入提示 */
	public static CharSequence getSpannedAddedUserText(BaseActivity ctx, Note note, float textSize) {
		return getSpannedUserListText(ctx, "欢迎", note.abouts, Integer.MAX_VALUE, textSize).append("加入");
	}

	/** “和谁在一起”，没有时为 null */
	public static SpannableString getSpannedWithText(BaseActivity ctx, Note note, float textSize, boolean hasPrecedingText) {
		if (note.with == null || note.with.isEmpty()) {
			return null;
		}
		// With hasPrecedingText, " —" is added before "和", so the result reads " —和A在一起" after the
		// text that comes before it.
		return new SpannableString(getSpannedUserListText(ctx, hasPrecedingText ? " —和" : "和", note.with,
				Integer.MAX_VALUE, textSize).append("在一起"));
	}

	/** 动态关于的小朋友，以 @ 列出，没有时为 null */
	public static SpannableString getSpannedAboutText(BaseActivity ctx, Note note, float textSize) {
		if (note.abouts == null || note.abouts.isEmpty()) {
			return null;
		}
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (String id : note.abouts) {
			// Every name, the first included, gets " @" in front, so the result starts with a
			// space.
			builder.append(" @").append(getSpannedUserName(ctx, id, textSize));
		}
		return new SpannableString(builder);
	}

	/**
	 * Implementing UpdateAppearance marks this span as changing only how text is painted, not its
	 * size.
	 */
	private static class NoUnderlineSpan extends CharacterStyle implements UpdateAppearance {
		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setUnderlineText(false);
		}
	}
}
