/*
 * Holds a video reservation request's title, description, keywords, metadata entries and inversion
 * flag; both lists start empty rather than null.
 */
package com.norratia.android.server.model.sdk;

import com.norratia.android.NorratiaMetadata;

import java.util.ArrayList;
import java.util.List;

public class ReserveVideoRequestEntityModel {
    public List<NorratiaMetadata> metadata = new ArrayList<NorratiaMetadata>();
    public List<String> keywords = new ArrayList<String>();
    public String description;
    public String user_title;
    public boolean video_is_inverted;
}
