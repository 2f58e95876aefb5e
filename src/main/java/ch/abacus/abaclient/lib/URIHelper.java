/*
 * Derives client URIs from a server URI, keeping its scheme, host and port. It builds the bare
 * origin, the version and maintenance JSON endpoints, and the abastart start path. Each builder
 * failure returns null or the input URI; refactorURIForClient also shows an error dialog.
 */
package ch.abacus.abaclient.lib;

import ch.abacus.abaclient.lib.nls.NlsMap;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.client.utils.URIBuilder;

public class URIHelper {
    private static final String URI_ABASTART_PATH = "/abastart";


    @Nullable
    public static URI getBaseURI(@Nonnull URI uri) {
        URIBuilder builder = new URIBuilder();
        builder.setScheme(uri.getScheme());
        builder.setHost(uri.getHost());
        builder.setPort(uri.getPort());

        try {
            return builder.build();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    @Nullable
    public static URI createVersionsURL(@Nonnull URI uri) {
        URIBuilder builder = new URIBuilder();
        builder.setScheme(uri.getScheme());
        builder.setHost(uri.getHost());
        builder.setPort(uri.getPort());
        builder.setPath("/data/version.json");
        try {
            return builder.build();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    @Nullable
    public static URI createMaintenanceURL(@Nonnull URI uri) {
        URIBuilder builder = new URIBuilder();
        builder.setScheme(uri.getScheme());
        builder.setHost(uri.getHost());
        builder.setPort(uri.getPort());
        builder.setPath("/data/maintenance.json");
        try {
            return builder.build();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Creates the "abastart" URI
     *
     * @param uri URI
     * @return abastart URI
     */
    public static URI createAbastartURL(@Nonnull URI uri) {

        // Matching ignores case, so a path like /ULC/Application/x is returned unchanged.
        if (uri.getPath().toLowerCase().contains("/ulc/application")
                || uri.getPath().toLowerCase().contains(URI_ABASTART_PATH)) {
            return uri;
        }

        try {
            return new URIBuilder(uri).setPath(URI_ABASTART_PATH).build();
        } catch (URISyntaxException e) {
            return uri;
        }
    }


    public static URI refactorURIForClient(URI rawURI) {
        // Keine Desktop-App wenn "link" vorhanden ist!
        if (rawURI.toString().contains("/ulc/application/link")) {
            return rawURI;
        }

        try {
            return new URIBuilder()
                    .setScheme(rawURI.getScheme())
                    .setHost(rawURI.getHost())
                    .setPort(rawURI.getPort() > 0 ?
                            rawURI.getPort() : (rawURI.getScheme().toLowerCase().contains("https") ? 443 : 80))
                    .setPath(URI_ABASTART_PATH)
                    .build();
        } catch (URISyntaxException e) {
            DialogCenter.showExceptionDialog(e, NlsMap.getNlsText("FEHLER_BEIM_ANPASSEN_DER_URL"), false);
            return rawURI;
        }
    }


}
