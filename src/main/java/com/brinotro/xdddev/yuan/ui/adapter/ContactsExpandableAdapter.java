/*
 * Feeds an expandable contacts list from two structures: groups in display order, and a map from
 * group id to that group's child list. Each child list starts as a copy holding one shared
 * placeholder item with a null id. An expanded group therefore shows a loading or empty row until
 * setChildren fills it, and setChildren puts the placeholder back when given nothing. Groups whose
 * id carries the classify prefix are not expandable: they report no children and draw as a plain
 * label. Class-type child rows get call and message buttons that open a two-row dialog and call
 * back into the activity.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.protocol.ImageProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.fragment.ContactsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Ids starting with this prefix mark a group as a non-expandable label, as
     * ContactGroup.isExpandable checks.
     */
    private static final String CLASSIFY_GROUP_ID_PREFIX = "classify_group_id_";

    private List<ContactGroup> mGroups;
    private HashMap<String, List<ContactItem>> mGroupMap;
    private BaseActivity ctxActivity;
    /**
     * Single-entry list used as the template for each group's children. It is only ever copied, so
     * adding children to one group touches neither it nor other groups, while the PLACEHOLDER_ITEM
     * instance inside is shared by all copies.
     */
    private static final List<ContactItem> dummyList;
    private static final ContactItem PLACEHOLDER_ITEM;
    static{
        PLACEHOLDER_ITEM = new ContactItem(null, null, null, null);
        dummyList = new ArrayList<ContactItem>();
        dummyList.add(PLACEHOLDER_ITEM);
    }

    public ContactsExpandableAdapter(BaseActivity activity){
        mGroups = new ArrayList<ContactGroup>();
        mGroupMap = new HashMap<String, List<ContactItem>>();
        ctxActivity = activity;
        layoutInflater = LayoutInflater.from(activity);
    }

    /**
     * Replaces all groups, and each one gets a fresh child list holding only the placeholder,
     * which drops any children set before. If two groups share an id, both stay in mGroups but
     * share the one list stored last.
     */
    public void setGroups(List<ContactGroup> groups){
        mGroups.clear();
        mGroupMap.clear();
        for(ContactGroup cg : groups){
            mGroups.add(cg);
            mGroupMap.put(cg.id, new ArrayList<ContactItem>(dummyList));
        }
    }

    /**
     * Appends a group unless one with the same id is already present. In that case the call does
     * nothing and the existing children are kept.
     */
    public void addGroup(ContactGroup group){
        if(!mGroupMap.containsKey(group.id)){
            mGroups.add(group);
            mGroupMap.put(group.id, new ArrayList<ContactItem>(dummyList));
        }
    }

    /**
     * Throws unless the group was added first through setGroups or addGroup. The stored list is
     * refilled in place, so the placeholder goes away when items arrive and comes back when items
     * is empty. Example: an empty items list leaves [PLACEHOLDER], so getChildrenCount gives 1 and
     * getRealChildrenCount gives 0.
     */
    public void setChildren(String groupId, List<ContactItem> items){
        if(!mGroupMap.containsKey(groupId)){
            throw new IllegalArgumentException("Please add a group with the id " + groupId + " first!");
        }
        List<ContactItem> list = mGroupMap.get(groupId);
        assert(list != null);
        list.clear();
        list.addAll(items);
        if(list.size() == 0){
        	list.addAll(new ArrayList<ContactItem>(dummyList));
        }
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ContactGroup group = getGroup(groupPosition);
        int len = 0;
        if(group != null && group.isExpandable()){
            List<ContactItem> l = mGroupMap.get(group.id);
            if(l != null){
                len = l.size();
            }
        }
        return len;
    }

    /**
     * Same count with the placeholder left out: a list holding just one dummy item counts as 0.
     */
    public int getRealChildrenCount(int groupPosition){
        ContactGroup group = getGroup(groupPosition);
        int len = 0;
        if(group != null && group.isExpandable()){
            List<ContactItem> l = mGroupMap.get(group.id);
            len = l == null ? 0 : l.size();
            if(len == 1){
                ContactItem firstItem = l.get(0);
                if(firstItem.isDummyItem()){
                    len = 0;
                }
            }
        }
        return len;
    }

    @Override
    public ContactGroup getGroup(int groupPosition) {
        // Throws for a position outside the group list rather than returning null.
        return mGroups.get(groupPosition);
    }

    @Override
    public ContactItem getChild(int groupPosition, int childPosition) {
        ContactGroup group = getGroup(groupPosition);
        ContactItem item = null;
        if(group != null && group.isExpandable()){
            List<ContactItem> l = mGroupMap.get(group.id);
            if(l != null){
                item = l.get(childPosition);
            }
        }
        return item;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Example: group 2, child 5 gives 205. Ids stay distinct across groups only while child
        // positions stay below 100.
        return groupPosition * 100 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {

        // A recycled view is reused only if its tag is a GroupHolder. Anything else is discarded
        // and a new header row is inflated.
        View itemView = convertView;
        GroupHolder holder = null;
        if(itemView != null){
            Object o = itemView.getTag();
            if(o instanceof ContactsExpandableAdapter.GroupHolder){
                holder = (ContactsExpandableAdapter.GroupHolder)o;
            }else{
                itemView = null;
            }
        }

        if(itemView == null){
            itemView = layoutInflater.inflate(R.layout.contacts_header_item, parent, false);
            holder = new GroupHolder();
            holder.unExpandableLabel = (TextView)itemView.findViewById(R.id.contact_header_unexpandable_label);
            holder.groupContainer = (ViewGroup)itemView.findViewById(R.id.contact_header_expandable);
            holder.groupLabel = (TextView)itemView.findViewById(R.id.contact_header_expandable_label);
            holder.groupIndicator = (ImageView)itemView.findViewById(R.id.contact_header_expandable_indicator);
            holder.dividerTop = (View)itemView.findViewById(R.id.contact_header_divider_top);
            holder.dividerBottom = (View)itemView.findViewById(R.id.contact_header_divider_bottom);
            itemView.setTag(holder);
        }

        ContactGroup c = getGroup(groupPosition);
        if(c.isExpandable()){
            // The top divider shows only between two consecutive expandable groups, so the first
            // group never gets one.
            boolean hasLatest = false;
            if(groupPosition > 0){
                ContactGroup last = getGroup(groupPosition - 1);
                hasLatest = last != null && last.isExpandable();
            }
            holder.dividerTop.setVisibility(hasLatest ? View.VISIBLE: View.GONE);
            holder.dividerBottom.setVisibility(isExpanded? View.VISIBLE : View.GONE);
            holder.unExpandableLabel.setVisibility(View.GONE);
            holder.groupContainer.setVisibility(View.VISIBLE);
            EmotionManager.dealContent(holder.groupLabel, c.label);
            // The plain arrow is set on every bind so that a recycled header that was expanded
            // before does not keep the rotated image.
            holder.groupIndicator.setImageResource(R.drawable.common_arrow_light);
            if(isExpanded){
                // Rotate the arrow to point downwards for an expanded group
                Drawable arrow = ctxActivity.getResources().getDrawable(R.drawable.common_arrow_light);
                // The cast requires the arrow resource to be a bitmap drawable. Each bind of an
                // expanded header creates a new rotated bitmap.
                Bitmap arrowBitmap = ((BitmapDrawable)arrow).getBitmap();
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap resizeBmp = Bitmap.createBitmap(arrowBitmap, 0, 0,
                        arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, true);
                holder.groupIndicator.setImageBitmap(resizeBmp);
            }
       }else{
           // Non-expandable groups show only a plain label, set without EmotionManager processing.
           holder.dividerTop.setVisibility(View.GONE);
           holder.dividerBottom.setVisibility(View.GONE);
           holder.unExpandableLabel.setVisibility(View.VISIBLE);
           holder.groupContainer.setVisibility(View.GONE);
           holder.unExpandableLabel.setText(c.label);
       }
       return itemView;
    }

    /**
     * Created once from the activity in the constructor and used for both row types.
     */
    private LayoutInflater layoutInflater;
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        View itemView = convertView;
        ChildHolder holder = null;
        // Same reuse rule as for headers: only a view tagged with a ChildHolder is kept.
        if(itemView != null){
            Object o = itemView.getTag();
            if(o instanceof ContactsExpandableAdapter.ChildHolder){
                holder = (ContactsExpandableAdapter.ChildHolder)o;
            }else{
                itemView = null;
            }
        }

        if(itemView == null){
            itemView = layoutInflater.inflate(R.layout.contacts_item, parent, false);
            holder = new ChildHolder();
            holder.contactContainer = (ViewGroup)itemView.findViewById(R.id.contact_item_container);
            holder.contactName = (TextView)itemView.findViewById(R.id.contact_item_name);
            holder.contactIcon = (ImageView)itemView.findViewById(R.id.contact_item_icon);
            holder.progressBar = (View)itemView.findViewById(R.id.contact_item_progressbar);
            holder.mEmptyText = (View)itemView.findViewById(R.id.contact_item_empty_text);
            holder.dividerBottom = (View)itemView.findViewById(R.id.contact_divider_bottom);
            holder.contactMessage = (ImageView)itemView.findViewById(R.id.message_btn);
            holder.contactPhone = (ImageView)itemView.findViewById(R.id.phone_btn);
            itemView.setTag(holder);
        }

        ContactItem c = getChild(groupPosition, childPosition);
        ContactGroup g = getGroup(groupPosition);
        // The last child row of a group gets no bottom divider.
        holder.dividerBottom.setVisibility(isLastChild? View.GONE : View.VISIBLE);
        if(!c.isDummyItem()){
        	// Call and message buttons appear only in class-type groups. With a non-empty
        	// extMobile they are blue and clickable. Otherwise they are gray and their listeners
        	// are cleared, because a recycled row may still carry listeners for an earlier
        	// contact.
        	if(g.type == ContactGroup.TYPE_CLASS){
       			holder.contactMessage.setVisibility(View.VISIBLE);
       			holder.contactPhone.setVisibility(View.VISIBLE);
        		if(parentHasBindMobile(c.extMobile)){
        			holder.contactMessage.setBackgroundResource(R.drawable.common_message_button_blue);
        			holder.contactPhone.setBackgroundResource(R.drawable.common_phone_button_blue);
        			holder.contactMessage.setOnClickListener(new MessageOnClickListener(groupPosition, childPosition));
        			holder.contactPhone.setOnClickListener(new PhoneOnClickListener(groupPosition, childPosition));
        		} else {
        			holder.contactMessage.setBackgroundResource(R.drawable.common_message_button_gray);
        			holder.contactPhone.setBackgroundResource(R.drawable.common_phone_button_gray);
        			holder.contactMessage.setOnClickListener(null);
        			holder.contactPhone.setOnClickListener(null);
        		}
         	} else {
     			holder.contactMessage.setVisibility(View.GONE);
     			holder.contactPhone.setVisibility(View.GONE);
        	}
            holder.progressBar.setVisibility(View.GONE);
            holder.mEmptyText.setVisibility(View.GONE);
            holder.contactContainer.setVisibility(View.VISIBLE);

            ImageLoader.load(DownloadedImageManager.getInstance(), c.icon, ImageProtocol.Shrink.THUMBNAIL, holder.contactIcon, ctxActivity, R.drawable.user_icon_default);
            EmotionManager.dealContent(holder.contactName, c.label);
        }else{
            // Placeholder row: the static loading flag on ContactsFragment chooses the progress
            // bar over the empty text.
            if(ContactsFragment.isLoadingContacts){
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.mEmptyText.setVisibility(View.GONE);
            }else{
                holder.progressBar.setVisibility(View.GONE);
                holder.mEmptyText.setVisibility(View.VISIBLE);
            }
            holder.contactContainer.setVisibility(View.GONE);
        }
    	return itemView;
    }

	/**
	 * True when extMobile is non-null and non-empty.
	 */
	public boolean parentHasBindMobile(String extMobile) {
		return mobileExists(extMobile);
	}
	
	private static boolean mobileExists(String mobile){
		return mobile != null && mobile.length() > 0;
	}
	
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class GroupHolder{
        TextView unExpandableLabel;
        ViewGroup groupContainer;
        TextView groupLabel;
        ImageView groupIndicator;
        View dividerTop;
        View dividerBottom;
    }

    private class ChildHolder{
        ViewGroup contactContainer;
        TextView contactName;
        ImageView contactIcon;
        View progressBar;
        View mEmptyText;
        View dividerBottom;
        ImageView contactPhone;
        ImageView contactMessage;
    }

    /**
     * A contact row. Items with a null id count as placeholders, and that includes items built
     * with the no-argument constructor unless id is assigned later.
     */
    public static class ContactItem{

        public String id;
        public String groupId;
        public CharSequence label;
        public String icon;
        
        public String extMobile;

        public ContactItem(String id, String groupId, CharSequence displayName, String icon){
            this.id = id;
            this.groupId = groupId;
            this.label = displayName;
            this.icon = icon;
        }
        
        public ContactItem(String id, String groupId, CharSequence displayName, String icon, String mobile){
            this.id = id;
            this.groupId = groupId;
            this.label = displayName;
            this.icon = icon;
            this.extMobile = mobile;
        }
        
        public ContactItem() {
		
		}

		public boolean isDummyItem(){
            return id == null;
        }
    }

    /**
     * A header in the list. The one-argument constructor builds the id from the classify prefix
     * plus the display name, so such groups are never expandable and keep TYPE_NONE. The
     * three-argument constructor takes the id and type as given.
     */
    public static class ContactGroup{

    	public static final int TYPE_NONE = 0;
    	public static final int TYPE_SCHOOL = 1;
    	public static final int TYPE_CLASS = 2;
    	
    	public String id;

        public CharSequence label;

        public int type = TYPE_NONE;

        public ContactGroup(CharSequence displayName){
            this.id = CLASSIFY_GROUP_ID_PREFIX + displayName;
            this.label = displayName;
        }


        public ContactGroup(String id, CharSequence displayName, int type){
            this.id = id;
            this.label = displayName;
            this.type = type;
        }



        public boolean isExpandable(){
            return !id.startsWith(CLASSIFY_GROUP_ID_PREFIX);
        }
    }

    /**
     * Holds positions, not the item, and reads the child again on click and again when a dialog
     * row is chosen, so it acts on whatever contact sits at that position then. The dialog lists
     * the contact's label and a cancel entry. Only row 0 dials, and any choice dismisses the
     * dialog.
     */
    private class PhoneOnClickListener implements View.OnClickListener{
    	
    	private int mGroupPosition;
        private int mChildPosition;

        public PhoneOnClickListener(int groupPosition, int childPosition) {
			mGroupPosition = groupPosition;
			mChildPosition = childPosition;
		}
    	
		public void onClick(View v) {
			ContactItem c = getChild(mGroupPosition, mChildPosition);
			if (mobileExists(c.extMobile)) {

				String[] items = { c.label.toString(), ctxActivity.getResources().getString(R.string.common_cancel) };
				DialogListAdapter adapter = new DialogListAdapter(items);

				AlertDialog phoneDialog = new AlertDialog.Builder(ctxActivity).setTitle(R.string.call_title).setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							ContactItem c = getChild(mGroupPosition, mChildPosition);
							if (mobileExists(c.extMobile)) {
								ctxActivity.dialTo(c.extMobile);
							}
						}
						dialog.dismiss();
					}
				}).create();
				phoneDialog.show();
			}
		}

	}
    
    
	/**
	 * Works like the call listener, but with the SMS title, and row 0 sends a message through the
	 * activity.
	 */
	private class MessageOnClickListener implements View.OnClickListener {

		private int mGroupPosition;
		private int mChildPosition;

		public MessageOnClickListener(int groupPosition, int childPosition) {
			mGroupPosition = groupPosition;
			mChildPosition = childPosition;
		}

		public void onClick(View v) {
			ContactItem c = getChild(mGroupPosition, mChildPosition);
			if (mobileExists(c.extMobile)) {
				
				String[] items = { c.label.toString(), ctxActivity.getResources().getString(R.string.common_cancel) };
				DialogListAdapter adapter = new DialogListAdapter(items);
		
				AlertDialog messageDialog = new AlertDialog.Builder(ctxActivity).setTitle(R.string.send_sms_title).setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							ContactItem c = getChild(mGroupPosition, mChildPosition);
							if (mobileExists(c.extMobile)) {
								ctxActivity.sendSMSTo(c.extMobile);
							}
						}
						dialog.dismiss();
					}
				}).create();
				messageDialog.show();
			}

		}
	}
	
	/**
	 * Plain text rows for the call and message dialogs. getItem returns null outside the array
	 * bounds.
	 */
	private class DialogListAdapter extends BaseAdapter {

		private String[] mItems;

		public DialogListAdapter(String[] items) {
			mItems = items;
		}

		public int getCount() {
			return mItems.length;
		}

		public String getItem(int position) {
			return (position >= 0 && position < getCount()) ? mItems[position] : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				// Inflated without a parent when there is no recycled view to reuse.
				v = LayoutInflater.from(ctxActivity).inflate(R.layout.simple_text_dialog_item, null);
			}
			TextView tv = (TextView) v.findViewById(R.id.text);
			tv.setText(getItem(position));
			return v;
		}
	}
    
    
}
