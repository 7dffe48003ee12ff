/*
 * Backs a list of comments on a note, drawing each row either as a comment or as a "load more"
 * row. The comments live in one ArrayList that the activity fills with loadComments and extends at
 * the top with loadMoreComments. insertLoadMore and removeLoadMore add or drop a head entry whose
 * userId is null, which marks the "load more" row. getView checks that entry to choose which of
 * the two layouts inside one inflated row to show. Row clicks call back into the activity, either
 * to load older comments or to report the tapped position, which is also kept in selectedPosition.
 */
package com.brinotro.xdddev.yuan.ui.adapter;

import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.UserDao;
import com.brinotro.xdddev.yuan.entity.Comment;
import com.brinotro.xdddev.yuan.entity.User;
import com.brinotro.xdddev.yuan.system.ImageLoader;
import com.brinotro.xdddev.yuan.ui.activity.NoteDetailsActivity;
import com.brinotro.xdddev.yuan.ui.emotion.EmotionManager;
import com.brinotro.xdddev.yuan.ui.widget.VoiceView;
import com.brinotro.xdddev.yuan.util.DateUtil;
import com.brinotro.xdddev.yuan.util.TextSpanUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter{
    private NoteDetailsActivity mActivity;

    private List<Comment> mComments;
    private Boolean isSecretary;

    /**
     * Position of the last comment row tapped. The row click listener and setSelectedPosition set
     * it, and it starts at 0.
     */
    private int selectedPosition;

    public CommentAdapter(NoteDetailsActivity activity, Boolean isSecretary){
        mComments = new ArrayList<Comment>();
        mActivity = activity;
        this.isSecretary = isSecretary;
    }

    /**
     * Replaces the whole list with a copy of the given entries, including any placeholder head. A
     * null list leaves the current contents untouched.
     */
    public void loadComments(List<Comment> comments){
        if(comments != null){
            mComments.clear();
            mComments.addAll(comments);
        }
    }

    /**
     * Older comments go in just after the placeholder when the head is one, so the "load
     * more" row stays at the head. Otherwise they go in at index 0.
     */
    public void loadMoreComments(List<Comment> comments){
        int addPosition = headIsLoadMore() ? 1 : 0;
        mComments.addAll(addPosition, comments);
    }

    // A comment without a user id at the head of the list acts as the "load more" entry.
    public void insertLoadMore(){
        if(!headIsLoadMore()) {
            Comment comment = new Comment();
            comment.userId = null;
            comment.createAt = null;
            mComments.add(0, comment);
        }
    }

    /**
     * Stricter than headIsLoadMore: true only when the placeholder heads the list and at least one
     * more entry follows it. Example: [placeholder] gives false, and [placeholder, comment] gives
     * true.
     */
    private boolean hasMoreItem(){
        return mComments.size() > 1 && null == mComments.get(0).userId;
    }


    /** True when the head is the placeholder, also when it is the only entry. */
    private boolean headIsLoadMore(){
        return mComments.size() > 0 && null == mComments.get(0).userId;
    }

    public void removeLoadMore(){
        if(headIsLoadMore()){
            mComments.remove(0);
        }
    }

    /**
     * Returns the creation time of the first real comment, or -1. The placeholder is skipped only
     * when a comment follows it. With the placeholder alone, index 0 is read, its createAt is
     * null, and -1 comes back, as it does for an empty list.
     */
    public long getFirstItemCreateAtInMillis(){
        long createMiliis = -1;
        if(mComments.size() > 0){
            int addPosition = hasMoreItem() ? 1 : 0;
            Comment cmt = mComments.get(addPosition);
            if (null != cmt && null != cmt.createAt){
                createMiliis = cmt.createAt.getTimeInMillis();
            }
        }
        return createMiliis;
    }

    @Override
    public int getCount() {
        return mComments != null ? mComments.size() : 0;
    }

    @Override
    public Comment getItem(int position) {
        // Returns null for a position at or past the end instead of throwing.
        return mComments != null && mComments.size() > position ? mComments.get(position) : null;
    }

    public int getSelectedPosition() {
		return selectedPosition;
	}

    public void setSelectedPosition(int selectedPosition){
    	this.selectedPosition = selectedPosition;
    }
    
	@Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever entries are inserted at the head.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        Holder holder = null;
        // A fresh row is inflated once and its subviews are cached in a Holder stored as the tag.
        // Recycled rows reuse that holder, so each branch below has to reset every visibility it
        // relies on.
        if(convertView == null){
            itemView = LayoutInflater.from(mActivity).inflate(R.layout.comment_item, parent, false);
            holder = new Holder();

            holder.commentView = (View)itemView.findViewById(R.id.comment_item_normal);
            holder.authorIcon = (ImageView)itemView.findViewById(R.id.comment_icon);
            holder.authorName = (TextView)itemView.findViewById(R.id.comment_author);
            holder.commentBody = (TextView)itemView.findViewById(R.id.comment_content_text);
            holder.commentVoice = (VoiceView) itemView.findViewById(R.id.comment_content_voice);
            holder.commentBody.setMovementMethod(LinkMovementMethod.getInstance());
            holder.commentTime = (TextView)itemView.findViewById(R.id.comment_time);

            holder.showMoreView = itemView.findViewById(R.id.refresh_more);
            holder.showMoreText = (TextView) itemView.findViewById(R.id.show_more_comments);
            holder.showMoreProgressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);

            itemView.setTag(holder);
        }else{
            holder = (Holder) itemView.getTag();
        }

        Comment comment = mComments.get(position);
        if(comment != null){
            if(null != comment.userId){

                itemView.setClickable(false);
                holder.showMoreView.setVisibility(View.GONE);
                holder.commentView.setVisibility(View.VISIBLE);

                // Author name and icon come from the user that UserDao returns for the comment's
                // userId.
                User user = UserDao.getUserByID(comment.userId);
                ImageLoader.loadUserIcon(holder.authorIcon, mActivity, user);

                EmotionManager.dealContent(holder.authorName, user.getFullName());
                // The body is built in one builder. It starts with an optional reply prefix (reply
                // label, the replied-to user's name styled at the body's text size, a colon). For
                // text comments the text with expressions follows. Voice comments add no text, so
                // a voice comment with no reply target leaves the builder empty and the text view
                // hidden.
                SpannableStringBuilder builder = new SpannableStringBuilder();

                if(comment.replyUserId!=null&&comment.replyUserId.length()>0){
                	builder.append(mActivity.getString(R.string.comment_reply))
                	.append(TextSpanUtils.getSpannedUserName(mActivity, comment.replyUserId, holder.commentBody.getTextSize()))
                	.append(mActivity.getString(R.string.common_colon));
                }
                if (comment.isVoice()){
                	holder.commentVoice.setVisibility(View.VISIBLE);
                	holder.commentVoice.setContent(mActivity, comment.text, comment.len);
                }else {
                	holder.commentVoice.setVisibility(View.GONE);
                	// clearContent resets a recycled voice view that last showed a voice comment.
                	holder.commentVoice.clearContent();
                	builder.append(EmotionManager.buildExpression(comment.text, holder.commentBody.getTextSize()));
                }
                if(builder.length() > 0){
                	holder.commentBody.setVisibility(View.VISIBLE);
                	holder.commentBody.setText(builder);
                    TextSpanUtils.removeUnderlines(holder.commentBody);
                } else {
                	holder.commentBody.setVisibility(View.GONE);
                }

                holder.authorName.setOnClickListener(new UserOnClickListener(comment.userId));

                holder.commentTime.setText(DateUtil.timeString(comment.createAt));
            } else {
                // Placeholder row: shows the progress bar while the activity reports a load in
                // progress, and the prompt text otherwise.
                holder.commentView.setVisibility(View.GONE);
                holder.showMoreView.setVisibility(View.VISIBLE);
                if(mActivity.isLoadingMore()) {
                    holder.showMoreProgressBar.setVisibility(View.VISIBLE);
                    holder.showMoreText.setVisibility(View.GONE);
                }else{
                    holder.showMoreProgressBar.setVisibility(View.GONE);
                    holder.showMoreText.setVisibility(View.VISIBLE);
                }
                // Tapping starts loading older comments and switches this row to its progress
                // state at once, without waiting for a rebind.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.loadMoreComment();
                        Holder holder = (Holder)view.getTag();
                        holder.showMoreProgressBar.setVisibility(View.VISIBLE);
                        holder.showMoreText.setVisibility(View.GONE);
                    }
                });
            }
            // Both row kinds end up clickable and long-clickable. The listener set next replaces
            // the one set above on the placeholder row, and it handles that row the same way.
            itemView.setClickable(true);
            itemView.setLongClickable(true);
            holder.commentBody.setOnClickListener(new OnCommentItemClickListener(position));
            itemView.setOnClickListener(new OnCommentItemClickListener(position));
        }
        return itemView;
    }

    /**
     * Removes the entry at index i. An empty list is left as it is.
     */
    public void removePos(int i){
		if(mComments.size() > 0){
			mComments.remove(i);
		}
	}

    /**
     * Captures the position at bind time and looks the entry up again on click, so it acts on
     * whatever entry sits at that position then.
     */
    class OnCommentItemClickListener implements View.OnClickListener{

    	private int position;

    	public OnCommentItemClickListener(int position){
    		this.position = position;
    	}

        @Override
        public void onClick(View v) {
            Comment comment = mComments.get(position);
            // A placeholder entry triggers the same load-more step as the row listener. Any other
            // entry records the selection and passes the position to the activity.
            if(comment != null && comment.userId == null){
                mActivity.loadMoreComment();
                Holder holder = (Holder)v.getTag();
                holder.showMoreProgressBar.setVisibility(View.VISIBLE);
                holder.showMoreText.setVisibility(View.GONE);
            }else{
                selectedPosition = position;
                mActivity.onCommentItemClicked(position);
            }
        }
    }
    /**
     * Subviews of one row, found once when the row is inflated.
     */
    private static class Holder{
        private View commentView;
        private VoiceView commentVoice;
        private ImageView authorIcon;
        private TextView authorName;
        private TextView commentBody;
        private TextView commentTime;
        private View showMoreView;
        private TextView showMoreText;
        private ProgressBar showMoreProgressBar;
    }

    /**
     * Opens the profile of the comment's author through the activity.
     */
    private class UserOnClickListener implements View.OnClickListener{
        private String mUserId;
        public UserOnClickListener(String userId){
            mUserId = userId;
        }

        @Override
        public void onClick(View arg0) {
            mActivity.showUser(mUserId);
        }
    }
}
