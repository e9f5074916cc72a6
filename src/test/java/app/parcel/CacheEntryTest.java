/*
 * Round-trips CacheEntry through a Parcel twice, once as writeToParcel writes it and once from a
 * hand-built parcel, to pin the field ids and the reader's defaults.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Library code alone: the app's Application, which connects to the server, is left out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CacheEntryTest {

    private static CacheEntry readBack(Parcel parcel) {
        // Writing leaves the position at the end of the data; without rewinding, the creator would
        // start reading past it.
        parcel.setDataPosition(0);
        return (CacheEntry) CacheEntry.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void entryComesBackThroughParcel() {
        Parcel parcel = Parcel.obtain();
        // The values read back must equal the ones written, field by field.
        new CacheEntry("route", 4, 1765843200000L).writeToParcel(parcel, 0);
        CacheEntry entry = readBack(parcel);
        assertEquals("route", entry.key);
        assertEquals(4, entry.version);
        assertEquals(1765843200000L, entry.timestamp);
    }

    @Test
    public void missingFieldsKeepDefaultsAndUnknownFieldIsSkipped() {
        Parcel parcel = Parcel.obtain();
        // Only field id 7 is written, an id CacheEntry never uses, inside a proper header, so the
        // reader has to skip it by its length.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 7, "unknown", false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        CacheEntry entry = readBack(parcel);
        assertNull(entry.key);
        assertEquals(0, entry.version);
        // The creator's timestamp default is -1, not Java's 0, while the version default stays 0.
        assertEquals(-1, entry.timestamp);
    }
}
