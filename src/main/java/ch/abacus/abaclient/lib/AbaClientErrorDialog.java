/*
 * Builds a modal error dialog with three parts: the optional message as a label on top, the
 * exception's full stack trace in a read-only scrolling text area, and a right-aligned close
 * button. Closing the dialog disposes it. A window listener then ends the JVM with status 1, but
 * only if setSystemExitOnClose(true) was called before the dialog closed.
 */
package ch.abacus.abaclient.lib;

import ch.abacus.abaclient.lib.nls.NlsMap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialog showing an error message with the details of its exception.
 */
public class AbaClientErrorDialog extends JDialog {

    /**
     * Off by default, so closing only disposes the dialog; it is read only when the window-closed
     * event arrives, so it may be changed at any time before that.
     */
    private boolean mSystemExitOnClose = false;

    public AbaClientErrorDialog(@Nullable String message, Exception e) {
        setTitle(NlsMap.getNlsText("FEHLER"));
        ViewHelper.setIconToDialog(this);
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // printStackTrace writes the exception's class, message, trace and causes into the writer,
        // which becomes the text of the detail area.
        StringWriter details = new StringWriter();
        e.printStackTrace(new PrintWriter(details));
        JTextArea detailArea = new JTextArea(details.toString());
        detailArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(detailArea);
        // A fixed preferred size of 600 by 250 pixels keeps a long trace from stretching the
        // dialog; pack() below uses it.
        scrollPane.setPreferredSize(new Dimension(600, 250));

        JButton closeButton = new JButton(NlsMap.getNlsText("SCHLIESSEN"));
        closeButton.addActionListener(event -> dispose());
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        footer.add(closeButton);

        add(new JLabel(message), BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(footer, BorderLayout.SOUTH);
        ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Closing by the button or the window frame ends the program when requested.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent event) {
                // windowClosed fires after dispose(), both from the close button and from the
                // frame's close box under DISPOSE_ON_CLOSE, so both paths reach this check.
                if (mSystemExitOnClose) {
                    System.exit(1);
                }
            }
        });
        pack();
        setLocationRelativeTo(null);
    }

    public void setSystemExitOnClose(boolean systemExitOnClose) {
        mSystemExitOnClose = systemExitOnClose;
    }
}
