/*
 * Shows one class's students in a grid so the user can tick who is checked in, or checked out, and
 * submits the ticked ids through DailyCheckProtocol. onCreate reads the mode and class id from the
 * intent or saved state and wires up the title bar and grid. onResume and a connectivity receiver
 * call loadStudents, which runs LoadStudentTask in the background to fetch the roster and the
 * day's check-in and check-out lists, then builds StudentItem rows from local DAO data. mStudents,
 * mSelectedIds and mSubmittedIds are shared between that task and UI callbacks, with LOCK guarding
 * the list rebuild. After a network failure the screen keeps local data, shows a load failure and
 * blocks submitting until a reload succeeds.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.StudentDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.exception.XddNetworkException;
import com.brinotro.xdddev.yuan.protocol.DailyCheckProtocol;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.protocol.StudentProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.task.AbstractTask;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen serves both modes, chosen by mType; every mode-specific text is picked once in
 * onCreate and stored in the STRING_ fields, so later code never branches on the mode just to
 * choose a string.
 */
public class CheckInOutActivity extends BaseActivity {

    /**
     * Passed in the intent extra read in onCreate; a missing extra defaults to check-in, and any
     * value other than TYPE_CHECK_IN gets the check-out strings and protocols.
     */
    public static final int TYPE_CHECK_IN = 1;
    public static final int TYPE_CHECK_OUT = 2;

    /**
     * Static, so one monitor is shared by every instance of this activity; it serialises the
     * background rebuild of mStudents and mSelectedIds against UI code that reads or saves them.
     */
    private static final Object LOCK = new Object();

    private int mType;
    private String mClassId;
    private String mClassName;
    /**
     * True when the last load fell back to local DAO data after a network failure; it hides the
     * count text, blocks the submit button and makes loadStudents fetch again on the next resume
     * or reconnect.
     */
    private boolean isLoadedFromLocal = false;
    /**
     * String resource ids chosen in onCreate from mType; they are 0 until onCreate reaches that
     * branch.
     */
    private int STRING_DESC_SELECTED_FORMAT;
    private int STRING_SUBMITTED;
    private int STRING_CONFIRM_TITLE;
    private int STRING_CONFIRM_MESSAGE_FORMAT;
    private int STRING_ALL_OK;

    /**
     * The rows the grid shows; the adapter holds the same StudentItem objects, so a status changed
     * by a click is also what onSaveInstanceState writes out.
     */
    private final ArrayList<StudentItem> mStudents = new ArrayList<StudentItem>();
    /**
     * Ids currently ticked for submission; a copy of this set is what submitResult sends.
     */
    private Set<String> mSelectedIds = new HashSet<String>();
    /**
     * Ids the server reports as already checked in (check-in mode) or checked out (check-out
     * mode); it is replaced as a whole by LoadStudentTask and by state restore.
     */
    private ArrayList<String> mSubmittedIds = new ArrayList<String>();

    private TitleActionBar mTitleActionBar;
    private TextView mTextDesc;
    private TextView mTextEmpty;
    private GridView mGridView;
    private GridViewAdapter mAdapter;

    /**
     * Registered in onResume and unregistered in onPause, so reloads on reconnect only happen
     * while the screen is in front.
     */
    private final NetworkStateListener mListener = new NetworkStateListener();

    /**
     * The ordinal is written to saved state by StudentItem.toJSONString and read back by index, so
     * reordering these constants changes what a restored row shows.
     */
    private enum STATUS {
        CHECKED, UNCHECKED, CHECKED_IN, CHECKED_OUT,
    }

    /**
     * One grid row; it round-trips through a JSON string so the list can be stored in a Bundle as
     * a string list.
     */
    private class StudentItem implements Serializable {
        /**
         * Lookup table for turning a saved ordinal back into a STATUS.
         */
        private final STATUS[] values = STATUS.values();

        public String id;
        public String icon;
        public String name;
        public STATUS status;

        public StudentItem() {
        }

