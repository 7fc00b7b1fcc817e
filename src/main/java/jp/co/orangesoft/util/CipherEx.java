/*
 * Encrypts text with Triple-DES in ECB mode and returns the ciphertext as lowercase hex, the key
 * being the SHA-256 hash of the key text.
 */
package jp.co.orangesoft.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/* Triple-DES 暗号化 (16進文字列出力) */
public class CipherEx {

    /** data encrypted with Triple-DES under a key made from key, as hex text. */
    public String encrypt(String key, String data) {
        try {
            byte[] raw = MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            // SHA-256 gives 32 bytes, and copyOf keeps the first 24, the length of a three-part
            // DESede key.
            cipher.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(Arrays.copyOf(raw, 24), "DESede"));
            // Padding rounds up to whole 8-byte blocks, so 5 data bytes give 8 cipher bytes and 16
            // hex digits.
            byte[] out = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : out) {
                // Masking gives 0 to 255, so each byte becomes exactly two digits, e.g. -1 becomes
                // ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
