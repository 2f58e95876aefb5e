/*
 * Shows information, error and exception dialogs from any thread by queuing each one onto the
 * Swing event dispatch thread with invokeLater, so every method returns before the dialog appears.
 * Titles come from the localized text lookup. The exception variants either open the client's
 * error dialog, which can end the application when closed, or show a plain error message and then
 * exit with status 1.
 */
package ch.abacus.abaclient.lib;

import ch.abacus.abaclient.lib.nls.NlsMap;

import java.awt.Component;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class DialogCenter {

    public static void showInfoDialog(Component parentComponent, @Nonnull String message) {

        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parentComponent, message, NlsMap.getNlsText("INFORMATION"), JOptionPane.INFORMATION_MESSAGE));
    }

    public static void showErrorDialog(Component parentComponent, @Nonnull String message) {

        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parentComponent, message, NlsMap.getNlsText("FEHLER"), JOptionPane.ERROR_MESSAGE));

    }

    public static void showExceptionDialog(@Nonnull Exception e, @Nullable String message, boolean systemExit) {

        SwingUtilities.invokeLater(() -> {

            AbaClientErrorDialog dialog = new AbaClientErrorDialog(message, e);
            dialog.setSystemExitOnClose(systemExit);
            dialog.setVisible(true);
        });
    }

    /**
     * Defaults to ending the application when the dialog is closed.
     */
    public static void showExceptionDialog(@Nonnull Exception e, @Nullable String message) {

        showExceptionDialog(e, message, true);
    }

    /**
     * Shows an error message and exits the application afterwards.
     */
    public static void showExceptionDialog(@Nonnull String errorMessage) {

        SwingUtilities.invokeLater(() -> {

            JOptionPane.showMessageDialog(null, errorMessage, NlsMap.getNlsText("FEHLER"), JOptionPane.ERROR_MESSAGE);
            // Runs only after the modal message dialog is dismissed, because showMessageDialog
            // blocks until then.
            System.exit(1);

        });
        
    }
}
