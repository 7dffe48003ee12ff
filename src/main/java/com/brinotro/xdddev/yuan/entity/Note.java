/*
 * Represents a note as received from the server or as a local draft built by the long constructor,
 * plus the checks that screens use to decide what to show. The kind of note is split across
 * noteType (content) and entry (meeting or survey). Repost state is read from refSenderId. Meeting
 * and survey counts are derived from the event fields, with negative results clamped to zero.
 */
package com.brinotro.xdddev.yuan.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.util.DateUtil;
import com.brinotro.xdddev.yuan.util.ImageUtil;
import com.brinotro.xdddev.yuan.util.VideoUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * 一条动态（文字、图片、语音、视频、会议、调查……），也可能是转发。
 */
public class Note extends AbstractUserSpecEntity {

    public String id;
    public Calendar createAt;
    /** 发布人 */
    public String senderId;
    /** 代表发布的班级或学校账号，可为空 */
    public String xrep;
    public int to;
    /** 1 文字，2 图片，10 视频，17 语音 */
    public int noteType;
    /**
     * 13 marks a meeting and 14 a survey, as isMeetingNote and isSurveyNote test.
     */
    public int entry;
    /** 语音动态时为语音地址 */
    public String text;
    public String atName;
    /** 动态涉及的用户id */
    public List<String> abouts;
    /** 和谁在一起的用户id */
    public List<String> with;
    public boolean isSecret;
    public String upFileIndex;
    public String voicePath;
    public int len;
    public String attachments;
    public float longtitude;
    public float latitude;
    public int commentCount;
    public int visitCount;
    public int emotionCount;
    public List<String> visits;
    public List<String> likedUsers;
    public boolean shielded;
    public boolean isCommentEnabled;
    public boolean hlsSupported;
    /** 转发时原动态的发布人 */
    public String refSenderId;
    /** 转发时转发人写的话 */
    public String repostText;
    /** 转发的原动态 id，新动态为 null */
    public String refNoteId;

    /** 图片或视频（视频只有一项）；草稿时 url 为本地路径 */
    public List<ImageUtil.Image> images;
    /** 尚未发出的草稿 */
    public boolean draft;
    /** 当前用户赞过 */
    public boolean liked;
    /** 置顶 */
    public boolean onTop;
    public Calendar userTime;
    public int shareOption;
    /** 短信通知方式：-1 不通知，0 桌面，1 短信，2 家长端 */
    public int smsNotiType;
    public boolean isNoteDeleted;

    /** 会议时间或调查截止时间（毫秒） */
    public long eventTime;
    /** 调查的选项 */
    public List<String> options;
    public boolean eventCanceled;
    /** 会议邀请或调查的人数 */
    public int eventTotal;
    /** 调查已答人数 */
    public int eventAnswered;
    /** 会议参加、不参加的人数 */
    public int eventAccepted;
    public int eventRejected;

    /** 调查的答题情况 */
    public static class AnswerInfo {
        public int total;
        public int answered;
        public int unanswered;
    }

    /**
     * Sets no fields; callers fill them in afterwards.
     */
    public Note() {
    }

    /**
     * 新建一条本地草稿：发布人为当前用户，时间为现在；picPaths 为图片（或一个视频）的本地路径。
     */
    public Note(int noteType, int entry, int to, String xrep, List<String> abouts, String text,
                List<String> picPaths, String voicePath, int len, List<String> with, String atName,
                float longitude, float latitude, boolean isPrivate, Calendar userTime, String refNoteId,
                boolean isDraft, int shareOption, int smsNotiType, long eventTime, List<String> options,
                boolean isCommentEnabled, boolean isNoteDeleted) {
        // Each draft gets a fresh random UUID as its id.
        this.id = UUID.randomUUID().toString();
        this.createAt = Calendar.getInstance();
        // Needs a current profile from ProfileDao, whose id becomes the sender.
        this.senderId = ProfileDao.getCurrent().id;
        this.noteType = noteType;
        this.entry = entry;
        this.to = to;
        this.xrep = xrep;
        this.abouts = abouts;
        this.text = text;
        this.voicePath = voicePath;
        this.len = len;
        this.with = with;
        this.atName = atName;
        this.longtitude = longitude;
        this.latitude = latitude;
        this.isSecret = isPrivate;
        this.userTime = userTime;
        this.refNoteId = refNoteId;
        this.draft = isDraft;
        this.shareOption = shareOption;
        this.smsNotiType = smsNotiType;
        this.eventTime = eventTime;
        this.options = options;
        this.isCommentEnabled = isCommentEnabled;
        this.isNoteDeleted = isNoteDeleted;
        // With null picPaths, images stays null and hasImageOrVideo returns false.
        if (picPaths != null) {
            images = new ArrayList<ImageUtil.Image>();
            for (String path : picPaths) {
                ImageUtil.Image image = new ImageUtil.Image();
                image.url = path;
                // For a video (type 10) the size comes from a frame read by VideoUtil; if no frame
                // comes back the size fields are left unset.
                if (noteType == 10) {
                    Bitmap frame = VideoUtil.getVideoFileBitmap(path, false);
                    if (frame != null) {
                        image.picWidth = frame.getWidth();
                        image.picHeight = frame.getHeight();
                    }
                } else {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Decodes only the header, so width and height are read without loading the
                    // pixels.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, opts);
                    image.picWidth = opts.outWidth;
                    image.picHeight = opts.outHeight;
                }
                // Each path becomes one Image, in the same order as picPaths.
                images.add(image);
            }
        }
    }

