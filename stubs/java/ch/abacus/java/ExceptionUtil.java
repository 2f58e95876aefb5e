// Replacement written for this project from its callers: turns any throwable into an unchecked exception.
package ch.abacus.java;

/**
 * Helpers for exceptions.
 */
public final class ExceptionUtil
{
  private ExceptionUtil()
  {
  }

  /**
   * Returns the throwable itself when it is a RuntimeException, throws it when it is an Error,
   * and otherwise wraps it in a RuntimeException. Callers write {@code throw toUnchecked(e)}.
   */
  public static RuntimeException toUnchecked(Throwable throwable)
  {
    if (throwable instanceof RuntimeException)
    {
      return (RuntimeException) throwable;
    }
    if (throwable instanceof Error)
    {
      throw (Error) throwable;
    }
    return new RuntimeException(throwable);
  }
}
