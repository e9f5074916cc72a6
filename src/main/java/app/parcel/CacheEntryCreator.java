package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class CacheEntryCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int r = SafeParcelReader.validateObjectHeader(parcel);
        // Fields missing from the parcel keep these defaults: null string, 0, and -1.
        int i = 0;
        long j = -1;
        String str = null;
        // r marks where this object ends, so reading stops there.
        while (parcel.dataPosition() < r) {
            int l = SafeParcelReader.readHeader(parcel);
            int i2 = SafeParcelReader.getFieldId(l);
            if (i2 == 1) {
                str = SafeParcelReader.createString(parcel, l);
            } else if (i2 == 2) {
                i = SafeParcelReader.readInt(parcel, l);
            } else if (i2 != 3) {
                SafeParcelReader.skipUnknownField(parcel, l);
            } else {
                j = SafeParcelReader.readLong(parcel, l);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, r);
        return new CacheEntry(str, i, j);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new CacheEntry[i];
    }
}
