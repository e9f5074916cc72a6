/*
 * Process-wide entry point that starts ConnectRegular, binds to it and keeps the bound instance
 * for screens to reach through getConnectRegular. Once the service is bound, it connects it to the
 * server at once, and losing the binding clears the reference.
 */
package ge.casatrade.gpstracking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.net.SocketException;

import ge.casatrade.gpstracking.server.ConnectRegular;

/**
 * Starts and binds ConnectRegular, the connection that login and logout go through, and connects it
 * to the server once bound.
 */
public class Application extends android.app.Application {
    private ConnectRegular connectRegular;

    /**
     * Bind callbacks arrive on the main thread, so connect is called from there.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only because ConnectRegular's binder is its LocalBinder.
            connectRegular = ((ConnectRegular.LocalBinder) binder).getService();
            try {
                connectRegular.connect();
            } catch (SocketException e) {
                // A failed connect is only printed; nothing here tries again.
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("Application", "ConnectRegular disconnected");
            // From here on getConnectRegular returns null again, so callers must expect null.
            connectRegular = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, ConnectRegular.class);
        // Starting the service as well as binding it keeps it running when nothing is bound.
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The bound ConnectRegular, or null until it is bound.
     */
    public ConnectRegular getConnectRegular() {
        return connectRegular;
    }
}
