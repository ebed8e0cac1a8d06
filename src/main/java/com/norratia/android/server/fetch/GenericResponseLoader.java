/*
 * Sends an UnlikeVideoRequest for one video id through a fresh DefaultHttpClient and, on a 200
 * status, decodes the body as JSON into a GenericResponseModel with Gson. Any other status leaves
 * the result null, and any exception is printed and also returns null, so callers see the same
 * null for both cases.
 */
package com.norratia.android.server.fetch;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.http.request.UnlikeVideoRequest;
import com.norratia.android.server.model.sdk.GenericResponseModel;

import java.lang.reflect.Type;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class GenericResponseLoader {
    public static GenericResponseModel<?> unlikeVideo(String videoID) {
        UnlikeVideoRequest request = new UnlikeVideoRequest(videoID);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = null;
        GenericResponseModel<?> responseObj = null;

        // execute request and gson'ify result
        try {
            response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Gson gson = new Gson();
                // EntityUtils uses the charset named in the response's Content-Type and falls back
                // to UTF-8 only when none is given.
                String text = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                Type responseType = new TypeToken<GenericResponseModel<?>>() {}.getType();
                responseObj = gson.fromJson(text, responseType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return responseObj;
    }
}
