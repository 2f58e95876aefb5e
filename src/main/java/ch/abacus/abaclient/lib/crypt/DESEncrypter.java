package ch.abacus.abaclient.lib.crypt;

import ch.abacus.java.security.CryptUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public class DESEncrypter
{
    public static byte[] encrypt(@Nonnull String input) throws DesEncryptException
    {
        // Null is rejected with IllegalArgumentException despite the @Nonnull annotation.
        if (input == null)
        {
            throw new IllegalArgumentException();
        }
        return CryptUtil.obfuscate(input).getBytes(StandardCharsets.UTF_8);
    }

    @SuppressFBWarnings(
            value = "NP_NONNULL_RETURN_VIOLATION"
    )
    public static @Nonnull String decrypt(@Nonnull byte[] bytes) throws DesEncryptException
    {
        return CryptUtil.deobfuscate(new String(bytes, StandardCharsets.UTF_8));
    }
}
