package com.norratia.android.login;

import android.util.SparseArray;

import com.norratia.android.Norratia;

import java.util.HashMap;

public final class ProviderRegistry {

  public static enum ServiceType
  {
    EMAIL, FACEBOOK, NORRATIA, LINE, NICONICO, TWITTER, YOUTUBE, KAKAOTALK, EMPTY;
  }

  private static SparseArray<ServiceType> typesById = new SparseArray();

  private static HashMap<ServiceType, LoginProvider> providers = new HashMap();

  /**
   * NORRATIA has no numeric id, and -1 maps to EMPTY. Only NORRATIA has a provider, so getProvider
   * returns null for every other type.
   */
  static
  {
    typesById.put(Norratia.ShareTarget.BLANK, ServiceType.EMPTY);
    typesById.put(Norratia.ShareTarget.EMAIL, ServiceType.EMAIL);
    typesById.put(Norratia.ShareTarget.FACEBOOK, ServiceType.FACEBOOK);
    typesById.put(Norratia.ShareTarget.LINE, ServiceType.LINE);
    typesById.put(Norratia.ShareTarget.NICONICO, ServiceType.NICONICO);
    typesById.put(Norratia.ShareTarget.TWITTER, ServiceType.TWITTER);
    typesById.put(Norratia.ShareTarget.YOUTUBE, ServiceType.YOUTUBE);
    typesById.put(Norratia.ShareTarget.KAKAOTALK, ServiceType.KAKAOTALK);
    providers.put(ServiceType.NORRATIA, NativeLoginProvider.getInstance());
  }

  public static LoginProvider getProvider(ServiceType type)
  {
    return providers.get(type);
  }

  public static NativeLoginProvider getNativeProvider()
  {
    // The cast holds because only NativeLoginProvider is registered under NORRATIA.
    return (NativeLoginProvider) getProvider(ServiceType.NORRATIA);
  }
}
