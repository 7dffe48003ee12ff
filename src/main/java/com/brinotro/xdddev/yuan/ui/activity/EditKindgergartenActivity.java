/*
 * Drives a two-step screen for opening a kindergarten account. On start it loads the province and
 * city lists in a background task and, separately, locates the device; a valid position is
 * reverse-geocoded into a province and city, whose city code is used to fetch nearby schools into
 * the name field. The user can override province, city and school through list dialogs, and each
 * province or city change fetches schools again. Next moves from the school step to the account
 * step, where the mobile number receives an SMS code with a Handler-driven countdown, and
 * submitting sends mobile, password, code, city code and school name for registration.
 * mCurrentType records the step and decides what Next, Back and the title-bar left button do.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.protocol.BaiduGecoderProtocol;
import com.brinotro.xdddev.yuan.protocol.InitialProtocol;
import com.brinotro.xdddev.yuan.protocol.RegisterKindergartenProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.task.util.TaskUtil.ProtocolCompletion;
import com.brinotro.xdddev.yuan.task.util.TaskUtil.TaskThread;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionTextWatcher;
import com.brinotro.xdddev.yuan.util.AppLocationManager;
import com.brinotro.xdddev.yuan.util.AppLocationManager.PositioningResultListener;
import com.brinotro.xdddev.yuan.util.UmengAnalyticsUtil;
import com.brinotro.xdddev.yuan.views.GuidePopupView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.brinotro.xdddev.yuan.views.TitleActionBar.TitleActionBarListener;
import com.brinotro.xdddev.yuan.views.TitleActionBar.TitleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 开通幼儿园的页面
 * 
 */
