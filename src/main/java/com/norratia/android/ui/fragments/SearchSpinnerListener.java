/*
 * Reacts to the sort spinner for SearchFragment by mapping the picked position to a
 * NorratiaSortModel, storing it in the fragment and starting a new search.
 */
package com.norratia.android.ui.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.norratia.android.NorratiaSortModel;

/**
 * Applies the sort picked in the spinner and searches again. The spinner positions follow the
 * order of NorratiaSortModel.
 */
final class SearchSpinnerListener implements AdapterView.OnItemSelectedListener {
	private SearchFragment fragment;

	SearchSpinnerListener(SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the first constant of NorratiaSortModel, position 1 the second, and so on.
		NorratiaSortModel selected = NorratiaSortModel.values()[position];
		// The spinner also reports its initial selection; only a real change searches again.
		if (selected != fragment.sortModel) {
			fragment.sortModel = selected;
			fragment.startSearch();
		}
	}

	@Override
	public final void onNothingSelected(AdapterView<?> parent) {
	}
}
