/*
 * Fetches a single video: a UserVideoGetRequest built from the id sends a signed GET to
 * /sdk/v1/videos/{id}, and a 200 body is decoded with Gson into a GenericResponseModel of
 * VideoModel. Other statuses and any exception produce null.
 */
package com.norratia.android.server.fetch;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.request.UserVideoGetRequest;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoModel;

import java.lang.reflect.Type;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class VideoResponseLoader {
    public static GenericResponseModel<VideoModel> fetch(String videoID) {
        // The one-argument constructor selects the video endpoint; the no-argument and
        // two-argument constructors of the same class build the badge-count and followers
        // requests.
        UserVideoGetRequest request = new UserVideoGetRequest(videoID);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = null;
        GenericResponseModel<VideoModel> responseObj = null;

        // execute request and gson'ify result
        try {
            response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Gson gson = new Gson();
                String text = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                // Plain Gson with no registered adapters, unlike the search and filter readers.
                Type responseType = new TypeToken<GenericResponseModel<VideoModel>>() {}.getType();
                responseObj = gson.fromJson(text, responseType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return responseObj;
    }
}
