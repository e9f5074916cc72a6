/*
 * Robolectric tests of login and logout that drive the real activities, then check the screen and
 * the lines the server printed. loginScreen waits for the client's single ConnectedEvent before
 * launching LoginActivity. logIn types into both fields and clicks the button as a user would, and
 * snackbar reads back the message shown. What login and logout leave behind is read through
 * TrackerPrefs, where nothing stored reads as IMEI 0 and an empty username.
 */
package ge.casatrade.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import app.storage.TrackerPrefs;
import app.storage.TrackerUtils;
import events.ConnectedEvent;
import ge.casatrade.gpstracking.activity.LoginActivity;
import ge.casatrade.gpstracking.activity.TrackingActivity;
import ge.casatrade.gpstracking.server.ConnectRegular;

public class LoginTest extends AppTest {

    private LoginActivity loginScreen() throws Exception {
        // Exactly one ConnectedEvent must have arrived before launch, so a login clicked on the
        // returned screen goes out over an open connection.
        waitFor(() -> received(ConnectedEvent.class) == 1);
        return launch(LoginActivity.class);
    }

    private static void logIn(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
    }

    private static String snackbar(Activity activity) {
        // The snackbar's text view exists only while a snackbar is shown, so findViewById gives
        // null before that; returning null rather than failing lets waitFor keep polling.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void startConnectsAndShowsLoginScreen() throws Exception {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The manifest's launcher entry must be LoginActivity, so the app opens on this screen.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity activity = loginScreen();
        assertTrue(ConnectRegular.isConnected());
        assertTrue(serverPrinted("connection from"));
        assertEquals(application.getString(R.string.username), ((EditText) activity.findViewById(R.id.username)).getHint());
        assertEquals(application.getString(R.string.password), ((EditText) activity.findViewById(R.id.password)).getHint());
        assertEquals(application.getString(R.string.login), ((TextView) activity.findViewById(R.id.login)).getText());
    }

    @Test
    public void acceptedLoginStoresUserAndOpensTracking() throws Exception {
        LoginActivity activity = loginScreen();
        logIn(activity, USERNAME, PASSWORD);

        // The next screen starts only once the server's answer is back; peek leaves the intent
        // queued, so the following get still finds it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TrackingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(IMEI, TrackerPrefs.getImei(activity));
        assertEquals(USERNAME, TrackerPrefs.getTrackerUsername(activity));
        // Hashes are compared as hex strings because assertEquals on two byte arrays compares
        // references.
        assertEquals(TrackerUtils.bytesToHex(TrackerUtils.encrypt(PASSWORD)), TrackerUtils.bytesToHex(TrackerPrefs.getTrackerHash(activity)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedOrEmptyLoginStoresNothing() throws Exception {
        LoginActivity activity = loginScreen();
        logIn(activity, USERNAME, "wrong");
        waitFor(() -> application.getString(R.string.login_refused).equals(snackbar(activity)));
        assertTrue(serverPrinted("login driver: refused"));

        // An empty password must be caught before anything is sent: the one line starting with
        // login is the refused one, so no second login packet reached the server.
        logIn(activity, USERNAME, "");
        waitFor(() -> application.getString(R.string.fill_in_username_and_password).equals(snackbar(activity)));
        assertEquals(1, server.lines.stream().filter(line -> line.startsWith("login")).count());
        assertEquals(0, TrackerPrefs.getImei(activity));
        assertEquals("", TrackerPrefs.getTrackerUsername(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logoutSendsLogoutAndClearsUser() throws Exception {
        connectLoggedIn();
        TrackingActivity activity = launch(TrackingActivity.class);

        activity.findViewById(R.id.logout).performClick();
        // Preferences are read only after the server has logged the logout, because the click's
        // effects arrive asynchronously.
        waitFor(() -> serverPrinted("logout: answered 1"));
        assertEquals(0, TrackerPrefs.getImei(activity));
        assertEquals("", TrackerPrefs.getTrackerUsername(activity));
        // Logout leaves an empty hash array, not null, since its length is read.
        assertEquals(0, TrackerPrefs.getTrackerHash(activity).length);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
