/*
 * Modal dialog that shows a new version's release notes and writes the user's choice into an
 * AtomicInteger it shares with the caller. The constructor presets the result to NO_OPTION, so
 * leaving by ESC, by the window's close box or by the close button counts as no. Only the install
 * button sets YES_OPTION, after an info message. Since the dialog is modal, the caller's
 * setVisible(true) returns only after dispose, and the caller then reads the result.
 */
package ch.abacus.abaclient.lib.update;

import ch.abacus.abaclient.lib.ViewHelper;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.lib.swing.util.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

class DlgReleaseNotes extends JDialog {

	private final AtomicInteger mDownloadUpdateQuestionResult;

	DlgReleaseNotes(Component owner, UpdateInfo updateInfo, AtomicInteger downloadUpdateQuestionResult) {
		setTitle(NlsMap.getNlsText("NEUE_VERSION"));
		ViewHelper.setIconToDialog(this);
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setMinimumSize(new Dimension(850, 500));
		setResizable(true);
		setLocationRelativeTo(owner);

		// ESC
		getRootPane().registerKeyboardAction((event) -> dispose(), //
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), //
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Builds the content: version labels at the top, scrolling notes in the middle, buttons at
		// the bottom.
		init(updateInfo);
		mDownloadUpdateQuestionResult = downloadUpdateQuestionResult;
		// The preset stands unless the install button overwrites it.
		mDownloadUpdateQuestionResult.set(JOptionPane.NO_OPTION);

		// Queued so it runs once the dialog is showing: turning always-on-top on and then off
		// again brings the dialog in front without leaving it above other windows.
		SwingUtilities.invokeLater(() -> {
			this.setAlwaysOnTop(true);
			this.toFront();
			this.requestFocus();
			this.setAlwaysOnTop(false);
		});

	}

	private void init(UpdateInfo updateInfo) {
		VerticalFlowLayout layout = new VerticalFlowLayout();
		layout.setVgap(4);

		JPanel northPane = new JPanel(layout);
		add(northPane, BorderLayout.NORTH);
		northPane.add(new JLabel(NlsMap.getNlsText("NEUE_VERSION_VON_ABACLIENT_IST_VERFUEGBAR")));
		northPane.add(new JLabel(updateInfo.version().getText()));
		northPane.add(new JLabel(NlsMap.getNlsText("NEUERUNGEN")));

		JPanel notesPanel = new JPanel(new BorderLayout());
		add(notesPanel, BorderLayout.CENTER);

		JTextArea releases = new JTextArea();
		releases.setEditable(false);
		releases.setLineWrap(true);
		String language = Locale.getDefault().getLanguage().toLowerCase();
		// Picks the notes by the default locale's language code, falling back to the "de" entry;
		// when neither is present the text area is given null.
		releases.setText(updateInfo.getReleaseNotes().getOrDefault(language, updateInfo.getReleaseNotes().get("de")));

		notesPanel.add(new JScrollPane(releases), BorderLayout.CENTER);

		JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(footer, BorderLayout.SOUTH);

		JButton btn = createButton(NlsMap.getNlsText("NEUE_VERSION_INSTALLIEREN"), 200);
		btn.addActionListener((event) -> {
			JOptionPane.showMessageDialog(this, NlsMap.getNlsText("BITTE_HABEN_SIE_EINEN_MOMENT_GEDULD_DIE_INSTALLATION_WIRD_GESTAR"), //
					NlsMap.getNlsText("INFORMATION"), JOptionPane.INFORMATION_MESSAGE, //
					new ImageIcon(ViewHelper.getIcon()));
			// Set before dispose, so the value is in place by the time the caller's setVisible
			// returns.
			mDownloadUpdateQuestionResult.set(JOptionPane.YES_OPTION);
			dispose();
		});
		footer.add(btn);

		btn = createButton(NlsMap.getNlsText("SCHLIESSEN"), 120);
		btn.addActionListener((event) -> {
			dispose();
		});
		footer.add(btn);

		((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
	}

	/**
	 * Each button gets a fixed preferred height of 24 and the given width.
	 */
	private JButton createButton(String text, int width) {
		JButton btn = new JButton(text);
		btn.setPreferredSize(new Dimension(width, 24));
		return btn;
	}

}
