/*
 * Renders one note as a reusable row or detail view. It shows the header, the text or voice body,
 * a repost frame, a photo grid, a survey or meeting table, the like and visit panels and up to two
 * latest comments, and it handles taps and a menu of note operations. A caller binds data with
 * setNote, which stores the activity and audio handler and then runs the header, content, panel
 * and comment setters in turn; those setters and the click handlers all read the shared mNote
 * field. Operations such as like, favorite, pin, shield, delete and event cancellation run a
 * protocol through TaskUtil, and their completion either reloads the note from NoteDao and redraws
 * the affected part or broadcasts a change through NotesUpdater. Photo sizes are computed once per
 * process in a static block from the screen width.
 */
package com.brinotro.xdddev.yuan.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.CommentDao;
import com.brinotro.xdddev.yuan.dao.FavoriteDao;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Comment;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.CommentsProtocol;
import com.brinotro.xdddev.yuan.protocol.FavoriteProtocol;
import com.brinotro.xdddev.yuan.protocol.NoteOperationProtocol;
import com.brinotro.xdddev.yuan.protocol.SubmitNoteProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.system.XThread;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.activity.MeetingMemberActivity;
import com.brinotro.xdddev.yuan.ui.activity.PlaceActivity;
import com.brinotro.xdddev.yuan.ui.activity.RepostActivity;
import com.brinotro.xdddev.yuan.ui.activity.SurveyResultActivity;
import com.brinotro.xdddev.yuan.ui.activity.VisitorActivity;
import com.brinotro.xdddev.yuan.ui.activity.bases.IAudioPlay;
import com.brinotro.xdddev.yuan.ui.adapter.NoteItemPhotoAdapter;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.util.DateUtil;
import com.brinotro.xdddev.yuan.util.MiscUtils;
import com.brinotro.xdddev.yuan.util.NotesUpdater;
import com.brinotro.xdddev.yuan.util.TextSpanUtils;
import com.brinotro.xdddev.yuan.util.UmengUpdateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the click listener for its own subviews and as the listener of the more menu, so all
 * user input goes through onClick and onMenuItemClick.
 */
