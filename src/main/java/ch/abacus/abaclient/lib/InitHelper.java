/*
 * Turns the client's configured proxy choice into global proxy settings and runs the start-up
 * steps around it. init sets up the log file, look and feel and proxy authenticator, adjusts one
 * JDK networking property, then applies the proxy from the GlobalBase. setProxySetting builds the
 * settings through getAbacusProxySettings, installs them as the custom settings, and only then
 * initializes the client proxy selector.
 */
package ch.abacus.abaclient.lib;

import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.abaclient.lib.proxy.PacProxy;
import ch.abacus.abaclient.lib.proxy.SystemProxy;
import ch.abacus.java.net.MutableProxySettings;
import ch.abacus.java.net.ProxySettings;
import ch.abacus.lib.net.proxy.AbacusAuthenticator;
import ch.abacus.lib.net.proxy.AbacusProxySettings;
import ch.abacus.lib.net.proxy.ProxyUtil;

public class InitHelper {

    public static void init(GlobalBase globalBase) {
        AbaClientLogHelper.initLogfile();
        ViewHelper.initLookAndFeel();
        AbacusAuthenticator.init();
        // Overrides the JDK property that lists authentication schemes disabled for HTTPS proxy
        // tunnelling; it is set before the proxy settings are applied.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        setProxySetting(globalBase.getProxy());
    }

    public static void setProxySetting(AbstractProxy proxy) {
        AbacusProxySettings settings = InitHelper.getAbacusProxySettings(proxy);
        AbacusProxySettings.setCustom(settings);
        AbaClientProxySelector.init();
    }

    /**
     * Chooses settings by the runtime type of the proxy. Any other type, including null since
     * instanceof fails on null, falls through to a direct connection without proxy.
     */
    public static AbacusProxySettings getAbacusProxySettings(AbstractProxy proxy) {
        if (proxy instanceof SystemProxy) {
            return ProxyUtil.createDefault();
        } else if (proxy instanceof ManualProxy) {
            ManualProxy manualProxy = (ManualProxy) proxy;
            MutableProxySettings settings = new MutableProxySettings();
            settings.setHttpHost(manualProxy.getServer());
            settings.setHttpPort(manualProxy.getPort());
            // A manual proxy uses one server and port for every protocol, so HTTPS gets the same
            // host and port as HTTP.
            settings.setUseHttpForAllProtocols(true);
            settings.setHttpsHost(manualProxy.getServer());
            settings.setHttpsPort(manualProxy.getPort());
            settings.setUser(manualProxy.getUser());
            // The stored password is decrypted here, so the settings object carries it in plain
            // form for proxy authentication.
            settings.setPassword(manualProxy.getDecryptedPassword());
            settings.setNoProxyFor(manualProxy.getUrlsWithoutProxy());
            return new AbacusProxySettings(new ProxySettings(settings));
        } else if (proxy instanceof PacProxy) {
            PacProxy pacProxy = (PacProxy) proxy;
            MutableProxySettings settings = new MutableProxySettings();
            settings.setPac(true);
            settings.setPacUrl(pacProxy.getURL());
            return new AbacusProxySettings(new ProxySettings(settings));
        } else {
            MutableProxySettings settings = new MutableProxySettings();
            settings.setDirect(true);
            return new AbacusProxySettings(new ProxySettings(settings));
        }
    }

}
