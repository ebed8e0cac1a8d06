/*
 * Fluent builder in which each setter stores one value and returns this. build() passes the values
 * to scribe's ServiceBuilder and wraps the resulting service, together with the class, in an
 * OAuthAccount. setClass must be called before build, because build dereferences apiClass.
 */
package com.norratia.android.server.fetch;

import norratia.sdk.core.auth.ShareTargets.OAuthAccount;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.Api;

/**
 * Collects what an OAuth 1.0 or 2.0 share target needs and builds its account around the scribe
 * service. The class is a share target's scribe Api class; the scope may stay null.
 */
public class OAuthRequestBuilder {
    private Class<?> apiClass;
    private String apiKey;
    private String apiSecret;
    private String scope;
    private String callback;

    public OAuthRequestBuilder setClass(Class<?> apiClass) {
        this.apiClass = apiClass;
        return this;
    }

    public OAuthRequestBuilder setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public OAuthRequestBuilder setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
        return this;
    }

    public OAuthRequestBuilder setScope(String scope) {
        this.scope = scope;
        return this;
    }

    public OAuthRequestBuilder setCallback(String callback) {
        this.callback = callback;
        return this;
    }

    public OAuthAccount build() {
        // asSubclass throws ClassCastException when the class is not a scribe Api, so a wrong
        // class fails here rather than later.
        ServiceBuilder builder = new ServiceBuilder().provider(apiClass.asSubclass(Api.class)).apiKey(apiKey)
                .apiSecret(apiSecret).callback(callback);
        if (scope != null) {
            builder.scope(scope);
        }
        return new OAuthAccount(builder.build(), apiClass);
    }
}
