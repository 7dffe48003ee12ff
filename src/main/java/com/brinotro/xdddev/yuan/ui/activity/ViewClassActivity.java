/*
 * Shows parent-activity statistics for one class and lists the students the server reports in
 * offlineKids, each row with buttons to text or call a parent. Each onResume runs loadData: a
 * worker task fetches the class statistics and posts them to the counters, then fetches the listed
 * students and their parents, sorts the students by the pinyin of their names and stores their IDs
 * in mStudentList. The completion callback rebuilds the row views from that list. A row button
 * opens connectParent, which reads the same list by index and fills the shared dadMobile and
 * momMobile fields before showing a dialog that sends an SMS or dials.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ParentActiveProtocol;
import com.brinotro.xdddev.yuan.protocol.UserProtocol;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.util.HanziToPinyin;
import com.brinotro.xdddev.yuan.util.PinyinSortUtil;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewClassActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Positions in the parent chooser dialog; they match the dialog order only when both parents
     * are listed, because dad is added before mom.
     */
    private static final int CONTACT_DAD = 0;
    private static final int CONTACT_MOM = 1;
    
    /**
     * Action types given to ContactParentOnClickListener; connectParent compares them to pick the
     * dialog title and whether sendSMSTo or dialTo runs.
     */
    private static final int CONTACT_TYPE_SMS  = 3;
    private static final int CONTACT_TYPE_DIAL = 4;
    
    private LinearLayout mNoActiveStudentList;
    private TextView mTvTotalCount;
    private TextView mTvTotalMessage;
    private TextView mTvAddMessage;
    private TextView mTvTotalComments;
    private TextView mTvAddComments;
    private TextView mTvTotalRate;
    private TextView mTvDailyRate;
    private TextView mTvWeekRate;
    private TextView mTvMonthRate;
    private LinearLayout mLLNoActiveStudent;
    
    private ClassEntity mClass;
    
    /**
     * IDs of the offline students in pinyin order. The background task replaces the whole list
     * rather than changing it, and the row listeners keep an index into it, so row i and
     * mStudentList.get(i) must refer to the same student.
     */
    private ArrayList<String> mStudentList = new ArrayList<String>();
    
    /**
     * Scratch fields shared by updateNoActiveStudentList and connectParent; each resets them to
     * empty before filling them for one student, and the dialog click handler reads whatever they
     * hold at the moment an item is tapped.
     */
    private String dadMobile = "";
    private String momMobile = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.view_class_activity);

        int titleType = 3;
        
        // The extras carry the class user ID; without extras there is nothing to show, so the
        // activity finishes.
        Bundle extra = getIntent().getExtras();
        
        if (extra != null) {
            String clsUserId = extra.getString("com.brinotro.xdddev.yuan.String");
            
            // setTitleBar reads mClass.name and loadData reads mClass.id from this locally stored
            // class.
            mClass = ClassDao.getClassByUserId(clsUserId);
            
            setTitleBar(titleType);
            
            setViews();
            
        } else {
            finish();
        }
    }
    
    private void setViews() {
        mNoActiveStudentList = (LinearLayout)findViewById(R.id.offline_student);
        
        mTvTotalCount = (TextView)findViewById(R.id.total_student);
        
        mTvTotalMessage = (TextView)findViewById(R.id.total_message);
        
        mTvAddMessage = (TextView)findViewById(R.id.add_message);
        
        mTvTotalComments = (TextView)findViewById(R.id.total_comments);
        
        mTvAddComments = (TextView)findViewById(R.id.add_comments);
        
        mTvTotalRate = (TextView)findViewById(R.id.total_rate);
        
        mTvDailyRate = (TextView)findViewById(R.id.daily_rate);
        
        mTvWeekRate = (TextView)findViewById(R.id.week_rate);
        
        mTvMonthRate = (TextView)findViewById(R.id.month_rate);
        
        mLLNoActiveStudent = (LinearLayout)findViewById(R.id.no_active_student);
    }
    
    private void setTitleBar(int titleType) {
        curTitle = mClass.name;
        
        TitleActionBar titleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
        titleActionBar.setTitleActionBarListener(this);
        titleActionBar.setTitleActionBar(titleType, getString(R.string.common_back),
                preTitlePicId, curTitle, 0, null, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Loading here rather than in onCreate refreshes the statistics and the offline list each
        // time the screen comes back to the foreground.
        loadData();
        
    }
    
    private void loadData() {
        // The task body runs on a worker thread through TaskUtil, so views are touched only
        // through runOnUiThread or the completion callback.
        TaskUtil.TaskThread taskThread = TaskUtil.executeProtocol(new AbstractTask() {
            @Override
            public void execute() throws Exception {
                ParentActiveProtocol protocol = ParentActiveProtocol.getParentRateByClassId(mClass.id);
                protocol.execute();
                final ParentActiveProtocol.ParentActiveResult mResult = protocol.getResult();
                
                // The counters are posted before the slower user fetches below, so they appear
                // while parent data is still loading.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateStatisticsUI(mResult);
                    }
                });
                
                if (mResult != null && mResult.offlineKids != null
                        && mResult.offlineKids.size() > 0) {

                    // Students are fetched first because UserDao must hold their records before
                    // names and parent IDs can be read; parents follow in a second batch once
                    // their IDs are known. The set drops duplicate IDs and is cleared and reused
                    // for the parent batch.
                    Set<String> students = new HashSet<String>(mResult.offlineKids);
                    UserProtocol.fetchUsers(students, false);
                    students.clear();

                    List<Map<String, Object>> stdList = new ArrayList<Map<String, Object>>();
                    for (String mStd : mResult.offlineKids) {
                        User std = UserDao.getUserByID(mStd);
                        // Each entry pairs the user ID under "user" with the lower-case full
                        // pinyin of the name under "pinyin", the shape handed to the
                        // PinyinSortUtil comparator.
                        Map<String, Object> nameMap = new HashMap<String, Object>();
                        nameMap.put("user", mStd);
                        nameMap.put("pinyin", HanziToPinyin.getFullTokenLowerString(std.getFullName()));
                        stdList.add(nameMap);
                    }

                    // A single entry needs no sorting.
                    if (stdList.size() > 1) {
                        Collections.sort(stdList, PinyinSortUtil.getPinyinSortAdvacedFromMap());
                        
                        PinyinSortUtil.getSortedConnectionsIndexMap(stdList);
                    }

                    // Unwraps the sorted maps back into a plain ID list, dropping null, non-string
                    // and empty IDs.
                    ArrayList<String> sortedStdList = new ArrayList<String>();
                    for (Map<String, Object> item : stdList) {
                        Object obj = item.get("user");
                        if (obj != null && obj instanceof String) {
                            String user = (String) obj;
                            if (!isStringEmpty(user)) {
                                sortedStdList.add(user);
                            }
                        }
                    }

                    students.clear();

                    // Collects the parent IDs of every student known locally; a student with no
                    // record or no parent ID adds nothing, and siblings sharing a parent cause one
                    // fetch because the IDs go into a set.
                    for (String std : sortedStdList) {
                        if (isStringEmpty(std)) {
                            continue;
                        }
                        User user = UserDao.getUserByID(std);

                        if (user == null) {
                            continue;
                        }

                        if (!isStringEmpty(user.dadUserId)) {
                            students.add(user.dadUserId);
                        }
                        if (!isStringEmpty(user.momUserId)) {
                            students.add(user.momUserId);
                        }
                    }
                    
                    UserProtocol.fetchUsers(students, false);

                    // Assigned only after all fetches, so the completion callback sees the
                    // finished list; a result without offline kids empties it, while a null result
                    // leaves the previous list in place.
                    mStudentList = sortedStdList;
                } else if (mResult != null) {
                    mStudentList = new ArrayList<String>();
                }
            }

        }, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, XddException e) {
                // The section is shown only when at least one offline student is listed, whatever
                // the result code.
                if (mStudentList != null && mStudentList.size() > 0) {
                    mLLNoActiveStudent.setVisibility(View.VISIBLE);
                } else {
                    mLLNoActiveStudent.setVisibility(View.GONE);
                }
                
                // 0 builds the rows; 404 means the class has no statistics and shows a toast;
                // 50000 starts loadData again; any other code goes to onException.
                if (code == 0) {
                    updateNoActiveStudentList();
                } else if(code == 404) {
                    activityToast.show(getString(R.string.view_parent_active_no_data), Toast.LENGTH_LONG);
                } else if (code == 50000) {
                	loadData();
                } else {
                    onException(code, e, -1);
                }
                closeProgressBar();
            }
        });

        startProgressBar(R.string.processing_setting_info, taskThread);
    }
    
    /**
     * All four rates use studentCount as the denominator and show the count followed by its
     * percentage, e.g. 3 of 8 students gives "3(37.50%)".
     */
    private void updateStatisticsUI(ParentActiveProtocol.ParentActiveResult result) {
        int studentCount = result.studentCount;
        mTvTotalCount.setText("(" + result.studentCount + ")");
        
        mTvTotalMessage.setText("" + result.noteCount);
        mTvAddMessage.setText("" + result.newNoteCount);
        
        mTvTotalComments.setText("" + result.parentComments);
        mTvAddComments.setText("" + result.newParentComments);
        
        String format = "%d(%s)";
        
        mTvTotalRate.setText(String.format(format, result.kidOfParentsSignedIn, 
                getPercentage(result.kidOfParentsSignedIn, studentCount)));
        
        mTvDailyRate.setText(String.format(format, result.kidOfParentUv, 
                getPercentage(result.kidOfParentUv, studentCount)));
        
        mTvWeekRate.setText(String.format(format, result.kidOfParentWeekUv, 
                getPercentage(result.kidOfParentWeekUv, studentCount)));
        
        mTvMonthRate.setText(String.format(format, result.kidOfParentMonthUv, 
                getPercentage(result.kidOfParentMonthUv, studentCount)));
        
    }
    
    /**
     * Formats count/total as a percentage with exactly two decimals in the default locale, e.g. 1
     * of 3 gives 0.3333 and "33.33%"; a total of 0 returns "0.00%" instead of formatting a
     * division by zero.
     */
    private String getPercentage(int count, int total) {
        if (total == 0) {
            return "0.00%";
        }
        double resultRate = (double) count / total;
        NumberFormat fmt = NumberFormat.getPercentInstance();
        fmt.setMaximumFractionDigits(2);
        fmt.setMinimumFractionDigits(2);
        return fmt.format(resultRate);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                ViewClassActivity.this.onBackPressed();
                break;
            default:
                break;
        }
    }
    
    private boolean isStringEmpty(String str) {
        return str == null || str.length() <= 0;
    }
    
    /**
     * Rebuilds the rows from scratch: removeAllViews comes first so repeated loads do not stack
     * duplicate rows, and the loop walks a copy of mStudentList.
     */
    private synchronized void updateNoActiveStudentList() {
        mNoActiveStudentList.removeAllViews();
        
        ArrayList<String> studentList = new ArrayList<String>(mStudentList);
        
        int size = studentList.size();
        
        LayoutInflater inflater = LayoutInflater.from(this);
        
        for (int i = 0; i < size; ++i) {
            // Reset for every row so a student without parent numbers does not inherit the
            // previous row's numbers when the button state is decided.
            dadMobile = "";
            momMobile = "";
            View view = inflater.inflate(R.layout.view_activty_not_online_listitem, null, false);
            
            ViewHolder viewHolder = new ViewHolder();
            
            viewHolder.mTvStudentName = (TextView)view.findViewById(R.id.tv_name);
            
            viewHolder.mIvSendMessage = (ImageView)view.findViewById(R.id.send_message);
            
            viewHolder.mIvCallPhone = (ImageView)view.findViewById(R.id.call_phone);

            viewHolder.mViewLine = view.findViewById(R.id.view_line);
            
            if (viewHolder.mTvStudentName != null) {
                // The last row hides its divider line.
                if (i == size - 1) {
                    viewHolder.mViewLine.setVisibility(View.GONE);
                }
                
                String userId = studentList.get(i);
                
                if (!isStringEmpty(userId)) {
                    User user = UserDao.getUserByID(userId);
                    
                    if (user != null) {
                        EmotionManager.dealContent(viewHolder.mTvStudentName, user.getFullName());

                        if (!isStringEmpty(user.dadUserId)) {
                            User dadUser = UserDao.getUserByID(user.dadUserId);
                            if (dadUser != null) {
                                dadMobile = dadUser.mobile;
                            }
                        }

                        if (!isStringEmpty(user.momUserId)) {
                            User momUser = UserDao.getUserByID(user.momUserId);
                            if (momUser != null) {
                                momMobile = momUser.mobile;
                            }
                        }

                        // With no parent number the buttons turn gray and get no listener, so
                        // tapping them does nothing; otherwise each button keeps its action type
                        // and the row index i, which is also the student's index in mStudentList.
                        if (isStringEmpty(dadMobile) && isStringEmpty(momMobile)) {
                            viewHolder.mIvSendMessage.setBackgroundResource(R.drawable.common_message_button_gray);
                            viewHolder.mIvCallPhone.setBackgroundResource(R.drawable.common_phone_button_gray);
                        } else {
                            viewHolder.mIvSendMessage.setOnClickListener(
                                    new ContactParentOnClickListener(CONTACT_TYPE_SMS, i));
                            viewHolder.mIvCallPhone.setOnClickListener(
                                    new ContactParentOnClickListener(CONTACT_TYPE_DIAL, i));
                        }
                    }
                }
                
                mNoActiveStudentList.addView(view);
            }
            
        }
    }
    
    /**
     * Binds one row button to an action type and a student index; the parents are looked up only
     * when the button is tapped.
     */
    private class ContactParentOnClickListener implements View.OnClickListener {
        
        private int mType;
        private int mIndex;

        private ContactParentOnClickListener(int type, int index) {
            mType = type;
            mIndex = index;
        }

        @Override
        public void onClick(View v) {
            connectParent(mType, mIndex);
        }
    }
    
    /**
     * Looks up the student at index again, lists the names of parents who have a non-empty mobile
     * (dad first, then mom) in a dialog, and texts or dials the tapped one. An index out of range
     * or a student missing locally shows no dialog.
     */
    private void connectParent(final int type, final int index) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        if (type == CONTACT_TYPE_SMS) {
            builder.setTitle(getString(R.string.view_parent_active_send_message));
        } else if (type == CONTACT_TYPE_DIAL) {
            builder.setTitle(getString(R.string.view_parent_active_call_phone));
        }
        
        if (index >= 0 && index < mStudentList.size()) {
            String userId = mStudentList.get(index);
            User student = UserDao.getUserByID(userId);
            
            if (student != null) {
                final List<String> parents = new ArrayList<String>();

                // Numbers of this student's parents only, not left over from another student
                dadMobile = "";
                momMobile = "";

                if (!isStringEmpty(student.dadUserId)) {
                    User dadUser = UserDao.getUserByID(student.dadUserId);
                    if (dadUser != null) {
                        dadMobile = dadUser.mobile;
                        if (!isStringEmpty(dadMobile)) {
                            parents.add(dadUser.getFullName());
                        }
                    }
                }

                if (!isStringEmpty(student.momUserId)) {
                    User momUser = UserDao.getUserByID(student.momUserId);
                    if (momUser != null) {
                        momMobile = momUser.mobile;
                        if (!isStringEmpty(momMobile)) {
                            parents.add(momUser.getFullName());
                        }
                    }
                }
                
                DialogListAdapter adapter = new DialogListAdapter(parents); 
                
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String parentMobile = "";
                        // With one listed parent the position does not tell who it is, so the
                        // number comes from whichever field is non-empty, mom checked first; with
                        // two, position 0 is dad and 1 is mom, matching the order they were added.
                        if (parents.size() == 1) {
                        	if (!isStringEmpty(momMobile)) {
                        		parentMobile = momMobile;
                        	} else if (!isStringEmpty(dadMobile)) {
                        		parentMobile = dadMobile;
                        	} else {
                        		return;
                        	}
                        } else {
                        	switch (which) {
                        	case CONTACT_DAD:
                        		parentMobile = dadMobile;
                        		break;
                        	case CONTACT_MOM:
                        		parentMobile = momMobile;
                        		break;
                        	default:
                        		return;
                        	}
                        }
                        
                        if (type == CONTACT_TYPE_SMS) {
                            sendSMSTo(parentMobile);
                        } else {
                            dialTo(parentMobile);
                        }
                    }
                }).setNegativeButton(getString(R.string.common_cancel), 
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }
    
    /**
     * Holds the views of one row only while that row is being built.
     */
    private class ViewHolder {
        private TextView mTvStudentName;
        private ImageView mIvSendMessage;
        private ImageView mIvCallPhone;
        private View mViewLine;
    }
    
    /**
     * Adapter over the parent names shown in the chooser; getItem returns null for a position out
     * of range.
     */
    private class DialogListAdapter extends BaseAdapter {
        private List<String> mItems;
        
        public DialogListAdapter(List<String> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public String getItem(int position) {
            return position >= 0 && position < getCount() ? mItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses convertView when the list offers one and inflates a new item only otherwise.
            if (v == null) {
                v = LayoutInflater.from(ViewClassActivity.this).inflate(R.layout.simple_text_dialog_item, null);
            }
            
            TextView tv = (TextView) v.findViewById(R.id.text);
            tv.setText(getItem(position));
            return v;
        }
        
    }

}
