/*
 * Loads per-language text tables from .nls resources next to this class and caches one instance
 * per requested language name. Lookups fall back from the own table to German, then English, then
 * a ###key### marker, so a text is never null.
 */
package ch.abacus.abaclient.lib.nls;

import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.nls.ClientNls;

import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

class AbaClientNls {
    private static final Logger LOG = Logger.getLogger(AbaClientNls.class.getSimpleName());

    private static final ConcurrentHashMap<String, AbaClientNls> mAll = new ConcurrentHashMap<>();

    private final String mLanguage;
    /**
     * Filled only inside get, before the instance is cached.
     */
    private final HashMap<String, String> mTexts = new HashMap<>();

    private AbaClientNls(final String language) {
        mLanguage = language;
    }

    /**
     * Tries NLSAbaClient_<language>.nls, then the name cut at "_" by StringUtil.leftOf; with no
     * resource the "de" instance is returned and cached under this name. Read errors are only
     * logged.
     */
    protected static AbaClientNls get(final String language) {
        AbaClientNls result = mAll.get(language);

        if (result == null) {
            result = new AbaClientNls(language);

            InputStream inputStream = AbaClientNls.class.getResourceAsStream("NLSAbaClient_" + language + ".nls");

            if (inputStream == null && language.contains("_")) {
                inputStream = AbaClientNls.class.getResourceAsStream("NLSAbaClient_" + StringUtil.leftOf(language, "_")
                        + ".nls");
            }
            if (inputStream != null) {
                try {
                    ClientNls.read(inputStream, result.mTexts);
                } catch (final Exception e) {
                    LOG.log(Level.WARNING, language, e);
                } finally {
                    StreamUtil.close(inputStream);
                }
            } else {
                // Unsupported language, use default instead
                result = get("de");
            }
            // If another thread cached first, its instance wins, so callers share one instance per
            // key.
            final AbaClientNls old = mAll.putIfAbsent(language, result);
            if (old != null) {
                result = old;
            }
        }
        return result;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "NLSAbaClient " + mLanguage + " " + mTexts.size() + " items";  //$NON-NLS-1$
    }

    /**
     * German skips both fallbacks and English skips only the second. A key found nowhere, e.g.
     * "x", yields "###x###".
     */
    public String getNlsText(final String key) {
        String result = mTexts.get(key);
        if (result == null && !mLanguage.equals("de")) {
            result = get("de").mTexts.get(key);
            if (result == null && !mLanguage.equals("en")) {
                result = get("en").mTexts.get(key);
            }
        }

        if (result == null) {
            result = "###" + key + "###";  //$NON-NLS-1$//$NON-NLS-2$
        }

        return result;
    }

    /**
     * The marker text also goes through StringUtil.nlsTagReplace.
     */
    public String getNlsText(final String key, final String... p) {
        return StringUtil.nlsTagReplace(getNlsText(key), p);
    }

    public String getLanguage() {
        return mLanguage;
    }
}
