package com.norratia.android.login;

import android.content.Context;

import app.util.CommonUtils;

import java.util.Locale;

public abstract class LoginProvider
{
  public abstract void showLoginDialog(Context context);

  public abstract void logout();

  public abstract boolean isLoggedIn();

  public abstract String getProviderName();

  public String getIconName()
  {
    // The provider name is used as is, without lowercasing, for example "norratiaTwitter".
    return CommonUtils.getStringResource("norratia" + getProviderName());
  }

  public int getIconResId()
  {
    // Locale.ENGLISH keeps lowercasing stable across device locales, so "Twitter" gives
    // "norratia_twitter".
    return CommonUtils.getResourceId("drawable", "norratia_" + getProviderName().toLowerCase(Locale.ENGLISH));
  }

  public int getIconResIdForState(boolean loggedIn)
  {
    if (loggedIn)
      return getIconResId();
    return CommonUtils.getResourceId("drawable", "norratia_" + getProviderName().toLowerCase(Locale.ENGLISH) + "_gray");
  }
}
