/*
 * The element type is the raw MetadataFilter, so it must be read by a Gson with that adapter
 * registered.
 */
package com.norratia.android.server.model.sdk;

import com.norratia.android.server.model.sdk.metadata.MetadataFilter;

import java.util.List;

/**
 * The metadata of one video under one key, as filters. Read with the MetadataFilter adapter.
 */
public class VideoMetadataFilterListModel {
    public List<MetadataFilter> api_metadata_model;
}
