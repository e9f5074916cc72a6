/*
 * Test host for the app's Application: it prepares the ConnectRegular whose binder the
 * Application's bindService will be handed, then lets Application.onCreate start and bind it as
 * usual.
 */
package ge.casatrade.gpstracking;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import ge.casatrade.gpstracking.server.ConnectRegular;

/**
 * The manifest's Application as Robolectric hosts it (robolectric.properties names it). Robolectric
 * takes the binding for bindService when bindService is called, so the host's part comes first: it
 * creates ConnectRegular and gives its own binder for the binding, as the system would. Then the
 * Application's own onCreate runs.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        // buildService makes the instance without calling its onCreate yet.
        ServiceController<ConnectRegular> service = Robolectric.buildService(ConnectRegular.class);
        // onBind is called here on the instance before it is created, and its binder must be
        // registered before bindService runs.
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, ConnectRegular.class), service.get().onBind(null));
        // The service's onCreate runs before super.onCreate, so the service has been created by
        // the time the Application starts and binds it.
        service.create();
        super.onCreate();
    }
}
