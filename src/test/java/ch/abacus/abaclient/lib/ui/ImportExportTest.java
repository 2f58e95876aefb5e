package ch.abacus.abaclient.lib.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.TestSupport;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;
import ch.abacus.abaclient.lib.settings.GsonFactory;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests importing and exporting the client settings: the exported file, and imports refused for
 * a file that is no settings JSON and for an abastart path. No import may succeed (it exits).
 */
class ImportExportTest
{
  private final Set<Window> mBefore = Set.of(Window.getWindows());
  private Path mHome;
  private GlobalBase mGlobal;
  private ImportExportSettings mGroup;

  @BeforeEach
  void setUp() throws IOException
  {
    mHome = TestSupport.newHome();
    mGlobal = TestSupport.newGlobal();
    mGroup = UiTests.show(() -> new ImportExportSettings(mGlobal));
  }

  @AfterEach
  void tearDown()
  {
    UiTests.disposeNew(mBefore);
  }

  /**
   * Import flow: confirm the question with yes, choose the file, then return the error text of the
   * pane closed with OK.
   */
  private String importError(Path file)
  {
    TestSupport.click(mGroup, NlsMap.getNlsText("IMPORT"));
    UiTests.reply(JOptionPane.YES_OPTION);
    TestSupport.chooseFile(file);
    return (String) UiTests.reply(JOptionPane.OK_OPTION).getMessage();
  }

  @Test
  void exportWritesTheSettings() throws IOException
  {
    mGlobal.getAbaClientSettings().setDaysToKeepLogFiles(12);
    TestSupport.click(mGroup, NlsMap.getNlsText("EXPORT"));
    // The name is chosen without an extension; the export is expected to write "out.json".
    TestSupport.chooseFile(mHome.resolve("out"));
    Path out = mHome.resolve("out.json");
    // The file may still be written after click returns, so the test waits for content before
    // reading it.
    TestSupport.waitFor(() -> out.toFile().length() > 0);
    AbaClientSettings read = GsonFactory.createAbaClientGson().fromJson(Files.readString(out), AbaClientSettings.class);
    assertEquals(12, read.getDaysToKeepLogFiles());
  }

  @Test
  void importRefusesInvalidFileAndAbastartPath() throws IOException
  {
    // Both files hold no settings object, so a missed check ends in the format error, never in a
    // successful import.
    Path invalid = Files.writeString(mHome.resolve("invalid.json"), "[]");
    assertEquals(NlsMap.getNlsText("IMPORT_ABGEBROCHEN_DAS_JSON_FILE_ENTHAELT_EIN_UNGUELTIGES_FORMAT1"), importError(invalid));
    Path abastart = Files.createDirectories(mHome.resolve("AbaStart")).resolve("abaclient.json");
    Files.writeString(abastart, "[]");
    // This file would also fail the format check, so getting the AbaStart message shows the path
    // check comes first.
    assertEquals(NlsMap.getNlsText("IMPORT_ABGEBROCHEN_UM_ABASTART_CFG_FILES_ZU_IMPORTIEREN_VERWENDE"), importError(abastart));
  }
}
