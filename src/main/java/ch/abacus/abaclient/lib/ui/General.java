/*
 * Builds the general settings page: two whole-day fields for how long log files and JAR cache
 * files are kept, and a checkbox for deleting the AbaLink file. Only in the manager dialog outside
 * USB mode, it also adds a read-only path field with a button that picks the manager's JSON
 * settings file. The constructor loads each control from the client settings and registers this
 * group as document listener on the editable day fields. A path picked with the button is tracked
 * by a local flag instead. saveChanges writes back only values that differ from the stored
 * settings and then clears both modified flags.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.lib.swing.util.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.NumberFormatter;

/**
 * General Dialog Group.
 */
class General extends SettingAbstractGroup {

  private final JFormattedTextField mEntDaysToKeepLogFiles;

  private final JFormattedTextField mEntDaysToKeepJarFiles;

  private final JCheckBox mDeleteFileAbaLink;

  /**
   * Stays null unless the manager row is built, which is why saveChanges checks for null before
   * reading it.
   */
  private JTextField mManagerSetting;

  /**
   * No document listener is attached to the path field, so a picked file is recorded here and ORed
   * into isModified.
   */
  private boolean mManagerSettingModified;

  General(final GlobalBase globalBase, final boolean isManagerDialog) {
    super(globalBase);

    // Layout
    final VerticalFlowLayout verticalFlowLayout = new VerticalFlowLayout();
    verticalFlowLayout.setVgap(GAP);
    this.setLayout(verticalFlowLayout);

    // Logfiles
    mEntDaysToKeepLogFiles = createDayEntry(1, 100);
    mEntDaysToKeepLogFiles.setValue(this.getAbaClientSettings().getDaysToKeepLogFiles());

    // In read-only settings the field is disabled and gets no listener, so edits to it cannot mark
    // the group modified.
    if (mGlobalBase.getAbaClientSettings().isReadOnly()) {
      setEntryEnabled(mEntDaysToKeepLogFiles, false);
    } else {
      mEntDaysToKeepLogFiles.getDocument().addDocumentListener(this);
    }

    this.add(
        addInputComponent(this, NlsMap.getNlsText("LOGFILES_LOESCHEN_NACH"), mEntDaysToKeepLogFiles,
                NlsMap.getNlsText("TAGEN")));

    // JAR-Cache
    mEntDaysToKeepJarFiles = createDayEntry(0, 365);
    mEntDaysToKeepJarFiles.setValue(this.getAbaClientSettings().getDaysToKeepJarFiles());
    mEntDaysToKeepJarFiles.setToolTipText(NlsMap.getNlsText("BEI_0_TAGEN_WIRD_DER_JAR_CACHE_NIE_GELOESCHT"));

    if (mGlobalBase.getAbaClientSettings().isReadOnly()) {
      setEntryEnabled(mEntDaysToKeepJarFiles, false);
    } else {
      mEntDaysToKeepJarFiles.getDocument().addDocumentListener(this);
    }

    this.add(
        addInputComponent(this, NlsMap.getNlsText("JAR_CACHE_LOESCHEN_NACH"), mEntDaysToKeepJarFiles,
                NlsMap.getNlsText("TAGEN")));

    // Delete file with AbaLink
    mDeleteFileAbaLink = createCheckbox(!this.getAbaClientSettings().isDontDeleteFileAbaLink());
    mDeleteFileAbaLink.setToolTipText(NlsMap
            .getNlsText("IST_DIESE_EINSTELLUNG_NICHT_AKTIV_BLEIBT_DIE_BEIM_VERBINDUNGSAUF"));
    this.add(addInputComponent(this, NlsMap.getNlsText("ABACUS_ABALINK_DATEI_LOESCHEN"), 317, mDeleteFileAbaLink));

    // ABACLIENT_MANAGER_VERKNUEPFUNGEN
    if (isManagerDialog && !FileManager.isUSBMode()) {
      // Textfield
      {
        mManagerSetting = new JTextField();
        mManagerSetting.setPreferredSize(new Dimension(50, COMPONENT_HEIGHT));
        // Shows the manager file that FileManager resolves from the current client settings.
        mManagerSetting.setText(FileManager.getAbaClientManagerSettingsFile(this.getAbaClientSettings()).getAbsolutePath());
        setEntryEnabled(mManagerSetting, false);
      }

      // Button
      final JButton btn = this.createButton("...", 24);
      btn.addActionListener(e -> chooseConfigDir());

      // Panel
      final BorderLayout layout = new BorderLayout();
      layout.setHgap(GAP);
      final JPanel configDir = new JPanel(layout);
      configDir.add(addLabel(NlsMap.getNlsText("ABACLIENT_MANAGER_VERKNUEPFUNGEN"), WIDTH_CAPTION, mManagerSetting), BorderLayout.WEST);
      configDir.add(mManagerSetting, BorderLayout.CENTER);
      configDir.add(btn, BorderLayout.EAST);

      // Add to main
      this.add(configDir);
    }
  }

