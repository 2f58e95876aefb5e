// Plain stand-in for the browser engine: makes browsers that fetch URLs (no rendering).
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

/**
 * Creates browsers.
 */
public final class Engine
{
  private Engine()
  {
  }

  /**
   * Creates an engine; the rendering mode is accepted but nothing is drawn.
   */
  public static Engine newInstance(RenderingMode renderingMode)
  {
    // Ignores the rendering mode and starts no Chromium, unlike JxBrowser.
    return new Engine();
  }

  /**
   * Creates a new browser with one main frame.
   */
  public Browser newBrowser()
  {
    return new Browser();
  }
}
