/*
 * Exposes one process-wide text table, chosen from the JVM default locale's language when the
 * class initialises, through static helpers.
 */
package ch.abacus.abaclient.lib.nls;

import java.util.Locale;

import javax.annotation.Nonnull;

public class NlsMap {
    private static final NlsMap mInstance = new NlsMap();
    /**
     * Read once, so later Locale.setDefault calls do not switch the language.
     */
    private final AbaClientNls mAbaClientNls = AbaClientNls.get(Locale.getDefault().getLanguage());


    private NlsMap() {
    }

    public static NlsMap instance() {
        return mInstance;
    }

    public static String getNlsText(@Nonnull String key) {
        return instance().mAbaClientNls.getNlsText(key);
    }

    public static String getNlsText(@Nonnull String key, String... args) {
        return instance().mAbaClientNls.getNlsText(key, args);
    }

    public static String getLanguage() {
        return instance().mAbaClientNls.getLanguage();
    }

}
