// Replacement written for this project from its callers: horizontal alignment of components in a layout.
package ch.abacus.lib.swing.util;

/**
 * Horizontal alignment.
 */
public enum HAlignment
{
  Left
}
