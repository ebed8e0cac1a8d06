/*
 * Parse with a Gson that has the MetadataFacet adapter, which means ServerCall.execute's
 * three-argument form, since the two-argument form uses a plain Gson.
 */
package com.norratia.android.server.model.sdk;

import com.norratia.android.server.model.sdk.metadata.MetadataFacet;

import java.util.List;

/**
 * One page of search results with the facets (value counts) of the whole result. Read with the
 * MetadataFacet adapter; next_page is null on the last page.
 */
public class SearchResultModel {
    public List<VideoModel> video_list;
    public String next_page;
    public List<MetadataFacet> facets;
}
