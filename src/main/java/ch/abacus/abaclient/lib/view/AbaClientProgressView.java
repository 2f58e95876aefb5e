/*
 * Wraps one ProgressScreen in an opaque white panel with a one-pixel line border in the theme text
 * colour, filled through BorderLayout's centre.
 */
package ch.abacus.abaclient.lib.view;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

class AbaClientProgressView extends JPanel {
	AbaClientProgressView() {

		this.setOpaque(true);
		this.setBackground(Color.white);
		this.setBorder(BorderFactory.createLineBorder(ThemeManager.TEXT_COLOR));

		this.setLayout(new BorderLayout());
		this.add(new ProgressScreen(), BorderLayout.CENTER);
	}
}
