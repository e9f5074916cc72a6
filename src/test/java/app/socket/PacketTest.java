/*
 * Checks the byte layout that Packet and SessionFactory build, the rules that lock a packet once
 * it has a command or has been built, and how TrackerUtils.parsePacket treats bad or unknown
 * answers. Events that parsing posts are caught by registering the test itself on EventBus.
 */
package app.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.session.SessionFactory;
import app.storage.TrackerUtils;

/** Library code alone: the app's Application, which connects to the server, is left out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PacketTest {
    /**
     * Every event parsePacket posts while the test is registered, in order.
     */
    private final List<Object> posted = new ArrayList<>();

    /**
     * Subscribing to Object receives every event type, because EventBus matches subscribers by an
     * event's class and its supertypes.
     */
    @Subscribe
    public void collect(Object event) {
        posted.add(event);
    }

    /**
     * An anonymous subclass reaches computeCrc, so the test can run it directly on any bytes.
     */
    private static short crc(byte[] bytes) {
        return new Packet() {
            short crc() {
                return computeCrc(bytes, -1);
            }
        }.crc();
    }

    @Test
    public void packetIsLaidOutAndEndsWithCrc16CcittOfPayload() {
        // 0x29B1 is the well-known check value of CRC-16/CCITT-FALSE over the ASCII digits 1 to 9,
        // which pins the exact variant.
        assertEquals((short) 0x29B1, crc("123456789".getBytes(StandardCharsets.US_ASCII)));

        byte[] bytes = SessionFactory.createLoginPacket("ab", new byte[]{7}).getBytes();
        // '$', command 2, the length 0,4 as two bytes high first, then the data: the string's
        // length 2, 'a', 'b' and the hash byte 7, four bytes in all.
        byte[] payload = {'$', 2, 0, 4, 2, 'a', 'b', 7};
        assertArrayEquals(payload, Arrays.copyOf(bytes, payload.length));
        // The CRC covers all eight bytes before it, header included, and is appended high byte
        // first, the way shortToBytes lays it out.
        short crc = crc(payload);
        assertArrayEquals(new byte[]{(byte) (crc >> 8), (byte) crc}, Arrays.copyOfRange(bytes, payload.length, bytes.length));
    }

    @Test
    public void packetWithoutCommandOrChangedAfterBuildIsRefused() {
        // build needs a command first.
        assertThrows(PacketException.class, () -> new Packet().build());

        Packet packet = SessionFactory.createLogoutPacket();
        // A packet that already has a command cannot take another, and after build, writes are
        // refused as well.
        assertThrows(PacketException.class, () -> packet.setCommand((byte) 5));
        packet.build();
        assertThrows(PacketException.class, () -> packet.writeLong(1));
    }

    @Test
    public void parsePacketRefusesBadHeaderOrSizeAndIgnoresUnknownCommand() throws Exception {
        // A first byte other than '$' is refused with SocketException.
        assertThrows(SocketException.class, () -> TrackerUtils.parsePacket(new byte[]{'#', 0, 0, 0, 5, 0, 1, 1, 0, 0}));
        // The size field of 2 claims two data bytes where only one fits before the two CRC bytes,
        // so the packet is refused.
        assertThrows(SocketException.class, () -> TrackerUtils.parsePacket(new byte[]{'$', 0, 0, 0, 5, 0, 2, 1, 0, 0}));

        EventBus.getDefault().register(this);
        // Command 9 matches no handler: parsing returns without error and posts nothing.
        TrackerUtils.parsePacket(new byte[]{'$', 0, 0, 0, 9, 0, 1, 1, 0, 0});
        // Command 5, size 1 and one data byte 0; this is posted as a LocationMessage.
        TrackerUtils.parsePacket(new byte[]{'$', 0, 0, 0, 5, 0, 1, 0, 0, 0});
        // Idling the main looper delivers any event that parsing handed to it before the count is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(this);
        // Only one event arrived, so the unknown command produced none.
        assertEquals(1, posted.size());
        assertTrue(posted.get(0) instanceof app.messages.LocationMessage);
    }
}
