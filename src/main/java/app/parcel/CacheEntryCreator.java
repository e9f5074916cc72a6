package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import parcelio.ParcelReader;

public final class CacheEntryCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int r = ParcelReader.readObjectHeader(parcel);
        // Fields missing from the parcel keep these defaults: null string, 0, and -1.
        int i = 0;
        long j = -1;
        String str = null;
        // r marks where this object ends, so reading stops there.
        while (parcel.dataPosition() < r) {
            int l = ParcelReader.readFieldHeader(parcel);
            int i2 = ParcelReader.getFieldId(l);
            if (i2 == 1) {
                str = ParcelReader.readString(parcel, l);
            } else if (i2 == 2) {
                i = ParcelReader.readInt(parcel, l);
            } else if (i2 != 3) {
                ParcelReader.skipField(parcel, l);
            } else {
                j = ParcelReader.readLong(parcel, l);
            }
        }
        ParcelReader.checkEnd(parcel, r);
        return new CacheEntry(str, i, j);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new CacheEntry[i];
    }
}
