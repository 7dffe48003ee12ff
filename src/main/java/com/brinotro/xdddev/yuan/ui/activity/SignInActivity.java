/*
 * Runs the sign-in screen. It checks a login name and password, runs the account sign-in protocol
 * on a task thread, and then opens the next screen or shows an error alert chosen by result code.
 * onCreate wires the editors, the buttons and a horizontal strip of stored accounts, reads routing
 * extras from the intent, and signs in at once when a local properties file holds both email and
 * pwd. A manual sign-in goes through validateSignIn, doSignIn and signIn, and failures come back
 * through onException. onException counts wrong passwords per login name and, from the third one,
 * offers a password reset. That count and its login name survive recreation through the saved
 * instance state, and onResume reloads the stored accounts each time the screen comes back.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Account;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.newadd.activity.MyCommunitionActivity;
import com.brinotro.xdddev.yuan.protocol.AccountProtocol;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.util.LogUtils;
import com.brinotro.xdddev.yuan.util.SystemUtil;
import com.brinotro.xdddev.yuan.util.UmengUpdateUtil;
import com.brinotro.xdddev.yuan.views.HorizontalListView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * Also handles the title bar's buttons through onActionButtonClicked.
 */
public class SignInActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
	
	/**
	 * Name of a private app file read by loadSigninData; when it holds both the email and pwd
	 * keys, onCreate fills the editors and signs in without a tap.
	 */
	private static final String MONKEY_SIGNIN_PROPERTY_FILE_NAME = "login.properties";
	public static final String PATTERN_EMAIL = "^([a-zA-Z0-9_-])+(\\.([a-zA-Z0-9_-])+){0,}@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,3}){1,2})$";
	/**
	 * Eleven digits starting with 1; validateSignIn accepts this form, but getProperAccount does
	 * not.
	 */
	private static final String PATTERN_MOBILE = "^1\\d{10}$";
	/**
	 * A 0, 8 or 9 followed by 5 to 11 digits, so 6 to 12 characters in all; 012345 passes, while
	 * 12345 fails.
	 */
	private static final String PATTERN_ID = "^[089]\\d{5,11}$";
	
	private EditText mEditLoginName;
	private EditText mEditPwd;
	private View mUnderLoginName;
	private View mUnderPwd;
	private RelativeLayout mCleanLoginName;
	private RelativeLayout mCleanPwd;
	private ImageView mIvLogo;
	/**
	 * The login name the current wrong-password count belongs to; it stays null until the first
	 * wrong-password result.
	 */
	private String lastLoginName = null;
	private LinearLayout mAccountListContainer;
    private HorizontalListView  mAccountListView;
    private AccountGridAdapter mAdapter;
	/**
	 * Keys under which the wrong-password count and its login name are saved across recreation.
	 */
	private static final String SAVED_EXTRA_WRONG_PASSWORD_COUNT = "com.brinotro.xdddev.signin.wrong_pwd_count";
	private static final String SAVED_EXTRA_WRONG_PASSWORD_LOGIN_NAME = "com.brinotro.xdddev.signin.wrong_pwd_login_name";
	/**
	 * After this many consecutive wrong-password results for one login name, onException shows the
	 * forget-password dialog instead of the plain alert.
	 */
	private static final int WRONG_PWD_COUNT_MAX = 3;
	private int wrongPwdCount = 0;
	/**
	 * True when the caller asked for a re-sign-in; on success the screen then only finishes and
	 * opens no other activity.
	 */
	private boolean reSignin;
	/**
	 * Set from the intent extras, falling back to HomeActivity when extras exist but name no
	 * activity; it stays null only when the intent has no extras at all.
	 */
	private Class<?> toActivity;
	/**
	 * The whole incoming extras bundle, passed on to toActivity after a successful sign-in.
	 */
	private Bundle toExtra;
	
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSION_LOCATION_CODE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.signin_activity);
		// Everything below runs only when mInitViewFail is false; otherwise the view fields stay
		// null.
		if (!mInitViewFail) {
			if (SystemUtil.isCheckUpdateEnabled()) {
				UmengUpdateUtil.popUpdateDialog(this);
			}
			// create listener
			TextView.OnEditorActionListener listener = new EditorDoneActionListener();
			
			// initContentView must run before receiveIntentValue, which uses mIvLogo and the
			// editors that it looks up.
			initContentView(listener);
			// Reset before the intent is read, so reSignin stays false unless the intent carries
			// the flag.
			reSignin = false;
			receiveIntentValue();
			TextView resetPassword = (TextView)this.findViewById(R.id.reset_password);
			resetPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	forgetPassword();
                }
            });
			{
				curTitle = getResources().getString(R.string.account_signin);
				findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Submission is blocked unless validateSignIn passes; when it fails, the
						// alert has already been shown.
						if (validateSignIn()) {
							doSignIn();
						}
					}
				});
				findViewById(R.id.tv_communition).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startCommunition();
					}
				});
				findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    switchToEditKindergartenMessage();
					}
				});
			}
			
			// Auto sign-in runs here, before the account strip below is set up; it fills both
			// editors from the file and skips validateSignIn.
			if (loadSigninData()) {
				doSignIn();
			}

			View kbdOverlay = findViewById(R.id.keyboard_overlay);
			kbdOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(mEditLoginName);
                    // Returning false leaves the touch unconsumed, so views under the overlay
                    // still receive it after the keyboard is hidden.
                    return false;
                }
            });
			mAccountListContainer = (LinearLayout)findViewById(R.id.horizontal_account_list_container);
			mAccountListView = (HorizontalListView)findViewById(R.id.horizontal_account_list);
			// The adapter starts empty; onResume fills it.
			mAdapter = new AccountGridAdapter();
			mAccountListView.setAdapter(mAdapter);
			mAccountListView.setOnItemClickListener(new AccountImageOnClick());
		}
	}
	/**
	 * Reads the intro flag, the re-sign-in flag, a prefilled login name and the target activity
	 * from the intent. When a login name came in, the keyboard goes to the password editor;
	 * otherwise it goes to the login name editor.
	 */
	private void receiveIntentValue() {

		Bundle extras = getIntent().getExtras();
		boolean mFirstSign = false;
		String email = null;
		if (extras != null) {
			mFirstSign = extras.getBoolean("com.brinotro.xdd.show_intro", false);
			reSignin = extras.getBoolean("com.brinotro.xdddev.yuan.flag", false);
			email = extras.getString("com.brinotro.xdddev.yuan.String");
			toActivity = (Class<?>)extras.getSerializable("com.brinotro.xdddev.yuan.activity");
            toExtra = extras;
			if (toActivity == null) {
				toActivity = HomeActivity.class;
			}
		}

		TitleActionBar bar = (TitleActionBar) findViewById(R.id.common_title);
		RelativeLayout rl_signin = (RelativeLayout)findViewById(R.id.rl_signin);
		if (mFirstSign) {
            mIvLogo.setVisibility(View.VISIBLE);
			rl_signin.setBackgroundResource(R.color.white);
		} else {
			mIvLogo.setVisibility(View.VISIBLE);
			rl_signin.setBackgroundResource(R.color.white);
		}

		if (email != null && email.length() > 0) {
			mEditLoginName.setText(email);
			showKeyboardDelayed(mEditPwd);
		} else {
			showKeyboardDelayed(mEditLoginName);
		}

	}
	
	/**
	 * Looks up the logo, both editors, their underlines and their clear buttons, and ties each
	 * editor to its own underline and clear button. Typing, focus changes and clearing for that
	 * pair all go through updateEditorState or cleanEditorContent. Only the password editor gets
	 * the done-action listener.
	 */
	private void initContentView(TextView.OnEditorActionListener listener) {
        mIvLogo = (ImageView) findViewById(R.id.splash_logo);
		mEditLoginName = (EditText) findViewById(R.id.login_name);
		mEditPwd = (EditText) findViewById(R.id.edit_passwd);
		mUnderLoginName = findViewById(R.id.editor_underline_login_name);
		mUnderPwd = findViewById(R.id.editor_underline_password);
		mCleanLoginName = (RelativeLayout) findViewById(R.id.clean_login_name);
		mCleanPwd = (RelativeLayout) findViewById(R.id.clean_login_pwd);

		mEditLoginName.addTextChangedListener(new InputTextChangeWatcher(mEditLoginName, mUnderLoginName, mCleanLoginName));
		mEditPwd.addTextChangedListener(new InputTextChangeWatcher(mEditPwd, mUnderPwd, mCleanPwd));
		mEditPwd.setOnEditorActionListener(listener);
		mEditLoginName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateEditorState(mEditLoginName, mUnderLoginName, mCleanLoginName, hasFocus);
			}
		});

		mEditPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateEditorState(mEditPwd, mUnderPwd, mCleanPwd, hasFocus);
			}
		});

		mCleanLoginName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cleanEditorContent(mEditLoginName);
			}
		});
		mCleanPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cleanEditorContent(mEditPwd);
			}
		});
	}

	/**
	 * Opens EditKindgergartenActivity. On API 23 and up, when coarse location is not yet granted,
	 * it asks for it first, and the activity is opened from onRequestPermissionsResult instead.
	 */
	@TargetApi(Build.VERSION_CODES.M)

    private void switchToEditKindergartenMessage(){
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                requestCameraPermission();
            else {
                Intent intent = new Intent(SignInActivity.this, com.brinotro.xdddev.yuan.ui.activity.EditKindgergartenActivity.class);
                startActivity(intent);
            }
        } else {
            // runtime permissions are granted at install time before M
            Intent intent = new Intent(SignInActivity.this, com.brinotro.xdddev.yuan.ui.activity.EditKindgergartenActivity.class);
            startActivity(intent);
        }
    }
    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission() {
        String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION};
        requestPermissions(permissions,REQUEST_PERMISSION_LOCATION_CODE);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for the location request code opens EditKindgergartenActivity.
        if (requestCode == REQUEST_PERMISSION_LOCATION_CODE){
            Intent intent = new Intent(SignInActivity.this, com.brinotro.xdddev.yuan.ui.activity.EditKindgergartenActivity.class);
            startActivity(intent);
        }
    }
	/**
	 * Resets the wrong-password count and opens SecuritySelectActivity, prefilling the login name
	 * only when getProperAccount accepts it.
	 */
	private void forgetPassword() {
		wrongPwdCount = 0;
		Intent it = new Intent(this, com.brinotro.xdddev.yuan.ui.activity.SecuritySelectActivity.class);
		String account = getProperAccount();
		if (account != null) {
			it.putExtra("com.brinotro.xdddev.yuan.String", account);
		}
		this.startActivity(it);
	}

	private void cleanEditorContent(EditText editor) {
		// An editor that is already empty is left as it is and gets no keyboard.
		if (editor.getText() == null || editor.getText().length() == 0) {
			return;
		}

		editor.setText("");
		showKeyboardDelayed(editor);
	}
	
	/**
	 * The clear button shows only while the editor is focused and holds text; the underline takes
	 * the focused or normal colour.
	 */
	private void updateEditorState(EditText editor, View underline, View cleaner, boolean focused) {
		boolean showCleaner = focused && editor.getText() != null && editor.getText().length() > 0;
		cleaner.setVisibility(showCleaner ? View.VISIBLE : View.GONE);
		underline.setBackgroundColor(getResources().getColor(
				focused ? R.color.sign_in_editor_line_focused : R.color.sign_in_editor_line_normal));
	}
	
	/**
	 * Any view's window token works for hiding the keyboard, so the login editor is used even when
	 * the password editor has focus.
	 */
	private void hideKeyboard(EditText editor) {
		LogUtils.d("Hiding keyboard.");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
	}

	private void showKeyboard(EditText editor) {
		LogUtils.d("showing keyboard:request focus..");
		// The keyboard is asked for only when requestFocus succeeds.
		if (editor.requestFocus()) {
			LogUtils.d("showing keyboard: focus requested");
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(editor, 0);
		}
	}
	
	/**
	 * Runs showKeyboard 200 ms later through XddApp.handler, not at once; used when the screen
	 * opens, after the clear button, and after alerts close.
	 */
	private void showKeyboardDelayed(final EditText editor) {
		XddApp.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboard(editor);
			}
		}, 200);
	}

	@Override
	public void onActionButtonClicked(final TitleActionBar.TitleButton clicked) {
		// Only the left title button acts, closing the screen; all other buttons are ignored.
		switch (clicked) {
		case LEFT: {
			SignInActivity.this.finish();
			break;
		}
		default:
			break;
		}
	}
	private void startCommunition() {
		Intent intent= new Intent(this, MyCommunitionActivity.class);
		startActivity(intent);
	}
	/**
	 * Returns the trimmed login name when it matches the email or ID pattern. Otherwise it returns
	 * null: for an empty name, or for an 11-digit mobile number, which both patterns reject.
	 */
	private String getProperAccount() {
		String result = mEditLoginName.getText().toString().trim();
		if (result == null || result.length() == 0)
			result = null;
		else if (!result.matches(PATTERN_EMAIL) && !result.matches(PATTERN_ID))
			result = null;
		return result;
	}

    /**
     * Sizes the account strip to fit up to three items exactly and, from four accounts on, three
     * and a third items. For example, with an item width of 90 px, two accounts give 180 px and
     * five give 270 + 30 = 300 px.
     */
    private void updateAccountListViewSize(){
	    if((mAdapter == null)||(mAdapter.getCount() <=0))
            return;
        int count = mAdapter.getCount();
        int width = getResources().getDimensionPixelSize(R.dimen.signin_account_item_width);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mAccountListContainer.getLayoutParams();
        if(count <=3){
            layoutParams.width= width*count;
        }else{
            layoutParams.width = width*3+(width/3);
        }
        mAccountListContainer.setLayoutParams(layoutParams);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Accounts are reloaded on every resume, so accounts stored while another screen was on
        // top show up here.
        mAdapter.loadAccounts();
        if(mAdapter.getCount() == 0){
            mAccountListView.setVisibility(View.GONE);
        }else{
            mAccountListView.setVisibility(View.VISIBLE);
            updateAccountListViewSize();
            mAdapter.notifyDataSetChanged();
        }
    }
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are saved together so that onException can tell whether a restored count
		// belongs to the name now typed.
		outState.putInt(SAVED_EXTRA_WRONG_PASSWORD_COUNT, wrongPwdCount);
		outState.putString(SAVED_EXTRA_WRONG_PASSWORD_LOGIN_NAME, lastLoginName);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// If the key is absent, the count starts at the maximum; it is still reset to 0 on the
		// next wrong password when lastLoginName is null or differs.
		wrongPwdCount = savedInstanceState.getInt(SAVED_EXTRA_WRONG_PASSWORD_COUNT, WRONG_PWD_COUNT_MAX);
		lastLoginName = savedInstanceState.getString(SAVED_EXTRA_WRONG_PASSWORD_LOGIN_NAME);
	}

	/**
	 * Checks the login name first and the password second, and alerts on the first failure only.
	 * The untrimmed login name must be non-empty and match PATTERN_EMAIL, PATTERN_ID or
	 * PATTERN_MOBILE; the password must have at least 6 characters. Returns true only when both
	 * pass.
	 */
	private boolean validateSignIn() {
		boolean invalid = false;
		EditText failed = null;
		int msgRes = 0;

		if (mEditLoginName.getText() != null) {
			String tmp = mEditLoginName.getText().toString();
			if (tmp.length() == 0) {
				msgRes = R.string.signin_alert_no_email;
				invalid = true;
			} else if (!tmp.matches(PATTERN_EMAIL) && !tmp.matches(PATTERN_ID) && 
					!tmp.matches(PATTERN_MOBILE) ) {
				msgRes = R.string.signin_alert_invalid_login_name;
				invalid = true;
			}
		} else {
			msgRes = R.string.signin_alert_no_email;
			invalid = true;
		}

		if (invalid) {
			failed = mEditLoginName;
		} else {
			// the password is checked only once the login name is valid
			invalid = false;
			if (mEditPwd.getText() != null) {
				String tmp = mEditPwd.getText().toString();
				if (tmp.length() <= 0) {
					msgRes = R.string.signin_alert_no_pwd;
					invalid = true;
				} else if (tmp.length() < 6) {
					msgRes = R.string.signin_alert_invalid_pwd;
					invalid = true;
				}
			} else {
				msgRes = R.string.signin_alert_no_pwd;
				invalid = true;
			}

			if (invalid) {
				failed = mEditPwd;
			}
		}

		// Dismissing the alert selects the failed editor's text and brings its keyboard back, so
		// the user can retype at once.
		if (failed != null) {
			final EditText editor = failed;
			new AlertDialog.Builder(this).setTitle(R.string.signin_alert_title).setMessage(msgRes)
					.setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							editor.selectAll();
							showKeyboardDelayed(editor);
						}
					}).show();
		}
		return failed == null;
	}

	@Override
	public void onBackPressed() {
		// Back goes to ExitApp from BaseActivity rather than just finishing this screen.
		ExitApp();
	}

	private void doSignIn() {
		// The keyboard is hidden before the sign-in task and its progress bar start.
		hideKeyboard(mEditLoginName);
		signIn();
	}

	/**
	 * Clears the password only when needClearPwd is set.
	 */
	private void onFailed(EditText failedEditor, boolean needClearPwd) {
		if (needClearPwd) {
			mEditPwd.setText("");
		}
	}

	/**
	 * Maps sign-in failure codes to alerts, each deciding whether the password is cleared after
	 * dismissal; codes not listed here go to BaseActivity.onException.
	 */
	@Override
	public void onException(int code, XddException e, int errorResId) {
		String loginName;
		if (mEditLoginName.getText() != null) {
			loginName = mEditLoginName.getText().toString();
		} else {
			loginName = "";
		}
		boolean needClearPwd = false;
		switch (code) {
		case 20021: // email not bound
			needClearPwd = true;
			showErrorAlert(
					getString(R.string.signin_alert_title),
					getString(R.string.signin_authorization_failed_not_bind_format,
							getString(R.string.str_email), loginName),
					needClearPwd);
			break;
		case 20022: // mobile not bound
			needClearPwd = true;
			showErrorAlert(
					getString(R.string.signin_alert_title),
					getString(R.string.signin_authorization_failed_not_bind_format,
							getString(R.string.str_mobile), loginName),
					needClearPwd);
			break;
		case 20023: // account does not exist
		case 20025:
			// Only 20023 clears the password; 20025 shares the message but keeps the password.
			needClearPwd = code == 20023;
			showErrorAlert(
					getString(R.string.signin_alert_title),
					getString(R.string.signin_alert_account_not_exist_format, loginName),
					needClearPwd);
			break;
		case 20024: // wrong password
			needClearPwd = true;
			// The count is per login name: a name different from the last failure starts over at
			// 0. For one name, the first and second failures show the plain alert (count 1 and 2).
			// The third and every later one (count 3, 4, and so on) show the forget-password
			// dialog, until forgetPassword resets the count.
			if (lastLoginName == null || !loginName.equals(lastLoginName)) {
				wrongPwdCount = 0;
				lastLoginName = loginName;
			}
			wrongPwdCount++;
			if (wrongPwdCount < WRONG_PWD_COUNT_MAX) {
				showErrorAlert(
						getString(R.string.signin_alert_title),
						getString(R.string.signin_authorization_failed_format, loginName),
						needClearPwd);
			} else {
				// The dialog appears only while isShowing() is true; dismissing it clears the
				// password whichever button was pressed.
				if (isShowing()) {
					AlertDialog dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.signin_alert_forget_password_title)
							.setMessage(R.string.signin_alert_forget_password_message)
							.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.setPositiveButton(R.string.signin_alert_forget_password, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									forgetPassword();
									dialog.dismiss();
								}
							})
							.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							onFailed(mEditLoginName, true);
						}
					});
					// Outside touches do not close it, so it goes away only through a button or
					// the back key.
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			}
			break;
		case 20026: // client not allowed
			needClearPwd = false;
            // A toast instead of an alert, and the password is kept.
            activityToast.show(R.string.signin_alert_wrong_client,Toast.LENGTH_LONG);
			onFailed(mEditLoginName, needClearPwd);
			break;
		case 20027: // sign-in not supported
			needClearPwd = false;
			showErrorAlert(
					getString(R.string.signin_alert_title),
					getString(R.string.signin_alert_not_support),
					needClearPwd);
			break;
		default:
			super.onException(code, e, errorResId);
			break;
		}
	}

	/**
	 * Shows a one-button alert while isShowing() is true and, on any dismissal, calls onFailed
	 * with the given flag. When isShowing() is false, nothing is shown and the password is not
	 * cleared either.
	 */
	private void showErrorAlert(String title, String message, boolean needClearPwd) {
		final boolean _needClearPwd = needClearPwd;

		if (isShowing()) {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle(title).setMessage(message)
					.setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onFailed(mEditLoginName, _needClearPwd);
				}
			});
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	}

	/**
	 * Sends the untrimmed editor texts through AccountProtocol.signIn on a task thread and handles
	 * the result code in the completion; the progress bar started below is closed after every
	 * branch.
	 */
	private void signIn() {
		String account = mEditLoginName.getText().toString();
		String password = mEditPwd.getText().toString();
		TaskUtil.TaskThread task = TaskUtil.executeProtocol(AccountProtocol.signIn(account, password),
				new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int resultCode, XddException e) {
						if (resultCode == 0) {
							// On success the file server data is cleared first, and the screen
							// finishes whichever target is chosen.
							XddApp.cleanFileServerData();
                            if (reSignin) {
                                finish();
                            } else if (toActivity != null) {
                                Intent intent = new Intent(SignInActivity.this, toActivity);
                                intent.putExtras(toExtra);
                                startActivity(intent);
                            }else {
                                Intent intent = new Intent(SignInActivity.this, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
							finish();
						} else if (resultCode == 50000) {
							// 50000 only clears the stored accounts, with no alert.
							AccountDao.clean();
						} else if (resultCode == 20020) {
							// Shows a message with the current profile's full name and opens
							// HomeActivity after OK; ProfileDao.getCurrent() must return a profile
							// here, since getFullName is called on it.
							if (isShowing()) {
								Profile profile = ProfileDao.getCurrent();
								new AlertDialog.Builder(SignInActivity.this)
										.setMessage(
												getString(R.string.signin_account_already_signed_in,
														profile.getFullName()))
										.setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();

												Intent intent = new Intent(
														SignInActivity.this,
														HomeActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
											}
										}).show();
							}
						} else {
							// Any other code goes to onException with -1 as errorResId.
							onException(resultCode, e, -1);
						}
						closeProgressBar();
					}
				});
		// The task is handed to the progress bar and registered with the activity after
		// executeProtocol returns.
		startProgressBar(R.string.processing_signin, task);
		registerThread(task);
	}

	/**
	 * Reads email and pwd from the private file login.properties. A file that cannot be opened or
	 * parsed, or a missing key, returns false and leaves the editors untouched.
	 */
	public boolean loadSigninData() {
		try {
			Properties properties = new Properties();

			InputStream fis = XddApp.context.openFileInput(MONKEY_SIGNIN_PROPERTY_FILE_NAME);
			properties.load(fis);
			fis.close();

			String email = properties.getProperty("email", null);
			String pwd = properties.getProperty("pwd", null);
			if (email != null && pwd != null) {
				mEditLoginName.setText(email);
				mEditPwd.setText(pwd);
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Submits from the keyboard's action key. IME actions arrive with a null event, and a hardware
	 * Enter is acted on only for its non-down event, so one press submits once; returning true
	 * consumes every action.
	 */
	private class EditorDoneActionListener implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
				if (validateSignIn()) {
					doSignIn();
				}
			}
			return true;
		}

	}
	/**
	 * Every text change calls updateEditorState with focused set to true, so text set in code,
	 * such as by loadSigninData, also shows the clear button and the focused underline colour.
	 */
	private class InputTextChangeWatcher implements TextWatcher {
		private EditText mEditor;
		private View mViewLine;
		private View mCleaner;

		public InputTextChangeWatcher(EditText editor, View viewLine, View cleaner) {
			mEditor = editor;
			mViewLine = viewLine;
			mCleaner = cleaner;
		}
		
		@Override
		public void afterTextChanged(Editable editable) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateEditorState(mEditor, mViewLine, mCleaner, true);
		}
	}
    /**
     * Backs the horizontal account strip with the accounts from AccountDao, showing each account's
     * user icon.
     */
    private class AccountGridAdapter extends BaseAdapter{

        private LayoutInflater layoutInflater;
        private List<Account> accountList;

        public AccountGridAdapter() {
            layoutInflater = LayoutInflater.from(SignInActivity.this);
        }

        /**
         * Clears the previous list, then replaces it with AccountDao.getAccounts(); that call must
         * not return null, because size() is taken on it at once.
         */
        public int loadAccounts() {
            if (accountList != null) {
                accountList.clear();
            }
            accountList = AccountDao.getAccounts();
            return accountList.size();
        }
        @Override
        public int getCount() {
            // Before the first load the list is null, so the count is 0.
            return (accountList != null) ? accountList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (accountList != null) ? accountList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when none is recycled, and its ViewHolder is kept in the
            // tag for reuse.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.account_gridview_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.userIcon = (ImageView) convertView.findViewById(R.id.item_image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (accountList != null) {
                Account account = accountList.get(position);
                if (account != null) {
                    // The icon is looked up through UserDao by the account's userid and loaded
                    // only when that user exists.
                    User user = UserDao.getUserByID(account.userid);
                    if (user != null) {
                        ImageLoader.loadUserIcon(viewHolder.userIcon, SignInActivity.this, user.icon,
                                user.gender);
                    }
                }
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView userIcon;
        }
    }
    /**
     * Tapping a stored account that has a token switches to it with no password:
     * AccountDao.resetAccount runs first, then the tapped account is saved with status 1, and
     * HomeActivity opens. Without a token but with an account string, the login name is filled in
     * and the keyboard goes to the password editor.
     */
    private class AccountImageOnClick implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Account account = (Account) mAdapter.getItem(position);
            if (account != null) {
                if ((account.token != null) && (account.token.length() > 0)) {// 直接登录
                    AccountDao.resetAccount();
                    account.status = 1;
                    AccountDao.updateAccount(account);

                    Intent intent = new Intent(SignInActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if ((account.accountString != null) && (account.accountString.length() > 0)) {
                    String text;
                    if (mEditLoginName.getText() != null) {
                        text = mEditLoginName.getText().toString();
                    } else {
                        text = "";
                    }
                    // The login name is replaced only when it differs, so equal text is not
                    // rewritten.
                    if ((text.length() <= 0) || !text.equals(account.accountString)) {
                        mEditLoginName.setText(account.accountString);
                    }
                    showKeyboardDelayed(mEditPwd);
                }
            }

        }
    }

}
