/*
 * Runs ConnectRegular end to end against the server. A stored user is logged in and queued packets
 * are flushed on connect, an answer is read and posted, packets made without a network are queued
 * and sent on a later connect, and onStatus reconnects only while a network is there. Packets that
 * cannot go out are kept in TrackerPrefs as hex strings, the same store the first test fills by
 * hand.
 */
package ge.casatrade.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.messages.LogoutResult;
import app.session.SessionFactory;
import app.socket.Packet;
import app.socket.SocketService;
import app.storage.TrackerPrefs;
import app.storage.TrackerUtils;
import events.ConnectedEvent;
import events.DisconnectedEvent;
import ge.casatrade.gpstracking.server.ConnectRegular;

public class ConnectionTest extends AppTest {

    @Test
    public void connectLogsInStoredUserAndSendsQueuedPackets() throws Exception {
        // A live location with zeros everywhere else, stored as hex the way the queue keeps unsent
        // packets.
        Packet queued = SessionFactory.createLocationPacket(IMEI, 0, 41.7f, 44.8f, 0, 0, (short) 0, 0, true);
        TrackerPrefs.addCoordinate(application, TrackerUtils.bytesToHex(queued.getBytes()));

        connectLoggedIn();
        // The server printing a location for this IMEI shows that the queued packet went out after
        // the login.
        waitFor(() -> serverPrinted("location IMEI " + IMEI));
        // A packet that has been sent leaves the queue, so the queue is empty.
        assertTrue(TrackerPrefs.getCoordinates(application).isEmpty());
    }

    @Test
    public void answerIsReadAndPosted() throws Exception {
        // The Application connected on bind, and no login is needed for a logout to be answered.
        waitFor(() -> received(ConnectedEvent.class) == 1);
        application.getConnectRegular().sendPacketOptions(SessionFactory.createLogoutPacket(), true, false);

        waitFor(() -> received(LogoutResult.class) == 1);
        // The answer is the last event posted, and the server answered the logout with status 1.
        assertEquals(1, ((LogoutResult) events.get(events.size() - 1)).getResult());
    }

    @Test
    public void packetIsQueuedWithoutNetworkAndSentOnConnect() throws Exception {
        waitFor(() -> received(ConnectedEvent.class) == 1);
        ConnectRegular connectRegular = application.getConnectRegular();
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network ConnectionUtil.isConnected is false, so these sends cannot go
        // out.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // maxQueueSize is static and shared by all tests, so the finally block puts 4000 back.
        SocketService.maxQueueSize = 1;
        try {
            connectRegular.sendPacketOptions(SessionFactory.createLogoutPacket(), false, true);
            connectRegular.sendPacketOptions(SessionFactory.createLoginPacket(USERNAME, new byte[16]), false, true);
            // Each send without a network posts one DisconnectedEvent; the queue has room for one
            // packet, so the logout is queued and the login is dropped.
            waitFor(() -> received(DisconnectedEvent.class) == 2);
        } finally {
            SocketService.maxQueueSize = 4000;
        }
        assertEquals(TrackerUtils.bytesToHex(SessionFactory.createLogoutPacket().getBytes()),
                TrackerPrefs.getCoordinates(application).iterator().next());
        assertEquals(1, TrackerPrefs.getCoordinates(application).size());
        // Neither packet reached the server.
        assertFalse(serverPrinted("logout"));

        connectRegular.connect();
        // Still without a network, connect posts a second ConnectedEvent and a third
        // DisconnectedEvent, and the queued logout stays.
        waitFor(() -> received(ConnectedEvent.class) == 2 && received(DisconnectedEvent.class) == 3);
        assertEquals(1, TrackerPrefs.getCoordinates(application).size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        connectRegular.connect();
        // With the network back, the next connect sends the queued logout; the server answers 1
        // and the queue empties.
        waitFor(() -> received(ConnectedEvent.class) == 3);
        assertTrue(serverPrinted("logout: answered 1"));
        assertTrue(TrackerPrefs.getCoordinates(application).isEmpty());
    }

    @Test
    public void connectRegularReconnectsOnStatusWhenNetworkIsThere() throws Exception {
        waitFor(() -> received(ConnectedEvent.class) == 1);
        // With a network, onStatus(0) posts one DisconnectedEvent and then reconnects.
        application.getConnectRegular().onStatus(0);
        waitFor(() -> received(ConnectedEvent.class) == 2);
        assertEquals(1, received(DisconnectedEvent.class));

        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        application.getConnectRegular().onStatus(0);
        // Without a network there is no ConnectedEvent to wait for, so a fixed pause lets the call
        // settle before checking that none came.
        Thread.sleep(500);
        assertEquals(2, received(DisconnectedEvent.class));
        // Only two connections reached the server, so the second onStatus(0) did not reconnect.
        assertEquals(2, server.lines.stream().filter(line -> line.startsWith("connection from")).count());

        assertTrue(ConnectRegular.isConnected());
        Robolectric.buildService(ConnectRegular.class).create().destroy();
        // isConnected is static, so destroying a second instance made by buildService turns it
        // false even though the bound one was never destroyed.
        assertFalse(ConnectRegular.isConnected());
    }
}
