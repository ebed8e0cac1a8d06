/*
 * Builds the two sign-in calls to the SDK host, each a POST with a JSON body made by Gson:
 * credentials that ask for a new token, or a stored token to validate. Each constructor only
 * chooses the path and the body model. Both then share one setup that fixes the URI, body, headers
 * and signing in a set order.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import com.google.gson.Gson;
import com.norratia.android.server.model.sdk.SignInRequestEntityModel;
import com.norratia.android.server.model.sdk.ValidateTokenRequestEntityModel;

import app.util.CommonUtils;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

/**
 * Both forms answer an AuthTokenModel. The two-String form signs in with a username and password
 * (POST /sdk/v1/auth/token). The one-String form checks that a stored token is still valid (POST
 * /sdk/v1/auth/token/validate) and answers the user it belongs to with that same token; an unknown
 * token answers the invalid-credentials status.
 */
public final class AuthTokenRequest extends HttpPost {
    public AuthTokenRequest(String userName, String password) {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/auth/token");
        setUp(builder, new Gson().toJson(new SignInRequestEntityModel(userName, password)));
    }

    public AuthTokenRequest(String authToken) {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/auth/token/validate");
        setUp(builder, new Gson().toJson(new ValidateTokenRequestEntityModel(authToken)));
    }

    /**
     * The URI and body are set first, then the default and content-type headers are added, and
     * signing runs last on the request as it is finally built.
     */
    private void setUp(Uri.Builder builder, String json) {
        setURI(URI.create(builder.build().toString()));
        setEntity(new StringEntity(json, HTTP.UTF_8));
        RequestHeaders.addDefaultHeaders(this);
        addHeader("content-type", "application/json");
        CommonUtils.signRequest(this);
    }
}
