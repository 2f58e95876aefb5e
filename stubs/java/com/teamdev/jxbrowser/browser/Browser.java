// Plain stand-in for the browser engine: a browser holding its callbacks and one main frame (no rendering).
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.frame.Frame;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A browser: callbacks are set by type, pages are loaded through the main frame.
 */
public final class Browser
{
  private final Map<Class<?>, Object> mCallbacks = new ConcurrentHashMap<>();
  private final Frame mMainFrame;

  /**
   * Creates a browser; used by the engine.
   */
  public Browser()
  {
    mMainFrame = new Frame(() -> get(StartDownloadCallback.class));
  }

  /**
   * Sets the callback of the given type, replacing an earlier one.
   */
  public <C> void set(Class<C> callbackClass, C callback)
  {
    mCallbacks.put(callbackClass, callback);
  }

  /**
   * Returns the main frame.
   */
  public Optional<Frame> mainFrame()
  {
    return Optional.of(mMainFrame);
  }

  // Returns the callback set for the type, or null.
  private <C> C get(Class<C> callbackClass)
  {
    return callbackClass.cast(mCallbacks.get(callbackClass));
  }
}
