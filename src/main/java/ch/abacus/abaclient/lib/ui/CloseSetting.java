/*
 * Declares one operation, close, for types that can be closed.
 */
package ch.abacus.abaclient.lib.ui;

public interface CloseSetting
{
  void close();
}
