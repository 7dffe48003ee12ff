/*
 * Runs a screen where the user types a list of entries, one per row, and submits them together:
 * class names, students with an optional mobile number, or staff names of one of five kinds. The
 * kind comes from an integer intent extra held in mAddState. Rows are inflated into one
 * LinearLayout, renumbered after every add or remove, and read back by the build* methods, which
 * trim names and split out repeats or bad mobiles. The right title button sends the collected
 * values through a background task that calls one protocol per entry in order, and the completion
 * callback uses mWrongIndex, set by that loop, to name the failing entry. The submit button is
 * turned on and off by the text watchers, by a two-second poll for repeated class names, and by
 * the submit paths themselves.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.SchoolDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.SchoolProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.widget.KAlertDialog;
import com.brinotro.xdddev.yuan.util.LogUtils;
import com.brinotro.xdddev.yuan.util.UmengAnalyticsUtil;
import com.brinotro.xdddev.yuan.util.ViewUtils;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddClassActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
	private String TAG = AddClassActivity.class.getSimpleName();
	private LinearLayout ll;
	private View footer;
	/**
	 * Same LinearLayout object as ll, since both are assigned together in initControls; rows are
	 * added through this field and removed through either.
	 */
	private ViewGroup vg;
	private ScrollView scl;
	private Profile pf;
	private TextView label;
	private TextView addLabel;
	private String titleStr; // Title
	
	/**
	 * Matcher.matches() must cover the whole text, so it has to be exactly 11 digits starting with
	 * 1: 13812345678 passes, while 1381234567 and "138 1234 5678" fail.
	 */
	private String expression = "1[0-9]{10}";//判断是否是电话号码的正则表达式
	
	/**
	 * Mode values read from the intent extra in receiveParas. The five staff values, 2 to 6, are
	 * also turned into the server add type by subtracting ADD_MASTER, so their order matters.
	 */
	public static final int ADD_CLASS = 0;
	public static final int ADD_STUDENT = 1;
	
	/** define add master value */
	public static final int ADD_MASTER = 2;
	
	/** define add teacher value */
	public static final int ADD_TEACHER = 3;
	
	/** define add admin value */
	public static final int ADD_ADMIN = 4;
	
	/** define add form master value*/
	public static final int ADD_FORM_MASTER = 5;
	
	/** define add doctor value */
	public static final int ADD_DOCTOR = 6;
	
	/**
	 * Stays -1 when the extra is missing; receiveParas then finishes the activity because no mode
	 * matches.
	 */
	private int mAddState = -1;
	private String classId; // class id
	private String className; // class name
	/**
	 * Polling runnable created by startDetectRunnable, kept in a field so removeCallBacks can
	 * cancel it.
	 */
	private Runnable detectDupNamesRl;
	/** 当前正在提交的条目位置 */
	private int mWrongIndex;
	
	int top = 0;
	public TitleActionBar mTitleActionBar;
	/**
	 * Runs only the duplicate polls; the scroll runnables go to XddApp.handler, so removeCallBacks
	 * here cancels nothing but the polling.
	 */
	private Handler handler = new Handler();
	private String schoolId ;//学校Id
	
	private List<String> mRepeatName = new ArrayList<String>();//重复的学生名
	/**
	 * Both lists are cleared and refilled by every buildAddParaStudent call. mWrongMobile holds
	 * the names of students whose mobile failed, not the numbers.
	 */
	private List<String> mWrongMobile = new ArrayList<String>();//错误的手机号
	
	/**
	 * Read once, when the class is loaded, through the application context; dealWrongInputCase
	 * strips it from class names returned by the server.
	 */
	private static final String CLASS_STRING = XddApp.context
	.getString(R.string.common_class_suffix);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_class_activity);
		// When the inherited mInitViewFail flag is set, neither the title bar nor the rows are set
		// up.
		if (mInitViewFail) {
			return;
		}
		// receiveParas finishes the activity itself in the staff, unknown-state and unknown
		// class id cases.
		if(!receiveParas()){
			return;
		}		
		mTitleActionBar = (TitleActionBar) findViewById(R.id.title_class_add);
		mTitleActionBar.setTitleActionBarListener(this);
		// preTitle and preTitlePicId are inherited. receiveParas overwrites preTitle with the
		// class name in ADD_STUDENT mode, which is why it must run before this call.
		mTitleActionBar.setTitleActionBar(1,
				preTitle, preTitlePicId, titleStr, getResources().getString(R.string.common_done));
		initControls();
	}

	/**
	 * Reads the mode and its argument from the intent. It returns false, after calling finish(),
	 * for an unknown mode, for a student class id with no stored class, and for a staff mode with
	 * a null or empty school id. The same string extra is the class id in student mode and the
	 * school id in the staff modes. pf is loaded unless the method returns early.
	 */
	private boolean receiveParas() {
		boolean result = true;
		mAddState = getIntent().getIntExtra("com.brinotro.xdddev.yuan.Int", -1);
		if (mAddState == ADD_CLASS) {
			titleStr = this.getResources().getString(R.string.common_create_class);
		} else if(mAddState == ADD_STUDENT) {
			classId = getIntent()
			.getStringExtra("com.brinotro.xdddev.yuan.String");
			titleStr = this.getResources().getString(R.string.common_add_student);
			ClassEntity ce = ClassDao.getClassById(classId);
			if (ce != null) {
				className = ce.getUserName();
				preTitle = className;
			} else {
				result = false;
				finish();
			}
		}else if(this.isAddStaff()){
			schoolId = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
			if(schoolId==null||schoolId.length()==0){
				result = false;
				finish();
				return result;
			}
			titleStr = getStaffTitleString();
		}else{
			result = false;
			finish();
			return result;
		}
		pf = ProfileDao.getCurrent();
		return result;
	}
	
	/**
	 * Fills the header label from a mode-specific format string and one value, the school name or
	 * the class name, then creates the first row. In ADD_CLASS the school is looked up only when a
	 * current profile exists.
	 */
	private void initControls() {
		scl = (ScrollView) findViewById(R.id.add_class_scl);
		label = (TextView) findViewById(R.id.create_class_label);
		addLabel = (TextView) findViewById(R.id.add_class_label_tv);
		this.vg = this.ll = (LinearLayout) findViewById(R.id.my_li);
		String formatStr = null;
		String valueStr = null;
		if (mAddState == ADD_CLASS) {
			formatStr = getString(R.string.format_str_create_class);
			if(pf!=null){
				School s = SchoolDao.getSchoolByID(AccountDao.getCurrentSchoolId());
				if(s!=null){
					valueStr = s.getName();
				}
			}
		} else if(mAddState == ADD_STUDENT){
			// Student mode opens with submit disabled; the name watchers enable it once a name is
			// typed.
			this.mTitleActionBar.setRightButtonClickable(false);	
			formatStr = getString(R.string.format_str_add_student);
			valueStr = className;
			this.addLabel.setText(R.string.common_add_student);
		} else if(isAddStaff() ){
			formatStr = getStaffForSchoolFormatString();
			School s = SchoolDao.getSchoolByID(schoolId);
			if(s!=null) {
				valueStr = s.getName();
			} else {
				// An unknown school id still produces a label, with an empty value.
				valueStr = "";
			}
			this.addLabel.setText(titleStr);
		}
		SpannableString spStr = new SpannableString(String.format(formatStr,valueStr));
		EmotionManager.dealContent(label, spStr);
		initListView();
	}
	

	/**
	 * Wires the footer that appends rows, then adds the first row. The footer is passed along as
	 * the view that later rows' editor listeners hand back to addItem.
	 */
	private void initListView() {
		footer = findViewById(R.id.add_footer);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击添加是获取上一个班级的名称
				
				int count = ll.getChildCount();
				//只有个元素的时候判断，能避免这种情况
				//的发生--初始化第一个，大小=1，点击添加，为空时不添加
				if(count!=0){//防止初始化出错，第一个元素没创建	
					// In student mode a row is added only when the last row is complete. An empty
					// name shows the need_name hint, and a non-empty invalid mobile shows a toast,
					// with checkLastItem also scrolling to it. An empty mobile is allowed.
					if(mAddState == ADD_STUDENT){
						View view = ll.getChildAt(count-1);
						final EditText etName = (EditText) view.findViewById(R.id.add_class_edit);
						final EditText etMobile = (EditText) view.findViewById(R.id.add_mobile_edit);
						String preViewName = etName.getText().toString();
						if (preViewName.length() == 0){
							etName.setHint(getString(R.string.need_name));
						} else if(!checkLastItem(etMobile)){
							//判断手机号码是否正确
							Toast.makeText(AddClassActivity.this, getString(R.string.security_bind_mobile_invalid_number), Toast.LENGTH_LONG).show();
						} else {
							addItem(v);
						}
					} else {
						addItem(v);
					}
				} else {
					addItem(v);
				}
				top = v.getTop();
			}
		});
		addItem(footer);
	}
	
	/**
	 * 判断手机号码是否正确
	 * @param etMobile 编辑手机号码
	 * @return 返回是否适配成功
	 */
	private boolean checkNumberIsMatcher(EditText etMobile){
		//获取输入手机号码
		String mobile = etMobile.getText().toString();
		// The pattern is compiled on every call. Because matches() tests the whole text, leading
		// or trailing spaces make it fail.
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(mobile);
		//是否适配成功
	    boolean isMatcher = matcher.matches();
	    return isMatcher;
	}

	/**
	 * Inflates one row, wires its listeners and appends it after the existing rows. The argument
	 * is only handed on to the row's editor listeners so they can add further rows. The name field
	 * always gets a watcher and a focus listener; the mobile field is shown and wired only in
	 * ADD_STUDENT mode.
	 */
	private void addItem(View ImportVi) {
		
		View view = LayoutInflater.from(this).inflate(R.layout.create_class_item, null);
		final EditText et = (EditText) view.findViewById(R.id.add_class_edit);
		//view_line是名字与手机号的分割，同时也作为手机号编辑框的背景，默认是不可见的
		View view_line = (View)view.findViewById(R.id.view_line);
		
		final EditText etMobile = (EditText) view.findViewById(R.id.add_mobile_edit);
		final ImageView ivNameClean = (ImageView) view.findViewById(R.id.image_name_clean);
		final ImageView ivMobileClean = (ImageView) view.findViewById(R.id.image_mobile_clean);
		
		//监听小键盘软键盘"完成"键
		et.setOnEditorActionListener(new EditorDoneActionListenr(view, ImportVi));
		// Each row gets its own watcher instances bound to that row's two fields, so the clear
		// icons and checks act only on that row, while all rows share the one title-bar submit
		// button.
		AddStudentListeners addStudentListenersName = new AddStudentListeners(this,et,etMobile,ivNameClean,ivMobileClean);
		et.addTextChangedListener(addStudentListenersName);
		et.setOnFocusChangeListener(addStudentListenersName.focusNameChangeListener);
		ivNameClean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et.getText() != null && et.getText().length() != 0){
					et.setText("");						
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
					imm.showSoftInput(et,0);
				}
			}
		});
		ivMobileClean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (etMobile.getText() != null && etMobile.getText().length() != 0){
					etMobile.setText("");						
					// Clearing the mobile re-enables submit when the row has a name, since an
					// empty mobile is accepted at submit time.
					if (et.getText().length() != 0){
						mTitleActionBar.setRightButtonClickable(true);
					}
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
					imm.showSoftInput(etMobile,0);
				}
			}
		});
		if (mAddState == ADD_STUDENT) {
			etMobile.setOnEditorActionListener(new EditorDoneActionListenr(view, ImportVi));
			// A second watcher on the mobile field runs the same onTextChanged logic, so editing
			// either field re-checks both.
			AddStudentListeners addStudentListenersMobile = new AddStudentListeners(this,et,etMobile,ivNameClean,ivMobileClean);
			etMobile.addTextChangedListener(addStudentListenersMobile);
			etMobile.setOnFocusChangeListener(addStudentListenersMobile.focusMobileChangeListener);
			
			et.setHint(this.getResources().getString(R.string.input_student_tip_label));
			view_line.setVisibility(View.VISIBLE);//在手机号码行输入时才显示
			etMobile.setVisibility(View.VISIBLE);
		} else if(isAddStaff() ){
			et.setHint(getStaffLabelHint());
		}
		
		// size is the row count before the add, so initEditView labels the new row size + 1; with
		// two rows present the new one is labelled 3.
		int size = ll.getChildCount();
		initEditView(view,size);
		vg.addView(view);
		size = size + 1;
		// Renumbering also hides the remove icon of the first row.
		updateClassLabel();
		//平滑上移，存在底部无法平滑上移问题
		XddApp.handler.postDelayed(new MyScrollRunnable(et), 200);
		
	}
	
	/*初始化编辑框编号*/
	private void initEditView(View view,int index) {
		// Sets the row's numbered label for the mode and wires its remove icon. The row view is
		// stored as the icon's tag so the shared click logic can find which row to remove.
		TextView tv = (TextView) view.findViewById(R.id.add_class_tip_label);
		if(mAddState == ADD_CLASS){
			tv.setText(String.format(this.getResources().getString(R.string.add_class_label_tip), (index + 1)));
		} else if(mAddState == ADD_STUDENT){
			tv.setText(String.format(this.getResources().getString(R.string.add_student_label_tip), (index + 1)));
			view.findViewById(R.id.class_suffix).setVisibility(View.INVISIBLE);
			EditText et = (EditText) view.findViewById(R.id.add_class_edit);
			et.setHint(this.getResources().getString(R.string.input_student_tip_label));
		} else if(isAddStaff()){
			view.findViewById(R.id.class_suffix).setVisibility(View.INVISIBLE);
			tv.setText(String.format(getStaffLabelTip(), (index + 1)));
		}
		ImageView iv = (ImageView) view.findViewById(R.id.remove_edit_class);
		iv.setTag(view);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View root = (View) v.getTag();
				// The last remaining row is not removed; its remove icon is hidden instead, so
				// this icon never empties the list.
				if(ll.getChildCount() == 1){
					root.findViewById(R.id.remove_edit_class).setVisibility(View.INVISIBLE);
				}else{
					if(root != null){
						vg.removeView(root);
					}
					updateClassLabel();
				}
			}
		});
	}
	
	/** 根据位置刷新编号 */
	private void updateClassLabel() {
		// Numbers rows from 1 by their current position, so labels stay consecutive after a
		// removal in the middle: removing row 2 of 3 turns the old row 3 into 2.
		int size = ll.getChildCount();

		for (int i = 0; i < size; i++) {
			View view = ll.getChildAt(i);
			if(i==0){
				view.findViewById(R.id.remove_edit_class).setVisibility(View.INVISIBLE);
			}
			TextView tv = (TextView) view.findViewById(R.id.add_class_tip_label);
			if(mAddState == ADD_CLASS){
				tv.setText(String.format(this.getResources().getString(R.string.add_class_label_tip), (i + 1)));
			} else if(mAddState == ADD_STUDENT){
				tv.setText(String.format(this.getResources().getString(R.string.add_student_label_tip), (i + 1)));
			}else if(isAddStaff()){
				tv.setText(String.format(getStaffLabelTip(), (i + 1)));
			}
		}
	}
	
	/**
	 * Returns two lists: the trimmed non-empty names in row order without repeats, and every extra
	 * occurrence of a repeated name. Rows A, B, A, A give [A, B] and [A, A]; blank rows are
	 * skipped.
	 */
	private List<List<String>> buildCreateClassNames() {
		List<List<String>> values = new ArrayList<List<String>>();
		List<String> paraNames = new ArrayList<String>();
		List<String> repeatName = new ArrayList<String>();//重名的名称
		int size = ll.getChildCount();
		for (int i = 0; i < size; i++) {
			EditText et = (EditText) ll.getChildAt(i).findViewById(
					R.id.add_class_edit);
			String str = et.getText().toString().trim();
			if (str != null && str.length() > 0 ) {
				if(paraNames.contains(str)){
					repeatName.add(str);
				}else{
					paraNames.add(str);
				}
			}
		}
		values.add(paraNames);
		values.add(repeatName);
		return values;
	}
	
	/**
	 * 检测当前的用户是否存在重名,或者手机号码输入错误
	 * return true 表示存在重名，反之则没有
	 */
	private boolean isDupNow(){
		// Starts true, so any mode other than class or student reports a duplicate.
		boolean flag = true;
		if(mAddState == ADD_CLASS){	
			flag = buildCreateClassNames().get(1).size() > 0;
		}else if(mAddState == ADD_STUDENT){
			// buildAddParaStudent fills mRepeatName, which decides the result.
			buildAddParaStudent();
			flag = mRepeatName.size() > 0;
		}
		return flag;
	}
	
	/**
	 * 当存在重名的情况，延时2秒之后，在重新检测
	 */
	private void startDetectRunnable() {
		// Each run re-posts itself after 2000 ms while repeats remain. The first run that finds
		// none enables submit and posts nothing, so at most one run is pending.
		detectDupNamesRl = new Runnable() {
			@Override
			public void run() {
				boolean flag = AddClassActivity.this.isDupNow();
				LogUtils.v(TAG," "+flag);
				//当不存在重名的情况下   让发送按钮可点击，否则再做判断
				if(!flag){
					AddClassActivity.this.mTitleActionBar.setRightButtonClickable(true);
				}else{
					handler.postDelayed(detectDupNamesRl,2000);
				}
			}
		};
		handler.postDelayed(detectDupNamesRl,2000);
	}

	/**
	 * Checks locally before sending. Nothing is sent when every row is blank, and repeated names
	 * show a toast, disable submit and start polling until the user fixes them.
	 */
	private void createClass() {
		
		List<List<String>> paraValues = buildCreateClassNames();
		final List<String> paraNames = paraValues.get(0);
		final List<String> repeatName = paraValues.get(1);//重复名字
		if(paraNames.size()==0){
			return;
		}
		//判断是否存在重复班级
		if (repeatName.size() > 0) {
				StringBuffer sbuf = new StringBuffer();
				for (String string : repeatName) {
					sbuf.append(string).append(", ");
				}
				// Drops the trailing ", " separator, so repeats [A, B] give "A, B". The buffer
				// holds at least one entry here, so there are always two characters to remove.
				sbuf.delete(sbuf.length() - 2, sbuf.length());
				this.activityToast.show(sbuf.toString()+" "+ this.getResources().getString(R.string.dup_class_tip), Toast.LENGTH_LONG);
				mTitleActionBar.setRightButtonClickable(false);
				//设置延迟
				startDetectRunnable();
				return;
		}
		final StringBuffer duplicateNames = new StringBuffer();
		// The task creates the classes one by one in list order. A protocol call that throws ends
		// the loop, so the classes before the failing one have already been sent.
		TaskUtil.TaskThread th = TaskUtil.executeProtocol(new AddClassTask(paraNames),
				new TaskUtil.ProtocolCompletion() {

					@Override
					public void onComplete(int code, final XddException exception) {
						AddClassActivity.this.closeProgressBar();
						if (code == 0) {
							AddClassActivity.this.activityToast.show(
									R.string.common_create_success,
									Toast.LENGTH_LONG);
							finish();
						}else if(code == 20004){
							// For code 20004 the exception message is shown and is also read as a
							// comma-separated list of names by dealWrongInputCase.
							String dupNames = exception.getMessage();
							AddClassActivity.this.activityToast.show(String
									.format(AddClassActivity.this.getResources()
											.getString(R.string.duplicated_class_names),
											dupNames),Toast.LENGTH_SHORT);
							dealWrongInputCase(dupNames);
						}else if(code == 10002){
							AddClassActivity.this.activityToast.show(R.string.add_class_failed,
									Toast.LENGTH_LONG);
						}else if(code == 400){
							// For code 400 the entry at mWrongIndex, the one whose call failed, is
							// named: names [A, B, C] failing on B give index 1 and a toast naming
							// B. Other codes only close the progress bar.
							duplicateNames.append(paraNames.get(mWrongIndex)+",");
							if(duplicateNames.length()>0){
								duplicateNames.deleteCharAt(duplicateNames.length()-1);
								AddClassActivity.this.activityToast.show(
										duplicateNames+" "+AddClassActivity.this.
												getResources().getString(R.string.dup_class_tip),
										Toast.LENGTH_LONG);
							}
						}
					}
				});
		this.startProgressBar(R.string.operating, th);
	}
	
	/** 处理返回的错误名称对应的edittext */
	private void dealWrongInputCase(String str) {
		// The server message is treated as a comma-separated list of names. In ADD_CLASS each
		// name has CLASS_STRING stripped so it matches the text typed in front of the suffix
		// label. In other states the names are kept as they are, trimmed.
		String[] dupCase = str.split(",");
		List<String> dupCaseNoSuffix = new ArrayList<String>();
		if(mAddState == ADD_CLASS){
			// 去除后缀
			for (String string : dupCase) {
				String strLocal = new String(string.trim());
				if (strLocal.endsWith(CLASS_STRING)) {
					// Only the suffix at the end is removed.
					strLocal = strLocal.substring(0, strLocal.length() - CLASS_STRING.length());
				}
				dupCaseNoSuffix.add(strLocal);
			}
		} else {
			for (String string : dupCase) {
				dupCaseNoSuffix.add(string.trim());
			}
		}
		int size = ll.getChildCount();
		// Names after the failing one were never sent; their rows are kept.
		List<String> submitted = buildAddPara();
		// mWrongIndex + 1 is clamped to the list size, so an index past the end gives an empty
		// list. With rows A, B, blank, C and B rejected at index 1, unsent is [C]; A and the blank
		// row are removed, and B and C stay.
		List<String> unsentNames = submitted.subList(Math.min(mWrongIndex + 1, submitted.size()), submitted.size());
		List<View> views = new ArrayList<View>();
		/** 只保留返回的重名对应的输入行和未发送的输入行，空行和其他行删除 */
		for (int i = 0; i < size; i++) {
			View view = ll.getChildAt(i);
			EditText et = (EditText) view.findViewById(R.id.add_class_edit);
			String strText = et.getText().toString();
			LogUtils.v(TAG, strText);
			// Blank rows are always removed; the trim test below keeps them out of the name check.
			if(strText!=null){
				if(strText.trim().equals("")){
					views.add(view);
				}
			}
			if(strText!=null&&strText.length()>0 && strText.trim().length() > 0){
				boolean match = false;
				for (String strD : dupCaseNoSuffix) {
					strText = strText.trim();
					if (strText.equals(strD)) {
						match = true;
						break;
					}
				}
				// A row stays only when its trimmed text is one of the returned names or a name
				// not yet sent. Matching is by text, so every row holding a matching name is kept.
				if(!match && !unsentNames.contains(strText.trim())){
					views.add(view);
				}
			}
		}
		for (View view : views) {
			ll.removeView(view);
		}
		// If every row was removed, a new empty row is added so the form is not left without one.
		if (ll.getChildCount() == 0) {
			addItem(footer);
		}
		updateClassLabel();
	}
	
	/**
	 * 获取需要存入服务器的正确的值得方法
	 * @return 每项包含 name 和 mobile 的列表
	 */
	private ArrayList<HashMap<String,String>> buildAddParaStudent(){
		//清除上次保存的数据
		mRepeatName.clear();
		// Clearing first makes the two lists describe only this pass; isDupNow and the two check
		// methods rely on that.
		mWrongMobile.clear();
		// Each row with a non-blank name is sorted once. A first occurrence with an empty or valid
		// mobile becomes a map of trimmed name and mobile, with an empty mobile stored as an empty
		// string. A first occurrence with a bad mobile adds its name to mWrongMobile, and a later
		// occurrence adds it to mRepeatName. Rows A/valid, B/bad, A/empty give [A], wrong [B] and
		// repeat [A].
		ArrayList<HashMap<String,String>> paraNames = new ArrayList<HashMap<String,String>>();
		//保存获取到的名称，去重用的
		ArrayList<String> names = new ArrayList<String>();
		int size = ll.getChildCount();
		for (int i = 0; i < size; i++) {
			HashMap<String,String> hashMap = new HashMap<String,String>();
			View view = ll.getChildAt(i);
			EditText et = (EditText) view.findViewById(R.id.add_class_edit);
			EditText etMobile = (EditText) view.findViewById(R.id.add_mobile_edit);
			String strMobile = etMobile.getText().toString();
			String str = et.getText().toString();
			if (str != null && str.length() > 0 && str.trim().length() > 0) {
				if(!names.contains(new String(str.trim()))){
					names.add(new String(str.trim()));
					hashMap.put("name", new String(str.trim()));
					//验证手机号码
					if(checkLastItem(etMobile)) {
						hashMap.put("mobile", new String(strMobile.trim()));
						paraNames.add(hashMap);
					} else {
						mWrongMobile.add(new String(str.trim()));
					}
				}else{
					mRepeatName.add(new String(str.trim()));
				}
			}  else {
				// A mobile with no name is not submitted; the user gets the need_name hint and a
				// toast, and is scrolled to the name field.
				if (strMobile != null && strMobile.length() > 0 && strMobile.trim().length() > 0) {
					et.setHint(getString(R.string.need_name));
					this.activityToast.show(getString(R.string.need_name), Toast.LENGTH_LONG);
					XddApp.handler.postDelayed(new MyScrollRunnable(et), 200);
				}
			}
		}
		return paraNames;
	}
	
	/**
	 * Trimmed non-blank names in row order; unlike buildCreateClassNames it keeps repeats.
	 */
	private ArrayList<String> buildAddPara(){
		ArrayList<String> paraNames = new ArrayList<String>();
		int size = ll.getChildCount();
		for (int i = 0; i < size; i++) {
			EditText et = (EditText) ll.getChildAt(i).findViewById(
					R.id.add_class_edit);
			String str = et.getText().toString();
			if (str != null && str.length() > 0 && str.trim().length() > 0) {
				paraNames.add(new String(str.trim()));
			}
		}
		return paraNames;
	}
	
	private void addStaff(){
		// Submit is disabled first so a second tap cannot start another task. Each path that does
		// not finish the activity re-enables it.
		mTitleActionBar.setRightButtonClickable(false);
		ArrayList<String> paraNames = buildAddPara();
		if(paraNames.size()==0){
			int resStringId = getStaffLabelHintId();
			activityToast.show(resStringId, Toast.LENGTH_SHORT);
			mTitleActionBar.setRightButtonClickable(true);
		}else{
			TaskUtil.TaskThread tst = TaskUtil.executeProtocol(new AddStaffTask(paraNames), 
					new TaskUtil.ProtocolCompletion(){
				@Override
				public void onComplete(int code, XddException exception) {
					AddClassActivity.this.closeProgressBar();
					if(code==0){
						AddClassActivity.this.activityToast.show(R.string.add_success,Toast.LENGTH_LONG);
						AddClassActivity.this.finish();
					}else{
						// Showing the error is left to the inherited onException handler.
						AddClassActivity.this.onException(code,exception,-1);
						mTitleActionBar.setRightButtonClickable(true);
					}
				}
				
			});
			this.startProgressBar(R.string.operating, tst);
		}
	}
	
	private void addStudent() {
		final StringBuffer duplicateNames = new StringBuffer();
		// Building the parameters fills mRepeatName and mWrongMobile, which the two checks below
		// read. Repeats are reported before bad mobiles, and nothing is sent while either list has
		// entries.
		final List<HashMap<String,String>> paras = buildAddParaStudent();
		if(checkRepeatStudentName()){
			return;
		}
		if(checkWrongStudentName()){
			return;
		}
		if(paras == null || paras.size() == 0){
			// With no valid rows, submit stays disabled until a watcher enables it again.
			AddClassActivity.this.mTitleActionBar.setRightButtonClickable(false);
			return;
		}
		TaskUtil.TaskThread th = TaskUtil.executeProtocol(new AddStudentsTask(paras),
				new TaskUtil.ProtocolCompletion() {

					@Override
					public void onComplete(int code, final XddException exception) {
						AddClassActivity.this.closeProgressBar();
						if (code == 0) {
							AddClassActivity.this.activityToast.show(
									R.string.common_create_success,
									Toast.LENGTH_LONG);
							finish();
						}else if(code == 20004){
							String dupNames = exception.getMessage();
							AddClassActivity.this.activityToast.show(String
									.format(AddClassActivity.this.getResources()
											.getString(R.string.duplicated_student_names),
											dupNames),Toast.LENGTH_SHORT);
							dealWrongInputCase(dupNames);
							AddClassActivity.this.mTitleActionBar.setRightButtonClickable(true);//避免出现重名的情况，不能再次发送
						}else if(code == 10002){
							AddClassActivity.this.activityToast.show(R.string.add_class_failed,
									Toast.LENGTH_LONG);
						}else if(code == 400){
							// As in createClass, mWrongIndex indexes paras, the list actually
							// sent, so the failing student's name is shown.
							duplicateNames.append(paras.get(mWrongIndex).get("name")+",");
							if(duplicateNames.length()>0){
								duplicateNames.deleteCharAt(duplicateNames.length()-1);
								AddClassActivity.this.activityToast.show(
										String.format(getString(R.string.duplicated_student_names),duplicateNames),Toast.LENGTH_LONG);
							}
						}
					}
				});
		this.startProgressBar(R.string.common_creating, th);
	}
	
	/**
	 * 检测是否有重复的名字
	 */
	private boolean checkRepeatStudentName() {
		// Lists at most three names joined by commas. A fourth name adds the
		// duplicated_more_three_names text once and stops, so repeats [A, B, C, D, E] give "A,B,C"
		// followed by that text.
		if(mRepeatName.size()>0){
			StringBuffer stringBuffer = new StringBuffer();
			int count = 0;
			for (String str : mRepeatName) {
				count++;
				if(count > 3) {
					stringBuffer.append(getString(R.string.duplicated_more_three_names));
					break;
				} else {
					if (count > 1) {
						stringBuffer.append(",");
					}
					stringBuffer.append(str);
				}
			}
			activityToast.show(String.format(getString(R.string.duplicated_student_names),stringBuffer),Toast.LENGTH_LONG);
			return true;
		}
		return false;
	}
	
	/**
	 * 检测是否有错误的手机号码
	 */
	private boolean checkWrongStudentName(){
		// Same three-name limit as checkRepeatStudentName, but over the names whose mobile failed
		// validation.
		if(mWrongMobile.size()>0){
			StringBuffer stringBuffer = new StringBuffer();
			int count = 0;
			for (String str : mWrongMobile) {
				count++;
				if(count > 3) {
					stringBuffer.append(getString(R.string.duplicated_more_three_names));
					break;
				} else {
					if (count > 1) {
						stringBuffer.append(",");
					}
					stringBuffer.append(str);
				}
			}
			activityToast.show(String.format(getString(R.string.duplicated_student_mobiles),stringBuffer),Toast.LENGTH_LONG);
			return true;
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Cancels the duplicate poll so it cannot touch the title bar once the screen is closed.
		removeCallBacks();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		// Repeats the cancellation for exits that do not go through the back key.
		removeCallBacks();
		super.onDestroy();
	}
	
	private void removeCallBacks() {
		// Null until startDetectRunnable first runs.
		if (this.detectDupNamesRl != null) {
			this.handler.removeCallbacks(detectDupNamesRl);
		}
	}
	
	private void showConfirmDialog(int titleId){
		// OK closes the screen with the slide-out animation; cancel only dismisses the dialog.
		new KAlertDialog.Builder(this).setTitle(titleId)
		.setPositiveButton(R.string.common_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						finishCurrentPage();
						dialog.dismiss();
					}
				})
		.setNegativeButton(R.string.common_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
	private void hideSubmitAttach(){
		InputMethodManager m = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		View docView;
		try{
		    // Hides the soft keyboard using the decor view's window token. A NullPointerException
		    // here is reported to analytics instead of being thrown.
		    docView = this.getWindow().getDecorView();
		    if(docView != null) {
			    m.hideSoftInputFromWindow(docView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		}catch (NullPointerException e) {
			UmengAnalyticsUtil.errorReport(e);
		}
	}
	
	
	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		// LEFT leaves the screen and asks for confirmation only when the mode's builder finds
		// something to submit; RIGHT submits for the current mode.
		switch(clicked){
		case LEFT:
			hideSubmitAttach();
			if(mAddState == ADD_CLASS){
				List<List<String>> paraValues = buildCreateClassNames();
				List<String> classNames = paraValues.get(0);
				if(classNames.size()>0){
					showConfirmDialog(R.string.common_give_up_create_class);
				}else{
					finishCurrentPage();
				}
			}else if(mAddState == ADD_STUDENT){
				// In student mode only rows that would be sent count, so a form holding only
				// repeats or names with bad mobiles closes without a dialog. This call also
				// refreshes the repeat and bad-mobile lists.
				ArrayList<HashMap<String,String>> paraNames = buildAddParaStudent();
				if(paraNames.size()>0){
					showConfirmDialog(R.string.common_give_up_add_student);
				}else{
					finishCurrentPage();
				}
			}else if(isAddStaff()){
				ArrayList<String> paraNames = buildAddPara();
				if(paraNames.size()>0){
					showConfirmDialog(R.string.common_give_up_add_teacher);
				}else{
					finishCurrentPage();
				}
			}
			break;
		case RIGHT:
			// Cancelling a pending poll first stops an old poll from enabling submit while the new
			// attempt runs or is rejected.
			removeCallBacks();
			if(mAddState == ADD_CLASS){
				createClass();
			}else if(mAddState == ADD_STUDENT){
				addStudent();
			}else if(isAddStaff()){
				addStaff();
			}
			break;
		}
	}
	private void finishCurrentPage(){
		finish();
		// Called right after finish() so the custom slide animation replaces the default
		// transition.
		overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
	}

	/**
	 * Scrolls the form down by 44 dp, converted to pixels, then focuses the given field and asks
	 * the input method to show the keyboard for it.
	 */
	private class MyScrollRunnable implements Runnable {
		private EditText et;

		public MyScrollRunnable(EditText et) {
			this.et = et;
		}

		@Override
		public void run() {
			scl.scrollBy(0, ViewUtils.dipToPx(AddClassActivity.this, 44.0F));
			et.requestFocus();
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.showSoftInput(et, 0);
		}
	}

	/**
	 * Handles the keyboard action key on a row: on the last row it appends a new row, otherwise it
	 * moves focus to the next row's name field.
	 */
	private class EditorDoneActionListenr implements TextView.OnEditorActionListener {
		View root;
		View importVi;

		public EditorDoneActionListenr(View view, View importVi) {
			this.root = view;
			this.importVi = importVi;
		}

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// A hardware key sends both a down and an up event. Acting only when there is no event
			// or it is not ACTION_DOWN keeps one press from adding two rows, and returning true
			// consumes the action in every case.
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
				int size = ll.getChildCount();
				int index = ll.indexOfChild(root);
				if (index == size - 1) {
					addItem(importVi);
				}else{
					EditText et = (EditText) ll.getChildAt(index+1).findViewById(R.id.add_class_edit);
					XddApp.handler.postDelayed(new MyScrollRunnable(et), 200);
				}
			}
			return true;
		}
	}
	
	private class AddClassTask extends AbstractTask {
		StringBuffer duplicateNames = new StringBuffer();
		List<String> classNameList;

		public AddClassTask(List<String> classNameList) {
			this.classNameList = classNameList;
		}

		@Override
		public void execute() throws Exception {
			for (String name : classNameList) {
				// indexOf finds the first equal name. The list has no repeats once createClass has
				// passed its check, so this is the name's own position.
				mWrongIndex = classNameList.indexOf(name);
				ClassProtocol.getClassCreateProtocol(name,null).execute();
			}
		}
	}
	
	private class AddStudentsTask extends AbstractTask{
		List<HashMap<String,String>> studentNameList;
		
		public AddStudentsTask(List<HashMap<String,String>> studentNameList) {
			this.studentNameList = studentNameList;
		}

		@Override
		public void execute() throws Exception {
			// Reads the class id once so every call in the loop uses the same value.
			String classId = AddClassActivity.this.classId;
			//遍历我的集合，查找当前对象的索引位置。
			for (HashMap<String, String> paras : studentNameList) {
				// indexOf compares maps by content. After buildAddParaStudent no two maps share a
				// name, so this is the entry's own position.
				mWrongIndex = studentNameList.indexOf(paras);
				StudentProtocol.getCreateProtocol(paras.get("name"),paras.get("mobile"),classId).execute();
			}
		}
	}
	
	private int getStaffLabelHintId(){
		// Returns -1 outside the staff modes; both callers run only in staff mode.
		return isAddMaster()?R.string.add_master_hint:isAddAdmin()?R.string.add_admin_hint:isAddFormMaster()?R.string.add_form_master_hint:
			isAddDoctor()?R.string.add_doctor_hint:isAddTeacher()?R.string.add_teacher_hint:-1;
	}
	
	private String getStaffLabelHint(){
		return getResources().getString(getStaffLabelHintId());
	}
	
	private String getStaffForSchoolFormatString(){
		// Like the two methods below, it checks the staff modes in turn and returns null outside
		// them.
		return isAddMaster()?getResources().getString(R.string.add_master_for_school) :isAddAdmin()?
				getResources().getString(R.string.add_admin_for_school):isAddFormMaster()?getResources().getString(R.string.add_form_master_for_school):
					isAddDoctor()?getResources().getString(R.string.add_doctor_for_school):isAddTeacher()?getResources().getString(R.string.add_teacher_for_school):null;
	}
	
	private String getStaffLabelTip(){
		// Used as a format string with one integer argument, the 1-based row number.
		return isAddMaster()?this.getResources().getString(R.string.add_master_label_index):
			isAddAdmin()?this.getResources().getString(R.string.add_admin_label_index):
				isAddFormMaster()?this.getResources().getString(R.string.add_form_master_label_index):
					isAddDoctor()?this.getResources().getString(R.string.add_doctor_label_index):
						isAddTeacher()?this.getResources().getString(R.string.add_teacher_label_index):null;
	}
	
	private String getStaffTitleString(){
		return isAddMaster()?this.getResources().getString(R.string.add_master):
			isAddAdmin()?this.getResources().getString(R.string.add_admin):
				isAddFormMaster()?this.getResources().getString(R.string.add_form_master):
					isAddDoctor()?this.getResources().getString(R.string.add_doctor):
						isAddTeacher()?this.getResources().getString(R.string.add_teacher):null;
	}
	
	private boolean isAddStaff(){
		// True for values 2 to 6. Together with ADD_CLASS and ADD_STUDENT this covers every mode
		// receiveParas accepts.
		return isAddMaster() || isAddAdmin () || isAddFormMaster () || isAddDoctor () || isAddTeacher();
	}
	
	private boolean isAddMaster(){
		return mAddState == ADD_MASTER;
	}
	
	private boolean isAddAdmin(){
		return mAddState == ADD_ADMIN;
	}
	
	private boolean isAddFormMaster (){
		return mAddState == ADD_FORM_MASTER;
	}
	
	private boolean isAddDoctor(){
		return mAddState == ADD_DOCTOR;
	}
	
	private boolean isAddTeacher(){
		return mAddState == ADD_TEACHER;
	}
	
	private class AddStaffTask extends AbstractTask {

		private List<String> paraNames;
		private int addType = -1;

		public AddStaffTask(List<String> paraNames) {
			// Maps the staff constants to 0..4 in their declared order: master 0, teacher 1, admin
			// 2, form master 3, doctor 4.
			this.addType = mAddState - ADD_MASTER ;
			this.paraNames = paraNames;
		}

		@Override
		public void execute() throws Exception {
			try {
				for (String para : paraNames) {
					// The HQ create protocol is used only when the profile is marked as coming
					// from HQ and the target school is the profile's own school; otherwise the
					// plain staff protocol is used. One call is made per name, in order.
					if(pf.isFromHq && schoolId!=null && schoolId.equals(pf.schoolId)) {
						SchoolProtocol
							.getCreateHQStaffProtocol(addType, para).execute();
					} else {
						SchoolProtocol
							.getCreateStaffProtocol(addType, para).execute();
					}
				}
			} catch (XddException e) {
				throw e;
			}
		}
	}
	// 注意：在监听输入框时恰当地检测所有输入框是否满足条件，以便动态决定发送按钮状态
	class AddStudentListeners implements TextWatcher{

		private Context context;
		private EditText etName,etMobile;
		/**
		 * A copy of the outer expression; changing one without the other makes the checks while
		 * typing and the checks at submit disagree.
		 */
		private String expression = "1[0-9]{10}";//判断是否是电话号码的正则表达式
		private ImageView ivNameClean, ivMobileClean;
		
		public AddStudentListeners(Context context,EditText etName,EditText etMobile,ImageView ivNameClean,
				ImageView ivMobileClean) {
			this.context = context; 
			this.etName = etName;
			this.etMobile = etMobile;
			this.ivNameClean = ivNameClean;
			this.ivMobileClean = ivMobileClean;
		}
		
		/**
		 * 判断手机号码是否正确
		 * @param etMobile 编辑手机号码
		 * @return 返回是否适配成功
		 */
		private boolean checkNumberIsMatcher(EditText etMobile){
			//获取输入手机号码
			String mobile = etMobile.getText().toString();
			Pattern pattern = Pattern.compile(expression);
			Matcher matcher = pattern.matcher(mobile);
			//是否适配成功
		    boolean isMatcher = matcher.matches();
		    return isMatcher;
		}
		
		/**
		 * EditText编辑前
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		/**
		 * EditText内容改变时
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
			// Enables submit whenever the focused name field has text and swaps which clear icon
			// is shown. Both watchers call this, so it runs for edits in either field.
			if ((etName.isFocused() == true) && (etName.getText().toString() != null) && (etName.getText().toString().length() != 0)){
				mTitleActionBar.setRightButtonClickable(true);
				ivNameClean.setVisibility(View.VISIBLE);
				ivMobileClean.setVisibility(View.GONE);
			} else {
				// isFocusable(), not isFocused(), is tested here, so this branch acts only on a
				// name field that cannot take focus.
				if (etName.isFocusable() == false && etName.getText().toString().length() == 0){
					etName.setText(context.getString(R.string.need_name));
				}
				ivNameClean.setVisibility(View.GONE);
			}
			// An edit in a focused, non-empty mobile enables submit only when the row also has a
			// name.
			if ((etMobile.isFocused() == true) && (etMobile.getText().length() != 0)){
				if (etName.getText().length() != 0){
					mTitleActionBar.setRightButtonClickable(true);
				}
				ivMobileClean.setVisibility(View.VISIBLE);
			} else {
				//当手机号码在失去焦点时，检测对应的是否是有效的手机号码，否则提示
				if(etMobile.isFocusable() == false && !checkNumberIsMatcher(etMobile)){
					mTitleActionBar.setRightButtonClickable(false);
					Toast.makeText(context, context.getString(R.string.security_bind_mobile_invalid_number), Toast.LENGTH_LONG).show();
				}
				ivMobileClean.setVisibility(View.GONE);
			}
		}
		
		/**
		 * EditText内容改变后
		 */
		@Override
		public void afterTextChanged(Editable s) {
			
		}
		
		public View.OnFocusChangeListener focusNameChangeListener = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Regaining focus on a named field re-enables submit and shows the clear icon;
				// losing focus only hides the icon.
				if ((hasFocus == true) && (etName.getText().length() != 0)){
						mTitleActionBar.setRightButtonClickable(true);
						ivNameClean.setVisibility(View.VISIBLE);
				} else {
					ivNameClean.setVisibility(View.GONE);
				}
			}
		};
		
		public View.OnFocusChangeListener focusMobileChangeListener = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ((hasFocus == true) && (etMobile.getText().length() != 0)){
					ivMobileClean.setVisibility(View.VISIBLE);
				} else {
					ivMobileClean.setVisibility(View.GONE);
				}
			}
		};
	
	}
	
	/**
	 * Returns false only for a non-empty mobile that fails the pattern, after posting a scroll and
	 * focus to that field. An empty mobile passes, matching how buildAddParaStudent accepts it.
	 */
	public boolean checkLastItem(EditText etMobile){
		boolean flag = true;
		//当手机号码非空，并且验证失败的情况下，滚动并聚焦手机文本框
		if(etMobile.getText().toString().length() != 0 && !checkNumberIsMatcher(etMobile)){
			XddApp.handler.postDelayed(new MyScrollRunnable(etMobile), 200);
			flag = false;
		}
		return flag;
	}
}
