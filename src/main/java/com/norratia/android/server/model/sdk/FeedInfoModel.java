/*
 * Plain Gson model; Gson creates it through the empty constructor.
 */
package com.norratia.android.server.model.sdk;

/**
 * Describes one feed tab: the id the feed is fetched by, its display name and a description.
 */
public class FeedInfoModel {
    public String id;
    public String name;
    public String description;

    public FeedInfoModel() {
    }

    /**
     * The arguments come in the order name, id, description, not field order: new
     * FeedInfoModel("Top", "t1", "d") gives id "t1".
     */
    public FeedInfoModel(String name, String id, String description) {
        this.name = name;
        this.id = id;
        this.description = description;
    }
}
