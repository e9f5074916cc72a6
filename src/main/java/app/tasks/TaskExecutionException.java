/*
 * Unchecked wrapper, so getResult can rethrow a task's checked exception without declaring it.
 */
package app.tasks;

/**
 * Thrown by {@link Task#getResult()} when the task failed; the cause is the task's exception.
 */
public class TaskExecutionException extends RuntimeException {

    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
