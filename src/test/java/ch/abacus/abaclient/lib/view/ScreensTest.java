/*
 * Checks the client's start screens and one ViewTools check. Swing objects are built and painted
 * inside lambdas passed to TestSupport.onEdt, and their results come out through AtomicReference
 * holders because a lambda cannot assign a local variable. The private paint helper turns a screen
 * into a BufferedImage so that later tests can check single pixel colours. The loading screen
 * animates, so its test polls with TestSupport.waitFor until a painted image shows the expected
 * split of colours.
 */
package ch.abacus.abaclient.lib.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.lib.TestSupport;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/**
 * Tests the start screens (the progress frame, the sizes and painting of the progress and loading
 * screens) and the screen check of ViewTools.
 */
class ScreensTest
{
  /**
   * Expected size of the progress frame and of both screens, and also the size of the image that
   * paint draws into.
   */
  private static final Dimension SIZE = new Dimension(500, 154);
  /**
   * Compared against pixel values with the alpha byte masked off.
   */
  private static final int RED = 0xA00A2D;

  @Test
  void progressFrameOpensUndecoratedAndShowsToolTip()
  {
    AtomicReference<AbaClientProgressFrame> frame = new AtomicReference<>();
    TestSupport.onEdt(() -> frame.set(new AbaClientProgressFrame()));
    try
    {
      assertTrue(frame.get().isShowing());
      assertTrue(frame.get().isUndecorated());
      assertEquals(SIZE, frame.get().getSize());
      frame.get().setToolTip("Starting");
      // The tip is set on the frame but read from its content pane, so setToolTip must pass it on
      // to that pane.
      assertEquals("Starting", ((JComponent) frame.get().getContentPane()).getToolTipText());
    }
    finally
    {
      // dispose only: closing the window would exit the JVM
      TestSupport.onEdt(frame.get()::dispose);
    }
  }

  @Test
  void screensTakeTheirImageSize()
  {
    AtomicReference<Dimension> progress = new AtomicReference<>();
    AtomicReference<Dimension> loading = new AtomicReference<>();
    TestSupport.onEdt(() ->
    {
      progress.set(new ProgressScreen().getPreferredSize());
      loading.set(new LoadingScreen().getPreferredSize());
    });
    assertEquals(SIZE, progress.get());
    assertEquals(SIZE, loading.get());
  }

  @Test
  void loadingScreenSweepsOnADaemonTimer()
  {
    // Threads that exist before the constructor runs, so the threads it starts can be found by
    // difference.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    new LoadingScreen();
    // List.of(true) passes only if exactly one new thread is named "Timer-…", the prefix
    // java.util.Timer uses, and that thread is a daemon; no timer thread, or two, fails.
    assertEquals(List.of(true), Thread.getAllStackTraces().keySet().stream()
        .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).map(Thread::isDaemon).toList());
  }

  /** Lays the screen out in a frame that is never shown and paints it into an image. */
  private static BufferedImage paint(JComponent screen)
  {
    // TYPE_INT_RGB has no alpha, but getRGB still returns 0xFF in the top byte, which is why
    // callers mask with 0xFFFFFF.
    BufferedImage image = new BufferedImage(SIZE.width, SIZE.height, BufferedImage.TYPE_INT_RGB);
    TestSupport.onEdt(() ->
    {
      JFrame frame = new JFrame();
      frame.setContentPane(screen);
      // pack sizes the screen to its preferred size; otherwise it would have zero bounds and paint
      // nothing.
      frame.pack();
      Graphics graphics = image.getGraphics();
      screen.paint(graphics);
      graphics.dispose();
      frame.dispose();
    });
    return image;
  }

  @Test
  void progressCaptionStandsOutAndLoadingSweepShowsBothColours()
  {
    BufferedImage progress = paint(new ProgressScreen());
    // A pixel near the bottom-left corner, taken as the background colour.
    int background = progress.getRGB(5, 145);
    assertEquals(RED, background & 0xFFFFFF);
    boolean captionSeen = false;
    // Scans x 25–199 and y 110–125 for any pixel that differs from the background, meaning a
    // caption was drawn there.
    for (int x = 25; x < 200; x++)
    {
      for (int y = 110; y < 126; y++)
      {
        captionSeen |= progress.getRGB(x, y) != background;
      }
    }
    assertTrue(captionSeen);

    LoadingScreen loading = new LoadingScreen();
    TestSupport.waitFor(() ->
    {
      BufferedImage image = paint(loading);
      int left = image.getRGB(0, 77) & 0xFFFFFF;
      int right = image.getRGB(SIZE.width - 1, 77) & 0xFFFFFF;
      // left != right must be checked first: Set.of throws on duplicate elements, and && skips it
      // when both edges match. The pixels are at y 77, half of 154.
      return left != right && Set.of(left, right).equals(Set.of(RED, 0xFFFFFF));
    });
  }

  @Test
  void rectIsVisibleOnlyInsideTheScreen()
  {
    Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
        .getDefaultConfiguration().getBounds();
    assertTrue(ViewTools.rectIsVisible(new Rectangle(screen.x + 10, screen.y + 10, 100, 50)));
    assertTrue(ViewTools.rectIsVisible(screen));
    // Starts 50 pixels left of the right edge but is 100 wide, so 50 pixels lie outside the
    // screen.
    assertFalse(ViewTools.rectIsVisible(new Rectangle(screen.x + screen.width - 50, screen.y + 10, 100, 50)));
    // Reaches 30 pixels below the bottom edge.
    assertFalse(ViewTools.rectIsVisible(new Rectangle(screen.x + 10, screen.y + screen.height - 20, 100, 50)));
  }
}
