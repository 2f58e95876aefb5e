// Plain stand-in for the image decoder: hands the bytes on to javax.imageio.
package com.idrsolutions.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Decodes images with javax.imageio.
 */
public final class JDeli
{
  private JDeli()
  {
  }

  /**
   * Decodes an encoded image (PNG, JPEG, GIF, BMP ...).
   *
   * @throws IOException if the bytes cannot be read or no reader knows the format
   */
  public static BufferedImage read(byte[] data) throws IOException
  {
    // Decodes only the formats javax.imageio has a reader for, fewer than JDeli's own decoders
    // cover.
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
    if (image == null)
    {
      throw new IOException("Unknown image format");
    }
    return image;
  }
}
