package ch.abacus.abaclient.lib;

import ch.abacus.abaclient.launcher.SimpleLogger;
import ch.abacus.abaclient.lib.io.AbaClientFileUtil;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.atk.start.STRLinkFileContainer;
import ch.abacus.java.AbaClientUtil;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.ulc.client.AbacusLauncher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Static methods for file management.
 */
public class FileManager
{
  public static final String ABALINK_FILE_EXTENSION = "abalink";
  public static final String JSON_FILE_EXTENSION = "json";
  public static final String ABALINK = "." + ABALINK_FILE_EXTENSION;
  public static final String JSON = "." + JSON_FILE_EXTENSION;
  public static final String CLIENT_SETTING = "abaclient" + JSON;
  public static final String MANAGER_SETTING = "abaclientmanager" + JSON;

  public static final String ABACUSG4 = ".abamenu";

  /**
   * System property for g4 Mode
   */
  public static final String USER_HOME_SUB = "abaclient.user.home.root.sub";

  /**
   * System property for USB Mode
   */
  public static final String USER_HOME_ROOT = "abaclient.user.home.root.usb";
  private static final Logger LOG = Logger.getLogger(FileManager.class.getSimpleName());

  /**
   * Not used
   */
  protected FileManager()
  {
    // Nothing to do
  }

  /**
   * Checks if application is started in AbaClient G4 mode.
   * @return true if started in g4, otherwise false
   */
  public static boolean isAbacusG4Mode()
  {
    // Only presence counts; any value, even an empty one, turns the mode on.
    return System.getProperty(USER_HOME_SUB) != null;
  }
  
  public static boolean isJRERunner()
  {
    return System.getProperty("abaclient.user.start.jrerunner") != null;
  }
  
  /**
   * Checks if application is started in AbaClient USB mode.
   * @return true if started in usb mode, otherwise false
   */
  public static boolean isUSBMode()
  {
    return System.getProperty(USER_HOME_ROOT) != null;
  }

  /**
   * Returns the configuration directory
   * @return configuration directory
   */
  @Nonnull
  public static File userDirectory()
  {
    return AbaClientUtil.userDirectory();
  }

  @Nonnull
  public static File abaLaunchConfigDirectory()
  {
    return AbaClientUtil.abaLaunchConfigDirectory();
  }

  /**
   * Sets directory for native assets etc. in g4 mode
   */
  public static void setUserG4Directory()
  {
    System.setProperty(USER_HOME_SUB, ABACUSG4);
    LOG.info("setUserG4Directory");
  }

  /**
   * Returns the default directory to store native assets etc. and caches libraries
   * @return default directory to store native assets etc. and caches libraries
   */
  @Nonnull
  public static File userAbaClientFolder()
  {
    return AbaClientUtil.userAbaClientFolder();
  }

  /**
   * File to navigate standard java launcher to bypass blocking and notification of the missing file
   * @return jnlp file
   */
  public static File jnlpAllow()
  {
    if (OSUtil.isLinux())
    {
      return new File(getLinuxRoot(), "jnlp.allow");
    }

    return new File(".", "jnlp.allow");
  }

  /**
   * Returns the main root folder
   * @return main root folder
   */
  private static File browserDataMainFolder()
  {
    final File RET_FILE = new File(abaLaunchConfigDirectory(), "browserdata");
    if (!RET_FILE.exists())
    {
      RET_FILE.mkdirs();
    }

    return RET_FILE;
  }

  /**
   * Returns folder to store data for specified server
   * @param uri server url
   * @return folder to store data for specified server
   */
  public static File browserDataFolder(@Nonnull URI uri)
  {
    final File RET_FILE;

    if (isUSBMode())
    {
      // USB mode keeps browser data under the launcher user directory with a prefixed name per
      // host, not in the config directory.
      RET_FILE = new File(AbacusLauncher.getUserDir(), "usb_browser_" + uri.getHost());
    }
    else
    {
      RET_FILE = new File(browserDataMainFolder(), uri.getHost());
    }

    if (!RET_FILE.exists())
    {
      RET_FILE.mkdirs();
    }

    return RET_FILE;
  }

