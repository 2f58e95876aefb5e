package ch.abacus.abaclient.lib.proxy;

/**
 * Defers to the operating system's proxy settings; holds nothing beyond its Type.
 */
public class SystemProxy extends AbstractProxy {
    /**
     * Constructs a new proxy which uses the system proxy settings.
     */
    public SystemProxy() {
        super(Type.System);
    }
}
