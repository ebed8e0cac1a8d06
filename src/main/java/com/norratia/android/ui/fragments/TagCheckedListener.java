/*
 * Reacts to a tag chip's check change by adding or removing its label in SearchFragment's
 * selectedTags, then starting a new search.
 */
package com.norratia.android.ui.fragments;

import android.widget.CompoundButton;

/**
 * Adds or removes a tag of the tag cloud from the search filter and searches again.
 */
final class TagCheckedListener implements CompoundButton.OnCheckedChangeListener {
	private SearchFragment fragment;

	TagCheckedListener(SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The button's visible text is used as the tag value.
		String tag = buttonView.getText().toString();
		if (isChecked) {
			fragment.selectedTags.add(tag);
		} else {
			fragment.selectedTags.remove(tag);
		}
		// Every change, checked or unchecked, starts a search, so each toggle makes its own
		// request.
		fragment.startSearch();
	}
}
