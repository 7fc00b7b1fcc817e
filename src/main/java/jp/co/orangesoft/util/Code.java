package jp.co.orangesoft.util;

import java.io.UnsupportedEncodingException;

/* 文字コード変換 */
public class Code {

    /** The text's bytes in encoding, one char a byte. */
    public static String convFromUnicode(String text, String encoding)
        throws UnsupportedEncodingException {
        return new String(text.getBytes(encoding), "ISO-8859-1");
    }
}
