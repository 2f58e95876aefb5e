/*
 * Loads and saves the client settings and the manager settings. On Windows outside G4 and USB
 * mode, client settings live in Preferences, where a machine-wide node can take precedence over
 * the per-user node. Otherwise the client settings are a Gson JSON file, and the manager settings
 * are a JSON file in every mode. The manager file's path depends on the loaded client settings, so
 * it is resolved on first use and then cached. Load failures are logged and replaced by default
 * objects, so callers get a non-null settings object.
 */
package ch.abacus.abaclient.lib.settings;

import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.nls.NlsMap;
import ch.abacus.abaclient.lib.proxy.AbstractProxy;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.prefs.PreferencesUtil;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;

/**
 * Handles the user settings.
 */
public class SettingsHandler {

  private static final Logger LOG = Logger.getLogger(SettingsHandler.class.getSimpleName());

  /**
   * Name of the preference node, used under both the user root and the system root.
   */
  private static final String PREF_KEY = "abaclientsetting";

  /**
   * Fixed when the handler is built, unlike the manager file below.
   */
  public final File mAbaClientSettingsFile = FileManager.getAbaClientSettingsFile();
  /**
   * Null until getAbaClientManagerSettingsFile first resolves it, so code in this class reads it
   * through that getter.
   */
  public File mAbaClientManagerSettingsFile;

  /**
   * Loads the client settings
   *
   * @return the loaded settings
   */
  public AbaClientSettings loadAbaClientSettings() {
    // In registry mode the JSON file is ignored, even if it exists.
    if (useRegistrySettings()) {
      return loadRegistrySettings();
    }

    if (mAbaClientSettingsFile.exists()) {
      final Gson gson = GsonFactory.createAbaClientGson();

      try (Reader reader = STRGsonFactory.readerFromFile(mAbaClientSettingsFile)) {
        final AbaClientSettings abaClientSettings = gson.fromJson(reader, AbaClientSettings.class);
        // An empty file gives null and, like a read error, fresh default settings.
        if (abaClientSettings != null) {
          return abaClientSettings;
        }
      } catch (IOException | JsonSyntaxException | JsonIOException e) {
        // After a read error, fresh default settings are returned.
        LOG.log(Level.SEVERE, "Error loading config file", e);
      }
    }

    // Also reached when the settings file does not exist.
    return createNewAbaClientSettings();
  }

  private AbaClientSettings createNewAbaClientSettings() {
    return new AbaClientSettings();
  }

  /**
   * Saves the client settings
   *
   * @param abaClientSettings The settings to save
   */
  public void saveAbaClientSettings(final AbaClientSettings abaClientSettings) {

    // The same test as in loadAbaClientSettings, so a save is read back from the store it went to.
    if (useRegistrySettings()) {
      saveRegistrySettings(abaClientSettings);
    } else {
      // Makes the parent directories, which the FileOutputStream in saveSettings would not create.
      createFileIfNotExists(mAbaClientSettingsFile);
      saveSettings(GsonFactory.createAbaClientGson(), abaClientSettings, mAbaClientSettingsFile);
    }
  }

  /**
   * Loads the client manager settings
   *
   * @return the loaded settings
   */
  public AbaClientManagerSettings loadAbaClientManagerSettings() {

    // The first call may load the client settings just to find this path.
    if (getAbaClientManagerSettingsFile().exists()) {
      final Gson gson = GsonFactory.createAbaClientManagerGson();

      try (Reader reader = STRGsonFactory.readerFromFile(getAbaClientManagerSettingsFile())) {
        final AbaClientManagerSettings abaClientManagerSettings = gson.fromJson(reader, AbaClientManagerSettings.class);
        // An empty file gives null and the empty default tree.
        if (abaClientManagerSettings == null) {
          return new AbaClientManagerSettings();
        }
        // Rebuilds the parent links throughout the loaded tree before it is handed out.
        abaClientManagerSettings.getRootTile().setParentToChilds();
        // Whatever root name was stored is replaced by the text for the current language.
        abaClientManagerSettings.getRootTile().setName(NlsMap.getNlsText("INSTALLATIONEN")); //Anpassen bei anderer Sprache

        return abaClientManagerSettings;

      } catch (IOException | JsonSyntaxException | JsonIOException e) {
        // After a read error, an empty default tree is returned below.
        LOG.log(Level.SEVERE, "Error loading config file", e);
      }
    }

    return new AbaClientManagerSettings();
  }

  /**
   * Saves the client manager settings
   *
   * @param abaClientManagerSettings The settings to save
   */
  public void saveAbaClientManagerSettings(final AbaClientManagerSettings abaClientManagerSettings) {
    createFileIfNotExists(getAbaClientManagerSettingsFile());
    saveSettings(GsonFactory.createAbaClientManagerGson(), abaClientManagerSettings, getAbaClientManagerSettingsFile());
  }

