/*
 * Runs AbaClientUpdater against an in-process HTTP server and checks the intervals of
 * UpdateScheduler. The server's root is set as the update URL, and its files/ folder as the
 * storage URL. The server answers /release/currentVersion.json with the text in sJson and counts
 * those requests in CHECKS; every other path counts as a download in DOWNLOADS and gets a short
 * body. Most tests set sJson, start the update process on its own thread, answer the dialogs it
 * raises, and join the thread with a ten-second limit. Saved settings are read back through a new
 * global.
 */
package ch.abacus.abaclient.lib.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.TestSupport;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;
import ch.abacus.abaclient.lib.settings.UpdateChannel;
import ch.abacus.abaclient.lib.view.AbaClientProgressFrame;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The update check of AbaClientUpdater against a local update server, and the intervals of
 * UpdateScheduler that decide when it runs.
 */
class AbaClientUpdaterTest
{
  private static final String URL_KEY = "abaclient.update.url";
  private static final String STORAGE_KEY = "abaclient.update.storage";
  /**
   * Static, because server threads update the counters across test instances; setUp sets both back
   * to zero before each test.
   */
  private static final AtomicInteger CHECKS = new AtomicInteger();
  private static final AtomicInteger DOWNLOADS = new AtomicInteger();
  private static String sOldUrl;
  private static String sOldStorage;
  private static HttpServer sServer;
  private static String sRoot;
  /**
   * volatile because the test thread writes it while server threads read it.
   */
  private static volatile String sJson;
  private GlobalBase mBase;
  private LocalDateTime mStart;

  @BeforeAll
  static void startServer() throws IOException
  {
    // Port 0 picks a free port, and sRoot is built from the port actually bound.
    sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    sServer.createContext("/", exchange ->
    {
      boolean check = exchange.getRequestURI().getPath().equals("/release/currentVersion.json");
      (check ? CHECKS : DOWNLOADS).incrementAndGet();
      byte[] body = (check ? sJson : "update").getBytes(StandardCharsets.UTF_8);
      // The body length is sent up front, and close ends the exchange.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    sServer.start();
    sRoot = "http://127.0.0.1:" + sServer.getAddress().getPort() + "/";
    sOldUrl = System.getProperty(URL_KEY);
    sOldStorage = System.getProperty(STORAGE_KEY);
    // Both properties point at the local server for the whole class, and stopServer restores their
    // previous values.
    System.setProperty(URL_KEY, sRoot);
    System.setProperty(STORAGE_KEY, sRoot + "files/");
  }

  @AfterAll
  static void stopServer()
  {
    sServer.stop(0);
    restore(URL_KEY, sOldUrl);
    restore(STORAGE_KEY, sOldStorage);
  }

  @BeforeEach
  void setUp() throws IOException
  {
    TestSupport.newHome();
    mBase = TestSupport.newGlobal();
    // Every time the update process saves must not be earlier than this start time.
    mStart = LocalDateTime.now();
    CHECKS.set(0);
    DOWNLOADS.set(0);
  }

  @AfterEach
  void disposeWindows()
  {
    // Disposes every open window, not only new ones, so a dialog left open by a failed test cannot
    // be picked up by the next waitForWindow.
    TestSupport.onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
  }

  @Test
  void olderVersionRunsTheNoUpdateRunnable() throws Exception
  {
    // Version 0.9 is treated as older than the running client, so no update is offered and nothing
    // is downloaded.
    sJson = json(sRoot + "files/u.shar", false, "0.9");
    mBase.getAbaClientSettings().setUpdatePending(true);
    CountDownLatch noUpdate = new CountDownLatch(1);
    join(update(noUpdate::countDown, true));
    assertTrue(noUpdate.await(10, TimeUnit.SECONDS));
    AbaClientSettings saved = TestSupport.newGlobal().getAbaClientSettings();
    // An older version clears the pending flag and stamps the time of the last check.
    assertFalse(saved.isUpdatePending());
    assertFalse(saved.getLastUpdateCheck().isBefore(mStart));
    assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof AbaClientProgressFrame && w.isShowing()));
    assertEquals(0, DOWNLOADS.get());
  }

  @Test
  void closingTheReleaseNotesPostponesTheUpdate() throws Exception
  {
    sJson = json(sRoot + "files/u.shar", true, "9.0");
    // Version 9.0 with release notes brings up the release notes dialog instead of a yes/no
    // question.
    Thread thread = update(null, true);
    DlgReleaseNotes dialog = TestSupport.waitForWindow(DlgReleaseNotes.class, d -> true);
    // Closing the window, rather than pressing a button, postpones: the pending flag stays set and
    // the postpone time is stamped.
    TestSupport.onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
    join(thread);
    AbaClientSettings saved = TestSupport.newGlobal().getAbaClientSettings();
    assertTrue(saved.isUpdatePending());
    assertFalse(saved.getLastTimeUpdatePosponed().isBefore(mStart));
    assertEquals(0, DOWNLOADS.get());
  }

