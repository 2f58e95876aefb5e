/*
 * Provides the security group: a checkbox bound to the lock-white-list setting and a button that
 * opens DlgWhiteList. The checkbox value stays local until SettingsPanel calls saveChanges. That
 * call copies it into the client settings and clears the modified flag.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.lib.swing.util.VerticalFlowLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;

/**
 * Security settings
 */
class Security extends SettingAbstractGroup {
    private final JCheckBox mChkLockWhiteList;

    Security(final GlobalBase globalBase) {
        super(globalBase);

        final VerticalFlowLayout verticalFlowLayout = new VerticalFlowLayout();
        verticalFlowLayout.setVgap(GAP);
        setLayout(verticalFlowLayout);

        mChkLockWhiteList = createCheckbox(getAbaClientSettings().isLockWhiteList());
        final JButton editWhiteListBtn = createButton(NlsMap.getNlsText("LISTE_BEARBEITEN"));
        editWhiteListBtn.addActionListener(e -> editWhiteList());
        // createButton has already disabled the button in read-only mode; here it is relabelled
        // and enabled again so the list can still be opened for viewing.
        if (mGlobalBase.getAbaClientSettings().isReadOnly()) {
            editWhiteListBtn.setText(NlsMap.getNlsText("LISTE_ANZEIGEN"));
            editWhiteListBtn.setEnabled(true);
        }

        add(addInputComponent(this, NlsMap.getNlsText("UNBEKANNTE_ABACUS_INSTALLATIONEN_SPERREN"), 317, mChkLockWhiteList));
        add(addInputComponent(this, NlsMap.getNlsText("LISTE_BEKANNTER_ABACUS_INSTALLATIONEN"), 317, editWhiteListBtn));
    }

    @Override
    public String getTitle() {
        return NlsMap.getNlsText("SICHERHEITSEINSTELLUNGEN");
    }

    @Override
    public void saveChanges() {
        final boolean lockWhiteList = mChkLockWhiteList.isSelected();
        // Writes only on a real change. The flag is cleared either way, because the checkbox
        // listener may have set it without the value differing.
        if (getAbaClientSettings().isLockWhiteList() != lockWhiteList) {
            getAbaClientSettings().setLockWhiteList(lockWhiteList);
        }

        mModified = false;
    }

    private void editWhiteList() {
        final DlgWhiteList dlgWhiteList = new DlgWhiteList(this, getAbaClientSettings());
        dlgWhiteList.setVisible(true);
    }
}
