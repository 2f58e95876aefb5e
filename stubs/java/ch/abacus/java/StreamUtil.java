// Replacement written for this project from its callers: quiet closing and reading a whole stream.
package ch.abacus.java;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for streams.
 */
public final class StreamUtil
{
  private StreamUtil()
  {
  }

  /** Closes the stream and ignores null and any IOException. */
  public static void close(Closeable closeable)
  {
    if (closeable == null)
    {
      return;
    }
    try
    {
      closeable.close();
    }
    catch (IOException e)
    {
      // closing quietly is the point of this method
    }
  }

  /** Reads the stream to its end, closes it and returns its bytes. */
  public static byte[] readFully(InputStream in) throws IOException
  {
    if (in == null)
    {
      throw new IOException("No stream to read");
    }
    try (InputStream input = in)
    {
      return input.readAllBytes();
    }
  }
}
