// Stand-in for the fleet server, which can't be had here. It listens on 127.0.0.1 only, reads the
// tracker's packets from their bytes ($, command, data length, data, CRC-16-CCITT), prints a line for
// each, and answers logins, logouts and locations in the layout that TrackerUtils.parsePacket reads.
// Run: java stubs/fleet/FleetServer.java 4455 user:password:imei ...
package fleet;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FleetServer implements Closeable {
    private static final byte LOGIN = 2, LOGOUT = 3, LOCATION = 5;
    private final Map<String, String[]> accounts = new HashMap<>();
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket serverSocket = new ServerSocket();
    /** Every line printed, for tests that run the server in-process. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    /** Accounts are user:password:imei. */
    public FleetServer(int port, String... accounts) throws IOException {
        for (String account : accounts) {
            String[] fields = account.split(":");
            this.accounts.put(fields[0], fields);
        }
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        new Thread(this::accept).start();
    }

    public static void main(String[] args) throws IOException {
        new FleetServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length))
                .print("listening on 127.0.0.1:" + args[0]);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    private void print(String line) {
        lines.add(line);
        System.out.println("FleetServer: " + line);
    }

    private void accept() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client));
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            print("stopped");
        }
    }

    private void serve(Socket client) {
        print("connection from " + client.getRemoteSocketAddress());
        long loggedIn = 0; // the IMEI logged in on this connection
        try (DataInputStream in = new DataInputStream(client.getInputStream());
             OutputStream out = client.getOutputStream()) {
            while (true) {
                int start = in.readUnsignedByte();
                if (start != '$') {
                    print("skipped byte " + start + ", not a packet start");
                    continue;
                }
                byte command = in.readByte();
                short length = in.readShort();
                byte[] packet = ByteBuffer.allocate(4 + length).put((byte) start).put(command).putShort(length).array();
                in.readFully(packet, 4, length);
                int crc = in.readUnsignedShort();
                if (crc != crc(packet)) {
                    print("command " + command + ": wrong CRC " + Integer.toHexString(crc) + ", not answered");
                    continue;
                }
                ByteBuffer data = ByteBuffer.wrap(packet, 4, length);
                ByteBuffer answer = ByteBuffer.allocate(9);
                if (command == LOGIN) {
                    byte[] username = new byte[data.get()];
                    data.get(username);
                    byte[] hash = new byte[data.remaining()];
                    data.get(hash);
                    String user = new String(username, StandardCharsets.UTF_8);
                    String[] account = accounts.get(user);
                    boolean accepted = account != null && Arrays.equals(hash, encrypt(account[1]));
                    loggedIn = accepted ? Long.parseLong(account[2]) : 0;
                    answer.put((byte) (accepted ? 1 : 0)).putLong(loggedIn);
                    print("login " + user + ": " + (accepted ? "accepted, answered 1 with IMEI " + loggedIn : "refused, answered 0"));
                } else if (command == LOGOUT) {
                    loggedIn = 0;
                    answer.put((byte) 1);
                    print("logout: answered 1");
                } else if (command == LOCATION) {
                    long imei = data.getLong();
                    Instant time = Instant.ofEpochMilli(data.getLong());
                    float latitude = data.getFloat(), longitude = data.getFloat(), altitude = data.getFloat(), heading = data.getFloat();
                    short speed = data.getShort();
                    float odometer = data.getFloat();
                    boolean live = data.get() == 1;
                    boolean stored = imei != 0 && imei == loggedIn;
                    answer.put((byte) (stored ? 1 : 0));
                    print(String.format(Locale.ROOT, "location IMEI %d time %s lat %.6f lon %.6f alt %.1f heading %.1f speed %d km/h odometer %.0f m %s: %s",
                            imei, time, latitude, longitude, altitude, heading, speed, odometer, live ? "live" : "last",
                            stored ? "stored, answered 1" : "not logged in, answered 0"));
                } else {
                    print("command " + command + ": unknown, not answered");
                    continue;
                }
                out.write(frame(command, Arrays.copyOf(answer.array(), answer.position())));
                out.flush();
            }
        } catch (EOFException e) {
            print("connection closed");
        } catch (IOException | GeneralSecurityException e) {
            print("connection ended: " + e);
        }
    }

    /** $, three bytes the tracker skips, the command, the data length, the data and the CRC over all before it. */
    private static byte[] frame(byte command, byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(9 + data.length).put((byte) '$').put(new byte[3])
                .put(command).putShort((short) data.length).put(data);
        return buffer.putShort((short) crc(Arrays.copyOf(buffer.array(), buffer.position()))).array();
    }

    /** CRC-16-CCITT: polynomial 0x1021, starting at 0xFFFF. */
    private static int crc(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** The password as the tracker sends it: AES/CBC/PKCS5 with the tracker's key and IV. */
    private static byte[] encrypt(String password) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("AES_KEY_16_CHARS".getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(HexFormat.of().parseHex("4C9EBBBEAE464336033E7F94C592E6DA")));
        return cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
    }
}
