/*
 * Writes an old-format abaclient.cfg into a fresh home, runs PropertiesFileConverter.doConvert and
 * reads the result back through SettingsHandler. A readable file yields the client and manager
 * JSON files with its values and tile tree; readable or not, an abaclient.cfg_updated marker
 * appears. A second run on changed input leaves both JSON files exactly as they were.
 */
package ch.abacus.abaclient.lib.properties;

import static org.junit.jupiter.api.Assertions.*;

import ch.abacus.abaclient.lib.TestSupport;
import ch.abacus.abaclient.lib.proxy.ManualProxy;
import ch.abacus.abaclient.lib.settings.AbaClientSettings;
import ch.abacus.abaclient.lib.settings.SettingsHandler;
import ch.abacus.abaclient.lib.tree.AbstractTileData;
import ch.abacus.abaclient.lib.tree.GroupTileData;
import ch.abacus.abaclient.lib.tree.LinkTileData;

import java.awt.Color;
import java.awt.Point;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Converting the old abaclient.cfg into the client and manager settings files, once.
 */
class PropertiesFileConverterTest
{
  /**
   * Old-format JSON with a manual proxy and a root holding one group with one link; note that
   * replace("12", "99") later changes both the day count and the 12 inside port 3128.
   */
  private static final String CFG = """
    {"daysToKeepLogFiles": 12, "lastUpdateCheck": "2023-04-05T06:07:08",
     "proxy": {"type": "Manual", "server": "proxy.local", "port": 3128, "urlsWithoutProxy": ["a.local"]},
     "rootTile": {"name": "Installationen", "childTiles": [
       {"name": "Gruppe", "color": {"value": -13395559}, "childTiles": [
         {"name": "Link", "uRI": "https://abacus.example/start", "coordinates": {"x": 1, "y": 2}, "childTiles": []}]}]}}
    """;

  private Path mDir;

  @BeforeEach
  void setUp() throws Exception
  {
    // The converter works below .abacus/abaclient in user.home, so that folder is created in the
    // fresh home first.
    mDir = Files.createDirectories(TestSupport.newHome().resolve(".abacus/abaclient"));
  }

  @Test
  void oldFileBecomesSettingsFilesOnlyOnce() throws Exception
  {
    Files.writeString(mDir.resolve("abaclient.cfg"), CFG);
    PropertiesFileConverter.doConvert();

    assertTrue(Files.exists(mDir.resolve("abaclient.cfg_updated")));
    AbaClientSettings client = new SettingsHandler().loadAbaClientSettings();
    assertEquals(12, client.getDaysToKeepLogFiles());
    assertEquals(LocalDateTime.of(2023, 4, 5, 6, 7, 8), client.getLastUpdateCheck());
    ManualProxy proxy = assertInstanceOf(ManualProxy.class, client.getProxy());
    assertEquals("proxy.local", proxy.getServer());
    assertEquals(3128, proxy.getPort());
    // The group colour is read back with its alpha bits, and the link's parent is the very group
    // object, so parent references are rebuilt when loading.
    GroupTileData root = new SettingsHandler().loadAbaClientManagerSettings().getRootTile();
    AbstractTileData group = root.childTiles().get(0);
    assertEquals("Gruppe", group.name());
    assertEquals(new Color(-13395559, true), group.color());
    LinkTileData link = assertInstanceOf(LinkTileData.class, group.childTiles().get(0));
    assertEquals(URI.create("https://abacus.example/start"), link.URI());
    assertEquals(new Point(1, 2), link.coordinates());
    assertSame(group, link.parentTile());

    // The outputs are captured before the second run so they can be compared afterwards.
    String clientJson = Files.readString(mDir.resolve("abaclient.json"));
    String managerJson = Files.readString(mDir.resolve("abaclientmanager.json"));
    Files.writeString(mDir.resolve("abaclient.cfg"), CFG.replace("12", "99"));
    PropertiesFileConverter.doConvert();
    assertEquals(clientJson, Files.readString(mDir.resolve("abaclient.json")));
    assertEquals(managerJson, Files.readString(mDir.resolve("abaclientmanager.json")));
  }

  @Test
  void unreadableOldFileIsMarkedWithoutSettings() throws Exception
  {
    // Unparseable input is still marked as handled but produces no client settings file.
    Files.writeString(mDir.resolve("abaclient.cfg"), "not json");
    PropertiesFileConverter.doConvert();

    assertTrue(Files.exists(mDir.resolve("abaclient.cfg_updated")));
    assertFalse(Files.exists(mDir.resolve("abaclient.json")));
  }
}
