package com.norratia.android.testsupport;

import android.content.Context;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.SettingsManager;
import com.norratia.android.server.fetch.BitReader;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Shared test helper around the test stand-in for the SDK's server (stubs/server; the real server
 * cannot be had). One stand-in per test class: the test class extends StandIn.PerClass, and its
 * &#64;Before calls StandIn.initSdk(RuntimeEnvironment.getApplication()).
 *
 * Seeded sign-ins: player1 / secret123 (token "token-player1"), speedqueen / racer456.
 */
public final class StandIn {
    public static final String DEVELOPER_KEY = "example-key";
    public static final String DEVELOPER_SECRET = "example-secret";
    public static final String APPLICATION_NAME = "Example Game";

    /**
     * Shared by start and stop, and so by PerClass and NotifSearchSupport.PerTest.
     */
    private static StandInServer server;

    private StandIn() {
    }

    /** A base for test classes that share one stand-in, started before their tests and stopped after. */
    public abstract static class PerClass {
        /**
         * PerClass's own reference to the server that start returned, kept for its subclasses'
         * tests.
         */
        protected static StandInServer server;

        @BeforeClass
        public static void startServer() {
            server = StandIn.start();
        }

        @AfterClass
        public static void stopServer() {
            StandIn.stop();
        }
    }

    /** Starts a fresh stand-in (stopping the previous one) and points the SDK's hosts at it. */
    public static synchronized StandInServer start() {
        stop();
        server = StandInServer.start();
        server.useForSdk();
        return server;
    }

    public static synchronized void stop() {
        // A second stop, or one with nothing started, does nothing.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Gives the SDK the context and the developer key, secret and app name the stand-in knows. */
    public static void initSdk(Context context) {
        SettingsManager.setContext(context);
        SettingsManager.setDeveloperKey(DEVELOPER_KEY);
        SettingsManager.setDeveloperSecret(DEVELOPER_SECRET);
        SettingsManager.setApplicationName(APPLICATION_NAME);
    }

    /**
     * Signs in through the stand-in and stores the user and token the way the sign-in screen does,
     * so later requests carry the user-token. Needs initSdk first.
     */
    public static AuthTokenModel signIn(String username, String password) {
        GenericResponseModel<AuthTokenModel> resp = BitReader.fetchAuthToken(username, password);
        // A null response and a non-OK status both throw, so a test fails at sign-in rather than
        // at a later request.
        if (resp == null || !StatusModel.ERROR_CODE_OK.equals(resp.status)) {
            throw new IllegalStateException("Sign-in of " + username + " failed");
        }
        // The user model is stored as Gson JSON beside the name and token, and commit writes
        // synchronously before returning.
        Norratia.getSharedPreferences().edit().putString("NorratiaUsername", resp.response.user.username)
                .putString("NorratiaAuthToken", resp.response.auth_token)
                .putString("NorratiaUserModel", new Gson().toJson(resp.response.user))
                .commit();
        // Callers get the full token model, including auth_token and user.
        return resp.response;
    }
}
