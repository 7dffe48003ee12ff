/*
 * Holds shared constants that implementing classes such as BaseFragment use without qualification:
 * dialog ids, request codes for activity results, Intent extra keys, an email pattern and photo
 * kinds. Numbers repeat across groups; COMMON_DIALOG_IDENTITY and REQUEST_RE_SIGN_IN are both 1,
 * for example, so a value only identifies something within its own group.
 */
package com.brinotro.xdddev.yuan.ui;

public interface BaseConstants {
	
	/**
	 * Dialog ids run from 1 to 13 with 5 left out, and each one is distinct, so a new dialog needs
	 * a number not yet taken here.
	 */
	int COMMON_DIALOG_IDENTITY = 1;
	int COMMON_DIALOG_PROGRESSBAR_IDENTITY = 2;
	int DIALOG_ID_IMAGE_SOURCE_ICON = 3;
	int DIALOG_ID_DATETIME_PICKER = 4;
	int DIALOG_ID_IMAGE_SOURCE_COVER = 6;
	int DIALOG_ID_GENDER_PICKER = 7;
	int DIALOG_ID_VIDEO_SAVE_CONFIRM = 8;
	int DIALOG_ID_CHECK_IN_OUT_CONFIRMATION = 9;
	int DIALOG_ID_UNSAVED_EXIT_CONFIRMATION = 10;
	int DIALOG_ID_STORAGE_CLEAN_CONFIRM = 11;
	int DIALOG_ID_PUBLISH_PROGRESS_ITEM_ON_CLICK = 12;
	int DIALOG_ID_VIDEO_SAVING = 13;
	
	
	/**
	 * The request codes here and further down are all distinct (1, 10–12, 14–17, 20–28, 30–34, 40,
	 * 50, 60–64, 70–72), so a result can be matched to its request by code alone; check the whole
	 * list before adding one.
	 */
	int REQUEST_RE_SIGN_IN = 1;
	int REQUEST_CONNECTION = 11;
	int REQUEST_LOCATION_SETTING = 12;
	int REQUEST_PHOTO_VIEW = 10;
	int REQUEST_NOTE_DETAILS = 14;
	int REQUEST_VIDEO_VIEW = 16;
	int REQUEST_PROGRESS_VIEW = 17;
	int REQUEST_CHOOSE_CLASS = 27;
	int REQUEST_OPTION_NAME = 28;
	int REQUEST_FORUM_ADD_MEMBER = 70;
	
	/**
	 * Readers match extra keys as exact strings, and the prefixes differ between groups (xdddev
	 * path, xdd path, or none as in "uri"), so copy the constant rather than retyping its value.
	 */
	String EXTRA_OBJECT = "com.brinotro.xdddev.yuan.Object";
	String EXTRA_INT = "com.brinotro.xdddev.yuan.Int";
	String EXTRA_STRING = "com.brinotro.xdddev.yuan.String";
	String EXTRA_TYPE = "com.brinotro.xdddev.yuan.Type";
	String EXTRA_TEXT = "com.brinotro.xdddev.yuan.text";
	String EXTRA_TEXT_PICTURE = "com.brinotro.xdddev.yuan.picture";
	String EXTRA_WEBVIEW_LIU = "com.brinotro.xdddev.yuan.webviews";
	String EXTRA_ACTIVITY = "com.brinotro.xdddev.yuan.activity";
	String INTENT_KEY_NOTEID = "com.brinotro.xdddev.yuan.noteid";
	String REG_EMAIL = "^([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,3}){1,2})$";
	String EXTRA_SCAN_CODE_FROM_MANAGE_FRAGMENT = "com.brinotro.xdd.yuan.from.manage.fragment";

	String EXTRA_ISLUN = "com.brinotro.xdddev.yuan.lun";
	String EXTRA_TITLE = "com.brinotro.xdddev.yuan.title"; 

	String EXTRA_TITLE_PICID = "com.brinotro.xdddev.yuan.title.picid";

	String EXTRA_LOGIN_NAME = "com.brinotro.xdd.yuan.login.name";
	String EXTRA_LOGIN_PASS = "com.brinotro.xdd.yuan.login.pass";
	
	String EXTRA_URI = "uri";

