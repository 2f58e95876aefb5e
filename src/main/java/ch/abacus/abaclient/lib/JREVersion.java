/*
 * Maps the Java major versions 11, 17 and 21 to enum constants, each with its runtime subfolder
 * name and the environment variable that can point to that Java home. Any other major version
 * counts as unsupported but still maps to JRE_21.
 */
package ch.abacus.abaclient.lib;

public enum JREVersion {
    JRE_11,
    JRE_17,
    JRE_21;

    public String getSubFolder() {
        switch (this) {
            case JRE_11:
                return "jre11";
            case JRE_17:
                return "jre17";
            case JRE_21:
                return "jre21";
        }
        // Cannot be reached while every constant has a case; the compiler needs a return or throw
        // after the switch.
        throw new IllegalArgumentException();
    }

    public String getSystemEnvJavaHome() {
        switch (this) {
            case JRE_11:
                return "ABACLIENT_JAVA_11_HOME";
            case JRE_17:
                return "ABACLIENT_JAVA_17_HOME";
            case JRE_21:
                return "ABACLIENT_JAVA_21_HOME";
        }
        throw new IllegalArgumentException();
    }

    public static JREVersion getJREVersion(int majorVersion) {
        switch (majorVersion) {
            case 11:
                return JRE_11;
            case 17:
                return JRE_17;
            case 21:
                return JRE_21;
        }
        // TODO: remove exception or default value later?
        return JRE_21;
    }

    public static boolean isJRESupported(int majorVersion) {
        switch (majorVersion) {
            case 11:
                return true;
            case 17:
                return true;
            case 21:
                return true;
        }
        return false;
    }
}
