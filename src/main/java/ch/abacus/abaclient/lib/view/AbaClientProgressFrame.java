package ch.abacus.abaclient.lib.view;

import ch.abacus.abaclient.lib.ViewHelper;

import java.awt.Dialog;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class AbaClientProgressFrame extends JFrame {
	private final AbaClientProgressView mAbaClientProgressView = new AbaClientProgressView();

	public AbaClientProgressFrame() {
		setContentPane(mAbaClientProgressView);

		// Closing this frame ends the whole application, not just the window.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		// Matches the size of ProgressScreen; the frame is undecorated, so this is the whole window.
		setMinimumSize(new Dimension(ProgressScreen.WIDTH_LOADING_SCREEN, ProgressScreen.HEIGTH_LOADING_SCREEN));
		setPreferredSize(new Dimension(ProgressScreen.WIDTH_LOADING_SCREEN, ProgressScreen.HEIGTH_LOADING_SCREEN));
		setLocationRelativeTo(null);
		setUndecorated(true);

		ViewHelper.setIconToFrame(this);

		setFocusable(true);
		// Keeps the frame usable while an application-modal dialog is open.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		requestFocusInWindow();

		pack();
		setVisible(true);

		// Briefly bring the frame on top so it gets in front of other windows
		SwingUtilities.invokeLater(() -> {
			this.setAlwaysOnTop(true);
			this.toFront();
			this.requestFocus();
			this.setAlwaysOnTop(false);
		});

		this.requestFocus();
		this.repaint();
	}

	public void setToolTip(String toolTip) {
		mAbaClientProgressView.setToolTipText(toolTip);
	}
}
