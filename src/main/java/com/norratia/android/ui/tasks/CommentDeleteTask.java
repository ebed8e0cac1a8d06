/*
 * Deletes one comment on a background thread through CommentApi and reports the outcome to a
 * listener on the UI thread. doInBackground sends the stored comment's id. onPostExecute compares
 * the response status with StatusModel.ERROR_CODE_OK and, on success, hands back the same
 * CommentModel instance the caller passed in.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.CommentApi;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;

public final class CommentDeleteTask extends AsyncTask<Void, Void, GenericResponseModel<?>> {
    private CommentModel comment;
    private CommentDeleteListener listener;

    public CommentDeleteTask(CommentDeleteListener listener, CommentModel comment) {
        this.listener = listener;
        this.comment = comment;
    }

    @Override
    protected final GenericResponseModel<?> doInBackground(Void... params) {
        // comment must be non-null; its id is read on the background thread.
        return CommentApi.deleteComment(comment.id);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<?> resp) {
        if (listener != null) {
            // Success needs a non-null response and a status equal to ERROR_CODE_OK. The status is
            // tested for null first, so equals is never called on null.
            if (resp != null && resp.status != null
                    && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
                listener.onCommentDeleted(comment);
            } else if (resp != null) {
                listener.onDeleteFailed();
            } else {
                listener.onDeleteFailed();
            }
        }
    }

    public static interface CommentDeleteListener {
        public void onCommentDeleted(CommentModel comment);

        public void onDeleteFailed();
    }
}
