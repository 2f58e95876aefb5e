/*
 * Tests where FileManager places files below a fresh temporary home, which TestSupport.newHome
 * creates before each test. The cases are the fallback for the Java executable, link files,
 * deleting caches and the per-host folders. It also tests AbaClientFileUtil.copyDirectory on a
 * tree that contains symbolic links.
 */
package ch.abacus.abaclient.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.abaclient.lib.io.AbaClientFileUtil;

import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * File locations: the Java executable, link files, the caches and the per-host folders.
 */
class FileManagerTest
{
  private Path home;

  @BeforeEach
  void setUp() throws Exception
  {
    home = TestSupport.newHome();
  }

  /**
   * Creates any missing parent folders and writes one character, so the file exists with content;
   * the file is returned for later checks.
   */
  private static File write(File file) throws Exception
  {
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), "x");
    return file;
  }

  @Test
  void javaExeFallsBackToThisJava()
  {
    // Skipped when the environment variable is set or a jrepath file exists in the working
    // directory; otherwise the expected result is bin/java of the running Java.
    Assumptions.assumeTrue(System.getenv("ABACLIENT_JAVA_17_HOME") == null);
    Assumptions.assumeFalse(new File("jrepath").exists());
    File java = new File(System.getProperty("java.home"), "bin/java");
    assertEquals(java, FileManager.fileJavaExe(JREVersion.JRE_17));
    assertTrue(java.canExecute());
  }

  @Test
  void runtimeCopyKeepsLinksAsLinks() throws Exception
  {
    Path jre = home.resolve("jre");
    write(jre.resolve("lib/modules").toFile());
    // A dangling link whose target does not exist; because it is not followed, it is copied as a
    // link instead of failing.
    Files.createSymbolicLink(jre.resolve("lib/src.zip"), jre.resolve("missing/src.zip"));
    // A link to a folder; with NOFOLLOW_LINKS copyDirectory copies it as a link and does not
    // recreate the folder.
    Files.createSymbolicLink(jre.resolve("conf"), jre.resolve("lib"));
    write(jre.resolve("bin/java").toFile());
    Path copy = home.resolve("copy");
    AbaClientFileUtil.copyDirectory(jre, copy);
    assertTrue(Files.exists(copy.resolve("bin/java")));
    // The copied link keeps its original absolute target, which still points into the source tree.
    assertEquals(jre.resolve("missing/src.zip"), Files.readSymbolicLink(copy.resolve("lib/src.zip")));
    assertTrue(Files.isSymbolicLink(copy.resolve("conf")));
  }

  @Test
  void abaLinkFileHoldsTheUrl() throws Exception
  {
    File link = home.resolve("x.abalink").toFile();
    // The ü and the & check that the URL survives being written as UTF-8 JSON and parsed back
    // unchanged.
    FileManager.createAbaLinkFile("https://erp.example.com/abastart?mandant=7&ü", link);
    String json = Files.readString(link.toPath(), StandardCharsets.UTF_8);
    assertEquals("https://erp.example.com/abastart?mandant=7&ü", JsonParser.parseString(json).getAsJsonObject().get("url").getAsString());
  }

  @Test
  void deleteCacheKeepsTheConfigFolder() throws Exception
  {
    // One file each goes into the settings location, a per-host jar folder, a nested folder under
    // engine and the client folder itself.
    File settings = write(FileManager.getAbaClientSettingsFile());
    File jar = write(new File(FileManager.serverJarsFolder(URI.create("https://h:443")), "a.jar"));
    File cached = write(new File(FileManager.userAbaClientFolder(), "engine/data/c.bin"));
    File loose = write(new File(FileManager.userAbaClientFolder(), "loose.txt"));

    // The expected result keeps the settings, removes the jar host folder but leaves its main
    // folder, empties engine but keeps engine itself, and removes loose files.
    FileManager.deleteCache();

    assertTrue(settings.exists());
    assertFalse(jar.getParentFile().exists());
    assertTrue(FileManager.serverJarsMainFolder().isDirectory());
    assertFalse(cached.getParentFile().exists());
    assertTrue(new File(FileManager.userAbaClientFolder(), "engine").isDirectory());
    assertFalse(loose.exists());
  }

  @Test
  void serverFoldersArePerHost() throws Exception
  {
    URI a = URI.create("https://a.example:8443/abastart");
    URI b = URI.create("https://b.example/abastart");
    File jarsA = FileManager.serverJarsFolder(a);
    File jarsB = FileManager.serverJarsFolder(b);
    assertEquals(new File(FileManager.serverJarsMainFolder(), "a.example_8443"), jarsA);
    // Without a port getPort returns -1, which shows up in the name b.example_-1; with port 8443
    // the name is a.example_8443.
    assertEquals(new File(FileManager.serverJarsMainFolder(), "b.example_-1"), jarsB);
    File browserA = FileManager.browserDataFolder(a);
    // The browser data folder is named by host only, without the port, and the call itself creates
    // it.
    assertEquals(new File(FileManager.abaLaunchConfigDirectory(), "browserdata/a.example"), browserA);
    assertTrue(browserA.isDirectory());

    write(new File(jarsA, "x.jar"));
    write(new File(jarsB, "y.jar"));
    // Deleting the cache for one host removes only that host's jar folder.
    FileManager.deleteCache(a);
    assertFalse(jarsA.exists());
    assertTrue(new File(jarsB, "y.jar").exists());
  }
}
