/*
 * Reads a CSV file of account commands and applies each line to an account store, which is either
 * a local account file or an LDAP directory, and can then mail sign-on instructions. The
 * constructor loads the tool's own properties and checks that the needed files exist. exec then
 * loads the gate configuration, license key, option services, terminal table and mail settings
 * before it walks the CSV. Each line becomes an Account whose first column picks create, delete, a
 * recent-sending toggle or a mail resend. In local mode new accounts collect in an AccountBuffer
 * that is appended to the file every 100 entries and at the end, and a sub_id-to-number table,
 * filled from the existing file and from each new entry, blocks duplicates.
 */
package tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jp.co.orangesoft.io.ItemReader;
import jp.co.orangesoft.mail.MimeHeader;
import jp.co.orangesoft.mime.Base64;
import jp.co.orangesoft.net.Smtp;
import jp.co.orangesoft.terminal.TerminalFactory;
import jp.co.orangesoft.util.CipherEx;
import jp.co.orangesoft.util.Code;
import jp.co.orangesoft.util.Debug;
import jp.co.orangesoft.util.PbeCipherEx;
import jp.co.orangesoft.util.Text;
import jp.co.orangesoft.xgate.GateAccount;
import jp.co.orangesoft.xgate.GateAccountManager;
import jp.co.orangesoft.xgate.GateProperty;
import jp.co.orangesoft.xgate.OptionService;
import jp.co.orangesoft.xgate.ProductKey;

/**
 * Holds the configuration and per-run state shared by all CSV lines; exec must run after the
 * constructor because only exec sets _option, _licenseKey, _acbuf and the mail settings that
 * create, delete, recent and mail read.
 */
public class CreateUser {

    /**
     * The tool's own properties file, named in the first argument; it supplies xgateconf, debug,
     * keycodeless and the per-field defaults that create falls back to when a CSV column is blank.
     */
    private Properties _prop;
    private OptionService _option;
    private String _csvfile;

    /**
     * Used by convertHomeURL to encrypt IDs for the sign-on URL placeholders; _pbecipher below
     * encrypts the keycode together with the password for stored accounts.
     */
    private CipherEx _cipher;

    private PbeCipherEx _pbecipher;

    private boolean _debug = false;
    /**
     * Maps sub_id to cellular number for accounts already in the local file or added this run;
     * checkAccount tests the keys for the sub_id and the values for the number, so both must be
     * unique.
     */
    private Hashtable _current_user;

    private String _ldapmanager;
    private String _ldappass;
    private String _ldapentry;
    /**
     * Picks which Account field follows "_ldapentry=" in the LDAP key: 1 full name, 2 cellular
     * number, 3 mail address, anything else login name; exec resets it to 0 and reads it only in
     * LDAP mode.
     */
    private int _ldapvalue;

    /**
     * Set from the keycodeless property in exec; when true, password and keycode may be blank and
     * accounts are stored with a null encrypted keycode.
     */
    private boolean _keycodeless = false;
    /**
     * Passed to deleteAccount; set only in LDAP mode, and only when the gate configuration's
     * deleteentry is yes.
     */
    private boolean _deleteentry = false;

    // 結果報告用アカウントバッファ
    private AccountBuffer _acbuf;

    //ライセンスキー
    private ProductKey _licenseKey;

    //アカウント数
    private int _ac_num = 0;

    //製品名
    private String _product;

    //端末情報
    private TerminalFactory _terminalFactory;

    // デバイス種別
    static final int HDML       = 0;
    /**
     * Slots 0 to 6 of _url hold one sign-on URL per device family; sendTerminalMail indexes _url
     * with the terminal type minus one.
     */
    static final int WML        = 1;
    static final int WML_NOKIA  = 2;
    static final int IMODE      = 3;
    static final int JSKY       = 4;
    static final int ASTEL      = 5;
    static final int PALM       = 6;


    //以下メール送信関連
    private String _smtpHost;
    /**
     * exec passes 25 to Text.parseInt as the fallback for signon_smtpport.
     */
    private int _smtpPort;
    private String _fqdn;

    /**
     * Eight slots: the seven device constants above plus index 7, which holds the account (PC) URL
     * used by sendAccountMail.
     */
    private String [] _url;
    /**
     * Template paths: 0 is signon_mail, 1 is signon_mail_hdml and 2 is the account mail;
     * sendTerminalMail picks the index from the terminal's mail type, while sendAccountMail uses
     * 2.
     */
    private String [] _mailFile;
    private String _mail_from;
    private String _subject;

    /**
     * One parsed CSV line; create fills its blank fields from the properties and adds bits to
     * flags before checkAccount and createAccount use them.
     */
    class Account {

        public String cellular = null;// 携帯番号
        public String sub_id = null; // ユーザ識別子
        public String loginname = null; // ログイン名
        public String fullname = null; // 氏名
        public String mailAddress = null; // メールアドレス
        public String bccAddress = null; // BCCアドレス
        public String replyAddress = null; // replyアドレス
        public String password = null; // パスワード
        public String keycode = null; // キーコード
        public String mail = null; // メールデバイス
        public String mailHost = null; // メールホスト
        public String mailPort = null; // メールポート
        public String trash = null; /// trashフォルダ名
        public String smtpHost = null; // smtp
        public String smtpPort = null;
        public String fqdn = null; // fqdn
        public String cellular_mail = null; // 携帯用メールアドレス
        public String cellular_web = null; // 携帯用ＷＥＢ画面種別
        public String radius_id = null; // RADIUS ID

        public String radius_pin = null; // RADIUS PIN
        public String otp_length = null; // RADIUS OTP Length
        public String changepass = null; // 変更可能フラグ
	public String list = null;	// リストサーバ利用フラグ
	public String bcc = null;		// BCC利用フラグ
        public String mail_send = null; //メール送信種別
        public String recent = null; //直近送信機能
	public String language = null;	// 言語設定
        public String alias = null;

        /**
         * Chooses the action in exec: 1 create, 2 delete, 3 recent toggle, 4 resend terminal mail;
         * other values skip the line.
         */
        public int proc = 0; // 処理種別
        /**
         * Bit mask built in create: 1 list, 2 bcc, 0x10 recent sending, plus one mail device bit
         * of 32, 64, 128, 256 or 512. It starts at 0 for each line, so the += additions act as bit
         * sets.
         */
        public int flags = 0;
        public int group = 0; //　グループＩＤ

