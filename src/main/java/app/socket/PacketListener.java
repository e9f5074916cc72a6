/*
 * Callback contract that SocketService implements and calls from its worker threads, for
 * connection results, response bytes, listen timeouts and connectivity state. BinderStub is an
 * empty Binder subclass.
 */
package app.socket;

import android.os.Binder;

/**
 * Callbacks of the socket service.
 */
public interface PacketListener {
  /**
   * Called when listening for a server response stops after reaching its retry limit.
   */
  void onListenFailed();

  /**
   * Receives the bytes read from the server.
   *
   * @param packet byte[]
   */
  void onData(byte[] packet);

  /**
   * Called after a connection was opened and the queued packets were sent.
   */
  void onConnected();

  /**
   * Called when opening the connection fails.
   */
  void onError();


  /**
   * Reports a state change; 0 means that there is no connectivity.
   *
   * @param state new state
   */
  void onStatus(int state);

  class BinderStub extends Binder {

  }
}