        /**
         * Parses a string made by toJSONString; missing keys fall back to empty strings and status
         * 0. For example {"id":"7","status":2} gives id "7" and CHECKED_IN.
         */
        public StudentItem(final String jsonString) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                id = obj.optString("id", "");
                icon = obj.optString("icon", "");
                name = obj.optString("name", "");
                // An index outside the enum, such as 7 or -1, leaves status null instead of
                // throwing.
                int index = obj.optInt("status", 0);
                if (index >= 0 && index < values.length) {
                    status = values[index];
                }
            }
            catch (JSONException e) {
                // A null id marks the row as unusable; both restore paths drop rows whose id is
                // null or empty.
                id = null;
            }
        }

        /**
         * Stores the status as its ordinal, the form the JSON constructor reads back; returns null
         * if the JSON library rejects a value.
         */
        public String toJSONString() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", id);
                obj.put("icon", icon);
                obj.put("name", name);
                obj.put("status", status.ordinal());
                return obj.toString();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Binds StudentItem rows to grid cells and remembers which icon URLs it has requested, so
     * clear() can hand them back to the image cache.
     */
    private class GridViewAdapter extends BaseAdapter {
        /**
         * Holds its own list of references, so changes to mStudents show only after another
         * setItems call followed by notifyDataSetChanged.
         */
        private final List<StudentItem> mItems = new ArrayList<StudentItem>();
        /**
         * A set, so an icon bound many times while scrolling is recycled once.
         */
        private final Set<String> loadedImageUrl = new HashSet<String>();

        public GridViewAdapter() {

        }

        public GridViewAdapter(final List<StudentItem> items) {
            this.setItems(items);
        }

        /**
         * Replaces the contents but keeps the same list object; the caller must still call
         * notifyDataSetChanged.
         */
        public void setItems(final List<StudentItem> items) {
            mItems.clear();
            mItems.addAll(items);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public StudentItem getItem(final int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(final int i) {
            return i;
        }

        /**
         * Reuses the cell and its Holder when the grid passes one back, loads the avatar at medium
         * size with a default drawable, renders the name through EmotionManager, and picks the
         * status icon from the row's STATUS.
         */
        @Override
        public View getView(final int i, View curView, final ViewGroup parent) {
            Holder holder;
            // A new cell gets its child views looked up once and cached in a Holder tag; recycled
            // cells skip the lookups.
            if (curView == null) {
                holder = new Holder();
                curView = LayoutInflater.from(CheckInOutActivity.this).inflate(R.layout.check_in_out_grid_item,
                        null);
                holder.ivIcon = (ImageView) curView.findViewById(R.id.check_in_out_grid_item_icon);
                holder.ivIconStatus = (ImageView) curView.findViewById(R.id.check_in_out_grid_item_status);
                holder.tvName = (TextView) curView.findViewById(R.id.check_in_out_grid_item_name);
                curView.setTag(holder);
            }
            else {
                holder = (Holder) curView.getTag();
            }

            final StudentItem item = getItem(i);
            ImageLoader.load(DownloadedImageManager.getInstance(), item.icon, ImageProtocol.Shrink.MEDIUM,
                    holder.ivIcon, CheckInOutActivity.this, R.drawable.user_icon_default);
            // Recorded for clear(), which releases the medium bitmaps for these URLs.
            loadedImageUrl.add(item.icon);

            EmotionManager.dealContent(holder.tvName, item.name);
            int statusResId;
            // CHECKED and any value not listed fall to the default branch and show the ticked
            // icon.
            switch (item.status) {
            case UNCHECKED:
                statusResId = R.drawable.check_in_out_unchecked;
                break;
            case CHECKED_IN:
                statusResId = R.drawable.check_in_out_checked_in;
                break;
            case CHECKED_OUT:
                statusResId = R.drawable.check_in_out_checked_out;
                break;
            case CHECKED:
            default:
                statusResId = R.drawable.check_in_out_checked;
                break;
            }

            holder.ivIconStatus.setImageResource(statusResId);

            return curView;
        }

        /**
         * Copies the URL set into a list for recycleMediumBitmap, then forgets them so a later
         * clear does not release them again.
         */
        public void clear() {
            DownloadedImageManager.getInstance().recycleMediumBitmap(new ArrayList<String>(loadedImageUrl),
                    ImageProtocol.Shrink.MEDIUM);
            loadedImageUrl.clear();
        }

        public class Holder {
            ImageView ivIcon;
            ImageView ivIconStatus;
            TextView tvName;
        }
    }

    /**
     * Reads the mode and class id, overrides them and the lists with saved state when recreated,
     * then sets up the title bar, texts and grid. A missing class id closes the screen at once;
     * nothing is loaded here, loading is left to onResume.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_in_out_activity);
        if (!mInitViewFail) {
            // Intent values come first; the saved-state block below overwrites them after
            // recreation.
            mType = getIntent().getIntExtra("com.brinotro.xdddev.yuan.Type", TYPE_CHECK_IN);
            mClassId = getIntent().getStringExtra("com.brinotro.xdddev.yuan.String");

            if (savedInstanceState != null) {
                // restore data.
                mType = savedInstanceState.getInt("com.brinotro.xdddev.yuan.Type", TYPE_CHECK_IN);
                mClassId = savedInstanceState.getString("com.brinotro.xdddev.yuan.String");
                isLoadedFromLocal = savedInstanceState.getBoolean(SAVED_BUNDLE_EXTRA_LOADED_FROM_LOCAL);
                final ArrayList<String> submit = savedInstanceState
                        .getStringArrayList(SAVED_BUNDLE_EXTRA_SUBMITTED_ID_LIST);
                if (submit != null) {
                    mSubmittedIds = submit;
                }
                final List<String> saved = savedInstanceState.getStringArrayList(SAVED_BUNDLE_EXTRA_SELECTED_ID_LIST);
                if (saved != null) {
                    mSelectedIds.addAll(saved);
                }

                final ArrayList<String> items = savedInstanceState
                        .getStringArrayList(SAVED_BUNDLE_EXTRA_STUDENT_LIST);
                // Rebuilds the list under LOCK because a LoadStudentTask from this or another
                // instance may be filling mStudents at the same time. An empty saved list leaves
                // mStudents as it is, so loadStudents later fetches it.
                synchronized (LOCK) {
                    if (items != null && items.size() > 0) {
                        mStudents.clear();
                        for (final String str : items) {
                            final StudentItem si = new StudentItem(str);
                            if (si.id != null && si.id.length() > 0) {
                                mStudents.add(si);
                            }
                        }
                    }
                }
            }

            // Without a class id nothing can be loaded or submitted, so the screen tells the user
            // and closes.
            if (mClassId == null || mClassId.length() <= 0) {
                Toast.makeText(this, "Class id is null.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            else {
                // The class name only fills the confirmation text; an unknown class gives an empty
                // name rather than stopping.
                final ClassEntity cls = ClassDao.getClassById(mClassId);
                if (cls != null) {
                    mClassName = cls.name;
                }
                else {
                    mClassName = "";
                }

                int titleStringId;
                int rightStringId;
                // Each mode sets its own title, submit label and set of message formats.
                if (mType == TYPE_CHECK_IN) {
                    titleStringId = R.string.check_in_title;
                    rightStringId = R.string.check_in_done;

                    STRING_DESC_SELECTED_FORMAT = R.string.check_in_desc_selected_format;
                    STRING_SUBMITTED = R.string.check_in_submitted;
                    STRING_CONFIRM_TITLE = R.string.check_in_confirm_title;
                    STRING_CONFIRM_MESSAGE_FORMAT = R.string.check_in_confirm_message_format;
                    STRING_ALL_OK = R.string.check_in_desc_all;
                }
                else {
                    titleStringId = R.string.check_out_title;
                    rightStringId = R.string.check_out_done;

                    STRING_DESC_SELECTED_FORMAT = R.string.check_out_desc_selected_format;
                    STRING_SUBMITTED = R.string.check_out_submitted;
                    STRING_CONFIRM_TITLE = R.string.check_out_confirm_title;
                    STRING_CONFIRM_MESSAGE_FORMAT = R.string.check_out_confirm_message_format;
                    STRING_ALL_OK = R.string.check_out_desc_all;
                }

                curTitle = getString(titleStringId);
                mTitleActionBar = (TitleActionBar) findViewById(R.id.check_in_out_title_bar);
                mTitleActionBar.setTitleActionBar(1, null, R.drawable.ic_menu, curTitle, 0,
                        getString(rightStringId), 0);
                // Submitting starts disabled; it is enabled once a load or a click leaves at least
                // one id selected.
                mTitleActionBar.setRightButtonClickable(false);
                mTitleActionBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
                    @Override
                    public void onActionButtonClicked(final TitleActionBar.TitleButton clicked) {
                        // Left acts like the back key, so leaving with ticked students still asks
                        // first; right opens the submit confirmation.
                        switch (clicked) {
                        case LEFT:
                            onBackPressed();
                            break;
                        case RIGHT:
                            confirmSubmit();
                            break;
                        default:
                            break;
                        }
                    }
                });

                mTextDesc = (TextView) findViewById(R.id.check_in_out_desc);
                mTextDesc.setText(R.string.check_in_out_loading);

                mTextEmpty = (TextView) findViewById(R.id.check_in_out_empty);
                mGridView = (GridView) findViewById(R.id.check_in_out_grid_view);
                mAdapter = new GridViewAdapter();

                mGridView.setAdapter(mAdapter);
                // Toggles a row between CHECKED and UNCHECKED, keeping mSelectedIds, the row's
                // status and its cell icon in step.
                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
                            final long rowId) {
                        final StudentItem item = mAdapter.getItem(position);
                        // students already submitted can't be toggled
                        if (item.status == STATUS.CHECKED_OUT || item.status == STATUS.CHECKED_IN) {
                            return;
                        }

                        // Changes the icon on the visible cell directly instead of rebinding the
                        // whole grid.
                        final GridViewAdapter.Holder holder = (GridViewAdapter.Holder) view.getTag();
                        if (item.status == STATUS.CHECKED) {
                            mSelectedIds.remove(item.id);
                            holder.ivIconStatus.setImageResource(R.drawable.check_in_out_unchecked);
                            item.status = STATUS.UNCHECKED;
                        }
                        else if (item.status == STATUS.UNCHECKED) {
                            mSelectedIds.add(item.id);
                            holder.ivIconStatus.setImageResource(R.drawable.check_in_out_checked);
                            item.status = STATUS.CHECKED;
                        }
                        // Submitting stays off while the list came from local data, even with
                        // students ticked.
                        mTitleActionBar.setRightButtonClickable(!isLoadedFromLocal && mSelectedIds.size() != 0);

                        setTextDesc();
                    }
                });
            }
        }
    }

    /**
     * Reloading on every resume also covers the first start, since onCreate does no loading
     * itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(mListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        loadStudents();
    }

    @Override
    public void onPause() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // catch keeps onPause going so super.onPause still runs.
        try {
            this.unregisterReceiver(mListener);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Saves the mode, class id, both id lists and the rows as JSON strings under the keys at the
     * end of the class; empty lists are left out, and restore treats an absent key as empty.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.brinotro.xdddev.yuan.Type", mType);
        outState.putString("com.brinotro.xdddev.yuan.String", mClassId);
        // A list from local data, or one saved while a load runs, is fetched again when restored.
        outState.putBoolean(SAVED_BUNDLE_EXTRA_LOADED_FROM_LOCAL, isLoadedFromLocal || progressDialog != null);
        // The set is copied into an ArrayList because a Bundle stores string lists, not sets.
        if (mSelectedIds.size() > 0) {
            outState.putStringArrayList(SAVED_BUNDLE_EXTRA_SELECTED_ID_LIST, new ArrayList<String>(mSelectedIds));
        }
        if (mSubmittedIds.size() > 0) {
            outState.putStringArrayList(SAVED_BUNDLE_EXTRA_SUBMITTED_ID_LIST, mSubmittedIds);
        }

        // Taken so the list is not rebuilt by the background task while it is being written out.
        synchronized (LOCK) {
            if (mStudents.size() > 0) {
                final ArrayList<String> items = new ArrayList<String>();
                for (int i = 0, size = mStudents.size(); i < size; ++i) {
                    final StudentItem si = mStudents.get(i);
                    if (si == null) {
                        return;
                    }
                    items.add(si.toJSONString());
                }
                outState.putStringArrayList(SAVED_BUNDLE_EXTRA_STUDENT_LIST, items);
            }
        }
    }

    /**
     * Repeats the restore done in onCreate and replaces both id collections with new objects;
     * absent keys give empty collections.
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mType = savedInstanceState.getInt("com.brinotro.xdddev.yuan.Type", TYPE_CHECK_IN);
        mClassId = savedInstanceState.getString("com.brinotro.xdddev.yuan.String");
        isLoadedFromLocal = savedInstanceState.getBoolean(SAVED_BUNDLE_EXTRA_LOADED_FROM_LOCAL);
        mSubmittedIds = savedInstanceState.getStringArrayList(SAVED_BUNDLE_EXTRA_SUBMITTED_ID_LIST);
        if (mSubmittedIds == null) {
            mSubmittedIds = new ArrayList<String>();
        }

        final List<String> saved = savedInstanceState.getStringArrayList(SAVED_BUNDLE_EXTRA_SELECTED_ID_LIST);
        if (saved != null) {
            mSelectedIds = new HashSet<String>(saved);
        }
        else {
            mSelectedIds = new HashSet<String>();
        }
        final ArrayList<String> items = savedInstanceState.getStringArrayList(SAVED_BUNDLE_EXTRA_STUDENT_LIST);
        synchronized (LOCK) {
            if (items != null && items.size() > 0) {
                mStudents.clear();
                for (final String str : items) {
                    final StudentItem si = new StudentItem(str);
                    if (si.id != null && si.id.length() > 0) {
                        mStudents.add(si);
                    }
                }
            }
        }
    }

    /**
     * Builds the submit confirmation text from current counts. For example, 30 students with 5
     * ticked and 12 already submitted gives format arguments (class name, 30, 13, 5).
     */
    private SpannableString getConfirmationString() {
        synchronized (LOCK) {
            final int studentCount = mStudents.size();
            final int selectedCount = mSelectedIds.size();
            // Students neither ticked now nor submitted before, as in 30 - 5 - 12 = 13.
            final int notSubmitCount = studentCount - mSelectedIds.size() - mSubmittedIds.size();

            // The formatted string goes through EmotionManager.buildExpression to get the
            // spannable message shown in the dialog.
            return EmotionManager.buildExpression(getString(STRING_CONFIRM_MESSAGE_FORMAT, mClassName, studentCount,
                    notSubmitCount,
                    selectedCount), 28.0f);
        }
    }

    /**
     * Leaving with students ticked shows dialog 10, which asks before the selection is lost; with
     * none ticked the screen closes as usual.
     */
    @Override
    public void onBackPressed() {
        if (mSelectedIds.size() > 0) {
            showDialogEx(10);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Dialog 9 is the submit confirmation, whose confirm button calls submitResult; dialog 10 is
     * the leave confirmation, whose confirm button finishes the activity. Other ids go to the base
     * class.
     */
    @Override
    public Dialog onCreateDialog(final int id) {
        if (id == 9) {
            return new AlertDialog.Builder(this).setTitle(STRING_CONFIRM_TITLE)
                    .setMessage(getConfirmationString()).setPositiveButton(R.string.common_confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    submitResult();
                                    dialog.dismiss();

                                }
                            }).setNegativeButton(R.string.common_cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();

                                }
                            }).create();
        }
        else if (id == 10) {

            return new AlertDialog.Builder(this).setTitle(STRING_CONFIRM_TITLE)
                    .setMessage(getString(R.string.check_in_out_exit_confirm_format, mSelectedIds.size())).setPositiveButton(
                            R.string.check_in_out_i_will_leave, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    finish();
                                    dialog.dismiss();

                                }
                            }).setNegativeButton(R.string.check_in_out_stay_here,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();

                                }
                            }).create();
        }
        else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Android may reuse a dialog built by onCreateDialog, so the message is rebuilt here each time
     * it shows, keeping the counts in line with the current selection.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        if (id == 9) {
            final AlertDialog dlg = (AlertDialog) dialog;
            if (dlg != null) {
                dlg.setMessage(getConfirmationString());
            }
        }
        else if (id == 10) {
            final AlertDialog dlg = (AlertDialog) dialog;
            if (dlg != null) {
                dlg.setMessage(getString(R.string.check_in_out_exit_confirm_format, mSelectedIds.size()));
            }
        }
        else {
            super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Submitting goes through the confirmation dialog; submitResult only runs from its confirm
     * button.
     */
    private void confirmSubmit() {
        showDialogEx(9);
    }

    /**
     * Sends a copy of the ticked ids for the class with the check-in or check-out protocol, then
     * handles the result code. Nothing is sent with an empty selection.
     */
    private void submitResult() {
        if (mSelectedIds.size() == 0) {
            activityToast.show(R.string.check_in_out_no_student_selected, Toast.LENGTH_SHORT);
            return;
        }

        TaskUtil.executeProtocol((mType == TYPE_CHECK_IN ? DailyCheckProtocol.doCheckInProtocol(mClassId,
                new ArrayList<String>(mSelectedIds)) : DailyCheckProtocol.doCheckOutProtocol(mClassId,
                new ArrayList<String>(mSelectedIds))),
                new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(final int code, final XddException exception) {
                        // Success closes the screen, so the next visit loads fresh status lists.
                        if (code == 0) {
                            Toast.makeText(CheckInOutActivity.this, STRING_SUBMITTED, Toast.LENGTH_LONG).show();
                            finish();
                        }
                        else if (code == 400) {
                            activityToast.show(R.string.check_in_out_error_student_not_in_class, Toast.LENGTH_LONG);
                        }
                        else if (code == 403) {
                            Toast.makeText(CheckInOutActivity.this, R.string.check_in_out_error_not_charge_of,
                                    Toast.LENGTH_LONG).show();
                            finish();
                        }
                        else {
                            // Every other code goes to the shared handler in BaseActivity.
                            onException(code, exception, -1);
                        }
                    }
                });
    }

    /**
     * Sets the count line and shows either the grid or the empty text; with local data it does
     * nothing, so the failure text set in loadStudents stays.
     */
    private void setTextDesc() {
        if (isLoadedFromLocal) {
            return;
        }

        // No students shows only the empty view.
        if (mStudents.size() == 0) {
            mTextDesc.setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
            mTextEmpty.setVisibility(View.VISIBLE);
        }
        else if (mSubmittedIds.size() == mStudents.size()) {
            mTextDesc.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.VISIBLE);
            mTextEmpty.setVisibility(View.GONE);

            mTextDesc.setText(STRING_ALL_OK);
        }
        else {
            mTextDesc.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.VISIBLE);
            mTextEmpty.setVisibility(View.GONE);

            // For example, 30 students with 12 submitted and 5 ticked formats as (18, 5), rendered
            // as HTML.
            final int selected = mSelectedIds.size();
            final int attended = mSubmittedIds.size();
            final int notAttended = mStudents.size() - attended;

            mTextDesc.setText(Html.fromHtml(getString(STRING_DESC_SELECTED_FORMAT, notAttended, selected)));
        }
    }

    /**
     * Runs in the background: fetches the roster and the day's status lists, then rebuilds
     * mStudents and mSelectedIds from local DAO data. Any network failure sets isLoadedFromLocal
     * and skips the later fetches, leaving empty status lists.
     */
    private class LoadStudentTask extends AbstractTask {
        @Override
        public void execute() throws Exception {
            // The fetches run without LOCK, so the UI thread, which takes it to save or show the
            // list, never waits on the network.
            isLoadedFromLocal = false;
            // This fetch is expected to refresh the local student data that StudentDao and UserDao
            // read below.
            final StudentProtocol protocol = StudentProtocol.getFetchAllProtocol(mClassId);
            try {
                protocol.execute();
            }
            catch (final XddNetworkException e) {
                isLoadedFromLocal = true;
            }

            // The check-in list is fetched in both modes because check-out mode uses it to
            // preselect the students who came in.
            ArrayList<String> checkInIds;
            if (isLoadedFromLocal) {
                checkInIds = new ArrayList<String>();
            }
            else {
                final DailyCheckProtocol checkInProtocol = DailyCheckProtocol.getCheckInStatusProtocol(mClassId);
                try {
                    checkInProtocol.execute();
                    checkInIds = new ArrayList<String>(checkInProtocol.getUserIdResult());
                }
                catch (final XddNetworkException e) {
                    isLoadedFromLocal = true;
                    checkInIds = new ArrayList<String>();
                }
            }

            // In check-in mode the submitted list is the same list object as checkInIds.
            if (mType == TYPE_CHECK_IN) {
                mSubmittedIds = checkInIds;
            }
            else {
                if (isLoadedFromLocal) {
                    mSubmittedIds = new ArrayList<String>();

                }
                else {
                    final DailyCheckProtocol dcProtocol = DailyCheckProtocol.getCheckOutStatusProtocol(mClassId);
                    try {
                        dcProtocol.execute();
                        mSubmittedIds = new ArrayList<String>(dcProtocol.getUserIdResult());

                    }
                    catch (final XddNetworkException e) {
                        isLoadedFromLocal = true;
                        mSubmittedIds = new ArrayList<String>();
                    }
                }
            }

            // Rebuilds the rows and the selection from scratch under LOCK, so a reader under LOCK
            // never sees a half-built list.
            synchronized (LOCK) {
                mStudents.clear();
                mSelectedIds.clear();

                // An empty submitted list means nothing was sent for this mode yet, so defaults
                // are preselected; a network fallback also lands here with empty lists.
                final boolean isFirstTime = mSubmittedIds.size() == 0;
                final List<String> stuIds = new ArrayList<String>();

                // Rows follow the DAO's sorted order; each row takes its icon and full name from
                // the matching User.
                final List<Student> students = StudentDao.getStudentByClassIdSorted(mClassId);
                for (final Student student : students) {
                    final User user = UserDao.getUserByID(student.userId);
                    final StudentItem item = new StudentItem();
                    stuIds.add(student.userId);

                    item.id = student.userId;
                    item.icon = user.icon;
                    item.name = user.getFullName();

                    // First time: check-in online ticks everyone, check-in offline ticks no one,
                    // and check-out ticks those in the check-in list. Later: already submitted
                    // students are locked as CHECKED_IN or CHECKED_OUT, and in check-out mode the
                    // rest who checked in are ticked.
                    if (isFirstTime) {
                        if (mType == TYPE_CHECK_IN) {
                            if (isLoadedFromLocal) {
                                item.status = STATUS.UNCHECKED;
                            }
                            else {
                                item.status = STATUS.CHECKED;
                                mSelectedIds.add(student.userId);
                            }
                        }
                        else {
                            if (checkInIds.contains(item.id)) {
                                item.status = STATUS.CHECKED;
                                mSelectedIds.add(student.userId);
                            }
                            else {
                                item.status = STATUS.UNCHECKED;
                            }
                        }
                    }
                    else {
                        if (mType == TYPE_CHECK_IN) {
                            if (mSubmittedIds.contains(item.id)) {
                                item.status = STATUS.CHECKED_IN;
                            }
                            else {
                                item.status = STATUS.UNCHECKED;
                            }
                        }
                        else {
                            if (mSubmittedIds.contains(item.id)) {
                                item.status = STATUS.CHECKED_OUT;
                            }
                            else {
                                if (checkInIds.contains(item.id)) {
                                    item.status = STATUS.CHECKED;
                                    mSelectedIds.add(student.userId);
                                }
                                else {
                                    item.status = STATUS.UNCHECKED;
                                }
                            }
                        }
                    }

                    mStudents.add(item);
                }

                // 删除错误Submitted id
                final List<String> toDelete = new ArrayList<String>();
                // Keeps only submitted ids that belong to this class's roster, so comparisons such
                // as submitted count equal to student count use the same population; a server list
                // of 3 ids with one unknown here ends with 2.
                for (final String id : mSubmittedIds) {
                    if (!stuIds.contains(id)) {
                        toDelete.add(id);
                    }
                }
                mSubmittedIds.removeAll(toDelete);
            }
        }
    }

    /**
     * Calls loadStudents when a connectivity broadcast says a connection exists, which refetches
     * only if the list is empty or came from local data.
     */
    private class NetworkStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (!noConnectivity) {
                    loadStudents();
                }
            }
        }
    }

    /**
     * Fetches in the background when there are no rows yet or the last load fell back to local
     * data; otherwise it rebinds the existing rows and refreshes the texts and submit button.
     */
    private void loadStudents() {
        if (mStudents.size() == 0 || isLoadedFromLocal) {
            // 获取后台数据
            final TaskUtil.TaskThread thread = TaskUtil.executeProtocol(new LoadStudentTask(),
                    new TaskUtil.ProtocolCompletion() {
                        @Override
                        public void onComplete(final int code, final XddException exception) {
                            // On success the adapter gets the new rows; with local data the
                            // selection is cleared and a failure text is shown, which also leaves
                            // submitting disabled.
                            if (code == 0) {
                                synchronized (LOCK) {

                                    if (isLoadedFromLocal) {
                                        mTextDesc.setText(R.string.check_in_out_failed_to_load_kids);
                                        mSelectedIds.clear();
                                    }
                                    else {
                                        setTextDesc();
                                    }
                                    mAdapter.setItems(mStudents);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                mTextDesc.setText(R.string.check_in_out_failed_to_load_kids);
                                onException(code, exception, -1);
                            }
                            // The submit button follows the selection after either outcome; after
                            // a local fallback the selection is empty, so it ends disabled.
                            if (mSelectedIds.size() > 0) {
                                mTitleActionBar.setRightButtonClickable(true);
                            }
                            else {
                                mTitleActionBar.setRightButtonClickable(false);
                            }

                            closeProgressBar();
                        }
                    });
            // The progress bar is tied to the task thread; its dialog being non-null is what
            // onSaveInstanceState treats as a load still running.
            startProgressBar(R.string.check_in_out_loading, thread);
        }
        else {
            // Rebinds under LOCK so the rows and counts come from one consistent state.
            synchronized (LOCK) {
                setTextDesc();
                if (mSelectedIds.size() > 0) {
                    mTitleActionBar.setRightButtonClickable(true);
                }
                else {
                    mTitleActionBar.setRightButtonClickable(false);
                }
                mAdapter.setItems(mStudents);
                mAdapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Bundle keys for onSaveInstanceState and both restore paths; changing one stops state saved
     * under the old key from being found.
     */
    private static final String SAVED_BUNDLE_EXTRA_STUDENT_LIST = "com.brinotro.xdddev.check_in_out_activity.student_list";
    private static final String SAVED_BUNDLE_EXTRA_SELECTED_ID_LIST = "com.brinotro.xdddev.check_in_out_activity.selected_ids";
    private static final String SAVED_BUNDLE_EXTRA_SUBMITTED_ID_LIST = "com.brinotro.xdddev.check_in_out_activity.submitted_ids";
    private static final String SAVED_BUNDLE_EXTRA_LOADED_FROM_LOCAL = "com.brinotro.xdddev.check_in_out_activity.loaded_from_local";
}
