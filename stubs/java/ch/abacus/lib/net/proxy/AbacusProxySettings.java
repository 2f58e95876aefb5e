// Replacement written for this project from its callers: picks the proxy for a URL from proxy settings (direct, manual or PAC script).
package ch.abacus.lib.net.proxy;

import ch.abacus.java.net.ProxySettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Proxy settings that answer which proxy a URL goes through.
 */
public class AbacusProxySettings
{
  private static final Logger LOG = Logger.getLogger(AbacusProxySettings.class.getName());

  /** Settings set by the application; null until {@link #setCustom} is called. */
  private static final AtomicReference<AbacusProxySettings> CUSTOM = new AtomicReference<>();

  /** Timeout in milliseconds for downloading a PAC script. */
  private static final int PAC_TIMEOUT_MS = 5000;

  /** The standard PAC helper functions the scripts may call. */
  private static final String PAC_HELPERS = """
      function isPlainHostName(host) {
        return host.indexOf('.') < 0;
      }
      function dnsDomainIs(host, domain) {
        return host.length >= domain.length && host.substring(host.length - domain.length) == domain;
      }
      function localHostOrDomainIs(host, hostdom) {
        return host == hostdom || (host.indexOf('.') < 0 && hostdom.indexOf(host + '.') == 0);
      }
      function shExpMatch(str, shexp) {
        var re = '';
        for (var i = 0; i < shexp.length; i++) {
          var c = shexp.charAt(i);
          if (c == '*') re += '.*';
          else if (c == '?') re += '.';
          else if ('.+^$()[]{}|/\\\\'.indexOf(c) >= 0) re += '\\\\' + c;
          else re += c;
        }
        return new RegExp('^' + re + '$').test(str);
      }
      function dnsResolve(host) {
        try {
          return String(Java.type('java.net.InetAddress').getByName(host).getHostAddress());
        } catch (e) {
          return null;
        }
      }
      function isResolvable(host) {
        return dnsResolve(host) != null;
      }
      function myIpAddress() {
        try {
          return String(Java.type('java.net.InetAddress').getLocalHost().getHostAddress());
        } catch (e) {
          return '127.0.0.1';
        }
      }
      function isInNet(host, pattern, mask) {
        var ip = /^\\d+\\.\\d+\\.\\d+\\.\\d+$/.test(host) ? host : dnsResolve(host);
        if (ip == null || ip.indexOf(':') >= 0) return false;
        function toNumber(text) {
          var p = text.split('.');
          return ((p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3]) >>> 0;
        }
        return ((toNumber(ip) & toNumber(mask)) >>> 0) == ((toNumber(pattern) & toNumber(mask)) >>> 0);
      }
      """;

  private final ProxySettings mSettings;

  /** The PAC script, loaded on first use; guarded by this. */
  private Invocable mPacScript;

  /**
   * Wraps the given settings.
   */
  public AbacusProxySettings(ProxySettings settings)
  {
    mSettings = settings;
  }

  /**
   * Makes the given settings the current ones.
   */
  public static void setCustom(AbacusProxySettings settings)
  {
    CUSTOM.set(settings);
  }

  /**
   * Returns the settings set with {@link #setCustom}, else the default settings of the JVM.
   */
  public static AbacusProxySettings getCurrent()
  {
    AbacusProxySettings custom = CUSTOM.get();
    return custom != null ? custom : ProxyUtil.createDefault();
  }

  /**
   * Returns the proxy the given URL goes through ({@link Proxy#NO_PROXY} for a direct
   * connection).
   */
  public Proxy getProxy(URL url)
  {
    if (mSettings.isDirect())
    {
      return Proxy.NO_PROXY;
    }
    if (mSettings.isPac())
    {
      return getPacProxy(url);
    }
    return getManualProxy(url);
  }

  /** The wrapped settings, for the proxy check and the authenticator. */
  ProxySettings getSettings()
  {
    return mSettings;
  }

