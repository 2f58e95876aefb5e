/*
 * Provides the update group: checkboxes for automatic update search and for the beta channel, and
 * a button that runs the update search supplied by the caller. Checkbox values are copied into
 * AbaClientSettings only when SettingsPanel calls saveChanges. That call writes each value that
 * differs and clears the modified flag.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.ViewHelper;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.java.StringUtil;
import ch.abacus.lib.swing.util.HAlignment;
import ch.abacus.lib.swing.util.VAlignment;
import ch.abacus.lib.swing.util.VerticalFlowLayout;

import java.awt.Desktop;
import java.awt.Font;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Update settings
 */
class Update extends SettingAbstractGroup {
    private final JCheckBox mChkAutoUpdate;
    private final JCheckBox mChkBetaChannel;
    /**
     * Supplied by the creator of SettingsPanel. This group only runs it and does not depend on how
     * the search works.
     */
    private final Runnable mSearchForUpdate;

    Update(final GlobalBase globalBase, final Runnable searchForUpdateRunnable) {
        super(globalBase);
        mSearchForUpdate = searchForUpdateRunnable;
        setLayout(new VerticalFlowLayout(HAlignment.Left, VAlignment.Top, 0, GAP, true, false));

        mChkAutoUpdate = createCheckbox(getAbaClientSettings().isAutoUpdate());
        add(addInputComponent(this, NlsMap.getNlsText("AUTOMATISCH_NACH_UPDATES_SUCHEN"), 317, mChkAutoUpdate));

        mChkBetaChannel = createCheckbox(getAbaClientSettings().isBetaChannel());
        // Selecting the beta channel first shows a notice; deselecting skips it. Like the other
        // values, the setting is written only by saveChanges.
        mChkBetaChannel.addActionListener(e -> {
            // An ActionListener fires on user clicks but not on setSelected, so loading the
            // initial value from the settings does not show the notice.
            if (mChkBetaChannel.isSelected()) {
                final JLabel label = new JLabel();
                final Font font = label.getFont();
                // The HTML body copies the font family, weight and point size of a default JLabel,
                // so the notice looks like ordinary dialog text. Line breaks in the localized text
                // become <br> because HTML ignores newlines.
                final String style = "font-family:" + font.getFamily() + ";font-weight:" + (font.isBold() ? "bold" : "normal") + ";font-size:" + font.getSize() + "pt;";
                final JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">"
                        + StringUtil.replace(NlsMap.getNlsText("DIE_UPDATES_DIE_SIE_IM_RAHMEN_DES_BETAPROGRAMMS_ERHALTEN_SIND_VO", "<a href=\"helpdesk@vendor.example\">helpdesk@vendor.example</a>"), "\n", "<br>")
                        + "</body></html>");
                // Only ACTIVATED events, meaning clicks, open a new mail in the default mail
                // client. Any failure, such as a platform without desktop support, is logged and
                // the dialog stays open.
                ep.addHyperlinkListener(e1 -> {
                    if (e1.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                        try {
                            Desktop.getDesktop().mail(new URI("mailto:helpdesk@vendor.example"));
                        } catch (Exception e2) {
                            Logger.getLogger(Update.class.getSimpleName()).log(Level.SEVERE, "Error creating a temporary file.", e2);
                        }
                    }
                });
                ep.setEditable(false);
                // Made non-editable and given the label's background, the pane reads as a plain
                // message inside the option dialog.
                ep.setBackground(label.getBackground());
                JOptionPane.showMessageDialog(
                        mChkBetaChannel,
                        ep,
                        NlsMap.getNlsText("INFORMATION"),
                        JOptionPane.INFORMATION_MESSAGE,
                        new ImageIcon(ViewHelper.getIcon()));
            }
        });
        add(addInputComponent(this, "Beta Channel", 317, mChkBetaChannel));

        // createButton disables this button in read-only mode, so no update search can be started
        // from there.
        final JButton btn = createButton(NlsMap.getNlsText("NACH_UPDATES_SUCHEN"));
        btn.addActionListener(e -> searchForUpdate());
        add(addInputComponent(this, NlsMap.getNlsText("SUCHE_NACH_NEUEN_UPDATES_FUER_ABACLIENT"), WIDTH_CAPTION, btn));
    }

    private void searchForUpdate() {
        mSearchForUpdate.run();
    }

    @Override
    public String getTitle() {
        return NlsMap.getNlsText("UPDATE");
    }

    @Override
    public void saveChanges() {
        if (getAbaClientSettings().isAutoUpdate() != mChkAutoUpdate.isSelected()) {
            getAbaClientSettings().setAutoUpdate(mChkAutoUpdate.isSelected());
        }
        if (getAbaClientSettings().isBetaChannel() != mChkBetaChannel.isSelected()) {
            getAbaClientSettings().setBetaChannel(mChkBetaChannel.isSelected());
        }

        mModified = false;
    }
}
