package ch.abacus.abaclient.lib.settings;

/**
 * Available channels to check for update.
 * The path of a channel is used to build the update url.
 */
public enum UpdateChannel {
    RELEASE("release"), // Production
    BETA("beta"), // Test systems
    INTERN("intern"), // Development
    /**
     * The empty path turns update checks off, so no update url built from this path is used.
     */
    DISABLE("");  // Disable update check

    private final String mPath;

    /**
     * Initializes the string corresponding to the constant name within Url
     * @param path
     */
    private UpdateChannel(String path) {
        mPath = path;
    }

    /**
     * The url path string
     * @return path
     */
    public String getPath() {
        return mPath;
    }
}
