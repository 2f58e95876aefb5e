// Replacement written for this project from its callers: reversible obfuscation of stored passwords.
package ch.abacus.java.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Hides a text from plain sight (it is no encryption): the UTF-8 bytes are XORed with a fixed key and
 * written as standard Base64, so the result holds only A-Z, a-z, 0-9, '+', '/' and '=' and is safe in
 * JSON and preferences.
 */
public final class CryptUtil
{
  private static final byte[] KEY = "abaclient-store".getBytes(StandardCharsets.US_ASCII);

  private CryptUtil()
  {
  }

  /** The hidden form of the text. */
  public static String obfuscate(String text)
  {
    return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * The text back from its hidden form.
   *
   * @throws IllegalArgumentException when the input is not valid Base64
   */
  public static String deobfuscate(String hidden)
  {
    return new String(xor(Base64.getDecoder().decode(hidden)), StandardCharsets.UTF_8);
  }

  private static byte[] xor(byte[] bytes)
  {
    byte[] result = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++)
    {
      result[i] = (byte) (bytes[i] ^ KEY[i % KEY.length]);
    }
    return result;
  }
}
