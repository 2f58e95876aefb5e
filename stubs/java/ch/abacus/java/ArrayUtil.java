// Replacement written for this project from its callers: a shared empty array and array joining.
package ch.abacus.java;

/**
 * Helpers for arrays.
 */
public final class ArrayUtil
{
  /** A shared empty String array. */
  public static final String[] EMPTY_STRING_ARRAY = new String[0];

  private ArrayUtil()
  {
  }

  /** A new array holding the elements of the first array followed by those of the second. */
  public static String[] append(String[] first, String[] second)
  {
    String[] result = new String[first.length + second.length];
    System.arraycopy(first, 0, result, 0, first.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }
}
