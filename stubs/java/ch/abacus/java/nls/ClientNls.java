// Replacement written for this project from its callers: reads .nls text files and serves the framework's own texts.
package ch.abacus.java.nls;

import ch.abacus.java.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads .nls files. Format: UTF-8 text, one {@code KEY=text} per line; the key ends at the first '='.
 * Blanks around the key and before the text are dropped. Lines starting with '#', blank lines and
 * lines without a key are skipped. In the text, {@code \n} stands for a line break, and {@code %1},
 * {@code %2} ... mark the arguments (see {@link StringUtil#nlsTagReplace}).
 */
public final class ClientNls
{
  /** The framework's own texts, loaded on first use. */
  private static volatile Map<String, String> mOwnTexts;

  private ClientNls()
  {
  }

  /** Reads one .nls file into the map; later lines replace earlier ones with the same key. The stream is not closed. */
  public static void read(InputStream in, Map<String, String> texts) throws IOException
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    String line;
    boolean firstLine = true;
    while ((line = reader.readLine()) != null)
    {
      if (firstLine && line.startsWith("\uFEFF"))
      {
        line = line.substring(1);
      }
      firstLine = false;
      String trimmed = line.trim();
      if (trimmed.isEmpty() || trimmed.startsWith("#"))
      {
        continue;
      }
      int equals = line.indexOf('=');
      if (equals <= 0)
      {
        // not a KEY=text line
        continue;
      }
      texts.put(line.substring(0, equals).trim(), line.substring(equals + 1).stripLeading().replace("\\n", "\n"));
    }
  }

  /** The framework text for the key, or the key itself when there is none. */
  public static String getTranslatedText(String key)
  {
    String text = ownTexts().get(key);
    return text != null ? text : key;
  }

  /** The framework text for the key with the arguments put in place of its tags {@code %1}, {@code %2} ... */
  public static String getTranslatedTextArgs(String key, String[] args)
  {
    return StringUtil.nlsTagReplace(getTranslatedText(key), args);
  }

  /** Loads ClientNls_&lt;language&gt;.nls, German when there is no file for the default language. */
  private static Map<String, String> ownTexts()
  {
    Map<String, String> texts = mOwnTexts;
    if (texts == null)
    {
      texts = new HashMap<>();
      InputStream in = ClientNls.class.getResourceAsStream("ClientNls_" + Locale.getDefault().getLanguage() + ".nls");
      if (in == null)
      {
        in = ClientNls.class.getResourceAsStream("ClientNls_de.nls");
      }
      if (in != null)
      {
        try (InputStream input = in)
        {
          read(input, texts);
        }
        catch (IOException e)
        {
          throw new UncheckedIOException(e);
        }
      }
      mOwnTexts = texts;
    }
    return texts;
  }
}
