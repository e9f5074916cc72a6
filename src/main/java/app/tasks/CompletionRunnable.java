/*
 * Delivers a finished Task to a CompletionTask's listener. The null check and the call both run
 * while holding the owner's lock, and nothing happens when no listener is set.
 */
package app.tasks;

final class CompletionRunnable implements Runnable {
    final CompletionTask owner;
    final Task task;

    CompletionRunnable(CompletionTask owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (CompletionTask.getLock(this.owner)) {
            if (CompletionTask.getListener(this.owner) != null) {
                CompletionTask.getListener(this.owner).onComplete(this.task);
            }
        }
    }
}
