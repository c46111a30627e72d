package com.ixterio.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixterio.activity.BaseActivity;
import com.ixterio.client.R;
import com.ixterio.model.APIUserArray;
import com.ixterio.model.DropComment;
import com.ixterio.tools.SigmaLogger;
import com.ixterio.tools.Utils;
import com.ixterio.view.widget.CircleImageView;

import java.util.List;

/**
 * Rows are laid out as older comments, then at most one gap row standing for unloaded comments,
 * then newer comments. Each comment group is a SparseArray keyed by comment ID, so it stays in
 * ascending ID order.
 */
public class DropCommentAdapter extends BaseAdapter
{
    public static final String TAG = DropCommentAdapter.class.getSimpleName();

    private static final int TYPE_COMMENT = 0;
    private static final int TYPE_GAP = 1;

    private LayoutInflater inflater;
    private Resources resources;
    private Utils utils;

    // number of comments not loaded between the oldest and the newest comments
    private int commentsInGap;

    private SparseArray<APIUserArray> users;
    // a sparse array whose keys are comment ids, so entries are kept in comment id order
    private SparseArray<DropComment> commentsOldest;
    private int idLastOldComment;
    private SparseArray<DropComment> commentsNewest;
    private int idFirstNewComment;
    private View commentsInGapView;
    private TextView commentsInGapTextView;
    private ProgressBar commentsInGapLoading;

