/*
 * Request body for a video search. Gson writes text, cat, sort and the two lists under those keys,
 * and by default leaves out any field that is null.
 */
package com.norratia.android.server.model.sdk;

import com.norratia.android.NorratiaSortModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFacet;
import com.norratia.android.server.model.sdk.metadata.MetadataFilter;

import java.util.List;

/**
 * Body of POST /sdk/v1/search/videos. cat limits the search to the videos of one feed (null
 * searches all); the facets and filters are written with their own Gson adapters.
 */
public class SearchVideosRequestEntityModel {
    public String text;
    public String cat;
    public NorratiaSortModel sort;
    // Raw lists: Gson writes each element with the adapter registered for its class.
    public List facets;
    public List filters;

    public SearchVideosRequestEntityModel(String text, String cat, NorratiaSortModel sort,
            List<MetadataFacet<?>> facets, List<MetadataFilter<?>> filters) {
        this.text = text;
        this.cat = cat;
        this.sort = sort;
        // The lists are stored as passed, not copied, so changing them before the body is written
        // changes what is sent.
        this.facets = facets;
        this.filters = filters;
    }
}
