/*
 * Keeps one process-wide TCP connection in static fields; subclasses of this Service supply the
 * PacketListener callbacks. connect() starts ConnectTask, which opens the socket and streams,
 * sends a login packet when stored credentials exist, replays bytes saved after earlier failures,
 * and then calls onConnected. Every send becomes a WriteTask on a single-thread executor, so
 * writes, and any reply read after them, run one at a time in the order they were submitted. A
 * write that cannot go out is saved as hex in TrackerPrefs, up to maxQueueSize entries, for a
 * later ConnectTask to replay.
 */
package app.socket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

import app.session.Session;
import app.session.SessionFactory;
import app.storage.TrackerPrefs;
import app.storage.TrackerUtils;

public abstract class SocketService extends Service implements PacketListener {
  static DataInputStream inputStream;
  static DataOutputStream outputStream;
  static SSLSocket sslSocket;
  static Socket socket;
  static int port = 4455; // default port
  static String serverAddress = "server.fleet.example";
  /**
   * Created in onCreate. While it is still null, ConnectTask reports onError instead of finishing
   * the connection.
   */
  private static ArrayList<Packet> packetQueue;
  /**
   * A single worker thread, so WriteTasks never overlap. connect replaces it, and the send methods
   * recreate it after onDestroy has shut it down.
   */
  private static ExecutorService executor;
  public static int maxQueueSize = 4000;
  private final Context context = this;
  /**
   * Collects the reply bytes during one readResponse call and is reset after they are handed to
   * onData.
   */
  ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

