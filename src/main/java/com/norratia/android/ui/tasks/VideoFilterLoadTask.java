/*
 * Loads the metadata filters for a filter type and value through SearchResponseLoader. It hands
 * either the resulting MetadataFilter list or the failure status to a listener, and a null
 * listener receives nothing.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.fetch.SearchResponseLoader;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoMetadataFilterListModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFilter;

import java.util.List;

public final class VideoFilterLoadTask extends
        AsyncTask<Void, Void, GenericResponseModel<VideoMetadataFilterListModel>> {
    /**
     * Both strings are passed to fetchFilters unchanged; the task does not check them for null.
     */
    private String filterType;
    private String filterValue;

    private VideoFilterListener listener;

    public VideoFilterLoadTask(VideoFilterListener listener, String filterType, String filterValue) {
        this.listener = listener;
        this.filterType = filterType;
        this.filterValue = filterValue;
    }

    @Override
    protected final GenericResponseModel<VideoMetadataFilterListModel> doInBackground(Void... params) {
        return SearchResponseLoader.fetchFilters(filterType, filterValue);
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<VideoMetadataFilterListModel> resp) {
        // Success needs a non-null response, status and payload, with status equal to
        // ERROR_CODE_OK.
        if (resp != null && resp.status != null && resp.response != null
                && resp.status.equals(StatusModel.ERROR_CODE_OK)) {
            if (listener != null) {
                // The list read from api_metadata_model is passed through as received, with no
                // null check.
                listener.onFiltersLoaded(resp.response.api_metadata_model);
            }
        } else if (resp != null && resp.status != null) {
            if (listener != null) {
                listener.onFiltersFailed(resp.status);
            }
        } else {
            if (listener != null) {
                listener.onFiltersFailed(null);
            }
        }
    }

    public static interface VideoFilterListener {
        public void onFiltersLoaded(List<MetadataFilter> filters);

        public void onFiltersFailed(StatusModel status);
    }
}
