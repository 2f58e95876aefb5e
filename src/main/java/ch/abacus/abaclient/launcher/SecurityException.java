package ch.abacus.abaclient.launcher;

/**
 * Raised when the trust settings for secure connections cannot be set up.
 */
@SuppressWarnings("serial")
public class SecurityException extends Exception
{
  public SecurityException(String message)
  {
    super(message);
  }

  public SecurityException(Exception e)
  {
    // Keeps the cause's message as its own, and the cause for the stack trace.
    super(e.getMessage(), e);
  }
}
