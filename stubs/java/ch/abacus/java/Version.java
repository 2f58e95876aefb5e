// Replacement written for this project from its callers: a version number made of major and minor, with parsing and ordering.
package ch.abacus.java;

/**
 * A version "major.minor", ordered by major, then minor.
 */
public final class Version implements Comparable<Version>
{
  private final int mMajor;
  private final int mMinor;

  public Version(int major, int minor)
  {
    mMajor = major;
    mMinor = minor;
  }

  /**
   * Reads a version text: "2024.1" gives 2024.1, "17" gives 17.0; parts after the minor number
   * ("2025.10.3") are ignored.
   *
   * @throws IllegalArgumentException for null or a text that does not start with numbers
   */
  public static Version parse(String text)
  {
    if (text == null)
    {
      throw new IllegalArgumentException("No version text");
    }
    String[] parts = text.trim().split("\\.");
    try
    {
      int major = Integer.parseInt(parts[0]);
      int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
      return new Version(major, minor);
    }
    catch (NumberFormatException e)
    {
      throw new IllegalArgumentException("Not a version: " + text, e);
    }
  }

  public int getMajor()
  {
    return mMajor;
  }

  public int getMinor()
  {
    return mMinor;
  }

  /** The text "major.minor". */
  public String getText()
  {
    return mMajor + "." + mMinor;
  }

  @Override
  public int compareTo(Version other)
  {
    int result = Integer.compare(mMajor, other.mMajor);
    return result != 0 ? result : Integer.compare(mMinor, other.mMinor);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof Version))
    {
      return false;
    }
    Version other = (Version) obj;
    return mMajor == other.mMajor && mMinor == other.mMinor;
  }

  @Override
  public int hashCode()
  {
    return 31 * mMajor + mMinor;
  }

  @Override
  public String toString()
  {
    return getText();
  }

  /**
   * Converts a Version to its text "major.minor" and back; null stays null.
   */
  public static class Adapter implements StringAdapter<Version>
  {
    /** The version's text, or null for null. */
    @Override
    public String toText(Version value)
    {
      return value == null ? null : value.getText();
    }

    /** The version read with {@link Version#parse(String)}, or null for null. */
    @Override
    public Version fromText(String text)
    {
      return text == null ? null : Version.parse(text);
    }
  }
}
