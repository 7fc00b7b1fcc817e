/*
 * Encrypts text under a password with PBEWithSHA1AndDESede and returns the ciphertext as Base64
 * text. The salt and iteration count are the same constants on every call, so only the password
 * and the data vary.
 */
package jp.co.orangesoft.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/* パスワードベース Triple-DES 暗号化 (Base64 出力) */
public class PbeCipherEx {

    private static final byte[] SALT = {
        (byte) 0x4f, (byte) 0x72, (byte) 0x61, (byte) 0x6e,
        (byte) 0x67, (byte) 0x65, (byte) 0x21, (byte) 0x3f
    };
    /**
     * Key derivation repeats its hash this many times.
     */
    private static final int COUNT = 1000;

    /** data encrypted with PBEWithSHA1AndDESede under password, as Base64 text. */
    public String encrypt(String password, String data) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede");
            Cipher cipher = Cipher.getInstance("PBEWithSHA1AndDESede");
            // The factory turns the password into a key, and the salt and count go in as
            // parameters from which the cipher derives its key material.
            cipher.init(Cipher.ENCRYPT_MODE,
                        factory.generateSecret(new PBEKeySpec(password.toCharArray())),
                        new PBEParameterSpec(SALT, COUNT));
            // The data is UTF-8 encoded before encryption, and the result goes through the
            // package's own Base64 wrapper.
            return jp.co.orangesoft.mime.Base64.encode(
                cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
