// Plain stand-in for the browser engine: decides where a download goes (no rendering).
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.download.Download;

import java.nio.file.Path;

/**
 * Called when a page load turns out to be a file download.
 */
@FunctionalInterface
public interface StartDownloadCallback
{
  /**
   * Decides on the download: call {@link Action#download(Path)} or {@link Action#cancel()}.
   */
  void on(Params params, Action action);

  /**
   * What is being downloaded.
   */
  interface Params
  {
    Download download();
  }

  /**
   * The answer to a download.
   */
  interface Action
  {
    /**
     * Writes the downloaded bytes to the file, then tells the download's observers it finished.
     */
    void download(Path target);

    /**
     * Drops the download; nothing is written.
     */
    void cancel();
  }
}
