/*
 * Checks that VersionsInfo, after init, reports the version parsed from the official_version key
 * of its properties file.
 */
package ch.abacus.abaclient.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.abacus.java.Version;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * {@link VersionsInfo} reads the library version from its properties file.
 */
class VersionsInfoTest
{
  @Test
  void versionIsTheOneInTheFile() throws Exception
  {
    Properties file = new Properties();
    // The path is relative to the working directory, so the test expects to run from the project
    // root.
    try (Reader reader = Files.newBufferedReader(Path.of("src/main/resources/ch/abacus/abaclient/abaclient_version.properties")))
    {
      file.load(reader);
    }
    VersionsInfo info = new VersionsInfo();
    info.init();
    assertEquals(Version.parse(file.getProperty("official_version")), info.versionsNr());
  }
}
