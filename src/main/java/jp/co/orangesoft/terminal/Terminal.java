package jp.co.orangesoft.terminal;

/* 端末情報 */
public class Terminal {

    private int _type;
    private int _mailType;

    Terminal(int type, int mailType) {
        _type = type;
        _mailType = mailType;
    }

    /** 1 to 8: the sign-on URL (hdml, wml, wml_nokia, imode, jsky, astel, palm, account); 0 unknown. */
    public int getType() {
        return _type;
    }

    /** 0 to 2: the sign-on mail template (signon_mail, signon_mail_hdml, signon_mail.account). */
    public int getMailType() {
        return _mailType;
    }
}
