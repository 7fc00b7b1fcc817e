package jp.co.orangesoft.util;

/* 文字列ユーティリティ */
public class Text {

    /** The number in text, or def for null or not a number. */
    public static int parseInt(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /** Replaces every occurrence of each pair's first string by its second, pairs in their order. */
    public static String replaceString(String text, String[][] pairs) {
        for (int i = 0; i < pairs.length; i++) {
            text = text.replace(pairs[i][0], pairs[i][1]);
        }
        return text;
    }
}
