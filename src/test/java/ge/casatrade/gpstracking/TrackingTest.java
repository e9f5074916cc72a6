/*
 * Robolectric tests of the tracking screen and the ConnectAutoTracker foreground service it
 * starts, run logged in with location on and both location permissions granted. The system's part
 * is imitated. startedTracker takes the screen's start intent from the shadow application and
 * builds the service from it, and stopTracker sends STOP and destroys the service after every
 * test. Fixes made by fix are pushed straight into the service's private callback by deliver.
 * Results are read from the screen's text views and from the server's printed lines, which
 * locationsSent counts.
 */
package ge.casatrade.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

import app.storage.TrackerPrefs;
import events.LocationNotWrittenEvent;
import ge.casatrade.gpstracking.activity.TrackingActivity;
import ge.casatrade.gpstracking.server.ConnectAutoTracker;

public class TrackingTest extends AppTest {
    /**
     * START must equal the action the tracking screen puts on its service intent, as
     * startedTracker asserts; STOP is sent to end tracking.
     */
    private static final String START = "ge.casatrade.gpstracking.start_foreground", STOP = "stop";
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private LocationManager locationManager;
    private ServiceController<ConnectAutoTracker> tracker;

    @Before
    public void logIn() throws Exception {
        connectLoggedIn();
        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // High-accuracy mode makes location look switched on; with it off, the screen opens the
        // settings instead of starting the tracker.
        Settings.Secure.putInt(application.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(application).grantPermissions(LOCATION);
    }

    @After
    public void stopTracker() {
        if (tracker != null) {
            // isTracking is read on the class, not the instance, so tracking outlives the service
            // object and must be stopped before the next test; start id 2 follows the start's 1.
            if (ConnectAutoTracker.isTracking()) {
                tracker.withIntent(new Intent(STOP)).startCommand(0, 2);
            }
            tracker.destroy();
        }
    }

    /** The tracker as the system starts it from the intent that the tracking screen sent. */
    private ConnectAutoTracker startedTracker() {
        Intent intent;
        // Other services may be started as well, so started intents are skipped until one names
        // ConnectAutoTracker; the screen must already have started it.
        do {
            intent = shadowOf(application).getNextStartedService();
        } while (!ConnectAutoTracker.class.getName().equals(intent.getComponent().getClassName()));
        assertEquals(START, intent.getAction());
        // Create, then startCommand with start id 1, the order in which the system brings up a
        // started service.
        tracker = Robolectric.buildService(ConnectAutoTracker.class, intent).create().startCommand(0, 1);
        return tracker.get();
    }

    private static Location fix(double latitude, float speed) {
        // Each fix comes 20 seconds of device time after the previous one, and its elapsed time
        // below is read from the same advanced clock.
        SystemClock.sleep(20_000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(44.8271);
        // Speed is in metres per second: 5 m/s times 3.6 is the 18 km/h expected on the server and
        // screen.
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Hands the fix to the tracker's callback, as Google Play services does on a device (Robolectric has none). */
    private void deliver(Location location) {
        // The private field is read by name, so renaming locationCallback in ConnectAutoTracker
        // breaks every test that delivers fixes.
        LocationCallback callback = ReflectionHelpers.getField(tracker.get(), "locationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    private int locationsSent() {
        // Counts every location packet the server logged, whether it answered stored or not logged
        // in.
        return (int) server.lines.stream().filter(line -> line.startsWith("location")).count();
    }

    private static String text(TrackingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startRunsTrackerInForeground() {
        launch(TrackingActivity.class);
        ConnectAutoTracker service = startedTracker();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(application.getString(R.string.tracking_location), shadowOf(notification).getContentTitle());
        assertEquals(application.getString(R.string.tracker_is_currently_running), shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_stat_ios_logo, notification.getSmallIcon().getResId());
        assertEquals(TrackingActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A wake lock is held for as long as tracking runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(ConnectAutoTracker.isTracking());

        tracker.destroy();
        // A start with a null intent, as when the system restarts a sticky service, must still
        // return START_STICKY and go foreground again.
        tracker = Robolectric.buildService(ConnectAutoTracker.class).create();
        assertEquals(Service.START_STICKY, tracker.get().onStartCommand(null, 0, 1));
        assertNotNull(shadowOf(tracker.get()).getLastForegroundNotification());
    }

    @Test
    public void locationOffOpensSettingsAndMissingPermissionIsAsked() {
        Settings.Secure.putInt(application.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        TrackingActivity activity = launch(TrackingActivity.class);
        // With location off, the screen sends the user to location settings and starts no
        // tracking.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(ConnectAutoTracker.isTracking());

        Settings.Secure.putInt(application.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(application).denyPermissions(LOCATION);
        // Services queued by the first launch are cleared, so the check below sees only this
        // launch, which must ask with request code 1 and start nothing.
        shadowOf(application).clearStartedServices();
        activity = launch(TrackingActivity.class);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(application).peekNextStartedService());

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Fine denied but coarse granted is enough for the screen to start the tracker.
        activity.onRequestPermissionsResult(1, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        startedTracker();
        assertTrue(ConnectAutoTracker.isTracking());
    }

    @Test
    public void fixesOf20MetresOrMoreAreSentAndShown() throws Exception {
        TrackingActivity activity = launch(TrackingActivity.class);
        startedTracker();
        Location first = fix(41.7151, 5);
        deliver(first);
        waitFor(() -> locationsSent() == 1);
        assertTrue(serverPrinted("location IMEI " + IMEI));
        // The server prints floats: 41.7151 as a float is about 41.7150993, so %.6f gives
        // 41.715099. The first fix has odometer 0.
        assertTrue(serverPrinted("lat 41.715099 lon 44.827099 alt 0.0 heading 0.0 speed 18 km/h odometer 0 m live: stored"));
        // Expected values are formatted with the same Georgian locale as the screen, so decimal
        // separators match.
        Locale georgian = new Locale("ka");
        assertEquals(String.format(georgian, "%f", 41.7151), text(activity, R.id.latitudeTextResult));
        assertEquals(String.format(georgian, "%f", 44.8271), text(activity, R.id.longitudeTextResult));
        assertEquals("18 " + application.getString(R.string.km_h), text(activity, R.id.speedTextResult));
        assertEquals(application.getString(R.string.moving), text(activity, R.id.statusTextResult));
        assertEquals(new SimpleDateFormat("HH:mm:ss", georgian).format(first.getTime()), text(activity, R.id.dateTextResult));

        // Near lies 0.00005 degrees of latitude north, about 5.6 m, under 20 m, so it is not sent.
        // Far lies 0.0005 degrees, about 56 m, and becomes the second location sent.
        Location near = fix(41.71515, 0);
        deliver(near);
        Location far = fix(41.7156, 0);
        deliver(far);
        waitFor(() -> locationsSent() == 2);
        // The expected odometer is the straight distance from first to far, truncated to whole
        // metres, so the unsent near fix adds nothing.
        int odometer = (int) far.distanceTo(first);
        assertTrue(serverPrinted("speed 0 km/h odometer " + odometer + " m live: stored"));
        assertEquals(application.getString(R.string.standing), text(activity, R.id.statusTextResult));
    }

    @Test
    public void satellitesShowTotalAndUsed() {
        TrackingActivity activity = launch(TrackingActivity.class);
        startedTracker();
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 0; i < 12; i++) {
            // Twelve GPS satellites, of which only the first eight (i < 8) are flagged as used in
            // the fix, so the screen should read 12/8.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < 8, false, 0, false, 0);
        }
        shadowOf(locationManager).simulateGnssStatus(status.build());
        // The GNSS callback is posted to the main looper and runs only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12/8", text(activity, R.id.satelliteTextResult));
    }

    @Test
    public void locationNotStoredBringsNotWrittenEvent() throws Exception {
        // The stored IMEI is one more than the IMEI the server logged in, so the server's IMEI
        // match fails, it answers 0, and the client posts LocationNotWrittenEvent.
        TrackerPrefs.setImei(application, IMEI + 1);
        launch(TrackingActivity.class);
        startedTracker();
        deliver(fix(41.7151, 0));
        waitFor(() -> received(LocationNotWrittenEvent.class) == 1);
        assertTrue(serverPrinted("not logged in, answered 0"));
    }

    @Test
    public void stopSendsLastLocationAndLeavesForeground() throws Exception {
        launch(TrackingActivity.class);
        ConnectAutoTracker service = startedTracker();
        deliver(fix(41.7151, 0));
        waitFor(() -> locationsSent() == 1);

        tracker.withIntent(new Intent(STOP)).startCommand(0, 2);
        // On STOP the last fix is sent again with its live flag unset, which the server prints as
        // last.
        waitFor(() -> serverPrinted("last: stored"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(ConnectAutoTracker.isTracking());
    }

    @Test
    public void recreatedScreenRebindsAndShowsStoredFix() throws Exception {
        launch(TrackingActivity.class);
        startedTracker();
        deliver(fix(41.7151, 0));
        waitFor(() -> locationsSent() == 1);

        int bound = shadowOf(application).getBoundServiceConnections().size();
        TrackingActivity recreated = launch(TrackingActivity.class);
        // The recreated screen binds to the running tracker again, one more connection, and shows
        // the fix already stored without a new delivery.
        assertEquals(bound + 1, shadowOf(application).getBoundServiceConnections().size());
        assertEquals(String.format(new Locale("ka"), "%f", 41.7151), text(recreated, R.id.latitudeTextResult));
    }
}
