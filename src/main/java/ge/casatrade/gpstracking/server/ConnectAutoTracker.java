/*
 * Foreground service that requests high-accuracy fused location updates and sends, over the
 * inherited socket, each fix that moved at least 20 metres from a reference point. Those moves are
 * added to a stored odometer that each packet carries. A start intent, or a null intent from a
 * sticky restart, sets the server, posts the ongoing notification, resets the reference, registers
 * location and satellite callbacks and takes a partial wake lock. Any other intent sends a final
 * packet from the last fix, removes the callbacks and stops. The static tracking flag and last
 * location let TrackingActivity read state without binding, and fixes, satellite counts and
 * failures reach it as EventBus events.
 */
package ge.casatrade.gpstracking.server;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.greenrobot.eventbus.EventBus;
import events.DisconnectedEvent;
import events.LocationNotWrittenEvent;
import events.LocationWrittenEvent;
import gnss.SatellitesEvent;
import app.messages.LocationMessage;
import app.session.Session;
import app.session.SessionFactory;
import app.socket.PacketListener;
import app.socket.ConnectionUtil;
import app.socket.SocketService;
import app.storage.TrackerPrefs;
import app.storage.TrackerUtils;

import ge.casatrade.gpstracking.R;
import ge.casatrade.gpstracking.activity.TrackingActivity;

