/*
 * Sets up the Swing look and feel for the client and supplies the application icon for frames and
 * dialogs. initLookAndFeel is meant to run once at start-up; the icon methods can be called any
 * time afterwards.
 */
package ch.abacus.abaclient.lib;

import ch.abacus.java.OSUtil;
import ch.abacus.ulc.client.UIALookAndFeelHelper;
import ch.abacus.ulc.client.os.mac.OSXAdapter;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Image;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.swing.ImageIcon;

public class ViewHelper
{
    /**
     * Initialize the Look and Feel for the JVM.
     */
    public static void initLookAndFeel()
    {
        try
        {
            // The system property is set before the look and feel is initialized within the same
            // try block.
            System.setProperty("ch.abacus.swing", "true");
            UIALookAndFeelHelper.initializeLookAndFeel(UIALookAndFeelHelper.systemDefaultScalingFactor(), false, "CloudColors.Default");
        } catch (Exception e)
        {
            Logger.getLogger(ViewHelper.class.getName()).log(Level.SEVERE, e.getMessage(), e);
        }
        // Runs even when look-and-feel setup failed, since it sits outside the try block.
        if (OSUtil.isMac())
        {
            OSXAdapter.disableAllowsAutomaticWindowTabbing();
        }
    }

    public static void setIconToFrame(@Nonnull Frame frame)
    {
        Image image = getIcon();
        frame.setIconImage(image);
    }

    public static void setIconToDialog(@Nonnull Dialog dialog)
    {
        Image image = getIcon();
        dialog.setIconImage(image);
    }

    public static Image getIcon()
    {
        // Loads the 24-pixel icon from the classpath again on each call; nothing is cached.
        return new ImageIcon(ViewHelper.class.getResource("/ch/abacus/abaclient/icons/abaclient_24.png")).getImage();
    }
}
