/*
 * Fills a list view with comment rows and decides, row by row, whether to offer deletion. The set
 * of deletable ids is gathered from the stored signed-in user at construction and on every
 * notifyDataSetChanged. getView reads that set to show or hide the delete control. A tap starts a
 * delete task that reports to the listener given at construction.
 */
package com.norratia.android.ui.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norratia.android.login.NativeLoginProvider;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.tasks.CommentDeleteTask;

import app.util.CommonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Comment rows: the author's name and the text, plus a delete control on the comments the
 * signed-in user may delete, which runs CommentDeleteTask for the listener.
 */
public final class CommentAdapter extends ListRowAdapter<CommentModel> {
    /**
     * Ids of the comments the signed-in user may delete: those whose author is the stored user,
     * collected whenever the data changes, plus those the screen adds after posting.
     */
    public final Set<String> commentIds = new HashSet<String>();

    /**
     * This listener is handed to each delete task; the adapter itself never removes a row.
     */
    private final CommentDeleteTask.CommentDeleteListener listener;

    private final int rowLayout = CommonUtils.getResourceId("layout", "z_norratia_row_comment");
    private final int authorId = CommonUtils.getResourceId("id", "commentRowAuthor");
    private final int textId = CommonUtils.getResourceId("id", "commentRowText");
    private final int deleteId = CommonUtils.getResourceId("id", "commentRowDelete");

    public CommentAdapter(FragmentActivity activity, List<CommentModel> comments,
            CommentDeleteTask.CommentDeleteListener listener) {
        super(activity, comments);
        this.listener = listener;
        addOwnCommentIds();
    }

    /**
     * This method only adds ids and never removes them, so an id stays deletable after its comment
     * leaves the list or the user changes. A null stored user or user id adds nothing.
     */
    private void addOwnCommentIds() {
        UserModel user = NativeLoginProvider.getStoredUser();
        if (user != null && user.id != null) {
            for (CommentModel comment : items) {
                // Comments with no user never match, and equals is called on the stored id, so a
                // null author id simply fails to match.
                if (comment.user != null && user.id.equals(comment.user.id)) {
                    commentIds.add(comment.id);
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Ids are gathered before the base class tells the list to redraw, so the rebound rows
        // already see their delete state.
        addOwnCommentIds();
        super.notifyDataSetChanged();
    }

    /** The comment at position, or null for a position outside the data (such as a footer). */
    public CommentModel getComment(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each bind sets every view again, including the delete control's
        // visibility.
        View row = (convertView != null) ? convertView : inflater.inflate(rowLayout, parent, false);
        // items.get throws for a position outside the list, unlike getComment.
        final CommentModel comment = items.get(position);

        ((TextView) row.findViewById(authorId)).setText((comment.user != null) ? comment.user.username : null);
        ((TextView) row.findViewById(textId)).setText(comment.text);
        View delete = row.findViewById(deleteId);
        if (commentIds.contains(comment.id)) {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Each tap starts a new task for the comment bound when this row was last
                    // drawn.
                    new CommentDeleteTask(listener, comment).execute();
                }
            });
        } else {
            delete.setVisibility(View.GONE);
        }
        return row;
    }
}
