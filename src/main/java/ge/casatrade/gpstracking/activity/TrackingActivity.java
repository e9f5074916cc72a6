/*
 * Shows the tracking service's latest fix (latitude, longitude, speed in km/h, a moving or
 * standing status and the fix time) and satellite counts. It starts that service once location
 * mode is on and a location permission is granted. Updates arrive as EventBus events, received on
 * the main thread only between onStart and onStop, while onCreate and onResume read the service's
 * static last location directly. Logout sends a logout packet over the connection held by the
 * Application, clears the stored IMEI, username and hash, and replaces this screen with the login
 * screen.
 */
package ge.casatrade.gpstracking.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;
import events.DisconnectedEvent;
import events.LocationNotWrittenEvent;
import events.LocationWrittenEvent;
import gnss.SatellitesEvent;
import locale.LocaleHelper;
import app.session.SessionFactory;
import app.storage.TrackerPrefs;
import app.storage.TrackerUtils;

import ge.casatrade.gpstracking.Application;
import ge.casatrade.gpstracking.R;
import ge.casatrade.gpstracking.server.ConnectAutoTracker;
import ge.casatrade.gpstracking.server.ConnectRegular;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackingActivity extends AppCompatActivity {
    private TextView latitudeText, longitudeText, speedText, dateText, statusText, satelliteText;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; onDestroy unbinds only
     * while it is true.
     */
    private boolean bound = false;
    private ImageView earthImage;
    /**
     * Shared connection taken from the Application in onCreate; logout sends through it, and
     * onCreate logs out at once when it is null.
     */
    private ConnectRegular trackerService;
    private ServiceConnection serviceConnection;

    @Override
    public void onStart() {
        super.onStart();

        // Registering here and unregistering in onStop limits event delivery to while the activity
        // is visible; fixes posted while stopped are not drawn from events, and onResume redraws
        // from the stored location instead.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dataNotWritten(DisconnectedEvent disconnected) {
        // Only logs; the screen shows nothing for a dropped connection.
        Log.e("TrackingActivity", "Data not written");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void locationNotWritten(LocationNotWrittenEvent notWritten) {
        Log.e("TrackingActivity", "Location not written");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void locationWritten(LocationWrittenEvent locationWritten) {

        // The event carries the service's stored reference location, which holds the fix just
        // sent.
        updateLocationViews(locationWritten.location);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void satellitesReceived(SatellitesEvent satellitesReceived) {
        // Shown as total over used, so 12 satellites with 7 in the fix reads 12/7.
        String text = satellitesReceived.getTotalCount() + "/" + satellitesReceived.getUsedCount();
        satelliteText.setText(text);
    }

    /**
     * Opens the system location settings when location mode is off, without starting tracking;
     * otherwise starts the service unless it already reports tracking. The earth image is switched
     * on in both cases.
     */
    private void checkLocationSettings() {
        if (!TrackerUtils.isLocationModeOn(this)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        } else {
            if (!ConnectAutoTracker.isTracking()) {
                startTracking();
            }
        }

        updateEarthImage(true);
    }

    private void updateEarthImage(boolean connected) {
        if(!connected) {
            earthImage.setImageResource(R.drawable.background_earth_off);
        } else {
            earthImage.setImageResource(R.drawable.background_earth_on);
        }
    }

    private void resetState() {
    }

    /**
     * When the service is already tracking, binds to it with a fresh connection and fills the
     * views from its static last location at once, instead of waiting for the next
     * LocationWrittenEvent.
     */
    private void bindTrackerIfRunning() {
        if(ConnectAutoTracker.isTracking()) {
            createServiceConnection();
            bindService(new Intent(this, ConnectAutoTracker.class), serviceConnection, Context.BIND_AUTO_CREATE);
            updateLocationViews(ConnectAutoTracker.getCurrentLocation());
        }
    }

    private void createServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Log.i("TrackingActivity", "CREATING SERVICE");
                bound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                bound = false;
                Log.i("TrackingActivity", "SERVICE Disconnected");
            }
        };
    }

    private void updateLocationViews(Location location) {
        // The service's static location is null from each start command until its first fix, so
        // nothing is drawn then.
        if(location == null) {
            return;
        }

        latitudeText.setText(String.format(Locale.getDefault(), "%f", location.getLatitude()));
        longitudeText.setText(String.format(Locale.getDefault(), "%f", location.getLongitude()));
        // Speed is metres per second times 3.6, giving km/h rounded to whole units: 12.6 m/s gives
        // 45.36, shown as 45 followed by the km_h string.
        speedText.setText(String.format(Locale.getDefault(), "%.0f %s", location.getSpeed() * 3.6, getString(R.string.km_h)));

        // Below 2 km/h counts as standing: 0.5 m/s is 1.8 km/h, so standing; 1 m/s is 3.6 km/h, so
        // moving.
        if (location.getSpeed() * 3.6 < 2) {
            statusText.setText(R.string.standing);
        } else {
            statusText.setText(R.string.moving);
        }

        Date date = new Date(location.getTime());
        // 24-hour clock in the default time zone, from the fix's own timestamp.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String dateString = dateFormat.format(date);
        dateText.setText(dateString);
    }


    /**
     * Asks for both permissions with request code 1 when neither fine nor coarse location is
     * granted; otherwise starts ConnectAutoTracker with the start action its onStartCommand
     * recognises, as a foreground service from API O on, and binds to it with the same intent.
     */
    public void startTracking() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {

            createServiceConnection();

            Intent intent = new Intent(this, ConnectAutoTracker.class);
            intent.setAction("ge.casatrade.gpstracking.start_foreground");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Runs on the caller's thread, so from the button it blocks the UI for 500 ms before the
     * logout packet goes out. Any exception from the wait or the send is only printed, so the
     * stored credentials are cleared and the login screen opened regardless.
     */
    public void logout(View view) {
        try {
            Thread.sleep(500);
            trackerService.sendPacket(SessionFactory.createLogoutPacket());
        } catch(Exception e) {
            e.printStackTrace();
        }

        // ConnectAutoTracker.sendStoredLogin sends a login only while an IMEI and a username
        // are stored, so clearing them here stops that.
        TrackerPrefs.resetImei(this);
        TrackerPrefs.clearTrackerUsername(this);
        TrackerPrefs.clearTrackerHash(this);

        Intent loginIntent = new Intent(TrackingActivity.this, LoginActivity.class);
        startActivity(loginIntent);
        // finish() takes this screen off the back stack, so back from the login screen does not
        // return here.
        finish();
    }

    @Override
    protected void onResumeFragments() {
        // Reapplies the app locale each time fragments resume.
        LocaleHelper.setLocale(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.setLocale(this);
        // The default Locale becomes "ka", which String.format and SimpleDateFormat use in
        // updateLocationViews.
        Locale.setDefault(new Locale("ka"));
        setContentView(R.layout.activity_tracking);

        // Found before checkLocationSettings, which sets its image; the text views are only needed
        // once fixes arrive.
        earthImage = findViewById(R.id.earth);
        checkLocationSettings();

        latitudeText = findViewById(R.id.latitudeTextResult);
        longitudeText = findViewById(R.id.longitudeTextResult);
        speedText = findViewById(R.id.speedTextResult);
        dateText = findViewById(R.id.dateTextResult);
        statusText = findViewById(R.id.statusTextResult);
        satelliteText = findViewById(R.id.satelliteTextResult);


        trackerService = ((Application)getApplication()).getConnectRegular();

        // With no regular connection the screen logs out at once, passing the root view in place
        // of a button view.
        if(trackerService == null) {
            Toast.makeText(this, "REG CON NULL", Toast.LENGTH_SHORT).show();
            logout(findViewById(android.R.id.content).getRootView());
        }

        resetState();
        bindTrackerIfRunning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The connection is nulled only after a successful unbind; a failed unbind is printed and
        // ignored.
        if(serviceConnection != null) {
            Log.d("TrackingActivity", "Focus onDestroy() attempted to unbind service");
            if (bound) {
                try {
                    unbindService(serviceConnection);
                    serviceConnection = null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Fine or coarse location, the first or second entry, is enough.
        if (requestCode == 1) {
            // An interrupted request delivers empty results.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                // startTracking checks the permissions again, now finds one granted and starts the
                // service.
                startTracking();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Picks up fixes sent while the activity was stopped and not registered for events.
        updateLocationViews(ConnectAutoTracker.getCurrentLocation());
    }
}
