/*
 * Socket service used as the app's general connection: it exposes itself to local clients through
 * LocalBinder, forwards connection changes as EventBus events and hands received bytes to
 * TrackerUtils.parsePacket. Its static flag records whether the service object exists, not the
 * socket state.
 */
package ge.casatrade.gpstracking.server;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.net.SocketException;

import org.greenrobot.eventbus.EventBus;
import events.ConnectedEvent;
import events.DisconnectedEvent;
import app.socket.ConnectionUtil;
import app.socket.SocketService;
import app.storage.TrackerUtils;

public class ConnectRegular extends SocketService {
    private final IBinder binder = new LocalBinder();
    /**
     * True from onCreate to onDestroy; a boxed Boolean, unboxed by isConnected.
     */
    private static Boolean connected = false;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onConnected() {
        Log.i("ConnectRegular", "Connection established");
        EventBus.getDefault().post(new ConnectedEvent());
    }

    @Override
    public void onStatus(int status) {
        // Reconnects only when ConnectionUtil reports a connection, but posts DisconnectedEvent
        // either way.
        if(ConnectionUtil.isConnected(this)) {
            this.reconnect();
        }

        EventBus.getDefault().post(new DisconnectedEvent());
    }

    @Override
    public void onError() {
        EventBus.getDefault().post(new DisconnectedEvent());
    }

    @Override
    public void onListenFailed() {
        EventBus.getDefault().post(new DisconnectedEvent());
    }

    @Override
    public void onData(byte[] data) {
        try {
            TrackerUtils.parsePacket(data);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public class LocalBinder extends Binder {
        public ConnectRegular getService() {
            Log.i("ConnectRegular", "getting service");
            // Returns the running instance itself, so bound clients in the same process call it
            // directly.
            return ConnectRegular.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("ConnectRegular", "on bind happened");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connected = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i("ConnectRegular", "ON start command");

        // The system does not restart it after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        connected = false;
        super.onDestroy();
    }
}