import java.net.SocketException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectAutoTracker extends SocketService {
    private final IBinder binder = new PacketListener.BinderStub();
    /**
     * Static, so TrackingActivity reads it through isTracking; set true at the end of a start
     * command and false in a stop command.
     */
    private static boolean tracking;
    /**
     * Reference point for the 20 metre rule and the location TrackingActivity shows; null from
     * each start command until the next fix.
     */
    private static Location lastLocation;

    private LocationRequest locationRequest;

    private LocationManager locationManager;
    private GnssStatus.Callback gnssCallback;
    private GpsStatus.Listener gpsStatusListener;

    private FusedLocationProviderClient fusedLocationClient;
    private PowerManager.WakeLock wakeLock;

    /**
     * First fix after a start: distance stays 0, the fix is copied as reference and sent. With a
     * reference, a fix 12 m away is only logged, while one 35 m away adds 35 to the odometer,
     * becomes the reference and is sent with the new total. A fix at exactly the reference point
     * (distance 0) is also sent.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);

            // A result may batch several fixes; only the newest is used.
            Location location = locationResult.getLastLocation();
            long imei = TrackerPrefs.getImei(getApplicationContext());
            int distance = 0;

            if(getLastLocation() != null) {
                // The cast truncates, so 19.9 m counts as 19 and is not sent.
                distance = (int) location.distanceTo(getLastLocation());
            }

            // Added to the accumulated distance only for fixes that are sent, since the reference
            // moves only then.
            if (distance >= 20) {
                TrackerPrefs.addDistance(getApplicationContext(), distance);
            }

            // The packet time is the device clock at delivery, not location.getTime().
            long utc = System.currentTimeMillis();
            float longitude = (float)location.getLongitude();
            float latitude = (float)location.getLatitude();
            float altitude = (float) location.getAltitude();
            float heading = location.getBearing();
            // m/s to km/h, truncated to a short: 12.6 m/s gives 45.
            short speed = (short)(3.6 * location.getSpeed());

            // Read after addDistance, so a sent packet's odometer already includes its own move.
            float odometer = TrackerPrefs.getAccumulatedDistance(getApplicationContext());

            // Built for every fix but sent only in the else branch below.
            Session packet = SessionFactory.createLocationPacket(imei, utc, latitude, longitude, altitude, heading, speed, odometer, true);

            if (getLastLocation() == null) {
                // A copy, so the later set() calls change only this stored object and not the
                // fused result.
                setLastLocation(new Location(location));
            }

            // Movements under 20 metres are only logged, not sent.
            if (distance > 0 && distance < 20) {
                Log.e("ConnectAutoTracker", "Distance: " + distance);
            } else {
                Log.e("ConnectAutoTracker", "Distance: " + distance);
                // Moves the reference in place; the object handed to LocationWrittenEvent and
                // returned by getCurrentLocation is this same instance.
                getLastLocation().set(location);
                EventBus.getDefault().post(new LocationWrittenEvent(getLastLocation()));

                sendPacketOptions(packet,true, true);
            }
        }
    };

    static Location getLastLocation() {
        return lastLocation;
    }

    static void setLastLocation(Location location) {
        lastLocation = location;
    }

    /**
     * The hash is passed as stored; only the IMEI and username are checked.
     */
    private void sendStoredLogin() {
        long imei = TrackerPrefs.getImei(this);

        if(imei != 0 && TrackerPrefs.getTrackerUsername(this) != null) {
            Session loginPacket = SessionFactory.createLoginPacket(TrackerPrefs.getTrackerUsername(this), TrackerPrefs.getTrackerHash(this));
            sendPacketOptions(loginPacket,true, false);
        }
    }

    /**
     * Same static as getLastLocation, public for the activity; may be null.
     */
    public static Location getCurrentLocation() {
        return lastLocation;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the whole service lifetime so LocationMessage results are received;
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
        initializeTracking();
    }

    private void initializeTracking() {
        Log.i("ConnectAutoTracker", "initData");
        locationRequest = LocationRequest.create();
        // The stored interval is multiplied by 1000 because setInterval takes milliseconds: 10
        // becomes 10000 ms.
        locationRequest.setInterval(TrackerPrefs.getMovingInterval(this) * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setWaitForAccurateLocation(true);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // GnssStatus.Callback needs API N; older versions use the GpsStatus listener, and
        // startLocationUpdates and the stop branch branch on the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    int total = status.getSatelliteCount();
                    int used = 0;

                    // Each index is one satellite; usedInFix counts those contributing to the
                    // current fix.
                    for (int i = 0; i < total; i++) {
                        if (status.usedInFix(i)) {
                            used++;
                        }
                    }

                    EventBus.getDefault().post(new SatellitesEvent(total, used));
                }
            };
        } else {
            // The lambda gets only the event code; onLegacySatelliteStatus fetches the satellite
            // list itself.
            gpsStatusListener = event -> onLegacySatelliteStatus(event);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Releases the lock when the service is destroyed without a stop command.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public static boolean isTracking() {
        return tracking;
    }

    @SuppressLint("WakelockTimeout")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is the system restarting the sticky service, so tracking goes on.
        if (intent == null || "ge.casatrade.gpstracking.start_foreground".equals(intent.getAction())) {
            SocketService.setServer("tracker.example", 4455);

            // From API O a notification needs a channel; creating it again with the same id on
            // later starts is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "ge.casatrade.gpstracking.notification_channel";
                NotificationChannel channel =
                        new NotificationChannel(CHANNEL_ID,
                                "Location Service Channel",
                                NotificationManager.IMPORTANCE_HIGH);

                getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }

            Intent notificationIntent = new Intent(this, TrackingActivity.class);

            PendingIntent pendingIntent;
            // From API S a PendingIntent must state its mutability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this,
                        0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this,
                        0, notificationIntent, 0);
            }

            Notification notification = new NotificationCompat.Builder(this, "ge.casatrade.gpstracking.notification_channel")
                    .setContentTitle(getString(R.string.tracking_location))
                    .setContentText(getString(R.string.tracker_is_currently_running))
                    .setSmallIcon(R.drawable.ic_stat_ios_logo)
                    .setContentIntent(pendingIntent)
                    .build();

            // Clearing the reference makes the session's first fix send regardless of distance and
            // become the new reference.
            lastLocation = null;

            // startForeground has to follow startForegroundService soon; tapping the notification
            // opens TrackingActivity.
            startForeground(69420, notification);

            startLocationUpdates();

            tracking = true;

            // A partial wake lock keeps the CPU running with the screen off; it has no timeout and
            // is released in the stop branch or onDestroy.
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            wakeLock.acquire();
        } else {
            Log.i("ConnectAutoTracker", "Received Stop Foreground Intent");

            // Send the last known location before stopping.
            if (lastLocation != null && TrackerPrefs.getImei(getApplicationContext()) != 0) {
                long imei = TrackerPrefs.getImei(getApplicationContext());
                long utc = System.currentTimeMillis();
                float longitude = (float)lastLocation.getLongitude();
                float latitude = (float)lastLocation.getLatitude();
                float altitude = (float) lastLocation.getAltitude();
                float heading = lastLocation.getBearing();
                short speed = (short)(3.6 * lastLocation.getSpeed());

                float odometer = TrackerPrefs.getAccumulatedDistance(getApplicationContext());

                // Same fields as in the location callback, but with the last argument false and
                // different send options.
                Session packet = SessionFactory.createLocationPacket(imei, utc, latitude, longitude, altitude, heading, speed, odometer, false);
                sendPacketOptions(packet,false, true);
            }

            // Removal matches the registration branch for this API level.
            fusedLocationClient.removeLocationUpdates(locationCallback);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }
            // Passing true also removes the notification.
            stopForeground(true);
            // Stops only if startId is still the latest start request.
            stopSelfResult(startId);

            tracking = false;

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // Not sticky, so the system does not restart the service after this stop.
            return START_NOT_STICKY;
        }

        // Sticky: if the process is killed, the system restarts the service with a null intent,
        // which the start branch accepts.
        return START_STICKY;
    }

    @Override
    public void onConnected() {
        Log.i("ConnectAutoTracker", "CONNECTION ESTABLISHED");
        sendStoredLogin();
    }

    @Override
    public void onStatus(int status) {
        Log.e("ConnectAutoTracker", "DATA NOT WRITTEN");

        // Unlike ConnectRegular, no DisconnectedEvent is posted here; the socket is reopened only
        // when ConnectionUtil reports a connection.
        if(ConnectionUtil.isConnected(this)) {
            this.reconnect();
        }
    }

    @Override
    public void onError() {
        // TrackingActivity only logs this event.
        EventBus.getDefault().post(new DisconnectedEvent());
    }

    @Override
    public void onListenFailed() {
        EventBus.getDefault().post(new DisconnectedEvent());
    }

    @Override
    public void onData(byte[] data) {
        try {
            // Parse failures are printed and the data dropped.
            TrackerUtils.parsePacket(data);
        } catch (SocketException e) {
             e.printStackTrace();
        }
    }

    private void onLegacySatelliteStatus(int event) {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            // getGpsStatus needs fine location; without it the update is skipped and no event
            // posted.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            GpsStatus status = locationManager.getGpsStatus(null);
            Iterable<GpsSatellite> sats = status.getSatellites();

            int total = 0;
            int used = 0;

            // A null list posts 0/0.
            if (sats != null) {
                for (GpsSatellite sat : sats) {
                    total++;
                    if (sat.usedInFix()) {
                        used++;
                    }
                }
            }

            EventBus.getDefault().post(new SatellitesEvent(total, used));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void locationResultReceived(LocationMessage message) {

        // Only failures are reported; a valid message posts nothing.
        if(message == null || !message.isValid()) {
            EventBus.getDefault().post(new LocationNotWrittenEvent());
        }
    }

    private void startLocationUpdates() {
        // Without fine or coarse permission nothing is registered and no fixes arrive.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locationManager.registerGnssStatusCallback(gnssCallback, null);
        } else {
            locationManager.addGpsStatusListener(gpsStatusListener);
        }

        // Looper.myLooper() is the main looper here, since onStartCommand runs on the main thread.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }
}
