// Plain stand-in for the browser engine: a frame that fetches URLs and hands attachments to the download callback (no rendering).
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.download.Download;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * A frame of a browser.
 */
public final class Frame
{
  private final Supplier<StartDownloadCallback> mDownloadCallback;

  /**
   * Creates a frame that asks the supplier for the download callback; used by the browser.
   */
  public Frame(Supplier<StartDownloadCallback> downloadCallback)
  {
    mDownloadCallback = downloadCallback;
  }

  /**
   * Fetches the URL on the calling thread. A response sent as an attachment is handed to the
   * download callback (the call returns after the callback returns); any other response is read
   * and dropped.
   *
   * @throws UncheckedIOException if the URL cannot be fetched
   */
  public void loadUrl(String url)
  {
    byte[] content;
    String disposition;
    try
    {
      // Fetches on the calling thread without Chromium, whereas JxBrowser's loadUrl returns
      // without waiting for the page to load.
      URL location = new URL(url);
      URLConnection connection = location.openConnection();
      try (InputStream in = connection.getInputStream())
      {
        content = in.readAllBytes();
      }
      disposition = connection.getHeaderField("Content-Disposition");
      if (disposition == null || !disposition.trim().toLowerCase(Locale.ROOT).startsWith("attachment"))
      {
        return;
      }
      String fileName = fileName(disposition);
      if (fileName == null)
      {
        String path = location.getPath();
        fileName = path.substring(path.lastIndexOf('/') + 1);
      }
      StartDownloadCallback callback = mDownloadCallback.get();
      if (callback == null)
      {
        return;
      }
      Download download = new Download(fileName, content);
      callback.on(() -> download, new StartDownloadCallback.Action()
      {
        @Override
        public void download(Path target)
        {
          download.saveTo(target);
        }

        @Override
        public void cancel()
        {
          // Nothing is written.
        }
      });
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  // Returns the filename parameter of a Content-Disposition value, without quotes, or null.
  private static String fileName(String disposition)
  {
    for (String part : disposition.split(";"))
    {
      String param = part.trim();
      if (param.toLowerCase(Locale.ROOT).startsWith("filename="))
      {
        String value = param.substring("filename=".length()).trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
        {
          value = value.substring(1, value.length() - 1);
        }
        return value.isEmpty() ? null : value;
      }
    }
    return null;
  }
}
