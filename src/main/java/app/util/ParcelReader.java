/*
 * The two calls CompatCreator forwards: reading one object with a class loader, and making arrays.
 */
package app.util;

import android.os.Parcel;

/**
 * Reads objects of one type from parcels, for the creators CommonUtils.newCreator builds.
 */
public interface ParcelReader<T> {

    T createFromParcel(Parcel source, ClassLoader loader);

    T[] newArray(int size);
}
