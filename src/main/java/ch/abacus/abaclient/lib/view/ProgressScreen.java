package ch.abacus.abaclient.lib.view;

import ch.abacus.abaclient.lib.nls.NlsMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Der ProgressScreen ist das Bild, das beim Start von AbaMenue angezeigt wird.
 */
@SuppressWarnings("serial")
public class ProgressScreen extends JComponent {
	/**
	 * Also read by AbaClientProgressFrame to size its undecorated window to match this component.
	 */
	public static final int WIDTH_LOADING_SCREEN = 500;
	public static final int HEIGTH_LOADING_SCREEN = 154;
	/**
	 * Next value for the bar; it is written and incremented only on the Swing event thread by the
	 * timer.
	 */
	private int mValue;

	public ProgressScreen() {
		//@formatter:off
		final JProgressBar progressBar = new JProgressBar();
		progressBar.setMaximum(0);
		progressBar.setMaximum(300);
		// Advances one step every 100 ms regardless of real work, so the bar fills in about 30
		// seconds and then stays full. The timer stops once the bar is full.
		final Timer t = new Timer(100, e -> {
			// The value is set before the increment, so the bar reaches exactly 300 and the timer
			// stops once mValue becomes 301.
			progressBar.setValue(mValue);
			mValue++;
			if (mValue > progressBar.getMaximum())
				((Timer) e.getSource()).stop();
		});
		t.start();
		//@formatter:on
		progressBar.setBackground(new Color(160, 10, 45));
		progressBar.setForeground(Color.white);
		progressBar.setBorderPainted(false);
		setLayout(new BorderLayout());
		// If the resource cannot be read, the exception is swallowed; no panel is added and no
		// size is set, but the timer keeps running.
		BufferedImage image;
		try {

			image = ImageIO.read(ProgressScreen.class.getResourceAsStream("/ch/abacus/abaclient/picture/progress.png"));
			final Dimension size = new Dimension(ProgressScreen.WIDTH_LOADING_SCREEN, ProgressScreen.HEIGTH_LOADING_SCREEN);
			setPreferredSize(size);
			setMinimumSize(size);

			// 440 pixels wide in a 500-pixel-wide screen.
			final Dimension progressSize = new Dimension(440, 10);
			progressBar.setPreferredSize(progressSize);
			progressBar.setMinimumSize(progressSize);
			progressBar.setMaximumSize(progressSize);

			final ProgressPanel progressPanel = new ProgressPanel(image);
			progressPanel.setLayout(new GridBagLayout());
			// With zero weights, GridBagLayout centres the grid in the panel, so the bar sits
			// roughly in the middle, shifted down by the 10-pixel top inset.
			progressPanel.add(progressBar, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));

			add(progressPanel, BorderLayout.CENTER);
		} catch (final Exception e) {
		}
	}

	private final static class ProgressPanel extends JPanel {
		private final BufferedImage mBackgroundImage;
		private final String mCopyright;

		ProgressPanel(final BufferedImage image) {
			mBackgroundImage = image;
			// Formats the year once at construction, so painting does not redo the calendar
			// lookup.
			mCopyright = String.format("%s \u00a9 Example Vendor Ltd", Calendar.getInstance().get(Calendar.YEAR));
		}

		@Override
		public void paint(final Graphics g) {
			super.paint(g);

			final Graphics2D g2d = (Graphics2D) g;

			// The image is a fully loaded BufferedImage, so no ImageObserver is needed.
			g2d.drawImage(mBackgroundImage, 0, 0, mBackgroundImage.getWidth(), mBackgroundImage.getHeight(), null);
			int x = 25;
			final int y = 124;

			g2d.setColor(Color.white);

			g2d.drawString(NlsMap.getNlsText("ABAMENUE_WIRD_GESTARTET"), x, y);

			x = 300;

			g2d.drawString(mCopyright, x, y);
		}
	}

	/**
	 * Standalone preview that shows the screen in a plain decorated frame.
	 */
	public static void main(final String[] args) {
		final ProgressScreen progress = new ProgressScreen();
		final JFrame frame = new JFrame();
		frame.setContentPane(progress);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setSize(500, 189);
		frame.setVisible(true);
	}
}