  static Path tmpPath()
  {
    File tmpDirectroy = new File(System.getProperty("java.io.tmpdir"));
    File tmpAbacusDirectory = new File(tmpDirectroy, "abacus");
    File tmpAbaClientDirectory = new File(tmpAbacusDirectory, ".abaclient");

    if (!tmpAbaClientDirectory.exists())
    {
      tmpAbaClientDirectory.mkdirs();
    }

    return tmpAbaClientDirectory.toPath();
  }

  public static void cleaningTmpDirectory()
  {
    // A file counts as old when it was last modified more than 48 hours before this call.
    final long THRESHOLD_DATE = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
    // The tree is walked recursively, and the age filter applies to files only; directories are
    // skipped below, so emptied folders remain.
    Iterator<File> filesToDelete = FileUtils.iterateFiles(tmpPath().toFile(), new AgeFileFilter(THRESHOLD_DATE), TrueFileFilter.TRUE);
    while (filesToDelete.hasNext())
    {
      final File FILE = filesToDelete.next();
      if (FILE.isDirectory())
      {
        // directories are kept
        continue;
      }

      FILE.delete(); // just a delete attempt - no check needed
    }
  }

  /**
   * Returns the java executable
   * @return java executable
   * @param version Java version to use
   */
  public static File fileJavaExe(JREVersion version)
  {
    // A jrepath file in the working directory replaces the usual lookup with the directory named
    // in it.
    File jrepath = new File(".", "jrepath");
    if (!jrepath.exists())
    {
      return findJavaExecutable(version);
    }
    else
    {
      try
      {
        String customPath = FileUtil.readStringFromFile(jrepath);
        // Line breaks and surrounding blanks are stripped so a path saved with a trailing newline
        // still resolves.
        customPath = customPath.replace("\n", "");
        customPath = customPath.replace("\r", "");
        customPath = customPath.trim();

        SimpleLogger.write("Use custom JRE path: " + customPath);
        File customJreDir = new File(customPath);

        // The copy runs only the first time; an existing directory is used as it is and is never
        // checked for a JRE.
        if (!customJreDir.exists())
        {
          // The found executable sits in <jre>/bin, so two parent steps give the JRE root that
          // gets copied.
          final File JRE_DIR = findJavaExecutable(version).getParentFile().getParentFile();
          SimpleLogger.write("Copy JRE '" + JRE_DIR + "' to custom path.");

          FileUtil.mkdirsAndCheck(customJreDir);
          AbaClientFileUtil.copyDirectory(JRE_DIR.toPath(), customJreDir.toPath()); // Copies the complete jre-folder to the customJreDir
          SimpleLogger.write("JRE copied.");
        }
        else
        {
          SimpleLogger.write("Custom JRE path already exists");
        }

        return FileUtil.concat(customJreDir, "bin", javaExecutableName());
      }
      catch (Exception e)
      {
        // All failures, the read and the copy included, are rethrown unchecked, so callers get no
        // fallback executable.
        throw ExceptionUtil.toUnchecked(e);
      }
    }
  }

  /**
   * Returns jre_run/bin for ls build
   * @return jre_run/bin folder
   */
  public static File getJreRun()
  {
    // The backslash makes this a single path segment on non-Windows systems, so there it is only
    // found when such a name exists.
    return new File(getWorkingDir(), "jre_run\\bin");
  }

  /**
   * Returns java executable to execute application
   * @param version java version
   * @return java executable to execute application
   */
  private static File findJavaExecutable(JREVersion version)
  {
    // A jre_run\bin folder in the working directory wins over every other source, G4 mode
    // included.
    final File JRE_RUN = getJreRun();

    if (JRE_RUN.exists())
    {
      // Windows ls version
      return new File(JRE_RUN, javaExecutableName());
    }

    if (FileManager.isAbacusG4Mode())
    {
      File file = new File(FileUtil.concat(System.getProperty("java.home"), "bin", javaExecutableName()));

      if (file.exists())
      {
        return file;
      }

      // In G4 mode the fallback is a jre folder next to the working directory.
      final String WORKING_DIR_PARENT = new File(getWorkingDir()).getParent();
      return new File(new File(WORKING_DIR_PARENT, "jre\\bin"), javaExecutableName());
    }

    // The environment variable named by the version is used without checking that the executable
    // exists.
    String javaHome = System.getenv(version.getSystemEnvJavaHome());

    if (!StringUtil.isEmpty(javaHome))
    {
      return new File(FileUtil.concat(javaHome, "bin", javaExecutableName()));
    }

    // Is supposed to be running from several directories with JRE's
    File javaExe = getJreExe(version);
    if (javaExe.exists())
    {
      return javaExe;
    }

    // FallBack
    return new File(FileUtil.concat(System.getProperty("java.home"), "bin", javaExecutableName()));

  }

