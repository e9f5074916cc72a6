/*
 * A plain Handler that runs its messages on whichever Looper the caller passes in.
 */
package app.handler;

import android.os.Handler;
import android.os.Looper;

public class MainLooperHandler extends Handler {

  public MainLooperHandler(Looper looper) {
    super(looper);
  }
}
