/*
 * Six comparison operators a metadata filter can apply to one value.
 */
package com.norratia.android.server.model.sdk.metadata;

/**
 * How a filter compares a metadata value: equal, not equal, greater (or equal), less (or equal).
 * Sent and read by name.
 */
public enum MetadataOperator {
    EQ, NE, GT, GE, LT, LE
}
