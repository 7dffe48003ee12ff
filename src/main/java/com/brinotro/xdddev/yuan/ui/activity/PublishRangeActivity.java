/*
 * Lets the user choose who a note is published to, in one of two modes picked from the launch
 * extras. In student mode it shows one class's students from the local store at once, refreshes
 * them from the server, and shows a strip of the note's photos. In class mode it lists the classes
 * the current profile may publish to, asking the server only when none are stored locally. The
 * previous selection arrives in the extras and is handed to the adapter; pressing OK returns
 * either one class id with its student id list or a map from class ids to selected ids. Class mode
 * can open a child copy of this screen in student mode through chooseStudent and merge its answer
 * back.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.ImageEntry;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.system.XUtilsImageLoader;
import com.brinotro.xdddev.yuan.system.XUtilsImageLoader.Shrink;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.task.util.TaskUtil.ProtocolCompletion;
import com.brinotro.xdddev.yuan.task.util.TaskUtil.TaskThread;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.RangeAbstractAdapter;
import com.brinotro.xdddev.yuan.ui.adapter.RangeAbstractAdapter.RangeItem;
import com.brinotro.xdddev.yuan.ui.adapter.RangeClassWithStudentAdapter;
import com.brinotro.xdddev.yuan.ui.adapter.RangeStudentAdapter;
import com.brinotro.xdddev.yuan.views.HorizontalListView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.brinotro.xdddev.yuan.views.TitleActionBar.TitleActionBarListener;
import com.brinotro.xdddev.yuan.views.TitleActionBar.TitleButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PublishRangeActivity extends BaseActivity implements TitleActionBarListener {
    public static final int TYPE_STUDENTS = 1;
    public static final int TYPE_CLASS = 3;
    /**
     * Key of the selected id list, read at launch and written back in the result for a single
     * class.
     */
    public static final String EXTRA_RANGE_ID_LIST = "publish.range_id_list";
    /**
     * Key of the map from class id to selected ids used in class mode, both in and out.
     */
    public static final String EXTRA_RANGE_ID_MAP = "publish.range_id_map";
    /**
     * Key of the image list; each entry is parsed as ImageEntry JSON.
     */
    public static final String EXTRA_RANGE_IMAGE_LIST = "publish.range_image_list";
    /**
     * Set only by chooseStudent, so a child student screen can confirm with nothing selected.
     */
    private static final String EXTRA_CAN_PRESS_OK_WITHOUT_SELECTION = "publish.range.can_press_ok_without_selection";
    
    /**
     * Falls back to dummy_class_id when the extras carry no class id.
     */
    private String mClassId;
    private int mType;
    private RangeAbstractAdapter mAdapter;
    private TaskThread mRefreshThread;
    private int rangeType;
    private TitleActionBar mTitleActionBar;
    private HorizontalListView mPhotoList;
    private ListView mRangeListView;
    private TextView mEmptyText;
    private ArrayList<String> mImagesArray;
    private Profile mProfile;
    private View mLineView;
    private boolean canPressOkWithoutSelection;
    /**
     * When true, class mode returns a map instead of a single list; see needToSetListAsResult.
     */
    private boolean enterToSelectStudent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_range_activity);
        
        if (mInitViewFail) {
        	return;
        }
        
        Bundle b = this.getIntent().getExtras();
        // Without extras there is no mode or selection to show, so the screen closes.
        if (b == null) {
        	finish();
            return;
        }
        
        mProfile = ProfileDao.getCurrent();
        
        // The annotation covers the unchecked cast of the serialized map below.
        @SuppressWarnings("unchecked")
		Map<String, List<String>> currentSelectedMap = null;
        if (b.containsKey(EXTRA_RANGE_ID_MAP)) {
        	currentSelectedMap = (Map<String, List<String>>) b.getSerializable(EXTRA_RANGE_ID_MAP);
        }
        
        List<String> currentSelectedIds = b.getStringArrayList(EXTRA_RANGE_ID_LIST);
        mImagesArray = b.getStringArrayList(EXTRA_RANGE_IMAGE_LIST);
        
        mType = b.getInt("com.brinotro.xdddev.yuan.Type");
        mClassId = b.getString("com.brinotro.xdddev.yuan.String");
        canPressOkWithoutSelection = b.getBoolean(EXTRA_CAN_PRESS_OK_WITHOUT_SELECTION, false);
        if (mClassId == null || mClassId.length() <= 0) {
        	mClassId = "dummy_class_id";
        }
        rangeType = b.getInt("com.brinotro.xdddev.yuan.Int");
        enterToSelectStudent = b.getBoolean("com.brinotro.xdd.select.student");
        
        curTitle = getString(R.string.publish_choose_range_title);
        mTitleActionBar = (TitleActionBar) findViewById(R.id.publish_range_title);
        mTitleActionBar.setTitleActionBar(
                1,
                preTitle,
                preTitlePicId,
                curTitle,
                getString(R.string.common_ok));
        mTitleActionBar.setTitleActionBarListener(this);

        mPhotoList = (HorizontalListView) findViewById(R.id.publish_range_photo_gallery);
        mLineView = findViewById(R.id.view_line);
	    
        if (needToSetListAsResult()) {
        	// The third argument is true for TYPE_STUDENTS, and for TYPE_CLASS only when the
        	// profile can publish whole-scope notes.
        	mAdapter = new RangeStudentAdapter(this, mClassId, mType == 1 || mProfile.canPublishWholeScopeNote());
        	mAdapter.setSelectedId(mClassId, currentSelectedIds);
        } else {
        	mAdapter = new RangeClassWithStudentAdapter(this);
        	mAdapter.setSelectedId(currentSelectedMap);
        }
        mRangeListView = (ListView) findViewById(R.id.range_list);
        mRangeListView.setAdapter(mAdapter);
        mRangeListView.setOnItemClickListener(mAdapter);
        mEmptyText = (TextView) findViewById(R.id.publish_range_empty_text);
        mEmptyText.setVisibility(View.GONE);
        
        // Student mode fills the list from local data first, so rows show while fetchClassStudent
        // asks the server, whose result replaces them. Photos are loaded only in this mode.
        if (mType == 1) {
        	mEmptyText.setText(R.string.publish_range_no_students);
        	mAdapter.loadItems(RangeAbstractAdapter.buildStudentRangeItems(this, StudentDao.getStudentsByClassId(mClassId)));
        	fetchClassStudent(mClassId);
        	loadPhotos(mImagesArray);
        } else {
        	mEmptyText.setText(R.string.publish_range_no_classes);
        	fetchMyClasses(false);
        }
    }
    
    private boolean needToSetListAsResult() {
		// && binds tighter than ||, so this is true for TYPE_STUDENTS, or for TYPE_CLASS when not
		// entering student selection. TYPE_CLASS with enterToSelectStudent true gives false, so
		// the class adapter is used and a map is returned.
		return mType == TYPE_STUDENTS || mType == TYPE_CLASS && !enterToSelectStudent;
	}
    
    public void chooseStudent(String classId, ArrayList<String> selectedStudents) {
    	// Opens another copy of this screen in student mode for classId, passing the current picks
    	// and any photos. Request code 64 is what onActivityResult matches to merge the returned
    	// selection.
    	Intent intent = new Intent(this, PublishRangeActivity.class);
    	intent.putExtra("com.brinotro.xdddev.yuan.String", classId);
    	intent.putExtra("com.brinotro.xdddev.yuan.Type", TYPE_STUDENTS);
    	intent.putExtra(EXTRA_CAN_PRESS_OK_WITHOUT_SELECTION, true);
    	intent.putStringArrayListExtra(EXTRA_RANGE_ID_LIST, selectedStudents);
    	if (mImagesArray != null && mImagesArray.size() > 0) {
    		intent.putStringArrayListExtra(EXTRA_RANGE_IMAGE_LIST, mImagesArray);
    	}
    	startActivityForResult(intent, 64);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == RESULT_OK && requestCode == 64) {
    		if (null != data) {
    			String classId = data.getStringExtra("com.brinotro.xdd.class_id");
    			boolean isSelectedAll = data.getBooleanExtra("com.brinotro.xdddev.yuan.flag", false);
    			ArrayList<String> students;
    			// When the child reports everything selected, an empty list is stored for that
    			// class in place of its ids; otherwise the returned id list is stored.
    			if (!isSelectedAll) {
    				students = data.getStringArrayListExtra(EXTRA_RANGE_ID_LIST);
    			} else {
    				students = new ArrayList<String>();
    			}
    			mAdapter.setSelectedId(classId, students);
    			mAdapter.notifyDataSetChanged();
    		}
    	}
    }
    
    private void loadPhotos(List<String> mImagesArray) {
    	if (mImagesArray != null && mImagesArray.size() > 0) {
            final PhotoListViewAdapter mPhotoListAdapter = new PhotoListViewAdapter(mImagesArray);
            mPhotoList.setAdapter(mPhotoListAdapter);
            mPhotoList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int i, long l) {
					final String imageUrl = mPhotoListAdapter.getItem(i).actualPath; 
		    		if(i < 0 || i >= mPhotoListAdapter.getCount())
		    			return;
		    		
		    		if(TextUtils.isEmpty(imageUrl))
		    			return;
		    		
		    		// Opens the tapped photo at full size from its actualPath with a zoom
		    		// animation.
		    		Intent intent = new Intent(PublishRangeActivity.this, PhotoViewActivity.class);
		    		intent.putExtra("com.brinotro.xdddev.yuan.String", imageUrl);
		    		intent.putExtra("com.brinotro.xdddev.yuan.Type", 6);
		    		startActivity(intent);
		    		overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
				}
            	
            });
            mPhotoList.setVisibility(View.VISIBLE);
            mLineView.setVisibility(View.VISIBLE);
    	} else {
    		mPhotoList.setVisibility(View.GONE);
    		mLineView.setVisibility(View.GONE);
    	}
    }
    
    private void fetchClassStudent(String classId) {
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(StudentProtocol.getFetchAllProtocol(classId),
                new ProtocolCompletion() {

					@Override
					public void onComplete(int code, XddException e) {
						// Runs on completion whether the fetch succeeded or not, so the progress
						// bar always closes.
						closeProgressBar();
						 if (code == 0) {
							 // Reads the store again after the fetch. No students hides the list,
							 // disables OK and shows the empty text.
							 List<Student> students = StudentDao.getStudentsByClassId(mClassId);
							 if (students.size() == 0) {
								 mRangeListView.setVisibility(View.GONE);
								 mTitleActionBar.setRightButtonClickable(false);
								 mEmptyText.setVisibility(View.VISIBLE);
							 } else {
								 mRangeListView.setVisibility(View.VISIBLE);
								 mTitleActionBar.setRightButtonClickable(true);
                                 mEmptyText.setVisibility(View.GONE);
								 mAdapter.loadItems(RangeAbstractAdapter.buildStudentRangeItems(PublishRangeActivity.this, students));
							 }
		                } else {
		                	onException(code, e, -1);
		                }
		                // Refreshes the list on both success and failure.
		                mAdapter.notifyDataSetChanged();
					}
				});
        startProgressBar(R.string.student_select_loading, thread);
        // This thread goes to registerThread, while refreshClasses keeps its thread in
        // mRefreshThread for onDestroy.
        registerThread(thread);
    }
    
    private void fetchMyClasses(boolean localOnly) {
    	List<ClassEntity> classes;
    	// School managers and doctors see all school classes. Other profiles see the class of each
    	// user in chargeOf, skipping users without a stored class.
    	if (mProfile.isManagingSchool() || mProfile.isDoctor()) {
    		classes = ClassDao.getSchoolClasses(false);
    	} else {
	    	classes = new ArrayList<ClassEntity>();
	    	if (mProfile.hasChargeOf()) {
		    	for (String userid : mProfile.chargeOf) {
					ClassEntity ce= ClassDao.getClassByUserId(userid, false);
					if (ce != null) {
						classes.add(ce);
					}
				}
			}
    	}

		// With localOnly set, the list is shown even if empty. refreshClasses calls back with
		// true, so a server answer with no classes shows the empty text once instead of fetching
		// again and again.
		if (localOnly || classes != null && classes.size() > 0) {
	    	updateAdapter(classes);
		}
		else {
			refreshClasses();
		}
	}
	
	private void refreshClasses() {
		ClassProtocol protocol;
        // School managers fetch their current school's classes; everyone else fetches their own.
        if (mProfile.isManagingSchool()) {
        	protocol = ClassProtocol.getFetchClassBySchoolProtocol(mProfile.getCurrentSchoolId());
		} else {
			protocol = ClassProtocol.getFetchMyClassProtocol();
		}
        TaskThread thread = TaskUtil.executeProtocol(protocol,
                new ProtocolCompletion() {
					@Override
					public void onComplete(int code, XddException e) {
						closeProgressBar();
						if (code == 0) {
							fetchMyClasses(true);
							// The photo strip is hidden once classes are loaded.
							mPhotoList.setVisibility(View.GONE);
				    		mLineView.setVisibility(View.GONE);
				        } else {
				        	onException(code, e, -1);
				        }
					}
                });
        startProgressBar(R.string.common_processing, thread);
        mRefreshThread = thread;
	}

	@Override
	protected void onDestroy() {
		// Interrupts a class refresh still running when the screen goes away.
		if (mRefreshThread != null) {
			mRefreshThread.interrupt();
		}
		super.onDestroy();
	}
	
	private void updateAdapter(List<ClassEntity> classes) {
		// An empty list disables OK and shows the empty text in place of the list.
		if (classes.size() <= 0) {
			mRangeListView.setVisibility(View.GONE);
			mTitleActionBar.setRightButtonClickable(false);
			mEmptyText.setVisibility(View.VISIBLE);
		} else {
			mRangeListView.setVisibility(View.VISIBLE);
			mTitleActionBar.setRightButtonClickable(true);
			mEmptyText.setVisibility(View.GONE);
			List<RangeItem> templist;
			// Profiles that may publish school notes always get both leading flags true and have
			// the photo strip hidden; others get them from their grade and whole-scope rights. The
			// last flag is !enterToSelectStudent in both branches.
			if (mProfile.canPublishSchoolNote()) {
				templist = RangeAbstractAdapter.buildClassRangeItems(this, classes, true, true, !enterToSelectStudent ? true : false);
				mPhotoList.setVisibility(View.GONE);
				mLineView.setVisibility(View.GONE);
			} else {
				templist = RangeAbstractAdapter.buildClassRangeItems(this, classes, mProfile.canPublishGradeNote(), mProfile.canPublishWholeScopeNote(), enterToSelectStudent ? false : true);
			}
			mAdapter.loadItems(templist);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void setRightButtonState(boolean enabled) {
		// OK stays clickable whatever the selection when this screen was opened by chooseStudent.
		mTitleActionBar.setRightButtonClickable(canPressOkWithoutSelection || enabled);
	}
    
    @Override
    public void onActionButtonClicked(TitleButton clicked) {
        switch (clicked) {
        case LEFT:
            setResult(RESULT_CANCELED);
            finish();
            break;
        case RIGHT:
            Intent intent = new Intent();
            Map<String, List<String>> map = mAdapter.getSelected();
			// List mode always sends the class id and adds the id list only when something is
			// selected; class mode sends the whole selection map. Both add the select-all flag and
			// the mode so the caller can tell them apart.
			if (needToSetListAsResult()) {
           		intent.putExtra("com.brinotro.xdd.class_id", mClassId);
        		if (mAdapter.hasSelectedItems()) {
        			intent.putStringArrayListExtra(EXTRA_RANGE_ID_LIST, (ArrayList<String>)map.get(mClassId));
        		}
           	} else {
           		intent.putExtra(EXTRA_RANGE_ID_MAP, (Serializable) mAdapter.getSelected());
           	}
            intent.putExtra("com.brinotro.xdddev.yuan.flag", mAdapter.isSelectedAll());
            intent.putExtra("com.brinotro.xdddev.yuan.Type", mType);
            
            setResult(RESULT_OK, intent);
            finish();
            break;
        }
    }

    /**
     * Parses each image JSON string once, in the constructor, and shows the images in the
     * horizontal photo strip.
     */
    private class PhotoListViewAdapter extends BaseAdapter {
    	private List<ImageEntry> mImages = new ArrayList<ImageEntry>();
    	
    	public PhotoListViewAdapter(List<String> imageStrings) {
    		for (String id : imageStrings) {
    			ImageEntry ie = ImageEntry.fromJson(id);
    			mImages.add(ie);
    		}
    	}
    	
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public ImageEntry getItem(int position) {
        	int size = mImages.size();
            // Out-of-range positions give null.
            return (position < 0 || position >= size) ? null : mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows store their ImageView as the tag, so recycled rows skip the lookup.
            if (convertView == null) {
                convertView = LayoutInflater.from(PublishRangeActivity.this).
                        inflate(R.layout.range_photo_gallery_item, parent, false);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.image_gallery_item);
                convertView.setTag(imageView);
            }
            ImageView imageView = (ImageView) convertView.getTag();
            ImageEntry ie = getItem(position);
    		XUtilsImageLoader.load(ie.actualPath,
							Shrink.NONE, imageView,
							null, R.drawable.photo_default);
            return convertView;
        }
    }
}
