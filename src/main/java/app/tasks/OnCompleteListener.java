/*
 * Callback that Task.addOnCompleteListener wraps; it receives the completed task itself.
 */
package app.tasks;

/** Called on the main thread when a {@code Task} completes. */
public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
