// Replacement written for this project from its callers: answers proxy logins with the user and password of the proxy settings.
package ch.abacus.lib.net.proxy;

import ch.abacus.java.net.ProxySettings;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Gives the proxy user and password of the proxy settings when a proxy asks for a login; other
 * requests get no answer.
 */
public final class AbacusAuthenticator extends Authenticator
{
  /** The settings to answer with; null for the current ones. */
  private final AbacusProxySettings mSettings;

  AbacusAuthenticator(AbacusProxySettings settings)
  {
    mSettings = settings;
  }

  /**
   * Installs an authenticator for the whole JVM that answers with the current proxy settings.
   */
  public static void init()
  {
    Authenticator.setDefault(new AbacusAuthenticator(null));
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication()
  {
    if (getRequestorType() != RequestorType.PROXY)
    {
      return null;
    }
    AbacusProxySettings settings = mSettings != null ? mSettings : AbacusProxySettings.getCurrent();
    ProxySettings proxySettings = settings.getSettings();
    String user = proxySettings.getUser();
    if (user == null || user.isEmpty())
    {
      return null;
    }
    String password = proxySettings.getPassword();
    return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
  }
}
