/*
 * Drives the proxy dialog end to end against a loopback proxy server that this test runs itself.
 * The test opens the dialog from a Proxy panel and fills in a manual server with a user and
 * password. It then runs the connection test, first against a port where nothing listens and then
 * against the local proxy, and finally saves. The static block points both check URLs at loopback
 * before any test runs, and restoreUrls puts back the old values after all tests. After each test,
 * restore resets the repaint manager, the default ProxySelector, the Authenticator and the custom
 * proxy settings, and closes the proxy socket.
 */
package ch.abacus.abaclient.lib.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.TestSupport;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.lib.net.proxy.AbacusProxySettings;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.RepaintManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Covers the proxy dialog: testing a manual proxy that asks for a Basic login, testing an
 * unreachable one, and saving the proxy into the settings and the default ProxySelector.
 */
class DlgProxyTest
{
  /**
   * The two system properties that hold the check URLs; index 0 is the http one and index 1 the
   * https one, matching SAVED_URLS and the scheme chosen in the static block.
   */
  private static final String[] URL_PROPERTIES = { "abacus.proxycheck.urls.http", "abacus.proxycheck.urls.https" };
  /**
   * The values the properties had before this class loaded, null where one was unset, so
   * restoreUrls can tell whether to clear or reset each one.
   */
  private static final String[] SAVED_URLS = new String[2];

  static
  {
    // Read once when AbacusProxyCheck loads, so set before the dialog first uses it.
    for (int i = 0; i < 2; i++)
    {
      SAVED_URLS[i] = System.getProperty(URL_PROPERTIES[i]);
      // Index 0 gets an http URL and index 1 an https URL, both on the loopback address, so the
      // check never leaves the machine.
      System.setProperty(URL_PROPERTIES[i], (i == 0 ? "http" : "https") + "://127.0.0.1:9/generate_204");
    }
  }

  /**
   * JUnit builds a new instance for each test, so these hold whatever was global before that test;
   * restore puts them back.
   */
  private final ProxySelector mSavedSelector = ProxySelector.getDefault();
  private final Authenticator mSavedAuthenticator = Authenticator.getDefault();
  private ServerSocket mProxy;
  private DlgProxy mDialog;

  @AfterEach
  void restore() throws IOException
  {
    // Passing null brings back the default manager and drops the recording one that the test
    // installed.
    RepaintManager.setCurrentManager(null);
    ProxySelector.setDefault(mSavedSelector);
    Authenticator.setDefault(mSavedAuthenticator);
    // Clears the custom proxy of AbacusProxySettings so that the next test starts without the
    // proxy saved here.
    AbacusProxySettings.setCustom(null);
    if (mProxy != null)
    {
      // Closing makes the blocked accept throw; the loop then sees isClosed and the thread ends.
      mProxy.close();
    }
    if (mDialog != null)
    {
      // Disposed on the event thread, as Swing requires.
      TestSupport.onEdt(mDialog::dispose);
    }
  }

  @AfterAll
  static void restoreUrls()
  {
    for (int i = 0; i < 2; i++)
    {
      // An unset property is cleared, because System.setProperty throws on a null value.
      if (SAVED_URLS[i] == null)
      {
        System.clearProperty(URL_PROPERTIES[i]);
      }
      else
      {
        System.setProperty(URL_PROPERTIES[i], SAVED_URLS[i]);
      }
    }
  }

