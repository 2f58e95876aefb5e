// Replacement written for this project from its callers: builds the "system" proxy settings from the JVM's proxy properties.
package ch.abacus.lib.net.proxy;

import ch.abacus.java.net.MutableProxySettings;
import ch.abacus.java.net.ProxySettings;

import java.util.Arrays;

/**
 * Creates proxy settings.
 */
public final class ProxyUtil
{
  private ProxyUtil()
  {
  }

  /**
   * Returns the settings given by the JVM properties http.proxyHost, http.proxyPort,
   * https.proxyHost, https.proxyPort and http.nonProxyHosts ('|' separated); a direct connection
   * when no proxy host is set.
   */
  public static AbacusProxySettings createDefault()
  {
    MutableProxySettings settings = new MutableProxySettings();
    String httpHost = System.getProperty("http.proxyHost", "").trim();
    String httpsHost = System.getProperty("https.proxyHost", "").trim();
    if (httpHost.isEmpty() && httpsHost.isEmpty())
    {
      settings.setDirect(true);
    }
    else
    {
      settings.setHttpHost(httpHost);
      settings.setHttpPort(Integer.getInteger("http.proxyPort", 80));
      settings.setHttpsHost(httpsHost);
      settings.setHttpsPort(Integer.getInteger("https.proxyPort", 443));
      String nonProxyHosts = System.getProperty("http.nonProxyHosts", "");
      settings.setNoProxyFor(Arrays.asList(nonProxyHosts.split("\\|")));
    }
    return new AbacusProxySettings(new ProxySettings(settings));
  }
}
