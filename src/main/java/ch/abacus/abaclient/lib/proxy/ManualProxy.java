/*
 * Describes a proxy server reached at a fixed host and port, with credentials from the parent and
 * a list of hosts to bypass. The list can come from a comma-separated string and be rendered back
 * as comma text or as a quoted pipe-separated value.
 */
package ch.abacus.abaclient.lib.proxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;

public class ManualProxy extends AbstractUserProxy {

    private final String mServer;
    private final int mPort;
    /**
     * Not part of equals or hashCode, so two proxies differing only here compare equal.
     */
    private final Collection<String> mUrlsWithoutProxy;

    /**
     * Constructs a new manual proxy with all necessary parameters.
     *
     * @param server             Server
     * @param port               Port
     * @param user               Username
     * @param password           Password
     * @param urlsWithoutProxy Urls which have to be reached without proxy
     */
    public ManualProxy(@Nonnull String server, int port, String user, String password, @Nonnull Collection<String> urlsWithoutProxy) {
        super(Type.Manual, user, password);
        this.mServer = server;
        this.mPort = port;
        this.mUrlsWithoutProxy = urlsWithoutProxy;
    }

    public static ManualProxy createManualProxy(@Nonnull String server, int port, String user, String password, @Nonnull String urlsWithoutProxy) {
        return new ManualProxy(server,port,user,password, parseUrlWithoutProxyString(urlsWithoutProxy));
    }

    /**
     * Removes every space, then splits at commas: "a.com, b.com" gives [a.com, b.com]. Null or
     * empty gives an empty mutable list, while the split result is a fixed-size list.
     */
    private static Collection<String> parseUrlWithoutProxyString(String stringToParse) {
        if (stringToParse == null || stringToParse.isEmpty()) {
            return new ArrayList<>();
        }
        return Arrays.asList(stringToParse.replace(" ", "").split(","));
    }

    /**
     * Joins trimmed entries with commas, the format parseUrlWithoutProxyString reads.
     */
    public String noProxyURLsAsString() {
        final StringBuilder retString = new StringBuilder();
        final Iterator<String> urls = mUrlsWithoutProxy.iterator();
        while(urls.hasNext()) {
            retString.append(urls.next().trim());
            if(urls.hasNext()) {
                retString.append(",");
            }
        }
        return retString.toString();
    }

    /**
     * Entries are joined with "|" and wrapped in double quotes: [a, b] gives "a|b" with the
     * quotes, and an empty list gives just two quotes.
     */
    public String nonProxyHosts() {
        final StringBuilder retString = new StringBuilder();
        final Iterator<String> urls = mUrlsWithoutProxy.iterator();
        while(urls.hasNext()) {
            retString.append(urls.next().trim());
            if(urls.hasNext()) {
                retString.append("|");
            }
        }
        return "\"" + retString + "\"";
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof ManualProxy otherManualProxy) {
            return super.equals(obj) && this.mServer.equals(otherManualProxy.mServer) && this.mPort == otherManualProxy.mPort;

        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Mixes the parent's type hash with the same server and port that equals compares.
        return Objects.hash(super.hashCode(), mServer, mPort);
    }

    public String getServer() {
        return mServer;
    }

    public int getPort() {
        return mPort;
    }

    public Collection<String> getUrlsWithoutProxy() {
        return mUrlsWithoutProxy;
    }
}