  /**
   * Returns the java executable inside the installation for the given version
   * @param version java version
   * @return java executable inside the installation
   */
  public static File getJreExe(JREVersion version)
  {
    final String SUB_FOLDER = version.getSubFolder();

    File javaExe;

    if (OSUtil.isMac())
    {
      javaExe = FileUtil.concat(getOSXContensRoot(), "Plugins", "Java.Runtime", "Contents", "Home", SUB_FOLDER, "bin", javaExecutableName());
    }
    else if (OSUtil.isLinux())
    {
      javaExe = FileUtil.concat(getLinuxRoot(), SUB_FOLDER, "bin", javaExecutableName());
    }
    else
    {
      javaExe = FileUtil.concat(new File(getWorkingDir()), SUB_FOLDER, "bin", javaExecutableName());
    }

    return javaExe;
  }

  /**
   * Returns abac folder
   * @return abac folder
   */
  public static File mainInstallationPath()
  {
    return new File(getWorkingDir()).getParentFile();
  }

  public static File getLoggingProperties()
  {
    if (OSUtil.isMac())
    {
      return new File(getOSXResources(), "abaclient.logging.properties");
    }
    else
    {
      return new File(binFolder(), "abaclient.logging.properties");
    }
  }

  public static String getAbacusLoggingProperties()
  {
    if (isAbacusG4Mode())
    {
      return "../system/client.logging.properties";
    }

    if (OSUtil.isWindows())
    {
      return "bin/abacus.logging.properties";
    }
    else
    {
      return "abacus.logging.properties";
    }
  }

  public static String getWorkingDir()
  {
    return System.getProperty("user.dir");
  }

  private static File binFolder()
  {
    if (OSUtil.isWindows())
    {
      return new File(getWorkingDir(), "bin");
    }
    else
    {
      return new File(getWorkingDir());
    }
  }

  /**
   * Any non-directory file whose name holds "manager" in any case counts, so a settings file with
   * that word also matches.
   */
  public static boolean containsManagerExe()
  {
    File[] filesInDirectory = binFolder().listFiles();

    // listFiles returns null when the bin folder is missing or unreadable; that counts as no
    // manager.
    if (filesInDirectory == null)
    {
      return false;
    }

    for (File fileInDir : filesInDirectory)
    {
      if (fileInDir == null || fileInDir.isDirectory())
      {
        continue;
      }

      if (fileInDir.getName().toLowerCase().contains("manager"))
      {
        return true;
      }
    }

    return false;
  }

  public static String macAbacusLogo()
  {
    if (isAbacusG4Mode())
    {
      File logo = new File(userAbaClientFolder(), "abacus_logo_50x50.png");
      if (!logo.exists())
      {
        try
        {
          // In G4 mode there is no app bundle, so the logo is copied out of the classpath once and
          // that copy is reused.
          FileUtil.writeStreamToFile(logo, FileManager.class.getResourceAsStream("/ch/abacus/abaclient/abacus_logo_50x50.png"));
        }
        catch (IOException ex)
        {
          LOG.log(Level.WARNING, "copy abacus icon failed", ex);
        }
      }

      return logo.getAbsolutePath();
    }
    else
    {
      return new File(getOSXResources(), "abacus_logo_50x50.png").getAbsolutePath();
    }
  }

  public static Icon iconHelp()
  {
    return new ImageIcon(FileManager.class.getResource("/ch/abacus/abaclient/icons/help_16.png"));
  }

  private static File getOSXResources()
  {
    return FileUtil.concat(getOSXContensRoot(), "Resources");
  }

  private static File getOSXContensRoot()
  {
    return new File(System.getProperty("ch.abacus.applicationdir"), "Contents");
  }

