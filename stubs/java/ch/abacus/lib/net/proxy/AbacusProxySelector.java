// Replacement written for this project from its callers: a proxy selector that follows the current proxy settings.
package ch.abacus.lib.net.proxy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Selects the proxy of {@link AbacusProxySettings#getCurrent()} for URL schemes; anything that is
 * no URL connects directly.
 */
public class AbacusProxySelector extends ProxySelector
{
  @Override
  public List<Proxy> select(URI uri)
  {
    try
    {
      return Collections.singletonList(AbacusProxySettings.getCurrent().getProxy(uri.toURL()));
    }
    catch (MalformedURLException | IllegalArgumentException e)
    {
      return Collections.singletonList(Proxy.NO_PROXY);
    }
  }

  @Override
  public void connectFailed(URI uri, SocketAddress address, IOException exception)
  {
    // Failures change nothing: the settings decide alone.
  }
}
