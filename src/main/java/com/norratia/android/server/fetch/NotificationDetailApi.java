package com.norratia.android.server.fetch;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.NotificationDetailModel;
import com.norratia.android.server.request.FeedGetRequest;
import com.norratia.android.server.request.MarkNotificationReadRequest;

import java.lang.reflect.Type;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Every method blocks on the request and returns null for any non-200 status or any exception. A
 * null result does not separate an error status from a network or parse failure.
 */
public final class NotificationDetailApi {

    /**
     * Sends a server request to fetch a notification.
     * @param notification_id id of a notification
     * @return a wrapper POJO around notification detail returned by the server.
     */
    public static GenericResponseModel<NotificationDetailModel> fetchNotificationDetail(String notification_id) {
        final FeedGetRequest request = new FeedGetRequest(notification_id);
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        GenericResponseModel<NotificationDetailModel> result;
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            final int responseCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 is accepted, so other 2xx statuses also give null.
            if (responseCode == HttpStatus.SC_OK) {
                // UTF-8 applies only when the response names no charset of its own.
                String text = EntityUtils.toString(response.getEntity(), "UTF-8");
                // The anonymous subclass keeps the generic argument at runtime, which a class
                // literal would erase.
                Type collectionType = new com.google.gson.reflect.TypeToken<GenericResponseModel<NotificationDetailModel>>(){}.getType();
                result = new com.google.gson.Gson().fromJson(text, collectionType);
            } else {
                result = null;
            }
        } catch (Exception e) {
            result = null;
            // The printed trace is the only record of the failure, since the caller sees only
            // null.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends a server request to mark a notification read.
     * @param notification_id id of a notification
     * @return the server's answer; it carries no payload.
     */
    public static GenericResponseModel<?> markNotificationRead(String notification_id) {
        final MarkNotificationReadRequest request = new MarkNotificationReadRequest(notification_id);
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        GenericResponseModel<?> result;
        HttpResponse response = null;
        try {
            response = httpClient.execute(request);
            final int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                String text = EntityUtils.toString(response.getEntity(), "UTF-8");
                // With a wildcard argument, the payload is not bound to NotificationDetailModel.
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
     * Sends a server request to fetch a later page of the users a notification names.
     * @param notification_id id of a notification
     * @param page next_page of the previous page, or null for the first page
     */
    public static GenericResponseModel<NotificationDetailModel> fetchNotificationDetail(String notification_id, String page) {
        final FeedGetRequest request = new FeedGetRequest(notification_id);
        ServerCall.addPage(request, page);
        return ServerCall.execute(request, new com.google.gson.reflect.TypeToken<GenericResponseModel<NotificationDetailModel>>(){}.getType());
    }

}
