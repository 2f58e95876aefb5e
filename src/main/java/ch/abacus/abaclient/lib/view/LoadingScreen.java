/*
 * Animates a loading screen by drawing a growing left slice of one image over another. The
 * constructor loads both images from classpath resources and starts a daemon timer that fires
 * every 100 ms after a 500 ms delay. Each tick queues an update on the Swing event thread that
 * widens the slice. When the slice passes full width it restarts at zero with the two images
 * swapped, so each sweep alternates roles.
 */
package ch.abacus.abaclient.lib.view;

import ch.abacus.java.StreamUtil;

import com.idrsolutions.image.JDeli;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This JPanel shows the user that we are at work.
 * This class shows up an picture as a loading screen.
 */
public class LoadingScreen extends JPanel {
    private BufferedImage mBackgroundImage;
    private BufferedImage mForegroundImage;

    /**
     * Fraction of the foreground width drawn, between 0 and just over 1.
     */
    private double mPercentOfPicture = 0.0;
    private final double mChangeratePicture;

    private static final long TIMER_PERIODE = 100;
    private static final long TIMER_DELAY = 500;

    /**
     * Initializes the loading screen
     */
    public LoadingScreen() {
        mChangeratePicture = 0.02;

        try {
            mBackgroundImage = JDeli.read(StreamUtil.readFully(LoadingScreen.class.getResourceAsStream("/ch/abacus/abaclient/picture/loadingscreenRed.png")));
            mForegroundImage = JDeli.read(StreamUtil.readFully(LoadingScreen.class.getResourceAsStream("/ch/abacus/abaclient/picture/loadingscreenWhite.png")));

            Dimension dimension = new Dimension(mBackgroundImage.getWidth(),mBackgroundImage.getHeight());
            setPreferredSize(dimension);
            setMinimumSize(dimension);
        } catch (Exception pe) {
            // On a load failure the constructor stops here, so no timer is started and the size
            // and background color are never set.
            return;
        }
        Timer timer = new Timer(true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                updatePicture();
            }
        };
        // The timer thread is a daemon, so it never keeps the program from exiting.
        timer.scheduleAtFixedRate(timerTask, TIMER_DELAY, TIMER_PERIODE);

        setBackground(ThemeManager.BACKGROUND_COLOR_WHITE);
    }

    /**
     * Draw the loading screen
     * @param pGraphics an instance the Graphic class
     */
    @Override
    public void paint(Graphics pGraphics) {
        super.paint(pGraphics);

        Graphics2D g2d = (Graphics2D) pGraphics;

        g2d.drawImage(mBackgroundImage, 0, 0, mBackgroundImage.getWidth(), mBackgroundImage.getHeight(), null);


        if(mPercentOfPicture > 0.0) {
            // The cast truncates, so a fraction of 0.5 on a 400-pixel-wide image takes the left
            // 200 columns.
            BufferedImage subImage = mForegroundImage.getSubimage(0, 0, (int) (mForegroundImage.getWidth() * mPercentOfPicture), mForegroundImage.getHeight());
            g2d.drawImage(subImage, 0, 0, subImage.getWidth(), subImage.getHeight(), null);
        }

    }

    /**
     * Updates the displayed Image
     */
    private void updatePicture() {
        // The fraction and images change on the event thread, the same thread that paints, so
        // paint never sees a half-finished swap.
        SwingUtilities.invokeLater(() -> {
            mPercentOfPicture += mChangeratePicture;
            // With a step of 0.02 the fraction passes 1.0 after about 50 ticks, roughly five
            // seconds at the 100 ms period.
            if(mPercentOfPicture > 1.0) {
                mPercentOfPicture = 0;
                BufferedImage tmpImage = mBackgroundImage;
                mBackgroundImage = mForegroundImage;
                mForegroundImage = tmpImage;
            }
            // Asks Swing to redraw the panel with the new fraction.
            updateUI();
        });
    }

    public static void main(String[] pArgs) {
        LoadingScreen loadingScreen = new LoadingScreen();
        JFrame frame = new JFrame();
        frame.setContentPane(loadingScreen);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(loadingScreen.mBackgroundImage.getWidth(), loadingScreen.mBackgroundImage.getHeight() + 35);
        frame.setVisible(true);
    }
}