    public String getRealSender() {
        return senderId;
    }

    /** 代表发布的班级或学校，没有时为 null */
    public String getOrgSender() {
        return xrep;
    }

    public Calendar getRealCreateAtTime() {
        return createAt;
    }

    /** 非转发时为 null */
    public String getRefSenderId() {
        return refSenderId;
    }

    public boolean isRepost() {
        // A note counts as a repost exactly when refSenderId is non-null; refNoteId is not
        // consulted.
        return refSenderId != null;
    }

    public String getRepostText() {
        return repostText;
    }

    /** 内容的类型（转发时为原动态的类型） */
    public int getRefType() {
        return noteType;
    }

    public boolean isDraft() {
        return draft;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isOnTopNote() {
        return onTop;
    }

    public boolean isShielded() {
        return shielded;
    }

    public boolean hasVoice() {
        return noteType == 17;
    }

    public boolean hasText() {
        // Voice notes store the voice address in text, so they never report text.
        return !hasVoice() && text != null && text.length() > 0;
    }

    public boolean hasImageOrVideo() {
        // An empty list counts the same as null.
        return images != null && images.size() > 0;
    }

    /** 这一版认识的动态类型之外的都不显示内容 */
    public boolean unsupportedType() {
        // Whitelist of the note types this code displays; any other value, e.g. 3, counts as
        // unsupported.
        switch (noteType) {
            case 1: case 2: case 5: case 6: case 7: case 8: case 9: case 10: case 17: case 18:
                return false;
            default:
                return true;
        }
    }

    public boolean isMeetingNote() {
        return entry == 13;
    }

    public boolean isSurveyNote() {
        return entry == 14;
    }

    public boolean isEventCanceled() {
        return eventCanceled;
    }

    public boolean isEventExpired() {
        // eventTime 0 means no time is set, so such notes never expire.
        return eventTime > 0 && eventTime < System.currentTimeMillis();
    }

    public CharSequence getFormattedEventTime() {
        // Formats the millisecond eventTime with the pattern DateUtil supplies.
        return DateUtil.getDHMDateTimeFormat().format(eventTime);
    }

    public int getSurveyQuestionCount() {
        // Each option counts as one question; null options give 0.
        return options == null ? 0 : options.size();
    }

    public AnswerInfo getSurveyAnswerInfo() {
        AnswerInfo info = new AnswerInfo();
        info.total = eventTotal;
        info.answered = eventAnswered;
        // Clamped at zero, e.g. total 30 and answered 32 give 0 unanswered instead of -2.
        info.unanswered = Math.max(0, eventTotal - eventAnswered);
        return info;
    }

    public int getMeetingTotalCount() {
        return eventTotal;
    }

    public int getMeetingAcceptorCount() {
        return eventAccepted;
    }

    public int getMeetingRejecterCount() {
        return eventRejected;
    }

    public int getMeetingUnrepliedCount() {
        // Example: total 20, accepted 12 and rejected 5 give 3 unreplied; a negative difference
        // becomes 0.
        return Math.max(0, eventTotal - eventAccepted - eventRejected);
    }

    /** 已发出、不是私密的动态可以分享 */
    public boolean canShareNote() {
        return !draft && !isSecret;
    }
}
