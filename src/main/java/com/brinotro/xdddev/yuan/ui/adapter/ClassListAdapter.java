/*
 * Lists classes, each with a name and an icon. loadClasses turns each ClassEntity into a
 * ClassListItem, taking the icon from the user record whose id is the class's userId. getView
 * binds the name through EmotionManager and loads the icon as a thumbnail, falling back to a
 * default drawable. ClassListItem can also be built from a User, and that path fails with an
 * XddException unless the user stands for a class with a stored class record.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.ClassDao;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.ui.activity.ClassListActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

public class ClassListAdapter extends BaseAdapter {

	public class ClassListItem {
		public String name;
		public String id;
		public String userId;
		public String icon;
		/**
		 * The icon comes from the class's own user. If UserDao has no such user, the icon is left
		 * as an empty string.
		 */
		public ClassListItem(ClassEntity cls) {
			this.id = cls.id;
			this.name = cls.name;
			this.userId = cls.userId;
			User u = UserDao.getUserByID(cls.userId);
			if (u != null) {
				this.icon = u.icon;
			} else {
				icon = "";
			}
		}
		/**
		 * Throws XddException with code 20000 in two cases: the user is not a class user, or no
		 * ClassEntity is stored under its id. Callers must catch this.
		 */
		public ClassListItem(User u) {
			// only users of type 2 with org type 3 represent a class
			if (u.type == 2 && 
					u.orgType == 3) {
				this.icon = u.icon;
				this.name = u.getFullName();
				this.userId = u.id;
				ClassEntity cls = ClassDao.getClassByUserId(u.id);
				if (cls == null){
					throw new XddException(20000, "Class not found, check data integrity, User id is " + u.id);
				}
				this.id = cls.id;
			} else {
				throw new XddException(20000, "Not a class user.");
			}
		}
	}
	
	private List<ClassListItem> classes;
	private static LayoutInflater mLayoutInflater = LayoutInflater.from(XddApp.context);
	private ClassListActivity mActivity;

	public ClassListAdapter(ClassListActivity activity) {
		this.mActivity = activity;
		classes = new ArrayList<ClassListAdapter.ClassListItem>();
	}
	/**
	 * Replaces all rows and returns the new row count, without notifying the list. clsLst must not
	 * be null, since the for-each loop would throw. Each entry costs one UserDao lookup for its
	 * icon.
	 */
	public int loadClasses(List<ClassEntity> clsLst) {
		classes.clear();
		for(ClassEntity c : clsLst){
			classes.add(new ClassListItem(c));
		}

		return classes.size();
	}
	
	@Override
	public int getCount() {
		return classes.size();
	}

	@Override
	public ClassListItem getItem(int position) {
		return classes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Recycled rows reuse the Holder kept in the view's tag. Only the name and icon are rebound,
	 * so every row field must be set here on each call.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		View view = convertView;
		if(view==null){
			view = mLayoutInflater.inflate(R.layout.class_list_item, null);
			holder = new Holder();
			holder.clsIcon = (ImageView) view.findViewById(R.id.class_item_icon);
			holder.clsName = (TextView) view.findViewById(R.id.class_item_name);
			view.setTag(holder);
		}else{
			holder = (Holder)view.getTag();
		}
		ClassListItem item = this.getItem(position);
		EmotionManager.dealContent(holder.clsName, item.name);
		ImageLoader.load(DownloadedImageManager.getInstance(),item.icon, 
				ImageProtocol.Shrink.THUMBNAIL, holder.clsIcon, mActivity, R.drawable.user_icon_default);
				
		return view;
	}
	
	private class Holder{
		public ImageView clsIcon;
		public TextView clsName;
	}

}
