/*
 * Implements the built-in login provider, which keeps its session in shared preferences and signs
 * users in through a SignInFragment. isLoggedIn needs all three stored keys. logout removes those
 * keys and the cached comments on a background thread, then notifies the auth center on the main
 * thread. Static helpers read the token and stored user model, return null on any failure, and
 * compare users by id.
 */
package com.norratia.android.login;

import android.support.v4.app.FragmentActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.util.CommonUtils;

import com.google.gson.Gson;
import com.norratia.android.Norratia;
import com.norratia.android.server.fetch.CommentApi;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.ui.fragments.SignInFragment;
import com.norratia.android.ui.util.ViewUtils;

/**
 * Login state lives in shared preferences under NorratiaUsername, NorratiaUserModel and
 * NorratiaAuthToken.
 */
public final class NativeLoginProvider extends LoginProvider
{
  private static NativeLoginProvider instance = null;

  /**
   * Lazily created single instance; ProviderRegistry registers it under NORRATIA.
   */
  static NativeLoginProvider getInstance()
  {
    if (instance == null) {
      instance = new NativeLoginProvider();
    }
    return instance;
  }
  private NativeLoginProvider() {}

  @Override
  public final void showLoginDialog(Context context)
  {
    // Contexts that are not a FragmentActivity get nothing shown.
    if ((context instanceof FragmentActivity)) {
      SignInFragment fragment = new SignInFragment();
      ViewUtils.showFragment((FragmentActivity) context, fragment);
    }
  }

  @Override
  public final void logout()
  {
    new LogoutTask().execute(new Void[0]);
  }

  @Override
  public final boolean isLoggedIn()
  {
    SharedPreferences prefs = Norratia.getSharedPreferences();
    // A missing key, such as a stored token without a user model, counts as logged out.
    return (prefs.contains("NorratiaUsername")) && (prefs.contains("NorratiaUserModel")) && (prefs.contains("NorratiaAuthToken"));
  }

  @Override
  public final String getProviderName()
  {
    return "Norratia";
  }

  @Override
  public final String getIconName()
  {
    return CommonUtils.getStringResource("norratia");
  }

  @Override
  public final int getIconResId()
  {
    return CommonUtils.getResourceId("drawable", "norratia");
  }

  @Override
  public final int getIconResIdForState(boolean loggedIn)
  {
    // The state is ignored: both states use the same drawable, with no _gray variant as the base
    // class has.
    return CommonUtils.getResourceId("drawable", "norratia");
  }

  public static String getAuthToken() {
    String authKey = null;
    try {
      // Any Throwable, including one from getting the preferences, gives null, the same result as
      // an absent token.
      authKey = Norratia.getSharedPreferences().getString("NorratiaAuthToken", null);
    } catch (Throwable t) {
      authKey = null;
    }
    return authKey;
  }

  public static UserModel getStoredUser()
  {
    UserModel storedUser = null;
    try
    {
      // An absent key gives a null string, for which Gson returns null, and malformed JSON throws
      // and is caught as null.
      storedUser = new Gson().fromJson(Norratia.getSharedPreferences().getString("NorratiaUserModel", null), UserModel.class);
    } catch (Throwable t) {
      storedUser = null;
    }
    return storedUser;
  }

  public static void saveUser(UserModel user)
  {
    // Writes only the user model, so isLoggedIn becomes true only once the username and token keys
    // are also stored.
    Norratia.getSharedPreferences().edit().putString("NorratiaUserModel", new Gson().toJson(user)).apply();
  }

  public static boolean isSameUser(UserModel user)
  {
    UserModel storedUser = getStoredUser();
    // False whenever either side is missing or has no id, so two users without ids never match.
    return (user != null) && (user.id != null) && (storedUser != null) && (user.id.equals(storedUser.id));
  }

  final class LogoutTask extends AsyncTask<Void, Void, Void>
  {
    private NativeLoginProvider owner;

    LogoutTask()
    {
      super();
      // Keeps the outer provider so the post-execute callback can report its name, "Norratia".
      this.owner = NativeLoginProvider.this;
    }

    @Override
    protected final void onPostExecute(Void result)
    {
      Norratia.getAuthCenter().notifyAuthChange(this.owner.getProviderName(), false);
    }

    @Override
    protected final Void doInBackground(Void... params) {
      CommentApi.clearComments();
      // apply() writes to disk asynchronously, but the in-memory preferences already lack the
      // keys, so isLoggedIn is false by the time onPostExecute announces the change.
      Norratia.getSharedPreferences().edit().remove("NorratiaUsername").remove("NorratiaAuthToken").remove("NorratiaUserModel").apply();
      return null;
    }
  }
}
