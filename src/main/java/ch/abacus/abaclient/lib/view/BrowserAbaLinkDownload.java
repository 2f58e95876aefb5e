/*
 * Routes a browser's download starts to DownloadHandlerImpl, which uses a new BrowserView for the
 * browser as the parent of its dialogs.
 */
package ch.abacus.abaclient.lib.view;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;

public class BrowserAbaLinkDownload
{

    public static void addDownloadListener(Browser browser, IAbaLinkDownloadHandler downloadHandler)
    {
        BrowserView view = BrowserView.newInstance(browser);
        browser.set(StartDownloadCallback.class, new DownloadHandlerImpl(view, downloadHandler));
    }

}
