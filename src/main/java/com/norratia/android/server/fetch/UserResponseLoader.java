/*
 * Fetches one user by id: a UserGetRequest is executed on a new DefaultHttpClient, and a 200
 * response body is decoded with Gson into a GenericResponseModel typed to UserModel. Other
 * statuses and any thrown exception yield null.
 */
package com.norratia.android.server.fetch;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.request.UserGetRequest;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserModel;

import java.lang.reflect.Type;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class UserResponseLoader {
    public static GenericResponseModel<UserModel> fetch(String userID) {
        UserGetRequest request = new UserGetRequest(userID);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = null;
        GenericResponseModel<UserModel> responseObj = null;

        // execute request and gson'ify result
        try {
            response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Gson gson = new Gson();
                String text = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                // The TypeToken keeps the full parameterized type, letting Gson resolve the
                // model's type argument as UserModel.
                Type responseType = new TypeToken<GenericResponseModel<UserModel>>() {}.getType();
                responseObj = gson.fromJson(text, responseType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips the final return; the effect is the same null that a non-200
            // status gives.
            return null;
        }
        return responseObj;
    }
}
