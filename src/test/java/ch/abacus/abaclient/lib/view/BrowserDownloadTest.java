/*
 * Checks download handling in a JxBrowser browser set up through BrowserAbaLinkDownload. An
 * in-process server returns every path as an attachment named after the path, with the body
 * "content of" plus that name. An .abalink file reaches the handler list while loadUrl is still
 * running. Any other file opens a save chooser, so those loads run on a separate thread while the
 * test answers the chooser. Each test gets a new home, a temp save directory and a new off-screen
 * engine and browser.
 */
package ch.abacus.abaclient.lib.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.lib.TestSupport;

import com.sun.net.httpserver.HttpServer;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Downloads of a browser set up with BrowserAbaLinkDownload: .abalink files go to the link
 * handler, other files to the place the user chooses.
 */
class BrowserDownloadTest
{
  private static HttpServer sServer;
  private static String sRoot;
  /**
   * Collects every file that the link handler receives.
   */
  private final List<File> mHandled = new CopyOnWriteArrayList<>();
  private Browser mBrowser;
  private Path mDir;

  @BeforeAll
  static void startServer() throws IOException
  {
    sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    sServer.createContext("/", exchange ->
    {
      // Drops the leading slash, so /x.abalink gives x.abalink for both the file name and the
      // body.
      String name = exchange.getRequestURI().getPath().substring(1);
      byte[] body = ("content of " + name).getBytes(StandardCharsets.UTF_8);
      // The attachment disposition makes the browser treat the response as a download rather than
      // a page to show.
      exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    sServer.start();
    sRoot = "http://127.0.0.1:" + sServer.getAddress().getPort() + "/";
  }

  @AfterAll
  static void stopServer()
  {
    sServer.stop(0);
  }

  @BeforeEach
  void setUp() throws IOException
  {
    TestSupport.newHome();
    mDir = Files.createTempDirectory("save");
    // Off-screen rendering needs no visible window.
    mBrowser = Engine.newInstance(RenderingMode.OFF_SCREEN).newBrowser();
    BrowserAbaLinkDownload.addDownloadListener(mBrowser, mHandled::add);
  }

  @Test
  void abaLinkGoesToTheHandler() throws IOException
  {
    // Loaded on the test thread, since no dialog needs an answer; the handler already has the file
    // when loadUrl returns.
    mBrowser.mainFrame().get().loadUrl(sRoot + "x.abalink");
    assertEquals(1, mHandled.size());
    assertTrue(mHandled.get(0).getName().endsWith(".abalink"));
    assertEquals("content of x.abalink", Files.readString(mHandled.get(0).toPath()));
  }

  @Test
  void otherFileGoesWhereTheUserChooses() throws Exception
  {
    // Loaded on its own thread, because the save chooser has to be answered while the load waits.
    Thread thread = load("report.txt");
    TestSupport.chooseFile(mDir.resolve("saved.txt"));
    join(thread);
    assertEquals("content of report.txt", Files.readString(mDir.resolve("saved.txt")));
    assertTrue(mHandled.isEmpty());
  }

  @Test
  void missingExtensionIsAddedAndExistingFileIsOverwrittenOnlyOnYes() throws Exception
  {
    Path saved = mDir.resolve("saved.txt");
    Thread thread = load("report.txt");
    // Choosing saved with no extension gets .txt from the downloaded name, which gives saved.txt.
    TestSupport.chooseFile(mDir.resolve("saved"));
    join(thread);
    assertEquals("content of report.txt", Files.readString(saved));

    Files.writeString(saved, "old");
    thread = load("report.txt");
    TestSupport.chooseFile(saved);
    // Cancel on the overwrite question keeps the old content.
    TestSupport.answer(TestSupport.waitForOptionPane(), JOptionPane.CANCEL_OPTION);
    join(thread);
    assertEquals("old", Files.readString(saved));

    // closing the question with the window's close button keeps the file too
    thread = load("report.txt");
    TestSupport.chooseFile(saved);
    Window question = SwingUtilities.getWindowAncestor(TestSupport.waitForOptionPane());
    TestSupport.onEdt(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
    join(thread);
    assertEquals("old", Files.readString(saved));

    thread = load("report.txt");
    TestSupport.chooseFile(saved);
    // Only Yes overwrites the existing file with the download.
    TestSupport.answer(TestSupport.waitForOptionPane(), JOptionPane.YES_OPTION);
    join(thread);
    assertEquals("content of report.txt", Files.readString(saved));
  }

  private Thread load(String name)
  {
    Thread thread = new Thread(() -> mBrowser.mainFrame().get().loadUrl(sRoot + name));
    thread.start();
    return thread;
  }

  private static void join(Thread thread) throws InterruptedException
  {
    thread.join(10000);
    assertFalse(thread.isAlive());
  }
}
