/*
 * Rebuilds a CacheEntry from a safe-parcel by reading tagged fields until the object's recorded
 * end, then passing them to the constructor.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CacheEntryCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields missing from the parcel keep these defaults: version 0, timestamp -1, key null.
        int version = 0;
        long timestamp = -1;
        String key = null;
        // end marks where this object ends, so reading stops there.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                key = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 2) {
                version = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                // Any field id other than 1 to 3 is skipped, so its bytes are stepped over.
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                timestamp = SafeParcelReader.readLong(parcel, header);
            }
        }
        // Verifies the read position landed exactly on end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new CacheEntry(key, version, timestamp);
    }

    @Override
    public final Object[] newArray(int size) {
        return new CacheEntry[size];
    }
}
