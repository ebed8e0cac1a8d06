/*
 * Shows a grid of videos found by a query, a tag set and a metadata list, with an optional sort
 * and tag-filter panel. onCreateView wires the query field, grid and listeners, then may start a
 * search. startSearch clears the shared videos list, cancels any running SearchTask and starts a
 * new one that fills that list. The task reports back through onFacetsReceived or onSearchError,
 * which update the footers, the page token and the tag chips, while onGlobalLayout keeps a spacer
 * row and the pull bar matched to the panel's measured height.
 */
package com.norratia.android.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaMetadata;
import com.norratia.android.NorratiaSortModel;
import com.norratia.android.NorratiaTag;
import com.norratia.android.SettingsManager;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.VideoModel;
import com.norratia.android.server.model.sdk.metadata.MetadataFacet;
import com.norratia.android.server.model.sdk.metadata.MetadataType;
import com.norratia.android.ui.adapters.VideoFeedListener;
import com.norratia.android.ui.adapters.VideoGridAdapter;
import com.norratia.android.ui.tasks.SearchTask;
import com.norratia.android.ui.views.FlowLayout;
import com.norratia.android.ui.views.PullToRefreshGridView;
import core.ui.base.app.BaseFragment;
import app.util.CommonUtils;
import com.norratia.android.ui.util.ViewUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SearchFragment extends BaseFragment implements ViewTreeObserver.OnGlobalLayoutListener, SearchTask.SearchListener {
    private String initialTag = null;
    private String headerTitle = null;
    EditText queryEditText;
    PullToRefreshGridView resultsGrid;
    private View rootView;
    private Spinner sortSpinner;
    private ViewGroup sortFilterView;
    private FrameLayout loadingFooter;
    private TextView messageFooter;
    String searchQuery;
    /**
     * Default sort; the three-argument constructor overrides it, and its ordinal also selects the
     * spinner entry.
     */
    NorratiaSortModel sortModel = NorratiaSortModel.TRENDING;
    /**
     * Tags sent as NorratiaTag entries on every search; being a set, a tag added twice is sent
     * once.
     */
    Set<String> selectedTags = new HashSet();
    /**
     * Tag values from the last response, rendered as toggle chips; cleared on error so no stale
     * chips remain.
     */
    private List<MetadataFacet.FacetValue> facetValues = new ArrayList();
    List<NorratiaMetadata> metadata;
    SearchTask searchTask;
    /**
     * Shared with videoAdapter and handed to each SearchTask, which fills it; the adapter shows
     * changes only after notifyDataSetChanged.
     */
    List<VideoModel> videos = new ArrayList();
    VideoGridAdapter videoAdapter;
    private boolean showHeader = false;
    boolean loading = false;
    /**
     * Set false only when a response carries a page token, and set true again on an error or a
     * null token.
     */
    boolean reachedEnd = true;
    /**
     * Token for the next page; startSearch resets it to null so each new search begins at the
     * first page.
     */
    String nextPageToken = null;
    /**
     * Saved in onPause and restored in onCreateView, so a recreated view reopens at the same
     * scroll offset; a new search resets it to 0.
     */
    private int scrollPosition = 0;
    VideoFeedListener filterPanel;
    final HashMap<String, NorratiaSortModel> sortModelsByName = new SortModelMap();
    /**
     * -1 never equals a measured height, so the first onGlobalLayout after a reset always applies
     * the height.
     */
    private int lastMeasuredHeight = -1;
    private View filterSpacer;

  	public SearchFragment() { }

  	/**
  	 * headerTitle is only displayed when showHeader is set, which this constructor leaves false,
  	 * so the tag acts here mainly as a filter.
  	 */
  	public SearchFragment(String tag) {
  		initialTag = tag;
  		headerTitle = tag;
  	}

  	/**
  	 * sort is a NorratiaSortModel ordinal; a value outside the enum's range throws
  	 * ArrayIndexOutOfBoundsException. Metadata entries keyed "tags" are moved into selectedTags
  	 * when the view is created.
  	 */
  	public SearchFragment(String title, String metadataJson, int sort) {
  		// showHeader swaps the query field for a title or logo bar and the back button for a close
  		// button.
  		headerTitle = title;
  		showHeader = true;

  		// A type token is needed because Gson cannot recover the generic List element type from a
  		// plain Class.
  		Type metadataListType = new MetadataTypeToken().getType();
  		metadata = new Gson().fromJson(metadataJson, metadataListType);

  		sortModel = NorratiaSortModel.values()[sort];
  	}

  	@Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resources are looked up by name through CommonUtils rather than through R constants.
        rootView = inflater.inflate(CommonUtils.getResourceId("layout", "z_norratia_fragment_search"), container, false);

        queryEditText = (EditText) rootView.findViewById(CommonUtils.getResourceId("id", "query_edit_text"));
        sortFilterView = (ViewGroup) rootView.findViewById(CommonUtils.getResourceId("id", "sortFilterView"));
        sortSpinner = (Spinner) rootView.findViewById(CommonUtils.getResourceId("id", "sortSpinner"));
        resultsGrid = (PullToRefreshGridView) rootView.findViewById(CommonUtils.getResourceId("id", "list"));

        // With a header the close button finishes the whole host activity; without one the back
        // button gets the shared back listener.
        if (showHeader) {

        	ImageView backButton = (ImageView) rootView.findViewById(CommonUtils.getResourceId("id", "header_back"));
        	backButton.setVisibility(View.GONE);

        	ImageView closeButton = (ImageView) rootView.findViewById(CommonUtils.getResourceId("id", "header_close"));
        	closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getHostActivity().finish();
				}
        	});
        } else {

            ImageView closeButton = (ImageView) rootView.findViewById(CommonUtils.getResourceId("id", "header_close"));
            closeButton.setVisibility(View.GONE);

            ImageView backButton = (ImageView) rootView.findViewById(CommonUtils.getResourceId("id", "header_back"));
            backButton.setOnClickListener(ViewUtils.createBackClickListener());
        }

        // With a header the query field is always hidden, so the search cannot be edited; an empty
        // or null title shows the logo bar instead of text.
        if (showHeader) {
        	if (headerTitle == null || headerTitle.isEmpty()) {

        		queryEditText.setVisibility(View.GONE);

        		ImageView headerBar = (ImageView) rootView.findViewById(CommonUtils.getResourceId("id", "norratia_header"));
        		headerBar.setVisibility(View.VISIBLE);
        	} else {

        		queryEditText.setVisibility(View.GONE);

        		TextView headerText = (TextView) rootView.findViewById(CommonUtils.getResourceId("id", "header_text"));
        		headerText.setVisibility(View.VISIBLE);
        		headerText.setText(headerTitle);
        	}
        }


        queryEditText.setOnEditorActionListener(new SearchEditorActionListener(this));
        resultsGrid.setOnItemClickListener(new SearchItemClickListener(this));

        // Binds the adapter to the same videos list the search task fills, so clearing or filling
        // it changes the grid.
        videoAdapter = new VideoGridAdapter(getHostActivity(), videos, false, null, null);
        resultsGrid.setAdapter(videoAdapter);
        resultsGrid.setOnScrollListener(new SearchScrollListener(this));
        resultsGrid.setRefreshable(false);
        resultsGrid.setMaxPullDistance(CommonUtils.getDimensionResource("norratiaRefreshMaxOverscroll"));

        // A non-null token here means the view was recreated after a page arrived with more to
        // come, so the loading footer is rebuilt on the new grid.
        if (nextPageToken != null) {
        	resultsGrid.removeFooterView(loadingFooter);

        	loadingFooter = new FrameLayout(getHostActivity());
        	AbsListView.LayoutParams fl_params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        	loadingFooter.setLayoutParams(fl_params);
        	loadingFooter.setPadding(0, CommonUtils.getDimensionResource("norratiaWatchPadding"), 0, CommonUtils.getDimensionResource("norratiaWatchPadding"));
        	ViewUtils.showLoading(loadingFooter);

        	resultsGrid.addFooterView(loadingFooter);
        }

        resultsGrid.setScrollY(scrollPosition);

        // sort and tag filters are only shown for this app id
        if (SettingsManager.getSessionTime() == 382815495L) {
        	lastMeasuredHeight = -1; // force the view to resize

        	// mutate() gives this spinner its own background drawable, so the gray tint does not
        	// reach other views sharing it.
        	sortSpinner.getBackground().mutate().setColorFilter(Color.parseColor("#dddddd"), PorterDuff.Mode.MULTIPLY);

        	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        			getHostActivity(), CommonUtils.getResourceId("array", "norratiaSortOptions"), CommonUtils.getResourceId("layout", "z_norratia_view_sort_item"));
        	adapter.setDropDownViewResource(CommonUtils.getResourceId("layout", "z_norratia_view_sort_dropdown_item"));
        	sortSpinner.setAdapter(adapter);
        	// Relies on norratiaSortOptions listing its entries in the same order as
        	// NorratiaSortModel.
        	sortSpinner.setSelection(sortModel.ordinal());

        	sortSpinner.setOnItemSelectedListener(new SearchSpinnerListener(this));
        	// The first grid row is a spacer as high as the filter panel lying over it.
        	filterSpacer = new View(getHostActivity());
        	resultsGrid.addHeaderView(filterSpacer);

        	// Re-renders chips from an earlier search when the view is recreated, since
        	// facetValues survives but the new views are empty.
        	if (videos.size() > 0) {
        		renderFilters();
        	}
        } else {
        	// In this branch filterSpacer and filterPanel are never set here, so onGlobalLayout
        	// has nothing to resize.
        	sortFilterView.setVisibility(View.GONE);
        }

        // A fresh search screen with no query and no tag focuses the field and forces the keyboard
        // open.
        if ((searchQuery == null || searchQuery.isEmpty()) && initialTag == null) {
        	queryEditText.requestFocus();
        	InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        // An initial tag alone, with an empty query, drives the first search; the set is cleared
        // so only that tag applies.
        if (SettingsManager.getSessionTime() == 382815495L && initialTag != null) {
        	searchQuery = "";
        	selectedTags.clear();
    		selectedTags.add(initialTag);
    		startSearch();
    	}

        // "tags" entries are moved out of metadata into selectedTags, so each is sent once as a
        // NorratiaTag; other entries pass through unchanged. The search runs whenever metadata is
        // non-null, even if it is empty.
        if (metadata != null) {
        	Iterator<NorratiaMetadata> metaItr = metadata.iterator();
        	while (metaItr.hasNext()) {
        		NorratiaMetadata next = metaItr.next();
        		if (next.getKey().equals("tags")) {

        			// Removing through the iterator avoids a ConcurrentModificationException while
        			// the list is being walked.
        			metaItr.remove();
        			selectedTags.add(next.getValue());
        		}
        	}
    		// When the initial-tag search above has already started, this second call cancels it
    		// and searches again with the metadata added.
    		startSearch();
        }

        return rootView;
    }

    @Override
    public final void onPause() {
    	super.onPause();

    	// Stops an in-flight search when the fragment leaves the foreground; the next search
    	// starts over.
    	if (searchTask != null) {
            searchTask.cancel(true);
        }

    	scrollPosition = resultsGrid.getScrollY();
    	CommonUtils.hideKeyboard(getHostActivity(), queryEditText);
    }

    final void startSearch() {
    	// Old footers are dropped first so the grid never holds two loading or message footers at
    	// once.
    	resultsGrid.removeFooterView(loadingFooter);
    	resultsGrid.removeFooterView(messageFooter);

    	loadingFooter = new FrameLayout(getHostActivity());
    	AbsListView.LayoutParams fl_params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    	loadingFooter.setLayoutParams(fl_params);
    	loadingFooter.setPadding(0, CommonUtils.getDimensionResource("norratiaWatchPadding"), 0, CommonUtils.getDimensionResource("norratiaWatchPadding"));
    	ViewUtils.showLoading(loadingFooter);

    	resultsGrid.addFooterView(loadingFooter);

    	// The list is emptied before the new task is built, because that task fills this same
    	// list.
    	videos.clear();
    	videoAdapter.notifyDataSetChanged();
    	loading = true;

    	if (searchTask != null) {
            searchTask.cancel(true);
        }

    	nextPageToken = null;

    	List<NorratiaMetadata> requestMetadata = new ArrayList<NorratiaMetadata>();
		// Re-adding the initial tag on every search keeps it applied even after the user turns its
		// chip off; the set ignores the duplicate.
		if (SettingsManager.getSessionTime() == 382815495L && initialTag != null) {
			selectedTags.add(initialTag);
		}

		// Tags go first and other metadata after; e.g. initial tag "a" plus selected "b" and one
		// metadata item give three entries, with the tags in HashSet order.
		if (selectedTags != null && !selectedTags.isEmpty()) {
			for (String tag : selectedTags) {
				requestMetadata.add(new NorratiaTag(tag));
			}
		}

		if (metadata != null && !metadata.isEmpty()) {
			for (NorratiaMetadata item : metadata) {
				requestMetadata.add(item);
			}
		}

    	// nextPageToken is null here, so the request always asks for the first page.
    	searchTask = new SearchTask(videos, this, searchQuery, sortModel, requestMetadata, nextPageToken);
        searchTask.execute();

        // A new result set starts at the top, so the saved scroll offset is reset.
        scrollPosition = 0;

        CommonUtils.hideKeyboard(getHostActivity(), queryEditText);
    }

    @Override
    public final void onFacetsReceived(String nextPageToken, List<MetadataFacet> facets) {
    	// By this point the task has put its results into the shared videos list, so the adapter
    	// only needs notifying.
    	videoAdapter.notifyDataSetChanged();
    	loading = false;
    	this.nextPageToken = nextPageToken;

    	// Facets are collected only under the same session check that shows the filter panel.
    	if (SettingsManager.getSessionTime() == 382815495L) {
    		facetValues.clear();

    		for (MetadataFacet<?> facet : facets) {
    			// Only STRING facets become chips; each value is cast to String, and one equal to
    			// initialTag is skipped because it is always sent anyway.
    			if (facet.type == MetadataType.STRING) {
    				for (MetadataFacet.FacetValue value : facet.values) {
						if (!((String) value.value).equals(initialTag)) {
							facetValues.add(value);
						}
					}
    			}
    		}

    		renderFilters();
    	}

		// A null token means no further page: the loading footer goes, and an empty result set
		// gets a "no results" message footer.
		if (nextPageToken == null) {
	    	reachedEnd = true;
	    	resultsGrid.removeFooterView(loadingFooter);

	    	if (videos.size() == 0) {
	    		resultsGrid.removeFooterView(messageFooter);

	    		messageFooter = new TextView(getHostActivity());
	    		AbsListView.LayoutParams tv_params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	    		messageFooter.setLayoutParams(tv_params);
	    		messageFooter.setPadding(CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"),
	        						     CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"));
	    		messageFooter.setGravity(Gravity.CENTER);
	    		messageFooter.setText(CommonUtils.getStringResource("norratiaNoSearchResults"));
	    		messageFooter.setTextColor(Color.BLACK);
	        	resultsGrid.addFooterView(messageFooter);
	        }
	    } else {
	    	reachedEnd = false;
	    }
    }

    private void renderFilters() {
        sortFilterView.setVisibility(View.VISIBLE);
        TextView filterText = (TextView) sortFilterView.findViewById(CommonUtils.getResourceId("id", "filterText"));
		FlowLayout tagCloud = (FlowLayout) sortFilterView.findViewById(CommonUtils.getResourceId("id", "tagCloud"));
        // Chips are rebuilt from scratch on every render, so a chip's checked state always comes
        // from selectedTags.
        tagCloud.removeAllViews();

		if (facetValues.size() == 0) {
			filterText.setVisibility(View.GONE);
			tagCloud.setVisibility(View.GONE);
		} else {
			filterText.setVisibility(View.VISIBLE);
			tagCloud.setVisibility(View.VISIBLE);

			for (MetadataFacet.FacetValue facetValue : facetValues) {
				String value = (String) facetValue.value;

				ToggleButton tag = (ToggleButton) ((LayoutInflater) getHostActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				    	.inflate(CommonUtils.getResourceId("layout", "z_norratia_view_tag"), tagCloud, false);
				tag.setLayoutParams(tagCloud.generateDefaultLayoutParams());

				tag.setText(value);
				tag.setTextOn(value);
				tag.setTextOff(value);

				if (selectedTags.contains(value)) {
					tag.setChecked(true);
				} else {
					tag.setChecked(false);
				}

				// Each chip gets its own listener tied to this fragment.
				tag.setOnCheckedChangeListener(new TagCheckedListener(this));

				tagCloud.addView(tag);
			}
		}

		// The panel helper is made on the first render and later only pointed at the current panel
		// view, which changes when the view is recreated.
		if (filterPanel== null) {
    		filterPanel = new VideoFeedListener(sortFilterView, 0);
    	} else {
    		filterPanel.setHeaderView(sortFilterView);
    	}

		// Removing before adding keeps this fragment registered exactly once, however often
		// renderFilters runs.
		sortFilterView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		sortFilterView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		filterPanel.refresh();
    }

    @Override
    public final void onSearchError(StatusModel statusModel) {
    	Norratia.NorratiaLog.logVerbose("Something went wrong when trying to fetch feed page.");

        if (statusModel != null) {
            Norratia.NorratiaLog.logVerbose("  code: " + statusModel.status_code);
            Norratia.NorratiaLog.logVerbose("  reason: " + statusModel.status_reason);
        }

        // The end is marked so no further page is expected; any loading or old message footer is
        // replaced by the error message.
        reachedEnd = true;
    	resultsGrid.removeFooterView(loadingFooter);
    	resultsGrid.removeFooterView(messageFooter);

    	messageFooter = new TextView(getHostActivity());
		AbsListView.LayoutParams tv_params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		messageFooter.setLayoutParams(tv_params);
		messageFooter.setPadding(CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"),
						     CommonUtils.getDimensionResource("norratiaWatchPadding"), CommonUtils.getDimensionResource("norratiaWatchPadding"));
		messageFooter.setGravity(Gravity.CENTER);
		messageFooter.setText(CommonUtils.getStringResource("norratiaErrorRetrievingFeed"));
		messageFooter.setTextColor(Color.BLACK);
		resultsGrid.addFooterView(messageFooter);

		// Clearing the chip values makes the next renderFilters hide the tag cloud.
		facetValues.clear();
    }

    @Override
    public final void onGlobalLayout() {
    	if (filterPanel != null) {
			int newHeight = sortFilterView.getMeasuredHeight();
			// Acts only when the panel's height changes, e.g. from 120 to 180 px when a second row
			// of chips appears: the spacer row, pull bar margin and panel helper all get 180.
			if (lastMeasuredHeight != newHeight) {
				filterPanel.setHeaderHeight(newHeight);
				resultsGrid.setPullBarTopMargin(newHeight);
				filterSpacer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight));

				filterPanel.applyHeight();
				lastMeasuredHeight = newHeight;
			}
    	}
    }
}
