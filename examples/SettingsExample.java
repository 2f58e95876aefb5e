import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.InitHelper;
import ch.abacus.abaclient.lib.clean.FileCleaner;
import ch.abacus.abaclient.lib.ui.SettingsPanel;
import ch.abacus.abaclient.lib.update.AbaClientUpdater;

import java.time.LocalDateTime;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Does the launcher's part: starts the library, cleans up old files and opens the settings
 * dialog. The argument "manager" opens the manager variant of the settings.
 */
public class SettingsExample extends GlobalBase
{
  @Override
  public LocalDateTime getLastCleaning()
  {
    return getAbaClientSettings().getLastCleaningDoneClient();
  }

  @Override
  public void specificCleanUp()
  {
    // the example keeps no files of its own
  }

  @Override
  public void cleaningDone()
  {
    // Stored here and read back by getLastCleaning, then saved to disk so the next start sees the
    // cleaning as done.
    getAbaClientSettings().setLastCleaningDoneClient(LocalDateTime.now());
    saveAbaClientSettings();
  }

  public static void main(String[] args)
  {
    // Only the first argument is looked at; any other value, or none, opens the normal settings.
    final boolean isManager = args.length > 0 && args[0].equals("manager");
    final SettingsExample example = new SettingsExample();
    InitHelper.init(example);
    FileCleaner.doClean(example);

    SwingUtilities.invokeLater(() ->
    {
      final JFrame frame = new JFrame();
      // The update search runs on its own thread so the event thread stays free; the first
      // callback ends the program.
      final Runnable searchForUpdate = () -> new Thread(() -> new AbaClientUpdater(example, () -> System.exit(0),
          AbaClientUpdater::showNoUpdatesAvaible, false).startUpdateProcess(true)).start();
      frame.setContentPane(new SettingsPanel(example, frame::dispose, searchForUpdate, isManager));
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      frame.pack();
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
    });
  }
}