  /**
   * Runs on the executor thread of a WriteTask that has listenAfter set, so later writes wait
   * until it returns. It appends one byte per read; i counts empty polls over the whole call, so
   * after 20 sleeps of 100 ms, about two seconds, it calls onListenFailed and delivers nothing.
   */
  private void readResponse() {
    int i = 0;
    int count = 0;
    while (true) {
      try {
        if (inputStream.available() > 0) {


          byteBuffer.write(inputStream.read());
          if ((inputStream.available() == 0) & (count == 1)) {
            break;
          }
          count = inputStream.available();
          continue;

        } else {
          if (i == 20) {
            Log.i("SocketLibrary", getClass().getSimpleName() + " LISTEN FAILED, BREAKER LIMIT REACHED");
            onListenFailed();
            return;
          }

          try {
            // See if you can get some bytes
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          i++;
        }
      } catch (IOException e) {
        e.printStackTrace();
        onListenFailed();
        return;
      }

    }

    byte[] array = byteBuffer.toByteArray();
    byteBuffer.reset();
    Log.i("SocketLibrary", "Whole received data " + TrackerUtils.bytesToHex(array));
    this.onData(array);

  }

  static Context getContext(SocketService socketService) {
    return socketService.context;

  }

  static void startListening(SocketService socketService) {
    socketService.readResponse();
  }

  static ArrayList getPacketQueue() {
    return packetQueue;
  }

  public static void setServer(String serverAddress, int port) {
    SocketService.serverAddress = serverAddress;
    SocketService.port = port;
  }

  /**
   * A port of 0 or the address "0" counts as unset, and connect stops here before any thread
   * starts.
   */
  public void connect() throws SocketException {
    if (port == 0 || serverAddress.equals("0")) {
      throw new SocketException("SERVER IP OR PORT NOT PROVIDED");
    }

    Log.i("SocketLibrary", this.getClass().getSimpleName() + " Trying to start new Connection");
    // Each connect gets a fresh executor, while ConnectTask itself runs as an AsyncTask rather
    // than on this executor.
    executor = Executors.newSingleThreadExecutor(); // Connection
    new ConnectTask().execute();
  }

  /**
   * The streams are set to null so WriteTask refuses to write until ConnectTask assigns new ones.
   * The closed socket also fails WriteTask's isClosed check.
   */
  public void reconnect() {
    try {
      Log.i("SocketLibrary", "Starting reconnect");
      if (socket != null) {
        socket.close();
      }

      if (inputStream != null) {
        inputStream.close();
      }
      if (outputStream != null) {
        outputStream.close();
      }

      inputStream = null;
      outputStream = null;
      new ConnectTask().execute();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * getBytes builds and seals the packet on the caller's thread, so later changes to it throw
   * instead of altering what was submitted. No reply is read, and the bytes are dropped if the
   * write fails.
   */
  public void sendPacket(Packet packet) {
    if (executor == null || executor.isShutdown()) {
      executor = Executors.newSingleThreadExecutor();
    }
    executor.submit(new WriteTask(packet.getBytes(), false, false));

  }

  public void sendPacketOptions(Packet packet, Boolean listenAfter, boolean queueIfFailed) {
    if (executor == null || executor.isShutdown()) {
      executor = Executors.newSingleThreadExecutor();
    }
    executor.submit(new WriteTask(packet.getBytes(), listenAfter, queueIfFailed));

  }

  /**
   * Failed writes are stored for replay, so bytes that ConnectTask replays are saved again if the
   * connection drops partway through.
   */
  public void sendBytes(byte[] bytes) {
    if (executor == null || executor.isShutdown()) {
      executor = Executors.newSingleThreadExecutor();
    }
    executor.submit(new WriteTask(bytes, false, true));

  }

  @Override
  public void onCreate() {
    Log.e("SocketLibrary", this.getClass().getSimpleName() + " onCreate");
    packetQueue = new ArrayList<Packet>();
  }

  /*
  This special method gets triggered when service in onDestroy state
   */
  @Override
  public void onDestroy() {
    Log.e("SocketLibrary", this.getClass().getSimpleName() + " onDestroy");
    if (executor != null) {
      executor.shutdown();
    }
    super.onDestroy();

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    boolean sticky = true; // Sticky unless the intent asks otherwise

    // A null intent, as when the system restarts a sticky service, keeps the sticky default.
    if (intent != null) {
      sticky = intent.getBooleanExtra("shouldStartSticky", true);
    }

    return sticky ? START_STICKY : START_NOT_STICKY;
  }

  class ConnectTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
      try {
        String ipAddress = serverAddress;
        int portNumber = port;

        Log.i("SocketLibrary", ConnectTask.class.getSimpleName() + " Trying to start new Connection: " + ipAddress + "::" + portNumber);
        InetAddress serverAddr = InetAddress.getByName(ipAddress);
        Log.i("SocketLibrary", ConnectTask.class.getSimpleName() + " serverAddress: " + serverAddr.toString() + " port: " + port);
        socket = new Socket(serverAddr, portNumber);
        Log.i("SocketLibrary", "Connection executed creating socket... " + socket.getInetAddress());
        inputStream = new DataInputStream(socket.getInputStream());
        outputStream = new DataOutputStream(socket.getOutputStream());
        // Goes on only once onCreate has created the packet queue, and otherwise reports onError.
        if (inputStream != null && getPacketQueue() != null) {

          // Login needs a non-zero IMEI and a stored username. It is submitted with listenAfter,
          // so the executor waits for the server's reply before it runs the replay writes
          // submitted below.
          if ((TrackerPrefs.getImei(getContext(SocketService.this)) != 0) && TrackerPrefs.getTrackerUsername(getContext(SocketService.this)) != null) {
            Session session = SessionFactory.createLoginPacket(TrackerPrefs.getTrackerUsername(getContext(SocketService.this)), TrackerPrefs.getTrackerHash(getContext(SocketService.this)));
            sendPacketOptions(session, true, false);
          }

          ArrayList<byte[]> queued = TrackerPrefs.getCoordinateBytes(getContext(SocketService.this));
          // The stored list is cleared before replay. sendBytes stores bytes on failure, so an
          // entry that fails to go out is stored again instead of lost.
          TrackerPrefs.clearCoordinateHistory(getContext(SocketService.this));
          for (byte[] bytes : queued) {
            Log.i("SocketLibrary", ConnectTask.class.getSimpleName() + " Writing queued Packet " + TrackerUtils.bytesToHex(bytes));
            sendBytes(bytes);
            // Spaces the submissions 100 ms apart, while the writes themselves still run in order
            // on the executor.
            Thread.sleep(100);
          }

          // Called once the replay writes have been submitted, not after they finish.
          onConnected();
        } else {
          onError();
        }
      } catch (InterruptedException | IOException e) {
        e.printStackTrace();

        onError();
      }

      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      if (socket != null) {
        try {
          Log.i("SocketLibrary", ConnectTask.class.getSimpleName() + " Connection-Task ending Socket bound:" + socket.isBound());

        } catch (NullPointerException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private class WriteTask implements Runnable {
    byte[] data;
    Boolean listenAfter;
    Boolean queueOnFail;

    WriteTask(byte[] bytesToBeWritten, Boolean listen, Boolean queue ) {
      Log.i("SocketLibrary", WriteTask.class.getSimpleName() + " New writer thread executed");
      listenAfter = listen; // indicates that service will wait for response from the server
      queueOnFail = queue; // indicates that we will add failed packet to queue if true
      data = bytesToBeWritten; // bytes that should be written
    }

    private void write(final byte[] bytes) {
      Log.i("SocketLibrary", "is in write");
      boolean isBound = false;
      // The connection counts as usable if either the plain socket or the SSL socket is bound and
      // not closed.
      if (socket != null)
        if (socket.isBound() && !socket.isClosed()) isBound = true;

      if (sslSocket != null)
        if (sslSocket.isBound() && !sslSocket.isClosed()) {
          isBound = true;
        }


      // Besides a usable socket, both streams must exist and ConnectionUtil must report network
      // connectivity. Otherwise the bytes skip the write and go to the fallback branch.
      if ((ConnectionUtil.isConnected(getApplicationContext()) && (inputStream != null) && (outputStream != null) && isBound)) {
        try {
          Log.i("SocketLibrary", WriteTask.class.getSimpleName() + " Trying to write data to server: " + TrackerUtils.bytesToHex(bytes));

          outputStream.write(bytes);

        } catch (NullPointerException | SocketException e) {

          // SocketException extends IOException, so it is caught here rather than by the next
          // catch. Both catches store the bytes only when queueOnFail is set and fewer than
          // maxQueueSize entries are stored: with 3999 stored one more gets in, with 4000 it is
          // dropped.
          if (TrackerPrefs.getCoordinates(getContext(SocketService.this)).size() < maxQueueSize && queueOnFail) {
            TrackerPrefs.addCoordinate(getContext(SocketService.this), TrackerUtils.bytesToHex(bytes));
            Log.i("SocketLibrary", WriteTask.class.getSimpleName() + " Packet added to queue: Socket or nullpointer exc");
          }

          // If the network is still available, the failure is treated as a dead socket and
          // reconnect runs; without a network the listener gets status 0.
          if (ConnectionUtil.isConnected(SocketService.this)){

            reconnect();
          } else {

            onStatus(0);
          }

          e.printStackTrace();
        } catch (IOException e) {
          Log.i("SocketLibrary", WriteTask.class.getSimpleName() + " Socket exception, it may be disconnected");
          if (TrackerPrefs.getCoordinates(getContext(SocketService.this)).size() < maxQueueSize && queueOnFail) {
            TrackerPrefs.addCoordinate(getContext(SocketService.this), TrackerUtils.bytesToHex(bytes));
            Log.i("SocketLibrary", WriteTask.class.getSimpleName() + " Packet added to queue: Socket or IO exc");
          }

          if (ConnectionUtil.isConnected(SocketService.this)){
            reconnect();

          } else {

            onStatus(0);
          }
          e.printStackTrace();
        }

        // With listenAfter set, this executor thread reads the reply before the next task runs.
        if (listenAfter) {
          Log.i("SocketLibrary",WriteTask.class.getSimpleName() + " Starting listen");
          startListening(SocketService.this);
          return;
        } else {
          Log.i("SocketLibrary", "WE WONT LISTEN TO IT");
        }
      } else {
        Log.i("SocketLibrary", "WILL NOT BE WRITTEN");
        String message = WriteTask.class.getSimpleName() + " Not written status:NO INTERNET is null:"
                + (inputStream == null) + "  os null:" + (outputStream == null) + " soc null:" + (socket == null);
        if (socket != null) {
          message = message + " bound " + socket.isBound() + " closed " + socket.isClosed() + " ServerHelper isConn " + ConnectionUtil.isConnected(getApplicationContext());
        } else if (sslSocket != null) {
          message = message + " bound " + sslSocket.isBound() + " closed " + sslSocket.isClosed() + " ServerHelper isConn " + ConnectionUtil.isConnected(getApplicationContext());
        }
        Log.i("SocketLibrary", message);

        // Uses the same size limit as the catch branches. Status 0 is reported whether or not the
        // bytes were stored.
        if (TrackerPrefs.getCoordinates(getContext(SocketService.this)).size() < maxQueueSize && queueOnFail) {
          TrackerPrefs.addCoordinate(getContext(SocketService.this), TrackerUtils.bytesToHex(bytes));
          Log.i("SocketLibrary", "Packet added to queue: NO INTERNET");
        }

        onStatus(0);
      }

    }

    @Override
    public void run() {
      Log.i("SocketLibrary", WriteTask.class.getSimpleName() + " run method executed");
      this.write(data);

    }
  }
}
