/*
 * Base page for settings import and export, whose constructor lays out an import and an export
 * button bound to overridable handlers. An import runs in a fixed order: confirm overwriting, pick
 * an existing JSON file through getImportFile, parse it, save it and exit the application. The
 * default export writes the in-memory client settings to a chosen .json file. The static JSON
 * chooser is also reused by the general page for the manager path.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;
import ch.abacus.abaclient.lib.settings.GsonFactory;
import ch.abacus.abaclient.lib.settings.SettingsHandler;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.lib.swing.util.HAlignment;
import ch.abacus.lib.swing.util.VAlignment;
import ch.abacus.lib.swing.util.VerticalFlowLayout;

import java.io.File;
import java.io.Reader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * Basis fuer Import/Export Einstellungen Gruppen.
 */
abstract class ImportExportSettingsBase extends SettingAbstractGroup {

  ImportExportSettingsBase(final GlobalBase globalBase, final String importText, final String exportText) {
    super(globalBase);
    setLayout(new VerticalFlowLayout(HAlignment.Left, VAlignment.Top, 0, GAP, true, false));

    JButton btn;

    // Import settings
    btn = this.createButton(NlsMap.getNlsText("IMPORT"), WIDHT_BTN);
    // The lambda calls doImportSettings at click time, so subclass overrides take effect.
    btn.addActionListener(e -> doImportSettings());
    JPanel element = addInputComponent(this, importText, WIDTH_CAPTION, btn);
    this.add(element);

    // Export Settings
    btn = this.createButton(NlsMap.getNlsText("EXPORT"), WIDHT_BTN);
    btn.addActionListener(e -> doExportSettings());
    element = addInputComponent(this, exportText, WIDTH_CAPTION, btn);
    this.add(element);

  }

  /**
   * Fuehre Import aus
   */
  protected abstract void doImportSettings();

  /**
   * Returns null when the user declines the overwrite warning, cancels the chooser, picks a
   * missing file, or picks a path containing abastart in any letter case. The last two cases also
   * show an error, and callers treat null as an abort.
   */
  @Nullable
  protected File getImportFile(final String fileName) {

    final int result = JOptionPane.showConfirmDialog(this, NlsMap.getNlsText("DIE_BESTEHENDEN_EINSTELLUNGEN_WERDEN_UEBERSCHRIEBEN_MOECHTEN_SIE"),
            NlsMap.getNlsText("FRAGE"), JOptionPane.YES_NO_OPTION);
    if (result == JOptionPane.YES_OPTION) {
      final JFileChooser fileChooser = createJSONFileChooser(fileName);
      if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        final File file = fileChooser.getSelectedFile();
        if (file != null && file.exists()) {
          // Lowercasing the whole path, directories included, makes the check case-insensitive,
          // e.g. C:\AbaStart\x.json is refused.
          final String filePath = file.toPath().toString().toLowerCase();
          if (filePath.contains("abastart")) {
            DialogCenter.showErrorDialog(this, NlsMap.getNlsText("IMPORT_ABGEBROCHEN_UM_ABASTART_CFG_FILES_ZU_IMPORTIEREN_VERWENDE"));
            return null;
          }
          return file;
        } else {
          DialogCenter.showErrorDialog(this, NlsMap.getNlsText("FEHLER_BEIM_DATEI_IMPORTIEREN_FEHLER_BEIM_ZUGRIFF_AUF_DIE_AUSGEW"));
          return null;
        }
      }
    }
    return null;
  }

  /**
   * JSON file chooser
   *
   * @param fileName vorausgewaehlte Datei
   * @return JFileChooser
   */
  static JFileChooser createJSONFileChooser(final String fileName) {
    final JFileChooser fileChooser = new JFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setFileFilter(new FileFilter() {
      @Override
      public boolean accept(final File file) {
        if (file != null && file.exists()) {
          // Non-existing entries are hidden, and the suffix test is case-sensitive, so X.JSON is
          // not listed.
          return (file.isFile()) ? (file.isFile() && file.getPath().endsWith(".json")) : true;
        }
        return false;
      }

      @Override
      public String getDescription() {
        return "json";
      }
    });
    fileChooser.setMultiSelectionEnabled(false);
    fileChooser.setSelectedFile(new File(fileName));
    return fileChooser;
  }

  /**
   * Importiert die Einstellungen der JSON Datei
   */
  protected void doImportAbaClientSettings() {
    final File file = getImportFile("abaclient.json");
    if (file != null) {
      final AbaClientSettings abaClientSettings = loadNewAbaClientSettingsFile(file);
      if (abaClientSettings != null) {
        // speichern und beenden
        mGlobalBase.saveImportAbaClientSettings(abaClientSettings);
        JOptionPane.showMessageDialog(this, NlsMap.getNlsText("ABACLIENT_EINSTELLUNGEN_ERFOLGREICH_IMPORTIERT"),
                NlsMap.getNlsText("INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
        System.exit(0);
      } else {
        DialogCenter.showErrorDialog(this, NlsMap.getNlsText("IMPORT_ABGEBROCHEN_DAS_JSON_FILE_ENTHAELT_EIN_UNGUELTIGES_FORMAT1"));
      }
    }
  }

  /**
   * Any exception while reading or parsing yields null, which doImportAbaClientSettings reports as
   * an invalid format.
   */
  @Nullable
  private AbaClientSettings loadNewAbaClientSettingsFile(@Nonnull final File file) {
    try (Reader reader = STRGsonFactory.readerFromFile(file)) {
      return GsonFactory.createAbaClientGson().fromJson(reader, AbaClientSettings.class);
    } catch (final Exception e) {
      return null;
    }
  }

  /**
   * Export settings
   */
  protected void doExportSettings() {
    doExportAbaClientSettings();
  }

  /**
   * Serializes the settings object returned by getAbaClientSettings with the client Gson, unlike
   * the manager export, which copies a file.
   */
  protected void doExportAbaClientSettings() {
    final JFileChooser fileChooser = new JFileChooser();
    fileChooser.setSelectedFile(new File("abaclient.json"));
    fileChooser.setFileFilter(new FileFilter() {
      @Override
      public boolean accept(final File file) {
        if (file != null && file.exists()) {
          return (file.isFile()) ? (file.isFile() && file.getPath().endsWith(".json")) : true;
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
      // The suffix is appended before the existence check, so the overwrite prompt concerns the
      // file actually written.
      if (!file.getName().endsWith(".json")) {
        file = new File(file.getAbsolutePath() + ".json");
      }
      if (file.exists()) {
        if (JOptionPane.showConfirmDialog(this, NlsMap.getNlsText("DIE_DATEI_BESTEHT_BEREITS_WOLLEN_SIE_SIE_UEBERSCHREIBENC"),
                NlsMap.getNlsText("FRAGE"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
          // Only an explicit yes overwrites; no or closing the confirmation aborts.
          return;
        }
      }
      SettingsHandler.saveSettings(GsonFactory.createAbaClientGson(), getAbaClientSettings(), file);
    }
  }

  @Override
  public String getTitle() {
    return NlsMap.getNlsText("IMPORT_EXPORT");
  }

  /**
   * Nothing to save, because this page only triggers actions.
   */
  @Override
  public void saveChanges() {
  }

}
