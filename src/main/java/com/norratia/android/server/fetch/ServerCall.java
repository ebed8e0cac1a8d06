/*
 * Package-private core of this package's fetch helpers: they build a request and a Gson Type, and
 * execute sends the request and deserializes the body into the envelope. addPage adjusts a
 * request's URI and must run before execute.
 */
package com.norratia.android.server.fetch;

import android.net.Uri;

import com.google.gson.Gson;
import com.norratia.android.server.model.sdk.GenericResponseModel;

import java.lang.reflect.Type;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The one round trip behind the fetch helpers added beside the older ones: send the request on a
 * new client and parse a 200 body as the given GenericResponseModel type. Like the older helpers
 * it returns null for any other status and after any exception, whose trace is printed.
 */
final class ServerCall {

    private ServerCall() {
    }

    /**
     * Asks for a later page of a request built without a page argument, with the "page" query
     * parameter the paged requests use. The URI is not part of the signature, so the request stays
     * validly signed. A null page leaves the request as it is (the first page).
     */
    static void addPage(HttpRequestBase request, String page) {
        if (page != null) {
            // Appends with '?', so the URI must not already carry a query; Uri.encode escapes the
            // token, so "a b" becomes "a%20b".
            request.setURI(URI.create(request.getURI() + "?page=" + Uri.encode(page)));
        }
    }

    static <T> GenericResponseModel<T> execute(HttpUriRequest request, Type type) {
        // A fresh Gson has no custom adapters; use the three-argument form for models that need
        // registered adapters, such as the metadata ones.
        return execute(request, type, new Gson());
    }

    static <T> GenericResponseModel<T> execute(HttpUriRequest request, Type type, Gson gson) {
        try {
            HttpResponse response = new DefaultHttpClient().execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // The body is decoded as UTF-8, and an empty body or a literal null also parses to
                // null.
                return gson.fromJson(EntityUtils.toString(response.getEntity(), "UTF-8"), type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
