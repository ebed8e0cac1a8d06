/*
 * Converts the org.json object into a Gson tree, the same way the codec-list body does, and pairs
 * it with the video id.
 */
package com.norratia.android.server.model.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONObject;

/**
 * Body of POST data host /v1/videocodecinfo/: the codec settings a video was recorded with.
 */
public class VideoCodecRequestEntityModel {
    public JsonElement video_codec_info;
    public String video_id;

    public VideoCodecRequestEntityModel(JSONObject videoCodecInfo, String videoId) {
        // A null object leaves video_codec_info null, so by default only video_id is written.
        if (videoCodecInfo != null) {
            this.video_codec_info = JsonParser.parseString(videoCodecInfo.toString());
        }
        this.video_id = videoId;
    }
}
