/*
 * Holds one gateway account and turns it into and back from a KEY:value record. KEYS, values() and
 * the indexes in fromItem share one order, so a key is paired with its field by position, and
 * adding a field means changing all three in step. toStrings writes only non-blank values, and the
 * static local flag, shared by every instance, decides whether a blank line ends the record. The
 * recent password is kept as CipherEx hex text and is read back as it is.
 */
package jp.co.orangesoft.xgate;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import jp.co.orangesoft.util.CipherEx;
import jp.co.orangesoft.util.Text;

/* ゲートウェイのアカウント: 記録は KEY:value の行 */
public class GateAccount {

    /** The record's keys, in the order of values(). */
    static final String[] KEYS = {
        "CELLULAR", "SUB_ID", "FROM", "BCC", "REPLY", "SMTP_HOST", "IMAP_HOST", "FQDN",
        "SMTP_PORT", "IMAP_PORT", "LOGIN_NAME", "FULL_NAME", "KEYCODE", "FLAG",
        "RECENT_PASSWORD", "USER_LEVEL", "CELLULAR_MAIL", "CELLULAR_BROWSER", "LANGUAGE",
        "ALIAS", "RADIUS_ID", "RADIUS_PIN", "OTP_LENGTH", "GROUP_NO", "TRASH"
    };

    // アカウントファイルに置く記録か (LDAP では false)
    private static boolean _local = true;

    /**
     * Each field matches one KEYS entry except _dn, which no record line carries; it comes only
     * from the constructor or from the dn passed to fromItem.
     */
    private String _cellular;
    private String _subID;
    private String _from;
    private String _bccAddress;
    private String _replyAddress;
    private String _smtpHostName;
    private String _imapHostName;
    private String _fqdn;
    /**
     * Int fields are written as decimal text by values() and read back as 0 when the value is
     * missing or not a number.
     */
    private int _smtpPort;
    private int _imapPort;
    private String _loginName;
    private String _fullName;
    private String _keyCode;
    private int _flag;
    /**
     * Holds CipherEx hex text once set through setRecentPassword, never the plain password.
     */
    private String _encRecentPassword;
    private String _dn;
    private int _userLevel;
    private String _cellularmail;
    private int _cellularBrowser;
    private int _language;
    private String _alias;
    private String _radiusID;
    private String _radiusPIN;
    private int _otpLength;
    private int _groupNo;
    private String _trash;

    /**
     * Takes the fields in KEYS order but skips BCC and REPLY and stops at ALIAS, so the BCC and
     * reply addresses, RADIUS ID and PIN, OTP length, group number and trash start as null or 0
     * until setters or fromItem fill them.
     */
    public GateAccount(String cellular, String subID, String from, String smtpHost,
                       String imapHost, String fqdn, int smtpPort, int imapPort,
                       String loginName, String fullName, String keyCode, int flag,
                       String encRecentPassword, String dn, int userLevel,
                       String cellularmail, int cellularBrowser, int language, String alias) {
        _cellular = cellular;
        _subID = subID;
        _from = from;
        _smtpHostName = smtpHost;
        _imapHostName = imapHost;
        _fqdn = fqdn;
        _smtpPort = smtpPort;
        _imapPort = imapPort;
        _loginName = loginName;
        _fullName = fullName;
        _keyCode = keyCode;
        _flag = flag;
        _encRecentPassword = encRecentPassword;
        _dn = dn;
        _userLevel = userLevel;
        _cellularmail = cellularmail;
        _cellularBrowser = cellularBrowser;
        _language = language;
        _alias = alias;
    }

    /** In LDAP mode (false) a record is an entry's attributes, with no blank line to end it. */
    public static void setLocal(boolean local) {
        // The flag is static, so one call changes the record form of every account in the process.
        _local = local;
    }