        /**
         * Columns in order: proc, cellular, sub_id, loginname, fullname, mailAddress, changepass,
         * password, keycode, mail, mailHost, mailPort, trash, smtpHost, smtpPort, fqdn,
         * bccAddress, replyAddress, cellular_mail, cellular_web, list, bcc, language, mail_send,
         * then the optional recent, radius_id, radius_pin, otp_length and group. Once the text
         * runs out nextToken returns null, so a short line leaves the later fields null.
         */
        public Account(String buff) {
            SimpleTokenizer st = new SimpleTokenizer(buff, ",");
            try {
                // If this column falls back to 0, the line matches no case in exec and is skipped.
                proc = Text.parseInt(st.nextToken(), 0);
                cellular = st.nextToken();
                sub_id = st.nextToken();
                loginname = st.nextToken();
                fullname = st.nextToken();
                mailAddress = st.nextToken();
                changepass = st.nextToken();
                password = st.nextToken();
                keycode = st.nextToken();
                mail = st.nextToken();
                mailHost = st.nextToken();
                mailPort = st.nextToken();
                trash = st.nextToken();
                smtpHost = st.nextToken();
                smtpPort = st.nextToken();
                fqdn = st.nextToken();
                bccAddress = st.nextToken();
                replyAddress = st.nextToken();
                cellular_mail = st.nextToken();
                cellular_web = st.nextToken();
                list = st.nextToken(); // パラメータが揃っていないとエラーになる
                bcc = st.nextToken();
                language = st.nextToken();
                mail_send = st.nextToken();

                //以下は無くても良い
                try {
                    recent = st.nextToken();
                } catch (Exception ignore) {
                }

                //Radius関連は無くても良い
                try {
                    radius_id = st.nextToken();
                } catch (Exception ignore) {
                }

                try {
                    radius_pin = st.nextToken();
                } catch (Exception ignore) {
                }

                try {
                    otp_length = st.nextToken();
                } catch (Exception ignore) {
                }

                try {
                    // group keeps its initial 0 unless the column parses, and createAccount
                    // applies it only when the group service is enabled.
                    group = Text.parseInt(st.nextToken(), 0);
                } catch (Exception ignore) {
                }

            } catch (Exception ignore) {
            }
        }

