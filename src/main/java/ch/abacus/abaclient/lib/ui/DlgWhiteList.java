/*
 * Modal dialog for viewing and editing the list of known installation URLs kept in the client
 * settings. The table model is loaded from the settings once, and add, remove and remove-all
 * change only that model. Nothing reaches the settings until Save copies the model's data back and
 * marks the owner modified. Read-only settings hide the editing buttons, and a locked list hides
 * Save, leaving only Cancel and Esc, which discard the edits.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.ViewHelper;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;
import ch.abacus.java.New;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

class DlgWhiteList extends JDialog {

	private final Security mOwner;
	private final AbaClientSettings mAbaClientSettings;
	private WhiteListTableModel mTableModel;
	private JTable mTable;

	DlgWhiteList(final Security owner, final AbaClientSettings abaClientSettings) {
		mOwner = owner;

		// Changes a process-wide UIManager default, not just this table's colour; it is set before
		// the JTable is created so the table can pick it up.
		UIManager.getDefaults().put("Table.alternateRowColor", new Color(0xf9f9fa));

		mAbaClientSettings = abaClientSettings;

		setTitle(NlsMap.getNlsText("LISTE_BEKANNTER_ABACUS_INSTALLATIONEN"));
		ViewHelper.setIconToDialog(this);
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setMinimumSize(new Dimension(450, 450));
		setResizable(true);
		setLocationRelativeTo(mOwner);

		// register Esc key
		getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		init();
	}

	private void init() {
		JPanel tablePanel = new JPanel(new BorderLayout());
		add(tablePanel, BorderLayout.CENTER);

		mTableModel = new WhiteListTableModel();
		mTableModel.setData(mAbaClientSettings.getWhiteList());
		mTable = new JTable(mTableModel);
		mTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		// Only one row at a time can be selected, and doDelete relies on this by reading a single
		// selected row.
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.setColumnSelectionAllowed(false);
		mTable.setRowSelectionAllowed(true);
		mTable.setBorder(null);
		mTable.setGridColor(new Color(0xd0d1d3));
		mTable.setSelectionForeground(new Color(0x000000));
		mTable.setRowHeight(22);
		tablePanel.add(new JScrollPane(mTable), BorderLayout.CENTER);

		if (!mAbaClientSettings.isReadOnly()) {
			JPanel gridFooterLeft = new JPanel(new FlowLayout(FlowLayout.LEFT));
			JButton btn = createButtonSmal(NlsMap.getNlsText("HINZUFUEGEN"));
			btn.addActionListener(e -> doAdd());
			gridFooterLeft.add(btn);
			btn = createButtonSmal(NlsMap.getNlsText("ENTFERNEN"));
			btn.addActionListener(e -> doDelete());
			gridFooterLeft.add(btn);
			btn = createButtonSmal(NlsMap.getNlsText("ALLE_EINTRAEGE_ENTFERNEN"));
			btn.addActionListener(e -> doDeleteAll());
			gridFooterLeft.add(btn);
			tablePanel.add(gridFooterLeft, BorderLayout.SOUTH);
		}

		JPanel gridFooter = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(gridFooter, BorderLayout.SOUTH);

		// A locked list can still be viewed and edited in the table, but without a Save button the
		// edits cannot be stored.
		if (!mAbaClientSettings.isLockWhiteList()) {
			JButton btn = createButton(NlsMap.getNlsText("SPEICHERN"));
			btn.addActionListener(e -> doSave());
			gridFooter.add(btn);
		}

		JButton btn = createButton(NlsMap.getNlsText("ABBRECHEN"));
		btn.addActionListener(e -> dispose());
		gridFooter.add(btn);

		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
	}

	private JButton createButtonSmal(final String text) {
		JButton btn = new JButton(text);
		btn.setRolloverEnabled(true);
		btn.setOpaque(false);
		return btn;
	}

	private JButton createButton(final String text) {
		JButton btn = new JButton(text);
		btn.setPreferredSize(new Dimension(120, 24));
		return btn;
	}

	private void doAdd() {
		final String url = JOptionPane.showInputDialog(this, "Url",
				NlsMap.getNlsText("ABACUS_INSTALLATION_HINZUFUEGEN"),
				JOptionPane.INFORMATION_MESSAGE);
		// dialog cancelled
		if (url == null) {
			return;
		}
		if (!url.startsWith("https://") && !url.startsWith("http://")) {
			showError(NlsMap.getNlsText("UNGUELTIGES_URL_FORMAT_1", url));
			return;
		}
		final int row = mTableModel.addRecord(url);
		mTable.getSelectionModel().setSelectionInterval(row, row);
		mTable.scrollRectToVisible(mTable.getCellRect(row, 0, true));
	}

	/**
	 * getSelectedRow returns -1 when nothing is selected, which shows the error instead of
	 * deleting. The selected URL is named in the confirmation, and the row is removed only on Yes.
	 */
	private void doDelete() {
		int row = mTable.getSelectedRow();
		if (row < 0 || row > mTableModel.getRowCount()) {
			showError(NlsMap.getNlsText("BITTE_SELEKTIEREN_SIE_EINE_INSTALLATION_ZUM_ENTFERNEN"));
			return;
		}
		String url = mTableModel.getValueAt(row, 0);
		int dlgResult = showQuestion(NlsMap.getNlsText("WOLLEN_SIE_DIE_INSTALLATION_1_WIRKLICH_ENTFERNENC", url));
		if (dlgResult == JOptionPane.YES_OPTION) {
			mTableModel.deleteRecord(row);
		}
	}

	/**
	 * Replaces the model's data with an empty list after confirmation; the settings keep the old
	 * list until Save.
	 */
	private void doDeleteAll() {
		int dlgResult = showQuestion(NlsMap.getNlsText("WOLLEN_SIE_WRIRKLICH_ALLE_INSTALLATIONEN_ENTFERNENC"));
		if (dlgResult == JOptionPane.YES_OPTION) {
			mTableModel.setData(New.list());
		}
	}

	/**
	 * Returns the JOptionPane result; closing the question window gives a value other than
	 * YES_OPTION, which the callers treat as no.
	 */
	protected int showQuestion(final String question) {
		return JOptionPane.showConfirmDialog(this, question, NlsMap.getNlsText("FRAGE"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
	}

	protected void showError(final String error) {
		JOptionPane.showMessageDialog(this, error, NlsMap.getNlsText("FEHLER"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Copies the model's current list into the settings, then calls setModified so the owner
	 * registers the change.
	 */
	private void doSave() {
		mAbaClientSettings.setWhiteList(mTableModel.getData());
		mOwner.setModified();
		setVisible(false);
	}

}
