/*
 * Stand-in for an unmatched obfuscated library (com.b.a): no served package could be matched to
 * it. Only the members the SDK calls are here, doing the plainest harmless work.
 */
package com.b.a;

public final class KC_e {

    private KC_e() {
    }

    public static final class KC_a {

        private KC_a() {
        }

        /**
         * Releases the singleton KC_t.a handed out, so the next call creates a new one.
         */
        public static void a(KC_t t) {
            KC_t.release(t);
        }
    }
}