    public DropCommentAdapter(Context context, int commentsTotal, SparseArray<APIUserArray> users,
                              SparseArray<DropComment> commentsNewest, SparseArray<DropComment> commentsOldest) {
        this.utils = new Utils(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = context.getResources();
        this.users = users;

        this.commentsOldest = commentsOldest;
        if (this.commentsOldest.size() > 0) {
            // Values are ordered by key, so the last value holds the highest ID among the older
            // comments. The field stays 0 when there are none.
            this.idLastOldComment = this.commentsOldest.valueAt(this.commentsOldest.size() - 1).id;
        }
        this.commentsNewest = commentsNewest;
        // -1 means there is no newer comment yet.
        this.idFirstNewComment = -1;
        if (this.commentsNewest.size() > 0) {
            this.idFirstNewComment = this.commentsNewest.valueAt(0).id;
        }
        // While this line runs, commentsInGap is still 0, so getCount counts only loaded comments.
        // For example, 25 in total with 5 old and 5 new gives a gap of 15.
        this.commentsInGap = commentsTotal - getCount();

        // The gap views exist only when there is a gap. showGapLoadingSpinner and the gap branch
        // of getView rely on them.
        if (this.commentsInGap > 0){
            this.commentsInGapView = inflater.inflate(R.layout.drop_detail_list_gap, null);
            this.commentsInGapTextView = (TextView) this.commentsInGapView.findViewById(R.id.comment_gap_count);
            this.commentsInGapLoading = (ProgressBar) this.commentsInGapView.findViewById(R.id.comment_gap_loading_spinner);
        }
    }

    @Override
    public int getCount() {
        // The gap row adds 1 only while commentsInGap is above zero.
        return this.commentsOldest.size() + this.commentsNewest.size() + getGapSize();
    }

    public boolean hasGap(){
        return this.commentsInGap > 0;
    }

    private int getGapSize(){
        return hasGap() ? 1 : 0;
    }

    /**
     * Call when the user starts loading the comments in the gap
     */
    public void showGapLoadingSpinner(){
        this.commentsInGapTextView.setText(" Loading Comments...");
        this.commentsInGapLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Call when the comment gap has been successfully loaded by the user
     */
    public void addGapComments(List<DropComment> comments, List<APIUserArray> users){
        for (APIUserArray user : users) {
            this.users.put(user.getID(), user);
        }
        for (DropComment comment : comments) {
            // some of the incoming comments will be duplicates of those loaded by the first pages load
            // and therefore should not be added.
            if (comment.id > this.idLastOldComment){
                this.commentsNewest.put(comment.id, comment);
                --this.commentsInGap;
            }
        }

        // Newer comments are re-sorted by ID on put, so index 0 may now be a gap comment with a
        // lower ID.
        if (this.commentsNewest.size() > 0){
            // lowest id among the newer comments
            this.idFirstNewComment = this.commentsNewest.valueAt(0).id;
        }

        // whether or not we skipped adding duplicates, it seems we should at least update
        notifyDataSetChanged();
    }

    /**
     * Get the id of the newest comment we have discovered so far
     */
    public int getNewestCommentId(){
        // last one in the list
        return this.commentsNewest.size() > 0 ? this.commentsNewest.valueAt(this.commentsNewest.size() - 1).id :
                ( this.commentsOldest.size() > 0 ? this.commentsOldest.valueAt(this.commentsOldest.size() - 1).id : -1);
    }

    /**
     * append keeps key order whether or not the new IDs exceed the current ones. A duplicate ID
     * replaces the stored comment.
     */
    public void appendNewComments(List<DropComment> comments, List<APIUserArray> users){
        for (APIUserArray user : users) {
            this.users.put(user.getID(), user);
        }
        for (DropComment comment : comments) {
            this.commentsNewest.append(comment.id, comment);
        }
        notifyDataSetChanged();
    }

    @Override
    public DropComment getItem(int position) {
        DropComment comment = null;

        // Example: with 3 older comments and a gap, positions 0-2 are older comments, 3 is the
        // gap, and 4 maps to newer index 0.
        int beforeGapCount = this.commentsOldest.size();
        if (position < beforeGapCount) {
            comment = this.commentsOldest.valueAt(position);
        }
        else if (hasGap() && position == beforeGapCount) {
            // the gap row has no comment
            comment = null;
        }
        else if (position < getCount()) {
            // Positions past getCount return null.
            comment = this.commentsNewest.valueAt(position - beforeGapCount - getGapSize());
        }
        return comment;
    }

    @Override
    public long getItemId(int position) {
        long id;

        // the item at the gap position, return the ID of the first NEW comment
        // if there was at least one new comment, or -1 if there are none
        if (hasGap() && position == this.commentsOldest.size()) {
            // The gap row reports the lowest newer-comment ID, or -1 if there are none.
            id = this.idFirstNewComment;
        } else {
            DropComment comment = getItem(position);
            // A position with no comment gets ID 0.
            id = comment != null ? comment.id : 0L;
        }

        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        int type = getItemViewType(position);

        if (view == null) {
            if (type == TYPE_COMMENT) {
                view = inflater.inflate(R.layout.drop_detail_list_item, null);
                ViewHolder holder = new ViewHolder();
                holder.userPhoto = (CircleImageView) view.findViewById(R.id.comment_user_photo);
                holder.userName = (TextView) view.findViewById(R.id.comment_user_name);
                holder.userDroppedHere = view.findViewById(R.id.comment_user_dropped_here);
                holder.userOnSite = view.findViewById(R.id.comment_user_is_on_site);
                holder.commentText = (TextView) view.findViewById(R.id.comment_text);
                holder.commentTime = (TextView) view.findViewById(R.id.comment_time);
                view.setTag(holder);
            }
            else {
                // there is only one gap, so build the gap once, pigeon hole it between the older comments
                // and newer comments.  They gap may only be updated with the number of comments remaining.
                view = commentsInGapView;
            }
        }

        if (type == TYPE_COMMENT) {
            ViewHolder holder = (ViewHolder) view.getTag();
            DropComment comment = getItem(position);

            holder.commentText.setText(comment.description);
            String timestamp = Utils.makeLocalTimestamp(comment.created);
            holder.commentTime.setText(timestamp);

            holder.userDroppedHere.setVisibility( comment.user_dropped ? View.VISIBLE : View.GONE);

            if (comment.anonymous) {
                SigmaLogger.d(TAG, "anonymous comment: " + comment.description);
                holder.userName.setText(R.string.user_anonymous);
                holder.userPhoto.setImageResource(R.drawable.anon);
            }
            else {
                // A non-anonymous comment needs its user_id present in users, since user is
                // dereferenced without a check.
                APIUserArray user = this.users.get(comment.user_id);
                holder.userName.setText(user.getFirstNameLastInitial());
                BaseActivity.imageFetcher.loadImage(user.getThumb(), holder.userPhoto);
                if (comment.is_business) {
                    holder.userPhoto.setBorderDrawable(R.drawable.image_border_business_feed_secondary);
                } else {
                    holder.userPhoto.setBorderDrawable(R.drawable.image_border_feed_secondary);
                }
            }

        } else {
            // The gap, we may change the size dynamically, how much gap is left.
            this.commentsInGapTextView.setText(this.resources.getQuantityString(R.plurals.comment_gap_text, this.commentsInGap, commentsInGap));
            this.commentsInGapLoading.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position right after the older comments can be the gap row, and only while a
        // gap remains.
        return hasGap() && position == this.commentsOldest.size() ? TYPE_GAP : TYPE_COMMENT;
    }

    @Override
    public int getViewTypeCount() {
        // The two types, comment and gap, let the list recycle comment rows separately from the
        // shared gap view.
        return 2;
    }

    private static class ViewHolder {
        public CircleImageView userPhoto;
        public TextView userName;
        public View userDroppedHere;
        public View userOnSite;
        public TextView commentText;
        public TextView commentTime;
    }

}
