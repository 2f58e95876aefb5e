package ch.abacus.abaclient.lib.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.lib.TestSupport;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

/**
 * Tests the start screens (the progress frame and the sizes of the progress and loading screens)
 * and the screen check of ViewTools.
 */
class ScreensTest
{
  private static final Dimension SIZE = new Dimension(500, 154);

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
  void rectIsVisibleOnlyInsideTheScreen()
  {
    Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
        .getDefaultConfiguration().getBounds();
    assertTrue(ViewTools.rectIsVisible(new Rectangle(screen.x + 10, screen.y + 10, 100, 50)));
    assertFalse(ViewTools.rectIsVisible(new Rectangle(screen.x + screen.width - 50, screen.y + 10, 100, 50)));
    assertFalse(ViewTools.rectIsVisible(new Rectangle(screen.x + 10, screen.y + screen.height - 20, 100, 50)));
  }
}
