/*
 * Tests the settings panel shown in a frame, with a close callback that counts its calls so each
 * test can tell whether the panel closed and how often. A change is made by finding the log days
 * field by its starting text 30 and setting it to 45. Saving writes that value to the settings
 * file, while cancelling asks a three-way question and only No closes without writing. The variant
 * test shows the panel for a client, a manager, read-only settings and a USB home root. tearDown
 * restores the home root property and disposes the new windows.
 */
package ch.abacus.abaclient.lib.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.TestSupport;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.settings.SettingsHandler;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the settings panel: saving and cancelling a change, and the groups and buttons of the
 * read-only, manager and USB variants.
 */
class SettingsPanelTest
{
  private static final String SAVE = NlsMap.getNlsText("SPEICHERN");
  private final Set<Window> mBefore = Set.of(Window.getWindows());
  /**
   * The property value before the test; tearDown clears or resets it, since the variant test sets
   * it.
   */
  private final String mUsbRoot = System.getProperty(FileManager.USER_HOME_ROOT);
  /**
   * Counts the calls of the close callback passed to each panel; the second callback does nothing.
   */
  private final AtomicInteger mCloses = new AtomicInteger();
  private Path mHome;

  @BeforeEach
  void setUp() throws IOException
  {
    mHome = TestSupport.newHome();
  }

  @AfterEach
  void tearDown()
  {
    if (mUsbRoot == null)
    {
      System.clearProperty(FileManager.USER_HOME_ROOT);
    }
    else
    {
      System.setProperty(FileManager.USER_HOME_ROOT, mUsbRoot);
    }
    UiTests.disposeNew(mBefore);
  }

  private SettingsPanel show(boolean manager)
  {
    return UiTests.show(() -> new SettingsPanel(TestSupport.newGlobal(), mCloses::incrementAndGet, () -> { }, manager));
  }

  private static void changeLogDays(SettingsPanel panel)
  {
    // Finds the field by its text 30, the log days value shown before any change, then sets 45 so
    // that the panel has something to save or discard.
    JFormattedTextField days = TestSupport.find(panel, JFormattedTextField.class, f -> "30".equals(f.getText()));
    TestSupport.onEdt(() -> days.setValue(45));
  }

  private static JButton saveButton(SettingsPanel panel)
  {
    return TestSupport.find(panel, JButton.class, b -> SAVE.equals(b.getText()));
  }

  @Test
  void saveWritesChangedLogDaysAndCloses()
  {
    SettingsPanel panel = show(false);
    changeLogDays(panel);
    TestSupport.click(panel, SAVE);
    TestSupport.waitFor(() -> mCloses.get() == 1);
    // A separate SettingsHandler reads the file back, which shows that 45 reached the disk and not
    // only memory.
    assertEquals(45, new SettingsHandler().loadAbaClientSettings().getDaysToKeepLogFiles());
  }

  @Test
  void cancelWithChangeAsksAndNoClosesWithoutSaving()
  {
    SettingsPanel panel = show(false);
    changeLogDays(panel);
    TestSupport.click(panel, NlsMap.getNlsText("ABBRECHEN"));
    // Cancelling with a change asks a Yes/No/Cancel question, and the answer Cancel keeps the
    // panel open.
    assertEquals(JOptionPane.YES_NO_CANCEL_OPTION, UiTests.reply(JOptionPane.CANCEL_OPTION).getOptionType());
    // An empty task on the event thread runs after the events already queued, so a close queued by
    // the Cancel answer would be counted before the check.
    TestSupport.onEdt(() -> { });
    assertEquals(0, mCloses.get());
    TestSupport.click(panel, NlsMap.getNlsText("ABBRECHEN"));
    // No discards the change and closes the panel, and the settings file is never written.
    UiTests.reply(JOptionPane.NO_OPTION);
    TestSupport.waitFor(() -> mCloses.get() == 1);
    assertFalse(FileManager.getAbaClientSettingsFile().exists());
  }

  @Test
  void betaChannelChosenAndCancelledIsNotKept()
  {
    GlobalBase global = TestSupport.newGlobal();
    SettingsPanel panel = UiTests.show(() -> new SettingsPanel(global, mCloses::incrementAndGet, () -> { }, false));
    // Takes the second checkbox inside the Update group as the beta choice; clicking it brings up
    // a message that is answered with OK.
    JCheckBox beta = TestSupport.findAll(TestSupport.findAll(panel, Update.class).get(0), JCheckBox.class).get(1);
    EventQueue.invokeLater(beta::doClick);
    UiTests.reply(JOptionPane.OK_OPTION);
    TestSupport.click(panel, NlsMap.getNlsText("ABBRECHEN"));
    UiTests.reply(JOptionPane.NO_OPTION);
    TestSupport.waitFor(() -> mCloses.get() == 1);
    // After cancelling with No, the beta flag in the same global the panel used stays unset.
    assertFalse(global.getAbaClientSettings().isBetaChannel());
  }

  @Test
  void variantsShowTheirGroupsAndButtons() throws IOException
  {
    SettingsPanel client = show(false);
    assertNotNull(saveButton(client));
    assertEquals(1, TestSupport.findAll(client, Update.class).size());
    assertTrue(TestSupport.findAll(client, ImportExportManagerSettings.class).isEmpty());
    assertEquals(1, TestSupport.findAll(show(true), ImportExportManagerSettings.class).size());

    // With a settings file that holds readOnly true, the next panel has no Save button.
    Files.writeString(FileManager.getAbaClientSettingsFile().toPath(), "{\"readOnly\": true}");
    assertNull(saveButton(show(false)));

    // Setting the home root under the test home makes the next panel the USB variant, which has no
    // Update group.
    System.setProperty(FileManager.USER_HOME_ROOT, mHome.resolve("usb").toString());
    assertTrue(TestSupport.findAll(show(false), Update.class).isEmpty());
  }
}
