/*
 * Base for proxies carrying a user and password; the password is kept only in an encrypted,
 * prefixed form and decrypted on demand. Equality adds user and password to the parent's type
 * comparison.
 */
package ch.abacus.abaclient.lib.proxy;

import ch.abacus.abaclient.lib.crypt.DESEncrypter;
import ch.abacus.abaclient.lib.crypt.DesEncryptException;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public abstract class AbstractUserProxy extends AbstractProxy {
    protected String mUser;
    protected String mPassword;
    /**
     * Marks a stored password as already encrypted, which keeps the constructor from encrypting it
     * twice.
     */
    protected static final String PREFIX_ENCRYPTED_PASSWORD = "cry-";

    public AbstractUserProxy(@Nonnull Type type, String user, String password) {
        super(type);
        this.mUser = user;
        this.mPassword = password;
        // A password taken from getPassword of another proxy is stored as is.
        if (!isPasswordEncrypted()) {
            this.mPassword = encryptedPassword(this.mPassword);
        }
    }

    public boolean isPasswordEncrypted() {
        return mPassword != null && mPassword.startsWith(PREFIX_ENCRYPTED_PASSWORD);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        } else if (obj instanceof AbstractUserProxy userRequiredProxy) {
            return super.equals(obj) && this.userAndPasswordAreEqual(userRequiredProxy);
        } else {
            return false;
        }
    }

    /**
     * With both users null the result is true once both passwords are null or both set; otherwise
     * users and non-null passwords must both match, so equal users with null passwords compare
     * unequal.
     */
    private boolean userAndPasswordAreEqual(AbstractUserProxy otherProxy) {
        final boolean userIsNull = this.mUser == null;
        final boolean otherUserIsNull = otherProxy.mUser == null;
        // Check if one is null and another isn't
        if (userIsNull ^ otherUserIsNull) {
            return false;
        }

        final boolean passwordIsNull = this.mPassword == null;
        final boolean otherPasswordIsNull = otherProxy.mPassword == null;
        // Check if one has a password and another doesn't
        if (passwordIsNull ^ otherPasswordIsNull) {
            return false;
        }
        // Check user and password on equality
        return userIsNull || this.mUser.equals(otherProxy.mUser) && !passwordIsNull && this.mPassword.equals(otherProxy.mPassword);
    }


    /**
     * The encrypted bytes are turned into text as UTF-8 and prefixed; on failure the unprefixed
     * literal INVALID_PASSWORD is returned, which isPasswordEncrypted reports as false.
     */
    public static String encryptedPassword(@Nonnull String unencryptedPassword) {
        byte[] encryptedPassword;
        try {

            encryptedPassword = DESEncrypter.encrypt(unencryptedPassword);
        } catch (DesEncryptException e) {
            return "INVALID_PASSWORD";
        }
        return PREFIX_ENCRYPTED_PASSWORD + new String(encryptedPassword, StandardCharsets.UTF_8);
    }

    /**
     * Accepts prefixed or bare input and converts it back to UTF-8 bytes for DESEncrypter; failure
     * yields INVALID_PASSWORD.
     */
    public static String decryptPassword(@Nonnull String encryptedPassword) {
        try {
            if (encryptedPassword.startsWith(PREFIX_ENCRYPTED_PASSWORD)) {
                encryptedPassword = encryptedPassword.replace(PREFIX_ENCRYPTED_PASSWORD, "");
            }
            return DESEncrypter.decrypt(encryptedPassword.getBytes(StandardCharsets.UTF_8));
        } catch (DesEncryptException e) {
            return "INVALID_PASSWORD";
        }
    }

    public String getUser() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getDecryptedPassword() {
        return decryptPassword(mPassword);
    }
}
