package ch.abacus.abaclient.launcher;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Holds the trust managers for secure connections: Java's root certificates and the certificates
 * the user accepted, and makes one of them the default for HTTPS connections.
 */
public class TrustManagerHandler
{
  private static final int PING_TIMEOUT = 5000;

  private final X509TrustManager mJavaTrustManager;
  private final AcceptedTrustManager mTrustManager;

  public TrustManagerHandler() throws SecurityException
  {
    // The cast takes the first manager of the default factory as the X509 one;
    // AcceptedTrustManager falls back on it.
    mJavaTrustManager = (X509TrustManager) javaTrustManagers()[0];
    mTrustManager = new AcceptedTrustManager();
  }

  /**
   * @return the trust managers of Java's root certificates
   */
  public TrustManager[] javaTrustManagers()
  {
    try
    {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null key store makes the factory use Java's default trust store.
      factory.init((KeyStore) null);
      return factory.getTrustManagers();
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @return the key managers of Java's default key store, the one named by javax.net.ssl.keyStore
   */
  public KeyManager[] javaKeyManager()
  {
    try
    {
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      String file = System.getProperty("javax.net.ssl.keyStore");
      String password = System.getProperty("javax.net.ssl.keyStorePassword");
      // An empty password counts as none, so key stores without a password still load.
      char[] passwordChars = password == null || password.isEmpty() ? null : password.toCharArray();
      KeyStore keyStore = null;
      // Without a key store file the factory gets a null store, so no client key of its own is
      // offered.
      if (file != null && !file.isEmpty())
      {
        // The store type follows javax.net.ssl.keyStoreType, else the platform default.
        keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
        try (InputStream in = new FileInputStream(file))
        {
          keyStore.load(in, passwordChars);
        }
      }
      factory.init(keyStore, passwordChars);
      return factory.getKeyManagers();
    }
    catch (GeneralSecurityException | IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @return the trust managers that trust the root and the accepted certificates
   */
  public TrustManager[] getTrustManagers()
  {
    return new TrustManager[] { mTrustManager };
  }

  public AcceptedTrustManager getTrustManager()
  {
    return mTrustManager;
  }

  /**
   * Makes the given level the default for HTTPS connections.
   * @param trustLevel trust level to use
   * @throws SecurityException if no SSL context can be set up
   */
  public void setTrustManger(TrustLevel trustLevel) throws SecurityException
  {
    // Only AcceptedCertificates uses the accepted list; every other level, Untrusted too, gets
    // Java's root certificates.
    TrustManager[] trustManagers = trustLevel == TrustLevel.AcceptedCertificates ? getTrustManagers() : javaTrustManagers();
    try
    {
      SSLContext context = SSLContext.getInstance("TLS");
      // The key managers are read again on every call, so changed key store properties apply at
      // the next switch.
      context.init(javaKeyManager(), trustManagers, null);
      SSLContext.setDefault(context);
      // Both defaults are replaced; a connection object created before this keeps the socket
      // factory it already has.
      HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
    catch (GeneralSecurityException e)
    {
      throw new SecurityException(e);
    }
  }

  /**
   * @param host host to reach
   * @param port port to reach, 443 when not positive
   * @return true if a secure connection to the host could be opened
   */
  public static boolean pingHost(String host, int port)
  {
    try
    {
      // Any failure, a failed handshake included, counts as unreachable; the chain itself is not
      // checked here.
      readChain(host, port);
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Reads the certificate chain the server presents, without checking it.
   * @param uri server address
   * @return the server's certificates
   * @throws IOException if the server cannot be reached
   */
  public List<X509Certificate> certificateFromURL(URI uri) throws IOException
  {
    // A URI without a port gives -1, which readChain turns into 443.
    return readChain(uri.getHost(), uri.getPort());
  }

  /**
   * Opens a secure connection to the server through the default proxy selection and proxy login,
   * like the library's other connections, and collects the chain the server presents.
   */
  private static List<X509Certificate> readChain(String host, int port) throws IOException
  {
    List<X509Certificate> certificates = new ArrayList<>();
    try
    {
      SSLContext context = SSLContext.getInstance("TLS");
      // ChainReader records the chain and rejects nothing, so the handshake completes for a server
      // whose certificate is not yet trusted.
      context.init(null, new TrustManager[] { new ChainReader(certificates) }, null);
      // Opened through the default proxy selector, so the proxy set by InitHelper is used here as
      // well.
      HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port > 0 ? port : 443, "/").openConnection();
      connection.setSSLSocketFactory(context.getSocketFactory());
      // The host name is not checked either, since the chain is only read to be shown.
      connection.setHostnameVerifier((name, session) -> true);
      connection.setConnectTimeout(PING_TIMEOUT);
      connection.setReadTimeout(PING_TIMEOUT);
      connection.connect();
      connection.disconnect();
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException(e);
    }
    // The list was filled during the handshake, before connect returned.
    return certificates;
  }

  /**
   * Trusts Java's root certificates and the certificates added by the user.
   */
  public class AcceptedTrustManager implements X509TrustManager
  {
    /**
     * Copy-on-write, so handshakes on other threads can read the list while the user adds to it.
     */
    private final List<X509Certificate> mAccepted = new CopyOnWriteArrayList<>();

    public void addTrustedCertificates(X509Certificate certificate)
    {
      mAccepted.add(certificate);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      mJavaTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      try
      {
        // The root certificates are tried first; the accepted list is only looked at when they
        // reject the chain.
        mJavaTrustManager.checkServerTrusted(chain, authType);
      }
      catch (CertificateException e)
      {
        // Only the server's own certificate, the first of the chain, is compared; an empty chain
        // keeps the original error.
        if (chain.length == 0 || !mAccepted.contains(chain[0]))
        {
          throw e;
        }
      }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
      // Only root issuers are named; accepted certificates are matched on the server's own
      // certificate instead.
      return mJavaTrustManager.getAcceptedIssuers();
    }
  }

  /**
   * Collects the server's chain and accepts it, so that it can be shown to the user.
   */
  private static class ChainReader implements X509TrustManager
  {
    private final List<X509Certificate> mChain;

    ChainReader(List<X509Certificate> chain)
    {
      mChain = chain;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
      // client certificates are not read
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
      // Appends, so the caller's list collects the chain of every check made during the
      // connection.
      mChain.addAll(Arrays.asList(chain));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
      // No certificate authorities are named to the server.
      return new X509Certificate[0];
    }
  }
}
