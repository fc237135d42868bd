// Stand-in for the host's API: reversible encryption of passwords (AES with a fixed key, Base64 text).
package org.knime.core.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class KnimeEncryption {

    private static final SecretKeySpec KEY =
        new SecretKeySpec("stand-in key 16B".getBytes(StandardCharsets.US_ASCII), "AES");

    private KnimeEncryption() {
    }

    /** Deterministic, so that equal passwords give equal texts (and equal port specs). */
    private static Cipher cipher(final int mode) throws GeneralSecurityException {
        final Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, KEY);
        return c;
    }

    public static String encrypt(final char[] password) throws GeneralSecurityException {
        final byte[] plain = new String(password).getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain));
    }

    public static String decrypt(final String encrypted) throws GeneralSecurityException {
        final byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
