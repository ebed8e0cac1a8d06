/*
 * Groups static server calls for feeds, views, following and analytics. Most of them build one
 * request and pass it with a Gson type token to ServerCall.execute. uploadAnalytics instead runs
 * its request directly and reports only whether the status was 200, ignoring the body. hash is a
 * standalone helper for request signing.
 */
package com.norratia.android.server.fetch;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.model.sdk.FeedInfoListModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.request.AnalyticsPostRequest;
import com.norratia.android.server.request.FeedListRequest;
import com.norratia.android.server.request.FollowUserRequest;
import com.norratia.android.server.request.RecordVideoViewPut;

import app.util.CommonUtils;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Feed-level calls and the hash the request signature is built on. The fetch methods block until
 * the server answers and return null on any failure.
 */
public final class FeedApi {

    /**
     * SHA-256 of data: the H of the HMAC that signs every SDK request (64-byte blocks, 32-byte
     * result).
     */
    public static byte[] hash(byte[] data) {
        // digest(data) feeds and finishes the hash in one step and then resets the MessageDigest,
        // so the same instance can serve the next call.
        return CommonUtils.getDigest("SHA-256").digest(data);
    }

    /**
     * Counts one view of a video (RecordVideoViewPut).
     * @param videoId id of the video being watched
     * @return the server's answer; it carries no payload.
     */
    public static GenericResponseModel<?> recordVideoView(String videoId) {
        return ServerCall.execute(new RecordVideoViewPut(videoId),
                new TypeToken<GenericResponseModel<?>>(){}.getType());
    }

    /**
     * Sends a server request to fetch the list of feeds shown as tabs.
     */
    public static GenericResponseModel<FeedInfoListModel> fetchFeeds() {
        return ServerCall.execute(new FeedListRequest(),
                new TypeToken<GenericResponseModel<FeedInfoListModel>>(){}.getType());
    }

    /**
     * Follows or unfollows a user as the signed-in user.
     * @return the user with the updated followers_count and is_user_following.
     */
    public static GenericResponseModel<UserModel> followUser(String userId, boolean follow) {
        // follow true follows and false unfollows; the returned UserModel carries the server's new
        // counts.
        return ServerCall.execute(new FollowUserRequest(userId, follow),
                new TypeToken<GenericResponseModel<UserModel>>(){}.getType());
    }

    /**
     * Uploads the analytics counters (a JSON document) to the data server.
     * @return true when the data server accepted them with status 200.
     */
    public static boolean uploadAnalytics(String json) {
        try {
            // Any status other than 200 counts as failure, including other 2xx codes such as 201
            // or 204.
            return new DefaultHttpClient().execute(new AnalyticsPostRequest(json)).getStatusLine()
                    .getStatusCode() == HttpStatus.SC_OK;
        } catch (Exception e) {
            // Network and protocol errors are printed and reported as false, never thrown.
            e.printStackTrace();
            return false;
        }
    }
}
