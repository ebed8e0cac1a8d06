/*
 * Runs a video search off the UI thread through SearchResponseLoader.search with the query, sort,
 * metadata filters and page token. Then, on the UI thread, it appends the found videos to the
 * caller's list. On success the listener gets the next page token and the result's facets. On
 * failure it gets the status, or null when no result or no status came back. Success needs a
 * status equal to ERROR_CODE_OK and a non-null response.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaSortModel;
import com.norratia.android.server.fetch.SearchResponseLoader;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.SearchResultModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFacet;

import java.util.List;

/**
 * Runs one page of a video search and appends the results to the caller's list, which is changed
 * in place on the UI thread. The facets of the result are handed to the listener with the next
 * page token.
 */
public final class SearchTask extends AsyncTask<Void, Void, GenericResponseModel<SearchResultModel>> {
    private List<VideoModel> videos;
    private SearchListener listener;
    private String query;
    private NorratiaSortModel sortModel;
    private List<NorratiaMetadata> metadata;
    private String pageToken;

    public SearchTask(List<VideoModel> videos, SearchListener listener, String query,
            NorratiaSortModel sortModel, List<NorratiaMetadata> metadata, String pageToken) {
        this.videos = videos;
        this.listener = listener;
        this.query = query;
        this.sortModel = sortModel;
        this.metadata = metadata;
        this.pageToken = pageToken;
    }

    @Override
    protected final GenericResponseModel<SearchResultModel> doInBackground(Void... params) {
        // The page token goes as the request's ?page= parameter.
        return SearchResponseLoader.search(pageToken, query, sortModel, metadata);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<SearchResultModel> resp) {
        if (resp != null && resp.status != null && resp.response != null
                && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
            if (resp.response.video_list != null) {
                // Videos are appended before onFacetsReceived runs and even when no listener is
                // set; a null video_list adds nothing but still counts as a successful page.
                videos.addAll(resp.response.video_list);
            }
            if (listener != null) {
                listener.onFacetsReceived(resp.response.next_page, resp.response.facets);
            }
        } else if (resp != null && resp.status != null) {
            // A non-OK status, or an OK status with no response, lands here.
            if (listener != null) {
                listener.onSearchError(resp.status);
            }
        } else {
            if (listener != null) {
                // The listener gets null when the search produced no result or a result without a
                // status.
                listener.onSearchError(null);
            }
        }
    }

    public static interface SearchListener {
        public void onFacetsReceived(String nextPageToken, List<MetadataFacet> facets);

        public void onSearchError(StatusModel status);
    }
}
