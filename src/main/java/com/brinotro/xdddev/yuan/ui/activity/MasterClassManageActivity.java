/*
 * Lists the current user's classes and, depending on an integer mode read from the launching
 * intent, either opens another screen for a tapped class or lets the user tick classes and enter
 * new names for them. loadClassesData builds the rows from ClassDao, and onResume refreshes from
 * the server through fetchClasses before redrawing. The right title button moves SELECT_CLASSES to
 * PROMOTE_CLASSES and MODIFIED_CLASS to MODIFIED_NAME_CLASS, turning each ticked class into an
 * editable entry in mClassPromoteItems; backToClassList reverses the switch. Each typed name is
 * checked by CheckNameDuplicate and linked through dIndex to the entry whose current name it
 * takes. PromoteClassTask then follows those links so that a class holding a wanted name is
 * renamed before the class that wants it.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ClassProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionTextWatcher;
import com.brinotro.xdddev.yuan.ui.widget.KAlertDialog;
import com.brinotro.xdddev.yuan.util.UmengAnalyticsUtil;
import com.brinotro.xdddev.yuan.util.ViewUtils;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state is the mode in manageType, the ticked ids in selectClassId and the two row lists,
 * all read and written by the inner DynamicTableView and PromoteClassTask as well as by the
 * activity's own methods.
 */
