/*
 * Pairs a Continuation with the Task that receives its output. When the source task completes,
 * onComplete queues a ContinuationRunnable on a MainThreadExecutor, and that runnable reaches the
 * pair through the static getters. TaskTest shows the result task then gets the continuation's
 * value, the exception it throws, the source's own exception, or a cancellation.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ContinuationTask<TResult, TContinuationResult> {
    private final Executor executor = new MainThreadExecutor();
    private final Continuation<TResult, TContinuationResult> continuation;
    private final Task<TContinuationResult> resultTask;

    ContinuationTask(Continuation<TResult, TContinuationResult> continuation, Task<TContinuationResult> resultTask) {
        this.continuation = continuation;
        this.resultTask = resultTask;
    }

    static Continuation getContinuation(ContinuationTask owner) {
        return owner.continuation;
    }

    static Task getResultTask(ContinuationTask owner) {
        return owner.resultTask;
    }

    /**
     * Only queues work; resultTask stays incomplete until the main looper runs the runnable.
     */
    void onComplete(Task<TResult> task) {
        executor.execute(new ContinuationRunnable(this, task));
    }
}
