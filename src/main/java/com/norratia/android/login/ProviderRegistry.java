package com.norratia.android.login;

import android.util.SparseArray;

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
    typesById.put(-1, ServiceType.EMPTY);
    typesById.put(3, ServiceType.EMAIL);
    typesById.put(0, ServiceType.FACEBOOK);
    typesById.put(5, ServiceType.LINE);
    typesById.put(6, ServiceType.NICONICO);
    typesById.put(1, ServiceType.TWITTER);
    typesById.put(2, ServiceType.YOUTUBE);
    typesById.put(7, ServiceType.KAKAOTALK);
    providers.put(ServiceType.NORRATIA, NativeLoginProvider.getInstance());
  }

  public static LoginProvider getProvider(ServiceType paramServiceType)
  {
    return providers.get(paramServiceType);
  }

  public static NativeLoginProvider getNativeProvider()
  {
    // The cast holds because only NativeLoginProvider is registered under NORRATIA.
    return (NativeLoginProvider) getProvider(ServiceType.NORRATIA);
  }
}
