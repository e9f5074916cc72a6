/*
 * Drives Task across threads under Robolectric, where work posted to the main looper waits until
 * runMainLooper idles it. This lets each test first check that nothing ran on the completing
 * thread, then run the looper and check results, failures, cancellation and late listeners.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.errors.ContinuationException;

/** Library code alone: the app's Application, which connects to the server, is left out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskTest {

    /**
     * idle runs everything queued on the main looper so far, then returns.
     */
    private static void runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void continuationRunsOnMainThreadAndGivesResult() throws Exception {
        Task<Integer> task = new Task<>();
        List<Thread> threads = new ArrayList<>();
        Task<String> next = task.continueWith(done -> {
            // Records which thread runs the continuation.
            threads.add(Thread.currentThread());
            return "fix " + done.getResult();
        });
        // The task is completed from another thread and joined, so setResult has returned before
        // the check.
        Thread worker = new Thread(() -> task.setResult(7));
        worker.start();
        worker.join();
        // setResult on the worker only queued the continuation, so it has not run yet.
        assertTrue(threads.isEmpty());

        runMainLooper();
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
        // "fix " + 7: the result task holds the continuation's return value.
        assertEquals("fix 7", next.getResult());
    }

    @Test
    public void failureAndCancellationPassOn() {
        Task<Integer> task = new Task<>();
        ContinuationException thrown = new ContinuationException("no fix");
        Task<Object> throwing = task.continueWith(done -> {
            // A checked exception thrown by the continuation must reach the result task unchanged.
            throw thrown;
        });
        IllegalStateException failure = new IllegalStateException("failed");
        Task<Integer> failed = new Task<>();
        // getResult on the failed task throws a TaskExecutionException, yet the check below shows
        // that the result task holds the original failure, not a wrapper.
        Task<Integer> reading = failed.continueWith(Task::getResult);
        Task<Integer> canceled = new Task<>();
        // A continuation on a cancelled task leaves its result task cancelled and complete.
        Task<Integer> afterCancel = canceled.continueWith(Task::getResult);

        // All three tasks complete before the looper runs, so their continuations run in that one
        // pass.
        task.setResult(1);
        failed.setException(failure);
        canceled.setCanceled();
        runMainLooper();
        assertSame(thrown, throwing.getException());
        assertSame(failure, reading.getException());
        assertTrue(afterCancel.isCanceled());
        assertTrue(afterCancel.isComplete());
    }

    @Test
    public void completionListenerRunsOnMainThreadAlsoWhenAddedAfterwards() {
        Task<Integer> task = new Task<>();
        List<Task<Integer>> completed = new ArrayList<>();
        // Registered before completion, the listener is stored and handed on when setResult
        // completes the task.
        task.addOnCompleteListener(completed::add);
        task.setResult(3);
        // setResult only queued the listener, so it has not run yet.
        assertTrue(completed.isEmpty());
        runMainLooper();
        assertEquals(1, completed.size());

        task.addOnCompleteListener(completed::add);
        // Added after completion, the listener is still queued rather than called at once.
        assertEquals(1, completed.size());
        runMainLooper();
        assertEquals(2, completed.size());
        // The listener receives the task itself.
        assertSame(task, completed.get(1));
    }
}
