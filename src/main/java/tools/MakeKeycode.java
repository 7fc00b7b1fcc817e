/*
 * Command-line tool that passes its first two arguments to PbeCipherEx.encrypt and prints the
 * result after a fixed tag.
 */
package tools;

import jp.co.orangesoft.util.PbeCipherEx;

/* 暗号化ツール */
public class MakeKeycode {

    public static void main(String[] args) {
        // With fewer than two arguments it exits with status 1; any arguments past the second are
        // ignored.
        if (args.length < 2) {
            System.out.println("Parameter error.");
            System.exit(1);
        }
        PbeCipherEx cipher = new PbeCipherEx();
        System.out.println("Code:{pbedes3}" + cipher.encrypt(args[0], args[1]));

        System.exit(0);
    }
}
