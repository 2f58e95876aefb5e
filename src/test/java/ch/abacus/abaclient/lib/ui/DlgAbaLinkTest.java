/*
 * Opens DlgAbaLink on the event thread in a fresh home and drives it with TestSupport. Save
 * without a server shows a message and keeps the dialog open; with server, port and parameters
 * filled in, Save opens a file chooser, writes a JSON file holding the built url and closes the
 * dialog. An existing file is replaced only after Yes to the overwrite question, and windows
 * opened during a test are disposed afterwards.
 */
package ch.abacus.abaclient.lib.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.lib.TestSupport;
import ch.abacus.abaclient.lib.nls.NlsMap;

import com.google.gson.JsonParser;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the AbaLink dialog: the missing server error, the written link file and the question
 * before overwriting an existing file.
 */
class DlgAbaLinkTest
{
  private static final String SAVE = NlsMap.getNlsText("SPEICHERN");
  /**
   * URL expected from server srv.example, port 8443 and parameters a=1 b, whose space is dropped
   * to give a=1b.
   */
  private static final String LINK = "https://srv.example:8443/abastart?a=1b";
  /**
   * Windows present when the test instance is built; tearDown passes them to UiTests.disposeNew.
   */
  private final Set<Window> mBefore = Set.of(Window.getWindows());
  private Path mHome;

  @BeforeEach
  void setUp() throws IOException
  {
    mHome = TestSupport.newHome();
  }

  @AfterEach
  void tearDown()
  {
    UiTests.disposeNew(mBefore);
  }

  private static DlgAbaLink open()
  {
    // invokeLater keeps the test thread free in case setVisible blocks; waitForWindow then picks
    // the dialog up.
    EventQueue.invokeLater(() -> new DlgAbaLink(null).setVisible(true));
    return TestSupport.waitForWindow(DlgAbaLink.class, d -> true);
  }

  /**
   * Enters server, port and parameters, presses Save and chooses the file.
   */
  private static DlgAbaLink save(Path file)
  {
    DlgAbaLink dlg = open();
    // Text fields in tree order: server, port as a formatted field taking an integer value, then
    // parameters.
    List<JTextField> fields = TestSupport.findAll(dlg, JTextField.class);
    TestSupport.onEdt(() ->
    {
      fields.get(0).setText("srv.example");
      ((JFormattedTextField) fields.get(1)).setValue(8443);
      fields.get(2).setText("a=1 b");
    });
    TestSupport.click(dlg, SAVE);
    // click only queues the press, so chooseFile waits for the chooser; the name has no extension
    // and the file ends up as .abalink.
    TestSupport.chooseFile(file);
    return dlg;
  }

  private static String url(Path file) throws IOException
  {
    return JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("url").getAsString();
  }

  @Test
  void emptyServerIsRefusedAndDialogStaysOpen()
  {
    DlgAbaLink dlg = open();
    TestSupport.click(dlg, SAVE);
    // UiTests.reply answers with OK and returns the pane, whose message must be the missing-server
    // text.
    assertEquals(NlsMap.getNlsText("BITTE_ERFASSEN_SIE_EINEN_SERVER"), UiTests.reply(JOptionPane.OK_OPTION).getMessage());
    assertTrue(dlg.isShowing());
  }

  @Test
  void savesLinkIntoChosenFile() throws IOException
  {
    DlgAbaLink dlg = save(mHome.resolve("demo"));
    // The file is read only once the dialog has been disposed.
    TestSupport.waitFor(() -> !dlg.isDisplayable());
    assertEquals(LINK, url(mHome.resolve("demo.abalink")));
  }

  @Test
  void existingFileIsOverwrittenOnlyAfterYes() throws IOException
  {
    Path file = Files.writeString(mHome.resolve("old.abalink"), "old");
    DlgAbaLink first = save(mHome.resolve("old"));
    // No keeps the old content and still closes the dialog.
    UiTests.reply(JOptionPane.NO_OPTION);
    TestSupport.waitFor(() -> !first.isDisplayable());
    assertEquals("old", Files.readString(file));

    DlgAbaLink second = save(mHome.resolve("old"));
    UiTests.reply(JOptionPane.YES_OPTION);
    TestSupport.waitFor(() -> !second.isDisplayable());
    assertEquals(LINK, url(file));
  }
}
