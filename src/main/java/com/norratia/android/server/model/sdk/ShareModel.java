package com.norratia.android.server.model.sdk;

/**
 * One share target of an upload intent. No part of this SDK reads or writes one yet; it only
 * gives UploadIntentModel.shares its element type.
 */
public class ShareModel {
}
