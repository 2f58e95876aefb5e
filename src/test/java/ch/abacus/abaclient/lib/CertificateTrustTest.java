/*
 * Runs a local HTTPS server with a newly generated self-signed certificate. Each test calls
 * GlobalBase.setTrustManagerAccordingHandler on a background thread and answers its confirmation
 * dialog through TestSupport. A plain HttpsURLConnection then shows whether the JVM-wide default
 * SSL context trusts the server. The default context, the default socket factory and the default
 * proxy selector are global, so setUp starts a fresh home and GlobalBase and restore puts back the
 * saved values.
 */
package ch.abacus.abaclient.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.lib.net.proxy.AbacusProxySettings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Certificate trust of GlobalBase: asking about a server with an unknown (self-signed) certificate,
 * directly and through a manual proxy, and the root-certificate level for plain http.
 */
class CertificateTrustTest
{
  /** A name that does not resolve here; only the test proxy reaches it. */
  private static final String PROXIED_HOST = "secure.example.test";
  /**
   * Saved once before the server starts, so that after every test restore can put the JVM defaults
   * back, whatever trust level the test left active.
   */
  private static SSLContext sDefaultContext;
  private static SSLSocketFactory sDefaultFactory;
  private static HttpsServer sServer;
  private static URI sUri;
  /**
   * Captured per test instance; JUnit creates one instance for each test method.
   */
  private final ProxySelector mSavedSelector = ProxySelector.getDefault();
  private GlobalBase mBase;

