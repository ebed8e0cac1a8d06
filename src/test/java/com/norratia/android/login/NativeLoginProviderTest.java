/*
 * Checks that the native login provider counts as signed in only while the username, user model
 * and auth token preferences are all present, and that their contents are not inspected.
 */
package com.norratia.android.login;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.norratia.android.Norratia;
import com.norratia.android.testsupport.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLoginProviderTest {
    private static final String[] KEYS = {"NorratiaUsername", "NorratiaUserModel", "NorratiaAuthToken"};

    @Test
    public void signedInOnlyWhileAllThreeKeysAreStored() {
        StandIn.initSdk(RuntimeEnvironment.getApplication());
        SharedPreferences prefs = Norratia.getSharedPreferences();
        NativeLoginProvider provider = ProviderRegistry.getNativeProvider();
        // Each pass first stores all three keys, so exactly one key is absent when isLoggedIn is
        // asked.
        for (String missing : KEYS) {
            SharedPreferences.Editor edit = prefs.edit();
            for (String key : KEYS) {
                edit.putString(key, "{}");
            }
            edit.remove(missing).commit();
            assertFalse("without " + missing, provider.isLoggedIn());
        }
        // The loop's last pass removed KEYS[2], the auth token, so putting it back with blank
        // content makes all three present again.
        prefs.edit().putString(KEYS[2], "").commit();
        assertTrue("values are not checked", provider.isLoggedIn());
    }
}
