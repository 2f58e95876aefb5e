/*
 * Provides an abstract base that ties together client settings, proxy configuration and
 * certificate trust. The constructor reads the proxy from the lazily loaded settings, builds a URL
 * security validator with it, and makes sure the config directory exists.
 * setTrustManagerAccordingHandler asks that validator for a trust level per URI and switches the
 * trust manager to match, asking the user through a dialog when a reachable server has an
 * untrusted certificate. Settings and version info are created on first access and cached in
 * fields, and the retention days used for file cleaning are read from the settings.
 */
package ch.abacus.abaclient.lib;

import ch.abacus.abaclient.launcher.TrustLevel;
import ch.abacus.abaclient.launcher.TrustManagerHandler;
import ch.abacus.abaclient.lib.clean.IFileCleaner;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.abaclient.lib.proxy.PacProxy;
import ch.abacus.abaclient.lib.security.URLSecurityValidationResult;
import ch.abacus.abaclient.lib.security.URLSecurityValidator;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;
import ch.abacus.abaclient.lib.settings.SettingsHandler;
import ch.abacus.java.New;
import ch.abacus.java.StringUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.swing.JOptionPane;

public abstract class GlobalBase implements IFileCleaner
{

  /**
   * Assigned in the constructor; setTrustManagerAccordingHandler uses both this handler and the
   * validator below.
   */
  private TrustManagerHandler mTrustManagerHandler;
  private URLSecurityValidator mSecurityValidator;
  protected final SettingsHandler mSettingsHandler = new SettingsHandler();

  private AbaClientSettings mAbaClientSettings;

  private VersionsInfo mVersionsInfo;

  private static final Logger LOG = Logger.getLogger(GlobalBase.class.getSimpleName());

  public GlobalBase()
  {
    try
    {
      mTrustManagerHandler = new TrustManagerHandler();
      // Defaults for when the proxy setting is neither manual nor PAC: a direct connection, no
      // excluded URLs and no PAC URL.
      Proxy proxy = Proxy.NO_PROXY;
      Collection<String> urlsWithoutProxy = New.list();
      String pacProxyUrl = "";
      // Calling getProxy here makes construction load the settings through getAbaClientSettings.
      if (getProxy() instanceof ManualProxy)
      {
        ManualProxy manualProxy = (ManualProxy) getProxy();
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(manualProxy.getServer(), manualProxy.getPort()));
        urlsWithoutProxy = manualProxy.getUrlsWithoutProxy();
      }
      else if (getProxy() instanceof PacProxy)
      {
        PacProxy pacProxy = (PacProxy) getProxy();
        String url = pacProxy.getURL();
        // An empty PAC URL is ignored and the default is kept.
        if (StringUtil.isNotEmpty(url))
        {
          pacProxyUrl = url;
        }
      }
      mSecurityValidator = new URLSecurityValidator(mTrustManagerHandler, proxy, urlsWithoutProxy, pacProxyUrl);
    }
    catch (ch.abacus.abaclient.launcher.SecurityException e)
    {
      // A security failure is logged and shown in a dialog but does not stop construction, so the
      // config directory below is still created.
      criticalExceptionOccurred(e);
    }

