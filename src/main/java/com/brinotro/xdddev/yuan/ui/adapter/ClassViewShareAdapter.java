/*
 * Feeds an expandable list whose groups are classes and whose children are student items, stored
 * per group id in mGroupMap. setClassesGroup must run first: it resets both structures and gives
 * each group its own copy of a one-element list holding a placeholder child whose id is null.
 * setChildren then replaces a group's children, and it puts the placeholder back when given none.
 * A placeholder child shows a progress bar while ClassViewShareActivity.mLoadingStudent is true,
 * and a "no students" label otherwise. getChildrenCount counts the placeholder, while
 * getRealChildrenCount reports zero for it.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.activity.ClassViewShareActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.widget.LabelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassViewShareAdapter extends BaseExpandableListAdapter {
	private static final String CLASSIFY_GROUP_ID_PREFIX = "classify_group_id_";

	public static class ContactClassesGroup {
		public ContactClassesGroup(String id, CharSequence label) {
			this.id = id;
			this.label = label;
		}

		public String id;
		public CharSequence label;
	}

	public static class ContactStudentItem {
		public ContactStudentItem(String id, String groupId,
				CharSequence label, String icon) {
			super();
			this.id = id;
			this.groupId = groupId;
			this.label = label;
			this.icon = icon;
		}

		public String id;
		public String groupId;
		public CharSequence label;
		public String icon;

		/**
		 * A null id is what marks the placeholder child. Real items must therefore carry a
		 * non-null id.
		 */
		public boolean isDummyItem() {
			return (id == null);
		}
	}
	private List<ContactClassesGroup> mGroup = new ArrayList<ContactClassesGroup>();
	private HashMap<String, List<ContactStudentItem>> mGroupMap = new HashMap<String, List<ContactStudentItem>>();
	/**
	 * One shared placeholder instance, so every group's placeholder is the same object.
	 */
	private static final ClassViewShareAdapter.ContactStudentItem PLACEHOLDER_ITEM = new ClassViewShareAdapter.ContactStudentItem(
			null, null, null, null);
	/**
	 * Template list. Each group receives a new ArrayList copy of it, so clearing one group's
	 * children never empties the template or another group's children.
	 */
	private final static List<ContactStudentItem> dummyList = new ArrayList<ContactStudentItem>();
	static {
		dummyList.add(PLACEHOLDER_ITEM);
	}
	private BaseActivity ctxActivity;
	private LayoutInflater layoutInflater;

	public ClassViewShareAdapter(BaseActivity ctxActivity) {
		this.ctxActivity = ctxActivity;
		this.layoutInflater = LayoutInflater.from(ctxActivity);
	}

	/**
	 * Groups keep their given order. Two groups with the same id end up sharing one child list,
	 * because the second put replaces the first. The list is not notified here.
	 */
	public void setClassesGroup(List<ContactClassesGroup> newGroup) {
		mGroup.clear();
		mGroupMap.clear();
		for (ContactClassesGroup contactClassesGroup : newGroup) {
			mGroup.add(contactClassesGroup);
			mGroupMap.put(contactClassesGroup.id, new ArrayList<ClassViewShareAdapter.ContactStudentItem>(dummyList));
		}
	}
	
	/**
	 * Copies the item references into the group's existing list. An unknown groupId throws
	 * IllegalArgumentException, and null items would fail in addAll.
	 */
	public void setChildren(String groupId, List<ContactStudentItem> items) {
		if (!mGroupMap.containsKey(groupId)) {
			throw new IllegalArgumentException("Please add a group with the id " + groupId + " first!");
		}
		List<ContactStudentItem> mChildren = mGroupMap.get(groupId);
		assert mChildren != null;
		mChildren.clear();
		mChildren.addAll(items);
		if (mChildren.size() == 0) {
			// Keeps at least one child, so an expanded empty group still shows a loading or "no
			// students" row.
			mChildren.addAll(new ArrayList<ContactStudentItem>(dummyList));
		}
	}
	
	@Override
	public int getGroupCount() {
		return mGroup.size();
	}

	/**
	 * Counts the placeholder, so any group set up by setClassesGroup reports at least one child.
	 * An out-of-range position throws from getGroup, not from the null check.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		ContactClassesGroup groupItem = getGroup(groupPosition);
		if (groupItem != null) {
			List<ContactStudentItem> childItems = mGroupMap.get(groupItem.id);
			if (childItems == null) {
				childItems = new ArrayList<ContactStudentItem>();
			}
			count = childItems.size();
		}
		return count;
	}

	@Override
	public ContactClassesGroup getGroup(int groupPosition) {
		return mGroup.get(groupPosition);
	}

	@Override
	public ContactStudentItem getChild(int groupPosition, int childPosition) {
		ContactStudentItem result = null;
		List<ContactStudentItem> childItems = null;
		ContactClassesGroup groupItem = getGroup(groupPosition);
		if (groupItem != null) {
			childItems = mGroupMap.get(groupItem.id);
			if (childItems != null) {
				result = childItems.get(childPosition);
			}
		}
		return result;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * For example, group 2, child 7 gives 207. Because hasStableIds returns false, the list does
	 * not treat these ids as stable across data changes.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition * 100 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * A recycled view whose tag is not a GroupHolder is thrown away and inflated again.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		GroupHolder holder = null;
		if (convertView != null) {
			Object tag = convertView.getTag();
			if (!(tag instanceof GroupHolder)) {
				convertView = null;
			} else {
				holder = (GroupHolder) tag;
			}
		}
		if (convertView == null) {
			convertView = layoutInflater
					.inflate(R.layout.contacts_header_item, parent, false);
			holder = new GroupHolder();
			holder.unExpandableLabel = (TextView) convertView
					.findViewById(R.id.contact_header_unexpandable_label);
			holder.groupContainer = (ViewGroup) convertView.findViewById(R.id.contact_header_expandable);
			holder.groupLabel = (TextView) convertView
					.findViewById(R.id.contact_header_expandable_label);
			holder.groupIndicator = (ImageView) convertView
					.findViewById(R.id.contact_header_expandable_indicator);
			convertView.setTag(holder);
		}

		ContactClassesGroup group = getGroup(groupPosition);

		// Always shows the expandable header form; the unexpandable label is hidden on every bind.
		holder.unExpandableLabel.setVisibility(View.GONE);
		holder.groupContainer.setVisibility(View.VISIBLE);

		EmotionManager.dealContent(holder.groupLabel, group.label);
		// The arrow is reset first because a recycled header may still hold the rotated bitmap
		// from an expanded group.
		holder.groupIndicator.setImageResource(R.drawable.common_arrow_light);
		if(isExpanded) {
			// rotate the arrow to point down for an expanded group
			Drawable drawable = ctxActivity.getResources().getDrawable(R.drawable.common_arrow_light);
            // Assumes the arrow drawable is a BitmapDrawable. A new rotated bitmap is built on
            // every bind of an expanded group.
            Bitmap bitmap =((BitmapDrawable)drawable).getBitmap();
            Matrix matrix = new Matrix();
			matrix.postRotate(90);
			Bitmap res = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,true);
			holder.groupIndicator.setImageBitmap(res);
		}
		return convertView;
	}

	/**
	 * For example, a list holding only the placeholder gives 0, and a list holding one real
	 * student gives 1.
	 */
	public int getRealChildrenCount(int groupPosition) {
		int count = 0;
		ContactClassesGroup group = getGroup(groupPosition);
		if (group != null) {
			List<ContactStudentItem> items = mGroupMap.get(group.id);
			count = items == null ? 0 : items.size();
			if (count == 1) {
				ContactStudentItem childItem = items.get(0);
				if (childItem.isDummyItem()) {
					count = 0;
				}
			}
		}
		return count;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		StudentHolder holder = null;
		if (convertView != null) {
			Object tag = convertView.getTag();
			if (!(tag instanceof StudentHolder)) {
				convertView = null;
			} else {
				holder = (StudentHolder) tag;
			}
		}
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.classification_list_item_layout, parent,
					false);
			holder = new StudentHolder();
			holder.labelView = (LabelView) convertView
					.findViewById(R.id.class_item_view);
			holder.progressBar = convertView
					.findViewById(R.id.student_item_progressbar);
			
			convertView.setTag(holder);
		}
		
		ContactStudentItem item = getChild(groupPosition, childPosition);
		// A real item shows its label and icon. A placeholder shows either the progress bar or the
		// "no students" text, depending on the activity's loading flag.
		if (!item.isDummyItem()) {
			holder.labelView.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.GONE);
			holder.labelView.setText(EmotionManager.buildExpression(item.label,
					21.0F));
			holder.labelView.setDividerVisible(true);
			holder.labelView.setItemArrowVisibility(false);
			ImageView imageView = holder.labelView.getImageView();
			// Gender is read straight from the looked-up user, so every real child id must exist
			// in UserDao.
			User user = UserDao.getUserByID(item.id);
			ImageLoader.loadUserIcon(imageView, ctxActivity, item.icon, user.gender);
		} else if(ClassViewShareActivity.mLoadingStudent){
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.labelView.setVisibility(View.GONE);
		} else{
			holder.progressBar.setVisibility(View.GONE);
			holder.labelView.setVisibility(View.VISIBLE);
			// Clears any avatar left over from a recycled student row.
			holder.labelView.setIcon(null);
			holder.labelView.setText(ctxActivity.getString(R.string.classification_no_students));
			holder.labelView.setDividerVisible(false);
			holder.labelView.setItemArrowVisibility(false);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private class GroupHolder {
		ViewGroup groupContainer;
		TextView groupLabel;
		ImageView groupIndicator;
		TextView unExpandableLabel;
	}

	private class StudentHolder {
		LabelView labelView;
		View progressBar;
	}
}
