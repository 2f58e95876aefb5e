// Plain stand-in for the launcher: tells the user folder (the USB root in USB mode, else the user's home).
package ch.abacus.ulc.client;

import java.io.File;

/**
 * Launcher information.
 */
public final class AbacusLauncher
{
  /** System property holding the USB root folder in USB mode. */
  private static final String USB_ROOT_PROPERTY = "abaclient.user.home.root.usb";

  private AbacusLauncher()
  {
  }

  /**
   * Returns the USB root folder in USB mode, else the user's home folder.
   */
  public static File getUserDir()
  {
    return new File(System.getProperty(USB_ROOT_PROPERTY, System.getProperty("user.home")));
  }
}