  private Proxy getManualProxy(URL url)
  {
    String host;
    int port;
    // https has its own proxy unless the http proxy serves all protocols.
    if ("https".equalsIgnoreCase(url.getProtocol()) && !mSettings.isUseHttpForAllProtocols())
    {
      host = mSettings.getHttpsHost();
      port = mSettings.getHttpsPort();
    }
    else
    {
      host = mSettings.getHttpHost();
      port = mSettings.getHttpPort();
    }
    if (host == null || host.trim().isEmpty() || isNoProxyHost(url.getHost(), mSettings.getNoProxyFor()))
    {
      return Proxy.NO_PROXY;
    }
    return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host.trim(), port));
  }

  /**
   * Tells whether the host matches an entry of the no-proxy list: the exact host, "*.domain" or
   * ".domain" for a domain suffix, or "prefix*" for a host prefix.
   */
  private static boolean isNoProxyHost(String host, Collection<String> patterns)
  {
    if (host == null || patterns == null)
    {
      return false;
    }
    String lowerHost = host.toLowerCase(Locale.ROOT);
    for (String entry : patterns)
    {
      String pattern = entry == null ? "" : entry.trim().toLowerCase(Locale.ROOT);
      if (pattern.isEmpty())
      {
        continue;
      }
      boolean matches;
      if (pattern.startsWith("*"))
      {
        matches = lowerHost.endsWith(pattern.substring(1));
      }
      else if (pattern.startsWith("."))
      {
        matches = lowerHost.endsWith(pattern);
      }
      else if (pattern.endsWith("*"))
      {
        matches = lowerHost.startsWith(pattern.substring(0, pattern.length() - 1));
      }
      else
      {
        matches = lowerHost.equals(pattern);
      }
      if (matches)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs FindProxyForURL of the PAC script and takes its first entry that is DIRECT or a PROXY.
   * A script that cannot be loaded or run gives a direct connection.
   */
  private synchronized Proxy getPacProxy(URL url)
  {
    try
    {
      if (mPacScript == null)
      {
        mPacScript = loadPacScript();
      }
      Object result = mPacScript.invokeFunction("FindProxyForURL", url.toString(), url.getHost());
      return result == null ? Proxy.NO_PROXY : toProxy(result.toString());
    }
    catch (IOException | ScriptException | NoSuchMethodException | RuntimeException e)
    {
      LOG.log(Level.WARNING, "PAC script " + mSettings.getPacUrl() + " failed, connecting directly", e);
      return Proxy.NO_PROXY;
    }
  }

  /** Turns a PAC answer such as "PROXY host:8080; DIRECT" into the proxy of its first usable entry. */
  private static Proxy toProxy(String pacResult)
  {
    for (String entry : pacResult.split(";"))
    {
      String[] parts = entry.trim().split("\\s+");
      if (parts[0].equalsIgnoreCase("DIRECT"))
      {
        return Proxy.NO_PROXY;
      }
      if (parts[0].equalsIgnoreCase("PROXY") && parts.length > 1)
      {
        String address = parts[1];
        int colon = address.lastIndexOf(':');
        if (colon < 0)
        {
          return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address, 80));
        }
        int port = Integer.parseInt(address.substring(colon + 1));
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address.substring(0, colon), port));
      }
    }
    return Proxy.NO_PROXY;
  }

  /** Downloads the PAC script over a direct connection and evaluates it after the helpers. */
  private Invocable loadPacScript() throws IOException, ScriptException
  {
    URLConnection connection = new URL(mSettings.getPacUrl()).openConnection(Proxy.NO_PROXY);
    connection.setConnectTimeout(PAC_TIMEOUT_MS);
    connection.setReadTimeout(PAC_TIMEOUT_MS);
    String script;
    try (InputStream in = connection.getInputStream())
    {
      script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
    engine.eval(PAC_HELPERS);
    engine.eval(script);
    return (Invocable) engine;
  }
}