  private static File getLinuxRoot()
  {
    // Checks /opt/abaclient first, then /usr/lib/abaclient, then falls back to the working directory
    File result = new File("/opt", "abaclient");

    if (!result.exists())
    {
      result = new File("/usr/lib/abaclient");

      if (!result.exists())
      {
        result =  new File(getWorkingDir());
      }
    }

    return result;
  }

  public static File tmpFile(@Nonnull String extension) throws IOException
  {
    return tmpFile(extension, true);
  }

  /**
   * Returns a new temporary file, optionally marked for deletion on JVM exit.
   * @param extension the filename extension
   * @param deleteOnExit whether the file is deleted on JVM exit
   * @return a temporary file
   * @throws IOException if a tmp file could not be created
   */
  public static File tmpFile(@Nonnull String extension, boolean deleteOnExit) throws IOException
  {
    // Files land in the shared abacus/.abaclient temp folder, which cleaningTmpDirectory empties
    // of files older than two days.
    File tempFile = File.createTempFile("abaclient-", "." + extension, FileManager.tmpPath().toFile());
    if (deleteOnExit)
    {
      tempFile.deleteOnExit();
    }
    return tempFile;
  }

  public static File tmpDir(String dirName)
  {
    final File RET_FILE = new File(FileManager.tmpPath().toFile(), dirName);

    if (!RET_FILE.exists())
    {
      RET_FILE.mkdirs();
    }

    return RET_FILE;
  }

  @Nonnull
  public static File getAbaClientSettingsFile()
  {
    return new File(abaLaunchConfigDirectory(), FileManager.CLIENT_SETTING);
  }

  @Nonnull
  public static File getAbaClientManagerSettingsFile(@Nullable AbaClientSettings abaClientSettings)
  {
    if (abaClientSettings != null && !StringUtil.isEmpty(abaClientSettings.getAbaClientManagerSettings()))
    {
      return new File(abaClientSettings.getAbaClientManagerSettings());
    }

    return new File(abaLaunchConfigDirectory(), FileManager.MANAGER_SETTING);
  }

  @Nonnull
  public static File serverJarsMainFolder()
  {
    return AbaClientUtil.serverJarsMainFolder();
  }

  @Nonnull
  public static File serverJarsFolder(@Nonnull URI serverUrl)
  {
    // Host and port together name the folder, so one host on two ports gets two caches; a URI
    // without a port gives -1.
    String folderName = serverUrl.getHost() + "_" + serverUrl.getPort();
    final File FILE = new File(serverJarsMainFolder(), folderName);
    if (!FILE.exists())
    {
      FILE.mkdirs();
    }
    return FILE;
  }

  /**
   * Returns the java run time executable
   * @return java run time executable
   */
  @Nonnull
  private static String javaExecutableName()
  {
    String ret = "java";
    if (OSUtil.isWindows())
    {
      ret += ".exe";
    }
    return ret;
  }

  /**
   * Returns the java web start executable
   * @return java web start executable
   */
  @Nonnull
  protected static String javawsExecutableName()
  {
    String ret = "javaws";
    if (OSUtil.isWindows())
    {
      ret += ".exe";
    }
    return ret;
  }

