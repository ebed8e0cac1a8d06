package com.norratia.android.server.fetch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaSortModel;
import com.norratia.android.server.http.request.GenericPostRequest;
import com.norratia.android.server.request.SdkPostRequest;
import com.norratia.android.server.request.VideoMetadataRequest;
import com.norratia.android.server.request.ValidationType;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.SearchResultModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoMetadataFilterListModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFacet;
import com.norratia.android.server.model.sdk.metadata.MetadataFilter;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class SearchResponseLoader {
    /**
     * Returns null on any non-200 status or any exception, so callers cannot tell the two apart.
     */
    public static GenericResponseModel<VideoMetadataFilterListModel> fetchFilters(String cat, String keyword)
    {
        GenericResponseModel<VideoMetadataFilterListModel> responseObj = null;
        VideoMetadataRequest request = new VideoMetadataRequest(cat, keyword);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = null;
        try {
            response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Same adapter registrations as the search body in SdkPostRequest, so response
                // filters and facets are read with them.
                Gson gson = new GsonBuilder().registerTypeAdapter(MetadataFilter.class, MetadataFilter.newTypeAdapter().nullSafe()).registerTypeAdapter(MetadataFacet.class, MetadataFacet.newTypeAdapter().nullSafe()).create();
                String text = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                // An anonymous subclass keeps the full generic type at runtime, which a class
                // literal loses to erasure.
                Type responseType = new TypeToken<GenericResponseModel<VideoMetadataFilterListModel> >() {
						}.getType();
                responseObj = gson.fromJson(text, responseType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return responseObj;
    }
    /**
     * Same null-on-failure contract as fetchFilters, but posts to path and reads without the
     * metadata adapters.
     */
    public static GenericResponseModel<?> fetchGeneric(final String path){
    		GenericResponseModel<?> responseObj = null;
    		GenericPostRequest request = new GenericPostRequest(path);
    		HttpClient client = new DefaultHttpClient();
    		HttpResponse response = null;
    		try {
    			response = client.execute(request);
    			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    				Gson gson = new Gson();
    				final String text = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
    				Type responseType = new TypeToken<GenericResponseModel<?>>() {}.getType();
    				responseObj = gson.fromJson(text, responseType);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			return null;
    		}

    		return responseObj;
    }

    /**
     * Searches all videos for text (SdkPostRequest), filtered by the metadata and ordered by sort.
     * The result is read with the same metadata adapters as fetchFilters.
     * @param page next_page of the previous page, or null for the first page
     */
    public static GenericResponseModel<SearchResultModel> search(String page, String text, NorratiaSortModel sort, List<NorratiaMetadata> filters) {
        SdkPostRequest request = new SdkPostRequest(null, text, sort, filters);
        ServerCall.addPage(request, page);
        Gson gson = new GsonBuilder().registerTypeAdapter(MetadataFilter.class, MetadataFilter.newTypeAdapter().nullSafe()).registerTypeAdapter(MetadataFacet.class, MetadataFacet.newTypeAdapter().nullSafe()).create();
        return ServerCall.execute(request, new TypeToken<GenericResponseModel<SearchResultModel>>() {}.getType(), gson);
    }

    /**
     * Asks the server whether a username, email or password may be used for a new account. The
     * status is OK when it may; otherwise its reason says why not. There is no payload.
     */
    public static GenericResponseModel<?> validate(ValidationType type, String value) {
        return ServerCall.execute(new SdkPostRequest(type, value), new TypeToken<GenericResponseModel<?>>() {}.getType());
    }

    /**
     * Creates an account; the answer signs the new user in.
     */
    public static GenericResponseModel<AuthTokenModel> createProfile(String username, String email, String password) {
        return ServerCall.execute(new SdkPostRequest(username, email, password), new TypeToken<GenericResponseModel<AuthTokenModel>>() {}.getType());
    }

    /**
     * Changes the signed-in user's email; code confirms the change (the account password).
     * @return the updated user.
     */
    public static GenericResponseModel<UserModel> changeEmail(String email, String code) {
        return ServerCall.execute(new SdkPostRequest(email, code), new TypeToken<GenericResponseModel<UserModel>>() {}.getType());
    }
}
