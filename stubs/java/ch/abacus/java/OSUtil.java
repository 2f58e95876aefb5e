// Replacement written for this project from its callers: tells the operating system from the os.name property.
package ch.abacus.java;

import java.util.Locale;

/**
 * Answers which operating system runs; reads {@code os.name} on every call.
 */
public final class OSUtil
{
  private OSUtil()
  {
  }

  public static boolean isWindows()
  {
    return osName().startsWith("windows");
  }

  public static boolean isMac()
  {
    String name = osName();
    return name.startsWith("mac") || name.startsWith("darwin");
  }

  public static boolean isLinux()
  {
    return osName().startsWith("linux");
  }

  private static String osName()
  {
    return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
  }
}
