/*
 * Exercises the white list dialog, built from a Security panel and the client settings. One test
 * adds a URL through the input pane and saves it; the other has the dialog refuse an ftp URL and a
 * removal with no row selected, then hide Save once the list is locked. For each test, setUp
 * creates a new home, a new global and a Security panel. tearDown disposes every window opened
 * since the instance was built and puts back the table row colour default.
 */
package ch.abacus.abaclient.lib.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.TestSupport;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the white list dialog: adding and saving a URL, the URL and selection errors, and the
 * locked list without Save.
 */
class DlgWhiteListTest
{
  private static final String ROW_COLOR = "Table.alternateRowColor";
  /**
   * The windows that exist when the test instance is built; disposeNew closes every window not in
   * this set.
   */
  private final Set<Window> mBefore = Set.of(Window.getWindows());
  /**
   * tearDown puts this UIManager default back after each test, so no change made to it carries
   * over.
   */
  private final Object mRowColor = UIManager.getDefaults().get(ROW_COLOR);
  private Security mSecurity;
  private AbaClientSettings mSettings;

  @BeforeEach
  void setUp() throws IOException
  {
    TestSupport.newHome();
    GlobalBase global = TestSupport.newGlobal();
    mSettings = global.getAbaClientSettings();
    TestSupport.onEdt(() -> mSecurity = new Security(global));
  }

  @AfterEach
  void tearDown()
  {
    UiTests.disposeNew(mBefore);
    UIManager.getDefaults().put(ROW_COLOR, mRowColor);
  }

  private DlgWhiteList open()
  {
    // invokeLater queues the dialog and returns at once, without waiting for it to show; the test
    // then waits for the window to appear.
    EventQueue.invokeLater(() -> new DlgWhiteList(mSecurity, mSettings).setVisible(true));
    return TestSupport.waitForWindow(DlgWhiteList.class, d -> true);
  }

  private static int rows(DlgWhiteList dlg)
  {
    // The row count of the first JTable found in the dialog.
    return TestSupport.find(dlg, JTable.class, t -> true).getRowCount();
  }

  @Test
  void addedUrlIsSavedIntoTheSettings()
  {
    DlgWhiteList dlg = open();
    TestSupport.click(dlg, NlsMap.getNlsText("HINZUFUEGEN"));
    UiTests.input("https://host");
    TestSupport.waitFor(() -> rows(dlg) == 1);
    TestSupport.click(dlg, NlsMap.getNlsText("SPEICHERN"));
    TestSupport.waitFor(() -> !dlg.isShowing());
    assertEquals(List.of("https://host"), mSettings.getWhiteList());
    assertTrue(mSecurity.isModified());
  }

  @Test
  void refusesBadUrlAndRemovalWithoutSelectionAndLockedListHasNoSave()
  {
    DlgWhiteList dlg = open();
    TestSupport.click(dlg, NlsMap.getNlsText("HINZUFUEGEN"));
    UiTests.input("ftp://host");
    // An ftp URL is refused with the format message naming that URL, and OK closes the message.
    assertEquals(NlsMap.getNlsText("UNGUELTIGES_URL_FORMAT_1", "ftp://host"), UiTests.reply(JOptionPane.OK_OPTION).getMessage());
    TestSupport.click(dlg, NlsMap.getNlsText("ENTFERNEN"));
    assertEquals(NlsMap.getNlsText("BITTE_SELEKTIEREN_SIE_EINE_INSTALLATION_ZUM_ENTFERNEN"),
        UiTests.reply(JOptionPane.OK_OPTION).getMessage());
    // Neither the refused URL nor the removal attempt added or removed a row.
    assertEquals(0, rows(dlg));
    TestSupport.onEdt(dlg::dispose);

    // Locking is set before the second open, so only that new dialog sees it and shows no Save
    // button.
    mSettings.setLockWhiteList(true);
    assertNull(TestSupport.find(open(), JButton.class, b -> NlsMap.getNlsText("SPEICHERN").equals(b.getText())));
  }
}
