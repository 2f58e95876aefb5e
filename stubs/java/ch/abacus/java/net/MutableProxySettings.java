// Replacement written for this project from its callers: changeable proxy settings (direct, PAC or manual HTTP/HTTPS proxy).
package ch.abacus.java.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Proxy settings filled step by step; {@link ProxySettings} makes an unchangeable copy.
 */
public class MutableProxySettings
{
  private boolean mDirect;
  private boolean mPac;
  private String mPacUrl;
  private String mHttpHost;
  private int mHttpPort;
  private String mHttpsHost;
  private int mHttpsPort;
  private boolean mUseHttpForAllProtocols;
  private String mUser;
  private String mPassword;
  private List<String> mNoProxyFor = new ArrayList<>();

  public boolean isDirect()
  {
    return mDirect;
  }

  public void setDirect(boolean direct)
  {
    mDirect = direct;
  }

  public boolean isPac()
  {
    return mPac;
  }

  public void setPac(boolean pac)
  {
    mPac = pac;
  }

  public String getPacUrl()
  {
    return mPacUrl;
  }

  public void setPacUrl(String pacUrl)
  {
    mPacUrl = pacUrl;
  }

  public String getHttpHost()
  {
    return mHttpHost;
  }

  public void setHttpHost(String httpHost)
  {
    mHttpHost = httpHost;
  }

  public int getHttpPort()
  {
    return mHttpPort;
  }

  public void setHttpPort(int httpPort)
  {
    mHttpPort = httpPort;
  }

  public String getHttpsHost()
  {
    return mHttpsHost;
  }

  public void setHttpsHost(String httpsHost)
  {
    mHttpsHost = httpsHost;
  }

  public int getHttpsPort()
  {
    return mHttpsPort;
  }

  public void setHttpsPort(int httpsPort)
  {
    mHttpsPort = httpsPort;
  }

  public boolean isUseHttpForAllProtocols()
  {
    return mUseHttpForAllProtocols;
  }

  /** True: the HTTP proxy serves HTTPS too. */
  public void setUseHttpForAllProtocols(boolean useHttpForAllProtocols)
  {
    mUseHttpForAllProtocols = useHttpForAllProtocols;
  }

  public String getUser()
  {
    return mUser;
  }

  public void setUser(String user)
  {
    mUser = user;
  }

  public String getPassword()
  {
    return mPassword;
  }

  public void setPassword(String password)
  {
    mPassword = password;
  }

  /** The hosts reached without proxy. */
  public List<String> getNoProxyFor()
  {
    return mNoProxyFor;
  }

  /** Sets the hosts reached without proxy (a copy of the collection is kept; null means none). */
  public void setNoProxyFor(Collection<String> noProxyFor)
  {
    mNoProxyFor = noProxyFor == null ? new ArrayList<>() : new ArrayList<>(noProxyFor);
  }
}
