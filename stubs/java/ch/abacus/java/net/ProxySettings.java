// Replacement written for this project from its callers: an unchangeable copy of proxy settings.
package ch.abacus.java.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unchangeable proxy settings, copied from {@link MutableProxySettings}.
 */
public final class ProxySettings
{
  private final boolean mDirect;
  private final boolean mPac;
  private final String mPacUrl;
  private final String mHttpHost;
  private final int mHttpPort;
  private final String mHttpsHost;
  private final int mHttpsPort;
  private final boolean mUseHttpForAllProtocols;
  private final String mUser;
  private final String mPassword;
  private final List<String> mNoProxyFor;

  /** Copies the current values of the settings. */
  public ProxySettings(MutableProxySettings settings)
  {
    mDirect = settings.isDirect();
    mPac = settings.isPac();
    mPacUrl = settings.getPacUrl();
    mHttpHost = settings.getHttpHost();
    mHttpPort = settings.getHttpPort();
    mHttpsHost = settings.getHttpsHost();
    mHttpsPort = settings.getHttpsPort();
    mUseHttpForAllProtocols = settings.isUseHttpForAllProtocols();
    mUser = settings.getUser();
    mPassword = settings.getPassword();
    mNoProxyFor = Collections.unmodifiableList(new ArrayList<>(settings.getNoProxyFor()));
  }

  public boolean isDirect()
  {
    return mDirect;
  }

  public boolean isPac()
  {
    return mPac;
  }

  public String getPacUrl()
  {
    return mPacUrl;
  }

  public String getHttpHost()
  {
    return mHttpHost;
  }

  public int getHttpPort()
  {
    return mHttpPort;
  }

  public String getHttpsHost()
  {
    return mHttpsHost;
  }

  public int getHttpsPort()
  {
    return mHttpsPort;
  }

  /** True: the HTTP proxy serves HTTPS too. */
  public boolean isUseHttpForAllProtocols()
  {
    return mUseHttpForAllProtocols;
  }

  public String getUser()
  {
    return mUser;
  }

  public String getPassword()
  {
    return mPassword;
  }

  /** The hosts reached without proxy (unchangeable). */
  public List<String> getNoProxyFor()
  {
    return mNoProxyFor;
  }
}
