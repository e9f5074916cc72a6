/*
 * Starts the app once inside Robolectric and prints what its first screen holds, with no
 * assertions, so the output is read by eye. The test registers on the default EventBus and pumps
 * the main looper until a ConnectedEvent sets the flag or the wait runs out. It then builds the
 * launcher activity and walks its views through print.
 */
package ge.casatrade.gpstracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import events.ConnectedEvent;

/**
 * The app's start, with Robolectric as its host: run the server stand-in first, then
 * {@code mvn -q test -Dtest=RunApp}. It does the host's part only: Robolectric creates the manifest's
 * Application (as HostApplication, which gives it the binding to ConnectRegular), the main looper runs
 * until ConnectRegular has connected, and the launcher activity is launched and its screen printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * Volatile because the subscriber runs on whichever thread posts the event, which need not be
     * the test's own.
     */
    private volatile boolean connected;

    @Subscribe
    public void connected(ConnectedEvent event) {
        connected = true;
    }

    @Test
    public void start() throws Exception {
        android.app.Application application = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
        // At most 100 rounds of 50 ms, about five seconds; if no connection comes, the loop just
        // ends and the run goes on, printing false.
        for (int i = 0; i < 100 && !connected; i++) {
            // Idling runs what was posted to the main looper, which Robolectric otherwise leaves
            // pending.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("ConnectRegular connected to the server: " + connected);

        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Screen " + activity.getClass().getSimpleName() + ", title " + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // EditText and Button extend TextView, so fields and buttons are printed; other leaf views
        // print nothing.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId())
                    + ": text \"" + text.getText() + "\", hint \"" + (text.getHint() == null ? "" : text.getHint()) + "\"");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
