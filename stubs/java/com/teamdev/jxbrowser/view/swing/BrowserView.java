// Plain stand-in for the browser engine: an empty Swing component standing for a browser's view (no rendering).
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;

import javax.swing.JPanel;

/**
 * An empty panel in place of a browser's drawn page, e.g. as a parent for dialogs.
 */
public final class BrowserView extends JPanel
{
  private static final long serialVersionUID = 1L;

  private BrowserView()
  {
  }

  /**
   * Creates a view of the browser.
   */
  public static BrowserView newInstance(Browser browser)
  {
    // Ignores the browser; JxBrowser's view would display its pages.
    return new BrowserView();
  }
}
