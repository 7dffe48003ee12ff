/*
 * Shows one forum's name, icon, description and member count, loaded from ForumDao by an id passed
 * in the starting intent, and lets a user whose current profile can manage that forum edit or
 * delete it. onCreate decides editability once, and setViews then binds each row. Name edits go
 * straight into an EditText. The description and icon come back through onActivityResult from a
 * multiline editor and an image chooser, and are held in mForumDesc and mFilePath.
 * isDoneButtonEnabled compares this pending state with mForum to gate both the done button and the
 * discard prompt on back. doUpdate and doDelete run ForumProtocol calls through TaskUtil and map
 * the returned error numbers to toasts, an exit, or onException.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ForumDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.Forum;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ForumProtocol;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionTextWatcher;
import com.brinotro.xdddev.yuan.ui.widget.KAlertDialog;
import com.brinotro.xdddev.yuan.views.RoundedCornersImage;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

public class ForumInfoActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	/**
	 * Result extra set to true after a successful delete, returned with RESULT_OK to the activity
	 * that started this one.
	 */
	public static final String EXTRA_DELETE_FORUM = "com.brinotro.xdddev.forum_deleted";
	public static final String EXTRA_UPDATE_FORUM = "com.brinotro.xdddev.forum_updated";
	/**
	 * Read from the starting intent; when it is missing the activity finishes before any view is
	 * bound.
	 */
	private String mForumId;
	/**
	 * Local copy of the forum, reloaded in onResume so the member count picks up changes made on
	 * the members screen.
	 */
	private Forum mForum;
	private Button mDeleteBtn;
	/**
	 * Local path of a newly chosen icon; null until the image chooser returns, and any non-empty
	 * value counts as a pending change.
	 */
	private String mFilePath;
	/**
	 * Pending description: seeded from mForum.desc, replaced by the editor result, and this value
	 * rather than the TextView text is what doUpdate sends.
	 */
	private String mForumDesc;

	private TitleActionBar mTitleActionBar;
	private EditText mEditName;
	private RoundedCornersImage mIcon;
	private TextView mDecs;
	private TextView mMemberCount;
	/**
	 * Computed once in onCreate; it drives every editing control and is checked again before
	 * doUpdate.
	 */
	private boolean canEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_info_activity);
		
		// Extras can be absent, so the id stays null and the activity finishes.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			mForumId = bundle.getString("com.brinotro.xdddev.yuan.String");
		}
		
		if(mForumId == null) {
			finish();
		} else {
			mForum = ForumDao.getObject(mForumId);
			Profile profile = ProfileDao.getCurrent();
			// With no current profile the screen is read-only.
			canEdit = profile == null ? false : profile.canManageForum(mForumId);
			
			curTitle = getString(R.string.forum_info);
			mTitleActionBar = (TitleActionBar) findViewById(R.id.forum_info_title);
			mTitleActionBar.setTitleActionBarListener(this);
			// Editors get bar mode 1 with a done label on the right; everyone else gets mode 3
			// with no right label.
			if(canEdit) {
				mTitleActionBar.setTitleActionBar(1,
						getString(R.string.common_back), preTitlePicId, curTitle, getString(R.string.common_done));
			} else {
				mTitleActionBar.setTitleActionBar(3,
						getResources().getString(R.string.common_back), preTitlePicId, curTitle, null);
			}
			// Start with no chosen icon so the done button begins disabled.
			mFilePath = null;
			setViews();
		}
	}

	/**
	 * Each row reuses the same child ids (setting_key, item_arrow and so on), so every lookup is
	 * scoped to that row's view; a lookup on the activity would return the first row's child.
	 */
	private void setViews() {
		View view = findViewById(R.id.forum_name);
		TextView keyTV = ((TextView) view.findViewById(R.id.setting_key));
		keyTV.setText(R.string.forum_name);
		mEditName = (EditText) view.findViewById(R.id.setting_edit_value);
		mEditName.setEnabled(canEdit);
		mEditName.setText(mForum.name);
		// The emotion watcher runs first; the second watcher re-gates the done button after every
		// change to the name.
		mEditName.addTextChangedListener(new EmotionTextWatcher(mEditName, null));
		ImageView ivArrow = (ImageView)view.findViewById(R.id.item_arrow);
		if (canEdit == true) {
		    mEditName.setHint(R.string.forum_name_placeholder);
		    ivArrow.setVisibility(View.VISIBLE);
		} else {
		    ivArrow.setVisibility(View.INVISIBLE);
		}
		mEditName.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mTitleActionBar.setRightButtonClickable(isDoneButtonEnabled());
			}
		});
		view = findViewById(R.id.forum_icon);
		keyTV = ((TextView) view.findViewById(R.id.setting_icon_key));
		keyTV.setText(R.string.forum_icon);
		mIcon = (RoundedCornersImage) view.findViewById(R.id.iv_forum_icon);
		// Shows the stored icon as a thumbnail, or forum_default_icon when it cannot be loaded.
		ImageLoader.load(DownloadedImageManager.getInstance(), mForum.icon, ImageProtocol.Shrink.THUMBNAIL, mIcon, ForumInfoActivity.this, R.drawable.forum_default_icon);
		ivArrow = (ImageView)view.findViewById(R.id.icon_item_arrow);
		if (canEdit == true) {
		    ivArrow.setVisibility(View.VISIBLE);
		    view.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                chooseImage();
	            }
	        });
		} else {
		    ivArrow.setVisibility(View.INVISIBLE);
		}
		view = findViewById(R.id.forum_desc);
		keyTV = ((TextView) view.findViewById(R.id.setting_key));
		keyTV.setText(R.string.forum_detail);
		mDecs = (TextView) view.findViewById(R.id.setting_text_value);
		mForumDesc = mForum.desc;
		mDecs.setText(mForumDesc);
		ivArrow = (ImageView)view.findViewById(R.id.item_arrow);
		if (canEdit == true) {
            mDecs.setHint(R.string.forum_detail_placeholder);
            ivArrow.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editDesc();
                }
            });
		} else {
		    ivArrow.setVisibility(View.INVISIBLE);
		}
		view = findViewById(R.id.forum_member_count);
		keyTV = ((TextView) view.findViewById(R.id.setting_key));
		keyTV.setText(R.string.forum_member);
		mMemberCount = (TextView) view.findViewById(R.id.setting_text_value);
		// The member row stays clickable for non-editors too, so anyone can open the member list.
		mMemberCount.setText(getString(R.string.forum_member_count, mForum.memberCount));
		mMemberCount.setEnabled(false);
		ivArrow = (ImageView)view.findViewById(R.id.item_arrow);
        ivArrow.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    
			    // Hide the keyboard first, because the name field may still hold focus when the
			    // next screen opens.
			    InputMethodManager imm = (InputMethodManager) ForumInfoActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			    if (imm.isActive()) {
			        imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0); 
			    }
				Intent intent = new Intent(ForumInfoActivity.this, ForumMembersActivity.class);
				intent.putExtra("com.brinotro.xdddev.yuan.String", mForumId);
				startActivityWithTitle(intent, curTitle);
			}
		});
		mDeleteBtn = (Button)findViewById(R.id.btn_delete);
		if(canEdit == true) {
		    mDeleteBtn.setVisibility(View.VISIBLE);
		    mDeleteBtn.setOnClickListener(new View.OnClickListener() {
	            
	            @Override
	            public void onClick(View v) {
	                // Deletion is only sent after the user confirms in this dialog.
	                new KAlertDialog.Builder(ForumInfoActivity.this).setTitle(R.string.forum_delete_confirm)
	                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
	                    
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        doDelete();
	                        dialog.dismiss();
	                    }
	                    
	                }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                }).show();
	            }
	        });
		} else {
		    mDeleteBtn.setVisibility(View.INVISIBLE);
		}
		

	}

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs after onActivityResult, so the done button is re-gated after a new description
        // or icon arrives.
        mForum = ForumDao.getObject(mForumId);
        mMemberCount.setText(getString(R.string.forum_member_count, mForum.memberCount));
        mTitleActionBar.setRightButtonClickable(isDoneButtonEnabled());
    }

    @Override
    public void onBackPressed() {
        // When unsaved edits exist, confirm before discarding them; OK finishes with a slide-right
        // animation, and Cancel keeps the screen open.
        if(isDoneButtonEnabled()){
            new KAlertDialog.Builder(ForumInfoActivity.this).setTitle(R.string.forum_cancel_create_confirm)
            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    overridePendingTransition(R.anim.pull_slide_right_in, R.anim.pull_slide_right_out);
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			// Routed through onBackPressed so the left button shows the same discard prompt.
			onBackPressed();
			break;
		case RIGHT:
		    // Saves only for editors, which also guards the read-only bar that has no right label.
		    if (canEdit == true) {
		        doUpdate();
		    }
			break;
		default:
			break;
		}
	}
	
	/**
	 * The checks run in order and any one enables the button: a non-empty name that differs from
	 * the stored one, a chosen icon path, or non-empty description text that differs from the
	 * stored one. For example, with a stored name "A", the field set to "A", no icon and an
	 * unchanged description, the result is false. A cleared name ("") never enables the button by
	 * itself. Non-editors always get false.
	 */
	private boolean isDoneButtonEnabled() {
        boolean enabled = false;
        if (canEdit == true) {
            if(mEditName.getText() != null && mEditName.getText().length() > 0
                    && !mEditName.getText().toString().equals(mForum.name)) {
                enabled = true;
            } else if(mFilePath != null && mFilePath.length() > 0) {
                enabled = true;
            } else if(mDecs.getText() != null && mDecs.getText().length() > 0
                    && !mDecs.getText().toString().equals(mForum.desc)) {
                enabled = true;
            }
        }
        return enabled;
    }
	
	/**
	 * Sends the edited name, the pending description and the icon path, which may be null when no
	 * icon was chosen, in one protocol call.
	 */
	private void doUpdate() {
		ForumProtocol protocol = ForumProtocol.setForumProfile(mForumId,
				mEditName.getText().toString(), mForumDesc, mFilePath);
		TaskUtil.TaskThread task = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            
            @Override
            public void onComplete(int errno, XddException e) {
                closeProgressBar();
                // On success the activity finishes without setting a result. Codes 20029, 400 and
                // 404 show a toast and keep the screen open for another try. Code 403 also calls
                // startForumActivity. Any other code goes to onException.
                if(errno == 0) {
                    finish();
                } else if(errno == 20029) {
                    activityToast.show(R.string.Forum_Error_Name_Duplicate, 0);
                } else if(errno == 400){
                    activityToast.show(R.string.forum_error_parameter_error, 0);
                } else if(errno == 403) {
                    activityToast.show(getString(R.string.forum_error_not_forum_member), 0);
                    startForumActivity();
                } else if(errno == 404) {
                    activityToast.show(R.string.forum_error_not_fount, 0);
                } else {
                    onException(errno, e, -1);
                }
            }
        });
		// The thread is registered with the base activity and tied to the progress bar, so
		// closeProgressBar in the completion ends that spinner.
		registerThread(task);
		startProgressBar(R.string.common_processing, task);
	}

	private void doDelete() {
		ForumProtocol protocol = ForumProtocol.deleteForum(mForumId);
		TaskUtil.TaskThread task = TaskUtil.executeProtocol(protocol,  new TaskUtil.ProtocolCompletion() {
            
            @Override
            public void onComplete(int errno, XddException e) {
                closeProgressBar();
                // The delete flag lets the caller tell this result apart from a plain back press,
                // which sets no result.
                if(errno == 0) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_DELETE_FORUM, true);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if(errno == 404) {
                    activityToast.show(R.string.forum_error_not_fount, 0);
                } else if(errno == 403) {
                    activityToast.show(getString(R.string.forum_error_not_forum_member), 0);
                    startForumActivity();
                }else {
                    onException(errno, e, -1);
                }
            }
        });
		registerThread(task);
		startProgressBar(R.string.common_processing, task);
	}
	
	/**
	 * Opens the editor prefilled with the pending description and capped at 140 characters;
	 * request code 50 routes its result back to onActivityResult.
	 */
	public void editDesc() {
		Intent intent = new Intent(this, MultilineEditorActivity.class);
		intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.title_text", getString(R.string.forum_detail));
		intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.hint_text",getString(R.string.forum_desc_placeholder));
		intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.input_text", mForumDesc);
		intent.putExtra("com.brinotro.xdddev.multiline_editor_activity.extras.text_max_length", 140);
		startActivityForResult(intent, 50);
		return;
	}

	private void chooseImage() {
		Intent intent = new Intent(this, ImageChooseActivity.class);
		// Type 1 is passed to the chooser; request code 20 routes the chosen path back.
		intent.putExtra("com.brinotro.xdddev.yuan.Type",
				1);
		startActivityForResultWithTitle(intent, 20, curTitle, curTitlePicId);
	}

	/**
	 * Decodes the chosen local file at MEDIUM size; a null or recycled bitmap leaves the previous
	 * icon in place.
	 */
	private void updateIcon() {
		Bitmap bmp = ImageLoader.loadLocalImage(DownloadedImageManager.getInstance(), mFilePath, ImageProtocol.Shrink.MEDIUM);
		if(bmp != null && !bmp.isRecycled()) {
			mIcon.setImageBitmap(bmp);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result or missing data leaves the pending state unchanged for both request
		// codes.
		switch (requestCode) {
		case 50:
			if (resultCode == Activity.RESULT_OK && data != null) {
				mForumDesc = data.getStringExtra("com.brinotro.xdddev.yuan.String");
				// The text is passed through EmotionManager.dealContent rather than set directly
				// on the view; isDoneButtonEnabled compares the view's text against mForum.desc.
				EmotionManager.dealContent(mDecs, mForumDesc);
			}
			break;
		case 20:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// Storing the path is enough to enable the done button on the next check, even
				// before the preview loads.
				mFilePath = data.getStringExtra("com.brinotro.xdddev.yuan.String");
				updateIcon();
			}
			break;
		default:
			break;
		}
	}
}
