/*
 * Builds the member grid of the chat settings screen inside a given container and passes its
 * clicks back to the owning ChatSettingActivity. populateMembersView clears the container and
 * rebuilds everything. It makes one cell per non-null user, then an add cell for edit types 2 and
 * 3, then a remove toggle for type 3 when at least one member is deletable, and lays the cells out
 * four to a row. Deletable cells register their delete badge in mDeleteMarks. mDeleting, flipped
 * by the toggle and reset on each rebuild, decides whether tapping a member removes it or opens
 * its profile. A setEditType change shows only after the next populateMembersView.
 */
package com.brinotro.xdddev.yuan.views.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.ui.activity.ChatSettingActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天设置页的成员格子，每行四个。
 * 编辑类型：1 班级/职工群，只看；2 普通成员，可加人；3 群主，可加人、删人（自己除外）。
 * 点成员看资料；删人状态下点成员把他移出群。
 */
public class MemberEdit {

	private static final int COLUMNS = 4;

	private final Context mContext;
	private final ChatSettingActivity mOwner;
	private final ViewGroup mContainer;
	private int mEditType;
	private boolean mDeleting;
	private final List<View> mDeleteMarks = new ArrayList<View>();

	public MemberEdit(Context context, ChatSettingActivity owner, ViewGroup container, int editType) {
		mContext = context;
		mOwner = owner;
		mContainer = container;
		mEditType = editType;
	}

	public void setEditType(int editType) {
		mEditType = editType;
	}

	public void populateMembersView(List<User> users) {
		mContainer.removeAllViews();
		mDeleteMarks.clear();
		// Each rebuild starts outside delete mode with an empty badge list, so badges of discarded
		// cells are no longer toggled.
		mDeleting = false;
		LinearLayout grid = new LinearLayout(mContext);
		grid.setOrientation(LinearLayout.VERTICAL);
		mContainer.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The current user's cell is never deletable, so a group owner cannot remove themselves
		// here.
		String me = AccountDao.getCurrentUserId();
		List<View> cells = new ArrayList<View>();
		if (users != null) {
			for (User user : users) {
				if (user != null) {
					// Null entries in the list are skipped, not shown as empty cells.
					cells.add(memberCell(grid, user, mEditType == 3 && !user.id.equals(me)));
				}
			}
		}
		if (mEditType == 2 || mEditType == 3) {
			cells.add(markCell(grid, "+", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leaves delete mode before opening the screen that adds members.
					hideDeleteView();
					mOwner.startChatWithActivity();
				}
			}));
		}
		// The remove toggle appears only when some cell is deletable, so an owner who is alone
		// gets no toggle.
		if (mEditType == 3 && !mDeleteMarks.isEmpty()) {
			cells.add(markCell(grid, "−", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first press shows every delete badge and the second hides them.
					showDeleteView(!mDeleting);
				}
			}));
		}
		LinearLayout row = null;
		for (int i = 0; i < cells.size(); i++) {
			// Five members plus the add and remove cells make 7 cells, laid out as rows of 4 and
			// 3.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(mContext);
				row.setWeightSum(COLUMNS);
				grid.addView(row);
			}
			row.addView(cells.get(i));
		}
	}

	public void hideDeleteView() {
		showDeleteView(false);
	}

	private void showDeleteView(boolean show) {
		mDeleting = show;
		for (View mark : mDeleteMarks) {
			mark.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private View memberCell(ViewGroup parent, final User user, boolean deletable) {
		View cell = LayoutInflater.from(mContext).inflate(R.layout.widget_member_cell, parent, false);
		ImageLoader.loadUserIcon((ImageView) cell.findViewById(R.id.widget_member_icon), mContext, user);
		((TextView) cell.findViewById(R.id.widget_member_name)).setText(user.getFullName());
		if (deletable) {
			mDeleteMarks.add(cell.findViewById(R.id.widget_member_delete));
		}
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOwner.hideSoftKeypad();
				if (mDeleting) {
					// In delete mode, tapping a cell that is not deletable, such as the current
					// user's, does nothing.
					if (deletable) {
						mOwner.deleteChatMember(user.id);
					}
				} else {
					mOwner.showUser(user.id);
				}
			}
		});
		return cell;
	}

	private View markCell(ViewGroup parent, String mark, View.OnClickListener listener) {
		View cell = LayoutInflater.from(mContext).inflate(R.layout.widget_member_cell, parent, false);
		((TextView) cell.findViewById(R.id.widget_member_mark)).setText(mark);
		cell.setOnClickListener(listener);
		return cell;
	}
}
