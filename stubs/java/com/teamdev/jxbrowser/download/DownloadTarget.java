// Plain stand-in for the browser engine: where a download is meant to go (no rendering).
package com.teamdev.jxbrowser.download;

/**
 * The target the server suggests for a download.
 */
public final class DownloadTarget
{
  private final String mSuggestedFileName;

  DownloadTarget(String suggestedFileName)
  {
    mSuggestedFileName = suggestedFileName;
  }

  /**
   * The file name from the response's Content-Disposition header, else the URL's last path segment.
   */
  public String suggestedFileName()
  {
    return mSuggestedFileName;
  }
}
