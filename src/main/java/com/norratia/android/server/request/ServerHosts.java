/*
 * Gives each request a new URI builder with scheme and host already set, reading both from system
 * properties on every call. Callers then add the path and query to their own builder, so two
 * requests never share one.
 */
package com.norratia.android.server.request;

import android.net.Uri;

/**
 * The one place that names the scheme and the two server hosts. Every request starts its URI here.
 * Each value is read from a system property at call time, so a test or a local server can point
 * the SDK elsewhere before (or between) requests:
 * <ul>
 * <li>{@code norratia.scheme} - default {@code https}</li>
 * <li>{@code norratia.sdkHost} - the SDK API host (signed requests), default
 * {@code sdk.clipshare.example}</li>
 * <li>{@code norratia.dataHost} - the data host (codec reports, analytics), default
 * {@code data.clipshare.example}</li>
 * </ul>
 * A host may carry a port, for example {@code 127.0.0.1:8080}.
 */
public final class ServerHosts {

    /**
     * Only the static factories are used; the class is never instantiated.
     */
    private ServerHosts() {
    }

    /** A new builder for the SDK API host, with scheme and authority set. */
    public static Uri.Builder sdk() {
        // encodedAuthority takes the value as already encoded, so a host:port pair passes through
        // with its colon intact.
        return new Uri.Builder().scheme(System.getProperty("norratia.scheme", "https"))
                .encodedAuthority(System.getProperty("norratia.sdkHost", "sdk.clipshare.example"));
    }

    /** A new builder for the data host, with scheme and authority set. */
    public static Uri.Builder data() {
        // The scheme property is shared with the SDK builder, so changing it moves both hosts at
        // once.
        return new Uri.Builder().scheme(System.getProperty("norratia.scheme", "https"))
                .encodedAuthority(System.getProperty("norratia.dataHost", "data.clipshare.example"));
    }
}