public class EditKindgergartenActivity extends BaseActivity implements
		TitleActionBarListener, OnClickListener {

	/** 用于加锁标定counter的多线程访问 */
	private static final Object LOCK = new Object();

	/** 焦点在的处，0位开通学校信息页面，1为注册账号密码页面 */
	private int EDIT_KINDERGARTEN_INFORMATION = 0;
	/**
	 * Compared against mCurrentType in onClick, onKeyDown and onActionButtonClicked; these two
	 * values must stay distinct for the step switching to work.
	 */
	private int EDIT_KINDERGARTEN_REGISTER = 1;

	/**
	 * Starts at the information step in onCreate, becomes the register step in registerAccounter,
	 * and goes back when Back or the left title button is pressed.
	 */
	private int mCurrentType;// 设置焦点
	/** 获取用户的所在省份 */
	private String mCurrentProvince;
	/** 获取用户的所在城市 */
	private String mCurrentCity;
	/**
	 * The school picked from the nearby list or filled in automatically from the first search
	 * result; the name actually submitted is read from the edit field.
	 */
	private String mCurrentSchool;
	/**
	 * Set by getNearSchool from the city shown on screen, or to null when the lookup is made
	 * without a location; isValidCityCode blocks the Next step while it is null or empty.
	 */
	private String mCurrentCityCode;

	/**
	 * Replaced wholesale by LoadProvinceCityList when the initial protocol finishes; until then it
	 * is the empty list built in onCreate, so the province dialog does not open.
	 */
	private ArrayList<String> mProvinceList;
	/** 获取的城市集合 */
	private Map<String, Map<String, String>> mCityMap;

	/** 百度地图获得用户的当前位置 */
	private float mLatitude = 10000; // 经纬度
	/**
	 * The value 10000 lies outside every valid coordinate, so SearchTask's -90..90 latitude check
	 * rejects it and no geocoding request is built.
	 */
	private float mLongitude = 10000; // 经纬度
	/** 是否定位失败 */
	private boolean mLocationFailed;
	/**
	 * Singleton used by LocatingTask to start positioning.
	 */
	private AppLocationManager locManager;

	/**
	 * 当前城市附近的学校名称列表
	 */
	private ArrayList<String> mCurrentSchoolList;

	/**
	 * 当前省份的城市名称和城市代码集合
	 */
	private Map<String, String> cityList;

	/**
	 * 省份和城市的键值对
	 */
	private Map<String, String> mProvinceAndCity;
	/**
	 * Disabled and relabelled with the remaining seconds while the SMS countdown runs.
	 */
	private Button mBtnGetCode;
	private Button mBtnNext;
	private ImageView mCleanName;
	private LinearLayout mLLOpeningSchool;
	private LinearLayout mLLRegister;
	private RelativeLayout mRlChooseKindergarten;
	private RelativeLayout mRlCode;
	private TextView mTvProvinceContent;
	private TextView mTvCityContent;
	private EditText mEtKindergartenName;
	private EditText mEtInputMobile;
	private EditText mEtInputPassWord;
	private EditText mEtInputCode;
	/** 弹出层 */
	private GuidePopupView popupView;

	/**
	 * Seconds left in the SMS countdown; -1 means none has started, and 0 means the last one has
	 * run out, so onSmsSent restarts from 60 in either case.
	 */
	private long counter = -1L;
	/** 倒计时的间隔 */
	private static final long COUNTER_INTERVAL = 1000L;
	/**
	 * The only message type mHandler handles itself; onDestroy removes pending ones so no tick
	 * touches the button after the screen is gone.
	 */
	private static final int MESSAGE_COUNT_DOWN = 1;
	/**
	 * Also used by isValidVCode as the exact required length of the verification code.
	 */
	private int PASSWORD_MIN_LENGTH = 6;
	private int PASSWORD_MAX_LENGTH = 30;

	/**
	 * Created with the thread's default looper while the activity is being constructed, so
	 * countdown ticks run on that thread and may update views; any other message goes to the base
	 * Handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_COUNT_DOWN) {
				onCountingDown();
			} else
				super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initContentView looks up views, and the collections must
		// exist before any click or task callback reads them.
		setContentView(R.layout.edit_kindgergarten_layout);
		mProvinceList = new ArrayList<String>();
		mCityMap = new HashMap<String, Map<String, String>>();
		cityList = new HashMap<String, String>();
		mProvinceAndCity = new HashMap<String, String>();
		popupView = new GuidePopupView(this);
		// Runs asynchronously, so the province and city data may still be empty when the location
		// result arrives.
		LoadProvinceCityList();
		initContentView();
		mCurrentType = EDIT_KINDERGARTEN_INFORMATION;

		locManager = AppLocationManager.getInstance();
		mCurrentSchoolList = new ArrayList<String>();
		// Must come after locManager is set, because the LocatingTask started here calls it.
		getCurrentProvinceAndCity();
	}

	/**
	 * 获得附近的学校
	 * 
	 * @param noLocation
	 *            定位失败时不使用城市代码
	 */
	private void getNearSchool(final boolean noLocation) {
		
		// The city code is looked up by the name currently displayed, so this must run after the
		// city TextView has been updated.
		String cCity=mTvCityContent.getText().toString();
		
		// Example: with Beijing's cities loaded and the city text matching a key, that key's code
		// is used; a failed location or an empty city map sends null instead, so the server
		// searches by coordinates alone.
		if (null != cityList && cityList.size() > 0 && !noLocation) {
			// 获得当前所在城市的城市代码
			mCurrentCityCode = cityList.get(cCity);
		} else {
			mCurrentCityCode = null;
		}
		// The protocol result replaces mCurrentSchoolList inside the task, so the completion below
		// reads the new list.
		TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				RegisterKindergartenProtocol protocol = RegisterKindergartenProtocol
						.getNearSchool(mCurrentCityCode, mLongitude, mLatitude);
				protocol.execute();
				mCurrentSchoolList = protocol.getCurrentSchoolName();
			}
		}, new ProtocolCompletion() {

			@Override
			public void onComplete(int errorCode, XddException exception) {
				if (errorCode == 0) {
					// The first school returned is taken as the default choice and the cursor is
					// placed after it; an empty result clears the field and shows a dialog focused
					// on it.
					if (mCurrentSchoolList.size() > 0) {
						mCurrentSchool = mCurrentSchoolList.get(0);
						mEtKindergartenName.setText(mCurrentSchool);
						mEtKindergartenName.setSelection(mCurrentSchool.length());
					} else {
						mEtKindergartenName.setText("");
						showAlertDialog(
								getString(R.string.edit_kindergarten_current_city_no_kindergarten),
								mEtKindergartenName);

					}
				} else if (errorCode == 400) {
					// Error code 400 is reported with its own toast instead of the generic
					// exception handling.
					activityToast.show(getString(R.string.edit_kindergarten_current_city_not_null_alert),
							Toast.LENGTH_LONG);
				} else {
					onException(errorCode, exception, -1);
				}
			}
		});
		// Registered with the base activity so the task is tracked along with the screen.
		registerThread(thread);
	}

	private void getCurrentProvinceAndCity() {
		// The progress bar stays up until the location callback or the geocoding completion closes
		// it.
		startProgressBar(R.string.processing_location,
				TaskUtil.executeProtocol(new LocatingTask(), null));
	}

	private void doSearchPosition() {
		SearchTask searchTask = new SearchTask();
		// The task's own completion object is used, so the results stored by execute are applied
		// to the views when it returns.
		TaskThread thread = TaskUtil.executeProtocol(searchTask,
				searchTask.onSearchDone);
		registerThread(thread);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.current_province:
			// Each list dialog opens only once its data exists; taps before then are ignored.
			if (mProvinceList.size() > 0) {
				getProvinceList();
			}
			break;
		case R.id.current_city:
			if (null != cityList && cityList.size() > 0) {
				getCityList();
			}
			break;
		case R.id.rl_choose_kindergarten:
			if (mCurrentSchoolList.size() > 0) {
				getSchoolList();
			}
			break;
		case R.id.clean_kindergarten_name:
			mEtKindergartenName.setText("");
			break;
		case R.id.clean_mobile:
			mEtInputMobile.setText("");
			break;
		case R.id.clean_pass:
			mEtInputPassWord.setText("");
			break;
		case R.id.btn_get_code:
			// A valid mobile number is required before an SMS code is requested.
			if (isValidMobile(mEtInputMobile, 2)) {
				sendSms();
			}
			break;
		case R.id.btn_next_step:
			// The keyboard is hidden first so any dialog raised by the checks below is not covered
			// by it.
			hideSubmitAttach();
			if (mCurrentType == EDIT_KINDERGARTEN_INFORMATION) {
				// Both the school name and a city code are required to advance; otherwise the
				// dialog points the user back to the name field.
				if (isValidSchoolName() && isValidCityCode()) {
					registerAccounter();
				} else {
					showAlertDialog(
							getString(R.string.edit_kindergarten_incomplete_information),
							mEtKindergartenName);
				}
			} else if (mCurrentType == EDIT_KINDERGARTEN_REGISTER) {
				switchToScanSignin();
			}

			break;

		default:
			break;
		}
	}

	/** 获得省份列表 */
	private void getProvinceList() {
		int provinceSize = mProvinceList.size();
		// The array is final so the dialog callback can map the tapped index back to the province
		// name.
		final String[] province = mProvinceList
				.toArray(new String[provinceSize]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.edit_kindergarten_choose_province_text));
		builder.setItems(province, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCurrentProvince = province[which];
				// 根据省份获得城市Map
				cityList = mCityMap.get(mCurrentProvince);
				mTvProvinceContent.setText(mCurrentProvince);
				if (cityList.size() > 0) {
					// 获得城市个数
					int citySize = cityList.size();
					// 获得每个省份对应的城市名称
					Set<String> key = cityList.keySet();
					// The city shown by default is the first key in the map's iteration order,
					// which is whatever order the map returned by the protocol gives.
					String[] mCurrentCityArray = key.toArray(new String[citySize]);
					
					mTvCityContent.setText(mCurrentCityArray[0]);
				}
				// The coordinates are reset to the out-of-range marker so the school search for a
				// chosen province is not tied to the device's last position.
				mLongitude = 10000;
				mLatitude = 10000;
				// Called after the city text is set, because getNearSchool reads the code of the
				// displayed city.
				getNearSchool(false);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/** 获得学校列表 */
	private void getSchoolList() {
		int schoolSize = mCurrentSchoolList.size();
		final String[] school = mCurrentSchoolList.toArray(new String[schoolSize]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.edit_kindergarten_choose_school_text));
		builder.setItems(school, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Picking from the list only fills the edit field; the user can still type a
				// different name.
				mCurrentSchool = school[which];
				
				mEtKindergartenName.setText(mCurrentSchool);
				mEtKindergartenName.setSelection(mCurrentSchool.length());
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/** 获得城市列表 */
	private void getCityList() {
		int citySize = cityList.size();
		Set<String> key = cityList.keySet();
		final String[] city = key.toArray(new String[citySize]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.edit_kindergarten_choose_city_text));
		builder.setItems(city, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				mCurrentCity = city[which];
				mTvCityContent.setText(mCurrentCity);
				if (null != cityList && cityList.size() > 0) {
					// This stores the code right away, although getNearSchool recomputes it from
					// the displayed city in the next call.
					mCurrentCityCode = cityList.get(mCurrentCity);
				}
				mLongitude = 10000;
				mLatitude = 10000;
				getNearSchool(false);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * 读取省和城市列表
	 */
	private void LoadProvinceCityList() {
		// The completion is null, so nothing refreshes the views when loading finishes; the
		// dialogs simply read the fields the next time they are opened.
		TaskThread thread = TaskUtil.executeProtocol(new AbstractTask() {

			@Override
			public void execute() throws Exception {
				InitialProtocol protocol = new InitialProtocol();
				protocol.execute();
				// 获得省份列表
				mProvinceList = protocol.getProvince();
				// 获取省份和城市的集合
				mCityMap = protocol.getCityMap();
				// 获得省份和城市的键值对
				mProvinceAndCity = protocol.getProvinceAndCityList();

			}
		}, null);
		registerThread(thread);
	}

	private void setTitleBar() {
		TitleActionBar mTitleActionBar = (TitleActionBar) findViewById(R.id.common_title);
		// curTitle must be set before this call, because it is passed in as the title text.
		mTitleActionBar.setTitleActionBar(3,
				getString(R.string.common_back), 0, curTitle, 0, null, 0);
		mTitleActionBar.setTitleActionBarListener(this);
	}

	private void initContentView() {
		mLLOpeningSchool = (LinearLayout) findViewById(R.id.opening_school);
		mLLRegister = (LinearLayout) findViewById(R.id.ll_register);
		mBtnNext = (Button) findViewById(R.id.btn_next_step);
		// Sets up the title bar and panel visibility for the information step before the
		// individual views are wired.
		initEditKindergartenView();
		View provinceView = findViewById(R.id.current_province);
		TextView mTvProvinceLabel = (TextView) provinceView
				.findViewById(R.id.current_province_label);
		mTvProvinceLabel.setText(getString(
				R.string.edit_kindergarten_current_province) + ":");
		mTvProvinceContent = (TextView) provinceView
				.findViewById(R.id.current_province_content);
		provinceView.setOnClickListener(this);
		View cityView = findViewById(R.id.current_city);
		// The city row reuses the province row's layout, so its label and content have the same
		// view ids as the province ones.
		TextView mTvCityLabel = (TextView) cityView
				.findViewById(R.id.current_province_label);
		mTvCityLabel.setText(getString(R.string.edit_kindergarten_current_city)
				+ ":");
		mTvCityContent = (TextView) cityView
				.findViewById(R.id.current_province_content);
		cityView.setOnClickListener(this);

		TextView tvChooseKindergarten = (TextView) findViewById(R.id.choose_kindergarten);
		tvChooseKindergarten.setText(getString(
				R.string.edit_kindergarten_name) + ":");
		mEtKindergartenName = (EditText) findViewById(R.id.input_kindergarten);
		mCleanName = (ImageView) findViewById(R.id.clean_kindergarten_name);
		mCleanName.setOnClickListener(this);
		// Each editor gets an EmotionTextWatcher wrapping an InputTextChangeWatcher, which keeps
		// its clear icon in step with the text.
		mEtKindergartenName.addTextChangedListener(new EmotionTextWatcher(
				mEtKindergartenName, new InputTextChangeWatcher(
						mEtKindergartenName, mCleanName)));
		mEtKindergartenName.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateEditorState(mEtKindergartenName, mCleanName, hasFocus);
			}
		});
		mRlChooseKindergarten = (RelativeLayout) findViewById(R.id.rl_choose_kindergarten);
		mRlChooseKindergarten.setOnClickListener(this);

		mEtInputMobile = (EditText) findViewById(R.id.input_mobile_number);
		final ImageView cleanMobile = (ImageView) findViewById(R.id.clean_mobile);
		cleanMobile.setOnClickListener(this);
		mEtInputMobile.addTextChangedListener(new EmotionTextWatcher(
				mEtInputMobile, new InputTextChangeWatcher(mEtInputMobile,
						cleanMobile)));
		mEtInputMobile.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateEditorState(mEtInputMobile, cleanMobile, hasFocus);
			}
		});

		mEtInputPassWord = (EditText) findViewById(R.id.input_set_password);
		final ImageView cleanPass = (ImageView) findViewById(R.id.clean_pass);
		cleanPass.setOnClickListener(this);
		mEtInputPassWord.addTextChangedListener(new EmotionTextWatcher(
				mEtInputPassWord, new InputTextChangeWatcher(mEtInputPassWord,
						cleanPass)));
		mEtInputPassWord.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateEditorState(mEtInputPassWord, cleanPass, hasFocus);
			}
		});
		mEtInputCode = (EditText) findViewById(R.id.input_code);
		mBtnGetCode = (Button) findViewById(R.id.btn_get_code);
		mBtnGetCode.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
	}

	private void updateEditorState(EditText editor, View cleaner,
			boolean hasFocus) {
		// The clear icon is visible only while the editor has focus and holds at least one
		// character; for example, an empty focused field or a filled unfocused one hides it.
		boolean showCleaner = hasFocus && editor.getText() != null
				&& editor.getText().length() > 0;
		cleaner.setVisibility(showCleaner ? View.VISIBLE : View.GONE);
	}

	/** 隐藏输入法 */
	public void hideSubmitAttach() {
		// A NullPointerException from the window or service lookup is sent to the analytics error
		// report instead of crashing the screen.
		try {
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			View v = this.getWindow().getDecorView();
			if (null != v) {
				imm.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (NullPointerException npe) {
			UmengAnalyticsUtil.errorReport(npe);
		}
	}

	/**
	 * Only changes the title and visibility; callers that go back from the register step reset
	 * mCurrentType themselves before calling this.
	 */
	private void initEditKindergartenView() {
		curTitle = getString(R.string.edit_kindergarten_information);
		setTitleBar();
		mLLRegister.setVisibility(View.GONE);
		mLLOpeningSchool.setVisibility(View.VISIBLE);
		mBtnNext.setText(getString(R.string.common_next));
	}

	private void registerAccounter() {
		// curTitle is set before setTitleBar so the bar shows the register title.
		curTitle = getString(R.string.edit_kindergarten_register);
		mCurrentType = EDIT_KINDERGARTEN_REGISTER;
		setTitleBar();
		mLLRegister.setVisibility(View.VISIBLE);
		mLLOpeningSchool.setVisibility(View.GONE);
		// The account fields are cleared each time the step is entered, so going back and forward
		// again starts with empty fields.
		mEtInputMobile.setText("");
		mEtInputPassWord.setText("");
		mEtInputCode.setText("");
		mBtnNext.setText(getString(R.string.edit_kindergarten_register));
		InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks for the keyboard for the mobile field; SHOW_IMPLICIT lets the system decline if the
		// user did not ask for input.
		imm.showSoftInput(mEtInputMobile,InputMethodManager.SHOW_IMPLICIT);
	}

	/** 判断学校名称是否为空 */
	private boolean isValidSchoolName() {
		return mEtKindergartenName.getText().toString().length() > 0;
	}

	/** 判断城市编码是否为空 */
	private boolean isValidCityCode() {
		return mCurrentCityCode != null && mCurrentCityCode.length() > 0;
	}

	private boolean isValidPassword() {
		String pwd = mEtInputPassWord.getText().toString();
		// Example: a password of 5 characters fails and shows the invalid-password dialog, while
		// one of 6 to 30 characters passes.
		if (pwd.length() >= PASSWORD_MIN_LENGTH && pwd.length() <= PASSWORD_MAX_LENGTH)
			return true;
		else {
			showAlertDialog(getString(R.string.signin_alert_invalid_pwd),
					mEtInputPassWord);
			return false;
		}
	}

	/** 核实校验码的长度 */
	private boolean isValidVCode() {
		String vCode = mEtInputCode.getText().toString();
		// Only a code of exactly 6 characters passes; an empty one asks the user to enter the
		// code, and any other length, such as 5, reports it as invalid.
		if (vCode.length() == PASSWORD_MIN_LENGTH) {
			return true;
		} else {
			if (vCode.length() == 0) {
				showAlertDialog(
						getString(R.string.security_bind_input_code),
						mEtInputCode);
			} else {
				showAlertDialog(
						getString(R.string.security_bind_mobile_invalid_code),
						mEtInputCode);
			}
			return false;
		}
	}

	private void switchToScanSignin() {
		// The checks short-circuit, so only the first failing one shows its dialog.
		if (isValidMobile(mEtInputMobile, 2) && isValidPassword()
				&& isValidVCode()) {
			final String mobile = mEtInputMobile.getText().toString();
			final String passWord = mEtInputPassWord.getText().toString();
			final String vCode = mEtInputCode.getText().toString();
			final String schoolName = mEtKindergartenName.getText().toString();
			final String currentCity=mTvCityContent.getText().toString();

			String cityCode="";

			// The city code is read again from the displayed city; it stays empty when no city map
			// is loaded.
			if (null != cityList && cityList.size() > 0) {
				// 获得当前所在城市的城市代码
				cityCode = cityList.get(currentCity);
			} 

			// The popup is prepared before the request and shown only when registration succeeds;
			// its confirm button opens HomeActivity with the first-sign-in extra set to true.
			popupView.setFirstSignContent(getString(
					R.string.edit_kindergarten_tips_messages, mobile, passWord),
					getString(R.string.common_sure), new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent mIntent = new Intent(
									EditKindgergartenActivity.this,
									HomeActivity.class);
							// 第一次登录成功的标志
							mIntent.putExtra("com.brinotro.xdd.yuan.first.signin", true);
							startActivity(mIntent);
							popupView.closeMenu();
						}
					});

			TaskThread thread = TaskUtil.executeProtocol(
					AccountProtocol.getRegisterSchool(mobile, passWord, vCode, cityCode,
							schoolName), new ProtocolCompletion() {

						@Override
						public void onComplete(int errorCode,
								XddException exception) {
							closeProgressBar();
							// Each known error code brings up its message with focus on the field
							// it concerns; any other code goes to the generic exception handling.
							if (errorCode == 0) {
								popupView.showMenu();
							} else if (errorCode == 20013) {
								showAlertDialog(
										getString(R.string.security_bind_mobile_invalid_code),
										mEtInputCode);
							} else if (errorCode == 20010) {
								showAlertDialog(
										getString(
												R.string.edit_kindergarten_check_mobile_used,
												mobile), mEtInputMobile);
							} else if (errorCode == 20030) {
								showAlertDialog(
										getString(R.string.edit_kindergarten_incomplete_information),
										mEtKindergartenName);
							} else if (errorCode == 20011) {
								showAlertDialog(
										getString(R.string.security_bind_mobile_invalid_length),
										mEtInputMobile);
							} else if (errorCode == 20009) {
								showAlertDialog(
										getString(R.string.security_bind_mobile_invalid_number),
										mEtInputMobile);
							} else if (errorCode == 20014) {
								showAlertDialog(
										getString(R.string.security_bind_mobile_code_expired),
										mEtInputCode);
							} else {
								onException(errorCode, exception, -1);
							}
						}
					});
			// The progress bar is tied to the request thread and closed by the completion above.
			startProgressBar(R.string.edit_kindergarten_registering, thread);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key keeps its default handling; every other key is consumed because the method
		// returns true.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyDown(keyCode, event);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back from the register step returns to the school step without leaving the screen,
			// the same as the left title button.
			if (mCurrentType == EDIT_KINDERGARTEN_REGISTER) {
				mCurrentType = EDIT_KINDERGARTEN_INFORMATION;
				initEditKindergartenView();
			} else {
				finish();
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeMessages(MESSAGE_COUNT_DOWN);
		super.onDestroy();
	}

	/**
	 * 发送短信
	 */
	private void sendSms() {
		final String currentNumber = mEtInputMobile.getText().toString();
		TaskThread thread = TaskUtil.executeProtocol(
				RegisterKindergartenProtocol.getRegisterSchoolVcode(currentNumber),
				new ProtocolCompletion() {

					@Override
					public void onComplete(int errorCode, XddException exception) {
						closeProgressBar();
						// Only a successful send starts or resumes the countdown; failures show a
						// dialog and leave the button usable.
						if (errorCode == 0) {
							onSmsSent();
						} else if (errorCode == 20010) {
							showAlertDialog(
									getString(R.string.edit_kindergarten_check_mobile_used,
											currentNumber), mEtInputMobile);
						} else if (errorCode == 20011) {
							showAlertDialog(
									getString(R.string.security_bind_mobile_invalid_length),
									mEtInputMobile);
						} else if (errorCode == 20009) {
							showAlertDialog(
									getString(R.string.security_bind_mobile_invalid_number),
									mEtInputMobile);
						} else {
							onException(errorCode, exception, -1);
						}
					}
				});
		startProgressBar(R.string.security_bind_processing, thread);
	}

	private void onSmsSent() {
		// Example: on the first send counter is -1, so the countdown starts at 60; a nonzero
		// remainder would be resumed instead of restarted.
		startCountdown(counter <= 0 ? 60 : counter);
	}

	private void startCountdown(long counterInit) {
		counter = counterInit;
		// Pending ticks are removed first so only one chain of delayed messages runs at a time.
		mHandler.removeMessages(MESSAGE_COUNT_DOWN);
		mHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, COUNTER_INTERVAL);
	}

	private void onCountingDown() {

		boolean expired = false;
		// The decrement and the expiry check are made together under LOCK.
		synchronized (LOCK) {
			if (counter > 0)
				--counter;
			else
				expired = true;
		}
		// Each tick reschedules the next, so with 60 the button reads 59 after one second and goes
		// down to 0; the following tick finds 0 and re-enables the button with its normal text and
		// background.
		if (!expired) {
			mBtnGetCode.setBackgroundResource(R.drawable.edit_kindergarten_register_vcode_bg);
			mBtnGetCode.setEnabled(false);
			mBtnGetCode.setText(getString(R.string.security_bind_button_get_code_again_format, counter));
			mHandler.sendEmptyMessageDelayed(MESSAGE_COUNT_DOWN, COUNTER_INTERVAL);
		} else {
			mBtnGetCode.setBackgroundResource(R.drawable.green_button_selector);
			mBtnGetCode.setEnabled(true);
			mBtnGetCode.setText(R.string.security_bind_button_get_code);
		}
	}

	@Override
	public void onActionButtonClicked(TitleButton btn) {
		switch (btn) {
		case LEFT:
			if (mCurrentType == EDIT_KINDERGARTEN_REGISTER) {
				mCurrentType = EDIT_KINDERGARTEN_INFORMATION;
				initEditKindergartenView();
			} else {
				finish();
			}
			break;
		default:
			break;
		}

	}

	/** 定位 */
	private class LocatingTask extends AbstractTask {

		/**
		 * The result may arrive on another thread, so the handling is posted to XddApp.handler,
		 * and it is skipped when the task has been canceled.
		 */
		PositioningResultListener locListener = new PositioningResultListener() {

			@Override
			public void onComplete(final Float latitude, final Float longitude,
					String city) {
				if (!isCanceled()) {
					XddApp.handler.post(new Runnable() {
						@Override
						public void run() {
							// Both coordinates missing is treated as a failed location: the
							// progress bar is closed and a dialog is shown, but only if the
							// activity is still showing.
							if (latitude == null && longitude == null) {
								EditKindgergartenActivity.this.closeProgressBar();
								// 弹出提示框
								AlertDialog dialog = new AlertDialog.Builder(
										EditKindgergartenActivity.this)
										.setTitle(
												R.string.publish_place_get_location_failed_title)
										.setMessage(
												R.string.edit_kindergarten_get_location_failed_content)
										.setNeutralButton(
												R.string.common_ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dialog.dismiss();
													}
												}).create();

								if (EditKindgergartenActivity.this.isShowing()) {
									dialog.show();
								}

							} else if (latitude != null && longitude != null) {
								// A full position is stored for SearchTask, which starts the
								// reverse geocoding.
								mLatitude = latitude;
								mLongitude = longitude;
								EditKindgergartenActivity.this.doSearchPosition();
							} else {
								// 定位失败，初始化为大于180的正数
								mLatitude = 10000;
								mLongitude = 10000;
							}
						}
					});
				}
			}

		};

		@Override
		public void execute() throws Exception {
			locManager.doPositioning(locListener);
		}
	}

	/** 通过地图获得当前位置的具体城市和省份 */
	class SearchTask extends AbstractTask {
		/**
		 * Delay in milliseconds before the geocoding request runs.
		 */
		private static final long SEARCH_START_DELAY = 1000;

		private BaiduGecoderProtocol searchProtocol;

		/**
		 * Runs when execute finishes and applies the province and city it stored to the views
		 * before searching for nearby schools.
		 */
		public ProtocolCompletion onSearchDone = new ProtocolCompletion() {

			@Override
			public void onComplete(int errorCode, XddException exception) {
				if (errorCode == 0) {
					mTvProvinceContent.setText(mCurrentProvince);
					mTvCityContent.setText(mCurrentCity);
					mLocationFailed = false;
					// cityList is looked up by the province name returned from geocoding, so the
					// following school search can find the city's code.
					cityList = mCityMap.get(mTvProvinceContent.getText().toString());
					EditKindgergartenActivity.this.getNearSchool(mLocationFailed);
					EditKindgergartenActivity.this.closeProgressBar();
				} else {
					EditKindgergartenActivity.this.onException(errorCode, exception, -1);
				}
			}
		};

		/**
		 * 纬度有效时，根据经纬度查询当前所在的城市和省份
		 */
		@Override
		public void execute() throws Exception {

			// The latitude must lie between -90 and 90; the 10000 marker fails this check, so no
			// request is built and the stored city and province stay unchanged.
			if (mLatitude <= 90 && mLatitude >= -90) {

				searchProtocol = BaiduGecoderProtocol.getCurrentCityAndProvince(
						mLatitude, mLongitude);
			}
			if (searchProtocol != null) {
				// After the delay, checkCancel is called and the request is executed only if it
				// has not been canceled; the city and province are read back either way.
				Thread.sleep(SEARCH_START_DELAY);
				checkCancel();
				if (!searchProtocol.isCanceled()) {
					searchProtocol.execute();
				}

				mCurrentCity = searchProtocol.getCurrentCity();

				mCurrentProvince = searchProtocol.getCurrentProvince();
			}
		}
	}

	/**
	 * Ties one editor to its clear icon and updates the icon on each text change.
	 */
	private class InputTextChangeWatcher implements TextWatcher {

		private EditText mEditor;
		private ImageView mIvClean;

		public InputTextChangeWatcher(EditText editor, ImageView clean) {
			mEditor = editor;
			mIvClean = clean;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Passes true for focus, so while the user types the icon depends only on whether the
			// text is empty.
			updateEditorState(mEditor, mIvClean, true);
		}

	}

}
