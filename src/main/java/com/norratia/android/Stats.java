/*
 * Gson turns the stored JSON into a Stats and back. record appends a bin or bumps the newest one,
 * and clear empties the list.
 */
package com.norratia.android;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Binned counters of one analytics event, stored as JSON such as
 * {"name":"LAUNCH_COUNT","bins":[{"day":19876,"count":3}]}: one bin per day (days since the
 * epoch, UTC) holding the number of events counted that day.
 */
final class Stats {
    private String name;
    /**
     * Kept in day order, because record only ever appends today's bin after the last one.
     */
    private List<Bin> bins = new ArrayList<Bin>();

    static final class Bin {
        long day;
        int count;
    }

    /**
     * For Gson.
     */
    private Stats() {
    }

    Stats(String name) {
        this.name = name;
    }

    static Stats fromJson(String json) {
        return new Gson().fromJson(json, Stats.class);
    }

    /**
     * Counts one event in today's bin.
     */
    void record() {
        // Whole days since the epoch by integer division; for example, 172800000 ms gives day 2.
        long today = System.currentTimeMillis() / (24L * 60 * 60 * 1000);
        Bin last = bins.isEmpty() ? null : bins.get(bins.size() - 1);
        // Only the last bin is compared, so a count always lands in the newest bin or a new one.
        if (last == null || last.day != today) {
            last = new Bin();
            last.day = today;
            bins.add(last);
        }
        last.count++;
    }

    /**
     * Clears every bin.
     */
    void clear() {
        bins.clear();
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
