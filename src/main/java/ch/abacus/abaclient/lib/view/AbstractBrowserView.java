/*
 * Creates JxBrowser browsers for Swing views and reuses one Engine per user-data folder through
 * the engine cache held by GlobalBase. initBrowser adjusts the folder path and gets an engine from
 * createEngine, retrying with suffixed folders if creation throws, then opens a browser that
 * refuses to save passwords. createEngine checks the cache first; otherwise it builds an
 * off-screen engine with a language taken from the default locale, turns off autofill, applies any
 * proxy settings and caches the engine. showUrl loads a page into a browser's main frame, and
 * createAndShowBrowserFrame puts a BrowserView into a visible, centred JFrame.
 */
package ch.abacus.abaclient.lib.view;

import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.GlobalBase;
import ch.abacus.abaclient.lib.ViewHelper;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.abaclient.lib.proxy.AbstractUserProxy;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.OSUtil;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.SavePasswordCallback;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.net.proxy.Proxy;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public abstract class AbstractBrowserView
{
    protected static final Logger LOG = Logger.getLogger(AbstractBrowserView.class.getSimpleName());

    /**
     * Shared client state that supplies the engine cache, keyed by user-data folder path, and the
     * optional proxy settings.
     */
    protected final GlobalBase mGlobalBase;

    public AbstractBrowserView(@Nonnull GlobalBase globalAbaClient)
    {
        mGlobalBase = globalAbaClient;
    }

    /**
     * @param browserContextPath User folder--folder(userData)
     */
    public Browser initBrowser(@Nonnull String browserContextPath)
    {
        Engine engine;

        // JxBrowser license key
        System.setProperty("jxbrowser.license.key", "YOUR_JXBROWSER_LICENSE_KEY");

        try
        {
            // On Windows, where case does not tell folders apart, the path is lower-cased before any
            // engine is created or cached, so paths differing only in case share one engine cache
            // key; elsewhere the path is kept as given.
            if (OSUtil.isWindows())
            {
                browserContextPath = browserContextPath.toLowerCase();
            }
            engine = createEngine(browserContextPath);
        }
        catch (Exception e)
        {
            try
            {
                engine = createEngine(browserContextPath + "_1");
            }
            catch (Exception e1)
            {
                engine = createEngine(browserContextPath + "_2");
            }
        }

        Browser browser = engine.newBrowser();
        // Every save-password request is answered with neverSave, so the browser stores no
        // credentials.
        browser.set(SavePasswordCallback.class, (sp, tell) -> tell.neverSave());
        return browser;
    }

    /**
     * The cache key is the exact path string, and a cached engine is returned as it was first
     * configured, even if the locale or proxy settings have changed since. The engine is cached
     * only after it is fully configured, so nothing is cached when Engine.newInstance throws.
     */
    private Engine createEngine(String userDataDir)
    {
        // try to re-use created engine
        if (mGlobalBase.getEngineCache().containsKey(userDataDir))
        {
            return mGlobalBase.getEngineCache().get(userDataDir);
        }

        if (OSUtil.isWindows())
        {
            if (!FileManager.isAbacusG4Mode())
            {
                // This system property is set only on Windows outside G4 mode, and before the
                // engine is created.
                System.getProperties().setProperty("jxbrowser.chromium.verification.off", "true");
            }
        }

        // Only the language code of the default locale is used: "fr" gives FRENCH, "en" gives
        // ENGLISH_UK, "it" gives ITALIAN, and any other code, such as "de" or "es", gives GERMAN.
        String langCode = Locale.getDefault().getLanguage().toLowerCase();
        Language language;
        switch (langCode)
        {
            case "fr":
                language = Language.FRENCH;
                break;
            case "en":
                language = Language.ENGLISH_UK;
                break;
            case "it":
                language = Language.ITALIAN;
                break;
            default:
                language = Language.GERMAN;

        }
        Engine result = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.OFF_SCREEN)
            .disableChromiumTraffic()
            .language(language)
            .userDataDir(new File(userDataDir).toPath())
            .addSwitch("--disable-google-traffic") // no google traffic at all
            .addSwitch("--enable-cookie-encryption")
            .build());

        result.profiles().defaultProfile().preferences().disableAutofill();

        // With no proxy settings, no proxy configuration is applied to the engine; a user proxy
        // also sets up authentication on the engine's network.
        AbstractProxy proxySetting = mGlobalBase.getProxy();
        if (proxySetting != null)
        {
            Proxy proxy = result.proxy();
            proxySetting.addProxyToContextParameter(proxy);
            if (proxySetting instanceof AbstractUserProxy abstractUserProxy)
            {
                abstractUserProxy.setAuthRequired(result.network());
            }
        }

        mGlobalBase.getEngineCache().put(userDataDir, result);

        return result;

    }

    /**
     * Exceptions, including the IllegalStateException thrown when there is no main frame, are
     * logged and not passed on; other Throwables are rethrown unchecked. Focus is requested on the
     * event dispatch thread after loading starts.
     */
    protected void showUrl(Browser browser, String url, BrowserView browserView)
    {
        try
        {
            Frame frame = browser.mainFrame().orElseThrow(() -> new IllegalStateException("Main frame not present. Could not load URL: " + url));
            frame.loadUrl(url);

            SwingUtilities.invokeLater(browserView::requestFocusInWindow);
        }
        catch (Exception e)
        {
            LOG.log(Level.SEVERE, "Error while load " + url, e);
        }
        catch (Throwable e)
        {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    public static String errorTextUnableToCreateBrowser()
    {
        return NlsMap.getNlsText("FEHLER_BEIM_OEFFNEN_DES_ABACLIENT_BROWSERS_MOEGLICHERWEISE_IST_E");
    }

    /**
     * If exitOnClose is false, the frame keeps the JFrame default close operation.
     * setLocationRelativeTo(null) centres the frame on screen, and it is made visible before it is
     * brought to the front and focused.
     */
    @SuppressWarnings("WeakerAccess")
    public JFrame createAndShowBrowserFrame(@Nonnull BrowserView browserView, @Nonnull String title, int width, int heigth, boolean exitOnClose)
    {
        JFrame frame = new JFrame(title);
        if (exitOnClose)
        {
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        }
        frame.add(browserView, BorderLayout.CENTER);
        frame.setSize(width, heigth);
        ViewHelper.setIconToFrame(frame);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        frame.toFront();
        frame.requestFocus();
        return frame;
    }

}