public class NoteItemView extends RelativeLayout implements View.OnClickListener,
        PopupMenuDialog.OnMenuItemClickListener {

    /**
     * Upper bound on photo grid columns, and also the divisor used to count rows, so any image
     * count maps to at most three columns.
     */
    private static final int PHOTO_MAX_COLUMNS = 3;

    /**
     * Number of plain rows between the title row and the tail row of the survey or meeting table;
     * both fillers write rows 0 to 4, so this must stay at least five.
     */
    private static final int COMMON_EVENT_ROW_COUNT = 5;
    
    private static final int SHOW_CONTENT_NONE_STATE = 0;
    private static final int SHRINK_UP_STATE = 1, SPREAD_STATE = 2;
    /**
     * Line limit of the note text while collapsed.
     */
    private static final int VIDEO_CONTENT_DESC_MAX_LINE = 3;
    /**
     * Expand state of the note text: reset to SHRINK_UP_STATE when a different note is bound, and
     * toggled by the show-more control.
     */
    private int mState = SHRINK_UP_STATE;

    /**
     * Widest a photo grid may be outside a repost frame; set once in the static block and shared
     * by all instances.
     */
    private static int mPhotoMaxWidth = 0;
    private static int mPhotoMaxWidthRepost = 0;

    /**
     * Height limits equal the width limits, so a photo is bounded by a square.
     */
    private static int mPhotoMaxHeight = 0;
    private static int mPhotoMaxHeightRepost = 0;

    /**
     * These values are read through the application context when the class loads, so that context
     * must exist before the first NoteItemView is created; they are declared above the static
     * block, which runs after them and uses them.
     */
    private static int PHOTO_SPACING = 
            XddApp.context.getResources().getDimensionPixelSize(R.dimen.note_item_view_photo_spacing);
    private static int PHOTO_SPACING_REPOST = 
            XddApp.context.getResources().getDimensionPixelSize(R.dimen.note_item_view_photo_spacing_repost);
    private static int REPOST_WRAPPER_PADDING_HORIZONTAL = 
            XddApp.context.getResources().getDimensionPixelSize(R.dimen.note_item_view_repost_wrapper_padding_horizontal);
    private static int REPOST_WRAPPER_PADDING_TOP = 
            XddApp.context.getResources().getDimensionPixelSize(R.dimen.note_item_view_repost_wrapper_padding_top);
    private static int REPOST_WRAPPER_PADDING_BOTTOM = 
            XddApp.context.getResources().getDimensionPixelSize(R.dimen.note_item_view_repost_wrapper_padding_bottom);
    private static int REPOST_WRAPPER_MARGIN_TOP = 
            XddApp.context.getResources().getDimensionPixelSize(R.dimen.note_item_view_repost_wrapper_margin_top);
    
    /**
     * Cell widths for 1, 2 and 3 columns at index 0, 1 and 2, for the plain and the repost width.
     */
    private static int[] mPhotoWidthArray;
    private static int[] mPhotoWidthArrayRepost;

    /**
     * Widest a voice comment's name line may be, so that the small voice view and its seconds text
     * still fit on the same row.
     */
    private static int mCommentNameMaxWidth;

    static {
        DisplayMetrics dm = XddApp.context.getResources().getDisplayMetrics();
        int paddingHorizontal = 
                XddApp.context.getResources().getDimensionPixelSize(R.dimen.note_item_view_padding_horizontal);
        int width = dm.widthPixels;
        // Example: on a 1080 px wide screen with 30 px side padding and 6 px spacing, the plain
        // width is 1020 and the cell widths are 1020, (1020-6)/2 = 507 and (1020-12)/3 = 336;
        // integer division drops any remainder.
        mPhotoMaxWidth = width - (paddingHorizontal * 2); 
        mPhotoWidthArray = new int[PHOTO_MAX_COLUMNS];
        for (int i = 1; i <= PHOTO_MAX_COLUMNS; i++) {
            mPhotoWidthArray[i - 1] = (mPhotoMaxWidth - (i - 1) * PHOTO_SPACING) / i; 
        }
        
        // The repost frame pads its content on both sides, so repost photos get the plain width
        // minus twice that padding and use their own spacing.
        mPhotoMaxWidthRepost = mPhotoMaxWidth - REPOST_WRAPPER_PADDING_HORIZONTAL * 2;
        mPhotoWidthArrayRepost = new int[PHOTO_MAX_COLUMNS];
        for (int i = 1; i <= PHOTO_MAX_COLUMNS; i++) {
            mPhotoWidthArrayRepost[i - 1] = (mPhotoMaxWidthRepost - (i - 1) * PHOTO_SPACING_REPOST) / i; 
        }

        mPhotoMaxHeight = mPhotoMaxWidth;
        mPhotoMaxHeightRepost = mPhotoMaxWidthRepost;

        // Width taken by a small voice view, as a fraction of the screen width.
        int voiceWidth = (int) (width * VoiceView.Style.SMALL.widthFactor);

        int resId = VoiceView.Style.SMALL.resDimensionTextSize;
        // Room for the seconds label beside a voice comment, estimated as three times its text
        // size.
        int secondWidth = XddApp.context.getResources().getDimensionPixelSize(resId) * 3;

        // Example: width 1080, padding 30, a 324 px voice view and 108 px of seconds leave
        // 1080-60-324-108 = 588 px for the commenter's name.
        mCommentNameMaxWidth = width - (paddingHorizontal * 2) - voiceWidth - secondWidth;

    }

    public NoteItemView(Context context) {
        this(context, null);
    }

    public NoteItemView(Context context, AttributeSet attrs) {
        // Passes -1 as the default style.
        this(context, attrs, -1);
    }

    public NoteItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Attribute index 0 of the NoteItemView styleable decides timeline mode and defaults to
        // true, as does a view built without attributes. In timeline mode a tap on the whole row
        // opens comments and the comment preview is shown; outside it the row gets a white
        // background and loses its bottom margin.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NoteItemView);
            if (a != null) {
                mInTimeline = a.getBoolean(0, true);
                a.recycle();
            } else {
                mInTimeline = true;
            }
        } else {
            mInTimeline = true;
        }

        // Runs after mInTimeline is set, since initWidgets branches on it.
        initWidgets(context);
    }

    /* Public Interfaces */
    
    /**
     * Set the OnNoteFavoriteSetListener of the NoteItemView.
     * @param listener The listener to be set.
     */
    public void setOnNoteFavoriteSetListener(OnNoteFavoriteSetListener listener) {
        // This listener is called only after a favorite change succeeds.
        mFavoriteListener = listener;
    }
    
    public void setOnBtnCommentClickListener(OnBtnCommentClickListener listener) {
    	// When set, a tap on the comment button goes to this listener instead of opening the
    	// comment screen with the keyboard.
    	mBtnCommentClickListener = listener;
    }

    /**
     * Binds a note object to this view and sets all data to the subviews.
     * @param note The Note to bind.
     */
    public void setNote(Note note, BaseActivity ctxActivity, IAudioPlay audioPlayerHandler) {
        // A null note leaves the view, the stored activity and the handler unchanged.
        if (note != null) {
            // The activity must be stored before the setters run, because they use it to load
            // icons, build clickable spans and start screens.
            mCtxActivity = ctxActivity;
            mAudioPlayHandler = audioPlayerHandler;
            // A view bound to another note starts with its text shrunk up.
            if (mNote == null || mNote.id == null || !mNote.id.equals(note.id)) {
                mState = SHRINK_UP_STATE;
                tv_shouqi.setText("更多");
                mTvNoteText.setMaxLines(VIDEO_CONTENT_DESC_MAX_LINE);
                mImageShrinkUp.setVisibility(View.GONE);
                mImageSpread.setVisibility(View.VISIBLE);
            }
            // When the same id is bound again, the old expand state is kept, so a list refresh
            // does not collapse text the user opened.
            mNote = note;
            // The header tag records which note id the view currently shows.
            mViewHeader.setTag(note.id);

            setHeader();        // Set the note header part
            
            setContent();       // Set the note content part

            setPanelOp();       // Set the operation panel part
            setPanelVisitors(); // Set the visitor part

            setPanelLikedUsers();   // Set the liked user part

            // Each setter overwrites or hides its own part, so a recycled view keeps nothing
            // visible from the previous note.
            setComments();      // Set the 2 comments.
        }
    }

    public void reloadNote() {
        // Replaces the bound note with the stored copy for the same id; a note must already be
        // bound. The refresh methods below call it and then redraw only their own parts.
        mNote = NoteDao.getNoteByID(mNote.id);
    }

    /**
     * Update the note like status.
     */
    public void refreshNoteLike() {
        // Called after a like or unlike succeeds, so the button, the visitor count and the liker
        // list reflect the stored note.
        reloadNote();

        setPanelOp();       // Set the operation panel part
        setPanelVisitors(); // Set the visitor part
        setPanelLikedUsers();   // Set the liked user part
    }
    
    public void refreshNoteShield() {
        // Redraws only the shield flag.
        reloadNote();
        setShieldUI();
    }
    
    public void refreshNoteSurveyAndMeeting() {
        // Redraws only the survey or meeting table, after an event cancel succeeds.
        reloadNote();
        setMeetingAndSurvey();
    }

    /* End Public Interfaces */

    private void initWidgets(Context context) {

        // Inflates with this view as parent, so the returned root is this view itself and all
        // later lookups search the inflated children.
        mRootView = LayoutInflater.from(context).inflate(R.layout.note_item_view, this);

        View rootView = findViewById(R.id.note_item_wrapper_view);
        if (mInTimeline) {
            rootView.setOnClickListener(this);
        } else {
            rootView.setBackgroundColor(context.getResources().getColor(R.color.white));
            (findViewById(R.id.note_item_bottom_margin)).setVisibility(View.GONE);
        }
        

        // header
        mViewHeader = mRootView.findViewById(R.id.note_item_header);
        mIvUserIcon = (ImageView) mRootView.findViewById(R.id.note_item_icon);
        mTvUserName = (TextView) mRootView.findViewById(R.id.note_item_sender);
        mTvNoteTime = (TextView) mRootView.findViewById(R.id.note_item_time);
        mTvNoteOrg = (TextView) mRootView.findViewById(R.id.note_item_class);
        mFlagTop = (ImageView) mRootView.findViewById(R.id.note_item_flag_top);
        mFlagShield = (ImageView) mRootView.findViewById(R.id.note_item_flag_shield);
        mIvUserIcon.setOnClickListener(this);
        mTvUserName.setOnClickListener(this);
        mTvNoteOrg.setOnClickListener(this);
        

        // content
        mTvRepostText = (TextView) mRootView.findViewById(R.id.note_item_content_repost_text);
        mViewRepostWrapper = (LinearLayout) mRootView.findViewById(R.id.note_item_content_repost_wrapper);
        mTvNoteText = (TextView) mRootView.findViewById(R.id.note_item_content_text);
        // LinkMovementMethod makes the clickable spans in these texts react to taps; the views
        // also get this class as click listener, so a tap on them reaches onClick as well.
        mTvRepostText.setMovementMethod(LinkMovementMethod.getInstance());
        mTvNoteText.setMovementMethod(LinkMovementMethod.getInstance());
        mTvRepostText.setOnClickListener(this);
        mTvNoteText.setOnClickListener(this);
        
        //展开状态与收起状态按钮         
        tv_shouqi = (TextView)mRootView.findViewById(R.id.tv_shouqi);
        // The show-more container switches the note text between three lines and no limit; the
        // label and the two arrow images show the current state.
        this.mShowMore = (RelativeLayout)findViewById(R.id.show_more);
        this.mImageSpread = (ImageView)findViewById(R.id.spread);
        this.mImageShrinkUp = (ImageView)findViewById(R.id.shrink_up);
        this.mShowMore.setOnClickListener(this);        


        mNoteVoice = (VoiceView) mRootView.findViewById(R.id.note_item_content_voice);
        mGvNoteImages = (GridView) mRootView.findViewById(R.id.note_item_content_image);
        mTvNoteLocation = (TextView) mRootView.findViewById(R.id.note_item_content_location);
        mTvNoteLocation.setOnClickListener(this);

        // op
        mViewPanelOpLike = mRootView.findViewById(R.id.note_item_op_like_container);
        mIvOpIconLike = (LikeButtonView) mRootView.findViewById(R.id.note_item_op_like_icon);
        mTvOpLike = (TextView) mRootView.findViewById(R.id.note_item_op_like_text);
        mViewPanelOpComment = mRootView.findViewById(R.id.note_item_op_comment_container);
        mViewPanelOpMore = mRootView.findViewById(R.id.note_item_op_more_container);

        mPanelDividerLikeComment = mRootView.findViewById(R.id.note_item_divider_like_comment);
        mPanelDividerCommentMore = mRootView.findViewById(R.id.note_item_divider_comment_more);

        mViewPanelVisitors = mRootView.findViewById(R.id.note_item_panel_visitor);
        mTvVisitors = (TextView) mRootView.findViewById(R.id.note_item_visitors);

        mViewPanelLikedUsers = mRootView.findViewById(R.id.note_item_panel_liked);
        mTvLikedUsers = (TextView) mRootView.findViewById(R.id.note_item_liked_users);

        mIvOpIconLike.setOnClickListener(this);
        mViewPanelOpComment.setOnClickListener(this);
        mViewPanelOpLike.setOnClickListener(this);
        mViewPanelOpMore.setOnClickListener(this);
        mViewPanelVisitors.setOnClickListener(this);
        mViewPanelLikedUsers.setOnClickListener(this);
        mTvLikedUsers.setOnClickListener(this);

        // comments
        mViewComments = mRootView.findViewById(R.id.note_item_comments);
        mTvReadAllComments = (TextView) mRootView.findViewById(R.id.note_item_comment_read_all);
        mViewComment1 = mRootView.findViewById(R.id.note_item_comment_1);
        // Both comment rows use the same row layout, so their text and voice children have the
        // same ids and are looked up inside each row view; onClick handles either text through
        // that shared id.
        mTvComment1 = (TextView) mViewComment1.findViewById(R.id.note_item_comment_text);
        mCommentVoice1 = (VoiceView) mViewComment1.findViewById(R.id.note_item_comment_voice);
        mViewComment2 = mRootView.findViewById(R.id.note_item_comment_2);
        mTvComment2 = (TextView) mViewComment2.findViewById(R.id.note_item_comment_text);
        mCommentVoice2 = (VoiceView) mViewComment2.findViewById(R.id.note_item_comment_voice);

        mTvLikedUsers.setMovementMethod(LinkMovementMethod.getInstance());
        mTvComment1.setMovementMethod(LinkMovementMethod.getInstance());
        mTvComment2.setMovementMethod(LinkMovementMethod.getInstance());
        mViewComments.setOnClickListener(this);
        mTvComment1.setOnClickListener(this);
        mTvComment2.setOnClickListener(this);

    }

    private void showMeetingDetails() {
        // Passes the note id under the shared String extra key and keeps the current title and
        // title picture for the next screen.
        Intent intent = new Intent(mCtxActivity, MeetingMemberActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.String",  mNote.id);
        mCtxActivity.startActivityWithTitle(intent, mCtxActivity.curTitle, mCtxActivity.curTitlePicId);
    }

    private void showSurveyDetails() {
        Intent intent = new Intent(mCtxActivity, SurveyResultActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.String",  mNote.id);
        mCtxActivity.startActivityWithTitle(intent, mCtxActivity.curTitle, mCtxActivity.curTitlePicId);
    }

    @Override
    public void onClick(View v) {
        // Before a note is bound, or for a note type this view cannot show, a tap only calls the
        // update utility and is otherwise ignored.
        if (mNote == null || mNote.unsupportedType()) {
            UmengUpdateUtil.update(mCtxActivity, false);
            return;
        }

        switch (v.getId()) {
            case R.id.note_item_wrapper_view:
            case R.id.note_item_content_repost_text:
            case R.id.note_item_content_text:
                // Taps on the row or on either text open the comment list without the keyboard and
                // without jumping to the latest entries.
                showComments(false, false);
                break;

            case R.id.note_item_icon:
            case R.id.note_item_sender:
                // getRealSender is also the user setHeader shows, so tapping the icon or the name
                // opens the user seen in the header.
                mCtxActivity.showUser(mNote.getRealSender());
                break;

            case R.id.note_item_class:
                mCtxActivity.showUser(mNote.getOrgSender());
                break;
            case R.id.show_more:
                // Collapsing restores the three-line limit and expanding lifts it to
                // Integer.MAX_VALUE; requestLayout makes the new limit take effect at once.
                if (mState == SPREAD_STATE) {
                    tv_shouqi.setText("更多");
                    mTvNoteText.setMaxLines(VIDEO_CONTENT_DESC_MAX_LINE);
                    mTvNoteText.requestLayout();
                    this.mImageShrinkUp.setVisibility(View.GONE);
                    this.mImageSpread.setVisibility(View.VISIBLE);                    
                    mState = SHRINK_UP_STATE;
                }else if(mState == SHRINK_UP_STATE) {
                    tv_shouqi.setText("收起");
                    mTvNoteText.setMaxLines(Integer.MAX_VALUE);
                    mTvNoteText.requestLayout();   
                    this.mImageShrinkUp.setVisibility(View.VISIBLE);
                    this.mImageSpread.setVisibility(View.GONE);                                        
                    mState = SPREAD_STATE;
                }                
                break;
            case R.id.note_item_content_location:
                showLocation();
                break;

            case R.id.note_item_op_comment_container:
            	// With no listener set, the comment screen opens with the keyboard and at the
            	// latest comments.
            	if (mBtnCommentClickListener != null) {
            		mBtnCommentClickListener.onBtnCommentClick(mNote);
            	} else {
            		showComments(true, true);
            	}
                break;

            case R.id.note_item_comments:
            // note_item_comment_text is the id of the text in both comment rows, so either preview
            // opens the list at the latest entries.
            case R.id.note_item_comment_text:
                showComments(false, true);
                break;

            case R.id.note_item_op_like_icon:
                doLike();
                break;

            case R.id.note_item_op_more_container:
                showMore();
                break;

            case R.id.note_item_panel_visitor:
                showVisitors();
                break;
            
            case R.id.note_item_panel_liked:
            case R.id.note_item_liked_users:
                showLikers();
                break;
        }
    }

    private boolean isNoteStaled(String id) {
        // Compares the given id with the id tagged on the header by setNote; the id must not be
        // null.
        return id.equals(mViewHeader.getTag());
    }

    /**
     * Set the note header.
     */
    private void setHeader() {
        // The sender is read from UserDao on each bind, and its name, icon and gender are used
        // without a null check.
        User noteSender = UserDao.getUserByID(mNote.getRealSender());
        // Name
        EmotionManager.dealContent(mTvUserName, noteSender.getFullName());
        // Icon
        ImageLoader.loadUserIcon(mIvUserIcon, mCtxActivity, noteSender.icon, noteSender.gender);

        // Time
        mTvNoteTime.setText(DateUtil.timeString(mNote.getRealCreateAtTime()));

        // Org
        String orgid = mNote.getOrgSender();
        // The organisation line appears only for notes with an organisation sender; its text is
        // cleared when hidden so a reused view keeps no old name.
        if (orgid != null) {
            mTvNoteOrg.setVisibility(View.VISIBLE);
            EmotionManager.dealContent(mTvNoteOrg, UserDao.getUserNameById(orgid));
        } else {
            mTvNoteOrg.setVisibility(View.GONE);
            mTvNoteOrg.setText("");
        }
        
        if (mNote.isOnTopNote()) {
            mFlagTop.setVisibility(View.VISIBLE);
        } else {
            mFlagTop.setVisibility(View.GONE);
        }
        
        // Kept as a separate method so refreshNoteShield can redraw the flag on its own.
        setShieldUI();
    }
    
    private void setShieldUI() {
        if (mNote.isShielded()) {
            mFlagShield.setVisibility(View.VISIBLE);
        } else {
            mFlagShield.setVisibility(View.GONE);
        }
    }

    /**
     * Set the note content.
     */
    private void setContent() {
        // Each part hides itself when the note has nothing for it, and the repost and photo parts
        // both decide through isRepostNote, so their frame and widths always agree.
        setRepost();
        setTextAndVoice();
        setPhotoAndVideo();
        setMeetingAndSurvey();

        // set Location
        if ((mNote.atName != null) && (mNote.atName.length() > 0)) {
	        	mTvNoteLocation.setVisibility(View.VISIBLE);
	            mTvNoteLocation.setText(mNote.atName);
        } else {        	
        		mTvNoteLocation.setVisibility(View.GONE);
        }
    }

    private SpannableStringBuilder buildRepostText() {
        // Text of the repost frame: the referenced text with emotion images, then the about text
        // when there is any; with neither part the result is an empty builder.
        SpannableStringBuilder spannableText = new SpannableStringBuilder();

        String repost = mNote.getRepostText();
        if (repost != null) {
            spannableText.append(EmotionManager.buildExpression(repost, mTvRepostText.getTextSize()));
        }

        SpannableString aboutText = TextSpanUtils.getSpannedAboutText(
                mCtxActivity, mNote, mTvRepostText.getTextSize());
        if (aboutText != null) {
            spannableText.append(aboutText);
        }

        return spannableText;
    }

    /**
     * Set the repost part.
     */
    private void setRepost() {
        // Repost notes get a framed wrapper with padding and a top margin; the other branch zeroes
        // them again, because the view may have shown a repost before.
        if (isRepostNote()) {
            mTvRepostText.setVisibility(View.VISIBLE);
            mViewRepostWrapper.setBackgroundResource(R.drawable.note_item_repost_bg);
            mViewRepostWrapper.setPadding(REPOST_WRAPPER_PADDING_HORIZONTAL, REPOST_WRAPPER_PADDING_TOP,
                    REPOST_WRAPPER_PADDING_HORIZONTAL, REPOST_WRAPPER_PADDING_BOTTOM);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mViewRepostWrapper.getLayoutParams();
            lp.setMargins(0, REPOST_WRAPPER_MARGIN_TOP, 0, 0);
            mViewRepostWrapper.setLayoutParams(lp);
            // The voice view's background follows whether the frame is drawn.
            mNoteVoice.setVoiceBg(true);
            mTvRepostText.setText(buildRepostText());
            TextSpanUtils.removeUnderlines(mTvRepostText);
        } else {
            mTvRepostText.setVisibility(View.GONE);
            mViewRepostWrapper.setBackgroundDrawable(null);
            mViewRepostWrapper.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mViewRepostWrapper.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            mViewRepostWrapper.setLayoutParams(lp);
            mNoteVoice.setVoiceBg(false);
        }
    }

    private void setTextAndVoice() {
        // The text view is hidden only when the note has no text and is not a repost, since a
        // repost always starts with the original sender's name.
        if (!mNote.hasText() && !isRepostNote()) {
            mTvNoteText.setVisibility(View.GONE);
            mTvNoteText.setText("");
        } else {
            mTvNoteText.setVisibility(View.VISIBLE);
            mTvNoteText.setText(makeTextContent());
            TextSpanUtils.removeUnderlines(mTvNoteText);
        }

        // Voice notes play their audio and drop the show-more control, since makeTextContent adds
        // no body text for them; other notes clear any voice left in a reused row.
        if(mNote.hasVoice()){
        	mNoteVoice.setVisibility(View.VISIBLE);
        	mShowMore.setVisibility(View.GONE);
            mNoteVoice.setContent(mAudioPlayHandler, mNote.text, mNote.len);
        }else{
            mNoteVoice.setVisibility(View.GONE);
            mShowMore.setVisibility(View.VISIBLE);
            mNoteVoice.clearContent();
        }
    }

    private void setPhotoAndVideo() {
        // Clearing the old adapter's photos, then removing the adapter, keeps images from a
        // previous note from staying in a reused view.
        if (!mNote.hasImageOrVideo()) {
            mGvNoteImages.setVisibility(View.GONE);
            cleanPhotoGridView(mGvNoteImages);
            mGvNoteImages.setAdapter(null);
        } else {
            mGvNoteImages.setVisibility(View.VISIBLE);

            // Four images use 2 columns to form a 2 by 2 square; one or two images use 1 or 2
            // columns, and three or more use 3.
            int numColumns = 0;
            int size = mNote.images.size();
            if (size == 4) {
                numColumns = 2; // 4张图2行2列
            } else {
                numColumns = mNote.images.size() >= PHOTO_MAX_COLUMNS ? PHOTO_MAX_COLUMNS : mNote.images.size() % PHOTO_MAX_COLUMNS;
            }
            
            // Rows are counted against three columns: 4 images give (4-1)/3+1 = 2, which matches
            // the 2 by 2 layout, and 7 images give 6/3+1 = 3 rows.
            int numRows = (mNote.images.size() - 1) / PHOTO_MAX_COLUMNS + 1;
            
             
            int maxWidth = isRepostNote() ? mPhotoMaxWidthRepost : mPhotoMaxWidth;
            int maxHeight = isRepostNote() ? mPhotoMaxHeightRepost : mPhotoMaxHeight;
            // Side of one cell for the chosen column count, taken from the precomputed arrays.
            int size1 = isRepostNote() ? mPhotoWidthArrayRepost[numColumns - 1] : mPhotoWidthArray[numColumns - 1];
            int spacing = isRepostNote() ? PHOTO_SPACING_REPOST : PHOTO_SPACING;
                    
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mGvNoteImages.getLayoutParams();
           
            // With several images the height is fixed to rows of size1-high cells plus spacing: 5
            // plain images with 336 px cells and 6 px spacing give 336*2+6 = 678 px. A single
            // image lets the grid wrap its content.
            int totalHeight = size > 1 ? size1 * numRows + (numRows - 1) * spacing : LayoutParams.WRAP_CONTENT;
            lp.height = totalHeight;
            lp.width = maxWidth;
            mGvNoteImages.setLayoutParams(lp);
            
            mGvNoteImages.setNumColumns(numColumns);
            // Spacing is applied only between rows or columns that exist, so a single row or
            // column gets none.
            mGvNoteImages.setVerticalSpacing(numRows > 1 ? spacing : 0);
            mGvNoteImages.setHorizontalSpacing(numColumns > 1 ? spacing : 0);

            // The adapter gets the width and height limits, the cell side, whether getRefType() is
            // 10, the draft flag and the stream flag of the note.
            NoteItemPhotoAdapter mGvAdapter =
                    new NoteItemPhotoAdapter(mNote.images, mCtxActivity, 
                            maxWidth, maxHeight, size1, mNote.getRefType() == 10, 
                            mNote.isDraft(), mNote.hlsSupported);
            // Photo deletion is turned on by passing the note id only when the current profile may
            // delete this note's pictures; null turns it off.
            Profile profile = ProfileDao.getCurrent();
            if (profile != null && profile.canDeleteNotePicture(mNote)) {
                mGvAdapter.setOpNoteId(mNote.id);
            } else {
                mGvAdapter.setOpNoteId(null);
            }
            mGvNoteImages.setAdapter(mGvAdapter);
            // Lets a short tap on the grid open the comment list while the grid keeps its own
            // touch handling.
            mGvNoteImages.setOnTouchListener(new GvOnTouchListener());
        }
    }

    private boolean isRepostNote() {
        return mNote.isRepost();
    }

    private void setMeetingAndSurvey() {
        mEventHolder.update(mNote);
    }

    /**
     * Set the panel opertation part.
     */
    private void setPanelOp() {

        // Icon and label both follow isLiked of the bound note.
        if (mNote.isLiked()) {
            mIvOpIconLike.setImage(true);
        } else {
            mIvOpIconLike.setImage(false);
        }

        mTvOpLike.setText(mNote.isLiked() ? R.string.note_item_op_liked : R.string.note_item_op_like);

        // The like-comment divider stays hidden in both cases; only the comment button follows
        // isCommentEnabled.
        if (mNote.isCommentEnabled) {
            mPanelDividerLikeComment.setVisibility(View.GONE);
            mViewPanelOpComment.setVisibility(View.VISIBLE);
        } else {
            mPanelDividerLikeComment.setVisibility(View.GONE);
            mViewPanelOpComment.setVisibility(View.GONE);
        }
    }

    private void setPanelVisitors() {
        // The panel is shown when the visits list is non-empty, and its label is built from
        // visitCount rather than from the list size.
        if (mNote.visits != null && mNote.visits.size() > 0) {
            mViewPanelVisitors.setVisibility(View.VISIBLE);
            mTvVisitors.setText(getContext().getString(R.string.note_item_visitor_format, mNote.visitCount));
        } else {
            mViewPanelVisitors.setVisibility(View.GONE);
        }
    }

    private void setPanelLikedUsers() {
        // Up to three likers are shown as clickable names; with more than three, a suffix built
        // from emotionCount is added after them.
        if (mNote.likedUsers != null && mNote.likedUsers.size() > 0) {
            mViewPanelLikedUsers.setVisibility(View.VISIBLE);
            SpannableStringBuilder text = new SpannableStringBuilder();

            // Add the emotion users.
            text.append(TextSpanUtils.getSpannedUserListText(mCtxActivity, null,
                    mNote.likedUsers, 3, mTvLikedUsers.getTextSize()));

            if (mNote.likedUsers.size() > 3) {
                text.append(getContext().getString(R.string.note_item_liked_users_format, mNote.emotionCount));
            }

            mTvLikedUsers.setText(text);
        } else {
            mViewPanelLikedUsers.setVisibility(View.GONE);
        }
    }

    private void setCommentText(Comment comment, TextView textCtrl, VoiceView voiceView) {

        // Starts with the commenter's name as a span, then adds either a colon for a voice comment
        // or the formatted text.
        SpannableStringBuilder builder = TextSpanUtils.getSpannedCommentUserName(
                mCtxActivity, comment, textCtrl.getTextSize());

        // A voice comment keeps its name on one line, ellipsized and bounded by
        // mCommentNameMaxWidth, so the voice view fits beside it.
        if (comment.isVoice()) {
            textCtrl.setMaxWidth(mCommentNameMaxWidth);
            textCtrl.setSingleLine();
            textCtrl.setEllipsize(TextUtils.TruncateAt.END);
            builder.append(getContext().getString(R.string.common_colon));
            voiceView.setVisibility(View.VISIBLE);
            voiceView.setContent(mAudioPlayHandler, comment.text, comment.len);
        } else {
            // The text branch restores multi-line, unbounded text and clears the voice view,
            // because the same row may have shown a voice comment before.
            textCtrl.setMaxWidth(Integer.MAX_VALUE);
            voiceView.setVisibility(View.GONE);
            textCtrl.setEllipsize(null);
            textCtrl.setSingleLine(false);
            voiceView.clearContent();
            String sourText = getContext().getString(R.string.note_item_comment_format, comment.text);
            builder.append(EmotionManager.buildExpression(sourText, textCtrl.getTextSize()));
        }

        textCtrl.setText(builder);

        TextSpanUtils.removeUnderlines(textCtrl);
    }

    /**
     * Set the comments part.
     */
    private void setComments() {
        // Comment previews appear only in timeline mode and only for notes with a positive comment
        // count.
        if (!mInTimeline || mNote.commentCount <= 0) {
            mViewComments.setVisibility(View.GONE);
        } else {
            // Reads up to the two newest stored comments; the stored list can be empty even when
            // commentCount is positive, and the block is then hidden too.
            List<Comment> comments = CommentDao.getLatestCommentsByNoteID(mNote.id, 2);
            if (comments.size() <= 0) {
                mViewComments.setVisibility(View.GONE);
            } else {
                mViewComments.setVisibility(View.VISIBLE);
                // The read-all link appears only when there are more comments than the two
                // previews; a count of 7, for example, shows it with 7.
                if (mNote.commentCount > 2) {
                    mTvReadAllComments.setVisibility(View.VISIBLE);
                    mTvReadAllComments.setText(
                            getContext().getString(R.string.note_item_comment_read_all_format, mNote.commentCount));
                } else {
                    mTvReadAllComments.setVisibility(View.GONE);
                }

                setCommentText(comments.get(0), mTvComment1, mCommentVoice1);

                if (comments.size() > 1) {
                    mViewComment2.setVisibility(View.VISIBLE);
                    setCommentText(comments.get(1), mTvComment2, mCommentVoice2);
                } else {
                    mViewComment2.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showComments(boolean showKeyboard, boolean showLatest) {
        // Outside timeline mode this does nothing, so a detail view never opens its own comment
        // list again.
        if (mInTimeline) {
            mCtxActivity.showComments(mNote.id, showKeyboard, showLatest);
        }
    }

    private void showVisitors() {
        // showVisitors and showLikers open the same activity and differ only in the count extra
        // and the Type extra, 1 here and 2 in showLikers.
        Intent intent = new Intent(mCtxActivity, VisitorActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.String",  mNote.id);
        intent.putExtra("com.brinotro.xdddev.yuan.Int", mNote.visitCount);
        intent.putExtra("com.brinotro.xdddev.yuan.Type", 1);
        mCtxActivity.startActivityWithTitle(intent, mCtxActivity.curTitle, mCtxActivity.curTitlePicId);
    }

    private void showLikers() {
        Intent intent = new Intent(mCtxActivity, VisitorActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.String",  mNote.id);
        intent.putExtra("com.brinotro.xdddev.yuan.Int", mNote.emotionCount);
        intent.putExtra("com.brinotro.xdddev.yuan.Type", 2);
        mCtxActivity.startActivityWithTitle(intent, mCtxActivity.curTitle, mCtxActivity.curTitlePicId);
    }
    
    private String getLocationUri() {
        // Locale.US keeps a dot as the decimal mark: latitude 31.2, longitude 121.5 and place X
        // give geo:31.200000,121.500000?q=X, while an empty place name gives geo:0,0.
        return (mNote.atName != null) && (mNote.atName.length() > 0)
                ? String.format(Locale.US, "geo:%f,%f?q=%s", mNote.latitude, mNote.longtitude, mNote.atName) : "geo:0,0";
    }

    private void showLocation() {
        Intent itPlace = new Intent(mCtxActivity, PlaceActivity.class);
        itPlace.putExtra("com.brinotro.xdddev.yuan.String", getLocationUri());
        // The place screen gets the geo URI string and a flag of 0.
        itPlace.putExtra("com.brinotro.xdddev.yuan.flag", 0);
        mCtxActivity.startActivityWithTitle(itPlace, mCtxActivity.curTitle, mCtxActivity.curTitlePicId);
    }

    private void doLike() {
        // Drafts cannot be liked. The button is switched at once, before the server answers.
        if (mNote != null && !mNote.isDraft()) {
            if (mNote.isLiked()) {
                mIvOpIconLike.setCheck(false);
            } else {
                mIvOpIconLike.setCheck(true);
            }
            String noteId = mNote.id;
            // isLiked still holds the state from before the tap, so a liked note sends the
            // cancel-like protocol and an unliked one sends like.
            TaskUtil.executeProtocol(mNote.isLiked() ? CommentsProtocol.cancelLikeProtocol(noteId)
                    : CommentsProtocol.likeProtocol(noteId),
                    new TaskUtil.ProtocolCompletion() {
                        @Override
                        public void onComplete(int resultCode, XddException e) {
                            // On success the note is reloaded from NoteDao and the like, visitor
                            // and liker parts redrawn; otherwise the activity's exception handler
                            // gets the code.
                            if (resultCode == 0) {
                                refreshNoteLike();
                            } else {
                                mCtxActivity.onException(resultCode, e, -1);
                            }
                        }
                    });
        }
    }

    /**
     * Created on first use and kept; its items are rebuilt before every show.
     */
    private PopupMenuDialog mMenuMore;
    
    private void showMore() {
        if (mMenuMore == null) {
            mMenuMore = new PopupMenuDialog(getContext());
            mMenuMore.setOnMenuItemClickListener(this);
        }
        // Rebuilt on every show, because the favorite, shield, top and event states and the
        // profile rights may have changed since the last one.
        buildNoteContextMenu(mMenuMore.getMenu());
        mMenuMore.show();
    }

    private SpannableStringBuilder makeTextContent() {
        SpannableStringBuilder spannableTextBuilder = new SpannableStringBuilder();

        // A repost starts with the original sender's clickable name and a colon, when the sender
        // id is known.
        if (isRepostNote()) {
            String id = mNote.getRefSenderId();
            if (id != null) {
                spannableTextBuilder.append(TextSpanUtils.getSpannedUserName(mCtxActivity, id,
                        mTvNoteText.getTextSize()));
                spannableTextBuilder.append(getContext().getString(R.string.common_colon));
            }
        }
        if(mNote.hasVoice()){
        	// voice notes carry no text content
        }else{
            // Special note kinds, chosen by entry and getRefType, return their own generated
            // sentence at once, so they skip the with and about parts added below.
            if (mNote.entry == 5) {
            	spannableTextBuilder = spannableTextBuilder.append(TextSpanUtils.makeWakeOrSleepMain(mCtxActivity,
	                mNote, mTvNoteText.getTextSize()));
            	return spannableTextBuilder;
            } else if (mNote.getRefType() == 8) {
                spannableTextBuilder = spannableTextBuilder.append(TextSpanUtils.getSpannedJoinedText(mCtxActivity, mNote,
                        mTvNoteText.getTextSize()));
                return spannableTextBuilder;
            } else if (mNote.getRefType() == 7) {
                spannableTextBuilder = spannableTextBuilder.append(TextSpanUtils.getChangedCoverText(mCtxActivity, 
                        mTvNoteText.getTextSize()));
                return spannableTextBuilder;
            } else if (mNote.getRefType() == 6) {
            	spannableTextBuilder = spannableTextBuilder.append(TextSpanUtils.getSpannedBeFriendsText(mCtxActivity, mNote,
                        mTvNoteText.getTextSize()));
            	return spannableTextBuilder;	
            } else if (mNote.getRefType() == 5) {
                spannableTextBuilder = spannableTextBuilder.append(TextSpanUtils.getSpannedPlaceText(mCtxActivity, mNote,
                                mTvNoteText.getTextSize()));
                return spannableTextBuilder;
            } else if ((mNote.entry == 100) && (mNote.getRefType() == 9)) {
                // 用户加入提示
                spannableTextBuilder = spannableTextBuilder.append(TextSpanUtils.getSpannedAddedUserText(mCtxActivity, mNote,
                                mTvNoteText.getTextSize()));
                return spannableTextBuilder;
            } 
            // Ordinary notes get their text with emotion images.
            spannableTextBuilder.append(TextSpanUtils.getSpannedTextWithEmoji(mNote, mTvNoteText.getTextSize()));
        }

        // The last argument tells the with text whether the builder already holds content.
        SpannableString withString = TextSpanUtils.getSpannedWithText(
                mCtxActivity, mNote, mTvNoteText.getTextSize(), spannableTextBuilder.length() > 0);

        if (withString != null) {
            spannableTextBuilder.append(withString);
        }

        // Repost notes leave the about text out here because buildRepostText already puts it
        // inside the repost frame.
        if (!isRepostNote()) {
            SpannableString aboutString = TextSpanUtils.getSpannedAboutText(
                    mCtxActivity, mNote, mTvNoteText.getTextSize());

            if (aboutString != null) {
                spannableTextBuilder.append(aboutString);
            }
        }

        return spannableTextBuilder;
    }

    private void cleanPhotoGridView(GridView gv) {
        // Asks the current adapter, if there is one, to drop its photos; setPhotoAndVideo sets
        // only NoteItemPhotoAdapter on this grid, so the cast holds.
        NoteItemPhotoAdapter adapter = (NoteItemPhotoAdapter) gv.getAdapter();
        if (adapter != null) {
            adapter.cleanPhotos();
        }
    }

    /**
     * Receives the note captured when the request started and the new favorite state.
     */
    public interface OnNoteFavoriteSetListener {
        void onNoteFavoriteSet(Note note, boolean isFavorite);
    }
    
    
    /**
     * Fixed in the constructor; decides tap behavior, background and whether comment previews are
     * shown.
     */
    private boolean mInTimeline;

    // note header.
    private View mViewHeader;
    /**
     * After inflation this refers to this view itself.
     */
    public View mRootView;
    private ImageView mIvUserIcon;
    private TextView mTvUserName;
    private TextView mTvNoteTime;
    private TextView mTvNoteOrg;
    private ImageView mFlagTop;
    private ImageView mFlagShield;

    // note content
    private TextView mTvRepostText;
    private LinearLayout mViewRepostWrapper;
    private TextView mTvNoteText;
    private VoiceView mNoteVoice;
    private GridView mGvNoteImages;
    private TextView mTvNoteLocation;
    /**
     * Set on each setNote; every screen launch, span build, progress bar and error report goes
     * through it.
     */
    private BaseActivity mCtxActivity;
    private IAudioPlay mAudioPlayHandler;
    
    // expand / collapse
    private TextView tv_shouqi;
    private RelativeLayout mShowMore;
    private ImageView mImageSpread;
    private ImageView mImageShrinkUp;
    
    /**
     * Created together with the view, but it inflates its rows only on the first update of a
     * survey or meeting.
     */
    private EventHolder mEventHolder = new EventHolder();

    // note operation panel
    private View mViewPanelOpLike;
    private LikeButtonView mIvOpIconLike;
    private TextView mTvOpLike;
    private View mViewPanelOpMore;
    private View mViewPanelOpComment;
    private View mPanelDividerLikeComment;
    private View mPanelDividerCommentMore;

    private View mViewPanelVisitors;
    private TextView mTvVisitors;

    private View mViewPanelLikedUsers;
    private TextView mTvLikedUsers;

    // note comments
    private View mViewComments;
    private TextView mTvReadAllComments;
    private View mViewComment1;
    private TextView mTvComment1;
    private VoiceView mCommentVoice1;
    private View mViewComment2;
    private TextView mTvComment2;
    private VoiceView mCommentVoice2;

    /**
     * The bound note; replaced by setNote and reloadNote and read by every setter and handler.
     */
    private Note mNote;

    private OnNoteFavoriteSetListener mFavoriteListener;
    private OnBtnCommentClickListener mBtnCommentClickListener;

    /**
     * Builds the survey or meeting table once and refills it on each update: a title row,
     * COMMON_EVENT_ROW_COUNT value rows and a tail row, all added to mViewTable.
     */
    private class EventHolder {
        private boolean isInitialized = false;
        
        private ViewGroup mViewEvents;
        private ViewGroup mViewTable;
        private View mTitleView;
        private View[] mEventRows = new View[COMMON_EVENT_ROW_COUNT];
        private View mTailView;
        

        private class EventInternalHolder {
            public TextView label;
            public TextView value;
            public View divider;
            public ImageView accessory;
        }
        
        LayoutInflater mLayoutInflater;
        
        /**
         * Runs while the outer view's fields are initialized, after the RelativeLayout
         * constructor, so getContext already works; the layout is not inflated yet, which is why
         * row lookup waits for init.
         */
        public EventHolder() {
            mLayoutInflater = LayoutInflater.from(getContext());
        }
        
        private View initAndInsertRowView(ViewGroup parent, 
                boolean isLargeText, boolean hasDivider, boolean hasAccessory) {            
            // Title rows use the larger layout. A row is inflated with its parent for layout
            // params but not attached, then added at the end. INVISIBLE keeps the accessory's
            // space when it is hidden.
            View view = mLayoutInflater.inflate(
                    isLargeText ? R.layout.note_item_event_row_title : R.layout.note_item_event_row, parent, false);
            EventInternalHolder holder = new EventInternalHolder();
            holder.label = (TextView) view.findViewById(R.id.row_label);
            holder.value = (TextView) view.findViewById(R.id.row_value);
            holder.divider = view.findViewById(R.id.row_divider);
            holder.accessory = (ImageView) view.findViewById(R.id.row_accessory);
            // The holder is stored as the tag so setRowView reaches the children without lookups.
            view.setTag(holder);
            
            holder.divider.setVisibility(hasDivider ? View.VISIBLE : View.GONE);
            holder.accessory.setVisibility(hasAccessory ? View.VISIBLE : View.INVISIBLE);
            
            parent.addView(view);
            
            return view;
        }
        
        private void setRowView(View row, CharSequence label, CharSequence value, boolean isLastItem) {
            // Rows without their own label color use the sub-text color.
            setRowView(row, label, R.color.note_item_view_sub_text, value, isLastItem);
        }
        
        private void setRowView(View row, CharSequence label, int labelColor, CharSequence value, boolean isLastItem) {
            EventInternalHolder holder = (EventInternalHolder) row.getTag();
            holder.label.setText(label);
            holder.label.setTextColor(getContext().getResources().getColor(labelColor));
            
            // A row layout may lack a value view; a null value hides it with INVISIBLE, so the row
            // keeps its size.
            if (holder.value != null) {
                if (value != null) {
                    holder.value.setVisibility(View.VISIBLE);
                    holder.value.setText(value);
                } else {
                    holder.value.setVisibility(View.INVISIBLE);
                }
            }
            
            // The divider set at inflation is overridden here: it is shown on every row except the
            // last item.
            holder.divider.setVisibility(isLastItem ? View.GONE : View.VISIBLE);
        }
        
        /**
         * Runs once; afterwards the table holds 1 + 5 + 1 = 7 rows in insertion order.
         */
        private void init() {
            mViewEvents = (ViewGroup) mRootView.findViewById(R.id.note_item_event_container);
            mViewTable = (ViewGroup) mRootView.findViewById(R.id.note_item_event_table);
            
            mTitleView = initAndInsertRowView(mViewTable, true, true, false);
            
            for (int i = 0; i < mEventRows.length; i++) {
                mEventRows[i] = initAndInsertRowView(mViewTable, false, true, false);
            }
            
            mTailView = initAndInsertRowView(mViewTable, false, false, true);
            
            isInitialized = true;
        }
        
        /**
         * Only notes with entry 14 (survey filler) or 13 (meeting filler) show the table; others
         * hide it and keep the inflated rows for reuse. Drafts get no click listener, and the
         * listener is replaced on each update.
         */
        public void update(Note note) {
            if (note != null) {
                
                if (!isInitialized) {
                    init();
                }
                
                if (note.entry == 14) {
                    mViewEvents.setVisibility(View.VISIBLE);
                    if (!note.isDraft()) {
                        mViewEvents.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showSurveyDetails();
                            }
                        });
                    } else {
                        mViewEvents.setOnClickListener(null);
                    }
                    updateForSurvey(note);
                } else if (note.entry == 13) {
                    mViewEvents.setVisibility(View.VISIBLE);
                    if (!note.isDraft()) {
                        mViewEvents.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMeetingDetails();
                            }
                        });
                    } else {
                        mViewEvents.setOnClickListener(null);
                    }
                    updateForMeeting(note);
                } else { 
                    mViewEvents.setVisibility(View.GONE);
                }
            }
        }
        
        private void updateForSurvey(Note note) {
            mViewTable.setBackgroundResource(R.drawable.note_item_survey_bg);
            
            Context context = getContext();
            
            // Canceled takes precedence over expired; with neither, the title value is null and
            // hidden.
            String eventStatus = null;
            if (note.isEventCanceled()) {
                eventStatus = context.getString(R.string.note_item_event_canceled);
            } else if (note.isEventExpired()) {
                eventStatus = context.getString(R.string.note_item_event_expired);
            }
            
            setRowView(mTitleView, 
                    context.getString(R.string.survey_title), 
                    R.color.note_item_view_main_text, 
                    eventStatus, 
                    false);
            
            setRowView(mEventRows[0], 
                    context.getString(R.string.note_item_survey_label_deadline), 
                    note.getFormattedEventTime(), 
                    false);
            
            setRowView(mEventRows[1], 
                    context.getString(R.string.note_item_survey_label_question_count), 
                    String.valueOf(note.getSurveyQuestionCount()), 
                    false);
            
            Note.AnswerInfo answerInfo = note.getSurveyAnswerInfo();
            
            setRowView(mEventRows[2], 
                    context.getString(R.string.note_item_survey_label_user_total), 
                    String.valueOf(answerInfo.total), 
                    false);

            setRowView(mEventRows[3], 
                    context.getString(R.string.note_item_survey_label_user_answered), 
                    String.valueOf(answerInfo.answered), 
                    false);
            
            // For a draft this row ends the table, since the details tail is hidden.
            setRowView(mEventRows[4], 
                    context.getString(R.string.note_item_survey_label_user_unanswered), 
                    String.valueOf(answerInfo.unanswered), 
                    note.isDraft());
            
            // Non-draft surveys end with a details row in the theme color, which carries no value.
            if (!note.isDraft()) {
                setRowView(mTailView, 
                        context.getString(R.string.note_item_survey_label_show_details), 
                        R.color.common_theme_color, 
                        null, 
                        true);
                mTailView.setVisibility(View.VISIBLE);
            } else {
                mTailView.setVisibility(View.GONE);
            }
        }
        
        private void updateForMeeting(Note note) {
            mViewTable.setBackgroundResource(R.drawable.note_item_meeting_bg);
            
            Context context = getContext();
            
            String eventStatus = null;
            if (note.isEventCanceled()) {
                eventStatus = context.getString(R.string.note_item_event_canceled);
            } else if (note.isEventExpired()) {
                eventStatus = context.getString(R.string.note_item_event_expired);
            }
            
            setRowView(mTitleView, 
                    context.getString(R.string.meeting_title), 
                    R.color.note_item_view_main_text, 
                    eventStatus, 
                    false);
            
            setRowView(mEventRows[0], 
                    context.getString(R.string.note_item_meeting_label_date), 
                    note.getFormattedEventTime(), 
                    false);
            
            setRowView(mEventRows[1], 
                    context.getString(R.string.note_item_meeting_label_user_total), 
                    String.valueOf(note.getMeetingTotalCount()), 
                    false);
            
            setRowView(mEventRows[2], 
                    context.getString(R.string.note_item_meeting_label_accepted), 
                    String.valueOf(note.getMeetingAcceptorCount()), 
                    false);
            
            setRowView(mEventRows[3], 
                    context.getString(R.string.note_item_meeting_label_rejected), 
                    String.valueOf(note.getMeetingRejecterCount()), 
                    false);
            
            // Meetings never show the tail, so row 4 always ends the table.
            setRowView(mEventRows[4], 
                    context.getString(R.string.note_item_meeting_label_no_reply), 
                    String.valueOf(note.getMeetingUnrepliedCount()), 
                    true);
            
            mTailView.setVisibility(View.GONE);
        }
        
    } 
    
    public interface OnBtnCommentClickListener {
    	void onBtnCommentClick(Note note) ;
    }

    /**
     * Turns a short tap on the photo grid into opening the comment list.
     */
    private class GvOnTouchListener implements View.OnTouchListener {

        /**
         * Start point of the current touch; -1 until a DOWN has been seen.
         */
        private int x = -1;
        private int y = -1;
        
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = (int) event.getX();
                y = (int) event.getY();
                break;

            case MotionEvent.ACTION_UP:
                int newX = (int) event.getX();
                int newY = (int) event.getY();
                // A touch counts as a tap only after a DOWN and a move below 10 px on both axes:
                // down at (100, 50) and up at (106, 58) opens comments, while (100, 50) to (115,
                // 50) does not.
                if (x != -1 && y != -1 && 
                        Math.abs(x - newX) < 10 && Math.abs(y - newY) < 10) {
                    NoteItemView.this.showComments(false, false);
                }
                break;

            default:
                break;
            }

            // Passing the event to the view's own handling keeps the grid's scrolling and item
            // clicks working.
            return view.onTouchEvent(event);
        }
    }

	/**
	 * Returns true for every known item, including the back item, which does nothing else; unknown
	 * ids return false.
	 */
	@Override
	public boolean onMenuItemClick(PopupMenuDialog.MenuItem item) {
		switch (item.getItemId()) {
            case R.id.note_detail_menu_delete :
                deleteNote();
                break;
				
            case R.id.note_detail_menu_meeting_cancel :
                meetingCancelConfirm();
                break;
			
			case R.id.note_detail_menu_repost:
				enterRepostActivity();
				break;

            case R.id.note_detail_menu_share: {
                shareNote();
                break;
            }

			case R.id.note_detail_menu_shield:
				shieldNote();
				break;
				
            case R.id.note_detail_menu_survey_cancel:
                surveyCancelConfirm();
                break;

			case R.id.note_detail_menu_top:
				setTopNote();
				break;
			case R.id.note_detail_menu_fav:
				// Toggles against the stored favorite state at the moment of the tap.
				setNoteFavourite(!FavoriteDao.isFavorite(this.mNote.id));
				break;

			case R.id.note_detail_menu_cancel:
				break;
				
			default:
				return false;
		}
		return true;
	}
	
    private void shareNote(){
		final View popupView = mCtxActivity.getLayoutInflater().inflate(
				R.layout.main_share_popup_window, null);
		final GridView gridlayout = (GridView) popupView
				.findViewById(R.id.share_platform);
        // The image and label arrays run in parallel: index i of each forms share entry i, and the
        // tapped position is passed unchanged to ShareDataToPlatform, so their order decides what
        // each position means.
        int[] imageItem={ R.drawable.share_weixin_selector, R.drawable.share_weixincircle_selector,
        		R.drawable.share_qq_selector, R.drawable.share_qzone_selector };
        String stringItem[]={mCtxActivity.getString(R.string.share_weixin),mCtxActivity.getString(R.string.share_weixincircle),
        		mCtxActivity.getString(R.string.share_qq),mCtxActivity.getString(R.string.share_qzone),};
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < imageItem.length; i++) {
            HashMap<String, Object> map= new HashMap<String, Object>();
            map.put("ItemImage", imageItem[i]);
            map.put("ItemText", stringItem[i]);
            lstImageItem.add(map);
        }
        // SimpleAdapter copies ItemImage and ItemText of each map into the image and name views of
        // each share board item.
        SimpleAdapter simpleAdapter = new SimpleAdapter(mCtxActivity,
                lstImageItem, R.layout.umeng_socialize_shareboard_item,
                new String[]{"ItemImage","ItemText"}, new int[]{R.id.umeng_socialize_shareboard_image,R.id.umeng_socialize_shareboard_pltform_name});
        gridlayout.setAdapter(simpleAdapter);
        // A full-screen, focusable popup above this view.
        final PopupWindow popupWindow = new PopupWindow(popupView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.composer_button_animation);
		// The background drawable lets the popup react to outside touches and the back key.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		if (!popupWindow.isShowing()) {
			popupWindow.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
		gridlayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A new sharer is built for each tap with the bound note, and the popup closes once
			// sharing has started.
			ShareDataToPlatform sdp = new ShareDataToPlatform(mCtxActivity,
						mNote);
            sdp.shareNote(position, false);
			popupWindow.dismiss();
    }
		});
        Button cancelButton = (Button) popupView.findViewById(R.id.cancel_share);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
	}

	private void buildNoteContextMenu(PopupMenuDialog.DialogMenu noteMenu) {
        // Cleared first because the dialog's menu is reused. Items follow a fixed order: favorite,
        // shield, event cancel or repost, share, top, delete, back.
        noteMenu.clear();
        // Drafts get no favorite item; its label follows the stored favorite state.
        if (!mNote.isDraft()) {
            noteMenu.add(Menu.NONE, R.id.note_detail_menu_fav, Menu.NONE, 
                    FavoriteDao.isFavorite(mNote.id) 
                    ? R.string.note_favorite_remove : R.string.note_favorite_add);
        }
        Profile profile = ProfileDao.getCurrent();
        if (profile != null && profile.canShieldNote(mNote)) {
            noteMenu.add(Menu.NONE, R.id.note_detail_menu_shield, Menu.NONE, 
                    mNote.shielded ? R.string.note_detail_shield_cancel : R.string.note_detail_shield);
        }
        
        // Meeting and survey notes offer cancellation only when the profile may cancel them and
        // they are neither canceled nor expired, and they never offer repost.
        if (mNote.isMeetingNote()) {
            if (profile != null && profile.canCancelMeetingOrSurveyNote(mNote) && 
                    !mNote.isEventCanceled() && !mNote.isEventExpired()) {
                noteMenu.add(Menu.NONE, R.id.note_detail_menu_meeting_cancel, Menu.NONE, R.string.meeting_cancelled_menu);
            }
        } else if (mNote.isSurveyNote()) {
            if (profile != null && profile.canCancelMeetingOrSurveyNote(mNote) && 
                    !mNote.isEventCanceled() && !mNote.isEventExpired()) {
                noteMenu.add(Menu.NONE, R.id.note_detail_menu_survey_cancel, Menu.NONE, R.string.survey_cancel_menu);
            }
        } else {
            if (profile != null && profile.canRepostNote(mNote)) {
                noteMenu.add(Menu.NONE, R.id.note_detail_menu_repost, Menu.NONE, R.string.note_repost);
            }
        }
        if (mNote.canShareNote()){
            noteMenu.add(Menu.NONE, R.id.note_detail_menu_share, Menu.NONE, R.string.common_share);
        }
        if(profile != null && profile.canTopNote(mNote)) {
            noteMenu.add(Menu.NONE, R.id.note_detail_menu_top, Menu.NONE, 
                    mNote.isOnTopNote() ? R.string.note_cancel_top_title : R.string.note_top_title);
        }
        if (profile != null && profile.canDeleteNote(mNote)) {
            noteMenu.add(Menu.NONE, R.id.note_detail_menu_delete, Menu.NONE, R.string.common_delete);
        }
        // The back item is added only when some other item exists, so an empty menu stays empty.
        if (noteMenu.size() > 0) {
            noteMenu.add(Menu.NONE, R.id.note_detail_menu_cancel, Menu.NONE, R.string.common_back);
        }
    }
	
	private void showToast(String msgText) {
		Toast toast = Toast.makeText(getContext(), msgText, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	private void setNoteFavourite(final boolean toSet) {
		// Captured so the listener gets the note the request was made for, even if the view is
		// bound to another note before the request finishes.
		final Note faveNote = mNote;
		// When the note is already in the requested state, no request is sent and only the success
		// toast is shown.
		if (toSet != FavoriteDao.isFavorite(mNote.id)) {
			FavoriteProtocol protocol = FavoriteProtocol.getFavoriteProtocol(mNote.id, toSet);
			// The progress bar is started after the task so it can be tied to it, and the
			// completion closes it before looking at the code.
			TaskUtil.TaskThread t = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
				@Override
				public void onComplete(int resultCode, XddException e) {
					mCtxActivity.closeProgressBar();
					if (resultCode == 0) {
						showToast(mCtxActivity.getString(toSet 
								? R.string.note_favorite_add_done : R.string.note_favorite_remove_done));
						if (mFavoriteListener != null) {
							mFavoriteListener.onNoteFavoriteSet(faveNote, toSet);
						}
					} else if (resultCode == 404) {
						// Code 404 means the note is gone, so it is announced as deleted; code
						// 50000 ends without any message.
						notifyNoteDelete();
					} else if (resultCode != 50000) {
						showToast(mCtxActivity.getString(toSet 
								? R.string.note_favorite_add_failed : R.string.note_favorite_remove_failed));
						mCtxActivity.onException(resultCode, e, -1);
					}
				}
			});
			mCtxActivity.startProgressBar(R.string.common_processing, t, true);
		} else {
			showToast(mCtxActivity.getString(
					toSet ? R.string.note_favorite_add_done : R.string.note_favorite_remove_done));
		}
	}
	
	private void setTopNote() {
		
		// The combined id is taken before the request from the local createAt, so after success it
		// can be sent next to the one built from the reloaded note.
		final String oldCombinId = MiscUtils.getCombinId(mNote.createAt.getTimeInMillis(), mNote.id);
		
		// Sends the current top state of the note to the protocol.
		NoteOperationProtocol protocol = NoteOperationProtocol.getNoteOnTopProtocol(mNote.id, mNote.isOnTopNote());
		
		TaskUtil.TaskThread t = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int resultCode, XddException e) {
				mCtxActivity.closeProgressBar();
				if (resultCode == 0) {
					
					Note newNote = NoteDao.getNoteByID(mNote.id);
					String combinId = MiscUtils.getCombinId(newNote.createAt.getTimeInMillis(), mNote.id);
					Map<String, String> notes = new HashMap<String, String>();
					notes.put("id", mNote.id);
					notes.put("combinId", combinId);
					notes.put("oldId", mNote.id);
					notes.put("oldCombinId", oldCombinId);
					// Broadcasts the note id as both id and oldId, together with the combined ids
					// from before and after the change.
					NotesUpdater.notifyNoteOnTopReplaced(notes, mCtxActivity);
					
				} else if (resultCode == 20028) {
					// Specific codes get their own toasts; only the fallback branch also reaches
					// the activity's exception handler.
					showToast(getResources().getString(R.string.note_top_exceed));
				} else if (resultCode == 403) {
					showToast(getResources().getString(R.string.note_top_permission_denied));
				} else if (resultCode == 404){
					showToast(getResources().getString(R.string.note_top_not_found));
					notifyNoteDelete();
				} else {
				    showToast(getResources().getString(R.string.note_top_failed));
					mCtxActivity.onException(resultCode, e, -1);
				}
			}
		});
		
		mCtxActivity.startProgressBar(R.string.common_processing, t, true);
	}
	
	private void enterRepostActivity() {
		Intent it = new Intent(mCtxActivity, RepostActivity.class);
		it.putExtra("com.brinotro.xdddev.yuan.String", mNote.id);
		// Passes only the title, without a title picture.
		mCtxActivity.startActivityWithTitle(it, mCtxActivity.curTitle);
	}

	private void deleteNote() {
		SubmitNoteProtocol protocol = SubmitNoteProtocol.deleteNote(mNote.id);
		XThread t=TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, XddException e) {
                mCtxActivity.closeProgressBar();
                // Success and 404 both announce the deletion, because in either case the note no
                // longer exists on the server.
                if (resultCode == 0) {
                	notifyNoteDelete();
                } else if (resultCode == 404) {
                	notifyNoteDelete();
                } else if (resultCode != 50000) {
                	mCtxActivity.onException(resultCode, e, -1);
                }
            }
        });
        mCtxActivity.startProgressBar(R.string.delete_note_process, t, true);
	}

	private void notifyNoteDelete() {
     	// The deletion key is the combined id of the real creation time and the note id.
     	String id = MiscUtils.getCombinId(mNote.getRealCreateAtTime().getTimeInMillis(), mNote.id);
      	NotesUpdater.notifyNoteDeleted(id, getContext());
	}
	
	private void shieldNote() {
		// The state from before the request picks the success or failure wording; the request
		// itself sends the current state.
		final boolean isShielded = mNote.shielded;
		TaskUtil.TaskThread t = TaskUtil.executeProtocol(NoteOperationProtocol.getShieldProtocol(mNote.id, mNote.shielded), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, XddException e) {
                mCtxActivity.closeProgressBar();
                if (resultCode == 0) {
                	showToast(mCtxActivity.getString(isShielded 
                			? R.string.note_detail_shield_cancel_success : R.string.note_detail_shield_success));
                	// After success the note is reloaded and only the shield flag redrawn.
                	refreshNoteShield();
                } else if (resultCode == 403) {
                	showToast(mCtxActivity.getString(isShielded
                			? R.string.note_detail_shield_cancel_failed_forbidden : R.string.note_detail_shield_failed_forbidden));
                } else if (resultCode == 400) {
                	showToast(mCtxActivity.getString(isShielded
                			? R.string.note_detail_shield_cancel_failed : R.string.note_detail_shield_failed));
                } else if (resultCode == 404) {
                    showToast(mCtxActivity.getString(R.string.note_detail_note_not_exist));
                	notifyNoteDelete();
                } else if (resultCode != 50000) {
                	mCtxActivity.onException(resultCode, e, -1);
                }
            }
        });
		mCtxActivity.startProgressBar(R.string.common_processing, t, true);
	}
	/**
	 * Runs without a progress bar: success reloads the note and refills the event table, 404
	 * announces deletion, and any other code goes to the activity.
	 */
	private void sendMeetingCancelRequest(){
		TaskUtil.ProtocolCompletion completion = new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int resultCode, XddException e) {

				if (resultCode == 0) {
					refreshNoteSurveyAndMeeting();
				} else if (resultCode == 404) {
					notifyNoteDelete();
				} else {
					mCtxActivity.onException(resultCode, e, -1);
				}
			}
		};

		TaskUtil.executeProtocol(NoteOperationProtocol
				.cancelNoteEventMeeting(mNote.id), completion);

	}
	/**
	 * Asks for confirmation first; only the OK button sends the cancel request, and the cancel
	 * button just closes the dialog.
	 */
	private void meetingCancelConfirm() {
		new AlertDialog.Builder(getContext())
				.setMessage(R.string.meeting_cancelled_confirm)
				.setPositiveButton(getResources().getString(R.string.common_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								sendMeetingCancelRequest();
							}
						})
				.setNegativeButton(
						getResources().getText(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}
	/**
	 * Same flow as the meeting cancel, with the survey cancel protocol.
	 */
	private void sendSurveyCancelRequest(){

		TaskUtil.ProtocolCompletion completion = new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int resultCode, XddException e) {

				if (resultCode == 0) {
					refreshNoteSurveyAndMeeting();
				} else if (resultCode == 404) {
					notifyNoteDelete();
				} else {
					mCtxActivity.onException(resultCode, e, -1);
				}
			}
		};

		TaskUtil.executeProtocol(NoteOperationProtocol
				.cancelNoteEventSurvey(mNote.id), completion);
	}
	/**
	 * Asks for confirmation first; only the OK button sends the survey cancel request.
	 */
	private void surveyCancelConfirm() {
		new AlertDialog.Builder(getContext())
				.setMessage(
						getContext().getString(
								R.string.survey_cancel_alert_msg))
				.setPositiveButton(getResources().getString(R.string.common_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								sendSurveyCancelRequest();
							}
						})
				.setNegativeButton(
						getResources().getText(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}
}
