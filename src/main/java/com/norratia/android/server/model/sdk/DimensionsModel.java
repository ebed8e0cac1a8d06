/*
 * The no-argument constructor lets Gson create the object; the other one sets both sizes at once.
 */
package com.norratia.android.server.model.sdk;

/**
 * Encoder dimensions in pixels.
 */
public class DimensionsModel {
    public int width;
    public int height;

    public DimensionsModel() {
    }

    public DimensionsModel(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
