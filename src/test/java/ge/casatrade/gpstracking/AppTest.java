/*
 * Base class for whole-app tests: Robolectric builds HostApplication, which binds and connects
 * ConnectRegular, while each test starts a FleetServer on port 4455 that knows one user. The test
 * registers itself on EventBus and records every event. Its helpers run the main looper until a
 * condition holds, check what the server printed and count events by type.
 */
package ge.casatrade.gpstracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.storage.TrackerPrefs;
import app.storage.TrackerUtils;
import events.ConnectedEvent;
import fleet.FleetServer;

/**
 * The app as HostApplication starts it, with the fleet server stand-in on 127.0.0.1:4455 and every
 * EventBus event collected.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The credentials and IMEI the server is built with; FleetServer receives them joined by
     * colons.
     */
    static final String USERNAME = "driver", PASSWORD = "secret";
    static final long IMEI = 358240051111110L;
    protected Application application;
    protected FleetServer server;
    /**
     * Subscribers add events while waitFor reads the list, so it is a copy-on-write list that can
     * be streamed without locking.
     */
    protected final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // RuntimeEnvironment gives the app Robolectric created, a HostApplication, which is an
        // Application.
        application = (Application) RuntimeEnvironment.getApplication();
        // The server starts here, once per test, before any main-looper work lets ConnectRegular
        // connect.
        server = new FleetServer(4455, USERNAME + ":" + PASSWORD + ":" + IMEI);
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() throws Exception {
        // Screens close first, so their onStop unregisters them while the server is still up.
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        EventBus.getDefault().unregister(this);
        server.close();
    }

    /**
     * Subscribing to Object catches every event EventBus posts, whatever its class.
     */
    @Subscribe
    public void collect(Object event) {
        events.add(event);
    }

    /** Stores a logged-in user before ConnectRegular connects, which then logs in on its own. */
    protected void connectLoggedIn() throws Exception {
        TrackerPrefs.setTrackerUsername(application, USERNAME);
        TrackerPrefs.setTrackerHash(application, TrackerUtils.encrypt(PASSWORD));
        TrackerPrefs.setImei(application, IMEI);
        // Waits for exactly one ConnectedEvent and for the server to print that this login was
        // accepted.
        waitFor(() -> received(ConnectedEvent.class) == 1 && serverPrinted("accepted"));
    }

    /** Launches a screen that is closed after the test, so that it leaves EventBus. */
    protected <T extends Activity> T launch(Class<T> type) {
        // setup takes the activity through create, start and resume, so it is registered on
        // EventBus.
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Lets the main looper run until the condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, which makes the ten seconds; each round first runs the work
        // queued on the main looper.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The condition is checked once more, so a timeout fails the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    protected boolean serverPrinted(String text) {
        // Streams while holding the list's own monitor, so the walk does not overlap other code
        // that locks server.lines.
        synchronized (server.lines) {
            return server.lines.stream().anyMatch(line -> line.contains(text));
        }
    }

    protected int received(Class<?> type) {
        // isInstance also counts subclasses.
        return (int) events.stream().filter(type::isInstance).count();
    }
}
