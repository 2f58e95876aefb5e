// Replacement written for this project from its callers: stores values of one type in java.util.prefs.
package ch.abacus.java.prefs;

import java.util.prefs.Preferences;

/**
 * Writes and reads values of one type under a name in a preferences node; registered with
 * {@link PreferencesUtil#register(Class, SimplePrefsType)}.
 *
 * @param <T> the type of the values
 */
public interface SimplePrefsType<T>
{
  /** Stores the value under the name (as a key or a child node of that name). */
  void write(Preferences preferences, String name, T value);

  /** Reads the value stored under the name; {@code targetType} is the declared type of the field to fill. */
  T read(Preferences preferences, String name, Class<?> targetType);
}
