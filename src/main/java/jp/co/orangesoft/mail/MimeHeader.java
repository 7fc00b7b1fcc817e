package jp.co.orangesoft.mail;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/* メールヘッダ */
public class MimeHeader {

    /** Now, in the RFC 822 form of a Date: header. */
    public static String getDate() {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now());
    }
}
