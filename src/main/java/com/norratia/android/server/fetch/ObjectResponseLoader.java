/*
 * Asks for one video to be made private by executing a MakeVideoPrivateRequest, then reads a 200
 * response as JSON into a GenericResponseModel via Gson. Any other status, or an exception from
 * executing the request, reading the entity or parsing, returns null, and the exception is only
 * printed to standard error.
 */
package com.norratia.android.server.fetch;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.request.MakeVideoPrivateRequest;
import com.norratia.android.server.model.sdk.GenericResponseModel;

import java.lang.reflect.Type;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class ObjectResponseLoader {
    public static GenericResponseModel<?> makeVideoPrivate(String videoID) {
        MakeVideoPrivateRequest request = new MakeVideoPrivateRequest(videoID);
        // A fresh client per call, so no cookies or connections are shared with earlier calls.
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = null;
        GenericResponseModel<?> responseObj = null;

        // execute request and gson'ify result
        try {
            response = client.execute(request);
            // Example: a 403 skips parsing entirely and the method returns the initial null.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Gson gson = new Gson();
                String text = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                Type responseType = new TypeToken<GenericResponseModel<?>>() {}.getType();
                // Malformed JSON throws a JsonSyntaxException here, which the catch turns into
                // null.
                responseObj = gson.fromJson(text, responseType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return responseObj;
    }
}
