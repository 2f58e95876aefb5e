// Replacement written for this project from its callers: null-safe string helpers and the NLS argument tags.
package ch.abacus.java;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Null-safe helpers for strings.
 */
public final class StringUtil
{
  /** Marks an argument place in an NLS text: the tag {@code %1} takes the first argument, {@code %2} the second ... */
  private static final char NLS_TAG = '%';

  private StringUtil()
  {
  }

  /** True for null and "". */
  public static boolean isEmpty(String s)
  {
    return s == null || s.isEmpty();
  }

  /** True when the text has at least one character. */
  public static boolean isNotEmpty(String s)
  {
    return !isEmpty(s);
  }

  /** The text, or "" for null. */
  public static String nonNull(String s)
  {
    return s == null ? "" : s;
  }

  /** Compares ignoring case; two nulls are equal, null and a text are not. */
  public static boolean equalsIgnoreCase(String a, String b)
  {
    if (a == null || b == null)
    {
      return a == b;
    }
    return a.equalsIgnoreCase(b);
  }

  /** True when the text ends with the suffix; false when either is null. */
  public static boolean endsWith(String s, String suffix)
  {
    return s != null && suffix != null && s.endsWith(suffix);
  }

  /** The text before the first separator, or the whole text when it has none. */
  public static String leftOf(String s, String separator)
  {
    if (s == null)
    {
      return null;
    }
    int index = s.indexOf(separator);
    return index < 0 ? s : s.substring(0, index);
  }

  /** Replaces every occurrence of {@code from} with {@code to}; null text gives null. */
  public static String replace(String s, String from, String to)
  {
    if (s == null || isEmpty(from))
    {
      return s;
    }
    return s.replace(from, to == null ? "" : to);
  }

  /**
   * Splits the text at every separator character. Parts between two neighbouring separators are
   * empty strings; "a b" gives ["a", "b"], "" gives [""].
   */
  public static String[] splitToArray(String s, char separator)
  {
    List<String> parts = new ArrayList<>();
    int start = 0;
    int index;
    while ((index = s.indexOf(separator, start)) >= 0)
    {
      parts.add(s.substring(start, index));
      start = index + 1;
    }
    parts.add(s.substring(start));
    return parts.toArray(new String[0]);
  }

  /** True when the text contains the pattern, ignoring case. Null text gives false, a null pattern counts as "". */
  public static boolean containsIgnoreCaseForSearch(String text, String pattern)
  {
    if (text == null)
    {
      return false;
    }
    if (pattern == null)
    {
      return true;
    }
    return text.toLowerCase(Locale.ROOT).contains(pattern.toLowerCase(Locale.ROOT));
  }

  /**
   * Puts the arguments into an NLS text: the tag {@code %n} (n = 1, 2, ...) is replaced by argument n.
   * Tags without a matching argument stay as they are; a null argument becomes "".
   */
  public static String nlsTagReplace(String text, String... args)
  {
    if (text == null || args == null || args.length == 0)
    {
      return text;
    }
    StringBuilder result = new StringBuilder(text.length());
    int i = 0;
    while (i < text.length())
    {
      char c = text.charAt(i);
      int digitsEnd = i + 1;
      while (c == NLS_TAG && digitsEnd < text.length() && isAsciiDigit(text.charAt(digitsEnd)))
      {
        digitsEnd++;
      }
      if (digitsEnd > i + 1)
      {
        int number = parseTagNumber(text.substring(i + 1, digitsEnd));
        if (number >= 1 && number <= args.length)
        {
          result.append(nonNull(args[number - 1]));
          i = digitsEnd;
          continue;
        }
      }
      result.append(c);
      i++;
    }
    return result.toString();
  }

  private static boolean isAsciiDigit(char c)
  {
    return c >= '0' && c <= '9';
  }

  /** The tag's number, or -1 when it is too long to be one. */
  private static int parseTagNumber(String digits)
  {
    try
    {
      return Integer.parseInt(digits);
    }
    catch (NumberFormatException e)
    {
      return -1;
    }
  }
}
