/*
 * Request body holder, built once from an org.json array.
 */
package com.norratia.android.server.model.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONArray;

/**
 * Body of POST data host /v1/codecinfo/: the device's codec list. The org.json array is carried
 * as a Gson tree so that it is written as plain JSON.
 */
public class CodecRequestEntityModel {
    public JsonElement codec_info;

    public CodecRequestEntityModel(JSONArray codecInfo) {
        // A null array leaves codec_info null, and Gson omits a null field from the body by
        // default.
        if (codecInfo != null) {
            this.codec_info = JsonParser.parseString(codecInfo.toString());
        }
    }
}
