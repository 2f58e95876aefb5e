package ch.abacus.abaclient.lib;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.lib.nls.NlsMap;

import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/**
 * Tests the exception dialog of the dialog center: it shows the message and the exception, and
 * without exit on close its close button only closes it.
 */
class DialogCenterTest
{
  @Test
  void exceptionDialogShowsMessageAndClosesWithoutExit()
  {
    // false, so closing the dialog does not end the test JVM.
    DialogCenter.showExceptionDialog(new IOException("disk gone"), "Saving failed", false);
    AbaClientErrorDialog dialog = TestSupport.waitForWindow(AbaClientErrorDialog.class, d -> true);
    try
    {
      assertNotNull(TestSupport.find(dialog, JLabel.class, l -> "Saving failed".equals(l.getText())));
      assertTrue(TestSupport.find(dialog, JTextArea.class, a -> true).getText().contains("disk gone"));
      TestSupport.click(dialog, NlsMap.getNlsText("SCHLIESSEN"));
      // The close button disposes the dialog, which makes it no longer displayable.
      TestSupport.waitFor(() -> !dialog.isDisplayable());
    }
    finally
    {
      // Disposed on the event thread even when an assertion failed, so no modal dialog is left
      // open.
      TestSupport.onEdt(dialog::dispose);
    }
  }
}
