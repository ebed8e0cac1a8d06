/*
 * Posts the text as a comment on videoId through CommentApi.postComment on a background thread.
 * Then, on the UI thread, it passes the created comment or the failure status to the listener.
 * Success needs a status equal to ERROR_CODE_OK and a non-null response. Anything else is a
 * failure, with a null status when no result or no status came back.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.CommentApi;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserModel;

/**
 * Posts a comment on a video and hands the new comment back. The signed-in author is given so the
 * comment can show its user even when the server does not send one.
 */
public final class PostCommentTask extends
        AsyncTask<Void, Void, GenericResponseModel<CommentModel>> {
    private PostCommentListener listener;
    private String videoId;
    private UserModel author;
    private String text;

    public PostCommentTask(PostCommentListener listener, String videoId, UserModel author,
            String text) {
        this.listener = listener;
        this.videoId = videoId;
        this.author = author;
        this.text = text;
    }

    @Override
    protected final GenericResponseModel<CommentModel> doInBackground(Void... params) {
        return CommentApi.postComment(videoId, text);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<CommentModel> resp) {
        // Without a listener the whole result is dropped, author fill-in included.
        if (listener != null) {
            if (resp != null && resp.status != null && resp.response != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                // The returned comment is changed in place, so the object passed to
                // onCommentPosted carries the given author whenever the server left the user out.
                if (resp.response.user == null) {
                    resp.response.user = author;
                }
                listener.onCommentPosted(resp.response);
            } else if (resp != null && resp.status != null) {
                // A signed-out user gets ERROR_CODE_USER_NOT_AUTHORIZED here.
                listener.onCommentPostFailed(resp.status);
            } else {
                // Reached when the fetch gave no result at all or a result without a status.
                listener.onCommentPostFailed(null);
            }
        }
    }

    public static interface PostCommentListener {
        public void onCommentPosted(CommentModel comment);

        public void onCommentPostFailed(StatusModel status);
    }
}
