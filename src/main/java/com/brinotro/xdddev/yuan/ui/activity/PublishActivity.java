/*
 * Lets a profile with classes in charge write a post, attach text, images, one video or a recorded
 * voice clip, choose its audience, and store it as a draft note that the app's publish service
 * then picks up. Intent extras read in onCreate set the starting kind: a plain post, a meeting
 * with an event time, or a survey with a deadline, a class scope and two to four named options.
 * The enter*PostState methods switch the visible option rows between those kinds. Child screens
 * started for a result return images, videos, places, ranges and survey settings to
 * onActivityResult, which writes them into shared fields such as mSelectedImages, mRangeType,
 * mRangeIds and mRangeClass. Any change that affects whether posting is allowed ends in
 * syncPublishButton. Pressing the title bar's right button runs PublishTask through TaskUtil,
 * which builds a Note from those fields, writes it and its store entries in one database
 * transaction, and broadcasts the new draft.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ActivityDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.NoteDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.dao.StoreMgr;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ActivityEntity;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.ImageEntry;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.entity.PointsOfInterest;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.publish_expression.Publish;
import com.brinotro.xdddev.yuan.publish_expression.PublishExpression;
import com.brinotro.xdddev.yuan.system.AudioManager;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.system.XUtilsImageLoader;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.activity.bases.MagicMenuBaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionTextWatcher;
import com.brinotro.xdddev.yuan.ui.widget.KTextView;
import com.brinotro.xdddev.yuan.ui.widget.LinearLayoutResizeListener;
import com.brinotro.xdddev.yuan.util.DateUtil;
import com.brinotro.xdddev.yuan.util.LogUtils;
import com.brinotro.xdddev.yuan.util.MiscUtils;
import com.brinotro.xdddev.yuan.util.StorageUtil;
import com.brinotro.xdddev.yuan.util.StringUtil;
import com.brinotro.xdddev.yuan.util.SystemUtil;
import com.brinotro.xdddev.yuan.util.UmengAnalyticsUtil;
import com.brinotro.xdddev.yuan.util.VideoUtil;
import com.brinotro.xdddev.yuan.util.ViewUtils;
import com.brinotro.xdddev.yuan.views.DateTimePickerDialogUtil;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PublishActivity extends MagicMenuBaseActivity implements Publish, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener, MediaRecorder.OnInfoListener,
		LinearLayoutResizeListener.ParamsChangedListener
{
	/**
	 * Input modes held in inputState. STATE_TEXT shows the editor. STATE_VOICE_RECORD shows the
	 * record button. STATE_VOICE_RECORDING is set by recordStart only after the recorder has
	 * started, and setRecordStopUI or setRecordFailUI return it to STATE_VOICE_RECORD.
	 */
	public static final int STATE_TEXT = 0;
	public static final int STATE_VOICE_RECORD = 1;
	public static final int STATE_VOICE_RECORDING = 2;
	public static final int STATE_VOICE_RECORDED = 3;

	/**
	 * TO_CO_WORKER is the 'to' value getNoteRange sends for the all-teachers range; every other
	 * range sends 1. TYPE_NOTE is the kind handed to PublishExpression.
	 */
	public static final int TO_CO_WORKER = 2;
	public static final int TYPE_COMMENT = 1;
	public static final int TYPE_NOTE = 0;

	private static final int CAMERA_ALL = 0;
	private static final int CAMERA_PHOTO_ONLY = 1;
	private static final int CAMERA_VIDEO_ONLY = 2;

	/**
	 * Media kind fixed at launch by clickSingleNote: 2 when a video came in, 1 when images came
	 * in, 0 otherwise. setupToolbar hides the picture button for 2 and the video button for 1, and
	 * chooseImage derives its camera flag from this value.
	 */
	private int mPublishType;

	/**
	 * RANGE_NONE means no audience has been chosen. Outside surveys, isPublishEnabled returns
	 * false for it, and getNoteRange throws if it is ever reached.
	 */
	private static final int RANGE_NONE = 0;
	public static final int RANGE_TYPE_ALL_IN_SCHOOL = 1; // 向全校发布动态
	public static final int RANGE_TYPE_ALL_TEACHERS = 2; // 向全校教职工发布动态
	public static final int RANGE_TYPE_ALL_IN_CLASS = 3; // 向全班发布动态 teacher－>all
															// students or school
															// master -> all
															// students in a
															// class
	public static final int RANGE_TYPE_SPEC_STUDENTS = 4; // 向全班的特定学生发布动态
	/**
	 * SPEC_CLASS only lasts until the next redraw: setPublishRange turns it into ALL_IN_CLASS once
	 * mRangeClass is known. The range row's click sets it before opening the chooser, so
	 * onActivityResult reads the first returned id as a class.
	 */
	public static final int RANGE_TYPE_SPEC_CLASS = 5;
	public static final int RANGE_TYPE_CLASS_WITH_STUDENT = 6;

	public static final String TAG = PublishActivity.class.getSimpleName();
	/**
	 * 2dp converted to pixels once from the application's display metrics. It is used only in the
	 * thumbnail height sum in updateMessageViewLocation.
	 */
	private static int GridViewVerticalSpacing = (int) TypedValue
			.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, XddApp.context
					.getResources().getDisplayMetrics());

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState. Each value must be
	 * written and read under the same key, or that piece of state is lost when the activity is
	 * recreated.
	 */
	private static final String SAVED_BUNDLE_KEY_PUBLISH_TYPE = "com.brinotro.xdd.publish_activity.bundles.publish_type";
	private static final String SAVED_BUNDLE_KEY_NOTE_ENTRY = "com.brinotro.xdd.publish_activity.bundles.note_entry";
	private static final String SAVED_BUNDLE_KEY_IS_VIDEO = "com.brinotro.xdd.publish_activity.bundles.is_video";
	private static final String SAVED_BUNDLE_KEY_INPUT_STATE = "com.brinotro.xdd.publish_activity.bundles.input_state";
	private static final String SAVED_BUNDLE_KEY_RANGE_TYPE = "com.brinotro.xdd.publish_activity.bundles.range_type";
	private static final String SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST = "com.brinotro.xdd.publish_activity.bundles.range_student_id_list";
	private static final String SAVED_BUNDLE_KEY_RANGE_MAP = "com.brinotro.xdd.publish_activity.bundles.range_map";
	private static final String SAVED_BUNDLE_KEY_RANGE_CLASS_ID = "com.brinotro.xdd.publish_activity.bundles.range_class_id";
	private static final String SAVED_BUNDLE_KEY_LOCATION_POI = "com.brinotro.xdd.publish_activity.bundles.location_poi";
	private static final String SAVED_BUNDLE_KEY_VIDEO_PATH = "com.brinotro.xdd.publish_activity.bundles.video_path";
	private static final String SAVED_BUNDLE_KEY_RECORD_PATH = "com.brinotro.xdd.publish_activity.bundles.record_path";
	private static final String SAVED_BUNDLE_KEY_RECORD_TIME = "com.brinotro.xdd.publish_activity.bundles.record_time";
	private static final String SAVED_BUNDLE_KEY_IMAGES = "com.brinotro.xdd.publish_activity.bundles.images";
	private static final String SAVED_BUNDLE_KEY_IS_MEETING = "com.brinotro.xdd.publish_activity.bundles.is_meeting";
	private static final String SAVED_BUNDLE_KEY_MEETING_TIME = "com.brinotro.xdd.publish_activity.bundles.meeting_time";
	private static final String SAVED_BUNDLE_KEY_IS_SURVEY = "com.brinotro.xdd.publish_activity.bundles.is_survey";
	private static final String SAVED_BUNDLE_KEY_SURVEY_TIME = "com.brinotro.xdd.publish_activity.bundles.survey_time";
	private static final String SAVED_BUNDLE_KEY_SURVEY_CLASS_USER_ID_LIST = "com.brinotro.xdd.publish_activity.bundles.survey_class_user_id_list";
	private static final String SAVED_BUNDLE_KEY_SURVEY_CLASS_SELECT_ALL = "com.brinotro.xdd.publish_activity.bundles.survey_class_select_all";
	private static final String SAVED_BUNDLE_KEY_SURVEY_OPTION_COUNT = "com.brinotro.xdd.publish_activity.bundles.survey_option_count";
	private static final String SAVED_BUNDLE_KEY_SURVEY_OPTION_NAME_LIST = "com.brinotro.xdd.publish_activity.bundles.survey_option_name_list";

	/**
	 * Root view. Its onMeasure infers whether the soft keyboard is shown, and
	 * updateMessageViewLocation reuses its last measure specs to force a re-measure.
	 */
	private ListenSoftKeyBoardLayout publishLayout;

	/**
	 * Entry code from the launching intent's Type extra. It chooses the hint and the title. It
	 * tells clickSingleNote what to read: 3 a place, 1 media, 13 meeting, 14 survey. It is also
	 * the base entry of the stored note. 200 opens voice mode and is replaced by 6 on the first
	 * onResume.
	 */
	private int mEntry;
	private PointsOfInterest mPoi;// "你在哪里"对象
	private List<String> withPeople;// ｛与谁做｝的人列表
	/**
	 * Current STATE_* input mode. It starts at STATE_TEXT (0) and is saved and restored with the
	 * instance state.
	 */
	private int inputState;
	/**
	 * Holds the option rows (location, range, SMS, meeting time, comment switch). It is hidden
	 * while the keyboard or the emoji panel is up and shown again otherwise.
	 */
	private LinearLayout containerLayout;// publish options container: location, range etc.
	private RelativeLayout voiceContent;
	private ImageView expressionButton;// 表情
	private PublishExpression publishExpression;
	private ImageView cameraButton;
	private ImageView pictureButton;
	private ImageView videoButton;
	private ImageView voiceOrTextInput;
	private Button toRecord;
	private ImageView voiceSrc;
	private TextView recordTimeTv;
	private ImageView voiceRotator;// 录音时转动的语音icon
	private Animation voiceAnimation;// 声音按钮在录制时转动的动画效果

	private RelativeLayout voiceLayout;
	/**
	 * Flips on each release of the record button: false means the next release starts recording,
	 * true means it stops it. recorderStop sets it back to false.
	 */
	boolean istwo = false;
	private MediaRecorder mRecorder;
	private MediaPlayer mediaPlayer;

	/**
	 * Attached images in display order. The pickers open only while it holds fewer than nine. A
	 * chosen video clears it, and a picker or filter result replaces it wholesale.
	 */
	private List<ImageEntry> mSelectedImages = new ArrayList<ImageEntry>();
	private GridView mImageGridView;
	private ImageThumbAdapter mThumbAdapter;
	private ImageView mVideoThumbnail;
	private View mPicSeparator;
	private View mVideoViewContainer;

	/**
	 * 范围标记，{@link #RANGE_TYPE_ALL_IN_SCHOOL}表示全校，
	 * {@link #RANGE_TYPE_SPEC_CLASS}表示指定班级，
	 * {@link #RANGE_TYPE_SPEC_STUDENTS}表示具体的学生。取值为{@link #RANGE_NONE}时表示未指定范围*/
	private int mRangeType;
	/**
	 * 当{@link #mRangeType}取值为{@link #RANGE_TYPE_ALL_IN_SCHOOL}时，该列表保存所有与之对应的id；
	 * 当{@link #mRangeType}取值为{@link #RANGE_TYPE_ALL_TEACHERS}时，该列表保存所有与之对应的id；
	 * 当{@link #mRangeType}取值为{@link #RANGE_TYPE_SPEC_STUDENTS}时，该列表保存所有与之对应的id；
	 * */
	private ArrayList<String> mRangeIds = new ArrayList<String>();
	/**
	 * Class chosen by a profile that cannot post school-wide. getNoteRange uses its userId as
	 * xrep, and the range row shows its name with an @ prefix. Only its id is saved; restore
	 * reloads it through ClassDao.
	 */
	private ClassEntity mRangeClass;
	/**
	 * Range type in force before the range row forced SPEC_CLASS. onActivityResult restores it
	 * when request 15 is cancelled and then resets it to -1, which means nothing is pending.
	 */
	private int mRangeTypeBeforeChoose = -1;

	/**
	 * Place name and coordinates copied from the chosen PointsOfInterest by updateLocation and
	 * passed to the note. They stay null and 0.0 until a place is chosen.
	 */
	private String atName = null;
	private float latitude = (float) 0.0;
	private float longitude = (float) 0.0;
	/**
	 * Keyboard state as inferred by ListenSoftKeyBoardLayout.onMeasure. Each flip calls
	 * keyboardStateChanged once.
	 */
	private boolean isShowKeyboard = false;
	/**
	 * Set when PublishTask starts and cleared in onPublishDone. Further taps on the post button
	 * are ignored while it is set.
	 */
	private boolean isPublishing = false;
	/**
	 * Path of the last recording. A non-null path together with mRecordTime > 0 means a clip
	 * exists to play back or post as voice.
	 */
	private String recordTempPath;
	/**
	 * Whole seconds recorded. RecordingTimeUpdateTask raises it once per second, and
	 * setRecordFailUI resets it to 0.
	 */
	private int mRecordTime = 0;
	/**
	 * True while recording. The rotator animation clears itself at its next repeat once this turns
	 * false.
	 */
	private boolean isRecoding = false;
	private String mVideoPath = null;
	/**
	 * True when the attachment is a video. Video and images are exclusive: picking one clears the
	 * other in onActivityResult.
	 */
	private boolean isVideo = false;

	/**
	 * SMS mode labels indexed to match setSmsModeDialog: mode 0 shows entry 0, mode 1 shows entry
	 * 2, and mode 2 shows entry 1.
	 */
	private final String[] smsModeStrings = XddApp.context.getResources()
			.getStringArray(R.array.publish_sms_mode_array);

	/**
	 * Characters left for the body once the sender prefix is counted. initEditNoteContent sets it
	 * to smsUtf16Length minus the length of name + ": ". For example, a limit of 70 and a
	 * four-character name leave 70 - 6 = 64.
	 */
	private int maxSmsLength;
	private EditText messageView;
	private LinearLayout publishEdit;
	/** 短信= 1, 桌面信息 = 0, 家长系统 = 2 */
	private int mSmsNotiType = -1;
	private View mLocationView;
	private TextView mLocationText;
	private View mMasterRangeContainer;
	private ImageView masterRangeAllMarker;
	private TextView masterRangeAllLabel;
	private ImageView masterRangeTeacherMarker;
	private TextView masterRangeTeacherLabel;
	/**
	 * Null unless the range chooser returned a map. The two school-wide buttons clear it, and
	 * enterNormalPostState can rebuild it from survey classes.
	 */
	private Map<String, List<String>> mMasterRangeMap; // <ClassId, List<UserId>>
	private View mRangeTargetContainer;
	private View mRangeContainer;
	private TextView mTextRangeLabel;
	private TextView mTextRangeName;
	private TextView mTextTargetLabel;
	private TextView mTextTargetName;
	private View mSMSView;
	private TextView mSMSText;

	/**
	 * Current profile, read once in onCreate. Its permission methods (canPublishWholeScopeNote,
	 * canPublishSchoolNote, canPublishGradeNote, isSmsEnabled) decide which rows and choices
	 * appear.
	 */
	private Profile myProfile;
	/**
	 * Fires RecordingTimeUpdateTask every second while recording. It is cancelled on stop, failure
	 * and destroy.
	 */
	private Timer mRecordTimer;
	/**
	 * The enter*PostState methods keep at most one of isMeeting and isSurvey true.
	 * mMeetingTimeString keeps the picked time so it can be shown again after a switch or a
	 * restore.
	 */
	private boolean isMeeting = false;
	private String mMeetingTimeString;
	private KTextView mMeetingTimeTextView;
	private View mMeetingTimeViewContainer;
	private boolean isSurvey = false;
	private String mSurveyTimeString;
	private KTextView mSurveyTimeTextView;
	private View mSurveyTimeViewContainer;
	private View mSurveyViewContainer;
	private TextView mSurveyScopeTextView;
	private View mSurveyScopeViewContainer;
	/**
	 * Number of survey options, 2 to 4, as offered by chooseSurveyOptionCount. It decides which
	 * option rows show, how many names must be filled, and how many are posted.
	 */
	private int mSurveyOptionCount = 2;
	private TextView mSurveyOptionCountTextView;
	private View mSurveyOptionCountViewContainer;
	private TextView mSurveyOptionOneTextView;
	private View mSurveyOptionOneViewContainer;
	private TextView mSurveyOptionTwoTextView;
	private View mSurveyOptionTwoViewContainer;
	private TextView mSurveyOptionThreeTextView;
	private View mSurveyOptionThreeViewContainer;
	private TextView mSurveyOptionFourTextView;
	private View mSurveyOptionFourViewContainer;
	/**
	 * Class user ids chosen as survey scope. An empty list with isSurveySelectAll true means the
	 * whole scope.
	 */
	private ArrayList<String> mSurveyClassUserIds = new ArrayList<String>();
	/**
	 * Four slots, one per option row, filled with empty strings by initSurveyUI. Slots beyond
	 * mSurveyOptionCount keep their text but are not checked or posted.
	 */
	private ArrayList<String> mSurveyOptionNames = new ArrayList<String>();
	private boolean isSurveySelectAll = false;
	private static final int SURVEY_OPTION_MIN = 2;
	private static final int SURVEY_OPTION_MAX = 4;
	private static final int REQUEST_CODE = 1;
	private static final int REQUEST_LOCATION_CODE = 2;
	/**
	 * Checked by default, and its state becomes the note's isCommentEnabled. The row shows only
	 * when canDisableComment() is true, so other profiles always post with comments enabled.
	 */
	private CheckBox mMasterCommentSwitchCheckBox;
	private View mMasterCommentSwitchContainer;

	/**
	 * Enter passes messageView to the inherited insertEndOfLine and is not given to the default
	 * key handling. All other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_ENTER)
		{
			insertEndOfLine(messageView);
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Pixel sizes used by updateMessageViewLocation: one thumbnail row is 45dp, the editor's
	 * minimum height is 110dp, and the fixed extra padding is 19dp.
	 */
	private final int ImageRowHeight = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 45, XddApp.context.getResources()
					.getDisplayMetrics());
	private final int PublishEditMinHeight = (int) TypedValue
			.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, XddApp.context
					.getResources().getDisplayMetrics());
	private final int PublishEditHeightExtra = (int) TypedValue
			.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 19, XddApp.context
					.getResources().getDisplayMetrics());

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// RGBA_8888 gives the window a full-colour format before any content is set.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// The root is a ListenSoftKeyBoardLayout, so keyboard changes can be inferred from measure
		// passes.
		publishLayout = new ListenSoftKeyBoardLayout(this, null);
		setContentView(publishLayout);
		// Stops here when the base class reported that it could not set up its views.
		if (mInitViewFail)
		{
			return;
		}

		// Only a profile with classes in charge may post. Without one the screen closes before any
		// UI is wired.
		myProfile = ProfileDao.getCurrent();
		if (myProfile == null || !myProfile.hasChargeOf())
		{
			finish();
		}
		else
		{
			// Order matters. clickSingleNote sets mEntry, the media fields and the meeting or
			// survey flag that setTitleBar and the hint read. setTitleBar creates mTitleActionBar,
			// which syncPublishButton needs during initPublishUI. initSurveyUI must find its views
			// before isPublishEnabled reads mSurveyTimeTextView.
			clickSingleNote();
			setTitleBar();
			initSurveyUI();
			initPublishUI();
			// entry 200 opens directly in voice recording mode
			int sm = (inputState == STATE_TEXT && mEntry != 200) ?
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE :
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
			// ADJUST_RESIZE makes the window shrink for the keyboard. That shrink is what
			// ListenSoftKeyBoardLayout.onMeasure compares against its baseline.
			getWindow().setSoftInputMode(sm
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}

	private void initEditNoteContent()
	{
		// Finds the editor area, loads the user's icon, sets the SMS character budget and wires
		// the text, voice, video and photo sections.
		publishEdit = (LinearLayout) findViewById(R.id.ll_publish_edit);
		ImageView userIcon = (ImageView) findViewById(R.id.user_icon);
		ImageLoader.loadUserIcon(userIcon, PublishActivity.this, myProfile);

		remainCount = (TextView) findViewById(R.id.publish_remain_count);
		String headerStr = new String(myProfile.name + ": ");
		// maxSmsLength is set before initPublicEditMessage attaches the text watcher that reads
		// it.
		maxSmsLength = myProfile.smsUtf16Length - headerStr.length();

		initPublicEditMessage();
		LinearLayout ll_edit = (LinearLayout) findViewById(R.id.ll_edit);
		// Taps around the editor bring up the keyboard only in text mode. In voice modes they do
		// nothing.
		ll_edit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (inputState == STATE_TEXT)
				{
					showSubmitAttach(true);
				}
			}
		});

		// These sections are only wired here. onResume fills them from the current fields through
		// updateVideo or updateImages.
		initPublicVoice();
		initPublicVideo();
		initPublicPhoto();
	}

	/**
	 * Sets up the text editor: its hint, keyboard-on-tap behaviour, touch handling and the watcher
	 * that refreshes the counter and the post button.
	 */
	private void initPublicEditMessage()
	{
		messageView = (EditText) findViewById(R.id.note_edit);
		messageView.setHint(getHintString());
		messageView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showSubmitAttach(true);
			}
		});
		// While a finger is down on the editor, a scrolling parent may not take the gesture, so
		// the editor can scroll its own text. The hold is released on ACTION_UP. Returning false
		// lets the EditText handle the touch as usual.
		messageView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				v.getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK)
				{
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}
				return false;
			}
		});
		// EmotionTextWatcher wraps InputTextChangeWatcher, which refreshes the SMS counter and the
		// post button after each edit.
		messageView.addTextChangedListener(new EmotionTextWatcher(messageView,
				new InputTextChangeWatcher()));
	}

	/**
	 * Wires the voice preview box, which plays back the recorded clip.
	 */
	private void initPublicVoice()
	{
		voiceContent = (RelativeLayout) findViewById(R.id.voice_content);
		voiceContent.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Playback needs a finished recording. An existing player toggles between pause
				// and resume; otherwise recorderPlay creates a new player from recordTempPath.
				if (recordTempPath != null && mRecordTime != 0)
				{
					if (mediaPlayer != null)
					{
						if (mediaPlayer.isPlaying())
						{
							mediaPlayer.pause();
							voiceSrc.setImageResource(R.drawable.voice_play_bt);
						}
						else
						{
							mediaPlayer.start();
							recorderPlayUI();
						}
					}
					else
					{
						recorderPlay();
					}
				}
			}
		});

		voiceSrc = (ImageView) findViewById(R.id.voice_src);
		recordTimeTv = (TextView) findViewById(R.id.voice_time);
	}

	/**
	 * Wires the video preview, which opens AfterCameraActivity for the current clip.
	 */
	private void initPublicVideo()
	{
		mVideoViewContainer = findViewById(R.id.publish_video_preview_container);
		mVideoThumbnail = (ImageView) findViewById(R.id.publish_video_preview);
		mVideoThumbnail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(PublishActivity.this,
						AfterCameraActivity.class);
				// Only a video preview opens the viewer. Request 16 reports back whether the clip
				// was deleted.
				if (isVideo)
				{
					intent.putExtra("com.brinotro.xdddev.yuan.String", mVideoPath);
					intent.putExtra("com.brinotro.xdddev.yuan.Type", 2);
					intent.putExtra("com.brinotro.xdddev.yuan.flag", true);
					PublishActivity.this.startActivityForResult(intent, 16);
				}
			}
		});
	}

	/**
	 * Wires the thumbnail grid, backed by ImageThumbAdapter over mSelectedImages.
	 */
	private void initPublicPhoto()
	{
		mImageGridView = (GridView) findViewById(R.id.publish_image_grid);
		mThumbAdapter = new ImageThumbAdapter();
		mImageGridView.setAdapter(mThumbAdapter);
		mImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Positions run from 0 to size, where position size is the trailing add cell. The
				// add cell opens the picker. A photo opens FilterImageActivity at that index with
				// the whole list as JSON, and the result returns under request 25.
				if (position < 0 || position > mSelectedImages.size())
				{
					return;
				}
				if (position == mSelectedImages.size())
				{
					startImageSelectActivity();
				}
				else
				{
					Intent intent = new Intent(PublishActivity.this,
							FilterImageActivity.class);
					if (mSelectedImages.size() > 0)
					{
						ArrayList<String> filterStringArray = new ArrayList<String>();
						for (ImageEntry i : mSelectedImages)
						{
							filterStringArray.add(i.toJson());
						}
						intent.putStringArrayListExtra(
								"com.brinotro.xdd.filter_image_list",
								filterStringArray);
						intent.putExtra("com.brinotro.xdddev.yuan.Int", position);
						startActivityForResult(intent, 25);
					}
				}
			}
		});
		mPicSeparator = findViewById(R.id.publish_pic_separator);
	}

	/**
	 * Takes the top of the window's visible display frame as the status bar height.
	 */
	private int getStatusBarHeight()
	{
		Rect rectangle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		return rectangle.top;
	}

	/**
	 * Root layout that inflates the publish screen into itself. It infers the keyboard state by
	 * comparing each measured height with a baseline height taken without the keyboard.
	 */
	private class ListenSoftKeyBoardLayout extends LinearLayout
	{
		/**
		 * Baseline height without the keyboard. It is captured on the first non-zero measure, and
		 * again while it still equals the full screen height.
		 */
		private int layoutHeight;
		/**
		 * Last specs received. updateMessageViewLocation re-measures with the same constraints.
		 */
		public int measureSpecW = 0;
		public int measureSpecH = 0;
		private int screenHeight = getResources().getDisplayMetrics().heightPixels;

		public ListenSoftKeyBoardLayout(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mInflater.inflate(R.layout.publish_activity, this);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			measureSpecW = widthMeasureSpec;
			measureSpecH = heightMeasureSpec;
			int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
			if (measuredHeight != 0)
			{
				if (layoutHeight == 0 || layoutHeight == screenHeight)
				{
					// Baseline = measured height minus the status bar and, above API level 10,
					// minus the navigation bar. For example, 1920 measured with a 72 status bar
					// and a 144 navigation bar gives 1704.
					layoutHeight = measuredHeight - getStatusBarHeight();
					if (SystemUtil.getAPILevel() > 10)
					{
						layoutHeight -= ViewUtils.getNavigationBarHeight();
					}

				}
			}

			// A measured height below the baseline means the window shrank for the keyboard. With
			// a 1704 baseline, a measure of 1000 marks it shown, and a later measure of 1704 or
			// more marks it hidden. Each flip is reported once.
			if (layoutHeight > measuredHeight && !isShowKeyboard)
			{
				isShowKeyboard = true;

				keyboardStateChanged(isShowKeyboard);
				LogUtils.d(TAG, "Keyboard is shown");
			}
			else if (isShowKeyboard && layoutHeight <= measuredHeight)
			{
				isShowKeyboard = false;
				keyboardStateChanged(isShowKeyboard);
				LogUtils.d(TAG, "Keyboard is hidden");
			}
			// The parent measure runs after keyboardStateChanged, so rows it set to GONE are
			// skipped in this same pass.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	/**
	 * The emoji panel lives in the Publish_Action_Detail container and receives this activity as
	 * its Publish callback.
	 */
	private void initPublicExpress()
	{
		RelativeLayout actionContainer = (RelativeLayout) findViewById(R.id.Publish_Action_Detail);
		publishExpression = new PublishExpression(this, actionContainer,
				TYPE_NOTE);
	}

	/**
	 * Each option row is wired once. Which rows are visible is decided later by the
	 * enter*PostState methods and setPublishRange.
	 */
	private void initChoosePublicOptions()
	{
		// Must be found before the option rows, because later show and hide calls act on this
		// container.
		containerLayout = (LinearLayout) findViewById(R.id.container);
		initOptionLocation();
		initOptionPublicTeacherOrStudent();
		initOptionPublicRange();
		initOptionSMSShare();
		initOptionMeetingTime();
		initOptionEnableComment();
	}

	private void initOptionEnableComment()
	{
		mMasterCommentSwitchContainer = findViewById(R.id.publish_comment_switch_container);
		mMasterCommentSwitchCheckBox = (CheckBox) findViewById(R.id.publish_comment_switch_checkbox);
		mMasterCommentSwitchCheckBox.setChecked(true);

		// The switch starts checked, so hiding the row keeps comments enabled.
		mMasterCommentSwitchContainer.setVisibility(myProfile.canDisableComment() ? View.VISIBLE : View.GONE);
	}

	private void initOptionMeetingTime()
	{
		mMeetingTimeViewContainer = findViewById(R.id.publish_meeting_time_container);
		mMeetingTimeViewContainer.setVisibility(View.GONE);
		mMeetingTimeViewContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The picker receives the current text plus two bounds as strings: 3,600,000 ms
				// (one hour) and 31,536,000,000 ms (365 days). How they limit the choice is up to
				// DateTimePickerDialogUtil.
				long oneHour = 3600 * 1000l;
				long oneYear = 365 * (3600 * 24 * 1000l);
				DateTimePickerDialogUtil dateTimePickerDialog = new DateTimePickerDialogUtil(
						PublishActivity.this, mMeetingTimeTextView.getText().toString(), String.valueOf(oneHour), String.valueOf(oneYear));
				dateTimePickerDialog
						.showDateTimePickerDialog(new DateTimePickerDialogUtil.DateTimePickerCompletion()
						{
							@Override
							public void onComplete(String dateTime, boolean okFlag)
							{
								// Only a confirmed pick with a value changes the text.
								// mMeetingTimeString keeps it for enterMeetingPostState. The
								// button is re-synced on every confirmation.
								if (okFlag)
								{
									if (dateTime != null)
									{
										mMeetingTimeTextView.setText(dateTime);
										mMeetingTimeString = dateTime;
									}
									syncPublishButton();
								}
							}
						});
			}
		});
		// The meeting row reuses the survey row layout, so its views carry the publish_survey_*
		// ids.
		mMeetingTimeTextView = (KTextView) mMeetingTimeViewContainer
				.findViewById(R.id.publish_survey_content);
		mMeetingTimeTextView.setTextColor(getResources().getColor(R.color.gray));
		TextView meetingTimeLable = (KTextView) mMeetingTimeViewContainer
				.findViewById(R.id.publish_survey_label);
		meetingTimeLable.setText(getString(R.string.publish_meeting_time));
	}

	private void initOptionSMSShare()
	{
		mSMSView = findViewById(R.id.publish_by_sms);
		// The SMS row appears only when smsIsEnable() allows it. The mode then starts at 0, and
		// updateSMSTextViewUI builds the toolbar. Otherwise mSmsNotiType stays -1, which both the
		// length check and the text watcher treat as no SMS limit.
		if (smsIsEnable())
		{
			mSmsNotiType = 0;
			mSMSView.setVisibility(View.VISIBLE);
			TextView mSMSLable = (TextView) mSMSView
					.findViewById(R.id.publish_survey_label);
			mSMSLable.setText(getString(R.string.publish_by_sms));
			mSMSText = (TextView) mSMSView
					.findViewById(R.id.publish_survey_content);
			mSMSText.setTextColor(getResources().getColor(R.color.gray));
			updateSMSTextViewUI();
			mSMSView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
                    setSmsModeDialog();
				}
			});
		}
		else
		{
			mSmsNotiType = -1;
			mSMSView.setVisibility(View.GONE);
		}
	}

	private void initOptionPublicRange()
	{
		mRangeContainer = findViewById(R.id.publish_set_range_container);
		mRangeContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Remembers the previous type before forcing SPEC_CLASS, so a cancelled chooser
				// can restore it in onActivityResult.
				mRangeTypeBeforeChoose = mRangeType;
				mRangeType = RANGE_TYPE_SPEC_CLASS;
				entryRangeChooseActivity();
			}
		});
		mRangeTargetContainer = findViewById(R.id.publish_set_target_container);
		mRangeTargetContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// School-wide posters reopen the full range chooser. Others pick students within
				// mRangeClass.
				if (myProfile.canPublishWholeScopeNote()) {
					entryRangeChooseActivity();
				} else {
					entryStudentsChooseActivity();
				}
			}
		});
		// The target row stays disabled until a range is set. updateMasterRange and
		// setPublishRange enable it.
		mRangeTargetContainer.setEnabled(false);
		mTextRangeLabel = (TextView) mRangeContainer
				.findViewById(R.id.publish_survey_label);
		mTextRangeLabel.setText(getString(R.string.publish_set_range));

		mTextRangeName = (TextView) mRangeContainer
				.findViewById(R.id.publish_survey_content);
		// The class name is drawn in the theme colour, and the target name in grey until a target
		// is chosen.
		mTextRangeName.setTextColor(getResources().getColor(R.color.common_theme_color));

		mTextTargetLabel = (TextView) mRangeTargetContainer
				.findViewById(R.id.publish_survey_label);
		mTextTargetLabel.setText(getString(R.string.publish_set_range));
		mTextTargetName = (TextView) mRangeTargetContainer
				.findViewById(R.id.publish_survey_content);
		mTextTargetName.setTextColor(getResources().getColor(R.color.gray));
	}

	private void initOptionPublicTeacherOrStudent()
	{
		mMasterRangeContainer = findViewById(R.id.publish_choose_range_for_master_container);
		masterRangeAllMarker = (ImageView) findViewById(R.id.choose_teacher_and_student_marker);
		masterRangeAllLabel = (TextView) findViewById(R.id.choose_all_teacher_and_student_text);
		masterRangeTeacherLabel = (TextView) findViewById(R.id.choose_all_teacher_text);
		masterRangeTeacherMarker = (ImageView) findViewById(R.id.choose_teacher_marker);
		// The two school-wide choices exist only for profiles that may post to a whole school or
		// grade.
		if (!myProfile.canPublishSchoolNote()
				&& !myProfile.canPublishGradeNote())
		{
			mMasterRangeContainer.setVisibility(View.GONE);
		}
		else
		{
			View allTeacher = findViewById(R.id.choose_all_teacher);
			allTeacher.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Picking a different school-wide audience drops any earlier specific ids and
					// the per-class map before the range is redrawn. Picking the current one again
					// does nothing.
					if (mRangeType != RANGE_TYPE_ALL_TEACHERS)
					{
						updateMasterRange(RANGE_TYPE_ALL_TEACHERS);
						mRangeIds.clear();
						if (mMasterRangeMap != null)
						{
							mMasterRangeMap.clear();
							mMasterRangeMap = null;
						}
						setPublishRange(mRangeType);
					}
				}
			});

			View TeacherAndStudent = findViewById(R.id.choose_all_teacher_and_student);
			TeacherAndStudent.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Same as the teachers choice, but for everyone in the school. setPublishRange
					// then shows the school or grade label.
					if (mRangeType != RANGE_TYPE_ALL_IN_SCHOOL)
					{
						updateMasterRange(RANGE_TYPE_ALL_IN_SCHOOL);
						mRangeIds.clear();
						if (mMasterRangeMap != null)
						{
							mMasterRangeMap.clear();
							mMasterRangeMap = null;
						}
						setPublishRange(mRangeType);
					}
				}
			});
		}
	}

	private void initOptionLocation()
	{
		mLocationView = findViewById(R.id.publish_set_location_container);
		mLocationView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Opens the place picker at once when coarse location is already granted.
				// Otherwise it asks for the permission, and onRequestPermissionsResult opens the
				// picker for code 2. The place returns under request 12.
				getLocationPer();
			}
		});
		mLocationText = (TextView) mLocationView
				.findViewById(R.id.publish_survey_content);
		mLocationText.setTextColor(getResources().getColor(R.color.gray));
		TextView locationLable = (TextView) mLocationView
				.findViewById(R.id.publish_survey_label);
		locationLable.setText(getString(R.string.publish_set_location));
	}

	private void initPublicBottomBar()
	{
		expressionButton = (ImageView) findViewById(R.id.expression_button);
		expressionButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// In text mode the button toggles the emoji panel. Opening it hides the keyboard,
				// the option rows and the voice layout; a second tap brings the rows back through
				// showSubmitAttach(false). In voice modes the button does nothing.
				if (inputState == STATE_TEXT)
				{
					int expVisibility = publishExpression.getVisibility();
					if (expVisibility == View.GONE)
					{
						hideSubmitAttach();
						publishExpression.show();
						containerLayout.setVisibility(View.GONE);
						voiceLayout.setVisibility(View.GONE);
					}
					else
					{
						showSubmitAttach(false);
					}
				}
			}
		});
		LinearLayoutResizeListener bottomTool = (LinearLayoutResizeListener) findViewById(R.id.bottom_tool);
		// The bottom tool bar reports its layout changes to onChangedListener, which resizes the
		// editor area.
		bottomTool.setParamsChangedListener(this);
	}

	private void initVoiceImageRotate()
	{
		// The voice layout starts hidden. Every recording state change also keeps it hidden.
		voiceLayout = (RelativeLayout) findViewById(R.id.voice_layout);
		voiceRotator = (ImageView) findViewById(R.id.image_voice_rotator);// 语音icon,按下时转动
		voiceLayout.setVisibility(View.GONE);
		// 语音图片按下可转动
		voiceAnimation =
				AnimationUtils.loadAnimation(this, R.anim.voice_animation);
		voiceAnimation.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			// The animation stops only at a repeat boundary after recording ends, so the icon
			// finishes its current turn.
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				// 语音图片上的动画效果 ,在录制过程中转动的语音图片
				if (!isRecoding)
				{
					voiceRotator.clearAnimation();
				}
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{

			}
		});
	}

	private void initPublicKeyBoard()
	{
		View kbdOverlay = findViewById(R.id.keyboard_overlay);
		View kbdOverlay2 = findViewById(R.id.publish_scroll_view_layout);
		View.OnTouchListener hidekbdListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// On finger-up over either overlay, the keyboard is hidden and the emoji panel
				// closed, which brings the option rows back. Returning true consumes every touch
				// on these views.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive())
					{
						imm.hideSoftInputFromWindow(
								messageView.getWindowToken(), 0);
					}
					if (publishExpression.getVisibility() == View.VISIBLE)
					{
						publishExpression.hidden();
						containerLayout.setVisibility(View.VISIBLE);
					}
				}
				return true;
			}
		};
		kbdOverlay.setOnTouchListener(hidekbdListener);
		kbdOverlay2.setOnTouchListener(hidekbdListener);
	}

	/**
	 * Order matters. The emoji panel must exist before the bottom bar and the overlay listeners
	 * use it. initEditNoteContent must run before initChoosePublicOptions, because the SMS row's
	 * updateSMSTextViewUI reads remainCount, messageView and voiceContent, which it creates.
	 */
	private void initPublishUI()
	{
		initPublicExpress();
		initEditNoteContent();
		initChoosePublicOptions();
		initPublicBottomBar();
		initVoiceImageRotate();
		initPublicKeyBoard();
	}

	private void setTitleBar()
	{
		curTitle = getTitleString();
		// Prefers the base class's bar for Publish_title and falls back to the view found
		// directly. Its right button is the one that posts.
		mTitleActionBar = getTitleActionBar(R.id.Publish_title);
		if (mTitleActionBar == null)
		{
			mTitleActionBar = (TitleActionBar) findViewById(R.id.Publish_title);
		}
		mTitleActionBar.setTitleActionBarListener(this);
		mTitleActionBar.setTitleActionBar(
				1,
				preTitle, preTitlePicId, curTitle, getString(R.string.common_save));
	}

	private void clickSingleNote()
	{
		Bundle extras = getIntent().getExtras();
		// mPoi is cleared first, so only a place passed in this launch's extras (entry 3) is kept.
		mPoi = null;
		if (extras != null)
		{
			mEntry = extras.getInt("com.brinotro.xdddev.yuan.Type");

			switch (mEntry)
			{
			case 3:
				mPoi = (PointsOfInterest) extras.get("com.brinotro.xdddev.yuan.Object");
				break;
			case 1:
				// A video path sets kind 2. Otherwise a single image JSON in the String extra wins
				// over the Object list, and either one sets kind 1. Every string is an ImageEntry
				// JSON parsed by addFilteredImage.
				isVideo = extras.getBoolean("com.brinotro.xdddev.yuan.flag");
				String url = extras.getString("com.brinotro.xdddev.yuan.String");
				ArrayList<String> urls = extras.getStringArrayList("com.brinotro.xdddev.yuan.Object");
				if (isVideo) {
					mPublishType = 2;
					mVideoPath = url;
				} else {
					if (url != null && url.length() > 0) {
						mPublishType = 1;
						addFilteredImage(url);
					} else if (urls != null && urls.size() > 0) {
						mPublishType = 1;
						for (String str : urls) {
							addFilteredImage(str);
						}
					}
				}
				break;
			case 14:
				isSurvey = true;
				break;
			case 13:
				isMeeting = true;
				break;
			}
		}
	}

	/**
	 * Masters and form masters get the short title and hint set, and PublishTask posts their notes
	 * as entry 6 unless a meeting or survey overrides it.
	 */
	private boolean isMasterOrFormMaster()
	{
		return myProfile.isMaster() || myProfile.isFormMaster();
	}

	/**
	 * Attachments and voice put the mode back to 0 and make the SMS row unclickable. The row stays
	 * visible and its label is not refreshed here.
	 */
	private void disableSmsMode()
	{
		if (myProfile.isSmsEnabled())
		{
			mSMSView.setClickable(false);
			mSmsNotiType = 0;
		}
	}

	/**
	 * Makes the SMS row clickable again only when the profile and today's limit allow it. The
	 * current mode is left as is.
	 */
	private void enableSmsMode()
	{
		if (myProfile.isSmsEnabled() && mSMSView != null
				&& smsIsEnable())
		{
			mSMSView.setVisibility(View.VISIBLE);
			mSMSView.setClickable(true);
		}
	}

	private boolean smsIsEnable()
	{
		boolean res = false;
		// SMS is offered only to SMS-enabled profiles that cannot post school or grade notes. Even
		// then, it is withheld on a day when the latest SMS-limit record from ActivityDao was
		// created on today's calendar date. A record from earlier today gives false; one from
		// yesterday gives true.
		if (!myProfile.isSmsEnabled() || myProfile.canPublishSchoolNote() || myProfile.canPublishGradeNote())
		{
		}
		else
		{
			res = true;
			ActivityEntity activity = ActivityDao.getLatestSmsLimitObj();
			if (activity != null)
			{
				int year = activity.createAt.get(Calendar.YEAR);
				int month = activity.createAt.get(Calendar.MONTH);
				int day = activity.createAt.get(Calendar.DAY_OF_MONTH);

				Calendar curCalendar = Calendar.getInstance();
				int curYear = curCalendar.get(Calendar.YEAR);
				int curMonth = curCalendar.get(Calendar.MONTH);
				int curDay = curCalendar.get(Calendar.DAY_OF_MONTH);
				if (year == curYear && month == curMonth && day == curDay)
				{
					res = false;
				}
			}
		}
		return res;
	}

	private void initSurveyUI()
	{
		// The survey section starts hidden. enterSurveyPostState shows it.
		mSurveyViewContainer = findViewById(R.id.survey_container);
		mSurveyViewContainer.setVisibility(View.GONE);

		mSurveyScopeViewContainer = findViewById(R.id.public_class);
		mSurveyScopeTextView = (TextView) mSurveyScopeViewContainer
				.findViewById(R.id.publish_survey_content);
		mSurveyScopeTextView
				.setText(getString(R.string.publish_set_range_class_hint));
		mSurveyScopeTextView.setTextColor(getResources().getColor(R.color.gray));
		TextView mSurveyScopeLabel = (TextView) mSurveyScopeViewContainer
				.findViewById(R.id.publish_survey_label);
		mSurveyScopeLabel.setText(getString(R.string.publish_survey_scope));
		mSurveyScopeViewContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Scope changes come back under request 27.
				entrySurveyClassChooseActivity();
			}
		});

		mSurveyTimeViewContainer = findViewById(R.id.public_deadline);
		mSurveyTimeTextView = (KTextView) mSurveyTimeViewContainer
				.findViewById(R.id.publish_survey_content);
		mSurveyTimeTextView.setTextColor(getResources().getColor(R.color.gray));
		TextView mSurveyTimeLabel = (TextView) mSurveyTimeViewContainer
				.findViewById(R.id.publish_survey_label);
		mSurveyTimeLabel.setText(getString(R.string.publish_survey_time));
		mSurveyTimeViewContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Same one-hour and 365-day bounds as the meeting picker. The picked value is kept
				// in mSurveyTimeString.
				long oneHour = 3600 * 1000l;
				long oneYear = 365 * (3600 * 24 * 1000l);
				DateTimePickerDialogUtil dateTimePickerDialog = new DateTimePickerDialogUtil(
						PublishActivity.this, mSurveyTimeTextView.getText().toString(), String.valueOf(oneHour), String.valueOf(oneYear));
				dateTimePickerDialog
						.showDateTimePickerDialog(new DateTimePickerDialogUtil.DateTimePickerCompletion()
						{
							@Override
							public void onComplete(String dateTime, boolean okFlag)
							{
								if (okFlag)
								{
									if (dateTime != null)
									{
										mSurveyTimeTextView.setText(dateTime);
										mSurveyTimeString = dateTime;
									}
									syncPublishButton();
								}
							}
						});
			}
		});

		mSurveyOptionCountViewContainer = findViewById(R.id.public_optionscount);
		mSurveyOptionCountTextView = (TextView) mSurveyOptionCountViewContainer
				.findViewById(R.id.publish_survey_content);
		mSurveyOptionCountTextView.setTextColor(getResources().getColor(R.color.gray));
		TextView mSurveyCountLabel = (TextView) mSurveyOptionCountViewContainer
				.findViewById(R.id.publish_survey_label);
		mSurveyCountLabel.setText(getString(R.string.publish_survey_option_count));
		mSurveyOptionCountViewContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The count dialog updates the count, the visible rows and the button itself.
				chooseSurveyOptionCount();
			}
		});

		mSurveyOptionOneViewContainer = findViewById(R.id.public_oneoption);
		mSurveyOptionOneTextView = (TextView) mSurveyOptionOneViewContainer
				.findViewById(R.id.publish_survey_content);
		mSurveyOptionOneTextView.setTextColor(getResources().getColor(R.color.gray));
		TextView mSurveyOneLabel = (TextView) mSurveyOptionOneViewContainer
				.findViewById(R.id.publish_survey_label);
		mSurveyOneLabel.setText(getString(R.string.publish_survey_option_name));
		mSurveyOptionOneViewContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each option row opens the name editor with its fixed index 0 to 3 and its
				// current text.
				enterOptionNameActivity(
						0, mSurveyOptionOneTextView.getText().toString());
			}
		});

		mSurveyOptionTwoViewContainer = findViewById(R.id.public_twooption);
		mSurveyOptionTwoTextView = (TextView) mSurveyOptionTwoViewContainer
				.findViewById(R.id.publish_survey_content);
		mSurveyOptionTwoTextView.setTextColor(getResources().getColor(R.color.gray));
		TextView mSurveyTwoLabel = (TextView) mSurveyOptionTwoViewContainer
				.findViewById(R.id.publish_survey_label);
		mSurveyTwoLabel.setText(getString(R.string.publish_survey_option_name));
		mSurveyOptionTwoViewContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				enterOptionNameActivity(
						1, mSurveyOptionTwoTextView.getText().toString());
			}
		});

		mSurveyOptionThreeViewContainer = findViewById(R.id.public_threeoption);
		mSurveyOptionThreeTextView = (TextView) mSurveyOptionThreeViewContainer
				.findViewById(R.id.publish_survey_content);
		mSurveyOptionThreeTextView.setTextColor(getResources().getColor(
				R.color.gray));
		TextView mSurveyThreeLabel = (TextView) mSurveyOptionThreeViewContainer
				.findViewById(R.id.publish_survey_label);
		mSurveyThreeLabel.setText(getString(R.string.publish_survey_option_name));
		mSurveyOptionThreeViewContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				enterOptionNameActivity(
						2, mSurveyOptionThreeTextView.getText().toString());
			}
		});

		mSurveyOptionFourViewContainer = findViewById(R.id.public_fouroption);
		mSurveyOptionFourTextView = (TextView) mSurveyOptionFourViewContainer
				.findViewById(R.id.publish_survey_content);
		mSurveyOptionFourTextView.setTextColor(getResources().getColor(
				R.color.gray));
		TextView mSurveyFourLabel = (TextView) mSurveyOptionFourViewContainer
				.findViewById(R.id.publish_survey_label);
		mSurveyFourLabel
				.setText(getString(R.string.publish_survey_option_name));
		mSurveyOptionFourViewContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				enterOptionNameActivity(
						3, mSurveyOptionFourTextView.getText().toString());
			}
		});

		// Four empty slots, so indices 0 to 3 are always valid for set() in onActivityResult and
		// get() in updateSurveyUI.
		mSurveyOptionNames.clear();
		for (int index = 0; index < SURVEY_OPTION_MAX; index++)
		{
			mSurveyOptionNames.add("");
		}
	}

	/**
	 * Redraws the survey section from mSurveyClassUserIds, isSurveySelectAll, mSurveyOptionCount
	 * and mSurveyOptionNames, then re-syncs the button.
	 */
	private void updateSurveyUI()
	{
		String scopeText = "";
		// Masters, doctors and form masters see the chosen class names joined by the splitter, or
		// an 'all' label when the chooser returned the whole scope. Form masters get the
		// all-students label and the others the all-school label.
		if (myProfile.isMaster() || myProfile.isDoctor() || myProfile.isFormMaster())
		{
			if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0)
			{
				String sep = getString(R.string.common_item_splitter);
				for (String userId : mSurveyClassUserIds)
				{
					ClassEntity clsItem = ClassDao.getClassByUserId(userId);
					if (clsItem != null)
					{
						scopeText += clsItem.name + sep;
					}
				}
				if (scopeText.length() > 0)
				{
					// Removes one trailing character, the last splitter appended.
					scopeText = scopeText.substring(0, scopeText.length() - 1);
				}
			}
			else if (isSurveySelectAll)
			{
				if (myProfile.isFormMaster())
				{
					scopeText = getString(R.string.survey_all_student);
				}
				else
				{
					scopeText = getString(R.string.survey_all_school);
				}
			}
		}
		else
		{
			// A profile with exactly one class always surveys that class, so its id replaces any
			// earlier choice.
			if (myProfile.chargeOf != null && myProfile.chargeOf.size() == 1)
			{
				mSurveyClassUserIds.clear();
				mSurveyClassUserIds.add(myProfile.chargeOf.get(0));
			}
			if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0)
			{
				String sep = getString(R.string.common_item_splitter);
				for (String userId : mSurveyClassUserIds)
				{
					ClassEntity clsItem = ClassDao.getClassByUserId(userId);
					if (clsItem != null)
					{
						scopeText += "@" + clsItem.name + sep;
					}
				}
				if (scopeText.length() > 0)
				{
					scopeText = scopeText.substring(0, scopeText.length() - 1);
				}
			}
		}
		mSurveyScopeTextView
				.setTextColor(getResources().getColor(R.color.common_theme_color));
		// dealContent renders the text with emotion handling first. An empty result is then
		// replaced by the grey hint.
		EmotionManager.dealContent(mSurveyScopeTextView, scopeText);
		if (scopeText.equals(""))
		{
			mSurveyScopeTextView
					.setText(getString(R.string.publish_set_range_class_hint));
			mSurveyScopeTextView.setTextColor(getResources().getColor(
					R.color.gray));
		}
		else
		{
			mSurveyScopeTextView.setTextColor(getResources().getColor(
					R.color.common_theme_color));
		}

		mSurveyOptionCountTextView.setText(String.format("%d",
				mSurveyOptionCount));

		EmotionManager.dealContent(mSurveyOptionOneTextView,
				mSurveyOptionNames.get(0));
		EmotionManager.dealContent(mSurveyOptionTwoTextView,
				mSurveyOptionNames.get(1));
		EmotionManager.dealContent(mSurveyOptionThreeTextView,
				mSurveyOptionNames.get(2));
		EmotionManager.dealContent(mSurveyOptionFourTextView,
				mSurveyOptionNames.get(3));

		// Row three shows for counts 3 and 4, row four only for 4. Rows one and two always show.
		if (mSurveyOptionCount > 2)
		{
			mSurveyOptionThreeViewContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			mSurveyOptionThreeViewContainer.setVisibility(View.GONE);
		}
		if (mSurveyOptionCount > 3)
		{
			mSurveyOptionFourViewContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			mSurveyOptionFourViewContainer.setVisibility(View.GONE);
		}

		syncPublishButton();
	}

	private void entrySurveyClassChooseActivity()
	{
		// A non-school-wide profile with a single class has nothing to choose, so the row does
		// nothing.
		if (!myProfile.canPublishWholeScopeNote() &&
				myProfile.chargeOf != null && myProfile.chargeOf.size() == 1)
		{
			return;
		}
		ArrayList<String> tmpIds = new ArrayList<String>();
		// The chooser is preselected with either the all-in-school marker or the current class
		// user ids.
		if (myProfile.canPublishWholeScopeNote() && isSurveySelectAll)
		{
			tmpIds.add("item_id_all_in_school");
		}
		else if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0)
		{
			tmpIds.addAll(mSurveyClassUserIds);
		}
		Intent intent = new Intent(PublishActivity.this,
				SurveyChooseClassActivity.class);
		intent.putStringArrayListExtra("survey.class_id_list",
				tmpIds);
		startActivityForResultWithTitle(intent,
				27, curTitle, curTitlePicId);
	}

	/**
	 * The items are '2', '3', '4' and Cancel. Choices 0 to 2 map to count = which + 2. Choice 3
	 * (Cancel) fails the first test and only dismisses. For example, choice 1 sets count 3, shows
	 * row three and hides row four. Choosing the current count changes nothing.
	 */
	private void chooseSurveyOptionCount()
	{
		List<String> alertItems = new ArrayList<String>();
		for (int index = SURVEY_OPTION_MIN; index <= SURVEY_OPTION_MAX; index++)
		{
			alertItems.add(String.format("%d", index));
		}
		alertItems.add(getString(R.string.common_cancel));
		CharSequence[] items = alertItems.toArray(new CharSequence[alertItems
				.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if ((which <= (SURVEY_OPTION_MAX - SURVEY_OPTION_MIN))
						&& (mSurveyOptionCount != (which + SURVEY_OPTION_MIN)))
				{
					mSurveyOptionCount = which + SURVEY_OPTION_MIN;
					mSurveyOptionCountTextView.setText(String.format("%d",
							mSurveyOptionCount));

					if (mSurveyOptionCount > 2)
					{
						mSurveyOptionThreeViewContainer.setVisibility(View.VISIBLE);
					}
					else
					{
						mSurveyOptionThreeViewContainer.setVisibility(View.GONE);
					}
					if (mSurveyOptionCount > 3)
					{
						mSurveyOptionFourViewContainer.setVisibility(View.VISIBLE);
					}
					else
					{
						mSurveyOptionFourViewContainer.setVisibility(View.GONE);
					}
					syncPublishButton();
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void enterOptionNameActivity(int optionIndex, String optionName)
	{
		// Indices outside 0..mSurveyOptionCount are ignored. The name screen returns the name and
		// index under request 28.
		if (optionIndex < 0 || optionIndex > mSurveyOptionCount)
		{
			return;
		}
		Intent intent = new Intent(this, SurveyOptionNameActivity.class);
		intent.putExtra("com.brinotro.xdddev.yuan.String", optionName);
		intent.putExtra("com.brinotro.xdddev.yuan.Int", optionIndex);
		startActivityForResult(intent, 28);
	}

	/**
	 * Rebuilds the toolbar buttons and the SMS label. Every toolbar button is hidden and its field
	 * nulled first. Here only mode 0 calls setupToolbar to bring them back; onResume calls it
	 * again every time.
	 */
	private void updateSMSTextViewUI()
	{
		boolean smsEnable = smsIsEnable();
		if (voiceOrTextInput != null)
		{
			voiceOrTextInput.setVisibility(View.GONE);
			voiceOrTextInput = null;
		}
		if (toRecord != null)
		{
			toRecord.setVisibility(View.GONE);
			toRecord = null;
		}
		if (cameraButton != null)
		{
			cameraButton.setVisibility(View.GONE);
			cameraButton = null;
		}
		if (pictureButton != null)
		{
			pictureButton.setVisibility(View.GONE);
			pictureButton = null;
		}
		if (videoButton != null)
		{
			videoButton.setVisibility(View.GONE);
			videoButton = null;
		}
		if(smsEnable)
		{
			String smsString = null;
			// The button is re-synced before the counter changes, because the mode alone can
			// change the length rule.
			syncPublishButton();
			if (mSmsNotiType == 0)
			{
				smsString = smsModeStrings[0];
				setupToolbar();

                remainCount.setVisibility(View.GONE);
			}
			else if (mSmsNotiType == 1)
			{
				smsString = smsModeStrings[2];

				remainCount.setVisibility(View.VISIBLE);
				String text = messageView.getText().toString();
				text = text.trim();
				// The counter shows how many characters remain after trimming. With maxSmsLength
				// 64 and a 70-character body it shows -6 in red; otherwise it is light grey.
				remainCount.setText(String.valueOf(
						(maxSmsLength - text.length())));
				if (maxSmsLength < text.length())
				{
					remainCount.setTextColor(Color.RED);
				}
				else
				{
					remainCount.setTextColor(Color.LTGRAY);
				}
			}
            else if (mSmsNotiType == 2)
            {
                smsString = smsModeStrings[1];

                remainCount.setVisibility(View.VISIBLE);
                String text = messageView.getText().toString();
                text = text.trim();
                remainCount.setText(String.valueOf(
                        (maxSmsLength - text.length())));
                if (maxSmsLength < text.length())
                {
                    remainCount.setTextColor(Color.RED);
                }
                else
                {
                    remainCount.setTextColor(Color.LTGRAY);
                }
            }
			// mSMSText exists only when initOptionSMSShare found SMS enabled, and this branch runs
			// only in that case.
			mSMSText.setText(smsString);
		}
	}

	/**
	 * Only the two school-wide types change anything. The chosen marker is checked and coloured,
	 * the other cleared, mRangeType set and the target row enabled. Other values are ignored.
	 */
	private void updateMasterRange(int rangeType)
	{
		if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL || rangeType == RANGE_TYPE_ALL_TEACHERS)
		{
			Resources res = getResources();
			if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL)
			{

				masterRangeAllMarker.setImageResource(R.drawable.settings_checked);
				masterRangeAllLabel.setTextColor(
						res.getColor(R.color.common_theme_color));
				masterRangeTeacherMarker.setImageResource(R.drawable.settings_unchecked);
				masterRangeTeacherLabel
						.setTextColor(res.getColor(R.color.gray));
				mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
			}
			else if (rangeType == RANGE_TYPE_ALL_TEACHERS)
			{
				masterRangeTeacherMarker.setImageResource(R.drawable.settings_checked);
				masterRangeTeacherLabel.setTextColor(
						res.getColor(R.color.common_theme_color));
				masterRangeAllMarker.setImageResource(R.drawable.settings_unchecked);
				masterRangeAllLabel.setTextColor(res.getColor(R.color.gray));
				mRangeType = RANGE_TYPE_ALL_TEACHERS;
			}
			mRangeTargetContainer.setEnabled(true);
		}
	}

	private void setupToolbar()
	{
		// 发送信息方式
		voiceOrTextInput = (ImageView) findViewById(R.id.voice_or_text_input);
		voiceOrTextInput.setVisibility(View.VISIBLE);
		voiceOrTextInput.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggles only between text and ready-to-record. While recording, a tap does
				// nothing.
				if (inputState == STATE_TEXT)
				{
					entryInputMode(STATE_VOICE_RECORD, false);

				}
				else if (inputState == STATE_VOICE_RECORD)
				{
					entryInputMode(STATE_TEXT, false);
				}
			}
		});

		toRecord = (Button) findViewById(R.id.press_to_record);
		toRecord.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				// Recording toggles on release, not press. The first ACTION_UP stops any playback
				// and starts recording; the next stops it. While recording, taps on the voice
				// preview are disabled. In text mode the touch returns false and falls through.
				if (inputState == STATE_VOICE_RECORD ||
						inputState == STATE_VOICE_RECORDING)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						if (istwo)
						{
							recorderStop();
							istwo = false;
							voiceContent.setClickable(true);
						}
						else
						{
							mediaPlayReset();
							recordStart();
							istwo = true;
							voiceContent.setClickable(false);
						}
					}
					return true;
				}

				return false;
			}
		});

		cameraButton = (ImageView) findViewById(R.id.camera_button);
		cameraButton.setVisibility(View.VISIBLE);
		cameraButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// getCameraPer only asks when the camera permission is missing. In either case the
				// chooser opens in the same click with request 20 unless nine images are already
				// attached.
				getCameraPer();
				if (mSelectedImages.size() >= 9)
				{
					showImageAlert();
				}
				else {
					chooseImage(20);
				}
			}
		});
		pictureButton = (ImageView) findViewById(R.id.picture_button);
		pictureButton.setVisibility(View.VISIBLE);
		pictureButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startImageSelectActivity();
			}
		});
		videoButton = (ImageView) findViewById(R.id.btn_gallery_video);
		videoButton.setVisibility(View.VISIBLE);
		videoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the gallery chooser with type 31. Its result arrives under request 20,
				// like the camera.
				Intent intent = new Intent(PublishActivity.this, ImageChooseActivity.class);
				intent.putExtra("com.brinotro.xdddev.yuan.Type", 31);
				intent.putExtra("com.brinotro.xdddev.yuan.flag", false);
				intent.putExtra("com.brinotro.xdddev.camera_activity.length_limitation", 1);
				startActivityForResultWithTitle(intent,
						20, curTitle, curTitlePicId);
			}
		});

		// Keeps the launch's media kind: a video launch hides the picture button, and an image
		// launch hides the video button.
		if (mPublishType == 2)
		{
			pictureButton.setVisibility(View.GONE);
		}
		else if (mPublishType == 1)
		{
			videoButton.setVisibility(View.GONE);
		}
		// In voice mode the record button is made visible again after the rebuild.
		if (inputState == STATE_VOICE_RECORD)
		{
			toRecord.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Starts a countdown of the time left, replacing any pending one. It refreshes every second
	 * until less than a second remains, then shows the full clip length and the play icon. For
	 * example, a duration of 5400 ms at position 1200 shows 4; at position 4500 it computes 0 and
	 * stops.
	 */
	private void recorderPlayUI()
	{
		voiceSrc.setImageResource(R.drawable.voice_pause_bt);
		if (updatePlayTimeTask != null)
		{
			handler.removeCallbacks(updatePlayTimeTask);
			updatePlayTimeTask = null;
		}
		updatePlayTimeTask = new Runnable()
		{
			@Override
			public void run()
			{
				if (mediaPlayer != null)
				{
					int current = (mediaPlayer.getDuration() - mediaPlayer
							.getCurrentPosition()) / 1000;
					if (current == 0)
					{
						voiceSrc.setImageResource(R.drawable.voice_play_bt);
						recordTimeTv
								.setText(StringUtil
										.stringForTimeDuration(mRecordTime));
					}
					else
					{
						recordTimeTv.setText(StringUtil
								.stringForTimeDuration(current));
						handler.postDelayed(updatePlayTimeTask, 1000);
					}
				}
			}
		};
		handler.post(updatePlayTimeTask);
	}

	/**
	 * Main-thread Handler created with the activity. It is used only to schedule the playback
	 * countdown.
	 */
	private Handler handler = new Handler();
	private Runnable updatePlayTimeTask;
	/**
	 * Passes the current selection as JSON so the picker can show it. The result comes back under
	 * request 31 and replaces the list.
	 */
	private void startImageSelectActivity()
	{
		if (mSelectedImages.size() >= 9)
		{
			showImageAlert();
		}
		else
		{
			Intent intent = new Intent(PublishActivity.this, ImageSelectActivity.class);
			ArrayList<String> selected = new ArrayList<String>();
			for (ImageEntry ie : mSelectedImages)
			{
				selected.add(ie.toJson());
			}
			intent.putStringArrayListExtra("com.brinotro.xdd.filter_image_list", selected);
			startActivityForResultWithTitle(intent, 31, curTitle, curTitlePicId);
		}
	}

	private void addFilteredImage(String filteredImageString)
	{
		// Parses one ImageEntry JSON string and appends it. The grid is refreshed later by
		// updateImages.
		ImageEntry ie = ImageEntry.fromJson(filteredImageString);
		mSelectedImages.add(ie);
	}

	private boolean isNoteDeleted = false;

	@Override
	public void onResume()
	{
		super.onResume();

		// Video and images are exclusive, so only one preview is refreshed.
		if (isVideo)
		{
			updateVideo();
		}
		else
		{
			updateImages();
		}

		if (mPoi != null)
		{
			updateLocation(mPoi);
		}

		// Runs on every resume to find the toolbar buttons again, since updateSMSTextViewUI may
		// have hidden them and nulled their fields.
		setupToolbar();
		// Voice mode is entered again for entry 200, for a restored record state, or whenever a
		// recording exists. Entry 200 then becomes 6, so later resumes and the saved state treat
		// the screen as an ordinary post.
		if (mEntry == 200 || inputState == STATE_VOICE_RECORD
				|| (recordTempPath != null && recordTempPath.length() > 0))
		{
			switchToRecordMode();
			if (mEntry == 200)
			{
				mEntry = 6;
			}
		}

		// A profile that cannot post school-wide and has no class yet gets its only class
		// preselected, and the class row stops responding. With zero or several classes the range
		// starts unset.
		if (!myProfile.canPublishWholeScopeNote() &&
				mRangeClass == null)
		{
			if (myProfile.chargeOf != null &&
					myProfile.chargeOf.size() == 1)
			{
				mRangeClass = ClassDao.getClassByUserId(myProfile.chargeOf.get(0));
				mRangeType = RANGE_TYPE_SPEC_CLASS;
				if (mRangeClass != null) {
					mRangeContainer.setOnClickListener(null);
				}
			} else {
				mRangeType = RANGE_NONE;
			}
			// Falls back to RANGE_NONE when the single class id did not resolve.
			if (mRangeType == RANGE_TYPE_SPEC_CLASS && mRangeClass == null) {
				mRangeType = RANGE_NONE;
			}
		}
		// setPublishRange also turns SPEC_CLASS into ALL_IN_CLASS and re-syncs the button.
		setPublishRange(mRangeType);
		// forceFlag false re-applies the current kind without copying range data between survey
		// and post.
		if (isMeeting)
		{
			enterMeetingPostState(false);
		}
		else if (isSurvey)
		{
			enterSurveyPostState(false);
		}
		else
		{
			enterNormalPostState(false);
		}
	}

	@Override
	public void onPause()
	{
		// Releases the player when the screen leaves the foreground, so playback never continues
		// in the background.
		mediaPlayReset();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Stops playback, the record timer and the recorder. The timer is cancelled before the
		// recorder is released.
		mediaPlayReset();
		if (mRecordTimer != null)
		{
			mRecordTimer.cancel();
		}
		recorderRelease();
		super.onDestroy();
	}

	/**
	 * Camera flag: 4 for a video launch, 2 for an image launch, and for any other launch 2 once
	 * more than one image exists or 22 otherwise. It travels to ImageChooseActivity in the
	 * cameraflag extra, and the result returns under request 20.
	 */
	private void chooseImage(int dest)
	{
		Intent intent = new Intent(PublishActivity.this, ImageChooseActivity.class);
		intent.putExtra("com.brinotro.xdddev.yuan.Type", dest);
		intent.putExtra("com.brinotro.xdddev.yuan.flag", false);
		intent.putExtra("com.brinotro.xdddev.camera_activity.length_limitation", 1);
		int flag = 0;
		if (mPublishType == 2) {
			flag |= 4;
		} else if (mPublishType == 1) {
			flag |= 2;
		} else {
			if (mSelectedImages.size() > 1) {
				flag = 2;
			} else {
				flag = 22;
			}
		}
		intent.putExtra("com.brinotro.xdd.imagechoose.cameraflag", flag);
		startActivityForResultWithTitle(intent, 20, curTitle, curTitlePicId);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Images are saved as JSON strings. The class is saved only by its id, and the meeting and
		// survey times are taken from their text views.
		if (outState != null)
		{
			//保存动态的所有类型
			outState.putInt(SAVED_BUNDLE_KEY_PUBLISH_TYPE, mPublishType);
			//保存进入编辑界面的方式
			outState.putInt(SAVED_BUNDLE_KEY_NOTE_ENTRY, mEntry);
			//是否是视频动态
			outState.putBoolean(SAVED_BUNDLE_KEY_IS_VIDEO, isVideo);
			//状态机:当前是录音、编辑状态
			outState.putInt(SAVED_BUNDLE_KEY_INPUT_STATE, inputState);
			//记录发送目标范围的类型
			outState.putInt(SAVED_BUNDLE_KEY_RANGE_TYPE, mRangeType);
			//目标范围-学生ID列表
			outState.putStringArrayList(SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST, mRangeIds);
			//目标范围-班级
			if (mRangeClass != null)
			{
				outState.putString(SAVED_BUNDLE_KEY_RANGE_CLASS_ID, mRangeClass.id);
			}

			if (mMasterRangeMap != null)
			{
				//校领导可将动态发送至多个班级
				outState.putSerializable(SAVED_BUNDLE_KEY_RANGE_MAP, (Serializable) mMasterRangeMap);
			}
			//动态中包含地点信息
			outState.putSerializable(SAVED_BUNDLE_KEY_LOCATION_POI, mPoi);
			// The video path, the recording path and the recording length are saved, so a
			// recreated screen can show the preview again and re-enter voice mode in onResume.
			outState.putString(SAVED_BUNDLE_KEY_VIDEO_PATH, mVideoPath);
			outState.putString(SAVED_BUNDLE_KEY_RECORD_PATH, recordTempPath);
			outState.putInt(SAVED_BUNDLE_KEY_RECORD_TIME, mRecordTime);

			if (mSelectedImages != null && mSelectedImages.size() > 0)
			{
				ArrayList<String> images = new ArrayList<String>();
				for (ImageEntry ie : mSelectedImages)
				{
					images.add(ie.toJson());
				}
				outState.putStringArrayList(SAVED_BUNDLE_KEY_IMAGES, images);
			}

			// 当动态类型为"会议通知"的相关信息
			outState.putBoolean(SAVED_BUNDLE_KEY_IS_MEETING, isMeeting);
			outState.putString(SAVED_BUNDLE_KEY_MEETING_TIME, mMeetingTimeTextView.getText().toString());

			// 当动态类型为"调查问卷"的相关信息
			outState.putBoolean(SAVED_BUNDLE_KEY_IS_SURVEY, isSurvey);
			outState.putString(SAVED_BUNDLE_KEY_SURVEY_TIME, mSurveyTimeTextView.getText().toString());
			outState.putStringArrayList(SAVED_BUNDLE_KEY_SURVEY_CLASS_USER_ID_LIST, mSurveyClassUserIds);
			outState.putBoolean(SAVED_BUNDLE_KEY_SURVEY_CLASS_SELECT_ALL, isSurveySelectAll);
			outState.putInt(SAVED_BUNDLE_KEY_SURVEY_OPTION_COUNT, mSurveyOptionCount);
			outState.putStringArrayList(SAVED_BUNDLE_KEY_SURVEY_OPTION_NAME_LIST, mSurveyOptionNames);
		}
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Runs after onCreate and before onResume, so onResume redraws from these values. Lists
		// read here replace the ones built by the field initialisers and initSurveyUI.
		if (savedInstanceState != null)
		{
			mPublishType = savedInstanceState.getInt(SAVED_BUNDLE_KEY_PUBLISH_TYPE);
			mEntry = savedInstanceState.getInt(SAVED_BUNDLE_KEY_NOTE_ENTRY);
			isVideo = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_IS_VIDEO);
			inputState = savedInstanceState.getInt(SAVED_BUNDLE_KEY_INPUT_STATE);
			mRangeType = savedInstanceState.getInt(SAVED_BUNDLE_KEY_RANGE_TYPE);
			mRangeIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_RANGE_STUDENT_ID_LIST);

			// The class is looked up again from its saved id. An unknown id leaves mRangeClass
			// unchanged.
			String cid = savedInstanceState.getString(SAVED_BUNDLE_KEY_RANGE_CLASS_ID);
			if (cid != null && cid.length() > 0)
			{
				mRangeClass = ClassDao.getClassById(cid);
			}

			mMasterRangeMap = (Map<String, List<String>>) savedInstanceState
					.getSerializable(SAVED_BUNDLE_KEY_RANGE_MAP);
			mPoi = (PointsOfInterest) savedInstanceState
					.getSerializable(SAVED_BUNDLE_KEY_LOCATION_POI);
			mVideoPath = savedInstanceState.getString(SAVED_BUNDLE_KEY_VIDEO_PATH);
			recordTempPath = savedInstanceState.getString(SAVED_BUNDLE_KEY_RECORD_PATH);
			mRecordTime = savedInstanceState.getInt(SAVED_BUNDLE_KEY_RECORD_TIME);
			ArrayList<String> images = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_IMAGES);
			if (images != null && images.size() > 0)
			{
				// Images are restored only when some were saved. Otherwise the list built during
				// onCreate stays.
				mSelectedImages = ImageEntry.parseFilterStringList(images);
			}
			// 恢复动态类型为"会议通知"的相关信息
			isMeeting = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_IS_MEETING);
			mMeetingTimeString = savedInstanceState.getString(SAVED_BUNDLE_KEY_MEETING_TIME);

			// 恢复动态类型为"调查问卷"的相关信息
			isSurvey = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_IS_SURVEY);
			mSurveyTimeString = savedInstanceState.getString(SAVED_BUNDLE_KEY_SURVEY_TIME);
			mSurveyClassUserIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_SURVEY_CLASS_USER_ID_LIST);
			isSurveySelectAll = savedInstanceState.getBoolean(SAVED_BUNDLE_KEY_SURVEY_CLASS_SELECT_ALL);
			mSurveyOptionCount = savedInstanceState.getInt(SAVED_BUNDLE_KEY_SURVEY_OPTION_COUNT);
			mSurveyOptionNames = savedInstanceState.getStringArrayList(SAVED_BUNDLE_KEY_SURVEY_OPTION_NAME_LIST);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Grid adapter over mSelectedImages. It appends one 'add' cell while fewer than nine images
	 * are selected.
	 */
	private class ImageThumbAdapter extends BaseAdapter
	{
		/**
		 * Entry with id -2 that marks the add cell for getView.
		 */
		private ImageEntry itemAdd = new ImageEntry();

		public ImageThumbAdapter()
		{
			itemAdd.id = -2;
		}

		@Override
		public int getCount()
		{
			// Three images give four cells; nine images give nine cells with no add cell.
			int size = mSelectedImages.size();
			if (size < 9)
			{
				size++;
			}
			return size;
		}

		@Override
		public ImageEntry getItem(int position)
		{
			int size = mSelectedImages.size();
			// Returns null outside 0..size, the add entry at size, and the image otherwise.
			if (position < 0 || position > size)
			{
				return null;
			}
			if (position == size)
			{
				return itemAdd;
			}
			return mSelectedImages.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			ImageView imageView;
			// The row's ImageView is kept as the view tag, so a recycled row skips findViewById.
			if (view == null)
			{
				view = LayoutInflater.from(PublishActivity.this).inflate(R.layout.publish_image_thumb_item, null);
				imageView = (ImageView) view.findViewById(R.id.publish_image_thumb);
				view.setTag(imageView);
			}
			else
			{
				imageView = (ImageView) view.getTag();
			}
			ImageEntry ie = getItem(position);
			// The add cell shows the add drawable with no bitmap. A photo clears that background
			// and loads its actualPath through XUtilsImageLoader, with a default placeholder.
			if (ie.id == -2)
			{
				imageView.setBackgroundResource(R.drawable.btn_add_selector);
				imageView.setImageBitmap(null);
			}
			else
			{
				imageView.setBackgroundDrawable(null);
				XUtilsImageLoader.load(ie.actualPath
					, XUtilsImageLoader.Shrink.NONE
					, imageView, null, R.drawable.photo_default);
			}

			return view;
		}
	}

	/**
	 * Hides the video preview. With no images it hides the grid and allows SMS again. Otherwise it
	 * shows and refreshes the grid and puts SMS back to mode 0.
	 */
	public void updateImages()
	{
		mVideoViewContainer.setVisibility(View.GONE);

		if (mSelectedImages.size() == 0) {
			mImageGridView.setVisibility(View.GONE);
			mPicSeparator.setVisibility(View.GONE);
			enableSmsMode();
		}
		else
		{
			mImageGridView.setVisibility(View.VISIBLE);
			mPicSeparator.setVisibility(View.VISIBLE);
			mThumbAdapter.notifyDataSetChanged();
			disableSmsMode();
		}
	}

	/**
	 * Shows the video thumbnail when a path exists and puts SMS back to mode 0. Without a path it
	 * hides the preview and allows SMS again.
	 */
	public void updateVideo()
	{
		if (isVideo)
		{
			mImageGridView.setVisibility(View.GONE);
			mPicSeparator.setVisibility(View.GONE);
			if (mVideoPath != null && mVideoPath.length() > 0)
			{
				mVideoViewContainer.setVisibility(View.VISIBLE);

				Bitmap bitmap = null;
				int maxSize = ViewUtils.dipToPx(this, 80);
				if (SystemUtil.isSupportGetVideoFrame()) {
					bitmap = VideoUtil.getVideoFileBitmap(mVideoPath, false);
				}
				ViewGroup.LayoutParams params = mVideoThumbnail.getLayoutParams();
				if (bitmap != null)
				{
					// Scales the thumbnail so its long side is 80dp and its short side at least
					// 30dp. With 80dp = 240px and 30dp = 90px, a 1080x1920 frame gives width
					// 1080*240/1920 = 135 and height 240.
					if(bitmap.getHeight() > bitmap.getWidth()) {
						int maxWidth = bitmap.getWidth() * maxSize / bitmap.getHeight();
						if (maxWidth < ViewUtils.dipToPx(this, 30)) {
							maxWidth = ViewUtils.dipToPx(this, 30);
						}
						params.width = maxWidth;
						params.height = maxSize;
					} else {
						int maxHeight = bitmap.getHeight() * maxSize / bitmap.getWidth();
						params.width = maxSize;
						if (maxHeight < ViewUtils.dipToPx(this, 30)) {
							maxHeight = ViewUtils.dipToPx(this, 30);
						}
						params.height = maxHeight;
					}
					mVideoThumbnail.setImageBitmap(bitmap);
				}
				else
				{
					// When no frame could be read, a grey 80dp square is shown instead.
					params.height = maxSize;
					params.width = maxSize;
					mVideoThumbnail.setLayoutParams(params);
					mVideoThumbnail.setImageResource(R.color.gray);
				}

				disableSmsMode();
			}
			else
			{
				mVideoViewContainer.setVisibility(View.GONE);
				enableSmsMode();
			}
		}

	}
	/**
	 * Only surveys are checked. Each of the first mSurveyOptionCount trimmed names is compared
	 * with every later one, and the first duplicate shows a toast and returns false. For example,
	 * names 'Yes', 'No ' and 'No' with count 3 fail on the last two.
	 */
	private boolean checkPublishValid()
	{
		boolean result = true;
		if (isSurvey)
		{
			for (int i = 0; i < mSurveyOptionNames.size(); i++)
			{
				String optionName = mSurveyOptionNames.get(i).trim();
				for (int j = i + 1; j < mSurveyOptionCount; j++)
				{
					String name = mSurveyOptionNames.get(j).trim();
					if (optionName.equals(name))
					{
						result = false;
						Toast.makeText(PublishActivity.this, R.string.survey_option_name_same_error, Toast.LENGTH_LONG).show();
						break;
					}
				}
				if (!result || i == mSurveyOptionCount - 1)
				{
					break;
				}
			}
		}
		return result;
	}

	private boolean isPublishEnabled()
	{
		boolean result = false;
		if (isSurvey)
		{
			// A survey needs a deadline and a scope, meaning chosen classes or select-all, plus a
			// name for each used option. It can then be posted with a video or images, with
			// non-empty text in text mode that fits the SMS limit, or with a recording in voice
			// mode.
			if (mSurveyTimeTextView.getText() == null
					|| mSurveyTimeTextView.getText().length() == 0
					|| (mSurveyClassUserIds == null || mSurveyClassUserIds
							.size() == 0) && (isSurveySelectAll == false))
			{
				result = false;
			}
			else
			{
				for (int index = 0; index < mSurveyOptionCount; index++)
				{
					String optionName = mSurveyOptionNames.get(index);
					if (optionName.length() == 0)
					{
						result = false;
						return result;
					}
				}
				if (isVideo && mVideoPath != null)
				{
					return true;
				}
				if (mSelectedImages.size() > 0)
				{
					return true;
				}
				String text = messageView.getText().toString();
				text = text.trim();
				if ((mSmsNotiType == 1 || mSmsNotiType == 2) && maxSmsLength < text.length())
				{
					result = false;
				}
				else if ((text != null && text.length() != 0)
						&& inputState == STATE_TEXT)
				{
					result = true;
				}
				else if ((recordTempPath != null &&
						recordTempPath.length() > 0)
						&& mRecordTime > 0 && inputState != STATE_TEXT)
				{
					result = true;
				}
			}
		}
		else if (mRangeType == RANGE_NONE ||
				(isMeeting && (mMeetingTimeTextView.getText() == null
				|| mMeetingTimeTextView.getText().length() == 0)))
		{
			result = false;
		}
		else
		{
			// A video or images enable posting before the SMS length check runs.
			if (isVideo && mVideoPath != null)
			{
				return true;
			}
			if (mSelectedImages.size() > 0)
			{
				return true;
			}
			String text = messageView.getText().toString();
			text = text.trim();
			// For example, in SMS mode 1 with maxSmsLength 64, a 65-character trimmed body
			// disables posting even with a place set.
			if ((mSmsNotiType == 1 || mSmsNotiType == 2) && maxSmsLength < text.length())
			{
				result = false;
			}
			else if (mEntry == 3
					&& atName != null && text != null &&
					text.length() != 0)
			{
				result = true;
			}
			else if (mEntry == 2
					&& withPeople != null && withPeople.size() > 0
					&& text != null && text.length() != 0)
			{
				result = true;
			}
			else if ((text != null && text.length() != 0)
					&& inputState == STATE_TEXT)
			{
				result = true;
			}
			else if ((recordTempPath != null &&
					recordTempPath.length() > 0)
					&& mRecordTime > 0 && inputState != STATE_TEXT)
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Makes the title bar's post button clickable exactly when isPublishEnabled() is true. Callers
	 * use it after any change to range, media, text, mode or survey fields.
	 */
	private void syncPublishButton()
	{
		if (isPublishEnabled())
		{
			mTitleActionBar.setRightButtonClickable(true);
		}
		else
		{
			mTitleActionBar.setRightButtonClickable(false);
		}
	}

	/**
	 * Addressing for one note: the 'to' value, xrep (set to a school or class userId), and the
	 * specific user ids in abouts.
	 */
	private class NoteRangeInfo
	{
		int to;
		String xrep;
		List<String> abouts;
	}

	private NoteRangeInfo getNoteRange()
	{
		NoteRangeInfo nri = new NoteRangeInfo();
		// Surveys by masters, form masters and doctors go to the school's user, with the chosen
		// class ids in abouts. Other surveys go to the first chosen class user.
		if (isSurvey)
		{
			if(myProfile.isMaster() || myProfile.isFormMaster() || myProfile.isDoctor())
			{
                School school = SchoolDao
                        .getSchoolByID(myProfile.getCurrentSchoolId());
                nri.to = 1;
                nri.xrep = school.userId;
                nri.abouts = new ArrayList<String>(mSurveyClassUserIds);
			}
			else {
				nri.to = 1;
				nri.xrep = mSurveyClassUserIds.get(0);
			}
		}
		else
		{
			// Whole school goes to the school user plus any picked ids. All teachers uses
			// TO_CO_WORKER with the picked ids. A class goes to its user. Specific students go to
			// the class user with the student ids. Combinations this screen should not produce
			// throw XddException 20000.
			switch (mRangeType)
			{
				case RANGE_NONE:
					// should never occur
					throw(new XddException(20000, "RANGE not set but " +
							"clicked Finish"));
				case RANGE_TYPE_ALL_IN_SCHOOL:
				{
					School school = SchoolDao.getSchoolByID(myProfile.getCurrentSchoolId());
					nri.xrep = school.userId;
					nri.to = 1;
					nri.abouts = new ArrayList<String>(mRangeIds);
					break;
				}
				case RANGE_TYPE_ALL_TEACHERS:
					nri.to = TO_CO_WORKER;
					nri.abouts = new ArrayList<String>(mRangeIds);
					break;
				case RANGE_TYPE_ALL_IN_CLASS:
				case RANGE_TYPE_SPEC_CLASS:
					if (!myProfile.canPublishWholeScopeNote())
					{
						nri.xrep = mRangeClass.userId;
						nri.to = 1;
					}
					else
					{
						throw(new XddException(20000,
										"master chose ALL_IN_CLASS"));
					}
					break;
				case RANGE_TYPE_SPEC_STUDENTS:
					if (!myProfile.canPublishWholeScopeNote())
					{
						if (mRangeIds.size() > 0)
						{
							nri.to = 1;
							nri.xrep = mRangeClass.userId;
							nri.abouts = new ArrayList<String>(mRangeIds);
						}
						else
						{
							throw(new XddException(20000, "mRangeStudentIds not set"));
						}
					}
					else
					{
						throw(new XddException(20000,
										"master chose SPEC_STUDENTS"));
					}
					break;
				default:
					break;
			}
		}
		return (nri);
	}

	/**
	 * Runs when PublishTask ends. Success closes the screen. A draft-save failure is reported and
	 * shown as a toast. Any other failure only clears isPublishing, so the user can press the
	 * button again.
	 */
	private TaskUtil.ProtocolCompletion onPublishDone = new TaskUtil.ProtocolCompletion()
	{
		@Override
		public void onComplete(int returnCode, XddException e)
		{
			closeProgressBar();
			if (returnCode == 0)
			{
				finish();
			}
			else if (returnCode == ERROR_FAILED_TO_SAVE_DRAFT)
			{
				UmengAnalyticsUtil.errorReport(e);
				activityToast.show(R.string.publish_failed_to_save_draft, Toast.LENGTH_SHORT);
			}
			isPublishing = false;
		}
	};

	/**
	 * Code wrapped around any constructor or database error in insertDraftNote, matched in
	 * onPublishDone.
	 */
	private static final int ERROR_FAILED_TO_SAVE_DRAFT = 120001;

	/**
	 * Builds a Note, writes it and its draft list entries in one transaction, then broadcasts the
	 * new id and combinId. Constructor errors and database errors are both rethrown as
	 * ERROR_FAILED_TO_SAVE_DRAFT.
	 */
	private void insertDraftNote(int requestType, int entry, int to,
								 String xrep, List<String> aboutList, String text, List<String> picUrls,
								 String voicePath, int len, List<String> with, String atName, float lo,
								 float la, boolean isPrivate, Calendar userTime, boolean isDraft,
								 int shareOption, int smsNotiType, long eventTime, List<String> options,
								 boolean isCommentEnabled) {
		Note note = null;
		try {
			note = new Note(requestType, entry, to, xrep, aboutList, text, picUrls, voicePath, len, withPeople,
					atName, lo, la, isPrivate, userTime,
					null, true, shareOption, smsNotiType, eventTime, options, isCommentEnabled, isNoteDeleted);
		}
		catch (Exception e)
		{
			// 将constructor的抛出构成note对象的错误包裹起来统一处理
			throw(new XddException(ERROR_FAILED_TO_SAVE_DRAFT, e));
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", note.id);
		// combinId joins the note's creation time in milliseconds with its id through
		// MiscUtils.getCombinId. It is the key given to every store and to the broadcast.
		String combinId = MiscUtils.getCombinId(note.createAt.getTimeInMillis(), note.id);
		map.put("combinId", combinId);
		try
		{
			// With the begin, successful, end pattern, an exception skips
			// setTransactionSuccessful, so endTransaction discards every insert rather than
			// leaving some stores written.
			XddApp.database.beginTransaction();
			NoteDao.insert(note);
			StoreMgr.openHomeStore().insertDraft(map);
			// The home store always gets the draft. Own notes also go to My Notes, secret notes to
			// the private store, and non-drafts to the current user's notes store.
			if (note.senderId.equals(ProfileDao.getCurrent().id)) {
				StoreMgr.openMyNotesStore().insertDraft(map);
			}
			if (note.isSecret) {
				StoreMgr.openPrivateNotesStore().insertDraft(map);
			}
			if (!note.isDraft()) {
				Profile profile = ProfileDao.getCurrent();
				if (profile != null) {
					StoreMgr.openUserNotesStore(profile.id).insertDraft(map);
				}
			}

			XddApp.database.setTransactionSuccessful();
		} catch (Exception e){
			LogUtils.e(TAG, "Save note draft failure", e);
			throw(new XddException(ERROR_FAILED_TO_SAVE_DRAFT, e));
		}
		finally
		{
			XddApp.database.endTransaction();
		}

		// Sent only after the transaction has closed, so receivers can read the note.
		Intent intent = new Intent("com.brinotro.zella.draftadded");
		intent.putExtra("id", note.id);
		intent.putExtra("combinId", combinId);
		XddApp.context.sendBroadcast(intent);
	}

	@Override
	public void showSubmitAttach(boolean isShowInputMethod)
	{
		// With true, only the keyboard is requested. With false, the option rows come back and the
		// voice layout hides outside text mode. Both cases close the emoji panel.
		if (isShowInputMethod)
		{
			showsoftinput();
		}
		else
		{
			containerLayout.setVisibility(View.VISIBLE);
			if (inputState != STATE_TEXT)
			{
				voiceLayout.setVisibility(View.GONE);
			}
		}
		publishExpression.hidden();
	}

	public void hideSubmitAttach()
	{
		// A NullPointerException from the service or the window is reported instead of crashing
		// the screen.
		try
		{
			InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View docView = this.getWindow().getDecorView();
			if (docView != null)
			{
				m.hideSoftInputFromWindow(docView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		catch (NullPointerException e)
		{
			UmengAnalyticsUtil.errorReport(e);
		}
	}

	@Override
	public void setExpression(String text, int resId, int expressionType)
	{
		if (text == null || text.length() < 1)
			return;
		// type 5: text holds a hex code point after a two-character prefix
		if (expressionType == 5)
		{
			// For example, if the part after the first two characters is '1F600', it parses to one
			// code point stored as two UTF-16 chars, so the cursor later advances by 2.
			int[] code = new int[1];
			code[0] = Integer.parseInt(text.substring(2, text.length()), 16);
			text = new String(code, 0, 1);
		}
		StringBuffer messageText = new StringBuffer(messageView.getText()
				.toString());
		// Inserts at the selection end and places the cursor just past the inserted text.
		int currentSelection = messageView.getSelectionEnd();
		messageText.insert(currentSelection, text);
		messageView.setText(messageText);
		currentSelection = currentSelection + text.length();
		messageView.setSelection(currentSelection);
	}

	@Override
	public void setText(CharSequence text, int backward)
	{
		// Appends the text and places the cursor 'backward' chars before the end. For example,
		// appending 'ab' to 'xy' with backward 1 puts the cursor at 3, between 'a' and 'b'.
		messageView.append(text);
		messageView.setSelection(messageView.getText().length() - backward);

	}

	@Override
	public void showsoftinput()
	{
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager != null)
		{
			manager.showSoftInput(messageView, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Flattens the chooser's class map into mRangeIds. The all-school key switches to
	 * RANGE_TYPE_ALL_IN_SCHOOL with no ids. Otherwise a class with an empty list or the
	 * all-in-class marker adds the class's own user id, and any other list adds its user ids. For
	 * example, {c1: [], c2: [s1, s2]} gives [c1's userId, s1, s2].
	 */
	private void updateRangeIdFromMap(Map<String, List<String>> map)
	{
		mRangeIds.clear();
		if (map != null && map.size() > 0)
		{
			if (map.containsKey("item_id_all_in_school"))
			{
				mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
			}
			else
			{
				Set<String> classIds = map.keySet();
				for (String clsId : classIds)
				{
					List<String> value = map.get(clsId);
					if (value == null || value.size() <= 0
							|| value.contains("item_id_all_in_class"))
					{
						ClassEntity c = ClassDao.getClassById(clsId);
						if (c != null)
						{
							mRangeIds.add(c.userId);
						}
					}
					else
					{
						mRangeIds.addAll(value);
					}
				}
				// Classes come first, then students, and marker strings are removed. A null or
				// empty map leaves the list empty.
				mRangeIds = getSortSelected(mRangeIds);
				mRangeIds.remove("item_id_all_in_class");
				mRangeIds.remove("item_id_all_in_school");
				mRangeIds.remove("item_id_all_teachers");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled results leave all other state untouched; a cancelled range choice restores
		// the earlier range type.
		if (requestCode == 15)
		{
			if (resultCode != RESULT_OK && mRangeTypeBeforeChoose != -1)
			{
				mRangeType = mRangeTypeBeforeChoose;
			}
			mRangeTypeBeforeChoose = -1;
		}
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			// The chooser returns either the all-in-school marker first or the chosen class user
			// ids.
			case 27:
				ArrayList<String> selectedClassIds = data
						.getStringArrayListExtra("survey.class_id_list");
				if (selectedClassIds.get(0).equals("item_id_all_in_school"))
				{
					mSurveyClassUserIds.clear();
					isSurveySelectAll = true;
				}
				else
				{
					isSurveySelectAll = false;
					mSurveyClassUserIds.clear();
					mSurveyClassUserIds.addAll(selectedClassIds);
				}
				updateSurveyUI();
				break;
			case 28:
				String optionName = data.getStringExtra("com.brinotro.xdddev.yuan.String");
				// The default index 4 rejects a result without an index. Names are trimmed before
				// they are stored.
				int optionIndex = data.getIntExtra("com.brinotro.xdddev.yuan.Int", 4);
				if (optionIndex < 4 && optionName != null)
				{

					mSurveyOptionNames.set(optionIndex, optionName.trim());
					updateSurveyUI();
				}
				break;
			case 12:
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					updateLocation((PointsOfInterest) extras.get("com.brinotro.xdddev.yuan.Object"));
				}
				break;
			// A camera or gallery result. A video replaces all images; an image clears any video
			// path and is appended. The grid itself is refreshed by onResume, which follows this
			// callback.
			case 20:
				if (data != null)
				{
					String path = data.getStringExtra("com.brinotro.xdddev.yuan.String");
					int type = data.getIntExtra("com.brinotro.xdddev.yuan.Type", -1);
					if (path != null && path.length() > 0 &&
							(type == 20 ||
								type == 30 ||
								type == 31))
					{
						isVideo = data.getBooleanExtra("com.brinotro.xdddev.yuan.flag", false);
						if (isVideo)
						{
							mSelectedImages.clear();
							mVideoPath = path;
							updateVideo();
						}
						else
						{
							if (mVideoPath != null && mVideoPath.length() > 0)
							{
								mVideoPath = null;
							}
							addFilteredImage(path);
						}
					}
				}
				break;
			// The filter and picker screens return the full list. It replaces the selection and
			// drops any video.
			case 25:
			case 31:
				if (isVideo)
				{
					isVideo = false;
					mVideoPath = null;
				}
				ArrayList<String> filterImageResult = data.getStringArrayListExtra("com.brinotro.xdd.filter_image_list");
				mSelectedImages.clear();
				mSelectedImages.addAll(ImageEntry.parseFilterStringList(filterImageResult));
				break;
			case 16:
				// A deleted clip clears the path, and updateVideo hides the preview and allows SMS
				// again.
				boolean isDelete = data.getBooleanExtra("com.brinotro.xdddev.yuan.flag", false);
				if (isDelete)
				{
					mVideoPath = null;
					updateVideo();
				}
				break;

			// A map result from the school-wide chooser is flattened into mRangeIds. A list result
			// is read by its first element: a marker selects the matching whole-group type, type 1
			// means specific students, a forced SPEC_CLASS takes the first id as the class, and
			// any other type keeps the ids.
			case 15:
				if (data != null)
				{
					Bundle bundle = data.getExtras();
					if (bundle.containsKey("publish.range_id_map"))
					{
						mMasterRangeMap = (Map<String, List<String>>) data
								.getSerializableExtra("publish.range_id_map");
						updateRangeIdFromMap(mMasterRangeMap);
					}
					else
					{
						mMasterRangeMap = null;
						List<String> selected = bundle
								.getStringArrayList("publish.range_id_list");
						int selectType = data.getIntExtra("com.brinotro.xdddev.yuan.Type", 0);
						if (selected != null && selected.size() != 0)
						{
							String first = selected.get(0);
							if (first.equals("item_id_all_in_class"))
							{
								mRangeIds.clear();
								mRangeType = RANGE_TYPE_ALL_IN_CLASS;
							}
							else if (first.equals("item_id_all_teachers"))
							{
								mRangeIds.clear();
								mRangeType = RANGE_TYPE_ALL_TEACHERS;
							}
							else if (first.equals("item_id_all_in_school"))
							{
								mRangeIds.clear();
								mRangeType = RANGE_TYPE_ALL_IN_SCHOOL;
							}
							else
							{
								if (selectType == 1)
								{
									mRangeType = RANGE_TYPE_SPEC_STUDENTS;
									mRangeIds.clear();
									mRangeIds.addAll(selected);
								}
								else if (mRangeType == RANGE_TYPE_SPEC_CLASS)
								{
									mRangeClass = ClassDao.getClassById(first);
									if (mRangeClass == null)
									{
										mRangeType = RANGE_NONE;
									}
								}
								else
								{
									mRangeIds.clear();
									mRangeIds.addAll(selected);
								}
							}
						}
					}
					// Redraws the range even when nothing usable came back, so a restored type is
					// shown again.
					setPublishRange(mRangeType);
				}
				break;
			}
		}
	}

	/**
	 * Reorders in place: class users (type 2) first, then students (type 1), each in their
	 * original order. Ids of any other type are dropped. For example, [s1, c1, s2] becomes [c1,
	 * s1, s2].
	 */
	private ArrayList<String> getSortSelected(ArrayList<String> selected)
	{
		List<String> classSelected = new ArrayList<String>();
		List<String> studentSelected = new ArrayList<String>();
		for (String id : selected)
		{
			User user = UserDao.getUserByID(id);
			// user type 2: class, 1: student
			if (user.type == 2)
			{
				classSelected.add(id);
			}
			else if (user.type == 1)
			{
				studentSelected.add(id);
			}
		}
		selected.clear();
		selected.addAll(classSelected);
		selected.addAll(studentSelected);
		return (selected);
	}

	private void updateLocation(PointsOfInterest poi)
	{
		// A null place is ignored, so the previous place stays.
		if (poi != null)
		{
			this.mPoi = poi;
			this.latitude = poi.latitude;
			this.longitude = poi.longitude;
			this.atName = poi.name;
			mLocationText.setText(atName);
		}
	}

	/**
	 * Preselection is the map when one exists. Otherwise it is the current ids for school-wide
	 * types, or the all-in-school marker when there are none, or the chosen class id.
	 * select.student is true only for school-wide posters in the all-in-school range. The result
	 * returns under request 15.
	 */
	private void entryRangeChooseActivity()
	{
		Intent intent = new Intent(PublishActivity.this, PublishRangeActivity.class);
		if (myProfile.canPublishWholeScopeNote() && mRangeType == RANGE_TYPE_ALL_IN_SCHOOL)
		{
			intent.putExtra("com.brinotro.xdd.select.student", true);
		}
		else
		{
			intent.putExtra("com.brinotro.xdd.select.student", false);
		}

		intent.putExtra("com.brinotro.xdddev.yuan.Type", 3);
		intent.putExtra("com.brinotro.xdddev.yuan.Int", mRangeType);
		if (mMasterRangeMap != null)
		{
			intent.putExtra("publish.range_id_map",
					(Serializable) mMasterRangeMap);
		}
		else
		{
			ArrayList<String> tmpIds = new ArrayList<String>();
			switch (mRangeType)
			{
			case RANGE_TYPE_ALL_TEACHERS:
			case RANGE_TYPE_ALL_IN_SCHOOL:
				if (mRangeIds != null && mRangeIds.size() > 0)
				{
					tmpIds.addAll(mRangeIds);
				}
				else
				{
					tmpIds.add("item_id_all_in_school");
				}
				break;
			case RANGE_TYPE_SPEC_CLASS:
				if (mRangeClass != null)
				{
					tmpIds.add(mRangeClass.id);
				}
				break;
			}
			intent.putStringArrayListExtra("publish.range_id_list", tmpIds);
		}
		startActivityForResultWithTitle(intent, 15, curTitle, curTitlePicId);
	}

	/**
	 * Opens the chooser for students of mRangeClass, preselected with the whole-class marker or
	 * the current students, and passes the images along as JSON. mRangeClass must already be set.
	 * The result returns under request 15.
	 */
	private void entryStudentsChooseActivity()
	{
		ArrayList<String> tmpIds = new ArrayList<String>();
		switch (mRangeType)
		{
		case RANGE_TYPE_ALL_IN_CLASS:
			tmpIds.add("item_id_all_in_class");
			break;
		case RANGE_TYPE_SPEC_STUDENTS:
			tmpIds.addAll(mRangeIds);
			break;
		}

		Intent intent = new Intent(PublishActivity.this, PublishRangeActivity.class);
		intent.putExtra("com.brinotro.xdddev.yuan.String", mRangeClass.id);
		intent.putExtra("com.brinotro.xdddev.yuan.Type", 1);
		intent.putStringArrayListExtra("publish.range_id_list", tmpIds);
		if (mSelectedImages.size() > 0) {
			ArrayList<String> imagesArray = new ArrayList<String>();
			for (ImageEntry i : mSelectedImages) {
				imagesArray.add(i.toJson());
			}
			intent.putExtra("publish.range_image_list", imagesArray);
		}

		startActivityForResultWithTitle(intent, 15, curTitle, curTitlePicId);
	}

	private void enterSurveyPostState(boolean forceFlag)
	{
		// forceFlag true means a user switch. If already in survey mode it does nothing; otherwise
		// the current range becomes the survey scope: the class for teachers, or the class ids
		// found in mRangeIds for school-wide posters. With false, as from onResume, only the UI is
		// redrawn.
		if (isSurvey && forceFlag)
		{
			return;
		}
		else
		{
			if (forceFlag)
			{
				mSurveyClassUserIds.clear();
				if (!myProfile.canPublishWholeScopeNote())
				{
					if (mRangeClass != null && mRangeClass.userId != null)
					{
						mSurveyClassUserIds.add(mRangeClass.userId);
					}
				}
				else
				{
					if (mRangeIds != null && mRangeIds.size() > 0)
					{
						for (String userId : mRangeIds)
						{
							ClassEntity cls = ClassDao.getClassByUserId(userId);
							if (cls != null)
							{
								mSurveyClassUserIds.add(userId);
							}
						}
					}
				}
			}

			isMeeting = false;
			isSurvey = true;
			updateSurveyUI();
			mTitleActionBar
					.setMiddleText(getString(R.string.publish_title_entry_post_survey));
			mMeetingTimeViewContainer.setVisibility(View.GONE);
			mSurveyViewContainer.setVisibility(View.VISIBLE);
			mSurveyTimeTextView.setText(mSurveyTimeString);
			// Surveys hide the school-wide, range, target and location rows, so only the survey
			// scope decides the audience.
			mMasterRangeContainer.setVisibility(View.GONE);
			mRangeContainer.setVisibility(View.GONE);
			mRangeTargetContainer.setVisibility(View.GONE);
			mLocationView.setVisibility(View.GONE);
			syncPublishButton();
		}
	}

	private void enterMeetingPostState(boolean forceFlag)
	{
		if (isMeeting && forceFlag)
		{
			return;
		}
		else
		{
			// Switching from a survey takes the first survey class as mRangeClass, or none.
			if (isSurvey && forceFlag)
			{
				if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0)
				{
					mRangeClass = ClassDao.getClassByUserId(mSurveyClassUserIds.get(0));
				}
				else
				{
					mRangeClass = null;
				}
			}

			isMeeting = true;
			isSurvey = false;
			mTitleActionBar
					.setMiddleText(getString(R.string.publish_title_entry_post_meeting));
			mMeetingTimeViewContainer.setVisibility(View.VISIBLE);
			mMeetingTimeTextView.setText(mMeetingTimeString);
			mSurveyViewContainer.setVisibility(View.GONE);
			// Meetings show the time, range, target and location rows, but never the school-wide
			// choices.
			mMasterRangeContainer.setVisibility(View.GONE);
			mRangeContainer.setVisibility(View.VISIBLE);
			mRangeTargetContainer.setVisibility(View.VISIBLE);
			mLocationView.setVisibility(View.VISIBLE);
			syncPublishButton();
		}
	}

	private void enterNormalPostState(boolean forceFlag)
	{

		// Returns at once when already in normal mode.
		if (!isMeeting && !isSurvey)
		{
			return;
		}
		else
		{
			// Coming from a survey with forceFlag: school-wide posters merge the survey classes
			// into the map and flatten it, while others take the first survey class. For example,
			// map {c1: [], c2: [s1]} with survey classes for c2 and c3 becomes {c2: [s1], c3: []}.
			// An empty c1 that is no longer chosen is dropped.
			if (isSurvey && forceFlag)
			{
				if (myProfile.canPublishWholeScopeNote())
				{
					mRangeIds.clear();
					if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0)
					{
						if (mMasterRangeMap != null)
						{
							for (String surveyClassUserId : mSurveyClassUserIds)
							{
								ClassEntity ce = ClassDao.getClassByUserId(surveyClassUserId);
								if (ce != null)
								{
									if (!mMasterRangeMap.containsKey(ce.id))
									{
										mMasterRangeMap.put(ce.id, new ArrayList<String>());
									}
								}
							}
							Set<String> toBeRemoved = new HashSet<String>();
							for (String key : mMasterRangeMap.keySet())
							{
								ClassEntity ce = ClassDao.getClassById(key);
								if (ce != null)
								{
									List<String> list = mMasterRangeMap.get(key);
									if ((list == null || list.size() <= 0) &&
											!mSurveyClassUserIds.contains(ce.userId))
									{
										toBeRemoved.add(key);
									}
								}
							}
							for (String k : toBeRemoved)
							{
								mMasterRangeMap.remove(k);
							}
							updateRangeIdFromMap(mMasterRangeMap);
						}
						else
						{
							mRangeIds.addAll(mSurveyClassUserIds);
						}
					}
					else
					{
						updateRangeIdFromMap(mMasterRangeMap);
					}
				}
				else
				{
					if (mSurveyClassUserIds != null && mSurveyClassUserIds.size() > 0)
					{
						mRangeClass = ClassDao.getClassByUserId(mSurveyClassUserIds.get(0));
					}
					else
					{
						mRangeClass = null;
					}
				}
			}

			isMeeting = false;
			isSurvey = false;
			mTitleActionBar.setMiddleText(getString(R.string.publish_title_entry_post));
			mMeetingTimeViewContainer.setVisibility(View.GONE);
			mSurveyViewContainer.setVisibility(View.GONE);
			if (myProfile.canPublishWholeScopeNote())
			{
				mMasterRangeContainer.setVisibility(View.VISIBLE);
				mRangeContainer.setVisibility(View.GONE);
				mRangeTargetContainer.setVisibility(View.VISIBLE);
				mLocationView.setVisibility(View.VISIBLE);
			}
			else
			{
				mMasterRangeContainer.setVisibility(View.GONE);
				mRangeContainer.setVisibility(View.VISIBLE);
				mRangeTargetContainer.setVisibility(View.VISIBLE);
				mLocationView.setVisibility(View.VISIBLE);
			}
			// Redraws the range for the restored or merged fields, which also re-syncs the button.
			setPublishRange(mRangeType);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back closes an open emoji panel first. Only a second press leaves the screen.
		if (publishExpression.getVisibility() == View.VISIBLE)
		{
			showSubmitAttach(false);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Collects the current fields into one draft note, then starts the publish service.
	 */
	private class PublishTask extends AbstractTask
	{
		@Override
		public void execute() throws Exception
		{
			String text = messageView.getText().toString();
			text = StringUtil.trimEnd(text);
			int shareType = 0;
			boolean isPrivate = false;
			int dstEntry = mEntry;
			boolean isCommentEnabled = mMasterCommentSwitchCheckBox.isChecked();
			long eventTime = 0;
			List<String> options = new ArrayList<String>();

			// request type: 10 video, 2 images, 17 voice, 1 text
			int requestType = 1;
			// Video wins over images, images over voice, and text is the fallback type 1.
			if (isVideo && mVideoPath != null &&
					mVideoPath.length() != 0)
			{
				requestType = 10;
			}
			else if (mSelectedImages.size() > 0) {
				requestType = 2;
			}
			else if (recordTempPath != null &&
					recordTempPath.length() > 0
					&& mRecordTime > 0 && inputState != STATE_TEXT)
			{
				requestType = 17;
			}
			// A voice note posts without text. Otherwise any recording is dropped from the fields
			// before saving.
			if (recordTempPath != null && recordTempPath.length() > 0
					&& mRecordTime > 0 && inputState != STATE_TEXT)
			{
				text = null;
			}
			else
			{
				recordTempPath = null;
				mRecordTime = 0;
			}

			NoteRangeInfo nri = getNoteRange();
			// Masters and form masters always post as entry 6. Meeting and survey entries override
			// this below.
			if (isMasterOrFormMaster())
			{
				dstEntry = 6;
			}

			List<String> picUrls = new ArrayList<String>();
			if (requestType == 10) {
				picUrls.add(mVideoPath);
			} else {
				for (ImageEntry ie : mSelectedImages)
				{
					picUrls.add(ie.actualPath);
				}
			}

			// Meeting and survey times are parsed back from their text views with DateUtil's DHM
			// format. Text that does not parse throws ParseException, and no draft is written.
			if (isMeeting)
			{
				dstEntry = 13;
				Calendar calendar = Calendar.getInstance();
				DateFormat format = DateUtil.getDHMDateTimeFormat();
				Date date = format.parse(mMeetingTimeTextView.getText().toString());
				calendar.setTime(date);
				eventTime = calendar.getTimeInMillis();
			}

			if (isSurvey)
			{
				dstEntry = 14;
				Calendar calendar = Calendar.getInstance();
				DateFormat format = DateUtil.getDHMDateTimeFormat();
				Date date = format.parse(mSurveyTimeTextView.getText().toString());
				calendar.setTime(date);
				eventTime = calendar.getTimeInMillis();
				// Only the first mSurveyOptionCount names are posted.
				for (int i = 0; i < mSurveyOptionCount; i++)
				{
					String optionName = mSurveyOptionNames.get(i);
					options.add(optionName);
				}
			}

			if (isPrivate)
			{
				insertDraftNote(requestType, dstEntry, 1,
								null, nri.abouts, text, picUrls, recordTempPath,
								mRecordTime, withPeople, atName, longitude, latitude,
								isPrivate, Calendar.getInstance(), true, shareType,
						mSmsNotiType, eventTime, options, isCommentEnabled);
			}
			else
			{
				insertDraftNote(requestType, dstEntry, nri.to, nri.xrep,
								nri.abouts, text, picUrls, recordTempPath,
								mRecordTime, withPeople, atName, longitude, latitude,
								isPrivate, Calendar.getInstance(), true, shareType,
						mSmsNotiType, eventTime, options, isCommentEnabled);
			}
			// Starts only after the draft has been written and broadcast.
			XddApp.startPublishService();
		}
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked)
	{
		switch (clicked)
		{
		case RIGHT:
			// Re-checks whether posting is allowed, ignores taps while a publish is running, and
			// validates survey option names before starting. The progress bar is tied to the
			// returned task thread.
			if (isPublishEnabled() && !isPublishing)
			{
				if (checkPublishValid())
				{
					isPublishing = true;
					TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new PublishTask(),
							onPublishDone);
					startProgressBar(R.string.common_processing, thread);
				}
			}
			break;
		case MIDDLE:
			// The middle title opens the title bar's menu.
			mTitleActionBar.showMenu();
			break;
		case LEFT:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Masters and form masters get only the meeting, survey or post hint. Others get one hint per
	 * entry code, defaulting to the post hint.
	 */
	private String getHintString()
	{
		int titleId;
		if (isMasterOrFormMaster())
		{
			switch (mEntry)
			{
			case 13:
				titleId = R.string.publish_meeting_hint;
				break;
			case 14:
				titleId = R.string.publish_survey_hint;
				break;
			default:
				titleId = R.string.publish_hint_post;
				break;
			}
		}
		else
		{
			switch (mEntry)
			{
			case 6:
				titleId = R.string.publish_hint_post;
				break;
			case 7:
				titleId = R.string.publish_hint_homework;
				break;
			case 10:
				titleId = R.string.publish_hint_food;
				break;
			case 11:
				titleId = R.string.publish_hint_course;
				break;
			case 15:
				titleId = R.string.publish_hint_child_rearing;
				break;
			case 12:
				titleId = R.string.publish_hint_trends;
				break;
			case 13:
				titleId = R.string.publish_meeting_hint;
				break;
			case 14:
				titleId = R.string.publish_survey_hint;
				break;
			default:
				titleId = R.string.publish_hint_post;
				break;
			}
		}
		return getString(titleId);
	}

	/**
	 * Same mapping as getHintString, but for titles.
	 */
	private String getTitleString()
	{
		int titleId;
		if (isMasterOrFormMaster())
		{
			switch (mEntry)
			{
			case 13:
				titleId = R.string.publish_title_entry_post_meeting;
				break;
			case 14:
				titleId = R.string.publish_title_entry_post_survey;
				break;
			default:
				titleId = R.string.publish_title_entry_post;
				break;
			}
		}
		else
		{
			switch (mEntry)
			{
			case 6:
				titleId = R.string.publish_title_entry_post;
				break;
			case 7:
				titleId = R.string.publish_title_entry_homework;
				break;
			case 10:
				titleId = R.string.publish_title_entry_food;
				break;
			case 11:
				titleId = R.string.publish_title_entry_course;
				break;
			case 15:
				titleId = R.string.publish_title_entry_child_rearing;
				break;
			case 12:
				titleId = R.string.publish_title_entry_trends;
				break;
			case 13:
				titleId = R.string.publish_title_entry_post_meeting;
				break;
			case 14:
				titleId = R.string.publish_title_entry_post_survey;
				break;
			default:
				titleId = R.string.publish_title_entry_post;
				break;
			}
		}
		return getResources().getString(titleId);
	}

	private void setPublishRange(int rangeType)
	{
		// The class row is hidden for school-wide posters, who choose through the school-wide rows
		// instead.
		if (myProfile.canPublishWholeScopeNote())
		{
			mRangeContainer.setVisibility(View.GONE);
		}
		else
		{
			mRangeContainer.setVisibility(View.VISIBLE);
		}
		switch (rangeType)
		{
		// Resets both names to grey hints. School-wide posters see one target prompt; others see
		// separate class and student prompts.
		case RANGE_NONE:
			mTextTargetName.setTextColor(getResources().getColor(R.color.gray));
			mTextRangeName.setTextColor(getResources().getColor(R.color.gray));
			if (myProfile.canPublishWholeScopeNote())
			{
				mTextTargetLabel.setText(R.string.publish_set_range);
				mTextTargetName.setText(R.string.publish_set_range_hint);
			}
			else
			{
				mTextRangeLabel.setText(R.string.publish_set_range_class);
				mTextRangeName.setText(R.string.publish_set_range_class_hint);
				mTextTargetLabel.setText(R.string.publish_set_range_students);
				mTextTargetName.setText(R.string.publish_set_range_students_hint);
			}
			break;
		// Shows the chosen names, or a school or grade label when no ids were picked. For example,
		// users A and B give A + splitter + B once the last character is cut.
		case RANGE_TYPE_ALL_IN_SCHOOL:
		case RANGE_TYPE_ALL_TEACHERS:
			updateMasterRange(rangeType);
			boolean rangeIdsAvailable = (mRangeIds != null && mRangeIds
					.size() > 0);
			mTextTargetName.setTextColor(getResources().getColor(R.color.common_theme_color));
			if (!rangeIdsAvailable)
			{
				if (myProfile.canPublishSchoolNote())
				{
					if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL)
					{
						mTextTargetName.setText(R.string.publish_range_all_in_school);
					}
					else
					{
						mTextTargetName.setText(R.string.publish_range_all_teachers);
					}
				}
				else if (myProfile.canPublishGradeNote())
				{
					if (rangeType == RANGE_TYPE_ALL_IN_SCHOOL)
					{
						mTextTargetName.setText(R.string.publish_range_all_in_grade);
					}
					else
					{
						mTextTargetName.setText(R.string.publish_range_all_teachers_grade);
					}
				}
			}
			else
			{
				String names = "";
				String sep = getString(R.string.common_item_splitter);
				for (String userId : mRangeIds)
				{
					User user = UserDao.getUserByID(userId);
					if (user != null)
					{
						names += user.getFullName() + sep;
					}
				}
				names = names.substring(0, names.length() - 1);
				EmotionManager.dealContent(mTextTargetName, names);
			}
			break;
		// Shows the class with an @ prefix and the whole-class target, then enables the target
		// row.
		case RANGE_TYPE_ALL_IN_CLASS:
			if (myProfile.canPublishWholeScopeNote())
			{
				throw(new XddException(20000,
								"master chose ALL_IN_CLASS"));
			}
			else
			{
				mTextRangeName.setTextColor(getResources().getColor(R.color.common_theme_color));
				EmotionManager.dealContent(mTextRangeName, "@" + mRangeClass.name);
				mTextTargetName.setText(R.string.publish_range_all_in_class);
				mTextTargetName
						.setTextColor(getResources().getColor(R.color.common_theme_color));
				mRangeTargetContainer.setEnabled(true);
			}
			break;
		// Lists each student's full name, or the raw id when the user is unknown, under the class
		// name.
		case RANGE_TYPE_SPEC_STUDENTS:
			String names = "";
			String sep = getString(R.string.common_item_splitter);
			for (String id : mRangeIds)
			{
				User user = UserDao.getUserByID(id);
				if (user != null)
				{
					names += user.getFullName() + sep;
				}
				else
				{
					names += id + sep;
				}
			}
			names = names.substring(0, names.length() - 1);
			mTextRangeName.setTextColor(getResources().getColor(R.color.common_theme_color));
			EmotionManager.dealContent(mTextRangeName, "@" + mRangeClass.name);
			mTextTargetName.setTextColor(getResources().getColor(R.color.common_theme_color));
			EmotionManager.dealContent(mTextTargetName, names);
			mRangeTargetContainer.setEnabled(true);
			break;
		// A resolved class becomes RANGE_TYPE_ALL_IN_CLASS here, so SPEC_CLASS never lasts past a
		// redraw. Without a class the method returns before the button is re-synced.
		case RANGE_TYPE_SPEC_CLASS:
			if (myProfile.canPublishWholeScopeNote())
			{
				throw(new XddException(20000,
								"master chose SPEC_CLASS:"));
			}
			else
			{
				if (mRangeClass != null)
				{
					mTextRangeLabel.setText(R.string.publish_set_range_class);
					EmotionManager.dealContent(mTextRangeName, "@" + mRangeClass.name);
					mTextTargetLabel.setText(R.string.publish_set_range_students);
					mTextTargetName.setText(R.string.publish_range_all_in_class);
					mTextTargetName
							.setTextColor(getResources().getColor(R.color.common_theme_color));
					mRangeTargetContainer.setEnabled(true);
					mRangeType = RANGE_TYPE_ALL_IN_CLASS;
				}
				else
				{
					return;
				}
			}
			break;
		default:
			break;
		}
		// Every range change ends here, so the button always matches the range that is shown.
		syncPublishButton();
	}

	/**
	 * Shows the record button in its idle or its releasing look, depending on istwo. Shows the
	 * voice preview with the last length, hides the editor, keyboard and emoji panel, and puts SMS
	 * back to mode 0. The microphone permission is requested without waiting for the answer.
	 */
	private void switchToRecordMode()
	{
		inputState = STATE_VOICE_RECORD;
		getRecoderPer();
		containerLayout.setVisibility(View.VISIBLE);
		voiceLayout.setVisibility(View.GONE);
		toRecord.setVisibility(View.VISIBLE);
		if (!istwo)
		{
			toRecord.setText(R.string.voice_record_record);
			toRecord.setTextColor(Color.parseColor("#1Bb8ce"));
			toRecord.setBackgroundResource(R.drawable.reply_bar_button_record_normal);
		}
		else
		{
			toRecord.setText(R.string.voice_record_release);
			toRecord.setTextColor(Color.WHITE);
			toRecord.setBackgroundResource(R.drawable.reply_bar_button_record_pressed);
		}
		voiceOrTextInput.setImageResource(R.drawable.publish_keyboard_button_selector);
		voiceContent.setVisibility(View.VISIBLE);
		if (mRecordTime >= 1)
		{
			recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
		}
		else
		{
			recordTimeTv.setText(StringUtil.stringForTimeDuration(0));
		}
		hideSubmitAttach();
		publishExpression.hidden();
		messageView.setVisibility(View.GONE);
		expressionButton.setVisibility(View.GONE);
		disableSmsMode();
	}

	/**
	 * Stops playback first. Only the switches from voice to text and from text to voice do
	 * anything. On return to text, SMS is allowed again only when there is no video and no image.
	 */
	private void entryInputMode(int mode, boolean showKeyBoard)
	{
		mediaPlayReset();

		if (mode == STATE_TEXT && inputState != STATE_TEXT)
		{
			inputState = STATE_TEXT;
			// With the keyboard coming up, the option rows stay hidden; otherwise they return.
			if (showKeyBoard)
			{
				containerLayout.setVisibility(View.GONE);
				voiceLayout.setVisibility(View.GONE);
			}
			else
			{
				containerLayout.setVisibility(View.VISIBLE);
				voiceLayout.setVisibility(View.GONE);
			}

			voiceLayout.setVisibility(View.GONE);
			toRecord.setVisibility(View.GONE);
			voiceContent.setVisibility(View.GONE);
			messageView.setVisibility(View.VISIBLE);
			expressionButton.setVisibility(View.VISIBLE);
			voiceOrTextInput.setImageResource(R.drawable.publish_voice_button_selector1);

			if (mVideoPath != null && mVideoPath.length() > 0) {
				disableSmsMode();
			} else if (mSelectedImages.size() > 0) {
				disableSmsMode();
			} else {
				enableSmsMode();
			}
		}
		else if (inputState == STATE_TEXT && (mode == STATE_VOICE_RECORD || mode == STATE_VOICE_RECORDING))
		{
			switchToRecordMode();
		}
	}

	/**
	 * A visible keyboard or emoji panel hides the option rows; otherwise they return. The mode is
	 * then re-applied through entryInputMode, so every keyboard change also stops playback.
	 */
	private void keyboardStateChanged(boolean isShowed)
	{
		if (isShowed || publishExpression.getVisibility() == View.VISIBLE)
		{
			if (isShowed)
			{
				publishExpression.hidden();
			}
			containerLayout.setVisibility(View.GONE);
			voiceLayout.setVisibility(View.GONE);
		}
		else
		{
			containerLayout.setVisibility(View.VISIBLE);
			if (inputState == STATE_VOICE_RECORD)
			{
				voiceLayout.setVisibility(View.GONE);
			}
		}
		entryInputMode(inputState, isShowed);
	}

	/**
	 * MediaPlayer.create returns null when the file cannot be opened. That case shows a failure
	 * toast and the play icon.
	 */
	private void recorderPlay()
	{
		Uri uri = Uri.parse(recordTempPath);
		mediaPlayReset();
		mediaPlayer = MediaPlayer.create(PublishActivity.this, uri);
		if (mediaPlayer != null)
		{
			mediaPlayer.setOnErrorListener(PublishActivity.this);
			mediaPlayer.setOnCompletionListener(PublishActivity.this);
			mediaPlayer.start();
			recorderPlayUI();
		}
		else
		{
			activityToast.show(R.string.voice_record_fail,
					Toast.LENGTH_LONG);
			voiceSrc.setImageResource(R.drawable.voice_play_bt);
		}
	}

	/**
	 * Reset and release for a pause or mode change. It restores the play icon and the full length.
	 */
	private void mediaPlayReset()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			voiceSrc.setImageResource(R.drawable.voice_play_bt);
			recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
		}
	}

	/**
	 * Returning false makes MediaPlayer also call onCompletion, which releases the player.
	 */
	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2)
	{
		LogUtils.d(TAG, "voice error!");
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		mediaPlayRelease();
	}

	/**
	 * Stops if needed, then releases, and restores the play icon and the full length. Called from
	 * onCompletion.
	 */
	private void mediaPlayRelease()
	{
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
			{
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			voiceSrc.setImageResource(R.drawable.voice_play_bt);
			recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
		}
	}

	/**
	 * Needs mounted external storage. Deletes any old temp file, reuses or creates the recorder,
	 * records AMR-NB with the inherited duration and size limits (reported through onInfo), and
	 * starts a one-second timer. Any failure shows a toast, resets the UI and releases the
	 * recorder.
	 */
	private void recordStart()
	{
		if (!StorageUtil.isExtMediaMounted())
		{
			activityToast.show(R.string.voice_record_no_sd,
					Toast.LENGTH_LONG);
		}
		else
		{
			File fPath = new File(AudioManager.getInstance().getTempFilePath(null));
			if(fPath != null && fPath.exists()) {
				fPath.delete();
			}
			try
			{
				recordTempPath = fPath.getAbsolutePath();
				if (mRecorder == null)
				{
					mRecorder = new MediaRecorder();
				}
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile(fPath.getAbsolutePath());
				mRecorder.setMaxDuration(MAX_AUDIO_RECORD_DURATION_IN_MS);
				mRecorder.setMaxFileSize(MAX_AUDIO_RECORD_FILE_SIZE_IN_BYTES);
				mRecorder.setOnInfoListener(this);
				mRecorder.prepare();
				mRecorder.start();
				// The length is reset only after start() succeeds, and the first tick comes one
				// second later.
				mRecordTime = 0;
				mRecordTimer = new Timer();
				mRecordTimer.scheduleAtFixedRate(new RecordingTimeUpdateTask(), 1000, 1000);
				setRecordingUI();
				inputState = PublishActivity.STATE_VOICE_RECORDING;
			}
			catch (IOException | RuntimeException e)
			{
				activityToast.show(R.string.voice_record_fail,
						Toast.LENGTH_LONG);
				setRecordFailUI();
				recorderRelease();
			}
			catch (Exception e)
			{
				activityToast.show(R.string.voice_record_fail,
						Toast.LENGTH_LONG);
				setRecordFailUI();
				recorderRelease();
			}
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra)
	{
		// Either recorder limit stops recording just as a manual release does.
		if (mr != null
				&& (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED))
		{
			if (mRecorder != null)
			{
				recorderStop();
			}
		}
	}

	/**
	 * Shows the stopped state at once, then stops and releases the recorder and cancels the timer
	 * through TaskUtil. mRecorder is nulled first, so onInfo and the timer cannot stop the same
	 * recorder twice.
	 */
	private void recorderStop()
	{
		if (mRecorder != null)
		{
			try
			{
				setRecordStopUI();
				istwo = false;
				voiceContent.setClickable(true);
				// Stopping and releasing the recorder run through TaskUtil after the UI already
				// shows the stopped state. A failed stop drops the recording.
				final MediaRecorder recorder = mRecorder;
				final Timer timer = mRecordTimer;
				mRecorder = null;
				TaskUtil.executeProtocol(new AbstractTask() {
					@Override
					public void execute() throws Exception {
						timer.cancel();
						try {
							recorder.stop();
						} finally {
							recorder.release();
						}
					}
				}, new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int returnCode, XddException e) {
						if (returnCode != 0) {
							activityToast.show(R.string.voice_record_fail,
									Toast.LENGTH_LONG);
							setRecordFailUI();
							syncPublishButton();
						}
					}
				});
			}
			catch (IllegalStateException e)
			{
				activityToast.show(R.string.voice_record_fail,
						Toast.LENGTH_LONG);
				e.printStackTrace();
			}
		}
	}

	private void recorderRelease()
	{
		if (mRecorder != null)
		{
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * TimerTask whose ticks run on the timer's thread. Each tick moves to the UI thread before
	 * touching fields or views.
	 */
	private class RecordingTimeUpdateTask extends TimerTask
	{

		Runnable runner = new Runnable()
		{
			public void run()
			{
				mRecordTime++;
				// Reaching FORCE_TO_STOP_RECORDER seconds stops recording from the tick itself.
				if (mRecordTime >= FORCE_TO_STOP_RECORDER)
				{
					recorderStop();
				}
				recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
			}
		};

		public void run()
		{
			runOnUiThread(runner);
		}
	}

	/**
	 * Sets the releasing look, marks isRecoding and starts the rotator.
	 */
	private void setRecordingUI()
	{
		voiceLayout.setVisibility(View.GONE);
		containerLayout.setVisibility(View.VISIBLE);
		toRecord.setText(R.string.voice_record_release);
		toRecord.setTextColor(Color.WHITE);
		toRecord.setBackgroundResource(R.drawable.reply_bar_button_record_pressed);
		isRecoding = true;
		voiceRotator.startAnimation(voiceAnimation);
		recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
	}

	/**
	 * Returns to ready-to-record. A clip that reached one counted second replaces the editor with
	 * the voice preview. A shorter clip leaves the preview as it was.
	 */
	private void setRecordStopUI()
	{
		isRecoding = false;
		inputState = PublishActivity.STATE_VOICE_RECORD;
		voiceLayout.setVisibility(View.GONE);
		containerLayout.setVisibility(View.VISIBLE);
		toRecord.setText(R.string.voice_record_record);
		toRecord.setTextColor(Color.parseColor("#1bb8ce"));
		toRecord.setBackgroundResource(R.drawable.reply_bar_button_record_normal);
		if (mRecordTime >= 1)
		{
			voiceContent.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.GONE);
			recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
		}
		syncPublishButton();
	}

	/**
	 * Discards the recording path and length and stops the timer, leaving the screen ready to
	 * record again.
	 */
	private void setRecordFailUI()
	{
		inputState = STATE_VOICE_RECORD;
		toRecord.setText(R.string.voice_record_record);
		toRecord.setTextColor(Color.parseColor("#1bb8ce"));
		toRecord.setBackgroundResource(R.drawable.reply_bar_button_record_normal);
		recordTempPath = null;
		mRecordTime = 0;
		if (mRecordTimer != null)
		{
			mRecordTimer.cancel();
		}
		recordTimeTv.setText(StringUtil.stringForTimeDuration(mRecordTime));
	}

	/**
	 * Sizes the editor area to fit the thumbnail grid at four per row. For example, five cells
	 * give rows = (5-1)/4 + 1 = 2 and height = 2 rows + half a row + one spacing + extra + editor
	 * height, never below PublishEditMinHeight. Without an adapter the minimum is used, plus the
	 * counter and 5dp when the counter shows.
	 */
	private void updateMessageViewLocation(int top)
	{
		if (mThumbAdapter != null && mThumbAdapter.getCount() > 0)
		{
			int rows = ((mThumbAdapter.getCount() - 1) / 4) + 1;
			int height = ImageRowHeight * rows + ImageRowHeight / 2 + GridViewVerticalSpacing * (rows - 1);
			height += PublishEditHeightExtra;
			if (messageView.getVisibility() == View.VISIBLE)
			{
				height += messageView.getHeight();
			}
			else if (voiceContent.getVisibility() != View.GONE)
			{
				height += voiceContent.getHeight();
			}
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) publishEdit.getLayoutParams();
			if (height >= PublishEditMinHeight)
			{
				lp.height = height;
			}
			else
			{
				lp.height = PublishEditMinHeight;
			}
			publishEdit.setLayoutParams(lp);
		}
		else
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) publishEdit.getLayoutParams();
			lp.height = PublishEditMinHeight;
			if (remainCount.getVisibility() != View.GONE)
			{
                lp.height += remainCount.getLayoutParams().height + ViewUtils.dipToPx(this, 5);
            }
			publishEdit.setLayoutParams(lp);
		}
		// Re-measures the root with its last specs, so the new height takes effect in this layout.
		publishLayout.measure(publishLayout.measureSpecW, publishLayout.measureSpecH);
	}

	@Override
	public void onChangedListener(int l, int t, int r, int b)
	{
		// Every layout change of the bottom bar recomputes the editor height.
		updateMessageViewLocation(t);
	}

	private TextView remainCount;
	private class InputTextChangeWatcher implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Modes 1 and 2 show the characters left after trimming, in red once over the limit.
			// Other modes hide the counter. The button is re-synced after every edit.
			if (mSmsNotiType == 1 || mSmsNotiType == 2)
			{
				remainCount.setVisibility(View.VISIBLE);
				String text = messageView.getText().toString();
				text = text.trim();
				remainCount.setText(String.valueOf(
						(maxSmsLength - text.length())));
				if (maxSmsLength < text.length())
				{
					remainCount.setTextColor(Color.RED);
				}
				else
				{
					remainCount.setTextColor(Color.LTGRAY);
				}

			}
			else {
				remainCount.setVisibility(View.GONE);
			}
			syncPublishButton();
		}
	}

	private void showImageAlert() {
		Toast.makeText(PublishActivity.this, R.string.publish_can_not_add_more_than_9_images, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Dialog rows map to modes. With allowSmsAll == 1, rows 0, 1 and 2 give modes 0, 2 and 1;
	 * otherwise rows 0 and 1 give modes 0 and 1. Dismissing without a choice keeps the current
	 * mode.
	 */
	private void setSmsModeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.publish_by_sms);
		if (myProfile.allowSmsAll == 1) {
			builder.setItems(R.array.publish_sms_mode_array, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
						case 0:
							mSmsNotiType = 0;
							break;
						case 1:
							mSmsNotiType = 2;
							break;
						case 2:
							mSmsNotiType = 1;
							break;
					}
					dialog.dismiss();
					updateSMSTextViewUI();
				}
			});
		} else {
			builder.setItems(R.array.publish_sms_without_all_mode_array, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0:
							mSmsNotiType = 0;
							break;
						case 1:
							mSmsNotiType = 1;
							break;
					}
					dialog.dismiss();
					updateSMSTextViewUI();
				}
			});
		}
		builder.show();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void getCameraPer(){
		// Asks only when the permission is missing. The answer arrives as code 1.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestMultiplePermissions(Manifest.permission.CAMERA, 1);
		}
	}

	private void getRecoderPer(){
		// Same request code as the camera, so onRequestPermissionsResult treats both alike.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestMultiplePermissions(Manifest.permission.RECORD_AUDIO, 1);
		}
	}

	private void getLocationPer(){
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {//没有定位权限
			requestMultiplePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, 2);
		}else {
			Intent intent = new Intent(PublishActivity.this, PublishPlaceActivity.class);
			startActivityForResultWithTitle(intent, 12, curTitle, curTitlePicId);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestMultiplePermissions(String per, int code){
		// Wraps one permission in the array form that requestPermissions takes.
		String[] permissions = {per};
		requestPermissions(permissions, code);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 1 (camera or microphone) has no follow-up. Code 2 (location) opens the place picker
		// with request 12.
		if (requestCode == 1) {

		} else if (requestCode ==2) {
			Intent intent = new Intent(PublishActivity.this, PublishPlaceActivity.class);
			startActivityForResultWithTitle(intent, 12, curTitle, curTitlePicId);
		}
	}
}
