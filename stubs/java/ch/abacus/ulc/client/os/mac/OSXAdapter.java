// Plain stand-in for the macOS window adapter (macOS only): does nothing here.
package ch.abacus.ulc.client.os.mac;

/**
 * macOS window settings.
 */
public final class OSXAdapter
{
  private OSXAdapter()
  {
  }

  /**
   * Would stop macOS from grouping the windows into tabs; does nothing here.
   */
  public static void disableAllowsAutomaticWindowTabbing()
  {
    // Nothing to do: this stand-in has no native macOS binding.
  }
}
