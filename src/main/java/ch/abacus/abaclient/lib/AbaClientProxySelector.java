/*
 * Installs a process-wide ProxySelector that chooses proxies for http, https and socket
 * connections from proxy settings registered per remote host name, falling back to the current
 * default settings. Every other scheme goes to the selector that was the default before
 * installation, or to a direct connection when there was none. register fills a static map keyed
 * by host and select reads it. connectFailed counts failures per socket address for registered
 * hosts and, after more than three, drops that host's entry so later lookups use the current
 * defaults. The map is shared by all instances, while the failure counters belong to one instance.
 */
package ch.abacus.abaclient.lib;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.LogUtil;
import ch.abacus.java.New;
import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.lib.net.proxy.AbacusProxySelector;
import ch.abacus.lib.net.proxy.AbacusProxySettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ProxySelector for abaclient which could be customized for several remote
 * hosts. Other protocols are delegated to the previous default proxy selector.
 * <p>
 * Only the classes named in the {@link RestrictedTo} annotation of
 * <b>{@link #register(URL, AbacusProxySettings)}</b> should call that method.
 * <p>
 * <b>DO NOT CALL THIS METHOD OUTSIDE THE SPECIFIED CLASSES</b>.
 */
final class AbaClientProxySelector extends ProxySelector {
    private static final Logger LOG = Logger.getLogger(AbaClientProxySelector.class.getSimpleName());

    @Reviewed("CR-ATK-183")
    private static final Map<String, HostProxyInfo> SETTINGS_BY_REMOTE_HOST = New.concurrentHashMap();

    @Nullable
    private final ProxySelector defaultSelector;
    /**
     * Failure count per address reported to connectFailed; an entry is removed once its count
     * passes three.
     */
    private final ConcurrentMap<SocketAddress, AtomicInteger> failureCounters = New.concurrentHashMap();

    public static void init() {
        ProxySelector ps = ProxySelector.getDefault();
        if (ps instanceof AbacusProxySelector) {
            return;
        }
        ProxySelector.setDefault(new AbaClientProxySelector(ps));
    }

    private AbaClientProxySelector(@Nullable ProxySelector defaultSelector) {
        this.defaultSelector = defaultSelector;
    }

    /**
     * See details in description of {@link AbaClientProxySelector} class.
     * 
     * @param url
     *            given url to get host
     * @param settings
     *            settings for ulcproxy
     */
    @RestrictedTo({ "ch.abacus.lib.net.proxy.AbacusProxyCheck", "ch.abacus.ulc.server.uitest.movie.runtime.HttpGetStarter" })
    public static void register(@Nonnull URL url, @Nonnull AbacusProxySettings settings) {
        // The record fills in port 80 or 443 when the URL has none and throws
        // IllegalArgumentException for any other scheme without an explicit port, so such a URL is
        // never stored.
        HostProxyInfo hpi = new HostProxyInfo(url.getHost(), url.getPort(), url.getProtocol(), settings);
        SETTINGS_BY_REMOTE_HOST.put(url.getHost(), hpi);
    }

    @Override
    public List<Proxy> select(@Nullable URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("URI can't be null.");
        }

        String host = uri.getHost();
        if (host == null) {
            throw new IllegalArgumentException("Host can't be null, URI: " + uri);
        }

        // Socket Protokoll oder eigener Ulc Server verwenden Url Konverter um Proxy zu setzen
        if (isUrlProtocol(uri)) {
            // Looked up by host name only, so a registration made with an https URL also applies
            // to socket connections to the same host.
            HostProxyInfo hpi = SETTINGS_BY_REMOTE_HOST.get(host);
            AbacusProxySettings settings;
            if (hpi != null) {
                // Spezieller Server der mit eigenen Einstellungen verbunden wurde.
                settings = hpi.getSettings();
            } else {
                // Default Einstellungen
                settings = AbacusProxySettings.getCurrent();
            }
            return select(uri, settings);
        }

        // Andere Protokolle: bisheriger Selector oder direkte Verbindung
        if (defaultSelector != null) {
            return defaultSelector.select(uri);
        }
        return Collections.singletonList(Proxy.NO_PROXY);
    }

    @Nonnull
    private List<Proxy> select(@Nonnull URI uri, @Nonnull AbacusProxySettings settings) {
        try {
            URL url;
            if ("socket".equalsIgnoreCase(uri.getScheme())) {
                // Wir behandeln das Socket Protokoll genau gleich wie http.
                url = new URL("http", uri.getHost(), uri.getPort(), "");
            } else {
                url = uri.toURL();
            }
            return Collections.singletonList(settings.getProxy(url));
        } catch (MalformedURLException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    @Override
    public void connectFailed(@Nullable URI uri, @Nullable SocketAddress address, @Nullable IOException exception) {
        if (uri == null || address == null || exception == null) {
            throw new IllegalArgumentException("Arguments can't be null.");
        }

        // Goes through the throttling helper so repeated failures do not flood the log; the URI
        // string is the single format argument.
        LogUtil.throttleLog(LOG, Level.WARNING, uri.getHost() + " / " + address + " / " + exception.getMessage() + " => %s", new Object[] { uri.toString() });

        String host = uri.getHost();
        HostProxyInfo hpi = SETTINGS_BY_REMOTE_HOST.get(host);
        if (hpi != null && isUrlProtocol(uri)) {
            // One counter per address: on the fourth failure the count is 4, which exceeds 3, so
            // the counter and the host's registration are both removed; the next select for that
            // host then uses the current default settings and counting starts again from zero.
            AtomicInteger counter = CollectionUtil.putIfAbsent(failureCounters, address, new AtomicInteger());
            if (counter.incrementAndGet() > 3) {
                failureCounters.remove(address);
                SETTINGS_BY_REMOTE_HOST.remove(uri.getHost());
            }
        } else if (defaultSelector != null) {
            defaultSelector.connectFailed(uri, address, exception);
        }
    }

    /**
     * Schemes are compared case-insensitively, and only these three are routed through the
     * registered settings.
     */
    private static boolean isUrlProtocol(@Nonnull URI uri) {
        String protocol = uri.getScheme();
        return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol) || "socket".equalsIgnoreCase(protocol);
    }

    /**
     * Registration record for one remote host, holding its host name, resolved port, scheme and
     * the proxy settings to apply.
     */
    private static class HostProxyInfo {
        private final String host;
        private final int port;
        private final String protocol;
        private final AbacusProxySettings settings;

        private InetSocketAddress address;

        HostProxyInfo(String host, int port, String protocol, @Nonnull AbacusProxySettings settings) {
            this.host = host;
            // A URL without a port reports -1, which becomes 80 for http or 443 for https; any
            // other scheme without a positive port is rejected.
            if (port > 0) {
                this.port = port;
            } else if ("http".equalsIgnoreCase(protocol)) {
                this.port = 80;
            } else if ("https".equalsIgnoreCase(protocol)) {
                this.port = 443;
            } else {
                throw new IllegalArgumentException("please specify a valid port");
            }
            this.protocol = protocol;
            this.settings = settings;
        }

        String getHost() {
            return host;
        }

        int getPort() {
            return port;
        }

        String getProtocol() {
            return protocol;
        }

        @Nonnull
        AbacusProxySettings getSettings() {
            return settings;
        }

        /**
         * Built on the first call and reused afterwards; constructing an InetSocketAddress from a
         * host name attempts to resolve it.
         */
        @Nonnull
        InetSocketAddress getAddress() {
            if (address != null) {
                return address;
            }
            address = new InetSocketAddress(host, port);
            return address;
        }
    }
}
