// Plain stand-in for the browser engine: the rendering modes a caller may ask for (no rendering).
package com.teamdev.jxbrowser.engine;

/**
 * How an engine would draw its pages.
 */
public enum RenderingMode
{
  /**
   * JxBrowser also has HARDWARE_ACCELERATED, which is left out here.
   */
  OFF_SCREEN
}
