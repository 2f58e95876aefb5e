package ch.abacus.abaclient.lib.security;

import ch.abacus.abaclient.launcher.TrustLevel;

import java.net.URI;

/**
 * This class is meant to be used to get the results of the
 * URLSecurityValidator
 */
public class URLSecurityValidationResult {
    /**
     * Read-only pair: the URI that was checked and the trust level found for it.
     */
    private final URI mURI;
    private final TrustLevel mTrustLevel;

    public URLSecurityValidationResult(URI uri, TrustLevel trustLevel) {
        this.mURI = uri;
        this.mTrustLevel = trustLevel;
    }

    public URI getURI() {
        return mURI;
    }

    public TrustLevel getTrustLevel() {
        return mTrustLevel;
    }

}
