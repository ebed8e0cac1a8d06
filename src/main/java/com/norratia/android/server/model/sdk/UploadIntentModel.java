/*
 * Carries an upload's title, description, keywords, shares, metadata, local directory, hash,
 * server and local ids and flags; every list and string starts null and every flag false.
 */
package com.norratia.android.server.model.sdk;

import com.norratia.android.NorratiaMetadata;

import java.util.List;

public class UploadIntentModel {
    public String user_title;
    public String description;
    public List<String> keywords;
    public List<ShareModel> shares;
    public List<NorratiaMetadata> metadata;
    public String video_directory;
    public String video_hash;
    public String server_id;
    public String local_id;
    public boolean voice_enabled;
    public boolean tampered = false;
    public boolean is_reshare;
}