  /**
   * @return the client manager settings file, determined on first use
   */
  private File getAbaClientManagerSettingsFile() {
    if (mAbaClientManagerSettingsFile == null) {
      // The client settings loaded here are only used to pick the path and are not kept.
      mAbaClientManagerSettingsFile = FileManager.getAbaClientManagerSettingsFile(loadAbaClientSettings());
    }

    return mAbaClientManagerSettingsFile;
  }

  /**
   * Saves the settings
   *
   * @param gson            A Gson instance to write
   * @param dataContainer   The data containert to write
   * @param aSettingsFile   The settings file to write
   */
  public static void saveSettings(final Gson gson, final Object dataContainer, final File aSettingsFile) {
    // Serializing before the file is opened means a Gson failure leaves the existing file
    // untouched.
    final String fileContent = gson.toJson(dataContainer);
    OutputStreamWriter outputStreamWriter = null;
    try {
      // Opening the stream truncates any earlier content. An IOException is logged and not passed
      // to the caller.
      final FileOutputStream fos = new FileOutputStream(aSettingsFile);
      outputStreamWriter = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
      outputStreamWriter.write(fileContent);
    } catch (final IOException e) {
      LOG.log(Level.SEVERE, "ERROR writing to " + aSettingsFile.getAbsolutePath(), e);
    } finally {
      if (outputStreamWriter != null) {
        // Closing the writer flushes the buffered text to the file.
        StreamUtil.close(outputStreamWriter);
      }
    }
  }

  private void createFileIfNotExists(final File file) {
    if (!file.exists()) {
      try {
        file.getParentFile().mkdirs();
        file.createNewFile();
      } catch (final IOException e) {
        LOG.log(Level.SEVERE, "can't create setting file", e);
      }
    }
  }

  private boolean useRegistrySettings() {
    // G4 and USB modes keep the client settings in the JSON file, even on Windows.
    return OSUtil.isWindows() && !FileManager.isAbacusG4Mode() && !FileManager.isUSBMode();
  }

  private AbaClientSettings loadRegistrySettings() {
    // A machine-wide node, if present, is read first.
    AbaClientSettings result = loadLocalMachineRegistrySettings();

    // With no machine node, defaults are overlaid with the per-user node below.
    if (result == null) {
      result = new AbaClientSettings();
    } else if (result.isReadOnly()) {
      final AbaClientSettings abaClientSettingsCurrUser = new AbaClientSettings();

      loadUserRoot(abaClientSettingsCurrUser);
      result.diffCurrUserSettings(abaClientSettingsCurrUser);

      return result;
    }

    // Machine settings that are not read-only are overlaid by whatever the user node holds.
    loadUserRoot(result);
    return result;
  }

  private void loadUserRoot(final AbaClientSettings settings) {
    try {
      // Checking nodeExists first means reading does not create an empty user node.
      if (Preferences.userRoot().nodeExists(PREF_KEY)) {
        final Preferences prefs = getPreferences();

        PreferencesUtil.loadObject(prefs, settings);

        // Recomputes the update channel from the loaded beta flag and the current environment.
        settings.loadChannel();
      }
    } catch (final BackingStoreException e) {
      LOG.log(Level.SEVERE, "can't load CURRENT_USER setting", e);
    }
  }

  private @Nullable AbaClientSettings loadLocalMachineRegistrySettings() {
    try {
      if (!Preferences.systemRoot().nodeExists(PREF_KEY)) {
        return null;
      }

      final Preferences prefs = Preferences.systemRoot().node(PREF_KEY);

      // The proxy adapter has to be registered before loadObject reaches the proxy field.
      // getPreferences is not used here because it opens the user root.
      PreferencesUtil.register(AbstractProxy.class, new PreferenceAbstractProxyAdapter());

      final AbaClientSettings result = new AbaClientSettings();
      PreferencesUtil.loadObject(prefs, result);

      return result;
    } catch (final BackingStoreException e) {
      LOG.log(Level.WARNING, "can't load LOCAL_MACHINE setting", e);
    }
    return null;
  }

  private void saveRegistrySettings(final AbaClientSettings abaClientSettings) {
    try {
      Preferences prefs;

      prefs = getPreferences();
      // Removing the node first drops keys left over from earlier saves, so the node holds only
      // what storeObject writes now.
      prefs.removeNode();

      // A removed Preferences node can no longer be used, so a fresh node is fetched under the
      // same name.
      prefs = Preferences.userRoot().node(PREF_KEY);
      PreferencesUtil.storeObject(prefs, abaClientSettings);
    } catch (final BackingStoreException e) {
      LOG.log(Level.SEVERE, "can't save setting to CURRENT_USER registry", e);
    }
  }

  private Preferences getPreferences() {
    final Preferences prefs = Preferences.userRoot().node(PREF_KEY);

    // Registered on every call, so whichever of load or save runs first already has the proxy
    // adapter in place.
    PreferencesUtil.register(AbstractProxy.class, new PreferenceAbstractProxyAdapter());
    return prefs;
  }
}
