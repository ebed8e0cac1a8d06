/*
 * Sends a prepared OAuth request for a share target on a background thread. If the request fails,
 * the target's credentials are cleared. If it succeeds, the target's username is stored in shared
 * preferences, and onPostExecute, on the UI thread, tells the auth center the username changed.
 */
package com.norratia.android;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import norratia.sdk.core.auth.ShareTargets.OAuthAccount;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;

public final class SaveUsernameTask extends AsyncTask<Void, Void, Boolean> {
    private OAuthRequest request;
    private OAuthAccount shareTarget;
    private Response response;

    public SaveUsernameTask(OAuthRequest request, OAuthAccount shareTarget) {
        this.request = request;
        this.shareTarget = shareTarget;
    }

    /* This is the item that actually makes the request. */
    private Boolean sendRequest() {
        try {
            // Any exception, including a null request, leaves response null, which the check below
            // treats as a failure.
            response = request.send();
        } catch (NullPointerException npe) {
            Norratia.NorratiaLog.logError("Null request!");
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing or unsuccessful response clears the stored credentials for this target and
        // reports false, so no username update is announced.
        if (response == null || !response.isSuccessful()) {
            AuthManager authCenter = Norratia.getAuthCenter();
            authCenter.clearCredentials(shareTarget);
            return false;
        }
        // The key is the target's name plus "Username"; a target named "Foo" is stored under
        // "FooUsername". Concatenation never yields null, so only a null username stops the write.
        String prefsKey = shareTarget.getName() + "Username";
        String value = shareTarget.getUsername();

        if (prefsKey != null && value != null) {
            Norratia.NorratiaLog.logVerbose("Setting " + prefsKey + " to " + value + " in shared preferences.");
            SharedPreferences.Editor editor = Norratia.getSharedPreferences().edit();
            editor.putString(prefsKey, value);
            // apply() queues the write and returns at once.
            editor.apply();
            return true;
        }
        return false;
    }

    /* This is called when the background thread finishes. */
    protected final void onPostExecute(Boolean success) {
        // Only a true result from sendRequest, meaning the username was written, triggers the
        // notification.
        if (success) {
            Norratia.getAuthCenter().notifyUsernameUpdate(shareTarget.getName());
        }
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        return sendRequest();
    }
}
