package ch.abacus.abaclient.lib.view;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.annotation.Nonnull;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Collection of tools for Window and screen operations
 */
public class ViewTools {

	/**
	 * Centres on the default screen size only; on several monitors the result can fall between
	 * screens. Example: a 1920x1080 screen and a 500x154 size give the location (710, 463).
	 */
	public static void moveFrameToMiddle(@Nonnull JFrame frame, @Nonnull Dimension preferedSize) {
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		Point middle = new Point(dimension.width / 2, dimension.height / 2);
		Point newLocation = new Point(((int) (middle.x - (preferedSize.getWidth() / 2))), (int) (middle.y - (preferedSize.getHeight() / 2)));

		frame.setLocation(newLocation);
	}

	/**
	 * Uses the content pane's preferred size, so window decorations are not included in the
	 * centring.
	 */
	public static void moveDialogToMiddle(@Nonnull JDialog dialog) {
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		Point middle = new Point(dimension.width / 2, dimension.height / 2);
		Point newLocation = new Point(((int) (middle.x - (dialog.getContentPane().getPreferredSize().getWidth() / 2))), (int) (middle.y - (dialog.getContentPane().getPreferredSize().getHeight() / 2)));

		dialog.setLocation(newLocation);
	}

	/**
	 * tests if a rectangle is entirely visible. This implementation is not perfect, rectangle that stands are 2 screens
	 * will be considered as correct locations.
	 */
	public static boolean rectIsVisible(Rectangle testRectangle) {

		// One flag per corner, in the same order as testPoints.
		boolean[] edgeFound = new boolean[4];

		Point[] testPoints = {
				new Point(testRectangle.x, testRectangle.y),
				new Point(testRectangle.x, (int) (testRectangle.y + testRectangle.getHeight() - 1)),
				new Point((int) (testRectangle.x + testRectangle.getWidth() - 1), testRectangle.y),
				new Point((int) (testRectangle.x + testRectangle.getWidth() - 1), (int) (testRectangle.y + testRectangle.getHeight() - 1))
		};

		// A corner counts as visible if any screen contains it. Corners spread over different
		// screens still pass, while a corner in a gap between screens fails.
		for (int i = 0; i < testPoints.length; i++) {
			Point testPoint = testPoints[i];
			GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] graphicsDevices = graphicsEnvironment.getScreenDevices();
			for (GraphicsDevice graphicsDevice : graphicsDevices) {
				GraphicsConfiguration gc = graphicsDevice.getDefaultConfiguration();
				Rectangle bounds = gc.getBounds();
				// Rectangle.contains excludes the right and bottom edges; the far corners are the
				// last pixels inside the rectangle, so a rectangle ending on a screen border counts.
				if (bounds.contains(testPoint))
					edgeFound[i] = true;
			}
		}

		// Visible only if all four corners were found on some screen.
		boolean retBoolean = true;
		for (boolean b : edgeFound) {
			retBoolean &= b;
		}

		return retBoolean;
	}
}
