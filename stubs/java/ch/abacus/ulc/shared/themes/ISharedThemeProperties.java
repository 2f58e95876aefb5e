// Replacement written for this project from its callers: the fonts and colours of a look-and-feel theme.
package ch.abacus.ulc.shared.themes;

import java.awt.Color;

/**
 * Fonts and colours of a theme.
 */
public interface ISharedThemeProperties
{
  /** Font of a page title. */
  FontParameters getCatalogPageTitleFont();

  /** Font of a group header. */
  FontParameters getGroupingHeaderFont();

  /** Colour of the line under a group header. */
  Color getGroupingHeaderLineColor();

  /**
   * Style and size of a font.
   */
  final class FontParameters
  {
    private final int mStyle;
    private final float mSize;

    /**
     * @param style a java.awt.Font style (Font.PLAIN, Font.BOLD ...)
     * @param size the size at scale 1
     */
    public FontParameters(int style, float size)
    {
      mStyle = style;
      mSize = size;
    }

    /** The java.awt.Font style. */
    public int getStyle()
    {
      return mStyle;
    }

    /** The size multiplied by the given scale. */
    public float getSize(double scale)
    {
      return (float) (mSize * scale);
    }
  }
}
