// Plain stand-in for the browser engine: a receiver of events (no rendering).
package com.teamdev.jxbrowser.event;

/**
 * Receives events of one type.
 */
@FunctionalInterface
public interface Observer<E>
{
  void on(E event);
}
