/*
 * Lists the four orders a video search can ask for.
 */
package com.norratia.android;

/**
 * Sort orders of a video search. The ordinal is the position in the norratiaSortOptions
 * string-array, so both keep the same order.
 */
public enum NorratiaSortModel {
    TRENDING, RECENT, MOST_VIEWED, MOST_LIKED
}
