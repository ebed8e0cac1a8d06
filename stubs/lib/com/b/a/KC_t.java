/*
 * Stand-in for an unmatched obfuscated library (com.b.a): no served package could be matched to
 * it. Only the members the SDK calls are here, doing the plainest harmless work.
 */
package com.b.a;

import android.content.Context;

/**
 * A per-context singleton: a(Context) returns the one instance for the application context,
 * creating it on first use. KC_e.KC_a.a releases it.
 */
public final class KC_t {
    private static KC_t instance;

    private final Context context;

    private KC_t(Context context) {
        this.context = context;
    }

    public static synchronized KC_t a(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new KC_t(app);
        }
        return instance;
    }

    static synchronized void release(KC_t t) {
        if (instance == t) {
            instance = null;
        }
    }
}
