/*
 * Configures java.util.logging at startup unless FileManager reports G4 mode. It reads the logging
 * configuration from the user's properties file when that file exists, and otherwise from a
 * bundled classpath resource. It then rewrites the FileHandler pattern in the LogManager's
 * internal properties, so log files go under the user's home folder, or under the parent of the
 * user client folder in USB mode.
 */
package ch.abacus.abaclient.lib;

import ch.abacus.java.ReflectionUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class AbaClientLogHelper {
    private static final Logger LOG = Logger.getLogger(AbaClientLogHelper.class.getSimpleName());

    /**
     * Loads logging properties.
     */
    public static void initLogfile() {
        if (!FileManager.isAbacusG4Mode()) {
            try {
                // Logging-Konfiguration aus Datei oder aus der mitgelieferten Ressource laden
                File file = FileManager.getLoggingProperties();
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        BufferedInputStream bin = new BufferedInputStream(in);
                        LogManager.getLogManager().readConfiguration(bin);
                    }
                } else {
                    try (InputStream in = AbaClientLogHelper.class.getResourceAsStream("/ch/abacus/abaclient/abaclient.logging.properties")) {
                        LogManager.getLogManager().readConfiguration(in);
                    }
                }

                // set log file name
                String nameLogFile = LocalDate.now().format(DateTimeFormatter.ISO_DATE) + ".log";
                // LogManager keeps its loaded configuration in a private field named props, read
                // here by reflection; when that lookup yields null the pattern from the loaded
                // configuration is left as it is.
                Properties props = (Properties) ReflectionUtil.getAccessibleFieldValue(LogManager.getLogManager(), "props");
                if (props != null) {
                    if (FileManager.isUSBMode()) {
                        File userDir = FileManager.userAbaClientFolder().getParentFile();
                        props.setProperty("java.util.logging.FileHandler.pattern", userDir.getAbsolutePath() + "/.abacus/abaclient/" + nameLogFile);
                    } else {
                        props.setProperty("java.util.logging.FileHandler.pattern", "%h/.abacus/abaclient/" + nameLogFile);
                    }
                }
            } catch (IOException e) {
                // An IO failure while reading the configuration is only logged as a warning, and
                // startup continues.
                LOG.log(Level.WARNING, "", e);
            }
        }
    }
}