  /** A proxy that answers 204 to requests with the Basic login user:secret, else 407. */
  private void startProxy() throws IOException
  {
    // Port 0 lets the system pick a free port, which the test reads later through getLocalPort;
    // binding to loopback keeps the proxy local, and 50 is the backlog.
    mProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    String prefix = "Proxy-Authorization: Basic ";
    // The Base64 form of user:secret, which a matching header must carry exactly; these are the
    // same credentials the test types into the dialog.
    String login = Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
    Thread thread = new Thread(() ->
    {
      while (!mProxy.isClosed())
      {
        // Serves one connection at a time, and try-with-resources closes each socket after its
        // single reply.
        try (Socket socket = mProxy.accept())
        {
          // A client that never finishes its headers is cut off after five seconds; the timeout's
          // IOException is swallowed and the loop accepts the next client.
          socket.setSoTimeout(5000);
          // ISO-8859-1 maps each byte to one char, so header bytes are read back unchanged.
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
          boolean authorized = false;
          // Reads the request line and the headers up to the blank line that ends them, or up to
          // end of stream; any body is left unread.
          for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
          {
            // Header names and the scheme ignore case (the JDK sends "Proxy-authorization").
            authorized |= line.regionMatches(true, 0, prefix, 0, prefix.length())
                && line.substring(prefix.length()).equals(login);
          }
          // A 407 with a Basic challenge invites the client to retry with credentials, and that
          // later connection gets the 204.
          String answer = authorized ? "HTTP/1.1 204 No Content\r\n"
              : "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\n";
          // Content-Length 0 and Connection: close tell the client there is no body and that the
          // connection ends, which matches the socket closing right after.
          socket.getOutputStream().write((answer + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        catch (IOException e)
        {
          // closed by the test, or a client that gave up
        }
      }
    });
    // A daemon thread cannot keep the JVM alive after the tests.
    thread.setDaemon(true);
    thread.start();
  }

  private JTextField field(String key)
  {
    // Finds the label whose text is the localized caption for the key and returns the component it
    // labels, cast to JTextField.
    return (JTextField) TestSupport.find(mDialog, JLabel.class, l -> NlsMap.getNlsText(key).equals(l.getText())).getLabelFor();
  }

  private void pressTest(int port, String resultKey)
  {
    // setValue stores the port as the formatted field's value on the event thread, so no typed
    // text has to be committed.
    TestSupport.onEdt(() -> ((JFormattedTextField) field("PORT")).setValue(port));
    TestSupport.click(mDialog, NlsMap.getNlsText("TEST"));
    // The expected text is the localized result message filled in with "HTTP:  "; the wait ends
    // when a label shows exactly that text.
    String expected = NlsMap.getNlsText(resultKey, "HTTP:  ");
    TestSupport.waitFor(() -> TestSupport.find(mDialog, JLabel.class, l -> expected.equals(l.getText())) != null);
  }

  @Test
  void testAndSaveManualProxy() throws IOException
  {
    TestSupport.newHome();
    startProxy();
    int closedPort;
    // Binding a server socket and closing it at once leaves a port with nothing listening, so the
    // first test run must fail.
    try (ServerSocket closed = new ServerSocket(0))
    {
      closedPort = closed.getLocalPort();
    }
    // the test results must reach the labels on the event thread only
    List<String> offEdt = new CopyOnWriteArrayList<>();
    // Swing requests every repaint through addDirtyRegion, so recording the callers that are off
    // the event thread catches labels updated from a background thread.
    RepaintManager.setCurrentManager(new RepaintManager()
    {
      @Override
      public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
      {
        if (!EventQueue.isDispatchThread())
        {
          offEdt.add(c.getClass().getSimpleName());
        }
        super.addDirtyRegion(c, x, y, w, h);
      }
    });
    GlobalBase globalBase = TestSupport.newGlobal();
    // A one-element array lets the lambda that runs on the event thread hand the new Proxy panel
    // back to the test.
    Proxy[] owner = new Proxy[1];
    TestSupport.onEdt(() -> owner[0] = new Proxy(globalBase));
    TestSupport.click(owner[0], NlsMap.getNlsText("VERBINDUNGSEINSTELLUNGEN_PROXY_BEARBEITEN"));
    mDialog = TestSupport.waitForWindow(DlgProxy.class, d -> true);
    TestSupport.onEdt(() ->
    {
      TestSupport.find(mDialog, JRadioButton.class,
          b -> NlsMap.getNlsText("MANUELL_KONFIGURIEREN").equals(b.getText())).doClick();
      field("SERVER").setText("127.0.0.1");
      field("BENUTZERNAME").setText("user");
      field("PASSWORT").setText("secret");
    });

    // The failing run comes first, so the success text that follows must come from the second run
    // and not from a leftover result.
    pressTest(closedPort, "LIT_1TEST_FEHLGESCHLAGEN");
    int port = mProxy.getLocalPort();
    pressTest(port, "LIT_1TEST_ERFOLGREICH");
    // Neither test run requested a repaint off the event thread.
    assertEquals(List.of(), offEdt);

    TestSupport.click(mDialog, NlsMap.getNlsText("SPEICHERN"));
    TestSupport.waitFor(() -> !mDialog.isShowing());
    // After saving, the settings hold a ManualProxy with the typed server, the local proxy port,
    // the user and the password, read back in decrypted form.
    ManualProxy saved = (ManualProxy) globalBase.getAbaClientSettings().getProxy();
    assertEquals(List.of("127.0.0.1", port, "user", "secret"),
        List.of(saved.getServer(), saved.getPort(), saved.getUser(), saved.getDecryptedPassword()));
    // Saving also installs a default ProxySelector that sends an https URI through an HTTP proxy
    // at the saved address and port.
    assertEquals(List.of(new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port))),
        ProxySelector.getDefault().select(URI.create("https://example.test/")));
    // The owning panel is marked modified once the dialog has saved.
    assertTrue(owner[0].isModified());
  }
}
