package binder;

import android.os.Parcel;

/**
 * Stand-in for the library's parcel helper: writes the wrapped bytes.
 */
public final class ParcelUtil {
    private ParcelUtil() {
    }

    public static void writeWrapper(Parcel parcel, ByteArrayWrapper wrapper) {
        parcel.writeByteArray((byte[]) ByteArrayWrapper.unwrap(wrapper));
    }
}
