/*
 * Adds the common SDK headers to a request: a fixed user-agent, the device token, the developer
 * key and the locale read from static managers, and the user token when NativeLoginProvider
 * returns one. The two codec posts in SdkPostRequest do not call it.
 */
package com.norratia.android.server.request;

import com.norratia.android.AnalyticsManager;
import com.norratia.android.SettingsManager;
import com.norratia.android.login.NativeLoginProvider;
import com.norratia.android.login.ProviderRegistry;

import org.apache.http.client.methods.HttpRequestBase;

public final class RequestHeaders {

    public static void addDefaultHeaders(HttpRequestBase request) {
        request.addHeader("user-agent", "android_sdk_1.9.0");
        request.addHeader("device-token", AnalyticsManager.getGuid());
        request.addHeader("developer-key", SettingsManager.getDeveloperKey());
        request.addHeader("accept-language", AnalyticsManager.getLocale());
        ProviderRegistry.getNativeProvider();
        String token = NativeLoginProvider.getAuthToken();
        // The user token is only sent when one is available
        if (token != null) {
            request.addHeader("user-token", token);
        }
    }
}
