package ch.abacus.abaclient.lib.settings;

/**
 * Tile sizes
 */
public enum TileSize {

  /**
   * Values are width, height, image width and image height in that order.
   */
  Large (280, 250, 250, 64),
  Medium(224, 200, 190, 40),
  Smal  (182, 162, 182, 22);

  private final int mWidth;
  private final int mHeight;
  private final int mBorder;
  private final int mImageWidth;
  private final int mImageHeight;

  TileSize(int width, int height, int imageWidth, int imageHeight) {
    mWidth = width;
    mHeight = height;
    // The border is width minus height, for example Large 280-250=30 and Medium 224-200=24.
    mBorder = width - height;
    mImageWidth = imageWidth;
    mImageHeight = imageHeight;
  }

  /** @return width */
  public int getWidth() {
    return mWidth;
  }

  /** @return image width */
  public int getImageWidth() {
    return mImageWidth;
  }

  /** @return height */
  public int getHeight() {
    return mHeight;
  }

  /** @return border, the difference of width and height */
  public int getBorder() {
    return mBorder;
  }

  /** @return image height */
  public int getImageHeight() {
    return mImageHeight;
  }

  /** @return button width */
  public int getBtnWidth() {
    // Only Large uses 24-pixel buttons; every other size uses 16.
    if (this == Large) {
      return 24;
    }

    return 16;
  }
}
