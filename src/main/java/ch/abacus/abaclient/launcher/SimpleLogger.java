package ch.abacus.abaclient.launcher;

import java.time.LocalDateTime;

/**
 * Plain log lines of the launcher on the standard output.
 */
public class SimpleLogger
{
  public static void write(String text)
  {
    // Each line starts with the local date and time, without zone.
    System.out.println(LocalDateTime.now() + " " + text);
  }
}
