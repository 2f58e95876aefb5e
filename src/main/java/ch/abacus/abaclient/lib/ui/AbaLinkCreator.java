/*
 * Asks the user where to save a link file for a given AbaURI and writes the URI's text there
 * through FileManager. A single-selection save dialog suggests "new.abalink". If the chosen name
 * lacks the suffix, it is appended. If the target already exists, the user must confirm before it
 * is overwritten. Any IOException from writing goes to the caller.
 */
package ch.abacus.abaclient.lib.ui;

import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.java.net.AbaURI;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class AbaLinkCreator
{
  public static void doCreateAbaLinkFile(final AbaURI uri, final Component parent) throws IOException
  {
    final var fileChooser = new JFileChooser();
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setFileFilter(new FileFilter()
    {
      @Override
      public boolean accept(final File f)
      {
        if (f != null && f.exists())
        {
          // Directories stay listed so the user can navigate. Regular files are shown only with
          // the .abalink suffix, and paths that do not exist are hidden.
          return !f.isFile() || f.isFile() && f.getPath().endsWith(".abalink");
        }
        return false;
      }

      @Override
      public String getDescription()
      {
        return "abalink";
      }
    });
    fileChooser.setMultiSelectionEnabled(false);
    fileChooser.setSelectedFile(new File("new.abalink"));
    if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
    {
      File abaclientFile = fileChooser.getSelectedFile();
      // For example, a typed name "office" becomes "office.abalink" in the same folder, and the
      // existence check below applies to that new name.
      if (!abaclientFile.getName().endsWith(".abalink"))
      {
        abaclientFile = new File(abaclientFile.getAbsolutePath() + ".abalink");
      }
      // Answering No, or closing the prompt, writes nothing and returns normally, so the caller
      // cannot tell this apart from a successful save.
      if (abaclientFile.exists())
      {
        // fragen, ob wir das File überschreiben wollen
        if (JOptionPane
          .showConfirmDialog(parent, NlsMap.getNlsText("DIE_DATEI_BESTEHT_BEREITS_WOLLEN_SIE_SIE_UEBERSCHREIBENC"),
                             NlsMap.getNlsText("FRAGE"),
                             JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
          FileManager.createAbaLinkFile(uri.toString(), abaclientFile);
        }
      }
      else
      {
        FileManager.createAbaLinkFile(uri.toString(), abaclientFile);
      }
    }
  }
}
