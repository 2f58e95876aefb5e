/*
 * Extends the generic import/export page so that each button first asks whether AbaClient settings
 * or AbaClientManager links are meant. Client settings go to the base class handlers. Manager
 * links are exported by copying the current manager JSON file to a chosen path. They are imported
 * by parsing a chosen abaclientmanager.json, saving it over the current manager settings file and
 * exiting the process.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.settings.AbaClientManagerSettings;
import ch.abacus.abaclient.lib.settings.GsonFactory;
import ch.abacus.abaclient.lib.settings.SettingsHandler;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.java.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Import/Export Manager Settings
 */
public class ImportExportManagerSettings extends ImportExportSettingsBase {

  private static final Logger               LOG                          = Logger.getLogger(ImportExportManagerSettings.class.getSimpleName());

  ImportExportManagerSettings(final GlobalBase globalBase) {
    super(globalBase, NlsMap.getNlsText("EINSTELLUNGEN_VERKNUEPFUNGEN_IMPORTIEREN"),
            NlsMap.getNlsText("EINSTELLUNGEN_VERKNUEPFUNGEN_EXPORTIEREN"));
  }

  /**
   * Benutzer auswaehlen, welche Einstellungen exportiert werden sollen
   */
  @Override
  protected void doExportSettings() {
    // Index 0 selects client settings and 1 selects manager links; closing the dialog returns
    // CLOSED_OPTION (-1), which matches neither branch, so nothing happens.
    final Object[] options = { NlsMap.getNlsText("ABACLIENT_EINSTELLUNGEN"), NlsMap.getNlsText("ABACLIENT_MANAGER_VERKNUEPFUNGEN") };
    final int result = JOptionPane.showOptionDialog(this, NlsMap.getNlsText("WELCHE_EINSTELLUNGEN_WOLLEN_SIE_EXPORTIERENC"),
            NlsMap.getNlsText("FRAGE"), JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
    // export jeweilige Einstellungen
    if (result == 0) { // Export AbaClient Einstellungen
      doExportAbaClientSettings();
    } else if (result == 1) { // Export AbaClientManager Einstellungen
      doExportAbaClientManagerSettings();
    }
  }

  /**
   * Hands the manager file resolved from the current client settings to FileUtil.copy instead of
   * serializing a settings object.
   */
  private void doExportAbaClientManagerSettings() {
    final File settingsFile = FileManager.getAbaClientManagerSettingsFile(getAbaClientSettings());
    final JFileChooser fileChooser = new JFileChooser();
    // Only the bare name is preset, so the chooser opens in its default directory with that name
    // filled in.
    fileChooser.setSelectedFile(new File(settingsFile.getName()));
    fileChooser.setFileFilter(new FileFilter() {
      @Override
      public boolean accept(final File f) {
        if (f != null && f.exists()) {
          // Directories always pass so the user can navigate; existing files pass only with a
          // case-sensitive .json ending.
          return (f.isFile()) ? (f.isFile() && f.getPath().endsWith(".json")) : true;
        }
        return false;
      }

      @Override
      public String getDescription() {
        return "json";
      }
    });
    if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      File file = fileChooser.getSelectedFile();
      // A name without .json gets the suffix appended, e.g. links becomes links.json, and the
      // overwrite check below uses that final name.
      if (!file.getName().endsWith(".json")) {
        file = new File(file.getAbsolutePath() + ".json");
      }
      if (file.exists()) {
        if (JOptionPane.showConfirmDialog(this, NlsMap.getNlsText("DIE_DATEI_BESTEHT_BEREITS_WOLLEN_SIE_SIE_UEBERSCHREIBENC"),
                NlsMap.getNlsText("FRAGE"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
          // Only answering yes overwrites; no or closing the dialog aborts.
          return;
        }
      }
      try {
        FileUtil.copy(settingsFile, file);
        // Stamps the copy with the current time, since converting LocalDateTime.now() through the
        // system zone gives the current instant.
        final LocalDateTime dateTime = LocalDateTime.now();
        final Instant instant = dateTime.atZone(ZoneId.systemDefault()).toInstant();
        file.setLastModified(instant.toEpochMilli());
      } catch (final IOException e) {
        // A copy failure is logged with its stack trace and reported in an error dialog.
        LOG.log(Level.WARNING, e.getMessage(), e);
        DialogCenter.showErrorDialog(this, NlsMap.getNlsText("FEHLER_BEIM_DATEI_KOPIEREN"));
      }
    }
  }

  /**
   * Benutzer auswaehlen, welche Einstellungen importiert werden sollen
   */
  @Override
  protected void doImportSettings() {
    // Same mapping as export: 0 for client settings, 1 for manager links, and a closed dialog does
    // nothing.
    final Object[] options = { NlsMap.getNlsText("ABACLIENT_EINSTELLUNGEN"), NlsMap.getNlsText("ABACLIENT_MANAGER_VERKNUEPFUNGEN") };
    final int result = JOptionPane.showOptionDialog(this, NlsMap.getNlsText("WELCHE_EINSTELLUNGEN_WOLLEN_SIE_IMPORTIERENC"),
            NlsMap.getNlsText("FRAGE"), JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
    // import jeweilige Einstellungen
    if (result == 0) { // Import AbaClient Einstellungen
      doImportAbaClientSettings();
    } else if (result == 1) { // Import AbaClientManager Einstellungen
      doImportAbaClientManagerSettings();
    }
  }

  /**
   * Accepts the file only if it parses and has a root tile with at least one child tile; an empty
   * tree is rejected like an unreadable file. On success it saves into the manager file for the
   * current client settings, informs the user and ends the JVM with System.exit(0).
   */
  protected void doImportAbaClientManagerSettings() {
    final File file = getImportFile("abaclientmanager.json");
    if (file != null) {
      final AbaClientManagerSettings abaClientManagerSettings = loadNewAbaClientManagerSettingsFile(file);
      if (abaClientManagerSettings != null && abaClientManagerSettings.getRootTile() != null
              && !abaClientManagerSettings.getRootTile().childTiles().isEmpty()) {
        // in das aktuelle Einstellungen-Directory speichern
        final File settingFile = FileManager.getAbaClientManagerSettingsFile(getAbaClientSettings());
        SettingsHandler.saveSettings(GsonFactory.createAbaClientManagerGson(), abaClientManagerSettings, settingFile);
        JOptionPane.showMessageDialog(this, NlsMap.getNlsText("ABACLIENT_MANGER_VERKNUEPFUNGEN_ERFOLGREICH_IMPORTIERT"),
                NlsMap.getNlsText("INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
        System.exit(0);
      } else {
        DialogCenter.showErrorDialog(this, NlsMap.getNlsText("IMPORT_ABGEBROCHEN_DAS_JSON_FILE_ENTHAELT_EIN_UNGUELTIGES_FORMAT"));
      }
    }
  }

  /**
   * Any exception while opening or parsing yields null, which the caller reports as an invalid
   * format.
   */
  @Nullable
  private AbaClientManagerSettings loadNewAbaClientManagerSettingsFile(@Nonnull final File file) {
    try (Reader reader = STRGsonFactory.readerFromFile(file)) {
      return GsonFactory.createAbaClientManagerGson().fromJson(reader, AbaClientManagerSettings.class);
    } catch (final Exception e) {
      return null;
    }
  }

}