    /** The account read back from a record's items. */
    static GateAccount fromItem(Hashtable item, String dn) {
        // Indexes follow KEYS: 3 and 4 (BCC, REPLY) and 20 onward are not constructor parameters,
        // so they are set on the new object directly. A missing key gives null for text and 0 for
        // numbers, e.g. a record without SMTP_PORT gives port 0.
        String[] v = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            v[i] = (String) item.get(KEYS[i]);
        }
        GateAccount ac = new GateAccount(
            v[0], v[1], v[2], v[5], v[6], v[7], Text.parseInt(v[8], 0), Text.parseInt(v[9], 0),
            v[10], v[11], v[12], Text.parseInt(v[13], 0), v[14], dn, Text.parseInt(v[15], 0),
            v[16], Text.parseInt(v[17], 0), Text.parseInt(v[18], 0), v[19]);
        ac._bccAddress = v[3];
        ac._replyAddress = v[4];
        ac._radiusID = v[20];
        ac._radiusPIN = v[21];
        ac._otpLength = Text.parseInt(v[22], 0);
        ac._groupNo = Text.parseInt(v[23], 0);
        ac._trash = v[24];
        return ac;
    }

    /**
     * Must list the values in the same order as KEYS, because toStrings pairs them by index.
     */
    private String[] values() {
        return new String[] {
            _cellular, _subID, _from, _bccAddress, _replyAddress, _smtpHostName, _imapHostName,
            _fqdn, String.valueOf(_smtpPort), String.valueOf(_imapPort), _loginName, _fullName,
            _keyCode, String.valueOf(_flag), _encRecentPassword, String.valueOf(_userLevel),
            _cellularmail, String.valueOf(_cellularBrowser), String.valueOf(_language), _alias,
            _radiusID, _radiusPIN, String.valueOf(_otpLength), String.valueOf(_groupNo), _trash
        };
    }

    /** The account's record: KEY:value lines, then (in the account file) an empty line. */
    public String[] toStrings() {
        List<String> lines = new ArrayList<>();
        String[] values = values();
        for (int i = 0; i < KEYS.length; i++) {
            // Null or blank values are left out, so a text field with no value writes no line,
            // while an int field of 0 is still written as 0.
            if (!Text.isEmpty(values[i])) {
                lines.add(KEYS[i] + ":" + values[i]);
            }
        }
        // The empty line ends the record for ItemReader in the account file; a directory entry
        // needs no such terminator.
        if (_local) {
            lines.add("");
        }
        return lines.toArray(new String[0]);
    }

    /** Keeps the plain password encrypted; null clears it. */
    public void setRecentPassword(String password) {
        // Encrypts under a fixed key string, so the same password always gives the same hex text,
        // which can be compared with getEncRecentPassword.
        _encRecentPassword = password == null ? null : new CipherEx().encrypt("wapGate", password);
    }

    public String getEncRecentPassword() {
        return _encRecentPassword;
    }

    public String getCellular() {
        return _cellular;
    }

    public String getSubID() {
        return _subID;
    }

    public String getFrom() {
        return _from;
    }

    public String getBccAddress() {
        return _bccAddress;
    }

    public void setBccAddress(String bccAddress) {
        _bccAddress = bccAddress;
    }

    public String getReplyAddress() {
        return _replyAddress;
    }

    public void setReplyAddress(String replyAddress) {
        _replyAddress = replyAddress;
    }

    public String getSmtpHostName() {
        return _smtpHostName;
    }

    public String getImapHostName() {
        return _imapHostName;
    }

    public String getFqdn() {
        return _fqdn;
    }

    public int getSmtpPort() {
        return _smtpPort;
    }

    public int getImapPort() {
        return _imapPort;
    }

    public String getLoginName() {
        return _loginName;
    }

    public String getFullName() {
        return _fullName;
    }

    public String getKeyCode() {
        return _keyCode;
    }

    public int getFlag() {
        return _flag;
    }

    public void setFlag(int flag) {
        _flag = flag;
    }

    public String getDN() {
        return _dn;
    }

    public int getUserLevel() {
        return _userLevel;
    }

    public String getCellularmail() {
        return _cellularmail;
    }

    public int getCellularBrowser() {
        return _cellularBrowser;
    }

    public int getLanguage() {
        return _language;
    }

    /**
     * Returns the ALIAS value as one unparsed string.
     */
    public String getAliasString() {
        return _alias;
    }

    public String getRadiusID() {
        return _radiusID;
    }

    public void setRadiusID(String radiusID) {
        _radiusID = radiusID;
    }

    public String getRadiusPIN() {
        return _radiusPIN;
    }

    public void setRadiusPIN(String radiusPIN) {
        _radiusPIN = radiusPIN;
    }

    public int getOTPLength() {
        return _otpLength;
    }

    public void setOTPLength(int otpLength) {
        _otpLength = otpLength;
    }

    public int getGroupNo() {
        return _groupNo;
    }

    public void setGroupNo(int groupNo) {
        _groupNo = groupNo;
    }

    public String getTrash() {
        return _trash;
    }

    public void setTrash(String trash) {
        _trash = trash;
    }
}
