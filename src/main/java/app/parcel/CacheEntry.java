/*
 * Holds a key, a version and a timestamp, and writes them to a Parcel in the SafeParcel layout:
 * each field is tagged with an id, and the object is framed by a header that carries its length.
 * CREATOR reads that layout back, and CacheEntryTest shows that it skips ids it does not know and
 * leaves absent fields at null, 0 and -1.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class CacheEntry implements Parcelable {
    public static final Parcelable.Creator CREATOR = new CacheEntryCreator();

    public final String key;
    public final int version;
    public final long timestamp;

    public CacheEntry(String key, int version, long timestamp) {
        this.key = key;
        this.version = version;
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader reserves the header and returns its position, which finishObjectHeader
        // needs afterwards to write the object's total length.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Ids 1 to 3 are the contract with CacheEntryCreator; if a field is renumbered, the reader
        // leaves it at its default.
        SafeParcelWriter.writeString(parcel, 1, key, false);
        SafeParcelWriter.writeInt(parcel, 2, version);
        SafeParcelWriter.writeLong(parcel, 3, timestamp);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
