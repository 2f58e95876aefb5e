/*
 * Decides where each browser download is saved. A download whose suggested name has the extension
 * "abalink" is written to a temporary file, which is passed to IAbaLinkDownloadHandler when the
 * download finishes; any other download asks the user for a destination. Both paths block the
 * download callback thread with EventQueue.invokeAndWait, so the temp-file creation or dialogs run
 * on the Swing event thread, and they get the result back through an AtomicReference. When no file
 * results, the download is cancelled.
 */
package ch.abacus.abaclient.lib.view;

import ch.abacus.abaclient.lib.DialogCenter;
import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.New;
import ch.abacus.java.nls.ClientNls;

import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.download.event.DownloadFinished;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

final class DownloadHandlerImpl implements StartDownloadCallback
{
    private static final Logger LOG = Logger.getLogger(DownloadHandlerImpl.class.getSimpleName());
    /**
     * Parent component for the save, error and overwrite dialogs.
     */
    private final JComponent      mComponent;
    private final IAbaLinkDownloadHandler mDownloadHandler;

    DownloadHandlerImpl(JComponent component, IAbaLinkDownloadHandler downloadHandler)
    {
        mComponent = component;
        mDownloadHandler = downloadHandler;
    }

    @Override
    public void on(Params params, Action action)
    {
        String extension = FileUtil.getExtensionFromName(params.download().target().suggestedFileName());
        if (extension.equals("abalink"))
        {
            downloadAbaLink(params, action);
        }
        else
        {
            downloadFile(params, action);
        }
    }

    private void downloadAbaLink(Params params, Action action)
    {
        try
        {
            AtomicReference<File> retDestinationFile = New.atomicReference();
            // The temp file is created on the event thread because a failure shows an error dialog
            // there; the callback thread waits until it is done.
            EventQueue.invokeAndWait(() -> retDestinationFile.set(createTempFile(params.download().target().suggestedFileName())));
            File tempFile = retDestinationFile.get();
            if (tempFile != null)
            {
                action.download(tempFile.toPath());

                // register finish listener
                Download download = params.download();
                // handleFile receives the temp file only when the DownloadFinished event fires,
                // not when the download starts.
                download.on(DownloadFinished.class, event -> mDownloadHandler.handleFile(tempFile));
            }
            else
            {
                // A null temp file means creation failed and the error was already shown, so the
                // download is dropped.
                action.cancel();
            }
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored before the exception is rethrown unchecked, so
            // callers further up can still see it.
            Thread.currentThread().interrupt();
            throw ExceptionUtil.toUnchecked(e);
        }
        catch (InvocationTargetException e)
        {
            throw ExceptionUtil.toUnchecked(e);
        }

    }

    /**
     * On an IOException this logs the error, shows an error dialog and returns null; callers treat
     * null as cancel.
     */
    @Nullable
    private File createTempFile(String filePath)
    {
        try
        {
            return FileManager.tmpFile(filePath, true);
        }
        catch (IOException e)
        {
            LOG.log(Level.SEVERE, "Unable to create tmp-File.", e);
            DialogCenter.showExceptionDialog(e, NlsMap.getNlsText("ES_KANN_KEINE_TEMPORAERE_DATEI_ERSTELLT_WERDEN"));
            return null;
        }
    }

    private void downloadFile(Params params, Action action)
    {
        try
        {
            File destinationFile = new File(params.download().target().suggestedFileName());
            AtomicReference<File> retDestinationFile = New.atomicReference();
            EventQueue.invokeAndWait(() -> retDestinationFile.set(chooseDestinationInEdt(destinationFile)));
            File ret = retDestinationFile.get();
            if (ret != null)
            {
                action.download(ret.toPath());
            }
            else
            {
                action.cancel();
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw ExceptionUtil.toUnchecked(e);
        }
        catch (InvocationTargetException e)
        {
            throw ExceptionUtil.toUnchecked(e);
        }

    }

    /**
     * Must run on the event thread. Returns null if the chooser is cancelled, the folder is not
     * writable, or the overwrite question is cancelled or closed; Yes returns the existing file.
     */
    @Nullable
    private File chooseDestinationInEdt(File destinationFile)
    {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle(ClientNls.getTranslatedText("SAVE"));
        fileChooser.setSelectedFile(destinationFile);

        String destinationFileName = destinationFile.getName();
        // The extension is the text after the last dot: "report.tar.gz" gives "gz". "README" and
        // "name." leave it empty, so no filter is set.
        int lastIndexOf = destinationFileName.lastIndexOf('.');
        String fileExtension = "";
        if (lastIndexOf != -1)
        {
            fileExtension = destinationFileName.substring(lastIndexOf+1);

            if (!fileExtension.isEmpty())
            {
                fileChooser.setFileFilter(new FileNameExtensionFilter("*." + fileExtension, fileExtension));
            }
        }
        
        int ret = fileChooser.showSaveDialog(mComponent);
        if (ret != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }

        File selectedFile = fileChooser.getSelectedFile();

        // security check
        if (!selectedFile.getParentFile().canWrite())
        {
            JOptionPane.showMessageDialog(mComponent, "Permissions Error: Cannot create file in " + selectedFile.getParent(), "Access Denied", JOptionPane.DEFAULT_OPTION);
            return null;
        }
        
        // add Extension if not set
        if (!selectedFile.getName().endsWith(fileExtension))
        {
            selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + "." + fileExtension);
        }
        
        if (selectedFile.exists())
        {
            ret = JOptionPane.showConfirmDialog(mComponent, ClientNls.getTranslatedTextArgs("FILE_ALREADY_EXISTS_CHOICE", new String[]{selectedFile.getName()}), ClientNls.getTranslatedText("OVERWRITE"), JOptionPane.YES_NO_CANCEL_OPTION);
            // Closing the question without an answer cancels like the cancel button.
            if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION)
            {
                return null;
            }
            if (ret == JOptionPane.NO_OPTION)
            {
                // No reopens the chooser with the current choice preselected, and each No adds one
                // level of recursion.
                return chooseDestinationInEdt(selectedFile);
            }
        }

        return selectedFile;
    }

}
