/*
 * Import/export page for AbaClient settings only: import goes straight to the base class's client
 * import without asking which kind, and export keeps the inherited behaviour.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.nls.NlsMap;

/**
 * Import/Export der AbaClient Einstellungen.
 */
class ImportExportSettings extends ImportExportSettingsBase {

  ImportExportSettings(final GlobalBase globalBase) {
    super(globalBase, NlsMap.getNlsText("EINSTELLUNGEN_IMPORTIEREN"), NlsMap.getNlsText("EINSTELLUNGEN_EXPORTIEREN"));
  }

  /**
   * Importiert AbaClient Settings
   */
  @Override
  protected void doImportSettings() {
    doImportAbaClientSettings();
  }

}
