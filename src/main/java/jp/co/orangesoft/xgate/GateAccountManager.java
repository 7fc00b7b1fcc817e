package jp.co.orangesoft.xgate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.function.UnaryOperator;

import jp.co.orangesoft.io.ItemReader;

/* アカウント管理: アカウントファイル (Shift_JIS の記録) */
public class GateAccountManager {

    private static final Charset SJIS = Charset.forName("SJIS");

    private String _file;

    public static GateAccountManager createInstance(String accountfile) {
        GateAccountManager gam = new GateAccountManager();
        gam._file = accountfile;
        return gam;
    }

    public static GateAccountManager createInstance(String url, String search, String manager,
                                                    String password, String attributetable,
                                                    String ldapentrytable) {
        throw new UnsupportedOperationException("LDAP");
    }

    public boolean isLDAP() {
        return false;
    }

    /** The number of accounts. */
    public int getAccount() {
        return records().size();
    }

    public GateAccount getAccount(String subID) {
        return find("SUB_ID", subID);
    }

    public GateAccount getAccountFromTelno(String cellular) {
        return find("CELLULAR", cellular);
    }

    public boolean createAccount(OptionService option, String cellular, String subID, String from,
                                 String bccAddress, String replyAddress, String smtpHost,
                                 String imapHost, String fqdn, int smtpPort, int imapPort,
                                 String loginName, String fullName, String keyCode,
                                 String encRecentPassword, String dn, int userLevel, int flag,
                                 String cellularmail, int cellularBrowser, int language,
                                 String reserved, String alias, String radiusID, String radiusPIN,
                                 int otpLength, int groupNo, String trash, boolean changepass,
                                 String ldapkey) {
        GateAccount ac = new GateAccount(cellular, subID, from, smtpHost, imapHost, fqdn,
                                         smtpPort, imapPort, loginName, fullName, keyCode, flag,
                                         encRecentPassword, dn, userLevel, cellularmail,
                                         cellularBrowser, language, alias);
        ac.setBccAddress(bccAddress);
        ac.setReplyAddress(replyAddress);
        ac.setRadiusID(radiusID);
        ac.setRadiusPIN(radiusPIN);
        ac.setOTPLength(otpLength);
        ac.setGroupNo(groupNo);
        ac.setTrash(trash);
        try {
            Files.write(Paths.get(_file), lines(Arrays.asList(ac.toStrings())),
                        java.nio.file.StandardOpenOption.CREATE,
                        java.nio.file.StandardOpenOption.APPEND);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Marks the account's record INVALIDATE. */
    public boolean deleteAccount(OptionService option, GateAccount account, String rdn,
                                 boolean deleteentry) {
        return rewrite(account.getSubID(), record -> {
            List<String> marked = new ArrayList<>(record);
            marked.add("INVALIDATE:1");
            marked.add("");
            return marked;
        });
    }

    /** Rewrites old's record as new's. */
    public boolean modifyAccount(OptionService option, GateAccount oldAccount,
                                 GateAccount newAccount) {
        return rewrite(oldAccount.getSubID(), record -> Arrays.asList(newAccount.toStrings()));
    }

    private GateAccount find(String key, String value) {
        for (Hashtable item : records()) {
            if (value != null && value.equals(item.get(key))) {
                return GateAccount.fromItem(item, null);
            }
        }
        return null;
    }

    /** The live records: those not marked INVALIDATE. */
    private List<Hashtable> records() {
        List<Hashtable> list = new ArrayList<>();
        if (!new File(_file).exists()) {
            return list;
        }
        ItemReader reader = new ItemReader(_file);
        Hashtable item;
        while ((item = reader.readItem(":")) != null) {
            if (item.get("INVALIDATE") == null) {
                list.add(item);
            }
        }
        reader.close();
        return list;
    }

    /** Replaces the live record of subID, its lines, by what edit makes of them. */
    private boolean rewrite(String subID, UnaryOperator<List<String>> edit) {
        Path path = Paths.get(_file);
        try {
            List<String> lines = Files.readAllLines(path, SJIS);
            List<String> out = new ArrayList<>();
            boolean done = false;
            int start = 0;
            for (int i = 0; i <= lines.size(); i++) {
                if (i < lines.size() && lines.get(i).trim().length() > 0) continue;
                List<String> record = lines.subList(start, i);
                start = i + 1;
                if (record.isEmpty()) continue;
                if (!done && isLive(record, subID)) {
                    out.addAll(edit.apply(record));
                    done = true;
                } else {
                    out.addAll(record);
                    out.add("");
                }
            }
            if (done) {
                Files.write(path, lines(out));
            }
            return done;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isLive(List<String> record, String subID) {
        boolean found = false;
        for (String line : record) {
            int mark = line.indexOf(':');
            if (mark < 0) continue;
            String key = line.substring(0, mark).trim();
            if (key.equals("INVALIDATE")) return false;
            if (key.equals("SUB_ID") && line.substring(mark + 1).trim().equals(subID)) found = true;
        }
        return found;
    }

    /** The lines as the account file holds them: Shift_JIS, CRLF. */
    private static byte[] lines(List<String> lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append("\r\n");
        }
        return text.toString().getBytes(SJIS);
    }
}
