// Plain stand-in for the browser engine: a fetched attachment that is written to a file and reports when done (no rendering).
package com.teamdev.jxbrowser.download;

import com.teamdev.jxbrowser.download.event.DownloadFinished;
import com.teamdev.jxbrowser.event.Observer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A download whose bytes are already fetched.
 */
public final class Download
{
  private final DownloadTarget mTarget;
  private final byte[] mContent;
  private final List<Observer<DownloadFinished>> mFinishedObservers = new ArrayList<>();
  private DownloadFinished mFinished;

  /**
   * Creates a download of the fetched bytes; used by the frame.
   */
  public Download(String suggestedFileName, byte[] content)
  {
    mTarget = new DownloadTarget(suggestedFileName);
    mContent = content;
  }

  /**
   * Where the download is meant to go.
   */
  public DownloadTarget target()
  {
    return mTarget;
  }

  /**
   * Adds an observer of the event type. A DownloadFinished observer added after the download
   * finished is called at once; other event types are never sent.
   */
  @SuppressWarnings("unchecked")
  public <E> void on(Class<E> eventClass, Observer<E> observer)
  {
    if (eventClass != DownloadFinished.class)
    {
      return;
    }
    Observer<DownloadFinished> finishedObserver = (Observer<DownloadFinished>) observer;
    DownloadFinished finished;
    synchronized (this)
    {
      finished = mFinished;
      if (finished == null)
      {
        mFinishedObservers.add(finishedObserver);
        return;
      }
    }
    finishedObserver.on(finished);
  }

  /**
   * Writes the bytes to the file, then sends DownloadFinished to the observers added so far;
   * used by the frame when the download callback picks a file.
   *
   * @throws UncheckedIOException if the file cannot be written
   */
  public void saveTo(Path target)
  {
    try
    {
      Files.write(target, mContent);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    List<Observer<DownloadFinished>> observers;
    DownloadFinished finished = new DownloadFinished();
    synchronized (this)
    {
      mFinished = finished;
      observers = new ArrayList<>(mFinishedObservers);
      mFinishedObservers.clear();
    }
    for (Observer<DownloadFinished> observer : observers)
    {
      observer.on(finished);
    }
  }
}
