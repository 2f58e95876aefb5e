// Plain stand-in for the look and feel: sets Swing's cross-platform look and feel and keeps the scale.
package ch.abacus.ulc.client;

import ch.abacus.ulc.shared.themes.ISharedThemeProperties;
import ch.abacus.ulc.shared.themes.ISharedThemeProperties.FontParameters;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Sets up the look and feel of the application.
 */
public final class UIALookAndFeelHelper
{
  /** The one theme there is. */
  private static final ISharedThemeProperties THEME = new ISharedThemeProperties()
  {
    private final FontParameters mPageTitleFont = new FontParameters(Font.BOLD, 20f);
    private final FontParameters mGroupingHeaderFont = new FontParameters(Font.BOLD, 12f);
    private final Color mGroupingHeaderLineColor = new Color(0xD6D6D6);

    @Override
    public FontParameters getCatalogPageTitleFont()
    {
      return mPageTitleFont;
    }

    @Override
    public FontParameters getGroupingHeaderFont()
    {
      return mGroupingHeaderFont;
    }

    @Override
    public Color getGroupingHeaderLineColor()
    {
      return mGroupingHeaderLineColor;
    }
  };

  private static volatile double mScalingFactor = 1.0;

  private UIALookAndFeelHelper()
  {
  }

  /**
   * Sets the cross-platform Swing look and feel and keeps the scale for
   * {@link #getScalingFactor()}; the flag and the theme name are not used here.
   */
  public static void initializeLookAndFeel(double scale, boolean flag, String theme)
      throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException
  {
    mScalingFactor = scale;
    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
  }

  /**
   * Returns 1: Java scales the user interface to the screen itself.
   */
  public static double systemDefaultScalingFactor()
  {
    return 1.0;
  }

  /** The scale given to {@link #initializeLookAndFeel}. */
  public static double getScalingFactor()
  {
    return mScalingFactor;
  }

  /** Fonts and colours of the theme. */
  public static ISharedThemeProperties currentThemeProperties()
  {
    return THEME;
  }
}