        /**
         * Returns true when the account is new. In LDAP mode only the manager is asked, by sub_id
         * and by cellular number. For a local file the in-memory table is checked first, which
         * also catches accounts added earlier in this run that are still in the buffer and not yet
         * written.
         */
        public synchronized boolean checkAccount(GateAccountManager gam) {

            if (gam.isLDAP()) {
                return (gam.getAccount(sub_id) == null
                        && gam.getAccountFromTelno(cellular) == null ? true :
                            false);
            } else {
                // containsKey tests sub_ids; Hashtable.contains tests values, which hold cellular
                // numbers.
                if (!_current_user.containsKey(sub_id)
                        && !_current_user.contains(cellular)
                        && gam.getAccount(sub_id) == null
                        && gam.getAccountFromTelno(cellular) == null) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * Called only in LDAP mode, after AccountBuffer.put. Builds a GateAccount from the parsed
         * fields and asks the manager to store it under ldapkey; it returns null when the manager
         * reports failure and the built account otherwise.
         */
        public synchronized GateAccount createAccount(GateAccountManager gam,
                                                      String ldapentry, int ldapvalue, String dn, String pass,
                                                      boolean keyless) {
            String ldapkey = null;

            switch(ldapvalue) {
            case 1:
                // [CODE] FullName
                ldapkey = new StringBuffer(String.valueOf(ldapentry)).append("=").append(
                    fullname).toString();
                break;
            case 2:
                // [CODE] 携帯番号
                ldapkey = new StringBuffer(String.valueOf(ldapentry)).append("=").append(
                    cellular).toString();
                break;
            case 3:
                // [CODE] メールアドレス
                ldapkey = new StringBuffer(String.valueOf(ldapentry)).append("=").append(
                    mailAddress).toString();
                break;
            default:
                // [DEFAULT]ログイン名
                ldapkey = new StringBuffer(String.valueOf(ldapentry)).append("=").append(
                    loginname).toString();
                break;
            }
            // The keycode and password go to the PBE cipher, and its result is stored as the key
            // code; with keyless set the key code is null.
            GateAccount ac = new GateAccount(
                cellular,
                sub_id,
                mailAddress,
                smtpHost,
                mailHost,
                fqdn,
                Text.parseInt(smtpPort, 0),
                Text.parseInt(mailPort, 0),
                loginname,
                fullname,
                keyless ? null : _pbecipher.encrypt(keycode, password),
                flags,
                null,
                null,
                0,
                cellular_mail,
                Text.parseInt(cellular_web, 0),
                Text.parseInt(language, 0),
		null);

            ac.setBccAddress(bccAddress);
            ac.setReplyAddress(replyAddress);
            ac.setTrash(trash);

            // The plain password is kept for recent sending only when the service is licensed and
            // create has set bit 0x10; the manager then receives getEncRecentPassword.
            if (_option.isRecentService() && (flags & 0x10) > 0){
                ac.setRecentPassword(password);
            }


            if (_option.isRadiusService()) {
                ac.setRadiusID(radius_id);
                ac.setRadiusPIN(radius_pin);
                ac.setOTPLength(Text.parseInt(otp_length, 0));
            }

            if (_option.isGroupService()){
                ac.setGroupNo(group);
            }

            // The changepass column counts as enabled only when it parses to a number above 0.
            if (!gam.createAccount(_option,
                                   ac.getCellular(),
                                   ac.getSubID(),
                                   ac.getFrom(),
                                   ac.getBccAddress(),
                                   ac.getReplyAddress(),
                                   ac.getSmtpHostName(),
                                   ac.getImapHostName(),
                                   ac.getFqdn(),
                                   ac.getSmtpPort(),
                                   ac.getImapPort(),
                                   ac.getLoginName(),
                                   ac.getFullName(),
                                   ac.getKeyCode(),
                                   ac.getEncRecentPassword(), //直近送信暗号化パスワードを代入する
                                   ac.getDN(),
                                   ac.getUserLevel(),
                                   ac.getFlag(),
                                   ac.getCellularmail(),
                                   ac.getCellularBrowser(),
                                   ac.getLanguage(),
                                   null,
                                   ac.getAliasString(),
                                   ac.getRadiusID(),
                                   ac.getRadiusPIN(),
                                   ac.getOTPLength(),
                                   ac.getGroupNo(),
                                   ac.getTrash(),
                                   changepass != null && Text.parseInt(changepass, 0) > 0,
                                   ldapkey)) {
                return null;
            } else {
                return ac;
            }
        }

    }

    // 結果報告用アカウントリスト
    class AccountBuffer {
        /**
         * GateAccounts not yet written to the file; put clears it after each flush at MAX_BUFF
         * entries.
         */
        public Vector _buff;
        /**
         * Flush threshold: the put that brings the size to 100 writes all 100 entries and empties
         * the buffer.
         */
        public int MAX_BUFF = 100;
        /**
         * The account file path or LDAP URL from exec; a name starting with "ldap:" turns push
         * into a no-op.
         */
        public String _fileName;

        public AccountBuffer(String fileName) {
            _buff = new Vector();
            _fileName = fileName;
        }

        /**
         * Appends every buffered account to the end of the account file, one line per string from
         * toStrings, each converted to SJIS and ended with CRLF. RandomAccessFile.writeBytes
         * writes only the low byte of each char of the converted string. push does not clear the
         * buffer; put does that after its flush. Errors are printed and swallowed, as is a failure
         * to close.
         */
        public void push() {
            if (_fileName.startsWith("ldap:")) {
                return;
            }
            String[] cell;
            String cmd;
            RandomAccessFile file = null;
            try {
                file = new RandomAccessFile(_fileName, "rw");
                // Seeking to the current length makes the writes append instead of overwriting
                // existing accounts.
                file.seek(file.length());  // 末尾にポイントを設定
                for (int cnt = 0; cnt < _buff.size(); cnt++) {
                    cell = ((GateAccount) _buff.elementAt(cnt)).toStrings();
                    for (int data = 0; data < cell.length; data++) {
                        cmd = new StringBuffer(
                            String.valueOf(Code.convFromUnicode(cell[data], "SJIS")))
                            .append("\r\n").toString();
                        file.writeBytes(cmd);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    file.close();
                } catch (Exception e) {}
            }
        }
        /**
         * Builds the GateAccount to record, adds it to the buffer and registers its sub_id and
         * number in _current_user so later CSV lines see them as taken. Unlike createAccount it
         * sets no group number. The file grows in blocks of 100, and exec writes the final
         * remainder.
         */
        public GateAccount put(Account ac, boolean keyless) {
            GateAccount glad = new GateAccount(
                ac.cellular,
                ac.sub_id,
                ac.mailAddress,
                ac.smtpHost,
                ac.mailHost,
                ac.fqdn,
                Text.parseInt(ac.smtpPort, 0),
                Text.parseInt(ac.mailPort, 0),
                ac.loginname,
                ac.fullname,
                keyless ? null : _pbecipher.encrypt(ac.keycode, ac.password),
                ac.flags,
                null,
                null,
                0,
                ac.cellular_mail,
                Text.parseInt(ac.cellular_web, 0),
                Text.parseInt(ac.language, 0),
		null);
            glad.setBccAddress(ac.bccAddress);
            glad.setReplyAddress(ac.replyAddress);
            glad.setTrash(ac.trash);

            if (_option.isRecentService() && (ac.flags & 0x10) > 0){
                glad.setRecentPassword(ac.password);
            }

            if (_option.isRadiusService()) {
                glad.setRadiusID(ac.radius_id);
                glad.setRadiusPIN(ac.radius_pin);
                glad.setOTPLength(Text.parseInt(ac.otp_length, 0));
            }

            _buff.addElement(glad);
            // Hashtable.put throws on a null key or value; create has already rejected empty
            // sub_ids and cellular numbers before reaching here.
            _current_user.put(glad.getSubID(), glad.getCellular());
            if (_buff.size() == MAX_BUFF) {
                push();
                _buff.removeAllElements();  // クリア
            }
            return glad;
        }

        /**
         * Counts only unwritten entries, which is why create's license check adds it to _ac_num.
         */
        public int size() {
            return _buff.size();
        }

    }

    /**
     * Splits on a literal delimiter string, unlike StringTokenizer, so an empty field between
     * adjacent commas comes back as an empty string and column positions stay fixed.
     */
    class SimpleTokenizer {
        public String _data = null;
        public String _delim = ",";

        /**
         * A blank data string leaves _data null, so the first nextToken then throws, which
         * Account's outer catch absorbs; a blank delimiter keeps the comma default.
         */
        public SimpleTokenizer(String data, String delim) {

            // データは上書きしない
            if (!isEmpty(data)) {
                _data = new String(data);
            }


            if (!isEmpty(delim)) {
                _delim = delim;
            }
        }



        /**
         * True only while a delimiter remains, so the last field after the final comma is not
         * counted.
         */
        public boolean hasMoreToken() {
            return  _data.indexOf(_delim) >= 0;
        }

        /**
         * Example: data "a , b,c" yields "a", "b", then "c" with no delimiter left, after which
         * _data is empty and further calls return null. Tokens cut before a delimiter are trimmed,
         * but the last remaining piece is returned as is.
         */
        public String nextToken() {
            int dst = _data.indexOf(_delim);

            if (dst < 0) {
                // デリミタが存在しなかった場合は終了処理
                if( _data.length() > 0) {

                    String rest = _data;
                    _data = "";
                    return rest;

                } else {
                    return null;
                }
            }

            String retval = _data.substring(0, dst);
            // Skipping by the delimiter's length lets a delimiter be more than one character.
            _data = _data.substring(dst + _delim.length());

            // トークン自身の前後のスペースをとる
            return retval.trim();
        }
    }

    /**
     * Loads the tool properties and checks that the gate configuration named by xgateconf and the
     * CSV file both exist, exiting with status 1 on any failure; all other setup waits for exec.
     */
    public CreateUser(String prop, String csv) {

        _prop = new Properties();

        try {
            InputStream ins = new FileInputStream(prop);
            _prop.load(ins);
            ins.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer(prop)
                               .append(" not found.").toString());
            System.exit(1);
        }

        // first configration file
        String xgateconf = _prop.getProperty("xgateconf");

        if (isEmpty(xgateconf)) {
            System.out.println("property[xgateconf] not found.");
            System.exit(1);

        } else if (!existsFile(xgateconf)) {
            System.out.println(new StringBuffer(xgateconf).append(" not found.")
                               .toString());
            System.exit(1);
        }

        if (!existsFile(csv)) {
            System.out.println(new StringBuffer(csv).append(" not found.")
                               .toString());
            System.exit(1);
        }

        _csvfile = csv;


        // debug
        String tmp = _prop.getProperty("debug");
        // Debug output is on only for "yes", trimmed and compared without case.
        if (tmp != null && tmp.trim().equalsIgnoreCase("yes")) {
            _debug = true;
        }

        _cipher = new CipherEx();

        _pbecipher = new PbeCipherEx();

        // Starts empty; exec fills it from the account file only in local mode.
        _current_user = new Hashtable();
    }

    /**
     * Replaces the sign-on URL placeholders with this account's IDs: the plain and encrypted
     * sub_id, the plain and encrypted Radius ID (empty when there is none), and a sub_id encrypted
     * with the keycode passed where the other entries pass a fixed string (empty unless both are
     * set). The result reaches the mail through %%url%%.
     */
    public String convertHomeURL(String url, Account ac) {

        return Text.replaceString(
            url,
            new String[][] {
            {"$3DESSUBID", _cipher.encrypt("wapGate", ac.sub_id)},
            {"$SUBID", ac.sub_id},
            {"$3DESSECUREID",
                (!Text.isEmpty(ac.radius_id)
                    ? _cipher.encrypt("wapGate", ac.radius_id)
                    : "")
            },
            {"$SECUREID",
                (!Text.isEmpty(ac.radius_id) ? ac.radius_id : "")
            },
            {"$3DESKEYID",
                (!Text.isEmpty(ac.sub_id) && !Text.isEmpty(ac.keycode)
                    ? _cipher.encrypt(ac.keycode, ac.sub_id)
                    : "")
            }
        });
    }

    /**
     * Removes the account found by sub_id. It gives the manager an LDAP name built from _ldapvalue
     * and _ldapentry the same way as createAccount, together with _deleteentry. A missing account
     * and a refused delete print the same error.
     */
    private void delete(
        GateAccountManager gam, Account ac, int line) {
        if (isEmpty(ac.sub_id)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] Terminal-ID is empty.")
                               .toString());
            return;
        }

