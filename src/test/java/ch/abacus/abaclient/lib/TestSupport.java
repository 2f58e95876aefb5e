package ch.abacus.abaclient.lib;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Test helpers: a fresh home folder, and finding and answering the windows a test opens.
 */
public final class TestSupport
{
  /**
   * Ten seconds, shared by waitForWindow and waitFor, before a wait fails the test.
   */
  private static final long TIMEOUT_MILLIS = 10000;

  private TestSupport()
  {
  }

  /**
   * Points user.home at a new temporary folder.
   */
  public static Path newHome() throws IOException
  {
    // Nothing here deletes the folder; each call leaves a new one in the temp directory.
    Path home = Files.createTempDirectory("home");
    // This sets the property for the whole JVM, so every later lookup of the home in any test sees
    // this folder.
    System.setProperty("user.home", home.toString());
    return home;
  }

  /**
   * The smallest GlobalBase; it loads the settings below the current user.home.
   */
  public static GlobalBase newGlobal()
  {
    // Reports the last cleaning as now, and its cleanup callbacks do nothing.
    return new GlobalBase()
    {
      @Override
      public LocalDateTime getLastCleaning()
      {
        return LocalDateTime.now();
      }

      @Override
      public void specificCleanUp()
      {
      }

      @Override
      public void cleaningDone()
      {
      }
    };
  }

  /**
   * Runs the action on the event thread and waits for it.
   */
  public static void onEdt(Runnable action)
  {
    try
    {
      // Must not be called from the event thread: invokeAndWait then throws an Error, which the
      // catch below does not wrap.
      EventQueue.invokeAndWait(action);
    }
    catch (Exception e)
    {
      // An exception thrown by the action arrives as the cause of an InvocationTargetException, so
      // it is two causes deep here.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Waits until a showing window of the type matches and its pending events have run.
   */
  public static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> match)
  {
    // The deadline is checked once per pass over the windows, so a match found in the last pass
    // still returns.
    long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
    while (System.currentTimeMillis() < end)
    {
      for (Window window : Window.getWindows())
      {
        // The predicate runs on the test thread, not on the event thread.
        if (type.isInstance(window) && window.isShowing() && match.test(type.cast(window)))
        {
          // lets the window's own "shown" events run first: an option pane clears its value then
          sleep(100);
          // The empty task is queued behind the events already pending, so it returns only after
          // they have run.
          onEdt(() -> { });
          return type.cast(window);
        }
      }
      sleep(50);
    }
    throw new AssertionError("no window of " + type.getSimpleName() + " appeared");
  }

  /**
   * Waits for a showing message or question dialog and returns its option pane.
   */
  public static JOptionPane waitForOptionPane()
  {
    // If several dialogs hold an option pane, the first in Window.getWindows order wins.
    JDialog dialog = waitForWindow(JDialog.class, d -> find(d, JOptionPane.class, p -> true) != null);
    return find(dialog, JOptionPane.class, p -> true);
  }

  /**
   * Answers a message or question dialog with the given option, e.g. JOptionPane.YES_OPTION.
   */
  public static void answer(JOptionPane pane, int option)
  {
    // Setting the value on a showing option pane closes its dialog and hands the value to the code
    // that showed it.
    onEdt(() -> pane.setValue(option));
  }

  /**
   * Waits for a file chooser and approves the given file.
   */
  public static void chooseFile(Path file)
  {
    JDialog dialog = waitForWindow(JDialog.class, d -> find(d, JFileChooser.class, c -> true) != null);
    JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
    onEdt(() ->
    {
      chooser.setSelectedFile(file.toFile());
      // The chooser dialog then closes with APPROVE_OPTION.
      chooser.approveSelection();
    });
  }

  /**
   * Presses the button with the given text on the event thread, without waiting for what it opens.
   */
  public static void click(Container container, String text)
  {
    // The text must match exactly, including case; the first match in depth-first order is taken.
    AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
    if (button == null)
    {
      throw new AssertionError("no button " + text);
    }
    // invokeLater keeps the test thread free if the click opens a modal dialog, so the test can
    // then wait for it.
    EventQueue.invokeLater(button::doClick);
  }

  /**
   * The first component of the type in the tree that matches, or null.
   */
  public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> match)
  {
    List<T> found = findAll(container, type);
    return found.stream().filter(match).findFirst().orElse(null);
  }

  /**
   * All components of the type in the tree, in order.
   */
  public static <T extends Component> List<T> findAll(Container container, Class<T> type)
  {
    List<T> result = new ArrayList<>();
    // Depth-first, with each component before its children; the container passed in is never part
    // of the result.
    for (Component component : container.getComponents())
    {
      if (type.isInstance(component))
      {
        result.add(type.cast(component));
      }
      if (component instanceof Container)
      {
        result.addAll(findAll((Container) component, type));
      }
    }
    return result;
  }

  /**
   * Waits until the condition holds.
   */
  public static void waitFor(java.util.function.BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
    // The condition is checked before the deadline, so it runs at least once; it runs on the test
    // thread.
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("condition not reached in time");
      }
      sleep(50);
    }
  }

  private static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      // The flag is restored, so later sleeps return at once and a wait ends only by its condition
      // or its timeout.
      Thread.currentThread().interrupt();
    }
  }
}
