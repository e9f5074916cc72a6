/*
 * Wraps an OnCompleteListener so that a completed Task's call does not run on the completing
 * thread but is queued on a MainThreadExecutor as a CompletionRunnable. The static getters let
 * that runnable reach the lock and the listener.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class CompletionTask<TResult> {
    private final Executor executor = new MainThreadExecutor();
    private final Object lock = new Object();
    private final OnCompleteListener<TResult> listener;

    CompletionTask(OnCompleteListener<TResult> listener) {
        this.listener = listener;
    }

    static Object getLock(CompletionTask owner) {
        return owner.lock;
    }

    static OnCompleteListener getListener(CompletionTask owner) {
        return owner.listener;
    }

    /**
     * TaskTest shows that the listener runs only once the main looper runs, even when the task is
     * already complete.
     */
    void onComplete(Task<TResult> task) {
        executor.execute(new CompletionRunnable(this, task));
    }
}
