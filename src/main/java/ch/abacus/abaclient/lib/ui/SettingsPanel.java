/*
 * Builds the settings page: a header with title, version and help button, a scrolling column of
 * setting groups, and Save and Cancel buttons. Each group is wrapped in a titled frame and kept in
 * mGroups. Saving and cancelling first ask every group whether it was modified. Saving then calls
 * saveChanges on each group before persisting the settings through GlobalBase. Closing goes
 * through the CloseSetting callback, both after a save and when the user discards changes or has
 * nothing to save.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.settings.UpdateChannel;
import ch.abacus.abaclient.lib.view.ThemeManager;
import ch.abacus.java.New;
import ch.abacus.lib.swing.util.VerticalFlowLayout;
import ch.abacus.ulc.client.UIALookAndFeelHelper;
import ch.abacus.ulc.shared.themes.ISharedThemeProperties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class SettingsPanel extends JPanel {
    private static final int GAP = 6;
    /**
     * Groups in the order they were added; saving walks them in the same order.
     */
    private final List<SettingAbstractGroup> mGroups;
    private final GlobalBase mGlobalBase;
    private final CloseSetting mCloseSetting;
    private final JPanel mPnlContent;

    public SettingsPanel(
            final GlobalBase globalBase,
            final CloseSetting closeSetting,
            final Runnable searchForUpdateRunnable,
            final boolean isManagerDialog) {

        setLayout(new BorderLayout(GAP, GAP));
        setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
        mGroups = New.list();
        // The manager variant is given a taller preferred size, 850 instead of 820 pixels.
        if (isManagerDialog) {
            setPreferredSize(new Dimension(550, 850));
        } else {
            setPreferredSize(new Dimension(550, 820));
        }
        setMinimumSize(new Dimension(500, 500));
        mGlobalBase = globalBase;
        mCloseSetting = closeSetting;

        String text;
        if (isManagerDialog) {
            text = NlsMap.getNlsText("ABACLIENT_MANAGER_EINSTELLUNGEN");
        } else {
            text = NlsMap.getNlsText("ABACLIENT_EINSTELLUNGEN");
        }
        final ISharedThemeProperties themeProperties = UIALookAndFeelHelper.currentThemeProperties();
        final ISharedThemeProperties.FontParameters pageTitleFont = themeProperties.getCatalogPageTitleFont();
        final JLabel lblHeader = new JLabel(text);
        // The title uses the dialog title font, restyled and resized to the theme's page-title
        // font at the current scaling factor.
        lblHeader.setFont(
                ThemeManager.DIALOG_TITLE_FONT.deriveFont(
                        pageTitleFont.getStyle(),
                        pageTitleFont.getSize(UIALookAndFeelHelper.getScalingFactor())));
        lblHeader.setForeground(ThemeManager.DIALOG_TITLE_COLOR);
        final JButton help = new JButton(FileManager.iconHelp());
        help.setPreferredSize(new Dimension(24, 24));
        help.setOpaque(false);
        help.setContentAreaFilled(false);
        help.setBorderPainted(false);
        help.addActionListener(e -> showHelp());
        if (isManagerDialog) {
            text = NlsMap.getNlsText("MANAGER_VERSION");
        } else {
            text = NlsMap.getNlsText("VERSION");
        }

        // Any channel other than RELEASE appears in the version label. The text becomes the
        // version caption, a space and the channel path, then ": " and the version number.
        if (mGlobalBase.getAbaClientSettings().getUpdateChannel() != UpdateChannel.RELEASE) {
            text = text + " " + mGlobalBase.getAbaClientSettings().getUpdateChannel().getPath();
        }
        final JLabel version = new JLabel(text + ": " + globalBase.getVersionsInfo().versionsNr().getText());
        final JPanel east = new JPanel(new BorderLayout());
        east.add(version, BorderLayout.WEST);
        east.add(help, BorderLayout.EAST);
        final JPanel header = new JPanel(new BorderLayout());
        header.add(lblHeader, BorderLayout.CENTER);
        header.add(east, BorderLayout.EAST);

        add(header, BorderLayout.NORTH);

        mPnlContent = new JPanel();
        final VerticalFlowLayout layout = new VerticalFlowLayout();
        layout.setVgap(GAP);
        mPnlContent.setLayout(layout);

        // The update group is left out in USB mode, so its saveChanges never runs there.
        if (!FileManager.isUSBMode()) {
            addSettingsElement(new Update(mGlobalBase, searchForUpdateRunnable));
        }
        addSettingsElement(new General(mGlobalBase, isManagerDialog));
        addSettingsElement(new Security(mGlobalBase));
        addSettingsElement(new Proxy(mGlobalBase));
        addSettingsElement(new Java(mGlobalBase));
        addSettingsElement(new AbaLink(mGlobalBase));
        // Exactly one import/export group is added, chosen by the dialog kind.
        if (isManagerDialog) {
            addSettingsElement(new ImportExportManagerSettings(mGlobalBase));
        } else {
            addSettingsElement(new ImportExportSettings(mGlobalBase));
        }

        final JScrollPane scrollPane = new JScrollPane(mPnlContent);
        scrollPane.setBorder(null);

        add(scrollPane, BorderLayout.CENTER);

        final JPanel pnlSouth = new JPanel();
        final BoxLayout boxLayout = new BoxLayout(pnlSouth, BoxLayout.X_AXIS);
        pnlSouth.setLayout(boxLayout);
        pnlSouth.add(Box.createHorizontalGlue());

        add(pnlSouth, BorderLayout.SOUTH);

        // In read-only mode no Save button exists. Cancel then simply closes, because the
        // read-only check in cancelAction skips the question.
        if (!mGlobalBase.getAbaClientSettings().isReadOnly()) {
            final JButton btnSave = new JButton(NlsMap.getNlsText("SPEICHERN"));
            btnSave.addActionListener(e -> saveAction());
            pnlSouth.add(btnSave);
            pnlSouth.add(Box.createHorizontalStrut(GAP));
        }
        final JButton btnCancel = new JButton(NlsMap.getNlsText("ABBRECHEN"));
        btnCancel.addActionListener(e -> cancelAction());
        pnlSouth.add(btnCancel);

        // Escape anywhere in the focused window acts like the Cancel button.
        registerKeyboardAction(l -> cancelAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private void showHelp() {
        DialogCenter.showInfoDialog(
                this,
                NlsMap.getNlsText("UM_ABACUS_STARTEN_ZU_KOENNEN_BENOETIGEN_SIE_EINE_ABALINK_ODER_EI"));
    }

    /**
     * Public, so groups can also be added after construction; a group added this way takes part in
     * isModified and saveAction too. The title is shown in upper case above a one-pixel line in
     * the theme's header colour. The group itself gets GAP pixels of padding on the left and
     * right.
     */
    public void addSettingsElement(@Nonnull final SettingAbstractGroup abstractGroup) {
        mGroups.add(abstractGroup);

        final ISharedThemeProperties themeProperties = UIALookAndFeelHelper.currentThemeProperties();

        final JLabel lblTitle = new JLabel(abstractGroup.getTitle().toUpperCase());
        JPanel header = new JPanel(new BorderLayout());
        header.add(lblTitle);
        header.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, 0, GAP));
        lblTitle.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, themeProperties.getGroupingHeaderLineColor()),
                BorderFactory.createEmptyBorder(0, 0, GAP - 1, 0)));
        final ISharedThemeProperties.FontParameters font = themeProperties.getGroupingHeaderFont();
        lblTitle.setFont(ThemeManager.DIALOG_TITLE_FONT.deriveFont(
                font.getStyle(), font.getSize(UIALookAndFeelHelper.getScalingFactor())));
        lblTitle.setForeground(ThemeManager.DIALOG_PART_COLOR);

        JPanel settings = new JPanel(new BorderLayout());
        settings.setBorder(BorderFactory.createLineBorder(ThemeManager.BORDER_COLOR, 1));

        settings.add(header, BorderLayout.NORTH);
        settings.add(abstractGroup, BorderLayout.CENTER);
        abstractGroup.setBorder(BorderFactory.createEmptyBorder(0, GAP, 0, GAP));
        mPnlContent.add(settings);
    }

    private void saveAction() {
        // Every group saves, not just the modified ones, so each saveChanges must be harmless when
        // nothing changed. The settings are persisted once, after all groups have written, and the
        // panel closes in both branches.
        if (!mGlobalBase.getAbaClientSettings().isReadOnly() && isModified()) {
            for (SettingAbstractGroup setting : mGroups) {
                setting.saveChanges();
            }
            mGlobalBase.saveAbaClientSettings();
            mCloseSetting.close();
        } else {
            mCloseSetting.close();
        }
    }

    private boolean isModified() {
        boolean modified = false;
        for (SettingAbstractGroup setting : mGroups) {
            // The |= operator does not short-circuit, so every group is visited; the result is
            // true if any single group reports a change.
            modified |= setting.isModified();
        }
        return modified;
    }

    /**
     * Closes the settings, asking first whether unsaved changes should be saved.
     */
    public void cancelAction() {
        // The check and the question run later on the event dispatch thread, after the current
        // event, such as the Escape key action, has been handled.
        SwingUtilities.invokeLater(() -> {
            if (!mGlobalBase.getAbaClientSettings().isReadOnly() && isModified()) {
                int result = JOptionPane.showConfirmDialog(
                        this,
                        NlsMap.getNlsText("WOLLEN_SIE_DIE_EINSTELLUNGEN_SPEICHERNC"),
                        NlsMap.getNlsText("FRAGE"),
                        JOptionPane.YES_NO_CANCEL_OPTION);
                // YES saves and closes through saveAction, and NO closes without saving. CANCEL,
                // or closing the question dialog, leaves the settings open.
                if (result == JOptionPane.YES_OPTION) {
                    saveAction();
                } else if (result == JOptionPane.NO_OPTION) {
                    mCloseSetting.close();
                }
            } else {
                mCloseSetting.close();
            }
        });
    }
}
