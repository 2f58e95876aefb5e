// Replacement written for this project from its callers: the client's per-user folders, in normal, USB and G4 mode.
package ch.abacus.java;

import java.io.File;

/**
 * The user folders of the client. System properties are read on every call:
 * <ul>
 * <li>USB mode ({@code abaclient.user.home.root.usb} set): the user folder is the folder that property names.</li>
 * <li>G4 mode ({@code abaclient.user.home.root.sub} set, e.g. ".abamenu"): the client folder is the sub folder of that
 * name inside {@code .abacus}.</li>
 * </ul>
 * Layout: {@code <user>/.abacus[/<g4 sub>]/abaclient} holds settings and logs, its sub folder {@code serverJars} the server
 * jar cache.
 */
public final class AbaClientUtil
{
  private static final String USB_ROOT_PROPERTY = "abaclient.user.home.root.usb";
  private static final String G4_SUB_PROPERTY = "abaclient.user.home.root.sub";
  private static final String ABACUS_FOLDER = ".abacus";
  private static final String LAUNCH_CONFIG_FOLDER = "abaclient";
  private static final String SERVER_JARS_FOLDER = "serverJars";

  private AbaClientUtil()
  {
  }

  /** The user's home folder, or in USB mode the USB root folder. */
  public static File userDirectory()
  {
    String usbRoot = System.getProperty(USB_ROOT_PROPERTY);
    if (usbRoot != null)
    {
      return new File(usbRoot);
    }
    return new File(System.getProperty("user.home"));
  }

  /** {@code <user folder>/.abacus}, or in G4 mode {@code <user folder>/.abacus/<g4 sub folder>}. */
  public static File userAbaClientFolder()
  {
    File folder = new File(userDirectory(), ABACUS_FOLDER);
    String g4Sub = System.getProperty(G4_SUB_PROPERTY);
    if (g4Sub != null && !g4Sub.isEmpty())
    {
      folder = new File(folder, g4Sub);
    }
    return folder;
  }

  /** The folder for settings and logs: {@code abaclient} inside the client folder. */
  public static File abaLaunchConfigDirectory()
  {
    return new File(userAbaClientFolder(), LAUNCH_CONFIG_FOLDER);
  }

  /** The cache of server jars: {@code serverJars} inside the settings folder. */
  public static File serverJarsMainFolder()
  {
    return new File(abaLaunchConfigDirectory(), SERVER_JARS_FOLDER);
  }
}
