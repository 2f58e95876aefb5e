package ch.abacus.abaclient.lib.security;

import ch.abacus.abaclient.launcher.TrustLevel;
import ch.abacus.abaclient.launcher.TrustManagerHandler;
import ch.abacus.java.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * This class is meant to be used to check whether an URL is trusted by our
 * system or if a user has accepted this url which is not trusted.
 */
public class URLSecurityValidator {

    private final TrustManagerHandler mTrustManagerHandler;
    /**
     * Not final because checkURI replaces it with the PAC selection; the replacement persists for
     * later checks on this validator.
     */
    private Proxy mProxy;
    private final Collection<String> mUrlsWithoutProxy;
    private final String mPacProxyUrl;
    private final static Logger LOG = Logger.getLogger(URLSecurityValidator.class.getSimpleName());

    /**
     * Creates a new @URLSecurityValidator.
     *
     * @param trustManagerHandler TrustManagerHandler which should be used to
     *                            check URIs
     * @param proxy               Proxy on which the validator should operate
     * @param urlsWithoutProxy    All Urls which are not suitable to run over
     *                            the proxy
     * @param pacProxyUrl         Url of the PAC resource, if any
     */
    public URLSecurityValidator(@Nonnull TrustManagerHandler trustManagerHandler, Proxy proxy, Collection<String> urlsWithoutProxy, String pacProxyUrl) {
        this.mTrustManagerHandler = trustManagerHandler;
        this.mProxy = proxy;
        this.mUrlsWithoutProxy = urlsWithoutProxy;
        this.mPacProxyUrl = pacProxyUrl;
    }

    /**
     * Checks an URI with the security validator.
     *
     * @param uri URI which should be checked
     * @return Result of a check.
     */
    public URLSecurityValidationResult checkURI(@Nonnull URI uri) {
        // determine, if a proxy has to be used by examining pac file
        if(StringUtil.isNotEmpty(mPacProxyUrl)) {
            // Uses the JVM-wide default ProxySelector; only its first proxy is taken, and an empty
            // list keeps whatever proxy was set before.
            final List<Proxy> proxies = ProxySelector.getDefault().select(uri);
            if (!proxies.isEmpty()) {
                this.mProxy = proxies.get(0);
            }
        }

        // Order matters: a host that passes with the Java root certificates is reported as
        // RootCertifcates without trying the accepted ones, and each check opens its own
        // connection.
        boolean rootCertAreOk = rootCertificateCheck(uri);
        if (rootCertAreOk) {
            return new URLSecurityValidationResult(uri, TrustLevel.RootCertifcates);
        }
        boolean ownCertAreOk = acceptedCertificateCheck(uri);
        if (ownCertAreOk) {
            return new URLSecurityValidationResult(uri, TrustLevel.AcceptedCertificates);
        }

        return new URLSecurityValidationResult(uri, TrustLevel.Untrusted);
    }

    /**
     * This method is meant to be used to check if an URI can be reached by the
     * JavaTrustedRootCertificates.
     *
     * @param uri URI which should be checked.
     * @return true if the given URI can be reached, false otherwise.
     */
    private boolean rootCertificateCheck(@Nonnull URI uri) {
        return certificateCheck(uri, mTrustManagerHandler.javaTrustManagers(), mTrustManagerHandler.javaKeyManager());
    }

    /**
     * This method is meant to be used to check if an URI can be reached by the
     * AcceptedCertificates.
     *
     * @param uri URI which should be checked.
     * @return true if the given URI can be reached, false otherwise.
     */
    private boolean acceptedCertificateCheck(@Nonnull URI uri) {
        // Null key managers make SSLContext.init fall back to the default key managers.
        return certificateCheck(uri, mTrustManagerHandler.getTrustManagers(), null);
    }

    /**
     * This method checks if an URI can be used with the given certificates.
     * Additionally it checks if it is necessary to use a proxy or not.
     *
     * @param uri           URI which should be checked.
     * @param trustManagers TrustManager to check against
     * @param keyManagers   KeyManager to check against
     * @return true if the given URI can be reached, false otherwise.
     */
    private boolean certificateCheck(@Nonnull URI uri, @Nonnull TrustManager[] trustManagers,
                                     @Nullable KeyManager[] keyManagers) {
        // The bypass list is matched against the exact host string, so entries need the same form
        // as uri.getHost(), with no wildcards or ports.
        if (!Objects.equals(mProxy, Proxy.NO_PROXY) && !mUrlsWithoutProxy.contains(uri.getHost())) {
            // Proxy set and host not excluded -> connect through the proxy
            return certificateCheckProxy(uri, trustManagers, keyManagers);
        } else {
            // No proxy or host excluded -> connect directly
            return certificateCheckNoProxy(uri, trustManagers, keyManagers);
        }
    }

