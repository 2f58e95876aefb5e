/*
 * Saves and reloads client and manager settings through SettingsHandler in a fresh home per test.
 * By default the client settings go to abaclient.json with the proxy password stored encrypted;
 * once os.name claims Windows they go to the user preferences node instead, and a system node
 * marked read-only takes over days and proxy while user-only values remain. Broken or empty files
 * load as defaults, and the manager tree is written to the path named in the client settings.
 * Because tests change os.name and preference nodes, tearDown restores the one and deletes the
 * other.
 */
package ch.abacus.abaclient.lib.settings;

import static org.junit.jupiter.api.Assertions.*;

import ch.abacus.abaclient.lib.TestSupport;
import ch.abacus.abaclient.lib.proxy.DirectProxy;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.abaclient.lib.proxy.PacProxy;
import ch.abacus.abaclient.lib.tree.AbstractTileData;
import ch.abacus.abaclient.lib.tree.GroupTileData;
import ch.abacus.abaclient.lib.tree.LinkTileData;
import ch.abacus.abaclient.lib.tree.ServerInfo;
import ch.abacus.java.Version;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Saving and loading the client and manager settings with {@link SettingsHandler}: the JSON files,
 * the registry (java.util.prefs) path on Windows and the read-only machine settings.
 */
class SettingsHandlerTest
{
  /**
   * Preference node name used in both the user and the system root; tearDown removes it from both.
   */
  private static final String NODE = "abaclientsetting";
  /**
   * The real os.name, read when the test instance is built, so tearDown can put it back after the
   * Windows test.
   */
  private final String mOsName = System.getProperty("os.name");
  private Path mHome;