public class MasterClassManageActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
	/**
	 * The mode arrives in the com.brinotro.xdddev.yuan.Int extra. -1 means none was given and
	 * matches no mode.
	 */
	public static final int VIEW_CLASSES = 0; //view class
    public static final int SET_CLASSES = 2; //set teachers
    public static final int MANAGER_CLASSES = 1; //set students
    public static final int SELECT_CLASSES = 3; //select class
    public static final int PROMOTE_CLASSES = 4; //promote create class
    /**
     * Checkbox list that leads to MODIFIED_NAME_CLASS through the right title button, just as
     * SELECT_CLASSES leads to PROMOTE_CLASSES.
     */
    public static final int MODIFIED_CLASS = 5; //modified class select
    public static final int MODIFIED_NAME_CLASS = 6; //modified class name
    public static final int PARENT_CREDITS = 7; //select parent credits
    public static final int DAILY_CHECK_HISTORY = 8; //daily check history
    public static final int DAILY_CHECK_IN = 9; //daily check in
    public static final int DAILY_CHECK_OUT = 10; //daily check out
    public static final int DAILY_CHECK_HEALTH = 11; //daily check health
    
 	private TitleActionBar mTitleActionBar;
 	private LinearLayout classView;
    private DynamicTableView dtv;
    /**
     * One row per class from ClassDao, cleared and refilled on every loadClassesData call.
     */
    private final List<ClassListItem> mClassItems = new ArrayList<ClassListItem>();
 	/**
 	 * One editable entry per ticked class, in ClassDao order; dIndex values point at positions in
 	 * this list. Not final because reloadClassPromoteItems replaces it with a new list.
 	 */
 	private List<ClassPromoteItem> mClassPromoteItems = new ArrayList<ClassPromoteItem>();
 	private Profile mProfile;
 	private TextView tvCreatedToast;
 	private TextView footerView;
 	/**
 	 * Current mode; it changes at runtime when the title buttons switch between the list and edit
 	 * views.
 	 */
 	private int manageType = -1;
 	/**
 	 * Class ids ticked in SELECT_CLASSES or MODIFIED_CLASS; kept across mode switches, so it
 	 * decides which classes get edit entries when loadClassesData(true) runs.
 	 */
 	private final List<String> selectClassId = new ArrayList<String>();
 	private final List<String> selectedUserId = new ArrayList<String>();
 	private ScrollView scl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_class_manage_activity);
        // Setup runs only when the base class's mInitViewFail flag is false.
        if(!mInitViewFail){
	        manageType = getIntent().getIntExtra("com.brinotro.xdddev.yuan.Int", -1);
	        mProfile = ProfileDao.getCurrent();
	        // Both loadClassesData and fetchClasses call mProfile.isManagingSchool(), so the
	        // screen closes rather than run without a profile.
	        if (mProfile == null) {
	            this.finish();
	        } else {
	        	// The mode must already be read here, because the title and title buttons are
	        	// chosen from manageType.
	        	configureTitleActionBar();
	            footerView = (TextView)this.findViewById(R.id.promote_confirm_button);
	            footerView.setVisibility(View.GONE);
	            scl = (ScrollView)this.findViewById(R.id.scroll_view_modified_class);
	        	classView = (LinearLayout)this.findViewById(R.id.classes_view);  
	        	tvCreatedToast = (TextView) this.findViewById(R.id.tv_school_manage_class);
	            // The DynamicTableView constructor empties classView before any rows are drawn.
	            dtv = new DynamicTableView(this, classView);
	            // Shows the locally stored classes at once; onResume then asks the server for a
	            // fresh list.
	            loadClassesData(true);
	        }
        }
    }
    
    
    /**
     * Checks every pending name again before anything is sent, stopping at the first duplicate
     * with a toast. Otherwise runs PromoteClassTask; on success PROMOTE_CLASSES closes the screen
     * while MODIFIED_NAME_CLASS returns to the checkbox list.
     */
    private void sendRenameRequest() {

    	for(ClassPromoteItem item : mClassPromoteItems){
    		if(CheckNameDuplicate(item.mName, item.classId)){
    			Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_modify_duplicate, Toast.LENGTH_LONG).show();
    			return;
    		}
    	}

    	// Empty names pass the duplicate check, but the footer that calls this method is enabled
    	// only when every entry has a name.
    	TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new PromoteClassTask(mClassPromoteItems), new TaskUtil.ProtocolCompletion() {
            
            @Override
            public void onComplete(int code, XddException exception) {
                if(code == 0){
                	if(manageType == PROMOTE_CLASSES)
                	{
                		Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_promote_success, Toast.LENGTH_LONG).show();
                		MasterClassManageActivity.this.finish();
                	}else if(manageType == MODIFIED_NAME_CLASS){
                		Toast.makeText(MasterClassManageActivity.this, R.string.common_modified_success_class, Toast.LENGTH_LONG).show();
                		backToClassList();
                	}
                }else if(code == 400){
                	Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_modify_duplicate, Toast.LENGTH_LONG).show();
                }else{
	            	if(manageType == PROMOTE_CLASSES)
	            	{
	            		Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_promote_failed, Toast.LENGTH_LONG).show();
	            		
	            	}else if(manageType == MODIFIED_NAME_CLASS){
	            		Toast.makeText(MasterClassManageActivity.this, R.string.common_modified_failed_class, Toast.LENGTH_LONG).show();
	            	}
                }
                // Runs after every result branch, so the progress bar never stays open.
                closeProgressBar();
            }
        });
        registerThread(thread);
        startProgressBar(R.string.operating, thread);
    }
    
    /**
     * Removes entries already renamed after a partial failure and remaps each remaining dIndex
     * from an old position to a new one. Example: old list [A modified, B, C with dIndex 1];
     * newItems becomes [B, C], old entry 1 is B, B is found at new position 0, so C.dIndex becomes
     * 0. A link to a renamed entry becomes -1.
     */
    private void reloadClassPromoteItems(){

    	List<ClassPromoteItem> newItems = new ArrayList<ClassPromoteItem>(mClassPromoteItems);
    	
    	// Walks backwards so each removal leaves the positions still to visit unchanged, keeping i
    	// valid in both the copy and the original.
    	for(int i = mClassPromoteItems.size() - 1; i >= 0; i--){
    		ClassPromoteItem item = mClassPromoteItems.get(i);
    		if(item.modified){	// success modified class delete it
    			newItems.remove(i);
    		}
    	}
    	    	
    	// if multi promote input same name,change input duplicate index after delete modified item
    	if(newItems.size() > 0){

    		for(int i = 0, j = 0; i < newItems.size(); i++){
    			
    			ClassPromoteItem newItem = newItems.get(i);
    			// dIndex is still an old position here, so it is checked against and read from the
    			// old list.
    			if(newItem.dIndex >= 0 && newItem.dIndex < mClassPromoteItems.size()){
    				
    				ClassPromoteItem dItem = mClassPromoteItems.get(newItem.dIndex);
    				if(dItem.modified){	// fail input same name 
    					newItem.dIndex = -1;
    					newItems.set(i, newItem);
    				}else{	// find duplicate items index
    					for(j = 0; j < newItems.size(); j++){
    						ClassPromoteItem item = newItems.get(j);
    						if(item.classId.equals(dItem.classId)){
    							newItem.dIndex = j;
    							newItems.set(i, newItem);
    							break;
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	// The old list object is replaced, not edited, when entries remain.
    	if(newItems.size() > 0){
        	mClassPromoteItems = new ArrayList<ClassPromoteItem>(newItems);
    	}else{
    		mClassPromoteItems.clear();
    	}
    	
    	if(dtv != null){
    		dtv.addPromoteTableView(mClassPromoteItems);
    	}
    }
    

    /**
     * Follows the dIndex links and returns the last entry reached; it stops at an entry with no
     * link, a link to itself, or a link to an entry already renamed. Example: entry 2 links to 1,
     * 1 links to 0, 0 has dIndex -1, so getPromoteIndex(2) returns 0.
     */
    int getPromoteIndex(int curIndex){

    	ClassPromoteItem item = mClassPromoteItems.get(curIndex);
    	if(item.dIndex >= 0 && item.dIndex != curIndex){
    		ClassPromoteItem dItem = mClassPromoteItems.get(item.dIndex);
			if(!dItem.modified){
				curIndex = getPromoteIndex(item.dIndex);
			}
    	}
    	
    	return curIndex;
    }
    
    /**
     * Refreshes from the server on every resume, including a return from any screen this one
     * opened.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        fetchClasses();
        configureHeaderView();
    }
    
    /**
     * Sets curTitle from the mode, then configures the title bar; for a mode outside the listed
     * constants the bar is left untouched.
     */
    private void configureTitleActionBar() {
        if(manageType == SELECT_CLASSES)
        	curTitle = getResources().getString(R.string.common_promote_class);
        else if(manageType == PROMOTE_CLASSES)
        	curTitle = getResources().getString(R.string.common_promote_operator);
        else if(manageType == VIEW_CLASSES || manageType == SET_CLASSES || manageType == MANAGER_CLASSES || manageType == MODIFIED_CLASS
        		 || manageType == PARENT_CREDITS || manageType == DAILY_CHECK_HISTORY ||
        		 manageType == DAILY_CHECK_HEALTH || manageType ==  DAILY_CHECK_IN || manageType ==  DAILY_CHECK_OUT )
            curTitle = getString(R.string.survey_choose_class_title);
        else if(manageType == MODIFIED_NAME_CLASS)
        	curTitle = getString(R.string.common_modified_class);
        
        mTitleActionBar = (TitleActionBar) findViewById(R.id.class_manage_title);
        
        // In SELECT_CLASSES the OK button appears only once a class is ticked, which is why row
        // clicks call this method again.
        if (manageType == SELECT_CLASSES) {
            mTitleActionBar.setVisibility(View.VISIBLE);
            mTitleActionBar.setTitleActionBarListener(this);
            if(selectClassId.size() == 0)
            	mTitleActionBar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, null);
            else
            	mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, getResources().getString(R.string.common_ok));
        } else if (manageType == VIEW_CLASSES || manageType == PARENT_CREDITS || manageType == DAILY_CHECK_HISTORY || 
        		manageType == SET_CLASSES || manageType == MANAGER_CLASSES || manageType == MODIFIED_CLASS|| 
        		manageType == DAILY_CHECK_HEALTH || manageType ==  DAILY_CHECK_IN || manageType ==  DAILY_CHECK_OUT) {
        	// MODIFIED_CLASS always shows OK but makes it clickable only while something is
        	// selected.
        	if(manageType == MODIFIED_CLASS){
                mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, getResources().getString(R.string.common_ok));
                if(selectedUserId.size() > 0 || selectClassId.size() > 0)
                {
                	mTitleActionBar.setRightButtonClickable(true);
                }else{
                	mTitleActionBar.setRightButtonClickable(false);
                }   	
        	}else{
        		mTitleActionBar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, null);
        	}
        	mTitleActionBar.setTitleActionBarListener(this);
        } 
        else if (manageType == PROMOTE_CLASSES || manageType == MODIFIED_NAME_CLASS)
        {
        	mTitleActionBar.setVisibility(View.VISIBLE);
            mTitleActionBar.setTitleActionBarListener(this);
            mTitleActionBar.setTitleActionBar(3, preTitle, preTitlePicId, curTitle, null);
        }
    }
    
    /**
     * The header text is shown only in SELECT_CLASSES; loadClassesData also shows it, with a
     * no-classes message, when the list is empty.
     */
    private void configureHeaderView() {

		if(manageType == SELECT_CLASSES){
			tvCreatedToast.setVisibility(View.VISIBLE);
		}else{
			tvCreatedToast.setVisibility(View.GONE);
		}
    }
    
    /**
     * Hides the soft keyboard before leaving an edit view; a NullPointerException is reported
     * instead of thrown.
     */
    private void hideSubmitAttach() {
    	try{
    		InputMethodManager m = (InputMethodManager) MasterClassManageActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);  
    		View docView = getWindow().getDecorView();
    		if(docView != null)
    			m.hideSoftInputFromWindow(docView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}catch(NullPointerException e){
            UmengAnalyticsUtil.errorReport(e);
    	}
    }
    
	/**
	 * OK closes the whole screen, dropping any typed names; Cancel only dismisses the dialog and
	 * keeps editing.
	 */
	private void showConfirmDialog(){
    	
		new KAlertDialog.Builder(this)
		.setTitle(R.string.profile_confirm_message)
		.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
                finish();
			}
		}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
    
    @Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
        
        // In the edit modes, asks for confirmation when any entry holds typed text and otherwise
        // returns to the checkbox list; in every other mode it closes the screen.
        case LEFT:
        	if(manageType == PROMOTE_CLASSES || manageType == MODIFIED_NAME_CLASS)
        	{
        		hideSubmitAttach();
        		boolean isModified = false;
        		for(ClassPromoteItem item : mClassPromoteItems){
        			
        			if(item.mName != null && item.mName.length() != 0){
        				isModified = true;
        			}
        		}
        		
        		if(isModified){
        			showConfirmDialog();
        		}else{
        			backToClassList();
        		}
        	}else{
        		this.finish();
        	}
            break;
        case RIGHT:
        	// 选班级
        	if(selectClassId.size() > 0 && manageType == SELECT_CLASSES)
        	{
        		footerView.setText(getString(R.string.class_manage_promote_confirm));
        		// Starts disabled; configureFooterView enables it once every entry has a name.
        		footerView.setEnabled(false);
        		footerView.setOnClickListener(new View.OnClickListener() {	
                    @Override
                    public void onClick(View v) {
                    	sendRenameRequest();
                    }
                });
                footerView.setVisibility(View.VISIBLE);
        		manageType = PROMOTE_CLASSES;
        		configureTitleActionBar();
            	configureHeaderView();
	      		loadClassesData(true);
        	}else if(manageType == MODIFIED_CLASS){	//改班级
        		
        		footerView.setText(getString(R.string.sure_modify));
            	footerView.setEnabled(false);
            	footerView.setVisibility(View.VISIBLE);
            	// configureHeaderView is not needed here because only SELECT_CLASSES shows the
            	// header.
            	manageType = MODIFIED_NAME_CLASS;
            	
            	configureTitleActionBar();
        		footerView.setOnClickListener(new View.OnClickListener() {	
                    @Override
                    public void onClick(View v) {
                    	sendRenameRequest();
                    }
                });
        		loadClassesData(true);
        	}
            break;
        default:
            break;
        }
    }
	/**
	 * Returns an edit view to its checkbox list. selectClassId is kept, so the same boxes stay
	 * ticked, while loadClassesData(true) throws away the typed names.
	 */
	private void backToClassList(){

		footerView.setVisibility(View.GONE);
		if(manageType == PROMOTE_CLASSES)
		{
			manageType = SELECT_CLASSES; 
	    	configureHeaderView();
		}else{
			manageType = MODIFIED_CLASS;
		}

		configureTitleActionBar();
		loadClassesData(true);
	}

	/**
	 * In SET_CLASSES, as in VIEW_CLASSES and MANAGER_CLASSES, the row tag passed here is the
	 * class's userId, not its classId.
	 */
	private void startSettingTeacherActivity(String classUserId) {
		
        Intent intent = new Intent(this, TeacherActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.String", classUserId);
    	startActivityWithTitle(intent, curTitle);
    }
	
	 private void startSettingStudentActivity(String classUserId) {
		
        Intent intent = new Intent(this, StudentListActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.Int", 1);
        intent.putExtra("com.brinotro.xdddev.yuan.String", classUserId);
        startActivityWithTitle(intent, curTitle);
    	
    }
    
    private void startViewClassActivity(String classUserId) {
		
        Intent intent = new Intent(this, ViewClassActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.Int", 1);
        intent.putExtra("com.brinotro.xdddev.yuan.String", classUserId);
        startActivityWithTitle(intent, curTitle);
    }
    
    /**
     * Returns true when name may not be used for classId. An empty name or a class not ticked
     * always passes. A name held by an existing class that is not pending rename fails at once. A
     * name held by a pending class fails only if that class's dIndex chain ends at this class's
     * entry. A name already typed for another pending entry also fails.
     */
    boolean CheckNameDuplicate(String name, String classId){
    	
    	boolean duplicate = false;
    	if(name == null || name.length() == 0){
    		return duplicate;
    	}
    	
    	int checkIndex = selectClassId.indexOf(classId);
    	if(checkIndex < 0){
    		return duplicate;
    	}
    	
    	// dIndex values are positions in mClassPromoteItems, so checkIndex is taken from there.
    	checkIndex = -1;
    	// Stays -1 when classId has no pending entry, which never matches a resolved chain index
    	// below.
    	for(int i = 0; i < mClassPromoteItems.size(); i++){
    		if(mClassPromoteItems.get(i).classId.equals(classId)){
    			checkIndex = i;
    			break;
    		}
    	}
    	
    	// 检查班级名是否重复
    	outer:
    	for(ClassListItem item : mClassItems){
    	    	
	    	// Example: classes A and B are both pending and B has no new name; typing "B" for A
	    	// finds B here, B's entry has dIndex -1, so this part allows it, and the loop below
	    	// passes because B's mName is still "".
	    	if(item.name.equals(name)){
	    		
	    		duplicate = true;
	    		for(ClassPromoteItem pItem : mClassPromoteItems){
	    			if(pItem.classId.equals(item.classId)){
	    				
	    				// 班级名称是已存在的班级，且在修改列表中
	    				if(pItem.dIndex >= 0){
	    					
	    					int dIndex = getPromoteIndex(pItem.dIndex);
	    					if(dIndex < 0 || checkIndex != dIndex){
	    						duplicate = false;
	    					}
	    				}else{
	    					duplicate = false;
	    				}
	    				
	    				// Leaves both loops and falls through to the pending-name check, while the
	    				// return below is reached only when the matching class is not pending
	    				// rename.
	    				break outer;
	    			}
	    		}
	    		return duplicate;
	    	}	
    	}
    	
		// Catches two pending entries given the same new name.
		for(ClassPromoteItem item : mClassPromoteItems){
			if(item.mName.equals(name) && !item.classId.equals(classId)){
				duplicate = true;
			}
		}
    	
    	return duplicate;
    }
    
    /**
     * In the daily-check and credit modes the row tag, and so idString, is the classId.
     */
    private void startCheckHealthActivity(final String idString) {
    	Intent intent = new Intent(this, HealthCheckActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.String", idString);
        
        startActivity(intent);
    }
    
    
    private void startCheckInActivity(final String idString) {
    	
        Intent intent = new Intent(this, CheckInOutActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.Type", 1);
        intent.putExtra("com.brinotro.xdddev.yuan.String", idString);

        startActivity(intent);
    }
    
    private void startCheckOutActivity(final String idString) {
    	
        Intent intent = new Intent(this, CheckInOutActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.Type", 2);
        intent.putExtra("com.brinotro.xdddev.yuan.String", idString);

        startActivity(intent);
    }
    
    private void startDailyCheckHistoryActivity(final String idString) {
    	
        Intent intent = new Intent(this, DailyCheckHistoryActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.Type", 0);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing DailyCheckHistoryActivity in the task forward
        // and closes the activities above it instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
        intent.putExtra("com.brinotro.xdddev.yuan.String", idString);
        startActivity(intent);
    }
    
    private void startParentCredits(final String idString) {

        Intent intent = new Intent(this, ParentsCreditsActivity.class);
        intent.putExtra("com.brinotro.xdddev.yuan.flag", 4);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.brinotro.xdddev.yuan.String", idString);
        startActivity(intent);
    }
    
    /**
     * True only when entries are being rebuilt and the class is ticked.
     */
    private boolean checkModifiedClass(boolean needReload, ClassEntity ce){
    	return (needReload && selectClassId.contains(ce.id));
    }
    
    /**
     * Rebuilds the rows from ClassDao and, when needReload is true, also rebuilds the pending
     * entries with empty names. fetchClasses passes false in the edit modes so a server refresh
     * keeps what the user has typed.
     */
    private void loadClassesData(boolean needReload) {

        mClassItems.clear();
        if (needReload) {
        	mClassPromoteItems.clear();
        }

        List<ClassEntity> classes;
        if (mProfile.isManagingSchool()) {
            classes = ClassDao.getSchoolClasses(true);
        } else {
            classes = ClassDao.getMyClasses(true);
        }
        if (classes != null && classes.size() > 0) {
        	classView.setVisibility(View.VISIBLE);
            for (ClassEntity ce : classes) {
            	
            	// Entries are added in ClassDao order, not in the order the boxes were ticked.
            	if(checkModifiedClass(needReload, ce)){
            		
                	ClassPromoteItem pItem = new ClassPromoteItem();
                	pItem.name = ce.getUserName();
                	pItem.mName = "";
                	pItem.classId = ce.id;
            		pItem.modified = false;
            		pItem.dIndex = -1;	// 重复改名索引
            		mClassPromoteItems.add(pItem);	
                }
            	
            	ClassListItem item = new ClassListItem();
            	item.userId = ce.userId;
                item.name = ce.getUserName();
            	item.classId = ce.id;
                mClassItems.add(item);
            }
            // Edit modes draw one editable row per pending entry; every other mode draws the full
            // class list.
            if (dtv != null) {
            	if(manageType == PROMOTE_CLASSES || manageType == MODIFIED_NAME_CLASS){
            		dtv.addPromoteTableView(mClassPromoteItems);
            	}else{
            		dtv.addTableView(mClassItems);
            	}
            } 
        } else {
        	tvCreatedToast.setVisibility(View.VISIBLE);
        	tvCreatedToast.setText(R.string.school_none_created_class);
            classView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Picks the school-wide or the user's own class request from the profile role, then on success
     * redraws from ClassDao; other results go to onException.
     */
    private void fetchClasses() {
        // The school id is read from ProfileDao.getCurrent() again rather than from mProfile.
        String schoolId = ProfileDao.getCurrent().getCurrentSchoolId();
        ClassProtocol protocol;
        if (mProfile.isManagingSchool()) {
            protocol = ClassProtocol.getFetchClassBySchoolProtocol(schoolId);
        } else {
            protocol = ClassProtocol.getFetchMyClassProtocol();
        }
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            
            @Override
            public void onComplete(int code, XddException exception) {
                closeProgressBar();
                if (code == 0) {
                	if(manageType == PROMOTE_CLASSES || manageType == MODIFIED_NAME_CLASS){
                		loadClassesData(false);
                	}else{
                		loadClassesData(true);
                	}
                } else {
                    onException(code, exception, -1);
                }
            }
        });
        registerThread(thread);
    }
    
	/**
	 * Row data for the class list; userId is the tag in VIEW_CLASSES, SET_CLASSES and
	 * MANAGER_CLASSES, classId in the other modes.
	 */
	public class ClassListItem {
        public String name;
        public String classId;
        public String userId;
    }
	/**
	 * name is the class's current name, mName the typed new name ("" when none), modified turns
	 * true once the rename request succeeds, and dIndex is the position of the entry whose current
	 * name equals mName, or -1.
	 */
	public class ClassPromoteItem{
		public String name;
        public String classId;
        public String mName;
        public boolean modified;
        public int dIndex;
    }
    
    /**
     * Draws rows into classView; each add call removes every existing row and builds them all
     * again.
     */
    private class DynamicTableView {
        private final LayoutInflater layoutInflater;
        public final ViewGroup container;

        public DynamicTableView(Context context, ViewGroup viewGroup) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.container = viewGroup;
            container.removeAllViews();
        }
        
        /**
         * Rebuilds one editable row per entry, restoring any typed mName so a redraw keeps input,
         * and tags each field with its classId so the listeners know which entry to update.
         */
        public void addPromoteTableView(List<ClassPromoteItem> classes){
        	
        	container.removeAllViews();
        	for(int i = 0; i < classes.size(); i++){
        		
        		final ClassPromoteItem item = classes.get(i);
        		View class_view_item = layoutInflater.inflate(R.layout.class_manage_promote_item, null);
            	assert class_view_item != null;
            	TextView tx_class = (TextView)class_view_item.findViewById(R.id.class_promote_label);
            	
            	// The last row hides its separator.
            	if (i == classes.size() - 1){
            		class_view_item.findViewById(R.id.class_item_temp).setVisibility(View.GONE);
            	}
                EmotionManager.dealContent(tx_class, item.name);
                
                
                final EditText modify_class = (EditText)class_view_item.findViewById(R.id.class_promote_edit);
                if(manageType == PROMOTE_CLASSES){
                	modify_class.setHint(getString(R.string.class_manage_promote_hint));
                }else if(manageType == MODIFIED_NAME_CLASS){
                	modify_class.setHint(getString(R.string.class_manage_created_modify_title));
                }
                
                if(item.mName != null && item.mName.length() > 0){
                	modify_class.setText(item.mName);
                }
                
            	modify_class.setTag(item.classId);
            	if(i == 0){
	    			// Posted rather than run now, so it runs after this method has added all rows,
	    			// then focuses the first field.
	    			XddApp.handler.postDelayed(new MyScrollRunnable(modify_class), 200);
	            }
            	
            	modify_class.addTextChangedListener(new EmotionTextWatcher(modify_class, new TextWatcher() {
                	
            		final EditText textView = modify_class;
            		final String classId = (String)textView.getTag();
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                    
                    // Checks the trimmed text after each edit: empty text clears the entry's name,
                    // a clash shows a toast and leaves the stored name as it was, and anything
                    // else is stored. The footer state is recomputed every time.
                    @Override
                    public void afterTextChanged(Editable s) {
                    	
                    	String text = "";
                    	if(s != null){
                    		text = s.toString().trim();
                    	}

                    	if(text.length() == 0){
                			updateClassPromoteItems("", classId);
                    	}else{

                    		if(CheckNameDuplicate(text, classId)){
                    			textView.setFocusable(true);
                    			Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_modify_duplicate, Toast.LENGTH_LONG).show();
                    		}else{
	                            updateClassPromoteItems(text, classId);
                    		}
                    	}
                    	
                    	configureFooterView();
                    }
                }));
            	
            	
            	// Repeats the same check when the field loses focus, so text left in a field is
            	// stored or rejected even without a further edit.
            	modify_class.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    
            		final EditText textView = modify_class;
            		final String classId = (String)textView.getTag();
            		@Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {

                            Editable text = textView.getText();
                            assert text != null;
                            String boxContent = text.toString().trim();
                            
                        	if(boxContent == null || boxContent.length() == 0){	// 如果不填写改名
	                			updateClassPromoteItems("", classId);
                        	}else{

                        		if(CheckNameDuplicate(boxContent, classId)){
                        			textView.setFocusable(true);
                        			Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_modify_duplicate, Toast.LENGTH_LONG).show();
                        		}else{
		                            updateClassPromoteItems(boxContent, classId);
                        		}
                        	}
                        	
                        	configureFooterView();
                        }
                    }
                });
            	
            	container.addView(class_view_item);
        	}
        }
        
        /**
         * Enables the footer only when every pending entry has a name; with no entries the loop
         * never runs and the footer is enabled.
         */
        private void configureFooterView(){
        	boolean enable = true;
    		for(ClassPromoteItem item : mClassPromoteItems){
    			
    			if(item.mName == null || item.mName.length() == 0){
    				enable = false;
    			}
    		}

    		if (manageType == PROMOTE_CLASSES){
    			footerView.setText(getString(R.string.class_manage_promote_confirm));
    		}else if(manageType == MODIFIED_NAME_CLASS){
    			footerView.setText(getString(R.string.sure_modify));
    		}
    		
        	if(enable){
        		footerView.setBackgroundDrawable(getResources().getDrawable(R.color.common_theme_color));
        	}else{
        		footerView.setBackgroundDrawable(getResources().getDrawable(R.color.light_gray));
        	}
    		footerView.setEnabled(enable);
        }
        
        /**
         * Stores the name on the entry for classId, drops its link if the linked entry's current
         * name no longer matches, then links it to the first entry whose current name equals the
         * new name. Example: entries [A, B]; typing "B" for A sets A.dIndex to 1; changing it to
         * "C" sets it back to -1. Typing a class's own current name links the entry to itself,
         * which getPromoteIndex stops at.
         */
        private void updateClassPromoteItems(String name, String classId){
        	
    		int updateIndex = -1;
			for(int i = 0; i < mClassPromoteItems.size(); i++){
        		ClassPromoteItem item = mClassPromoteItems.get(i);
                if(item.classId.equals(classId)){	//找到更新数据的项
                	
                	if(name != null && name.length() != 0){
                		item.mName = name;
                	}else{
                		item.mName = "";
                	}
                	
                	if(item.dIndex >= 0){
                		
                		ClassPromoteItem dItem = mClassPromoteItems.get(item.dIndex);
                		if(!dItem.name.equals(item.mName)){
                			item.dIndex = -1;	
                		}
                	}
                	
                	updateIndex = i;
            		mClassPromoteItems.set(i, item);
            		break;
                }
    		}
			
			// A classId with no pending entry changes nothing.
			if(updateIndex < 0 || updateIndex >= mClassPromoteItems.size()){
				return;
			}
			
			ClassPromoteItem updateItem = mClassPromoteItems.get(updateIndex);
			// An empty name leaves the entry unlinked.
			if(name == null || name.length() <= 0){
				return;
			}
			
			for(int i = 0; i < mClassPromoteItems.size(); i++){
				ClassPromoteItem item = mClassPromoteItems.get(i);
				if(item.name.equals(name)){
					updateItem.dIndex = i;
					mClassPromoteItems.set(updateIndex, updateItem);
					return;
				}
			}
        }
        
        public void addTableView(List<ClassListItem> classes) {
         	selectClassList(classes);  
        }
        
        /**
         * Row tag and checkbox depend on the mode: ticking modes show the box and tag classId, the
         * view and set modes tag userId, and the check and credit modes tag classId.
         */
        private void selectClassList(List<ClassListItem> classes) {
        	container.removeAllViews();
            for (int i = 0; i < classes.size(); i++) {

                ClassListItem item = classes.get(i);
                setClassView(classes, i, item);
            }
        }
        
        private void setClassView(List<ClassListItem> classes, int i, ClassListItem item) {
        	
        	View class_view_item = layoutInflater.inflate(R.layout.class_manage_select_item, null);
        	TextView tx_class = (TextView)class_view_item.findViewById(R.id.class_manage_select_item_name);
        	final CheckBox cb_selected = (CheckBox)class_view_item.findViewById(R.id.class_manage_select_item_check_button);
        	assert class_view_item != null;
            if (i == classes.size() - 1){
            	View sep = class_view_item.findViewById(R.id.class_item_temp);
                sep.setVisibility(View.GONE);
            }
            
            
            EmotionManager.dealContent(tx_class, item.name);
            tx_class.setVisibility(View.VISIBLE);
            
            if(manageType == SELECT_CLASSES || manageType == MODIFIED_CLASS){
                cb_selected.setVisibility(View.VISIBLE);
                cb_selected.setChecked(selectClassId.contains(item.classId));
                class_view_item.setTag(item.classId);
            }else if(manageType == VIEW_CLASSES || manageType == SET_CLASSES || manageType == MANAGER_CLASSES){
                cb_selected.setVisibility(View.GONE);
                class_view_item.setTag(item.userId);
            }else if(manageType == PARENT_CREDITS || manageType == DAILY_CHECK_HISTORY ||
            		manageType == DAILY_CHECK_IN || manageType ==  DAILY_CHECK_OUT|| manageType == DAILY_CHECK_HEALTH){
            	cb_selected.setVisibility(View.GONE);
            	class_view_item.setTag(item.classId);
            }
            
            // Refreshes the OK button once per row, so it reflects selections kept from before.
            if(manageType == SELECT_CLASSES){
            	configureTitleActionBar(); 
            }
            container.addView(class_view_item);
            
            class_view_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The checkbox and id are read back from the clicked row, not from the
                	// variables captured when it was built.
                	final CheckBox cb_selected = (CheckBox)v.findViewById(R.id.class_manage_select_item_check_button);
                	final String IdString = (String)v.getTag();
                	// Ticking modes toggle the class in selectClassId; the other modes open the
                	// matching screen with the tag.
                	if(manageType == SELECT_CLASSES || manageType == MODIFIED_CLASS){
	                	
	                	if(selectClassId.contains(IdString)) {
	                		selectClassId.remove(IdString);
	                		cb_selected.setChecked(false);
	                	}else {
	                		selectClassId.add(IdString);
	                		cb_selected.setChecked(true);
	                	}
	                }
                	
                	if(manageType == MODIFIED_CLASS){
                    	if(selectedUserId.size() > 0 || selectClassId.size() > 0)
                    	{
                    		mTitleActionBar.setRightButtonClickable(true);
                    	}else{
                    		mTitleActionBar.setRightButtonClickable(false);
                    	}
                    	
                 	}else  if(manageType == SELECT_CLASSES){
                 		configureTitleActionBar(); 
                 	}else if(manageType == VIEW_CLASSES){
        	            startViewClassActivity(IdString);
        	        }else if(manageType == MANAGER_CLASSES){
        	            startSettingStudentActivity(IdString);  
        	        }else if (manageType == SET_CLASSES){
        	            startSettingTeacherActivity(IdString);
        	        }else if(manageType == PARENT_CREDITS){
        	        	startParentCredits(IdString);
        	        }else if(manageType == DAILY_CHECK_HISTORY){
        	        	startDailyCheckHistoryActivity(IdString);
        	        }else if(manageType == DAILY_CHECK_OUT){
        	        	startCheckOutActivity(IdString);
        	        }else if(manageType == DAILY_CHECK_IN){
        	        	startCheckInActivity(IdString);
        	        }else if(manageType == DAILY_CHECK_HEALTH){
        	        	startCheckHealthActivity(IdString);
        	        }
                }
            });
        }
        
    	/**
    	 * Scrolls the page down by 44dp, focuses the given field and shows the soft keyboard.
    	 */
    	private class MyScrollRunnable implements Runnable {
            private EditText et;
            
            public MyScrollRunnable(EditText et) {
                this.et = et;
            }
            @Override
            public void run() {
            	scl.scrollBy(0, ViewUtils.dipToPx(MasterClassManageActivity.this, 44.0F));
                et.requestFocus();
                InputMethodManager im = (InputMethodManager) MasterClassManageActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showSoftInput(et, 0);
            }
        }
    } 

    /**
     * Sends one rename request per entry in order, renaming first the entry whose current name
     * another entry wants. Example: entry 0 is A to B with dIndex 1, entry 1 is B to C. At i=0 the
     * chain ends at 1, so B is renamed to C first and i is stepped back; the next pass at i=0
     * stops at 0 because entry 1 is now modified, and A becomes B.
     */
    private class PromoteClassTask extends AbstractTask {
    	
    	final List<ClassPromoteItem> promoteItems;
        public PromoteClassTask(List<ClassPromoteItem> promoteItems) {
           this.promoteItems = promoteItems;
        }

        @Override
        public void execute() throws Exception {
        
        	for(int i = 0; i < promoteItems.size(); i++){
        		// The chain is resolved in mClassPromoteItems, which is the list passed in when
        		// the task was created.
        		int index = getPromoteIndex(i);	// 相同班级，只首次改动的班级有效
        		
        		if(index < 0){
        			continue;
        		}

        		try{
	        		if(index < promoteItems.size()){

	        			ClassPromoteItem mItem = promoteItems.get(index);
	        			// Entries already marked modified are not sent again, including on a later
	        			// retry after a failure.
	        			if(!mItem.modified){
			        		ClassProtocol.getRenameProtocol(mItem.classId, mItem.mName).execute();
			        		mItem.modified = true;
			        		mClassPromoteItems.set(index, mItem);
	        			}
		            	
		        		if(index != i){
		        			// Repeats the current i so it is tried again once its chain target has
		        			// been renamed.
		        			i--;
		        		}
	        		}
        		}catch(XddException e){
        			// A 400 queues reloadClassPromoteItems on the main handler; every XddException
        			// is rethrown, ending the loop so the remaining entries are not sent.
        			if(e.getCode() == 400){
        				XddApp.handler.post(new Runnable() {
        					@Override
        					public void run() {
        						reloadClassPromoteItems();
        					}
        				});
		            }
        			throw e;
            	}
        	}
        }
    }
}
