package com.norratia.android.server.fetch;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserFeedModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.request.FeedGetRequest;
import com.norratia.android.server.request.LikeVideoRequest;
import com.norratia.android.server.request.UserVideoGetRequest;
import com.norratia.android.server.request.UserVideosRequest;
import org.scribe.utils.Preconditions;

import java.lang.reflect.Type;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Every method here blocks until the server answers and returns null instead of throwing. Callers
 * cannot tell an error status from a network or parse failure.
 */
public final class UserFeedApi {

    public UserFeedApi(String verifier) {
        Preconditions.checkNotNull(verifier, "Must provide a valid string as verifier");
    }

    /**
     * Send a fetch user feed request and wait for the server's response.  Return the result as
     * a Java object that can be easily manipulated.
     * @param user_id id of user
     * @return a wrapper POJO around all the user feed information returned by the server.
     */
    public static GenericResponseModel<UserFeedModel> fetchUserFeed(String user_id, String page) {
        // A new client is built on each call, so no connection or cookie state carries over
        // between requests.
        final UserVideoGetRequest request = new UserVideoGetRequest(user_id, page);
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        GenericResponseModel<UserFeedModel> result;
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            final int responseCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 is accepted. Any other status, including other 2xx codes, yields
            // null.
            if (responseCode == HttpStatus.SC_OK) {
                // UTF-8 is used only when the response does not name its own charset.
                String text = EntityUtils.toString(response.getEntity(), "UTF-8");
                // The anonymous subclass keeps the full generic argument at runtime. A plain class
                // literal would lose UserFeedModel to erasure.
                Type collectionType = new com.google.gson.reflect.TypeToken<GenericResponseModel<UserFeedModel>>(){}.getType();
                result = new com.google.gson.Gson().fromJson(text, collectionType);
            } else {
                result = null;
            }
        } catch (Exception e) {
            result = null;
            // Network, I/O and parse failures all end here as a printed trace and a null result.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Send a like video request and wait for the server's response.  Return the result as
     * a Java object that can be easily manipulated.
     * @return the server's answer; it carries no payload.
     */
    public static GenericResponseModel<?> likeVideo(String videoID) {
        final LikeVideoRequest request = new LikeVideoRequest(videoID);
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        GenericResponseModel<?> result;
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            final int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                String text = EntityUtils.toString(response.getEntity(), "UTF-8");
                // With a wildcard argument, the payload inside the wrapper is not bound to any
                // model class.
                Type collectionType = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>(){}.getType();
                result = new com.google.gson.Gson().fromJson(text, collectionType);
            } else {
                result = null;
            }
        } catch (Exception e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends a server request to fetch a page of the users recommended to follow.
     * @param page next_page of the previous page, or null for the first page
     */
    public static GenericResponseModel<UserFeedModel> fetchRecommendedUsers(String page) {
        final FeedGetRequest request = new FeedGetRequest();
        ServerCall.addPage(request, page);
        return ServerCall.execute(request, new com.google.gson.reflect.TypeToken<GenericResponseModel<UserFeedModel>>(){}.getType());
    }

    /**
     * Sends a server request to fetch a page of the videos a user uploaded.
     * @param page next_page of the previous page, or null for the first page
     */
    public static GenericResponseModel<VideoFeedModel> fetchUserVideos(String user_id, String page) {
        return ServerCall.execute(new UserVideosRequest(user_id, page),
                new com.google.gson.reflect.TypeToken<GenericResponseModel<VideoFeedModel>>(){}.getType());
    }

}