    FileManager.createConfigDirectoryIfNonExistent();
  }

  public AbstractProxy getProxy()
  {
    return getAbaClientSettings().getProxy();
  }

  /**
   * Returns the AbaClient settings. If not yet created, they are loaded by the settings handler.
   * @return the AbaClient settings
   */
  public AbaClientSettings getAbaClientSettings()
  {
    // Loaded only once; later calls return the same instance, so changes made to it are what
    // saveAbaClientSettings writes.
    if (mAbaClientSettings == null)
    {
      mAbaClientSettings = mSettingsHandler.loadAbaClientSettings();
    }

    return mAbaClientSettings;
  }

  public void saveAbaClientSettings()
  {
    mSettingsHandler.saveAbaClientSettings(getAbaClientSettings());
  }

  public void saveImportAbaClientSettings(AbaClientSettings abaClientSettings)
  {
    // Writes the given settings without replacing the cached instance, so getAbaClientSettings
    // keeps returning the previously loaded object.
    mSettingsHandler.saveAbaClientSettings(abaClientSettings);
  }

  public TrustManagerHandler getTrustManager()
  {
    return mTrustManagerHandler;
  }

  public void setTrustManagerAccordingHandler(@Nonnull URI uri, boolean untrustIsFatal)
  {
    // if url is not using SSL, only the root certificates are used
    if (!uri.getScheme().toLowerCase().contains("https"))
    {
      try
      {
        mTrustManagerHandler.setTrustManger(TrustLevel.RootCertifcates);
      }
      catch (ch.abacus.abaclient.launcher.SecurityException e)
      {
        logUncriticalError(e.getMessage());
      }

      // Plain HTTP URIs return here without consulting the validator, so they never cause the
      // certificate dialog.
      return;
    }

    URLSecurityValidationResult securityValidationResult = mSecurityValidator.checkURI(uri);
    try
    {
      switch (securityValidationResult.getTrustLevel())
      {
        // Root and installed certificates both map to the root-certificate trust level.
        case RootCertifcates:
        case InstalledCertificates:
          mTrustManagerHandler.setTrustManger(TrustLevel.RootCertifcates);
          break;

        case AcceptedCertificates:
          mTrustManagerHandler.setTrustManger(TrustLevel.AcceptedCertificates);
          break;

        case Untrusted:
          // The user is only asked if the host answers; for an unreachable server a warning is
          // logged and the trust manager is left unchanged.
          boolean isReachable = TrustManagerHandler.pingHost(uri.getHost(), uri.getPort());
          if (!isReachable)
          {
            logUncriticalError(String.format("Server %s is not reachable", uri.toString()));
            break;
          }

          String dialogText = NlsMap.getNlsText("UNBEKANNTES_ZERTIFIKAT_AUF_SERVER_1_WOLLEN_SIE_DIESEM_SERVER_VER", uri.getHost());
          int dialogResult = JOptionPane.showConfirmDialog(null, dialogText, NlsMap.getNlsText("FRAGE"), JOptionPane.YES_NO_OPTION);
          if (dialogResult == JOptionPane.YES_OPTION)
          {
            // On consent, the certificates fetched from the server are added to the trust manager
            // before switching to accepted certificates, so later connections to this server trust
            // them.
            List<X509Certificate> certificates = mTrustManagerHandler.certificateFromURL(uri);
            for (X509Certificate certificate : certificates)
            {
              mTrustManagerHandler.getTrustManager().addTrustedCertificates(certificate);
            }
            mTrustManagerHandler.setTrustManger(TrustLevel.AcceptedCertificates);
          }
          else
          {
            ch.abacus.abaclient.launcher.SecurityException exception = new ch.abacus.abaclient.launcher.SecurityException(String.format("Certificate of Server: %s is not trusted.", uri.toString()));

            // untrustIsFatal chooses between a severe log with an error dialog and a warning only;
            // the catch block below makes the same choice for exceptions.
            if (untrustIsFatal)
            {
              criticalExceptionOccurred(new ch.abacus.abaclient.launcher.SecurityException(exception));
            }
            else
            {
              logUncriticalException(exception);
            }
          }
          break;

        default:
          break;
      }

    }
    catch (ch.abacus.abaclient.launcher.SecurityException | IOException e)
    {
      if (untrustIsFatal)
      {
        criticalExceptionOccurred(e);
      }
      else
      {
        logUncriticalException(e);
      }
    }
  }

  /**
   * Analyze the running version and compere with installed versions
   * @return version comparison object
   */
  public VersionsInfo getVersionsInfo()
  {
    // Created and initialised on the first call, then returned from the cached field.
    if (mVersionsInfo == null)
    {
      mVersionsInfo = new VersionsInfo();
      mVersionsInfo.init();
    }

    return mVersionsInfo;
  }

  /**
   * Called on security exception
   * @param e raised exception
   */
  private void criticalExceptionOccurred(Exception e)
  {
    LOG.log(Level.SEVERE, e.getMessage(), e);
    DialogCenter.showExceptionDialog(e, e.getMessage());
  }

  private void logUncriticalException(@Nonnull Exception e)
  {
    LOG.log(Level.WARNING, e.getMessage(), e);
  }

  private void logUncriticalError(@Nonnull String error)
  {
    LOG.log(Level.WARNING, error);
  }

  /**
   * Both retention values required by IFileCleaner are taken from the current settings.
   */
  @Override
  public int getDaysToKeepLogFiles()
  {
    return getAbaClientSettings().getDaysToKeepLogFiles();
  }

  @Override
  public int getDaysToKeepJarFiles()
  {
    return getAbaClientSettings().getDaysToKeepJarFiles();
  }

}
