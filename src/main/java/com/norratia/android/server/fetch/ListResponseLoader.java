package com.norratia.android.server.fetch;

import com.a.a.KC_d;
import com.a.a.c.KC_a;
import com.norratia.android.server.request.ListGetRequest;
import com.norratia.android.server.model.sdk.GenericResponseModel;

import java.lang.reflect.Type;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class ListResponseLoader {
    /**
     * Null is returned both for a non-200 status and after any exception, with no way to tell
     * which.
     */
    public static GenericResponseModel<?> fetch(String listID) {
        ListGetRequest request = new ListGetRequest(listID);
        // Every call builds a separate client, so no state carries from one list fetch to the
        // next.
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = null;
        GenericResponseModel<?> responseObj = null;

        // execute request and gson'ify result
        try {
            response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                KC_d gson = new KC_d();
                String temp = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                Type responseType = new KC_a<GenericResponseModel<?>>() {}.b();
                responseObj = gson.a(temp, responseType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return responseObj;
    }
}
