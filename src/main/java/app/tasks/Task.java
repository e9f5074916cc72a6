/*
 * A one-shot result holder. complete() records the outcome under the lock and then runs every
 * runnable that runWhenComplete stored, while registrations made after completion run at once.
 * Those runnables only queue listeners and continuations on the main thread, so nothing registered
 * runs on the completing thread. continueWith chains by returning a new Task that the
 * continuation's outcome completes.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an operation that completes once: with a result, an exception, or cancelled.
 * What is added to it runs on the main thread after it completes.
 */
public class Task<TResult> {
    private final Object lock = new Object();
    /**
     * Added to only while complete is false; once complete is set nothing more is added, so
     * complete() can walk the list outside the lock.
     */
    private final List<Runnable> whenComplete = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    public void setResult(TResult result) {
        complete(result, null, false);
    }

    public void setException(Exception exception) {
        complete(null, exception, false);
    }

    public void setCanceled() {
        complete(null, null, true);
    }

    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    /**
     * A failed task throws TaskExecutionException wrapping its exception; a cancelled task returns
     * null instead of throwing, and so does setResult(null).
     */
    public TResult getResult() {
        synchronized (lock) {
            if (exception != null) {
                throw new TaskExecutionException(exception);
            }
            return result;
        }
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        CompletionTask<TResult> completionTask = new CompletionTask<>(listener);
        runWhenComplete(() -> completionTask.onComplete(this));
        return this;
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation) {
        Task<TContinuationResult> resultTask = new Task<>();
        ContinuationTask<TResult, TContinuationResult> continuationTask = new ContinuationTask<>(continuation, resultTask);
        runWhenComplete(() -> continuationTask.onComplete(this));
        return resultTask;
    }

    /**
     * The check and the add share the lock, so a racing complete() either finds the runnable in
     * the list or has already set complete, in which case the caller runs the runnable here,
     * outside the lock.
     */
    private void runWhenComplete(Runnable runnable) {
        synchronized (lock) {
            if (!complete) {
                whenComplete.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    /**
     * A second completion of any kind, even setCanceled after setResult, throws
     * IllegalStateException and changes nothing.
     */
    private void complete(TResult result, Exception exception, boolean canceled) {
        synchronized (lock) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            this.result = result;
            this.exception = exception;
            this.canceled = canceled;
        }
        // Runs on the thread that completes the task; each runnable only hands work to an
        // executor.
        for (Runnable runnable : whenComplete) {
            runnable.run();
        }
    }
}
