/*
 * Adds a settings group with one caption and a "create" button. Pressing the button opens the
 * modal DlgAbaLink dialog, which asks for server, port and start parameter and then writes the
 * link file. The group keeps no editable state of its own, so there is nothing for saveChanges to
 * store.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.lib.swing.util.HAlignment;
import ch.abacus.lib.swing.util.VAlignment;
import ch.abacus.lib.swing.util.VerticalFlowLayout;

/**
 * Einstellungsgruppe zum Erstellen einer AbaLink-Datei
 */
class AbaLink extends SettingAbstractGroup
{
  AbaLink(final GlobalBase globalBase)
  {
    super(globalBase);
    setLayout(new VerticalFlowLayout(HAlignment.Left, VAlignment.Top, 0, GAP, true, false));
    // Button Erstellen
    final var btnCreateAbaclientFile = createButton(NlsMap.getNlsText("ERSTELLEN"), WIDHT_BTN);
    // The dialog is modal, so setVisible blocks until the user saves or cancels.
    btnCreateAbaclientFile.addActionListener(e -> createAbaLinkFile());

    add(addInputComponent(this, NlsMap.getNlsText("ABALINK_DATEI_ERSTELLEN_FUER_DIREKTAUFRUF"), WIDTH_CAPTION,
                          btnCreateAbaclientFile));
  }

  private void createAbaLinkFile()
  {
    final var dlgAbaLink = new DlgAbaLink(this);
    dlgAbaLink.setVisible(true);
  }

  @Override
  public String getTitle()
  {
    return NlsMap.getNlsText("ABALINK_DATEI");
  }

  @Override
  public void saveChanges()
  {
    // nothing to be done
  }
}
