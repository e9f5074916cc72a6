/*
 * Checked exception with only a message; TaskTest shows that one thrown in a continuation becomes
 * the next task's exception, the same instance.
 */
package app.errors;

/**
 * Thrown by a Continuation that cannot give its result.
 */
public class ContinuationException extends Exception {

  public ContinuationException(String message) {
    super(message);
  }
}
