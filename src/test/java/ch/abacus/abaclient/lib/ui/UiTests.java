package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.TestSupport;

import java.awt.Component;
import java.awt.Window;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Helpers of the settings dialog tests: a component shown in a frame, answering option panes and
 * disposing the windows a test opened.
 */
final class UiTests
{
  private UiTests()
  {
  }

  /**
   * Builds the component on the event thread and shows it in a frame.
   */
  static <T extends Component> T show(Supplier<T> factory)
  {
    // Carries the component out of the lambda; updateAndGet stores the created component and
    // returns it for add.
    AtomicReference<T> component = new AtomicReference<>();
    TestSupport.onEdt(() ->
    {
      JFrame frame = new JFrame();
      frame.add(component.updateAndGet(c -> factory.get()));
      frame.pack();
      frame.setVisible(true);
    });
    return component.get();
  }

  /**
   * Waits for an option pane, answers it with the value and waits until it has closed.
   */
  static JOptionPane reply(Object value)
  {
    return answer(pane -> pane.setValue(value));
  }

  /**
   * Waits for an input pane and enters the text with OK.
   */
  static JOptionPane input(String text)
  {
    return answer(pane ->
    {
      pane.setInputValue(text);
      pane.setValue(JOptionPane.OK_OPTION);
    });
  }

  private static JOptionPane answer(Consumer<JOptionPane> action)
  {
    JOptionPane pane = TestSupport.waitForOptionPane();
    // Taken before answering, because the pane may no longer be inside the window once it is
    // closed.
    Window window = SwingUtilities.getWindowAncestor(pane);
    TestSupport.onEdt(() -> action.accept(pane));
    // Waiting for the close keeps the next step from finding this pane again.
    TestSupport.waitFor(() -> !window.isShowing());
    return pane;
  }

  /**
   * Disposes the windows that are not among the given ones.
   */
  static void disposeNew(Set<Window> before)
  {
    TestSupport.onEdt(() ->
    {
      // Runs on the event thread, because dispose touches Swing state.
      for (Window window : Window.getWindows())
      {
        if (!before.contains(window))
        {
          window.dispose();
        }
      }
    });
  }
}
