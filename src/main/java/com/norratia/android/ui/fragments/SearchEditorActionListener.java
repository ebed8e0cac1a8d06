/*
 * Reacts to the query box's editor actions by copying its text into SearchFragment's searchQuery
 * and calling startSearch, working on the fragment's fields directly.
 */
package com.norratia.android.ui.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Runs a new search with the query box's text when the keyboard's search key (or enter) is
 * pressed.
 */
final class SearchEditorActionListener implements TextView.OnEditorActionListener {
	private SearchFragment fragment;

	SearchEditorActionListener(SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A hardware enter key sends both a down and an up event; counting only the down keeps one
		// press to one search.
		boolean enterPressed = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN;
		if (actionId == EditorInfo.IME_ACTION_SEARCH || enterPressed) {
			fragment.searchQuery = fragment.queryEditText.getText().toString();
			fragment.startSearch();
			// Returning true marks the action as handled; any other action returns false and keeps
			// its default behavior.
			return true;
		}
		return false;
	}
}
