/*
 * Runs a ContinuationTask's continuation on a finished Task and settles the owner's result task
 * from the outcome. A canceled input cancels it, a thrown exception becomes its exception, and a
 * returned value becomes its result.
 */
package app.tasks;

final class ContinuationRunnable implements Runnable {
    final ContinuationTask owner;
    final Task task;

    ContinuationRunnable(ContinuationTask owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        if (this.task.isCanceled()) {
            ContinuationTask.getResultTask(this.owner).setCanceled();
        } else {
            Object result;
            try {
                result = ContinuationTask.getContinuation(this.owner).continueWith(this.task);
            } catch (TaskExecutionException te) {
                // A wrapped Exception is unwrapped so the result task holds the original; a cause
                // that is not an Exception, such as an Error, keeps the wrapper.
                if (te.getCause() instanceof Exception) {
                    ContinuationTask.getResultTask(this.owner).setException((Exception) te.getCause());
                } else {
                    ContinuationTask.getResultTask(this.owner).setException(te);
                }
                return;
            } catch (Exception e) {
                ContinuationTask.getResultTask(this.owner).setException(e);
                return;
            }
            ContinuationTask.getResultTask(this.owner).setResult(result);
        }
    }
}
