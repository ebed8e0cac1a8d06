package com.norratia.android.ui.fragments;

import com.google.gson.reflect.TypeToken;
import com.norratia.android.NorratiaMetadata;

import java.util.List;

/**
 * The type of a metadata constraint list, used to parse the JSON constraints given to the search
 * screen.
 */
final class MetadataTypeToken extends TypeToken<List<NorratiaMetadata>> {
}
