/*
 * Small static helpers for the connection: one splits a short into bytes, the other asks the
 * system whether a network is up.
 */
package app.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtil {

  /**
   * The two bytes of the short, most significant first.
   */
  public static byte[] shortToBytes(short value) {
    // High byte first: 0x1234 gives {0x12, 0x34}, and -2 gives {0xFF, 0xFE}, because each cast
    // keeps only the low eight bits.
    return new byte[]{(byte) (value >> 8), (byte) value};
  }

  /**
   * Tells whether the device has an active network that is connected.
   */
  public static boolean isConnected(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = manager.getActiveNetworkInfo();
    // With no active network getActiveNetworkInfo returns null, which counts as not connected;
    // ConnectionTest forces this by setting it to null.
    return network != null && network.isConnected();
  }
}