        String obj = null;
        switch(_ldapvalue) {
        case 1:
            // [CODE] FullName
            obj = new StringBuffer(String.valueOf(_ldapentry)).append("=").append(
                ac.fullname).toString();
            break;
        case 2:
            // [CODE] 携帯番号
            obj = new StringBuffer(String.valueOf(_ldapentry)).append("=").append(
                ac.cellular).toString();
            break;
        case 3:
            // [CODE] メールアドレス
            obj = new StringBuffer(String.valueOf(_ldapentry)).append("=").append(
                ac.mailAddress).toString();
            break;
        default:
            // [DEFAULT]ログイン名
            obj = new StringBuffer(String.valueOf(_ldapentry)).append("=").append(
                ac.loginname).toString();
            break;
        }

        GateAccount glad = gam.getAccount(ac.sub_id);
        if (glad == null
            || !gam.deleteAccount(_option, glad, obj, _deleteentry)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] delete error.")
                               .toString());
            return;
        }

        System.out.println(new StringBuffer("Line[")
                           .append(line).append("] delete complete.")
                           .toString());
    }

    /**
     * Turns recent sending on or off for an existing account according to the recent column. A
     * value above 0 sets bit 0x10 and stores the CSV password; any other value clears the bit and
     * the stored password. Nothing is written when the bit is already in the wanted state.
     */
    private void recent(
        GateAccountManager gam, Account ac, int line) {
        if (!_option.isRecentService()) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] Service not installed.")
                               .toString());
            return;
        }

        if (isEmpty(ac.sub_id)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] Terminal-ID is empty.")
                               .toString());
            return;
        }

        GateAccount glad = gam.getAccount(ac.sub_id);

        if (glad == null) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] account not found.")
                               .toString());
            return;
        }

        if (Text.parseInt(ac.recent, 0) > 0){

            int flags = glad.getFlag();

            // POPを利用するとサービス不可能
            if ((flags & 0x20) > 0) {
                System.out.println(new StringBuffer("Line[")
                                   .append(line)
                                   .append("] Recent service is not support POP.")
                                   .toString());
                return;
            }

            if ((flags & 0x10) == 0){
                // Adding 16 is the same as setting bit 0x10 because the test above shows the bit
                // is clear; the subtraction below likewise runs only when the bit is set.
                glad.setFlag(flags + 16);
                glad.setRecentPassword(ac.password);
                // modifyAccount receives a second lookup of the same sub_id as its first argument
                // and the changed account as its second.
                GateAccount glad2 = gam.getAccount(ac.sub_id);
                if (!gam.modifyAccount(_option, glad2, glad)) {
                    System.out.println(new StringBuffer("Line[")
                                       .append(line)
                                       .append("] set recent error.")
                                       .toString());
                }
            }

            System.out.println(new StringBuffer("Line[")
                               .append(line)
                               .append("] set recent complete.")
                               .toString());
        } else {
            int flags = glad.getFlag();
            if ((flags & 0x10) > 0){
                glad.setFlag(flags - 16);
                glad.setRecentPassword(null);
                GateAccount glad2 = gam.getAccount(ac.sub_id);
                if (!gam.modifyAccount(_option, glad2, glad)) {
                    System.out.println(new StringBuffer("Line[")
                                       .append(line)
                                       .append("] reset recent error.")
                                       .toString());
                }
            }

            System.out.println(new StringBuffer("Line[")
                               .append(line)
                               .append("] reset recent complete.")
                               .toString());
        }
    }

    /**
     * Validates one create line. It fills blank columns from the tool properties in a fixed order
     * and builds flags, then checks for duplicates and the license limit before storing. The first
     * failing check prints its message and ends the line, so nothing is stored for a rejected
     * line. On success it counts the account and sends whatever mails mail_send asks for.
     */
    private void create(
        GateAccountManager gam, Account ac, int line) {
        ////////////////////////////////////
        // default value configration
        ////////////////////////////////////
        // [ 携帯番号 ]
        if (isEmpty(ac.cellular)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] User-ID is empty.")
                               .toString());
            return;
        }

        // [ Terminal-ID ]
        if (isEmpty(ac.sub_id)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] Terminal-ID is empty.")
                               .toString());
            return;
        }

        // [ LoginName ]
        if (isEmpty(ac.loginname)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] LoginName is empty.")
                               .toString());
            return;
        }

        // [ Mail Address ]
        if (isEmpty(ac.mailAddress)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] Mail Address is empty.")
                               .toString());
            return;
        }

        // [ change pass ]
        if (isEmpty(ac.changepass)) {
            // temppassword supplies changepass; a blank result leaves password change disabled,
            // because createAccount only honours values above 0.
            ac.changepass = _prop.getProperty("temppassword");
        }

        // [ Password ]
        String password = ac.password;
        if (isEmpty(password)) {
            password = _prop.getProperty("password");
            ac.password = password;
        }
        // Password and keycode may stay empty only in keycodeless mode, where no encrypted keycode
        // is made from them.
        if (isEmpty(password) && !_keycodeless) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] Password is empty.")
                               .toString());
            return;
        }

        // [ Keycode ]
        String keycode = ac.keycode;
        if (isEmpty(keycode)) {
            keycode = _prop.getProperty("keycode");
            ac.keycode = keycode;
        }
        if (isEmpty(keycode) && !_keycodeless) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] Keycode is empty.")
                               .toString());
            return;
        }

        // [ Mail Device ]
        if (isEmpty(ac.mail)) {
            ac.mail = _prop.getProperty("mail");
        }
        // Example: mail "2" adds 64, and a value that parses to anything outside 1 to 4 adds 128.
        // With neither a column nor a mail property, no device bit is set.
        if (ac.mail != null) {

            switch (Text.parseInt(ac.mail, 0)) {
            case 1:
                ac.flags += 32;
                break;
            case 2:
                ac.flags += 64;
                break;
            case 3:
                ac.flags += 256;
                break;
            case 4:
                ac.flags += 512;
                break;
            default:
                ac.flags += 128;
                break;
            }
        }

        // [ mailhost ]
        String mailhost = ac.mailHost;
        if (isEmpty(mailhost)) {
            mailhost = _prop.getProperty("mailhost");
            ac.mailHost = mailhost;
        }
        if (isEmpty(mailhost)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] mail Host is empty.")
                               .toString());
            return;
        }

        // [ mailport ]
        String mailport = ac.mailPort;
        if (isEmpty(mailport)) {
            mailport = _prop.getProperty("mailport");
            ac.mailPort = mailport;
        }
        if (isEmpty(mailport)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] mail Port is empty.")
                               .toString());
            return;
        }

        // [ trash ] //省略可能
        if (isEmpty(ac.trash)) {
            ac.trash = _prop.getProperty("trash");
        }

        // [ smtphost ]
        String smtphost = ac.smtpHost;
        if (isEmpty(smtphost)) {
            smtphost = _prop.getProperty("smtphost");
            ac.smtpHost = smtphost;
        }
        if (isEmpty(smtphost)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] smtp Host is empty.")
                               .toString());
            return;
        }

        // [ smtpport ]
        String smtpport = ac.smtpPort;
        if (isEmpty(smtpport)) {
            smtpport = _prop.getProperty("smtpport");
            ac.smtpPort = smtpport;
        }
        if (isEmpty(smtpport)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line).append("] smtp Port is empty.")
                               .toString());
            return;
        }

        // [ fqdn ] // 省略可能
        if (isEmpty(ac.fqdn)) {
            ac.fqdn = _prop.getProperty("fqdn");
        }

        // [ cellular ] // 端末デバイス種別
        String cellular_web = ac.cellular_web;
        // The cellular property is the default terminal type, which sendTerminalMail later uses to
        // look up the terminal entry.
        if (isEmpty(cellular_web)) {
            cellular_web = _prop.getProperty("cellular");
            ac.cellular_web = cellular_web;
        }
        if (isEmpty(cellular_web)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line)
                               .append("] Terminal classification is empty.")
                               .toString());
            return;
        }

        // [ list ]
	if (isEmpty(ac.list)) ac.list = _prop.getProperty("list");
	// List and bcc count as on only when they parse to a number above 0, adding bits 1 and 2.
	if (ac.list != null && Text.parseInt(ac.list, 0) > 0)
	    ac.flags += 1;

        // [ bcc ]
	if (isEmpty(ac.bcc)) ac.bcc = _prop.getProperty("bcc");
	if (ac.bcc != null && Text.parseInt(ac.bcc, 0) > 0)
	    ac.flags += 2;

	// [ language ]
	if (isEmpty(ac.language)) ac.language = _prop.getProperty("language");

        // [ recent ]
        if (isEmpty(ac.recent)) ac.recent = _prop.getProperty("recent");
        // Recent sending comes from the column or the recent property, but the bit is set only
        // when the service is licensed.
        if (ac.recent != null && Text.parseInt(ac.recent, 0) > 0 && _option.isRecentService()) {
            ac.flags += 16;
        }

        //フラグの値を検証する　POPが設定された場合は直近送信はボイントできない
        if ((ac.flags & 0x10) > 0 && (((ac.flags & 0x20) > 0) || ((ac.flags & 0x40) > 0))) {
            System.out.println(new StringBuffer("Line[")
                               .append(line)
                               .append("] Recent service is not support POP.")
                               .toString());
            return;
        }

        // [ Radius 関連]
        if (_option.isRadiusService()) {
            String radius_id = ac.radius_id;
            if (isEmpty(radius_id)) {
                radius_id = _prop.getProperty("radius_id");
                ac.radius_id = radius_id;
            }
            if (isEmpty(radius_id)) {
                System.out.println(new StringBuffer("Line[")
                                   .append(line)
                                   .append("] Radius-id is empty.")
                                   .toString());
                return;
            }

            if (isEmpty(ac.otp_length)) {
                ac.otp_length = _prop.getProperty("otp_length");
            }
        }

        // 登録済みアカウントのチェック
        if (!ac.checkAccount(gam)) {
            System.out.println(new StringBuffer("Line[")
                               .append(line)
                               .append("] Account already created.")
                               .toString());
            return;
        }

        //ライセンス検証
        if (!_licenseKey.isUnlimited()) {
            // Example: a limit of 100 with 95 accounts counted and 5 buffered gives 100 <= 100, so
            // the line is refused.
            if (_licenseKey.getMaxAccount() <= _ac_num + _acbuf.size()) {
                System.out.println(new StringBuffer("Line[")
                                   .append(line)
                                   .append("] License over.")
                                   .toString());
                return;
            }
        }

        GateAccount glad = null;

        // In LDAP mode the entry is also buffered, which records it in _current_user and in the
        // buffer size, but the manager's createAccount decides the result. In local mode the
        // GateAccount from put is the result, and the file write happens at the next flush.
        if (gam.isLDAP()) {
            _acbuf.put(ac, _keycodeless);
            glad = ac.createAccount(
                gam,
                _ldapentry,
                _ldapvalue,
                _ldapmanager,
                _ldappass,
                _keycodeless);
        } else {
            glad = _acbuf.put(ac, _keycodeless);
        }

        if(glad != null){

            System.out.println(new StringBuffer("Line[")
                               .append(line)
                               .append("] Create account complete.")
                               .toString());
            // Counted here even though a local account is only written at the next flush.
            ++_ac_num; //アカウント生成時には必ずカウント

            // mail_send 1 sends the terminal mail, 2 the PC account mail and 3 both; other values
            // send nothing. A mail failure is reported but does not undo the account.
            switch (Text.parseInt(ac.mail_send, 0)){

            case 1:
                sendTerminalMail(ac, line);
                break;
            case 2:
                sendAccountMail(ac, line);
                break;
            case 3:
                sendTerminalMail(ac, line);
                sendAccountMail(ac, line);
                break;
            }

        } else {
            System.out.println(new StringBuffer("Line[")
                               .append(line)
                               .append("] Create account error.")
                               .toString());
        }
    }

    /**
     * Runs the whole batch. It loads the gate configuration, license and options, then the LDAP or
     * file settings, the terminal table and the sign-on mail settings, opens the account manager
     * and dispatches each CSV line. A missing setting prints a message and returns before any line
     * is processed.
     */
    public void exec() throws IOException {
        GateAccountManager gam = null;
        GateProperty lprop = null;

        String xgateconf = _prop.getProperty("xgateconf");
        lprop = new GateProperty();
        lprop.loadProperties(xgateconf);

        // license key file
        String licensefile = lprop.get("licensefile");

        if (isEmpty(licensefile)) {
            System.out.println("license file not found.");
            return;
        }

        //製品キーから関連オブジェクトを得る
        _licenseKey = getLicenseKey(licensefile);
        // Version 0 keys take their options from the configuration file; later keys set them onto
        // a new OptionService. setOptionUse is applied in both cases.
        int version = _licenseKey.getVersion();
        if (version == 0){
            _option = new OptionService(lprop);
        } else {
            _option = new OptionService();
            _licenseKey.setOption(_option);
        }
        _option.setOptionUse(lprop);

        // account file (ldap url)
        String accountfile = null;

        // ldap search filter
        String accountsearch = null;

        // ldap attribute table
        String attributetable = null;

        // ldap entry
        String ldapentrytable = null;

        // 初期化
        _ldapvalue = 0;

        // Local mode needs only accountfile. LDAP mode needs the LDAP URL, a search filter, an
        // integer ldapentryvalue and manager credentials, while attributetable, ldapentrytable and
        // ldapentryname may be null.
        if (!_option.isLdapService()) {

            accountfile = lprop.get("accountfile");
            if (isEmpty(accountfile)) {
                System.out.println("account file is not found.");
                return;
            }

        } else {

            // ldap account file
            accountfile = lprop.get("accountfile_ldap");
            if (isEmpty(accountfile)) {
                System.out.println("account url is not found.");
                return;
            }

            // ldap search filter
            accountsearch = lprop.get("accountsearch");
            if (isEmpty(accountsearch)) {
                System.out.println("accountsearch is empty.");
                return;
            }

            // ldap search parameters table
            attributetable = lprop.get("attributetable");

            // ldap entry table
            ldapentrytable = lprop.get("ldapentrytable");

            // ldap entry
            _ldapentry = lprop.get("ldapentryname");

            // ldap value ex.1
            try {
                // Integer.parseInt throws on a null value as well as on non-digits, so
                // ldapentryvalue is mandatory in LDAP mode.
                _ldapvalue = Integer.parseInt(lprop.get("ldapentryvalue"));
            } catch (Exception e) {
                System.out.println("ldapentryvalue is illegal.");
                return;
            }

            // ldapmanager
            _ldapmanager = lprop.get("ldapmanager");
            _ldappass = lprop.get("ldappassword");

            if (isEmpty(_ldapmanager) || isEmpty(_ldappass)) {
                // ldap error
                System.out.println("ldap manager configration is illegal.");
                return;
            }

            String tmp = lprop.get("deleteentry");
            if (tmp != null && tmp.equalsIgnoreCase("yes")) {
                _deleteentry = true;
            }
            GateAccount.setLocal(false);
        }

	//端末情報を収集
	String routing = lprop.get("terminalfile");
	if (Text.isEmpty(routing)) {
		System.out.println("no config paramater[terminalfile]");
		return;
	}
	// The terminal table maps the cellular_web number to a terminal entry whose type and mail type
	// sendTerminalMail reads.
	_terminalFactory = new TerminalFactory(routing);

	//キーコードレス/キーコード
	String keycodeless = _prop.getProperty("keycodeless");
	// Only an exact "yes", in any case, enables keycodeless mode; unlike debug, the value is not
	// trimmed.
	if (keycodeless != null && keycodeless.equalsIgnoreCase("yes")) {
		_keycodeless = true;
	}

	//メール送信
	_smtpHost = lprop.get("signon_smtp");
	_smtpPort = Text.parseInt(lprop.get("signon_smtpport"), 25);
	_fqdn = lprop.get("signon_fqdn");
	// Eight slots because index 7, which has no named constant, holds the account URL.
	_url = new String[8];
	_url[HDML] = lprop.get("signon_url", "hdml");
	_url[WML] = lprop.get("signon_url", "wml");
	_url[WML_NOKIA] = lprop.get("signon_url", "wml_nokia");
	_url[IMODE] = lprop.get("signon_url", "imode");
	_url[JSKY] = lprop.get("signon_url", "jsky");
	_url[ASTEL] = lprop.get("signon_url", "astel");
	_url[PALM] = lprop.get("signon_url", "palm");
	_url[ 7] = lprop.get("signon_url", "account");

	_mailFile = new String[3];
	_mailFile[0] = lprop.get("signon_mail");
	_mailFile[1] = lprop.get("signon_mail_hdml");
	_mailFile[2] = lprop.get("signon_mail", "account");

	_mail_from = lprop.get("signon_from");
	_subject = lprop.get("signon_subject");
	// A blank subject becomes empty, so %%subject%% is replaced with nothing rather than the text
	// "null" that StringBuffer.append would give.
	if (isEmpty(_subject)) _subject = "";

	// The SMTP host and sender are required even when no CSV line asks for mail.
	if (isEmpty(_smtpHost) || isEmpty(_mail_from)) {
		System.out.println("invalid sign-on configration.");
		return;
	}

	// 製品名
	_product = lprop.get("product");
	// A built-in default name fills %%product%% when product is unset.
	if (isEmpty(_product)) _product = "xGate";

        if (_option.isLdapService()) {
            gam = GateAccountManager.createInstance(accountfile,
                                                    accountsearch,
                                                    _ldapmanager,
                                                    _ldappass,
                                                    attributetable,
                                                    ldapentrytable);
        } else {
            gam = GateAccountManager.createInstance(accountfile);
        }

        // アカウント数
        _ac_num = gam.getAccount();

        // 結果報告用アカウントバッファ
        _acbuf = new AccountBuffer(accountfile);

        Calendar start = new GregorianCalendar();
        // Only the local file is preloaded; in LDAP mode the manager alone detects duplicates.
        if (!gam.isLDAP()) {
            System.out.println("Please wait.");
            setupCurrentUser(accountfile);
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(_csvfile));

            String buf = null;
            // line counts every physical line, including skipped comments and blanks, so messages
            // match the CSV's own numbering.
            int line = 0;
            while ( (buf = br.readLine()) != null) {
                ++line;
                // コメントアウトもしくは空行は読み飛ばし
                if (buf.startsWith("#") || buf.trim().length() == 0) continue;
                Account ac = new Account(buf);

                // 処理
                switch (ac.proc) {
                case 1:
                    create(gam, ac, line);
                    break;
                case 2:
                    delete(gam, ac, line);
                    break;
                case 3:
                    recent(gam, ac, line);
                    break;

                case 4:
                    mail(gam, ac, line);
                    break;

                default:
                    break;
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining lines, but because it is caught here, the accounts
            // already buffered are still flushed below.
            e.printStackTrace();
        } finally {
            if (br != null) {
                br.close();
            }
        }
        if (!gam.isLDAP()) {
            // Writes whatever is left below MAX_BUFF after the last flush.
            _acbuf.push();
        }
        Calendar end = new GregorianCalendar();


        // Prints the wall-clock start and end of the run on one line.
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        System.out.println(new StringBuffer(df.format(start.getTime()))
                           .append(" - ").append(df.format(end.getTime())).toString());
    }

    /**
     * Any exception from the File check counts as a missing file.
     */
    private boolean existsFile(String file) {
        try {
            File loca = new File(file);
            if (!loca.exists()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the key from the CODE entry of the license file's first ":"-separated item. When the
     * file is missing, holds no item, or its code fails isValidKey, it returns a key built from an
     * empty string instead.
     */
    private ProductKey getLicenseKey(String fileName) {
        boolean error = false;
        try {
            File loca = new File(fileName);
            if (!loca.exists()) {
                error = true;
            }
        } catch (Exception e) {
            error = true;
        }

        if (error) {
            return new ProductKey("");
        }

        Hashtable ht = null;
        ProductKey pk = new ProductKey("");
        ItemReader reader = new ItemReader(fileName);
        if ((ht = reader.readItem(":")) != null) {
            pk = new ProductKey((String) ht.get("CODE"));
            if (!pk.isValidKey()) {
                error = true;
            }
        }
        reader.close();

        if (error) {
            return new ProductKey("");
        } else {
            return pk;
        }
    }

    /**
     * Whitespace-only strings count as empty, so a column of spaces falls back to its property
     * default.
     */
    private boolean isEmpty(String data) {
        return (data == null || data.trim().length() == 0) ? true : false;
    }

    /**
     * Handles proc 4: resends the terminal sign-on mail from the line's data without looking up or
     * changing any account. It needs a sub_id, a terminal type from the column or the cellular
     * property, and a terminal mail address.
     */
    private void mail(GateAccountManager gam, Account ac, int line) {
	if (isEmpty(ac.sub_id)) {
		System.out.println(new StringBuffer("Line[")
				.append(line).append("] Terminal ID is empty.")
				.toString());
		return;
	}

        //携帯電話機器種別のエラーチェック
	String cellular_web = ac.cellular_web;
	if (isEmpty(cellular_web)) {
		cellular_web = _prop.getProperty("cellular");
		ac.cellular_web = cellular_web;
	}
	if (isEmpty(cellular_web)) {
		System.out.println(new StringBuffer("Line[")
                                   .append(line)
                                   .append("] Terminal classification is empty.")
                                   .toString());
		return;
	}

        //メールアドレスのエラーチェック
        if (isEmpty(ac.cellular_mail)) {
		System.out.println(new StringBuffer("Line[")
                                   .append(line).append("] Mail-address is empty.")
                                   .toString());
                return;
        }

	sendTerminalMail(ac, line);
    }

    /**
     * Expects the tool properties file and the CSV file. It exits with 0 after exec returns,
     * including when exec stopped early on a configuration problem, and with 1 on an uncaught
     * exception.
     */
    public static void main(String[] args) {

        if (args.length < 2) {
            System.out.println("CreateUser [conf filename] [csv data filename]"
                               +" [ldap manager] [ldap password]");
            System.exit(1);
        }

        CreateUser user = new CreateUser(args[0], args[1]);
        try {
            user.exec();
        } catch (Exception e) {
            // 例外捕捉
            e.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    /**
     * Reads an SJIS template and replaces %%url%% on each line, joins the lines with no separator,
     * and returns the JIS bytes Base64-encoded; any failure gives an empty string.
     */
    private String makeInsertMail(String file, String url) {
        String[][] mapper = {
            {"%%url%%", url},
        };

        try {
            StringBuffer buff = new StringBuffer();
            BufferedReader reader = new BufferedReader
                (new InputStreamReader(new FileInputStream(file), "SJIS"));

            String buf;
            while ((buf = reader.readLine()) != null) {

                for (int i = 0; i < mapper.length; ++i) {
                    int mark;
                    // indexOf finds only the first occurrence, so the URL is inserted at most once
                    // per line.
                    if ((mark = buf.indexOf(mapper[i][0])) >= 0) {
                        buf = new StringBuffer(buf.substring(0, mark))
                            .append(mapper[i][1])
                            .append(buf.substring
                                    (mark + mapper[i][0].length())).toString();
                    }
                }
                buff.append(buf);
            }

            return Base64.encode(buff.toString().getBytes("JIS"));
        }  catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Builds a mail body from an SJIS template file, substituting each mapper pair in order and
     * ending every line with CRLF. A read error gives an empty string, which callers treat as a
     * failed send.
     */
    private String makeMailText(String file, String[][] mapper) {
        if (_debug) Debug.trace(new StringBuffer("makeMailText : ").append(file).toString());

        try {
            StringBuffer buff = new StringBuffer();
            BufferedReader reader = new BufferedReader
                (new InputStreamReader(new FileInputStream(file), "SJIS"));

            String buf;
            while ((buf = reader.readLine()) != null) {

                for (int i = 0; i < mapper.length; ++i) {
                    int mark;
                    // Only the first occurrence per placeholder per line is replaced. Example:
                    // "see %%url%% or %%url%%" becomes "see X or %%url%%".
                    if ((mark = buf.indexOf(mapper[i][0])) >= 0) {
                        buf = new StringBuffer(buf.substring(0, mark))
                            .append(mapper[i][1])
                            .append(buf.substring
                                    (mark + mapper[i][0].length())).toString();
                    }
                }
                buff.append(new StringBuffer(buf).append("\r\n").toString());
            }
            reader.close();

            // In debug mode the finished body is echoed before it is returned.
            if (_debug)	System.out.println(buff.toString());
            return buff.toString();

        }  catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Sends the PC account mail to mailAddress using template 2 and URL slot 7. That URL is not
     * passed through convertHomeURL, so it carries no per-account IDs.
     */
    private boolean sendAccountMail(Account ac, int line) {
	if (isEmpty(ac.mailAddress)) {

		System.out.println(new StringBuffer("Line[")
                            .append(line).append("] Mail-address is empty.").toString());
		return false;
	}
	boolean success = true;

        String [] address = new String[1];
        address[0] = ac.mailAddress;

        String [][] mapper = {
            {"%%address%%", address[0]},
            {"%%from%%", _mail_from},
            {"%%subject%%", _subject},
            {"%%url%%", _url[7]},
            {"%%date%%", MimeHeader.getDate()},
            {"%%product%%", _product},
        };

	String body = makeMailText(_mailFile[2], mapper);

	// An empty body, whether from a read error or an empty template, skips the SMTP step and
	// reports an error.
	if (isEmpty(body)) success = false;

	if (success) success = sendMail(address, body);

	if (success) {
		System.out.println(new StringBuffer("Line[")
			.append(line).append("] Send mail(PC) complete.")
			.toString());

	} else {
		System.out.println(new StringBuffer("Line[")
			.append(line).append("] Send mail(PC) error.")
			.toString());
	}

	return success;
    }

    /**
     * Sends one message through the configured SMTP host and port to the given recipients,
     * converting the body to JIS first. A conversion failure returns false before any connection;
     * connection or send errors are printed and return false. Once the message is set, close is
     * attempted whatever happens.
     */
    private boolean sendMail(String[] address, String body) {

        Smtp smtp = new Smtp();
        smtp.setHostname(_smtpHost);
        smtp.setPort(_smtpPort);
        // The FQDN is set only when it is non-blank, and it is trimmed first.
        if (_fqdn != null && _fqdn.trim().length() > 0)
            smtp.setFqdn(_fqdn.trim());
        smtp.setFrom(_mail_from);
        smtp.setReceipts(address);
	try {
		smtp.setMessage(Smtp.simpleConvert(body, "JIS"));
        } catch (Exception e) {
            return false;
        }

        boolean success = true;
        try {
            smtp.connect();
            smtp.sendMessage();

        } catch (Exception e) {
            e.printStackTrace();
            success = false;

        } finally {
            try {smtp.close();} catch (Exception ignore) {}
        }

        return success;
    }

    /**
     * Sends the sign-on mail to the terminal address. The terminal type found through cellular_web
     * selects the URL slot, the terminal's mail type selects the template, and convertHomeURL
     * fills the URL's placeholders.
     */
    private boolean sendTerminalMail(Account ac, int line) {
	if (isEmpty(ac.cellular_mail)) {

		System.out.println(new StringBuffer("Line[")
                        .append(line).append("] Mail-address(terminal) is empty.")
                        .toString());
		return false;
	}

	boolean success = true;

	int cellular_web = Text.parseInt(ac.cellular_web, 0);

	//端末情報からURLとメールテンプレートを取得する
	int browser = _terminalFactory.getAt(cellular_web).getType();
	// Terminal types start at 1 while _url starts at 0. Example: type 4 maps to slot 3 (IMODE),
	// and type 0 or anything above 8 is rejected.
	browser--;
	if (browser < 0 || browser >= _url.length) {
		System.out.println("invalid terminal item.");
		return false;
	}
	String url = _url[browser];
	// A device slot whose signon_url entry is unset cannot be mailed, even though exec accepted
	// the configuration.
	if (url == null || url.trim().length() == 0) {
		System.out.println("invalid sign-on configration.");
		return false;
	}

	url = convertHomeURL(url, ac);
        String [] address = new String[1];
        address[0] = ac.cellular_mail;

        String [][] mapper = {
            {"%%address%%", address[0]},
            {"%%from%%", _mail_from},
            {"%%subject%%", _subject},
            {"%%url%%", url},
            {"%%date%%", MimeHeader.getDate()},
            {"%%product%%", _product},
        };

	// The mail type is used directly as the _mailFile index, which has slots 0 to 2.
	int mailtype = _terminalFactory.getAt(cellular_web).getMailType();
	String body = makeMailText(_mailFile[mailtype], mapper);

	if (isEmpty(body)) success = false;

	if (success) success = sendMail(address, body);

	if (success) {
		System.out.println(new StringBuffer("Line[")
			.append(line).append("] Send mail(terminal) complete.")
			.toString());

	} else {
		System.out.println(new StringBuffer("Line[")
			.append(line).append("] Send mail(terminal) error.")
			.toString());
	}

	return success;
    }

    /**
     * Loads the sub_id-to-number pairs of the existing account file into _current_user, skipping
     * items that carry an INVALIDATE key. Any exception ends loading quietly. That includes
     * Hashtable.put rejecting an item without SUB_ID or CELLULAR, after which the later items are
     * not loaded.
     */
    private void setupCurrentUser(String file) {
        ItemReader reader = null;
        try {
            reader = new ItemReader(file);
            Hashtable item;
            while ((item = reader.readItem(":")) != null) {
                if (item.get("INVALIDATE") == null) {
                    String cellular = (String) item.get("CELLULAR");
                    String sub_id = (String) item.get("SUB_ID");
                    _current_user.put(sub_id, cellular);
                }
            }
            reader.close();
        } catch (Exception e) {
            // File Not Found Error or ...
        }
    }
}
