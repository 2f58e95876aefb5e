// Replacement written for this project from its callers: the default colour palette of the screens.
package ch.abacus.cloud;

import java.awt.Color;

/**
 * The default colours.
 */
public class CloudColorsDefault
{
  private static final Color APP_BACKGROUND = new Color(0xF2F2F2);
  private static final Color ACTION = new Color(0x1F6FD0);
  private static final Color SELECTION_BACKGROUND = new Color(0xDCE8F7);
  private static final Color BORDER = new Color(0xD6D6D6);
  private static final Color LABEL_DARK = new Color(0x333333);
  private static final Color INFORMATION = new Color(0x2B7BB9);
  private static final Color PANEL_EXTENDER_TEXT = new Color(0x1E3550);
  private static final Color LABEL = new Color(0x5C5C5C);
  private static final Color SUCCESS = new Color(0x2E8B3E);
  private static final Color BAD = new Color(0xC62828);

  public Color getAppBackground()
  {
    return APP_BACKGROUND;
  }

  public Color getAction()
  {
    return ACTION;
  }

  public Color getSelectionBackground()
  {
    return SELECTION_BACKGROUND;
  }

  public Color getBorder()
  {
    return BORDER;
  }

  public Color getLabelDark()
  {
    return LABEL_DARK;
  }

  public Color getInformation()
  {
    return INFORMATION;
  }

  public Color getPanelExtenderText()
  {
    return PANEL_EXTENDER_TEXT;
  }

  public Color getLabel()
  {
    return LABEL;
  }

  public Color getSuccess()
  {
    return SUCCESS;
  }

  public Color getBad()
  {
    return BAD;
  }
}
