/*
 * Writes one trace line to standard error, ending it with a newline.
 */
package jp.co.orangesoft.util;

/* デバッグ出力 */
public class Debug {

    public static void trace(String line) {
        System.err.println(line);
    }
}
