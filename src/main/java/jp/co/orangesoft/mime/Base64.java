/*
 * Turns bytes into standard Base64 text through the JDK encoder.
 */
package jp.co.orangesoft.mime;

/* Base64 符号化 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