  @BeforeAll
  static void startServer() throws Exception
  {
    sDefaultContext = SSLContext.getDefault();
    sDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    Path dir = Files.createTempDirectory("cert");
    Path store = dir.resolve("server.p12");
    String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
        "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:" + PROXIED_HOST, "-storetype", "PKCS12",
        "-keystore", store.toString(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
    // Setup fails if keytool does not finish within 60 seconds or exits with a non-zero status.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, process.exitValue());
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store.toFile()))
    {
      keyStore.load(in, "secret".toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, "secret".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    // No trust managers are given: the server only presents its own key and does not check client
    // certificates.
    context.init(keys.getKeyManagers(), null, null);
    // Port 0 lets the system choose a free port; sUri reads the chosen port back afterwards.
    sServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    sServer.setHttpsConfigurator(new HttpsConfigurator(context));
    sServer.createContext("/", exchange ->
    {
      // Status 200 with length -1 sends no body, so request only has to read the status code.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    sServer.start();
    sUri = URI.create("https://127.0.0.1:" + sServer.getAddress().getPort() + "/");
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
    mBase = TestSupport.newGlobal();
  }

  @AfterEach
  void restore()
  {
    SSLContext.setDefault(sDefaultContext);
    HttpsURLConnection.setDefaultSSLSocketFactory(sDefaultFactory);
    ProxySelector.setDefault(mSavedSelector);
    AbacusProxySettings.setCustom(null);
  }

  @Test
  void yesTrustsTheServerUntilHttpSetsRootCertificates() throws Exception
  {
    // ask returns at once while its thread blocks in the dialog, until waitForOptionPane finds the
    // dialog and answer chooses Yes.
    Thread asking = ask(sUri);
    TestSupport.answer(TestSupport.waitForOptionPane(), JOptionPane.YES_OPTION);
    // Waits ten seconds at most, so a dialog that never closes cannot hang the test.
    asking.join(10000);
    assertEquals(200, request(sUri));

    // http asks nothing and goes back to the root certificates, which do not know the server
    Thread plain = ask(URI.create("http://127.0.0.1:" + sUri.getPort() + "/"));
    // No dialog is answered here; isAlive being false afterwards shows that the call did not block
    // on one.
    plain.join(10000);
    assertFalse(plain.isAlive());
    // The root-certificate level does not know the self-signed certificate, so the handshake
    // inside getResponseCode fails with an IOException.
    assertThrows(IOException.class, () -> request(sUri));
  }

  @Test
  void noLeavesTheServerUntrusted() throws Exception
  {
    Thread asking = ask(sUri);
    TestSupport.answer(TestSupport.waitForOptionPane(), JOptionPane.NO_OPTION);
    asking.join(10000);
    // After No the asking thread has finished, and the default context still rejects the server.
    assertFalse(asking.isAlive());
    assertThrows(IOException.class, () -> request(sUri));
  }

  @Test
  void acceptedCertificateIsAskedAgainUnderAHostNameItIsNotIssuedFor() throws Exception
  {
    Thread asking = ask(sUri);
    TestSupport.answer(TestSupport.waitForOptionPane(), JOptionPane.YES_OPTION);
    asking.join(10000);

    // the certificate names 127.0.0.1 but not localhost
    Thread other = ask(URI.create("https://localhost:" + sUri.getPort() + "/"));
    TestSupport.answer(TestSupport.waitForOptionPane(), JOptionPane.NO_OPTION);
    other.join(10000);
    assertFalse(other.isAlive());
  }

  @Test
  void serverReachableOnlyThroughTheManualProxyIsAskedAndTrusted() throws Exception
  {
    try (ServerSocket proxy = startTunnel())
    {
      // Empty user, empty password and no exclusions; the port is the tunnel's own port.
      mBase.getAbaClientSettings().setProxy(new ManualProxy("127.0.0.1", proxy.getLocalPort(), "", "", List.of()));
      mBase.saveAbaClientSettings();
      // A new GlobalBase reloads the saved settings, so the proxy now comes from the settings
      // file.
      mBase = TestSupport.newGlobal();
      // Installs the proxy as the default selector, so that both the trust check and request go
      // through the tunnel.
      InitHelper.setProxySetting(mBase.getProxy());
      // PROXIED_HOST does not resolve locally, so this URI is reachable only through the tunnel.
      URI proxied = URI.create("https://" + PROXIED_HOST + ":" + sUri.getPort() + "/");

      Thread asking = ask(proxied);
      TestSupport.answer(TestSupport.waitForOptionPane(), JOptionPane.YES_OPTION);
      asking.join(10000);
      // A status of 200 shows that the accepted certificate also works for a connection through
      // the proxy.
      assertEquals(200, request(proxied));
    }
  }

  /** A proxy on 127.0.0.1 that tunnels CONNECT to PROXIED_HOST to the local server. */
  private static ServerSocket startTunnel() throws IOException
  {
    // Port 0 with a backlog of 50, bound to the loopback address only.
    ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    daemon(() ->
    {
      // Each accepted client gets its own daemon thread; when the test closes the socket, accept
      // throws and isClosed turns true, which ends the loop.
      while (!proxy.isClosed())
      {
        try
        {
          Socket client = proxy.accept();
          daemon(() -> tunnel(client));
        }
        catch (IOException e)
        {
          // closed by the test
        }
      }
    });
    return proxy;
  }

  private static void tunnel(Socket client)
  {
    try (client)
    {
      InputStream in = client.getInputStream();
      // reads the request head byte by byte, so nothing of the handshake after it is taken
      StringBuilder head = new StringBuilder();
      // Reads until the blank line that ends the head, as in "CONNECT host:port HTTP/1.1\r\nHost:
      // ...\r\n\r\n".
      while (head.indexOf("\r\n\r\n") < 0)
      {
        int b = in.read();
        if (b < 0)
        {
          // The client closed before a full head arrived, so there is nothing to answer.
          return;
        }
        head.append((char) b);
      }
      // Only a CONNECT to PROXIED_HOST on the server's port is tunneled; the trailing space stops
      // a longer port, such as that port with another digit after it, from matching.
      if (!head.toString().startsWith("CONNECT " + PROXIED_HOST + ":" + sUri.getPort() + " "))
      {
        // Any other request gets a 502 with an empty body.
        client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      try (Socket server = new Socket(InetAddress.getLoopbackAddress(), sUri.getPort()))
      {
        // Sent only after the socket to the server has opened, so a refused connection goes to the
        // catch instead of reporting success.
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // Client-to-server copy on its own thread; shutdownOutput passes the client's end of
        // stream on to the server.
        daemon(() ->
        {
          try
          {
            in.transferTo(server.getOutputStream());
            server.shutdownOutput();
          }
          catch (IOException e)
          {
            // the tunnel closed
          }
        });
        // Server-to-client copy on this thread; when it ends, try-with-resources closes both
        // sockets, which also ends the other copy.
        server.getInputStream().transferTo(client.getOutputStream());
      }
    }
    catch (IOException e)
    {
      // a client that gave up
    }
  }

  private static void daemon(Runnable action)
  {
    Thread thread = new Thread(action);
    // Daemon threads do not keep the JVM alive after the tests while a tunnel is still blocked in
    // I/O.
    thread.setDaemon(true);
    thread.start();
  }

  private Thread ask(URI uri)
  {
    // Runs on its own thread because the call blocks while its dialog is open, and the test thread
    // has to answer that dialog.
    Thread thread = new Thread(() -> mBase.setTrustManagerAccordingHandler(uri, false));
    thread.start();
    return thread;
  }

  private int request(URI uri) throws IOException
  {
    // Uses the JVM's default socket factory and proxy selector, so the result reflects the trust
    // level the code under test left behind.
    HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(5000);
    try
    {
      // getResponseCode connects and performs the handshake; a rejected certificate shows up here
      // as an IOException.
      return connection.getResponseCode();
    }
    finally
    {
      connection.disconnect();
    }
  }
}
