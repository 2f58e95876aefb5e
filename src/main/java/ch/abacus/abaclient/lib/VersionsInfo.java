/*
 * Reads the client's official version from a bundled properties file and reports the running Java
 * specification version. Call init before versionsNr; until then, or if the file is absent or
 * cannot be read, the version stays -1.-1.
 */
package ch.abacus.abaclient.lib;

import ch.abacus.java.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VersionsInfo {

    private Version mVersionsNr = new Version(-1,-1);

    private static final Logger LOG = Logger.getLogger(VersionsInfo.class.getSimpleName());

    public void init() {
        Properties prop = new Properties();
        InputStream input = null;
        try {
            String filename = "ch/abacus/abaclient/abaclient_version.properties";
            input = VersionsInfo.class.getClassLoader().getResourceAsStream(filename);
            // A missing resource is logged and leaves the -1,-1 default in place rather than
            // throwing.
            if (input == null) {
                LOG.log(Level.SEVERE, "Sorry, unable to find " + filename);
                return;
            }
            prop.load(input);
            mVersionsNr = Version.parse(prop.getProperty("official_version"));
            LOG.log(Level.INFO, "values in Versionsinfo: " + mVersionsNr);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOG.log(Level.SEVERE, "", e);
                }
            }
        }
    }

    public Version versionsNr() {
        return mVersionsNr;
    }

    public Version javaVersion()
    {
        // This property is the specification version, e.g. "17" on Java 17 or "1.8" on Java 8, not
        // the full build version.
        String javaVersion = System.getProperty("java.specification.version");
        return Version.parse(javaVersion);
    }
}
