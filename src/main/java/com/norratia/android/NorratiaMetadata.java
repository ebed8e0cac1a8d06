/*
 * Holds one key, value and type triple with getters only; Gson fills the private fields of
 * instances made through the empty constructor.
 */
package com.norratia.android;

/**
 * A developer-supplied key/value item that videos carry and searches filter on. The type is
 * "STRING", "INTEGER" or "DOUBLE"; the value is always held as text.
 */
public class NorratiaMetadata {
    private String key;
    private String value;
    private String type;

    /**
     * For Gson, which fills the fields from JSON.
     */
    public NorratiaMetadata() {
    }

    /**
     * Stores the three strings as given; nothing here checks the type against the three named
     * ones.
     */
    public NorratiaMetadata(String key, String value, String type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
