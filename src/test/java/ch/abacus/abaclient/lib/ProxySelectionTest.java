/*
 * Installs proxy settings through InitHelper.setProxySetting and asks the resulting default
 * ProxySelector which proxy it picks for sample URIs. The selector is global, so restore puts back
 * the one saved when the test instance was created and clears the custom proxy settings.
 */
package ch.abacus.abaclient.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.abacus.abaclient.lib.proxy.DirectProxy;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.abaclient.lib.proxy.PacProxy;
import ch.abacus.lib.net.proxy.AbacusProxySettings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Covers the proxy the default ProxySelector picks after InitHelper.setProxySetting (manual,
 * direct, PAC) and the fallback of a registered host after repeated connection failures.
 */
class ProxySelectionTest
{
  private final ProxySelector mSavedSelector = ProxySelector.getDefault();

  @AfterEach
  void restore()
  {
    ProxySelector.setDefault(mSavedSelector);
    AbacusProxySettings.setCustom(null);
  }

  private static List<Proxy> select(String uri)
  {
    return ProxySelector.getDefault().select(URI.create(uri));
  }

  private static List<Proxy> http(int port)
  {
    return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
  }

  @Test
  void manualAndDirectProxy()
  {
    InitHelper.setProxySetting(new ManualProxy("127.0.0.1", 3128, "user", "secret", List.of("intranet.test")));
    assertEquals(http(3128), select("http://example.test/a"));
    assertEquals(http(3128), select("https://example.test/a"));
    assertEquals(http(3128), select("socket://example.test:4000"));
    // intranet.test is in the exclusion list, so it goes direct.
    assertEquals(List.of(Proxy.NO_PROXY), select("http://intranet.test/a"));

    InitHelper.setProxySetting(new DirectProxy());
    assertEquals(List.of(Proxy.NO_PROXY), select("http://example.test/a"));
  }

  @Test
  void pacProxy() throws IOException
  {
    byte[] script = ("function FindProxyForURL(url, host) {"
        + " return host == 'via-proxy.test' ? 'PROXY 127.0.0.1:3129; DIRECT' : 'DIRECT'; }")
        .getBytes(StandardCharsets.UTF_8);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/proxy.pac", exchange ->
    {
      // The content length is set to the script's length, so the client reads the whole script.
      exchange.sendResponseHeaders(200, script.length);
      exchange.getResponseBody().write(script);
      exchange.close();
    });
    server.start();
    try
    {
      InitHelper.setProxySetting(new PacProxy("http://127.0.0.1:" + server.getAddress().getPort() + "/proxy.pac"));
      assertEquals(http(3129), select("http://via-proxy.test/a"));
      assertEquals(List.of(Proxy.NO_PROXY), select("https://other.test/a"));
    }
    finally
    {
      server.stop(0);
    }
  }

  @Test
  void registeredHostFallsBackAfterFourFailures() throws IOException
  {
    InitHelper.setProxySetting(new DirectProxy());
    // The host is registered with its own manual proxy on port 3130, while the default setting is
    // direct.
    AbaClientProxySelector.register(new URL("http://registered.test/"),
        InitHelper.getAbacusProxySettings(new ManualProxy("127.0.0.1", 3130, "", "", List.of())));
    ProxySelector selector = ProxySelector.getDefault();
    URI uri = URI.create("http://registered.test/a");
    InetSocketAddress address = new InetSocketAddress("127.0.0.1", 3130);
    // The proxy is still returned after three failures; only the fourth failure makes the selector
    // fall back to NO_PROXY for the registered host.
    for (int i = 0; i < 3; i++)
    {
      assertEquals(http(3130), selector.select(uri));
      selector.connectFailed(uri, address, new IOException("refused"));
    }
    assertEquals(http(3130), selector.select(uri));
    selector.connectFailed(uri, address, new IOException("refused"));
    assertEquals(List.of(Proxy.NO_PROXY), selector.select(uri));
  }
}