    /**
     * Connects straight to the host. Returns true only if the handshake and write succeed; setup
     * or connection failures are logged at INFO and give false.
     */
    private boolean certificateCheckNoProxy(@Nonnull URI uri, @Nonnull TrustManager[] trustManagers,
                                            @Nullable KeyManager[] keyManagers) {
        InputStream in = null;
        OutputStream out = null;
        try {
            final SSLContext sc = SSLContext.getInstance("TLS");
            // A fresh context per call, so each check uses exactly the trust managers it was
            // given.
            sc.init(keyManagers, trustManagers, new SecureRandom());
            final SSLSocketFactory sslsocketfactory = sc.getSocketFactory();
            final SSLSocket sslsocket = (SSLSocket) sslsocketfactory.createSocket(uri.getHost(),
                    uri.getPort() > 0 ? uri.getPort() : 443);
            // Must be set before the first write, which starts the handshake; set afterwards, the
            // certificate would not be matched against the host name.
            checkHostName(sslsocket);
            in = sslsocket.getInputStream();
            out = sslsocket.getOutputStream();
            // This write starts the TLS handshake, so a certificate the trust managers reject, or
            // a host name mismatch, surfaces here as an IOException and the method returns false.
            out.write("/data/version.json".getBytes(StandardCharsets.UTF_8));
            // Drains only bytes that have already arrived; available() never waits for the server
            // to answer.
            while (in.available() > 0) {
                in.read();
            }
        } catch (final IOException | NoSuchAlgorithmException | KeyManagementException e) {
            URLSecurityValidator.LOG.log(Level.INFO, e.getMessage(), e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    URLSecurityValidator.LOG.log(Level.INFO, e.getMessage(), e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    URLSecurityValidator.LOG.log(Level.INFO, e.getMessage(), e);
                }
            }
        }
        return true;
    }

    /**
     * Tunnels through mProxy: the plain socket reaches the target host via the proxy, then TLS is
     * layered on it with the target's host name and port, not the proxy's.
     */
    private boolean certificateCheckProxy(@Nonnull URI uri, @Nonnull TrustManager[] trustManagers,
                                          @Nullable KeyManager[] keyManagers) {
        Socket socket = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            socket = new Socket(this.mProxy);
            // Same default as the direct path: no port in the URI means 443.
            final InetSocketAddress address = new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort()
                    : 443);
            socket.connect(address);
            final SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(keyManagers, trustManagers, new SecureRandom());
            final SSLSocketFactory sslsocketfactory = sc.getSocketFactory();
            // With autoClose false the TLS layer does not own the proxy socket; the finally block
            // closes that socket itself.
            final SSLSocket sslsocket = (SSLSocket) sslsocketfactory.createSocket(socket, address.getHostName(),
                    address.getPort(), false);
            checkHostName(sslsocket);
            in = sslsocket.getInputStream();
            out = sslsocket.getOutputStream();
            out.write("/data/version.json".getBytes(StandardCharsets.UTF_8));
            while (in.available() > 0) {
                in.read();
            }
        } catch (final IOException | NoSuchAlgorithmException | KeyManagementException e) {
            URLSecurityValidator.LOG.log(Level.INFO, e.getMessage(), e);
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (final IOException e) {
                    URLSecurityValidator.LOG.log(Level.INFO, e.getMessage(), e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    URLSecurityValidator.LOG.log(Level.INFO, e.getMessage(), e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    URLSecurityValidator.LOG.log(Level.INFO, e.getMessage(), e);
                }
            }
        }
        return true;
    }

    /**
     * Lets the handshake check that the certificate is issued for the host, as HTTPS does.
     */
    private static void checkHostName(@Nonnull SSLSocket sslsocket) {
        final SSLParameters parameters = sslsocket.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslsocket.setSSLParameters(parameters);
    }
}
