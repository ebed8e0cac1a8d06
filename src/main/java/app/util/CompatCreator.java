/*
 * Adapts a ParcelReader to Android's parcel creator interface by forwarding every call to it, so
 * the reader gets the class loader whenever the platform supplies one.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcel creator that passes the class loader on to its reader (API 13 and later).
 */
public final class CompatCreator<T> implements Parcelable.ClassLoaderCreator<T> {
    private final ParcelReader<T> reader;

    public CompatCreator(ParcelReader<T> reader) {
        this.reader = reader;
    }

    @Override
    public T createFromParcel(Parcel source) {
        // Without a loader, the reader is given null.
        return reader.createFromParcel(source, null);
    }

    @Override
    public T createFromParcel(Parcel source, ClassLoader loader) {
        return reader.createFromParcel(source, loader);
    }

    @Override
    public T[] newArray(int size) {
        return reader.newArray(size);
    }
}
