/*
 * Three kinds a metadata value may take: text, floating-point or integer.
 */
package com.norratia.android.server.model.sdk.metadata;

/**
 * The kind of a metadata value; sent and read by name.
 */
public enum MetadataType {
    STRING, DOUBLE, INTEGER
}
