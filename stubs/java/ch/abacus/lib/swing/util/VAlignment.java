// Replacement written for this project from its callers: vertical alignment of components in a layout.
package ch.abacus.lib.swing.util;

/**
 * Vertical alignment.
 */
public enum VAlignment
{
  Top
}
