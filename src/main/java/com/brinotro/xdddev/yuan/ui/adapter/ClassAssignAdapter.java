/*
 * Backs a checkable single-column list whose rows come from one of four loaders (classes, schools
 * or role types), and tracks the chosen row ids in selectedIds. Each loader only replaces items,
 * so refreshing the list is left to the caller. getView checks a row's box when its id is in
 * selectedIds. itemClicked, called by the activity with a row view, toggles that row's selection:
 * it keeps single choice for rows whose multiple flag is false and caps other selections at
 * MAX_COUNT. The activity's right button is enabled only while at least one id is selected.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.ui.activity.ClassAssignActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

public class ClassAssignAdapter extends BaseAdapter {
    /**
     * Upper bound on selected ids for multi-select rows. It is checked with == just before an add,
     * and it is not final, so it can be changed at runtime.
     */
    public static int MAX_COUNT = 100;
    private class Holder {
        private TextView name;
        private CheckBox checkBox;
    }
    
    /**
     * One list row. Its id is the value stored in selectedIds, and a false multiple flag makes
     * selecting this row replace every other selection.
     */
    public class ClassItem {
        public String displayName;
        public String id;
        public boolean multiple;
    }
    
    private List<ClassItem> items = new ArrayList<ClassItem>();
    /**
     * Built once from the application context when the class loads, and shared by every adapter
     * instance.
     */
    private static LayoutInflater mLayoutInflater = LayoutInflater.from(XddApp.context);
    private ClassAssignActivity mActivity;
    private ArrayList<String> selectedIds = new ArrayList<String>();
    /**
     * A selected id that is dropped whenever a multi-select row is added, so it never stays
     * selected next to individual picks made through itemClicked.
     */
    public static final String ITEM_ID_ALL_SCHOOL = "item_id_all_in_school";
    
    /**
     * selectedIds is still empty here, so the right button always starts disabled.
     */
    public ClassAssignAdapter(ClassAssignActivity activity) {
        this.mActivity = activity;
        mActivity.setRightButtonState(selectedIds.size() > 0);
    }
    
    /**
     * Null or empty input clears the selection. The rows are not redrawn, so checkboxes that are
     * already bound keep their old state until the next getView.
     */
    public void setSelectedIds(List<String> currentSelectedIds) {
        this.selectedIds.clear();
        if (currentSelectedIds != null && currentSelectedIds.size() > 0) {
            this.selectedIds.addAll(currentSelectedIds);
        }
        mActivity.setRightButtonState(selectedIds.size() > 0);
    }
    
    /**
     * Uses each class's userId as the row id, unlike the two-argument overload, which uses the
     * class id. Every row is multi-select.
     */
    public void loadClasses(List<ClassEntity> classes) {
        this.items.clear();
        if (classes != null) {
            for (ClassEntity c : classes) {
                ClassItem item = new ClassItem();
                item.displayName = c.name;
                item.id = c.userId;
                item.multiple = true;
                this.items.add(item);
            }
        }
    }
    
    public void loadClasses(List<ClassEntity> classes, boolean multiple) {
        this.items.clear();
        if (classes != null) {
            for (ClassEntity c : classes) {
                ClassItem item = new ClassItem();
                item.displayName = c.name;
                item.id = c.id;
                item.multiple = multiple;
                this.items.add(item);
            }
        }
    }
    
    /**
     * Skips the excluded school and keeps all the others as single-select rows. For example, with
     * schools A, B and C and schoolId "B", the rows are A and C. With a null schoolId, the current
     * profile's school is the one skipped.
     */
    public void loadSchools(List<School> schools, String schoolId) {
        this.items.clear();
        if (schools != null) {
            for (School c : schools) {
                if ((null != schoolId && !c.id.equals(schoolId))
                        || (null == schoolId && !c.id.equals(ProfileDao
                                .getCurrent().getCurrentSchoolId()))) {
                    ClassItem item = new ClassItem();
                    item.displayName = c.name;
                    item.id = c.id;
                    item.multiple = false;
                    this.items.add(item);
                }

            }
        }
    }
    /**
     * The row's position, not its text, picks the id: indexes 0 to 4 take the five User.getWho
     * values in order. From the sixth entry on, the builder stays empty, so those rows get an
     * empty id.
     */
    public void loadRoleType(List<String> roleType) {
        this.items.clear();
        if (roleType != null) {
            for (int i = 0; i < roleType.size(); i++) {
                String type = roleType.get(i);
                ClassItem item = new ClassItem();
                item.displayName = type;
                StringBuilder builder = new StringBuilder();
                if (i == 0) {
                    builder.append(User.getWhoMaster());
                } else if (i == 1) {
                    builder.append(User.getWhoAdmin());
                } else if (i == 2) {
                    builder.append(User.getWhoFormMaster());
                } else if (i== 3) {
                	builder.append(User.getWhoDoctor());
                } else if (i== 4) {
                	builder.append(User.getWhoTeacher());
                }
                item.id = builder.toString();
                item.multiple = false;
                this.items.add(item);
            }
        }
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ClassItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * The check state is recomputed from selectedIds on every bind, because a recycled row would
     * otherwise keep the previous row's state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
        	convertView = mLayoutInflater.inflate(R.layout.survey_choose_class_item, null);
        	holder = new Holder();
        	holder.name = (TextView) convertView.findViewById(R.id.item_name);
        	holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_check_button);
        	convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ClassItem item = items.get(position);
        EmotionManager.dealContent(holder.name, item.displayName);
        holder.checkBox.setChecked(selectedIds.contains(item.id));
        return convertView;
    }
    
    /**
     * v must be a row made by getView, since its tag is read as a Holder. For example, clicking an
     * unchecked single-select row makes the selection exactly that id and redraws every row so the
     * others uncheck. Clicking an unchecked multi-select row with 100 ids already selected only
     * shows the limit toast.
     */
    public void itemClicked(View v, int postion) {
        ClassItem item = items.get(postion);
        Holder holder = (Holder) v.getTag();
        // The choice follows the box's displayed state, which getView keeps equal to membership in
        // selectedIds.
        if (holder.checkBox.isChecked()) {
            holder.checkBox.setChecked(false);
            // remove(Object) deletes only the first matching entry.
            selectedIds.remove(item.id);
        } else {
            if (!item.multiple) {
                selectedIds.clear();
                selectedIds.add(item.id);
                this.notifyDataSetChanged();
            } else {
             if (selectedIds.size() == MAX_COUNT) {
                 mActivity.activityToast.show(R.string.user_count_reach_limit, 1);
                 // Returning here skips the button update, which is fine because the selection did
                 // not change.
                 return;
             }
                selectedIds.add(item.id);
                // If the all-school id was removed, its row must uncheck as well, so the whole
                // list is redrawn instead of just ticking this box.
                if (!selectedIds.remove(ITEM_ID_ALL_SCHOOL)) {
                    holder.checkBox.setChecked(true);
                } else {
                    this.notifyDataSetChanged();
                }
            }
        }
        mActivity.setRightButtonState(selectedIds.size() > 0);
    }
    
    /**
     * Returns the live list itself. Changes made by a caller alter the selection without updating
     * the right button.
     */
    public ArrayList<String> getSelectedIds() {
        return selectedIds;
    }
}