  /**
   * Builds a right-aligned Integer field bounded to minimum..maximum with grouping off. Because
   * invalid input is refused and every valid edit commits, getValue always holds an in-range
   * Integer. For example, with createDayEntry(1, 100), typing a 0 after 25 is rejected, since 250
   * exceeds 100.
   */
  private JFormattedTextField createDayEntry(final int minimum, final int maximum) {
    final NumberFormat format = NumberFormat.getInstance();
    format.setGroupingUsed(false);
    final NumberFormatter formatter = new NumberFormatter(format);
    formatter.setValueClass(Integer.class);
    formatter.setMinimum(minimum);
    formatter.setMaximum(maximum);
    formatter.setAllowsInvalid(false);
    formatter.setCommitsOnValidEdit(true);
    final JFormattedTextField entry = new JFormattedTextField(formatter);
    entry.setHorizontalAlignment(SwingConstants.RIGHT);
    entry.setPreferredSize(new Dimension(35, COMPONENT_HEIGHT));
    return entry;
  }

  /**
   * Opens the JSON chooser at the current path and accepts only an existing file named exactly
   * abaclientmanager.json; any other choice is ignored without a message. Nothing is stored until
   * saveChanges runs.
   */
  private void chooseConfigDir() {
    final JFileChooser fileChooser = ImportExportSettingsBase.createJSONFileChooser(mManagerSetting.getText());
    if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      final File file = fileChooser.getSelectedFile();
      if (file != null && file.exists() && file.getName().equals("abaclientmanager.json")) {
        mManagerSetting.setText(file.getAbsolutePath());
        mManagerSettingModified = true;
        DialogCenter.showInfoDialog(this, NlsMap.getNlsText("BITTE_STARTEN_SIE_DEN_ABACLIENTMANAGER_NEU"));
      }
    }
  }

  @Override
  public String getTitle() {
    return NlsMap.getNlsText("ALLGEMEIN");
  }

  @Override
  public boolean isModified() {
    return (mManagerSettingModified || super.isModified());
  }

  @Override
  public void saveChanges() {
    // Each day value is written only when it differs from the stored one; the cast relies on the
    // formatter's Integer value class.
    int days = (int) mEntDaysToKeepLogFiles.getValue();
    if (this.getAbaClientSettings().getDaysToKeepLogFiles() != days) {
      this.getAbaClientSettings().setDaysToKeepLogFiles(days);
    }

    days = (int) mEntDaysToKeepJarFiles.getValue();
    if (this.getAbaClientSettings().getDaysToKeepJarFiles() != days) {
      this.getAbaClientSettings().setDaysToKeepJarFiles(days);
    }

    // Inverting restores the stored sense: a checked box means delete, so dontDelete is stored as
    // false.
    final boolean dontDeleteFileAbaLink = !mDeleteFileAbaLink.isSelected();
    if (this.getAbaClientSettings().isDontDeleteFileAbaLink() != dontDeleteFileAbaLink) {
      this.getAbaClientSettings().setDontDeleteFileAbaLink(dontDeleteFileAbaLink);
    }

    // A path equal to the default file (resolved with null settings) is stored as an empty string;
    // any other path is stored as chosen.
    if (mManagerSetting != null && mManagerSettingModified) {
      final String configDir = mManagerSetting.getText();
      if (configDir.equals(FileManager.getAbaClientManagerSettingsFile(null).getAbsolutePath())) {
        this.getAbaClientSettings().setAbaClientManagerSettings("");
      } else {
        this.getAbaClientSettings().setAbaClientManagerSettings(configDir);
      }
      mManagerSettingModified = false;
    }

    // Clears the base flag so isModified reports false until the next edit or pick.
    mModified = false;
  }

}
