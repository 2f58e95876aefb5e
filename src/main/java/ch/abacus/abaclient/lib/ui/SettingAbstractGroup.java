/*
 * Base panel for one group of settings shown by SettingsPanel. Subclasses build their controls
 * with createCheckbox, createButton and addInputComponent, and can register themselves as
 * DocumentListener on text fields; the listeners set mModified when the user edits. SettingsPanel
 * reads isModified across all groups to decide whether to save or to ask. It then calls
 * saveChanges on each group, which copies control values into the shared AbaClientSettings and
 * resets the flag.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;
import ch.abacus.lib.swing.util.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

abstract class SettingAbstractGroup extends JPanel implements DocumentListener {
    protected static final int WIDTH_CAPTION = 320;
    protected static final int COMPONENT_HEIGHT = 24;
    protected static final int GAP = 6;
    protected static final int WIDHT_BTN = 120;
    /**
     * Set by the listeners and by setModified, and cleared only by subclasses in saveChanges. It
     * records that the user touched a control, not that a value actually differs.
     */
    protected boolean mModified = false;
    protected GlobalBase mGlobalBase;

    SettingAbstractGroup(final GlobalBase globalBase) {
        mGlobalBase = globalBase;
    }

    public boolean isModified() {
        return mModified;
    }

    public void setModified() {
        mModified = true;
    }

    protected AbaClientSettings getAbaClientSettings() {
        return mGlobalBase.getAbaClientSettings();
    }

    public abstract String getTitle();

    public abstract void saveChanges();

    protected JPanel addInputComponent(final JPanel pnl, final String caption, final JComponent component, final @Nullable String captionValue) {
        return addInputComponent(pnl, caption, WIDTH_CAPTION, component, captionValue);
    }

    protected JPanel addInputComponent(final JPanel pnl, final String caption, final int widthCaption, final JComponent component) {
        return addInputComponent(pnl, caption, widthCaption, component, null);
    }

    /**
     * Builds one row: a caption panel of width widthCaption on the west, the component on the west
     * of a content panel, and, when captionValue is given, a second 50-pixel-wide label beside it.
     * The row is added to pnl and also returned. A Swing component has only one parent, so a
     * caller that adds the result again, as the subclasses do with add(...), re-adds that same row
     * instead of creating a copy.
     */
    protected JPanel addInputComponent(final JPanel pnl, final String caption, final int widthCaption, final JComponent component, final @Nullable String captionValue) {
        final JPanel result = new JPanel(new BorderLayout(GAP, GAP));
        result.add(addLabel(caption, widthCaption, component), BorderLayout.WEST);
        final JPanel content = new JPanel(new BorderLayout(GAP, GAP));
        content.add(component, BorderLayout.WEST);
        result.add(content, BorderLayout.CENTER);
        if (captionValue != null) {
            content.add(addLabel(captionValue, 50, component), BorderLayout.CENTER);
        }
        pnl.add(result);

        return result;
    }

    protected JPanel addLabel(final String caption, final int width, final JComponent component) {
        JLabel label = new JLabel(caption);
        label.setPreferredSize(new Dimension(width, COMPONENT_HEIGHT));
        JPanel pnlLabel = new JPanel(new VerticalFlowLayout(true, false));
        pnlLabel.add(label);
        // The label panel takes the component's preferred height, so a caption stays aligned with
        // a taller component. setLabelFor links the label to the component for accessibility and
        // mnemonics.
        pnlLabel.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
        label.setLabelFor(component);
        return pnlLabel;
    }

    /**
     * Hook for subclasses: returning false keeps checkboxes and buttons enabled even when the
     * settings are read-only.
     */
    protected boolean chekReadOnly() {
        return true;
    }

    protected JCheckBox createCheckbox(final boolean selected) {
        final JCheckBox checkBox = new JCheckBox();
        checkBox.setSelected(selected);
        if (chekReadOnly() && mGlobalBase.getAbaClientSettings().isReadOnly()) {
            checkBox.setEnabled(false);
        } else {
            // Any model change this listener reports, including rollover or press, marks the group
            // modified, not only a change of selection. Read-only checkboxes get no listener, so
            // they never mark the group.
            checkBox.addChangeListener(e -> mModified = true);
        }
        return checkBox;
    }

    protected JButton createButton(final String text) {
        return createButton(text, 0);
    }

    protected JButton createButton(final String text, final int width) {
        final JButton btn = new JButton(text);
        // A width of 0 keeps the button's natural width from its text. Either way, the height is
        // fixed to COMPONENT_HEIGHT.
        if (width != 0) {
            btn.setPreferredSize(new Dimension(width, COMPONENT_HEIGHT));
        } else {
            btn.setPreferredSize(new Dimension(btn.getPreferredSize().width, COMPONENT_HEIGHT));
        }
        if (chekReadOnly() && mGlobalBase.getAbaClientSettings().isReadOnly()) {
            btn.setEnabled(false);
        }
        return btn;
    }

    public static void setEntryEnabled(final JTextField entry, final boolean enabled) {
        final Color color;
        if (enabled) {
            color = Color.WHITE;
        } else {
            color = new Color(0xf5f5f7);
        }

        entry.setEnabled(enabled);
        entry.setBackground(color);
    }

    @Override
    public void insertUpdate(@SuppressWarnings("UnusedParameters") final DocumentEvent e) {
        mModified = true;
    }

    @Override
    public void removeUpdate(@SuppressWarnings({"unused", "UnusedParameters"}) final DocumentEvent e) {
        mModified = true;
    }

    @Override
    public void changedUpdate(@SuppressWarnings({"unused", "UnusedParameters"}) final DocumentEvent e) {
        mModified = true;
    }
}
