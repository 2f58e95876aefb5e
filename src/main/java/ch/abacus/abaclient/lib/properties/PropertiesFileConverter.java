/*
 * Performs a one-time migration of the old JSON properties file into the newer client and manager
 * settings. doConvert() checks the start mode and whether the file and its marker copy exist,
 * loads the file into a PropertiesContainer, and splits its values into an AbaClientSettings and
 * an AbaClientManagerSettings saved through a SettingsHandler. It then copies the file to its
 * marker name and schedules the original for deletion.
 */
package ch.abacus.abaclient.lib.properties;

import ch.abacus.abaclient.lib.FileManager;
import ch.abacus.abaclient.lib.settings.AbaClientManagerSettings;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;
import ch.abacus.abaclient.lib.settings.SettingsHandler;
import ch.abacus.atk.start.STRGsonFactory;
import ch.abacus.java.FileUtil;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

public class PropertiesFileConverter {

  /**
   * Converts the old properties file into the client and manager settings.
   */
  public static void doConvert() {

    if (FileManager.isAbacusG4Mode() || FileManager.isUSBMode()) {
      return; // bypass in these modes
    }

    File propertiesFile = new File(FileManager.abaLaunchConfigDirectory(), "abaclient.cfg");
    // The marker is the same path the copy below writes to, so once a conversion has run, the
    // marker's presence blocks any further run.
    File oldPropertiesFile = new File(FileManager.abaLaunchConfigDirectory(), "abaclient.cfg_updated");

    if (propertiesFile.exists() && !oldPropertiesFile.exists()) {

      PropertiesContainer propertiesContainer = loadPropertiesContainer(propertiesFile);

      if (propertiesContainer != null) {
        doConvert(propertiesContainer);
      }

      // The copy is made even when loading failed, so an unreadable file is not tried again; the
      // original is scheduled for deletion at normal JVM exit whether or not the copy succeeded.
      try {
        FileUtil.copy(propertiesFile, new File(propertiesFile.getAbsolutePath() + "_updated"));
      } catch (IOException e) {
        Logger.getLogger(PropertiesFileConverter.class.getSimpleName()).log(Level.SEVERE, "error rename file", e);
      }
      propertiesFile.deleteOnExit();
    }
  }

  /**
   * Returns null both for an empty file and for any read or JSON error, so callers cannot tell the
   * two cases apart.
   */
  @Nullable
  static PropertiesContainer loadPropertiesContainer(File propertiesFile) {

    try (Reader reader = STRGsonFactory.readerFromFile(propertiesFile)) {
      PropertiesContainer
          propertiesContainer =
          GsonFactory.createGson().fromJson(reader, PropertiesContainer.class);
      // an empty file yields no container
      if (propertiesContainer == null) {
        return null;
      }
      // Calls setParentToChilds on the root tile after parsing; rootTile() supplies an empty group
      // if the file held none, so this call never meets a null root.
      propertiesContainer.rootTile().setParentToChilds();
      return propertiesContainer;
    } catch (IOException | JsonSyntaxException | JsonIOException ignored) {
    }
    return null;
  }

  private static void doConvert(PropertiesContainer propertiesContainer) {
    SettingsHandler settingsHandler = new SettingsHandler();
    // save ClientSettings
    AbaClientSettings abaClientSettings = createAbaClientSettings(propertiesContainer);
    // Client settings are saved before manager settings, each through its own save call on one
    // SettingsHandler.
    settingsHandler.saveAbaClientSettings(abaClientSettings);

    // save ClientManagerSettings
    AbaClientManagerSettings abaClientManagerSettings = createAbaClientManagerSettings(propertiesContainer);
    settingsHandler.saveAbaClientManagerSettings(abaClientManagerSettings);
  }

  /**
   * Carries over the update, client cleaning, log retention and proxy values; the manager-side
   * values go to createAbaClientManagerSettings instead.
   */
  static AbaClientSettings createAbaClientSettings(PropertiesContainer propertiesContainer) {
    AbaClientSettings settings = new AbaClientSettings();
    settings.setLastTimeUpdatePosponed(propertiesContainer.lastTimeUpdatePosponed());
    settings.setLastUpdateCheck(propertiesContainer.lastUpdateCheck());
    settings.setLastCleaningDoneClient(propertiesContainer.lastCleaningDoneClient());
    settings.setUpdatePending(propertiesContainer.isupdatePending());
    settings.setDaysToKeepLogFiles(propertiesContainer.daysToKeepLogFiles());
    settings.setProxy(propertiesContainer.proxy());
    return settings;
  }

  static AbaClientManagerSettings createAbaClientManagerSettings(PropertiesContainer propertiesContainer) {
    AbaClientManagerSettings settings = new AbaClientManagerSettings();
    settings.setLastCleaningDoneManager(propertiesContainer.lastCleaningDoneManager());
    settings.setManagerBounds(propertiesContainer.managerBounds());
    settings.setRootTile(propertiesContainer.rootTile());
    return settings;
  }


}
