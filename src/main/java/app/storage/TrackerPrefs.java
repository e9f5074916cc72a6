/*
 * Static helpers that keep the tracker's state in two private SharedPreferences files: one holds
 * the tracker hash (as hex text), the IMEI, the intervals, the username and one distance total per
 * username, and the other holds only the coordinate history set. Every setter writes through an
 * editor and apply(), which updates the in-memory values at once and writes to disk later, so a
 * getter called right after a setter already sees the new value. Byte values pass through
 * TrackerUtils' hex conversion on the way in and out. The distance methods first read the current
 * username to choose the key they use.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TrackerPrefs {

    /**
     * Main settings file: every key below except PREF_COORDINATES lives here, along with one
     * distance entry per username.
     */
    private static final String PREF_FILE = "ge.casatrade.gpstracking.prefs";
    /**
     * Separate file for coordinate history, so clearCoordinateHistory can wipe it with clear()
     * without touching any settings.
     */
    private static final String PREF_COORDINATE_FILE = "ge.casatrade.tracker.history";
    private static final String PREF_HASH = "tracker_hash";
    private static final String PREF_IMEI = "imei";
    private static final String PREF_STANDING_INTERVAL = "standing_interval";
    private static final String PREF_MOVING_INTERVAL = "moving_interval";
    private static final String PREF_COORDINATES = "coordinates";
    private static final String PREF_TRACKER_USERNAME = "tracker_username";

    /**
     * Stores the hash as a lowercase hex string, two characters per byte; getTrackerHash decodes
     * it, so the round trip gives back the same bytes.
     */
    public static void setTrackerHash(Context context, final byte[] hash)
    {
        String hexHash = TrackerUtils.bytesToHex(hash);
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_HASH, hexHash);
        editor.apply();
    }
    public static void setImei(Context context, long imei)
    {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong(PREF_IMEI, imei);
        editor.apply();
    }
    /**
     * With no hash stored, or after clearTrackerHash, the stored text has no characters, so
     * hexToBytes returns a zero-length array rather than null.
     */
    public static byte[] getTrackerHash(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String hexHash = prefs.getString(PREF_HASH,"");
        byte[] b = TrackerUtils.hexToBytes(hexHash);
        return b;
    }
    /**
     * Returns 0 when no IMEI has been stored, the same value resetImei writes, so a reset and a
     * never-set IMEI read the same.
     */
    public static long getImei(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        long imei = prefs.getLong(PREF_IMEI,0);
        return imei;
    }
    public static void setStandingInterval(Context context,int interval)
    {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(PREF_STANDING_INTERVAL, interval);
        editor.apply();
    }
    public static void setMovingInterval(Context context, int interval)
    {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(PREF_MOVING_INTERVAL, interval);
        editor.apply();
    }
    /**
     * Falls back to 15 when setMovingInterval has never run.
     */
    public static int getMovingInterval(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        int interval = prefs.getInt(PREF_MOVING_INTERVAL,15);
        return interval;
    }
    /**
     * Adds to a running total saved under the current username as its key, so each user keeps a
     * separate total; e.g. a stored 100 plus a distance of 25 leaves 125. Reading, summing and
     * writing back are separate steps.
     */
    public static void addDistance(Context context, long distance)
    {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String user = prefs.getString(PREF_TRACKER_USERNAME,"");
        long existing = prefs.getLong(user,0);
        existing += distance;
        editor.putLong(user, existing);
        editor.apply();
    }
    /**
     * Reads the total saved under whichever username is current, or 0 if that user has none yet;
     * clearing the username removes no totals.
     */
    public static long getAccumulatedDistance(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String user = prefs.getString(PREF_TRACKER_USERNAME,"");
        long dist = prefs.getLong(user,0);
        return dist;
    }
    /**
     * Writes an empty value instead of removing the key; getTrackerHash then decodes it to an
     * empty array.
     */
    public static void clearTrackerHash(Context context)
    {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_HASH, "");
        editor.apply();
    }
    public static void resetImei(Context context)
    {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putLong(PREF_IMEI, 0L);
        editor.apply();
    }
    /**
     * Removes every entry in the history file, which holds only the coordinate set.
     */
    public static void clearCoordinateHistory(Context context)
    {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_COORDINATE_FILE, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }
    public static void clearTrackerUsername(Context context)
    {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_TRACKER_USERNAME,"");
        editor.apply();
    }
    /**
     * Coordinates form a set, so adding a string already present changes nothing, and insertion
     * order is not kept. Entries should be even-length hex, because getCoordinateBytes decodes
     * each one.
     */
    public static void addCoordinate(Context context, String coordinates)
    {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_COORDINATE_FILE, Context.MODE_PRIVATE).edit();
        // copy: the set returned by SharedPreferences must not be modified
        Set<String> existing = new HashSet<String>(getCoordinates(context));
        existing.add(coordinates);
        editor.putStringSet(PREF_COORDINATES,existing);
        editor.apply();
    }
    /**
     * Returns a new empty HashSet when nothing is stored. Otherwise it returns the set held by
     * SharedPreferences, which callers must not modify.
     */
    public static Set<String> getCoordinates(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREF_COORDINATE_FILE, Context.MODE_PRIVATE);
        return prefs.getStringSet(PREF_COORDINATES, new HashSet<String>());
    }
    /**
     * Decodes each stored hex string into bytes. List order follows the set's iteration order, and
     * any non-hex or odd-length entry makes hexToBytes throw IllegalArgumentException.
     */
    public static ArrayList<byte[]> getCoordinateBytes(Context context)
    {
        Set<String> hex = getCoordinates(context);
        return TrackerUtils.toByteArrayList(hex);
    }
    /**
     * The username also selects which distance total addDistance and getAccumulatedDistance use.
     */
    public static void setTrackerUsername(Context context, String username)
    {
        final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_TRACKER_USERNAME,username);
        editor.apply();
    }
    public static String getTrackerUsername(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return prefs.getString(PREF_TRACKER_USERNAME,"");
    }
}
