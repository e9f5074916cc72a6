/*
 * Login screen: the button checks both fields, encrypts the password and sends a login packet
 * through the bound ConnectRegular. The answer arrives as a Result event on the main thread. If it
 * is accepted, the username, hash and IMEI go into TrackerPrefs and TrackingActivity replaces this
 * screen. Answers are heard only between onStart and onStop.
 */
package ge.casatrade.gpstracking.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.security.GeneralSecurityException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.messages.Result;
import app.session.SessionFactory;
import app.storage.TrackerPrefs;
import app.storage.TrackerUtils;

import ge.casatrade.gpstracking.Application;
import ge.casatrade.gpstracking.R;

/**
 * Sends the username and the encrypted password to the server, and stores them with the tracker's
 * IMEI when the server accepts them.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText usernameText, passwordText;
    /**
     * Set only on a press that gets as far as sending; a non-null hash marks that this screen has
     * sent a login.
     */
    private String username;
    private byte[] hash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameText = findViewById(R.id.username);
        passwordText = findViewById(R.id.password);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while visible, so an answer that arrives while the screen is stopped
        // never reaches it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void login(View view) {
        String username = usernameText.getText().toString();
        String password = passwordText.getText().toString();

        // If either field is empty, a yellow snackbar is shown and the method stops; nothing is
        // sent or stored.
        if (username.isEmpty() || password.isEmpty()) {
            TrackerUtils.showSnackbar(view, getString(R.string.fill_in_username_and_password), Color.YELLOW);
            return;
        }

        try {
            hash = TrackerUtils.encrypt(password);
        } catch (GeneralSecurityException e) {
            // If encryption fails, the error is only printed and no packet is sent; hash keeps
            // whatever an earlier press left.
            e.printStackTrace();
            return;
        }
        // The username is kept only once encryption has worked, so it is paired with the hash of
        // this same press.
        this.username = username;
        ((Application) getApplication()).getConnectRegular()
                .sendPacketOptions(SessionFactory.createLoginPacket(username, hash), true, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loginResult(Result result) {
        // The login that the connection sends for a stored user is answered too: only this screen's own counts.
        if (hash == null) {
            return;
        }
        // Only status 1 means acceptance; 0 or any other byte shows login_refused and stores
        // nothing, so the user can try again.
        if (result.getResult() != 1) {
            TrackerUtils.showSnackbar(findViewById(android.R.id.content), getString(R.string.login_refused), Color.YELLOW);
            return;
        }

        // All three values are stored before leaving; AppTest shows that the connection logs a
        // stored user in on its own.
        TrackerPrefs.setTrackerUsername(this, username);
        TrackerPrefs.setTrackerHash(this, hash);
        TrackerPrefs.setImei(this, result.getImei());

        startActivity(new Intent(this, TrackingActivity.class));
        // finish takes the login screen off the back stack, so Back from tracking does not return
        // here.
        finish();
    }
}
