/*
 * Checks that each supported major version (11, 17 and 21) maps to its constant, its jre folder
 * and its ABACLIENT_JAVA_n_HOME variable. It also checks that the unsupported majors 8 and 22 fall
 * back to JRE_21, while isJRESupported reports false for them.
 */
package ch.abacus.abaclient.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Java versions: folders, environment names and the mapping of major versions.
 */
class JREVersionTest
{
  @Test
  void versionsMapToFoldersAndEnvironmentNames()
  {
    for (int major : new int[] {11, 17, 21})
    {
      JREVersion version = JREVersion.getJREVersion(major);
      assertEquals("JRE_" + major, version.name());
      assertEquals("jre" + major, version.getSubFolder());
      assertEquals("ABACLIENT_JAVA_" + major + "_HOME", version.getSystemEnvJavaHome());
      assertTrue(JREVersion.isJRESupported(major));
    }
    for (int major : new int[] {8, 22})
    {
      assertEquals(JREVersion.JRE_21, JREVersion.getJREVersion(major));
      assertFalse(JREVersion.isJRESupported(major));
    }
  }
}