  /**
   * Runs once for the class and relies on java.util.prefs.systemRoot being set for the test run.
   */
  @BeforeAll
  static void systemPrefsUnderTarget()
  {
    // Without <systemRoot>/.systemPrefs the JDK would put system preferences below java.home.
    new File(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs").mkdirs();
  }

  @BeforeEach
  void setUp() throws Exception
  {
    mHome = TestSupport.newHome();
    // Preferences picks its factory from os.name once; load it before any test claims Windows.
    Preferences.userRoot();
  }

  @AfterEach
  void tearDown() throws Exception
  {
    // os.name is restored before the nodes are deleted, and each root is flushed so no stored
    // settings reach the next test.
    System.setProperty("os.name", mOsName);
    for (Preferences root : new Preferences[]{Preferences.userRoot(), Preferences.systemRoot()})
    {
      if (root.nodeExists(NODE))
      {
        root.node(NODE).removeNode();
        root.flush();
      }
    }
  }

  private static ManualProxy manualProxy()
  {
    // Manual proxy with credentials and two bypass hosts; equals compares it with the loaded one,
    // and the host list is checked again for order.
    return new ManualProxy("proxy.local", 3128, "anna", "geheim", List.of("a.local", "b.local"));
  }

  /**
   * Shared checks: the loaded proxy equals the saved one and decrypts to the plain password, the
   * stored form carries the cry- prefix, and the whitelist holds the host in lower case.
   */
  private static void assertManualProxy(AbaClientSettings loaded)
  {
    ManualProxy proxy = assertInstanceOf(ManualProxy.class, loaded.getProxy());
    assertEquals(manualProxy(), proxy);
    assertEquals(List.of("a.local", "b.local"), List.copyOf(proxy.getUrlsWithoutProxy()));
    assertEquals("geheim", proxy.getDecryptedPassword());
    assertTrue(proxy.getPassword().startsWith("cry-"));
    assertEquals(List.of("host.example"), loaded.getWhiteList());
  }

  @Test
  void clientSettingsLoadBackFromJsonWithEncryptedPassword() throws Exception
  {
    AbaClientSettings settings = new AbaClientSettings();
    settings.setProxy(manualProxy());
    // Added in mixed case; the shared check expects host.example back.
    settings.addWhiteList("Host.Example");
    settings.setDaysToKeepLogFiles(7);
    new SettingsHandler().saveAbaClientSettings(settings);

    String json = Files.readString(mHome.resolve(".abacus/abaclient/abaclient.json"));
    // The plain password must appear nowhere in the written file.
    assertFalse(json.contains("geheim"));
    AbaClientSettings loaded = new SettingsHandler().loadAbaClientSettings();
    assertManualProxy(loaded);
    assertEquals(7, loaded.getDaysToKeepLogFiles());
  }

  @Test
  void pacProxyLoadsBackAndUnreadableFileGivesDefaults() throws Exception
  {
    AbaClientSettings settings = new AbaClientSettings();
    settings.setProxy(new PacProxy("http://127.0.0.1/proxy.pac"));
    SettingsHandler handler = new SettingsHandler();
    handler.saveAbaClientSettings(settings);
    PacProxy pac = assertInstanceOf(PacProxy.class, new SettingsHandler().loadAbaClientSettings().getProxy());
    assertEquals("http://127.0.0.1/proxy.pac", pac.getURL());

    // Truncated JSON in the handler's own settings file loads as defaults, 30 days and a direct
    // proxy, instead of failing.
    Files.writeString(handler.mAbaClientSettingsFile.toPath(), "{\"daysToKeepLogFiles\": [");
    AbaClientSettings loaded = new SettingsHandler().loadAbaClientSettings();
    assertEquals(30, loaded.getDaysToKeepLogFiles());
    assertEquals(DirectProxy.class, loaded.getProxy().getClass());
  }

  @Test
  void emptySettingsFilesGiveDefaults() throws Exception
  {
    // Zero-length files also give defaults: 30 days and a root without children.
    Path folder = Files.createDirectories(mHome.resolve(".abacus/abaclient"));
    Files.writeString(folder.resolve("abaclient.json"), "");
    Files.writeString(folder.resolve("abaclientmanager.json"), "");
    assertEquals(30, new SettingsHandler().loadAbaClientSettings().getDaysToKeepLogFiles());
    assertEquals(List.of(), new SettingsHandler().loadAbaClientManagerSettings().getRootTile().childTiles());
  }

  @Test
  void windowsStoresInPreferencesAndReadOnlyMachineTakesUserDates() throws Exception
  {
    // Set after setUp has already loaded Preferences, so only the handler sees Windows.
    System.setProperty("os.name", "Windows 10");
    LocalDateTime checked = LocalDateTime.of(2024, 5, 6, 7, 8);
    AbaClientSettings settings = new AbaClientSettings();
    settings.setProxy(manualProxy());
    settings.addWhiteList("host.example");
    settings.setDaysToKeepLogFiles(7);
    settings.setLastUpdateCheck(checked);
    new SettingsHandler().saveAbaClientSettings(settings);

    // On Windows no JSON file is written and the user preferences node holds the values.
    assertFalse(Files.exists(mHome.resolve(".abacus/abaclient/abaclient.json")));
    assertTrue(Preferences.userRoot().nodeExists(NODE));
    AbaClientSettings loaded = new SettingsHandler().loadAbaClientSettings();
    assertManualProxy(loaded);
    assertEquals(7, loaded.getDaysToKeepLogFiles());
    assertFalse(loaded.isReadOnly());

    // A machine-wide node in the system root, keyed by field names, with a proxy sub-node giving
    // type and PAC URL.
    Preferences machine = Preferences.systemRoot().node(NODE);
    machine.put("mReadOnly", "true");
    machine.put("mDaysToKeepLogFiles", "3");
    machine.node("mProxy").put("type", "Pac");
    machine.node("mProxy").put("pacurl", "http://127.0.0.1/machine.pac");
    machine.flush();
    // With read-only set, days and proxy come from the machine node, while the last update check
    // and the whitelist still come from the user node.
    loaded = new SettingsHandler().loadAbaClientSettings();
    assertTrue(loaded.isReadOnly());
    assertEquals(3, loaded.getDaysToKeepLogFiles());
    assertEquals("http://127.0.0.1/machine.pac", assertInstanceOf(PacProxy.class, loaded.getProxy()).getURL());
    assertEquals(checked, loaded.getLastUpdateCheck());
    assertEquals(List.of("host.example"), loaded.getWhiteList());
  }

  @Test
  void managerTreeLoadsBackAtPathNamedInClientSettings() throws Exception
  {
    // The manager path lies outside the settings folder and is saved in the client settings first,
    // so the manager save writes there.
    Path managerFile = mHome.resolve("shared/manager.json");
    AbaClientSettings client = new AbaClientSettings();
    client.setAbaClientManagerSettings(managerFile.toString());
    new SettingsHandler().saveAbaClientSettings(client);

    GroupTileData root = new GroupTileData("Root");
    GroupTileData group = new GroupTileData("Gruppe", new Color(0x80336699, true), "folder");
    group.setCoordinates(new Point(2, 3));
    ServerInfo info = new ServerInfo(ServerInfo.ServerLoginResultType.LoginResultTypeLink, new Version(2024, 1),
      LocalDate.of(2024, 3, 31));
    LinkTileData link = new LinkTileData("Link", URI.create("https://abacus.example/start"), null, info, false);
    link.setCoordinates(new Point(1, 0));
    group.addChildren(link, true);
    root.addChildren(group, true);
    AbaClientManagerSettings settings = new AbaClientManagerSettings();
    settings.setRootTile(root);
    new SettingsHandler().saveAbaClientManagerSettings(settings);

    assertTrue(Files.exists(managerFile));
    assertFalse(Files.exists(mHome.resolve(".abacus/abaclient/abaclientmanager.json")));
    GroupTileData loadedRoot = new SettingsHandler().loadAbaClientManagerSettings().getRootTile();
    // The loaded root is named Installationen, not Root; children compare equal, parents are
    // rebuilt as the loaded objects, and server version and patch date round-trip.
    assertEquals("Installationen", loadedRoot.name());
    assertEquals(root.childTiles(), loadedRoot.childTiles());
    AbstractTileData loadedGroup = loadedRoot.childTiles().get(0);
    LinkTileData loadedLink = assertInstanceOf(LinkTileData.class, loadedGroup.childTiles().get(0));
    assertSame(loadedRoot, loadedGroup.parentTile());
    assertSame(loadedGroup, loadedLink.parentTile());
    assertEquals(new Version(2024, 1), loadedLink.serverVersion());
    assertEquals(LocalDate.of(2024, 3, 31), loadedLink.serverInfo().patchDate());
  }
}
