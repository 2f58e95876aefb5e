package ch.abacus.abaclient.lib.proxy;

/**
 * Connects to hosts without a proxy; holds nothing beyond its Type.
 */
public class DirectProxy extends AbstractProxy {
    /**
     * Constructs a new proxy for direct connections without a proxy server.
     */
    public DirectProxy() {
        super(Type.Direct);
    }
}
