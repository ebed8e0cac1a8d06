/*
 * Names the three account fields a validate request can check.
 */
package com.norratia.android.server.request;

/**
 * The account field a validate request checks.
 */
public enum ValidationType {
    USERNAME, EMAIL, PASSWORD
}
