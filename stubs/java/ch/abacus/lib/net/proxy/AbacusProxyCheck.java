// Replacement written for this project from its callers: tests proxy settings by asking a URL that answers HTTP 204.
package ch.abacus.lib.net.proxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks whether a connection through given proxy settings works.
 * <p>
 * The URLs to test come from the system properties "abacus.proxycheck.urls.http" and
 * "abacus.proxycheck.urls.https" (comma separated, read when the class loads); without them public
 * endpoints that answer 204 are used.
 */
public final class AbacusProxyCheck
{
  /** System property with the http URLs to test. */
  private static final String HTTP_URLS_PROPERTY = "abacus.proxycheck.urls.http";

  /** System property with the https URLs to test. */
  private static final String HTTPS_URLS_PROPERTY = "abacus.proxycheck.urls.https";

  /** http URLs that answer 204 No Content. */
  public static final List<String> URLS_204_HTTP = readUrls(HTTP_URLS_PROPERTY,
      "http://connectivitycheck.gstatic.com/generate_204,http://www.google.com/generate_204");

  /** https URLs that answer 204 No Content. */
  public static final List<String> URLS_204_HTTPS = readUrls(HTTPS_URLS_PROPERTY,
      "https://www.google.com/generate_204,https://connectivitycheck.gstatic.com/generate_204");

  /** Connect and read timeout in milliseconds. */
  private static final int TIMEOUT_MS = 5000;

  private AbacusProxyCheck()
  {
  }

  /**
   * Requests the URL through the proxy the settings choose for it.
   *
   * @return null when the URL answered 204, else why not ("HTTP 404", the error message ...)
   */
  public static String check204Proxy(String url, AbacusProxySettings settings)
  {
    try
    {
      URL target = new URL(url);
      HttpURLConnection connection = (HttpURLConnection) target.openConnection(settings.getProxy(target));
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setUseCaches(false);
      connection.setInstanceFollowRedirects(false);
      // The proxy login comes from the settings under test, not from the current ones.
      connection.setAuthenticator(new AbacusAuthenticator(settings));
      try
      {
        int code = connection.getResponseCode();
        return code == HttpURLConnection.HTTP_NO_CONTENT ? null : "HTTP " + code;
      }
      finally
      {
        connection.disconnect();
      }
    }
    catch (IOException e)
    {
      return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }
  }

  private static List<String> readUrls(String property, String defaultUrls)
  {
    List<String> urls = new ArrayList<>();
    for (String url : System.getProperty(property, defaultUrls).split(","))
    {
      if (!url.trim().isEmpty())
      {
        urls.add(url.trim());
      }
    }
    return Collections.unmodifiableList(urls);
  }
}
