package ch.abacus.abaclient.lib.proxy;

/**
 * Holds the PAC resource URL exactly as passed to the constructor.
 */
public class PacProxy extends AbstractProxy {
    private final String mURL;

    /**
     * Constructs a new PAC proxy.
     *
     * @param url Url of PAC resource
     */
    public PacProxy(String url) {
        super(Type.Pac);
        this.mURL = url;
    }

    public String getURL() {
        return mURL;
    }
}
