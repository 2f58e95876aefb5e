/*
 * Settings page with checkboxes for showing the Java console and logging it to a file, plus a
 * button that clears the cache after confirmation. Both checkboxes start from the client settings
 * and are disabled when those settings are read-only. saveChanges writes back only changed values
 * and clears the modified flag. The title shows the running Java version and architecture.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.lib.swing.util.HAlignment;
import ch.abacus.lib.swing.util.VAlignment;
import ch.abacus.lib.swing.util.VerticalFlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

/**
 * Java Dialog Group.
 */
class Java extends SettingAbstractGroup {

  private final JCheckBox mChkShowJavaConsole;

  private final JCheckBox mChkLogJavaConsole;

  Java(final GlobalBase globalBase) {
    super(globalBase);
    // Layout
    setLayout(new VerticalFlowLayout(HAlignment.Left, VAlignment.Top, 0, GAP, true, false));

    // Java console
    mChkShowJavaConsole = createCheckbox(this.getAbaClientSettings().isShowJavaConsole());
    if (mGlobalBase.getAbaClientSettings().isReadOnly()) {
      mChkShowJavaConsole.setEnabled(false);
    }
    this.add(addInputComponent(this, NlsMap.getNlsText("JAVA_KONSOLE_ANZEIGEN"), 317, mChkShowJavaConsole));

    // LOG Java console
    mChkLogJavaConsole = createCheckbox(this.getAbaClientSettings().isLogAbacusToFile());
    if (mGlobalBase.getAbaClientSettings().isReadOnly()) {
      mChkLogJavaConsole.setEnabled(false);
    }
    this.add(addInputComponent(this, NlsMap.getNlsText("JAVA_KONSOLE_IN_DATEI_LOGGEN"), 317, mChkLogJavaConsole));

    // Cache loeschen
    final JButton btn = this.createButton(NlsMap.getNlsText("LOESCHEN"), WIDHT_BTN);
    btn.addActionListener(e -> deleteJavaCache());
    this.add(addInputComponent(this, NlsMap.getNlsText("CACHE_LOESCHEN"), btn, null));

  }

  /**
   * Always reports false, whatever the settings' read-only state; the constructor disables the
   * checkboxes itself instead.
   */
  @Override
  protected boolean chekReadOnly() {
    return false;
  }

  private void deleteJavaCache() {
    // No or closing the dialog leaves the cache alone.
    if (JOptionPane.showConfirmDialog(this, NlsMap.getNlsText("WOLLEN_SIE_DEN_CACHE_LOESCHENC"), NlsMap.getNlsText("FRAGE"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
      FileManager.deleteCache();
      DialogCenter.showInfoDialog(this, NlsMap.getNlsText("DER_CACHE_WURDE_GELOESCHT"));
    }
  }

  @Override
  public String getTitle() {
    // Fills the NLS text with the running JVM version and architecture, e.g. a version followed by
    // (amd64), then the fixed strings appended here.
    return NlsMap.getNlsText("JAVA_EINSTELLUNGEN_OPENJDK_1",
            System.getProperty("java.version") + " (" + System.getProperty("os.arch") + ") / 17.0.17 / 11.0.27");
  }

  @Override
  public void saveChanges() {
    // Each setter runs only when the checkbox differs from the stored value.
    if (this.getAbaClientSettings().isShowJavaConsole() != mChkShowJavaConsole.isSelected()) {
      this.getAbaClientSettings().setShowJavaConsole(mChkShowJavaConsole.isSelected());
    }
    if (this.getAbaClientSettings().isLogAbacusToFile() != mChkLogJavaConsole.isSelected()) {
      this.getAbaClientSettings().setLogAbacusToFile(mChkLogJavaConsole.isSelected());
    }
    mModified = false;
  }

}
