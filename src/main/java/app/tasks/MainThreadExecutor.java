/*
 * Executor that queues each Runnable on the main looper through a MainLooperHandler, so work runs
 * later on the main thread in the order it was posted.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import app.handler.MainLooperHandler;

final class MainThreadExecutor implements Executor {
    private final Handler handler = new MainLooperHandler(Looper.getMainLooper());

    public MainThreadExecutor() {}

    @Override
    public final void execute(Runnable runnable) {
        this.handler.post(runnable);
    }

}
