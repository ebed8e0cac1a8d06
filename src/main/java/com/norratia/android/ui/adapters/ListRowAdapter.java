/*
 * Base for the list adapters here: it holds an inflater and the item list, reports the count as
 * the list's size and uses positions as ids.
 */
package com.norratia.android.ui.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Rows over the caller's list, which is used as is and changed by the caller in place.
 */
abstract class ListRowAdapter<T> extends BaseAdapter {
    protected final LayoutInflater inflater;
    protected final List<T> items;

    ListRowAdapter(FragmentActivity activity, List<T> items) {
        this.inflater = LayoutInflater.from(activity);
        // No copy is made, so the caller must call notifyDataSetChanged after changing the list.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** The item at position, or null for a position outside the data (such as a footer). */
    @Override
    public T getItem(int position) {
        return (position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Because ids are positions, they shift whenever the caller inserts or removes items.
        return position;
    }
}