  @Test
  void fileOutsideTheStorageIsNotDownloaded() throws Exception
  {
    // The shar URL lies under other/, outside the files/ storage prefix, so after Yes the update
    // is reported as untrusted and never requested.
    sJson = json(sRoot + "other/u.shar", false, "9.0");
    Thread thread = update(null, true);
    answer("NEUE_VERSION_VON_ABACLIENT_GEFUNDEN_WOLLEN_SIE_DAS_UPDATE_INSTAL", JOptionPane.YES_OPTION);
    answer("DAS_UPDATE_IST_NICHT_VERTRAUENSWUERDIG", JOptionPane.OK_OPTION);
    join(thread);

    // leaving the storage through ".." counts as outside; the install button means yes
    sJson = json(sRoot + "files/../other/u.shar", true, "9.0");
    thread = update(null, true);
    // With release notes, the install button stands for Yes, and the installer notice comes before
    // the untrusted message.
    TestSupport.click(TestSupport.waitForWindow(DlgReleaseNotes.class, d -> true), NlsMap.getNlsText("NEUE_VERSION_INSTALLIEREN"));
    answer("BITTE_HABEN_SIE_EINEN_MOMENT_GEDULD_DIE_INSTALLATION_WIRD_GESTAR", JOptionPane.OK_OPTION);
    answer("DAS_UPDATE_IST_NICHT_VERTRAUENSWUERDIG", JOptionPane.OK_OPTION);
    join(thread);
    // Neither case requested any path other than the version JSON.
    assertEquals(0, DOWNLOADS.get());
  }

  @Test
  void unreadableVersionInfoEndsTheCheck() throws Exception
  {
    // an error page or an empty body hides the progress frame and still runs the close function
    for (String body : new String[] {"<html>Error</html>", ""})
    {
      sJson = body;
      CountDownLatch closed = new CountDownLatch(1);
      // Started on the test thread; the latch counts down when the close function runs.
      new AbaClientUpdater(mBase, closed::countDown, null, true).startUpdateProcess(true);
      assertTrue(closed.await(10, TimeUnit.SECONDS));
      assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof AbaClientProgressFrame && w.isShowing()));
    }
  }

  @Test
  void checksWaitForTheirInterval() throws Exception
  {
    AbaClientSettings settings = mBase.getAbaClientSettings();
    UpdateScheduler scheduler = new UpdateScheduler(mBase);
    // Worked intervals: 13 days since the last check is not due on RELEASE but is due on INTERN;
    // 15 days is due on BETA; 1 day is not due on INTERN.
    settings.setLastUpdateCheck(mStart.minusDays(13));
    assertFalse(scheduler.isUpdateCheckPending(UpdateChannel.RELEASE));
    assertTrue(scheduler.isUpdateCheckPending(UpdateChannel.INTERN));
    settings.setLastUpdateCheck(mStart.minusDays(15));
    assertTrue(scheduler.isUpdateCheckPending(UpdateChannel.BETA));
    settings.setLastUpdateCheck(mStart.minusDays(1));
    assertFalse(scheduler.isUpdateCheckPending(UpdateChannel.INTERN));

    // a pending update is checked again only two days after it was postponed
    sJson = json(sRoot + "files/u.shar", false, "0.9");
    settings.setUpdatePending(true);
    settings.setLastUpdateCheck(mStart.minusDays(30));
    // The update was postponed one day ago, which has not expired, so a run without skipping the
    // pending check makes no request even though the last check was 30 days ago.
    settings.setLastTimeUpdatePosponed(mStart.minusDays(1));
    assertFalse(scheduler.isUpdatePosponedExpired());
    join(update(null, false));
    assertEquals(0, CHECKS.get());
    settings.setLastUpdateCheck(mStart);
    // A postponement three days old leads to a request even though the last check is now, so the
    // expired postponement alone triggers the check.
    settings.setLastTimeUpdatePosponed(mStart.minusDays(3));
    join(update(null, false));
    assertTrue(CHECKS.get() > 0);
  }

  private Thread update(Runnable noUpdate, boolean skipCheckIsPending)
  {
    // The close function does nothing, and noUpdate may be null when a test does not expect that
    // path.
    AbaClientUpdater updater = new AbaClientUpdater(mBase, () -> { }, noUpdate, false);
    Thread thread = new Thread(() -> updater.startUpdateProcess(skipCheckIsPending));
    thread.start();
    return thread;
  }

  private static String json(String shar, boolean releaseNotes, String version)
  {
    // Builds the version JSON; for example, json("x", false, "0.9") gives
    // {"version":"0.9","shar":"x"}, and true adds a releaseNotes object with a German entry.
    return "{\"version\":\"" + version + "\",\"shar\":\"" + shar + "\"" + (releaseNotes ? ",\"releaseNotes\":{\"de\":\"Neu\"}}" : "}");
  }

  private static void answer(String key, int option)
  {
    String text = NlsMap.getNlsText(key);
    // Waits for a dialog whose option pane shows exactly the localized text, so a different
    // question cannot be answered by mistake.
    JDialog dialog = TestSupport.waitForWindow(JDialog.class, d -> TestSupport.find(d, JOptionPane.class, p -> text.equals(p.getMessage())) != null);
    TestSupport.answer(TestSupport.find(dialog, JOptionPane.class, p -> true), option);
  }

  private static void join(Thread thread) throws InterruptedException
  {
    // The wait is bounded, and a thread still alive afterwards means the update process hung,
    // which fails the test.
    thread.join(10000);
    assertFalse(thread.isAlive());
  }

  private static void restore(String key, String value)
  {
    if (value == null)
    {
      System.clearProperty(key);
    }
    else
    {
      System.setProperty(key, value);
    }
  }
}
