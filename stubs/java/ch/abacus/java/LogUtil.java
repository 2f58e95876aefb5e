// Replacement written for this project from its callers: logs a repeating message at most once a minute.
package ch.abacus.java;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging helpers.
 */
public final class LogUtil
{
  /** Time in which one format is logged only once. */
  private static final long THROTTLE_NANOS = TimeUnit.SECONDS.toNanos(60);

  /** When each format was last logged (System.nanoTime). */
  private static final Map<String, Long> LAST_LOGGED = new ConcurrentHashMap<>();

  private LogUtil()
  {
  }

  /**
   * Logs {@code String.format(format, args)}, unless the same format was logged in the last 60 seconds.
   */
  public static void throttleLog(Logger logger, Level level, String format, Object[] args)
  {
    if (!logger.isLoggable(level))
    {
      return;
    }
    long now = System.nanoTime();
    Long last = LAST_LOGGED.get(format);
    if (last != null && now - last < THROTTLE_NANOS)
    {
      return;
    }
    // Only one of several threads that race here may log.
    boolean won = last == null ? LAST_LOGGED.putIfAbsent(format, now) == null : LAST_LOGGED.replace(format, last, now);
    if (!won)
    {
      return;
    }
    // Forget formats whose quiet time is over, so the map does not keep growing.
    LAST_LOGGED.values().removeIf(time -> now - time >= THROTTLE_NANOS);
    LAST_LOGGED.put(format, now);
    logger.log(level, format(format, args));
  }

  /** The formatted message; a text that is no valid format is shown as it is, followed by the arguments. */
  private static String format(String format, Object[] args)
  {
    try
    {
      return String.format(format, args);
    }
    catch (IllegalFormatException e)
    {
      return format + " " + Arrays.toString(args);
    }
  }
}