	String EXTRA_IMAGE_SHUIYIN = "shuiyin";


	String SAVED_BUNDLE_PROFILE = "bundle-profile";
	
	String EXTRA_CROP_TYPE = "crop_type";

	String EXTRA_IMAGE_PATH = "image_path";
	
	int REQUEST_CHOOSE_IMAGE = 20;
	
	int REQUEST_CAMERA_WITH_DATA = 21;
	int REQUEST_PHOTO_PICKED_WITH_DATA = 22;
	int REQUEST_CHANGE_COVER_FROM_SYSTEM = 23;
	int REQUEST_CROP_IMAGE = 24;
	int REQUEST_FILTER_IMAGE = 25;
	int REQUEST_OPEN_ALBUM = 26;

	int REQUEST_VIEW_MAP = 40;
	//图片操作类型-删除文件
	int TYPE_DELETE_PHOTO = 1;
	int TYPE_SET_PHOTO=2;
	int REQUEST_UPDATE_NAME = 60;
	int REQUEST_TRANSFER_CLASS_ID = 61;
	int REQUEST_TRANSFER_SCHOOL_ID = 62;
	int REQUEST_TRANSFER_ROLE_TYPE = 63;
	int REQUEST_CHOOSE_RANGE = 15;
	int REQUEST_CHOOSE_STUDENT = 64;
	String VIDEO_PREVIEW_PIC = "preview_pic";
	String EXTRA_USER_ID = "com.brinotro.xdd.medal_grid.student_id";
	String EXTRA_MEDAL_ID = "com.brinotro.xdd.medal_grid.medal_id";
	String EXTRA_CLASS_USER_ID = "com.brinotro.xdd.medal_grid.class_user_id";
	int REQUEST_GUIDE_INIT = 30;
	int REQUEST_SELECT_IMAGE_FROM_ALBUM = 31;
	int REQUEST_BIND = 32;
	int REQUEST_CHAT_SETTING = 33;
	int REQUEST_CHAT_ADD_MEMBER = 34;
	int REQUEST_MULTILINE_INPUT = 50;
	
	String EXTRA_CHAT_ONE_SETTINGS = "com.brinotro.xdd.yuan.chat";
	String FROM_USERPROFILE_TOTIMELINE = "userprofile_timeline";
	String EXTRA_ROLE_TYPE = "com.brinotro.xdd.role_type";
	String EXTRA_SCHOOL_ID = "com.brinotro.xdd.school_id";
	String EXTRA_CLASS_ID = "com.brinotro.xdd.class_id";
	String EXTRA_SPLITTABLE_IMAGE_STRING_LIST= "com.brinotro.xdd.filter_image_list";
	String EXTRA_ENTER_TO_SELECT_STUDENT = "com.brinotro.xdd.select.student";
	String EXTRA_FIRST_SIGN_IN_HOME = "com.brinotro.xdd.yuan.first.signin";
	String EXTRA_FIRST_IMPORT_DATA_HOME = "com.brinotro.xdd.yuan.first.import";
	String EXTRA_CHAT_PROFILE = "com.brinotro.xdddev.yuan.chat_profile";
	String EXTRA_FLAG = "com.brinotro.xdddev.yuan.flag";
	
	String EXTRA_FOREGROUND_NOTIFY = "com.brinotro.xdddev.yuan.notify_foreground";
	String EXTRA_NOTIFY = "com.brinotro.xdddev.yuan.notify";
	
	int REQUSET_FORUM_ADDED = 71;
	int REQUSET_FORUM_UPDATED = 72;
	
	String EXTRA_IMAGE_SOURCE = "image_source";
	String EXTRA_NOTE_IMAGE_DELETE_FLAG = "com.brinotro.xdddev.yuan.note_image_delete_flag";
	
	/**
	 * Photo kinds use 0, 1, 4, 5 and 6, listed out of order; 2 and 3 are not used here.
	 */
	int PHOTO_NOTE_IMAGE = 0;
	int PHOTO_USER_ICON = 1;
	int PHOTO_DEFAULT_ICON = 4;
	int PHOTO_MULTIPLE_NOTE_IMAGES = 6;
	int PHOTO_USER_COVER = 5;
}
