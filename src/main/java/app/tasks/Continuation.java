package app.tasks;

import app.errors.ContinuationException;

/** Used by {@code Task}s to chain asynchronous operations. */
public interface Continuation<TResult, TContinuationResult> {

  /** Apply a function to a Task and return a value to be stored in the Task. */
  TContinuationResult continueWith(Task<TResult> task) throws ContinuationException;
}