  /**
   * Delete old log-files in the log directory
   * @param logfileKeepCount Keeps x days
   */
  public static void deleteOldLogFiles(int logfileKeepCount)
  {
    try
    {
      // LocalDate minusDays(long daysToSubtract)
      // Subtracts the specified number of days from this date returning a new date.
      final LocalDate DELETE_BEFORE = LocalDate.now().minusDays(logfileKeepCount - 1);
      // Only plain names are matched, so the filter runs over the top level of the config
      // directory and nothing below it.
      final File[] LOG_FILES_IN_PATH = abaLaunchConfigDirectory().listFiles((dir, name) ->
      {
        if (!StringUtil.endsWith(name, ".log") && !StringUtil.endsWith(name, ".close"))
        {
          return false;
        }

        // Names shorter than 14 characters that end in .log or .close are deleted without any date
        // check, because no date can be parsed from them.
        if (name.length() >= 14)
        {
          try
          {
            final String SUB_STRING_LOG_FILE_NAME;
            // A name starting with this 16-character prefix carries its yyyy-MM-dd date at
            // characters 16 to 25; any other name must start with the date itself.
            if (name.startsWith("AbacusUlcClient-"))
            {
              SUB_STRING_LOG_FILE_NAME = name.substring(16, 26);
            }
            else
            {
              SUB_STRING_LOG_FILE_NAME = name.substring(0, 10);
            }

            // A name with no valid ISO date at the expected place throws here and the file is
            // kept.
            return LocalDate.parse(SUB_STRING_LOG_FILE_NAME, DateTimeFormatter.ISO_DATE).isBefore(DELETE_BEFORE);
          }
          catch (Exception e1)
          {
            LOG.log(Level.INFO, "Unable to read date: " + name, e1);
            return false;
          }
        }

        return true;
      });

      // listFiles returns null when the directory is missing or unreadable, so the loop only runs
      // when it returned files.
      if (LOG_FILES_IN_PATH != null && LOG_FILES_IN_PATH.length > 0)
      {
        for (File logFile : LOG_FILES_IN_PATH)
        {
          logFile.delete(); // just a normal delete (not forced)
        }
      }
    }
    catch (Exception e)
    {
      LOG.log(Level.SEVERE, "Unable to delete files in log-path", e);
    }
  }

  public static File infoFileFromJarFile(File jarFile)
  {
    return FileUtil.addExtension(FileUtil.removeExtension(jarFile), ".jarinfo");
  }

  /**
   * Deletes File
   * @param fileToDelete File to Delete
   */
  public static void deleteFile(@Nonnull File fileToDelete)
  {
    if (!fileToDelete.delete())
    {
      LOG.log(Level.SEVERE, "Unable to delete file: " + fileToDelete.getAbsolutePath());
    }
  }

  public static void deleteCache()
  {
    LOG.log(Level.INFO, "Deleting server jars");
    File serverJarsMainFolder = serverJarsMainFolder();
    FileUtil.deleteContent(serverJarsMainFolder);

    File userAbaClientFolder = userAbaClientFolder();
    // The subfolder named abaclient is kept with its content; other subfolders are emptied but
    // kept.
    for (File file : FileUtil.listFiles(userAbaClientFolder))
    {
      if (file.isFile())
      {
        FileUtil.delete(file);
      }
      else if (file.isDirectory() && !file.getName().equals("abaclient"))
      {
        FileUtil.deleteContent(file);
      }
    }
  }

  public static void deleteCache(URI serverUrl)
  {
    if (serverUrl != null)
    {
      String host = serverUrl.getHost();

      LOG.log(Level.INFO, "Deleting jxbrowser cache / server cache for host " + host);
      File serverJarFolder = serverJarsFolder(serverUrl);
      if (serverJarFolder.exists())
      {
        FileUtil.deleteContent(serverJarFolder);
        // The folder is removed after its content, since File.delete only removes empty
        // directories.
        serverJarFolder.delete();
      }
    }
  }
  
  public static void createAbaLinkFile (String url, File abaclientFile) throws IOException
  {
    STRLinkFileContainer linkFileContainer = new STRLinkFileContainer (url);
    final String OUTPUT = STRGsonFactory.createGson().toJson(linkFileContainer);

    // The JSON is written as UTF-8 regardless of the platform default encoding.
    try (BufferedWriter writer = new BufferedWriter (new OutputStreamWriter(new FileOutputStream(abaclientFile), StandardCharsets.UTF_8)))
    {
      writer.write(OUTPUT);
    }

  }

  public static void createConfigDirectoryIfNonExistent()
  {
    File configDir = abaLaunchConfigDirectory();

    if (!configDir.exists())
    {
      configDir.mkdirs();
    }
  }

  /**
   * Returns the local path for jar files for debug mode
   * @return the local path for jar files
   */
  @Nullable
  public static File getLocalG4JarFolder()
  {
    // There is no local jar folder on macOS, so callers must handle null here.
    if (OSUtil.isMac())
    {
      return null;
    }
    
    File file = new File(FileManager.getWorkingDir());
    
    if (file.exists())
    {
      file = file.getParentFile();
      // The jar folder is only found when the working directory sits right inside a folder named
      // abac.
      if (file.exists() && file.getName().equals("abac"))
      {
        return new File(file, "http_root\\ulc\\lib");
      }
    }
    
    return null;
    
  }
}
