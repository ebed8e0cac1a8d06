/*
 * A HashMap filled at construction with every NorratiaSortModel constant under its name(), giving
 * a lookup from a stored name back to the constant.
 */
package com.norratia.android.ui.fragments;

import com.norratia.android.NorratiaSortModel;

import java.util.HashMap;

/**
 * Every sort model, keyed by its name.
 */
final class SortModelMap extends HashMap<String, NorratiaSortModel> {
    private static final long serialVersionUID = 1L;

    SortModelMap() {
        for (NorratiaSortModel sortModel : NorratiaSortModel.values()) {
            // name() gives the declared constant name, so the keys do not depend on toString.
            put(sortModel.name(), sortModel);
        }
    }
}
