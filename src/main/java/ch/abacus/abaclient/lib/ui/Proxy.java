/*
 * Supplies the proxy group of the settings panel: a single button that opens DlgProxy on the
 * shared client settings. Nothing in this class sets mModified, so on its own this group never
 * makes the panel ask to save, and saveChanges has nothing to copy back.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.lib.swing.util.HAlignment;
import ch.abacus.lib.swing.util.VAlignment;
import ch.abacus.lib.swing.util.VerticalFlowLayout;

import javax.swing.JButton;

/**
 * Proxy settings
 */
class Proxy extends SettingAbstractGroup {
    Proxy(final GlobalBase globalBase) {
        super(globalBase);

        setLayout(new VerticalFlowLayout(HAlignment.Left, VAlignment.Top, 0, GAP, false, false));
        final JButton editButton = createButton(NlsMap.getNlsText("VERBINDUNGSEINSTELLUNGEN_PROXY_BEARBEITEN"));
        editButton.addActionListener(e -> editSettings());
        add(editButton);
    }

    private void editSettings() {
        final DlgProxy dlgProxy = new DlgProxy(this, getAbaClientSettings());
        dlgProxy.setVisible(true);
    }

    @Override
    public String getTitle() {
        return NlsMap.getNlsText("VERBINDUNGSEINSTELLUNGEN_PROXY");
    }

    @Override
    public void saveChanges() {
    }
}
