package com.norratia.android.server.fetch;

import com.a.a.KC_d;
import com.a.a.KC_e$KC_a;
import com.a.a.c.KC_a;
import com.norratia.android.server.http.request.GenericPostRequest;
import com.norratia.android.server.request.SearchGetRequest;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.VideoMetadataFilterListModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFacet;
import com.norratia.android.server.model.sdk.metadata.MetadataFilter;

import java.lang.reflect.Type;

import org.apache.http.HttpResponse;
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
        SearchGetRequest request = new SearchGetRequest(cat, keyword);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = null;
        try {
            response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                // Same adapter registrations as the search body in SdkPostRequest, so response
                // filters and facets are read with them.
                KC_d gson = new KC_e$KC_a().a(MetadataFilter.class, MetadataFilter.newTypeAdapter().nullSafe()).a(MetadataFacet.class, MetadataFacet.newTypeAdapter().nullSafe()).a();
                String temp = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                // An anonymous subclass keeps the full generic type at runtime, which a class
                // literal loses to erasure.
                Type responseType = new KC_a<GenericResponseModel<VideoMetadataFilterListModel> >() {
						}.b();
                responseObj = gson.a(temp, responseType);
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
    			if (response.getStatusLine().getStatusCode() == 200) {
    				KC_d gson = new KC_d();
    				final String temp = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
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
