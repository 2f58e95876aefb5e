/*
 * Runs a modal dialog that collects scheme, host, port and start parameter. On Save it builds an
 * AbaURI from those values and hands it to AbaLinkCreator, which asks for the file location and
 * writes the file. If the host is empty, an error is shown instead and the dialog stays open. An
 * IOException is also shown as an error and keeps the dialog open. The dialog closes on Cancel,
 * Escape or the window close button, or once AbaLinkCreator returns.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.ViewHelper;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.java.net.AbaURI;
import ch.abacus.lib.swing.util.HAlignment;
import ch.abacus.lib.swing.util.VAlignment;
import ch.abacus.lib.swing.util.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.NumberFormat;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.NumberFormatter;

/**
 * Dialog zum Erfassen von Server, Port und Startparameter für eine AbaLink-Datei
 */
class DlgAbaLink extends JDialog
{
  /**
   * The input fields are created in init and read in createAbaUri, so init must run before any
   * Save action.
   */
  private JComboBox<String> mType;
  private JTextField        mHost;
  private JFormattedTextField mPort;
  private JTextField        mStartparam;

  DlgAbaLink(final Component owner)
  {
    setTitle(NlsMap.getNlsText("ABALINK_DATEI_ERSTELLEN"));
    ViewHelper.setIconToDialog(this);
    setModal(true);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setMinimumSize(new Dimension(450, 190));
    setResizable(true);
    setLocationRelativeTo(owner);
    // ESC-Key
    getRootPane().registerKeyboardAction(e -> dispose(),
                                         KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                         JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Must run after the window settings above, because the Save and Cancel buttons and all input
    // fields only exist once init has run.
    init();
  }

  private void init()
  {
    final var propertiesPanel = new JPanel(new VerticalFlowLayout(HAlignment.Left, VAlignment.Top, 0, 6, true, false));
    getContentPane().add(propertiesPanel, BorderLayout.CENTER);
    mType = new JComboBox<>();
    // "https" is added first, so it is preselected.
    mType.addItem("https");
    mType.addItem("http");
    mType.setPreferredSize(new Dimension(65, 24));
    mHost = new JTextField();
    mHost.setPreferredSize(new Dimension(234, 24));
    var panel = createPanel(NlsMap.getNlsText("SERVERNAME"), mType);
    panel.add(Box.createHorizontalStrut(6));
    panel.add(mHost);
    propertiesPanel.add(panel);
    // Port
    final var format = NumberFormat.getInstance();
    format.setGroupingUsed(false);
    final var formatter = new NumberFormatter(format);
    formatter.setValueClass(Integer.class);
    formatter.setMinimum(0);
    // Port is limited to 0..65535; with invalid input disallowed, keystrokes leaving this range or
    // non-digits are rejected.
    formatter.setMaximum(65535);
    formatter.setAllowsInvalid(false);
    // Wert bei jeder gültigen Eingabe übernehmen
    formatter.setCommitsOnValidEdit(true);
    // The commit-on-valid-edit setting keeps getValue current while typing, so Save reads the
    // typed port without the field losing focus first.
    mPort = new JFormattedTextField(formatter);
    mPort.setHorizontalAlignment(JTextField.RIGHT);
    // An initial value is needed because createAbaUri casts getValue to Integer and unboxes it. A
    // null value would throw there.
    mPort.setValue(0);
    mPort.setPreferredSize(new Dimension(65, 24));
    // Capping the maximum size stops BoxLayout from stretching the port field. The glue added
    // after it takes up the rest of the row.
    mPort.setMaximumSize(mPort.getPreferredSize());
    panel = createPanel(NlsMap.getNlsText("PORT"), mPort);
    panel.add(Box.createHorizontalGlue());
    propertiesPanel.add(panel);
    // Startparam
    mStartparam = new JTextField();
    mStartparam.setPreferredSize(new Dimension(304, 24));
    propertiesPanel.add(createPanel(NlsMap.getNlsText("STARTPARAMETER"), mStartparam));
    final var gridFooter = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    getContentPane().add(gridFooter, BorderLayout.SOUTH);
    var btn = createButton(NlsMap.getNlsText("SPEICHERN"));
    btn.addActionListener(e -> doCreateFile());
    gridFooter.add(btn);
    btn = createButton(NlsMap.getNlsText("ABBRECHEN"));
    btn.addActionListener(e -> dispose());
    gridFooter.add(btn);
    ((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
  }

  /**
   * On success the dialog is disposed even when the user cancelled the file chooser or declined to
   * overwrite, because AbaLinkCreator reports neither case.
   */
  private void doCreateFile()
  {
    try
    {
      final var uri = createAbaUri();
      if (uri == null)
      {
        JOptionPane.showMessageDialog(this, NlsMap.getNlsText("BITTE_ERFASSEN_SIE_EINEN_SERVER"),
                                      NlsMap.getNlsText("FEHLER"), JOptionPane.ERROR_MESSAGE);
      }
      else
      {
        AbaLinkCreator.doCreateAbaLinkFile(uri, this);
        dispose();
      }
    }
    catch (final IOException e)
    {
      // The dialog stays open, so the user can correct the input and try again.
      JOptionPane.showMessageDialog(this, e.getMessage(), NlsMap.getNlsText("FEHLER"), JOptionPane.ERROR_MESSAGE);
    }
  }

  @Nullable
  private AbaURI createAbaUri()
  {
    // Only space characters are removed, not tabs or other whitespace. For example, " my host "
    // becomes "myhost", and a host made only of spaces counts as empty.
    final String host = mHost.getText().replaceAll(" ", "");
    if (host.isEmpty())
    {
      return null;
    }
    var scheme = (String)mType.getSelectedItem();
    // The combo box is filled in init and never cleared, so this default only matters if no item
    // is selected.
    if (scheme == null)
    {
      scheme = "https"; //$NON-NLS-1$
    }
    final int port = ((Integer)mPort.getValue()).intValue();
    // Spaces are removed here too, so "a b" is passed on as "ab". An empty start parameter is
    // passed on as an empty string.
    final String startparam = mStartparam.getText().replaceAll(" ", "");
    return new AbaURI(scheme, host, port, startparam, null);
  }

  /**
   * The caption label gets a fixed width of 100 px, so the fields in every row start at the same x
   * position.
   */
  private JPanel createPanel(final String caption, final JComponent component)
  {
    final var result = new JPanel();
    final var boxLayout = new BoxLayout(result, BoxLayout.X_AXIS);
    result.setLayout(boxLayout);
    final var label = new JLabel(caption);
    label.setPreferredSize(new Dimension(100, 24));
    result.add(label);
    result.add(Box.createHorizontalStrut(6));
    result.add(component);
    return result;
  }

  private JButton createButton(final String text)
  {
    final var btn = new JButton(text);
    btn.setPreferredSize(new Dimension(120, 24));
    return btn;
  }
}
