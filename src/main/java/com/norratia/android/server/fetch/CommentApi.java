/*
 * Thin static wrappers that each build one comment request and hand it to ServerCall.execute with
 * the matching GenericResponseModel type token. The anonymous TypeToken subclass keeps the generic
 * argument at runtime, so Gson can fill response with the right model. Nothing is stored between
 * calls.
 */
package com.norratia.android.server.fetch;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.model.sdk.CommentFeedModel;
import com.norratia.android.server.model.sdk.CommentModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.request.CommentListRequest;
import com.norratia.android.server.request.DeleteCommentRequest;
import com.norratia.android.server.request.PostCommentRequest;

/**
 * Comment calls. They block until the server answers and return null on any failure.
 */
public final class CommentApi {

    /**
     * Sends a server request to fetch a page of a video's comments.
     * @param pageToken next_page of the previous page, or null for the first page
     */
    public static GenericResponseModel<CommentFeedModel> fetchComments(String videoId, String pageToken) {
        // Pass CommentFeedModel.next_page back as pageToken to load each following page, until it
        // comes back null.
        return ServerCall.execute(new CommentListRequest(videoId, pageToken),
                new TypeToken<GenericResponseModel<CommentFeedModel>>(){}.getType());
    }

    /**
     * Posts a comment on a video as the signed-in user.
     * @return the new comment as the server stored it.
     */
    public static GenericResponseModel<CommentModel> postComment(String videoId, String text) {
        // Run this off the main thread: there the network call throws on Android, the exception is
        // caught, and the result is null.
        return ServerCall.execute(new PostCommentRequest(videoId, text),
                new TypeToken<GenericResponseModel<CommentModel>>(){}.getType());
    }

    /**
     * Deletes one of the signed-in user's comments. The answer carries no payload.
     */
    public static GenericResponseModel<?> deleteComment(String commentId) {
        // With the wildcard type, Gson parses any response into generic maps and lists, so callers
        // should rely on status alone.
        return ServerCall.execute(new DeleteCommentRequest(commentId),
                new TypeToken<GenericResponseModel<?>>(){}.getType());
    }

    /**
     * Called on sign-out. Comments are not cached: every call above asks the server with the
     * current user token, so no comment state outlives the signed-in user and nothing is left to
     * clear.
     */
    public static void clearComments() {
    }
}
