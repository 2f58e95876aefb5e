// Replacement written for this project from its callers: converts values of one type to text and back.
package ch.abacus.java;

/**
 * Converts a value to its text form and back; used to store values as JSON strings.
 *
 * @param <T> the type of the values
 */
public interface StringAdapter<T>
{
  /** The value's text form. */
  String toText(T value);

  /** The value read from its text form. */
  T fromText(String text);
}
