/*
 * Gives a plain tag string the metadata shape searches use; for example, tag speedrun becomes
 * tags, speedrun, STRING.
 */
package com.norratia.android;

/**
 * A tag, kept as the STRING metadata item under the key "tags".
 */
public class NorratiaTag extends NorratiaMetadata {

    public NorratiaTag(String tag) {
        super("tags", tag, "STRING");
    }
}
