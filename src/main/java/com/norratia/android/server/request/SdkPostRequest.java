/*
 * Builds JSON POST requests, choosing the endpoint by constructor signature: video search, field
 * validation, account creation and email change go to the SDK host, while device and per-video
 * codec reports go to the data host. The SDK-host constructors serialize a request model with
 * Gson, set it as a UTF-8 string entity, add the default headers and a content-type, and sign
 * last. The two codec constructors set only a Content-Type header and the body, with no default
 * headers or signing. Because three overloads take only Strings, the argument count alone decides
 * which endpoint is hit.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaSortModel;
import com.norratia.android.device.DeviceConfigurator;
import com.norratia.android.server.model.data.CodecRequestEntityModel;
import com.norratia.android.server.model.data.VideoCodecRequestEntityModel;
import com.norratia.android.server.model.sdk.ChangeEmailRequestEntityModel;
import com.norratia.android.server.model.sdk.CreateProfileRequestEntityModel;
import com.norratia.android.server.model.sdk.SearchVideosRequestEntityModel;
import com.norratia.android.server.model.sdk.ValidateEmailRequestEntityModel;
import com.norratia.android.server.model.sdk.ValidatePasswordRequestEntityModel;
import com.norratia.android.server.model.sdk.ValidateUsernameRequestEntityModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFacet;
import com.norratia.android.server.model.sdk.metadata.MetadataFilter;
import com.norratia.android.server.model.sdk.metadata.MetadataOperator;
import com.norratia.android.server.model.sdk.metadata.MetadataType;

import app.util.CommonUtils;

import java.nio.charset.UnsupportedCharsetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public final class SdkPostRequest extends HttpPost {
    /**
     * Search constructor; SearchResponseLoader.search passes null for cat. The body bundles text,
     * cat, the sort model, a facet list and the optional filters.
     */
    public SdkPostRequest(String cat, String text, NorratiaSortModel sortModel, List<NorratiaMetadata> filters) {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/search/videos");
        setURI(URI.create(builder.build().toString()));
        // One STRING facet on the key tags with size 30 is requested on every search, whatever the
        // filters.
        List<MetadataFacet<?>> facets = new ArrayList<MetadataFacet<?>>();
        MetadataFacet<String> facet = new MetadataFacet<String>();
        facet.type = MetadataType.STRING;
        facet.key = "tags";
        facet.size = 30;
        facets.add(facet);
        // Stays null when filters is null or empty, so the model receives null rather than an
        // empty list.
        List<MetadataFilter<?>> mFilters = null;
        if (filters != null && !filters.isEmpty()) {
            mFilters = new ArrayList<MetadataFilter<?>>();
            for (NorratiaMetadata filter : filters) {
                MetadataFilter<Object> mFilter = new MetadataFilter<Object>();
                // Type matching is exact and case-sensitive: "DOUBLE" and "INTEGER" map across,
                // while "double", null or any other value falls back to STRING.
                if ("DOUBLE".equals(filter.getType()))
                    mFilter.type = MetadataType.DOUBLE;
                else if ("INTEGER".equals(filter.getType()))
                    mFilter.type = MetadataType.INTEGER;
                else
                    mFilter.type = MetadataType.STRING;
                // Every filter compares for equality; no other operator is produced.
                mFilter.operator = MetadataOperator.EQ;
                mFilter.key = filter.getKey();
                mFilter.value = filter.getValue();
                mFilters.add(mFilter);
            }
        }
        // These are the same adapters SearchResponseLoader uses to read responses, here used to
        // write MetadataFilter and MetadataFacet.
        Gson gson = new GsonBuilder().registerTypeAdapter(MetadataFilter.class, MetadataFilter.newTypeAdapter().nullSafe()).registerTypeAdapter(MetadataFacet.class, MetadataFacet.newTypeAdapter().nullSafe()).create();
        String json = gson.toJson(new SearchVideosRequestEntityModel(text, cat, sortModel, facets, mFilters));
        try {
            setEntity(new StringEntity(json, HTTP.UTF_8));
        } catch (UnsupportedCharsetException e) {
        }
        // Headers follow the entity, and signRequest runs only after the URI, body and all headers
        // are in place.
        RequestHeaders.addDefaultHeaders(this);
        addHeader("content-type", "application/json");
        CommonUtils.signRequest(this);
    }

    public SdkPostRequest(ValidationType type, String data) {
        String field = "";
        switch (type) {
            case USERNAME:
                field = "username";
                break;
            case EMAIL:
                field = "email";
                break;
            case PASSWORD:
                field = "password";
                break;
        }
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/validate").appendPath(field);
        setURI(URI.create(builder.build().toString()));
        // Stays {}, and field stays empty, only for a ValidationType outside these three cases.
        String json = "{}";
        Gson gson = new Gson();
        switch (type) {
            case USERNAME:
                json = gson.toJson(new ValidateUsernameRequestEntityModel(data));
                break;
            case EMAIL:
                json = gson.toJson(new ValidateEmailRequestEntityModel(data));
                break;
            case PASSWORD:
                json = gson.toJson(new ValidatePasswordRequestEntityModel(data));
                break;
        }
        try {
            setEntity(new StringEntity(json, HTTP.UTF_8));
        } catch (UnsupportedCharsetException e) {
        }
        RequestHeaders.addDefaultHeaders(this);
        addHeader("content-type", "application/json");
        CommonUtils.signRequest(this);
    }

    /**
     * Three Strings select account creation; the path ends with a slash.
     */
    public SdkPostRequest(String username, String email, String password) {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/account/");
        setURI(URI.create(builder.build().toString()));
        Gson gson = new Gson();
        CreateProfileRequestEntityModel model = new CreateProfileRequestEntityModel(username, email, password);
        String json = gson.toJson(model);
        try {
            setEntity(new StringEntity(json, HTTP.UTF_8));
        } catch (UnsupportedCharsetException e) {
        }
        RequestHeaders.addDefaultHeaders(this);
        addHeader("content-type", "application/json");
        CommonUtils.signRequest(this);
    }

    /**
     * Two Strings select the email change; both the new address and code go into
     * ChangeEmailRequestEntityModel.
     */
    public SdkPostRequest(String email, String code) {
        Uri.Builder builder;
        builder = ServerHosts.sdk().path("/sdk/v1/account/changeemail");
        setURI(URI.create(builder.build().toString()));
        Gson gson = new Gson();
        ChangeEmailRequestEntityModel model = new ChangeEmailRequestEntityModel(email, code);
        String json = gson.toJson(model);
        try {
            setEntity(new StringEntity(json, HTTP.UTF_8));
        } catch (UnsupportedCharsetException e) {
        }
        RequestHeaders.addDefaultHeaders(this);
        addHeader("content-type", "application/json");
        CommonUtils.signRequest(this);
    }

    // Reports the device's codec information to the data server
    public SdkPostRequest() {
        Uri.Builder builder;
        builder = ServerHosts.data().path("/v1/codecinfo/");
        setURI(URI.create(builder.build().toString()));
        // Only this header is set: no default headers, no lowercase content-type as on the SDK
        // paths, and no signRequest call.
        addHeader("Content-Type", "application/json");
        // Reads codec details from DeviceConfigurator's current status at construction time, so
        // the body reflects the device when the request is built.
        CodecRequestEntityModel request = new CodecRequestEntityModel(DeviceConfigurator.getStatus().getCodecInfo());
        Gson gson = new Gson();
        final String requestStr = gson.toJson(request);
        StringEntity entity = null;
        try {
            entity = new StringEntity(requestStr, "utf-8");
        } catch (UnsupportedCharsetException e) {
            Norratia.NorratiaLog.logError("Error encoding entity for post.");
            e.printStackTrace();
        }
        // If the charset were rejected, entity is still null here and the POST goes out without a
        // body.
        setEntity(entity);
    }

    /**
     * A single String selects the per-video codec report, pairing getVideoCodecInfo() with the id
     * on the data host at /v1/videocodecinfo/.
     */
    public SdkPostRequest(String videoId) {
        Uri.Builder builder;
        builder = ServerHosts.data().path("/v1/videocodecinfo/");
        setURI(URI.create(builder.build().toString()));
        addHeader("Content-Type", "application/json");
        VideoCodecRequestEntityModel request = new VideoCodecRequestEntityModel(DeviceConfigurator.getVideoCodecInfo(), videoId);
        Gson gson = new Gson();

        final String requestStr = gson.toJson(request);
        StringEntity entity = null;
        try {
            entity = new StringEntity(requestStr, "utf-8");
        } catch (UnsupportedCharsetException e) {
            Norratia.NorratiaLog.logError("Error encoding entity for post.");
            e.printStackTrace();
        }
        setEntity(entity);
    }
}
