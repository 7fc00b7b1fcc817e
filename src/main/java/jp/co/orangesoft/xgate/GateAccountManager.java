/*
 * Stores and looks up gateway accounts in one of two back ends, chosen by the createInstance
 * overload that builds the manager: a Shift_JIS account file of KEY:value records separated by
 * blank lines, or an LDAP directory reached through JNDI. Lookups go through find, which either
 * scans the live file records or runs a directory search. Creating appends a record or creates or
 * updates an entry, deleting marks a file record INVALIDATE or removes the entry or its
 * attributes, and modifying rewrites the record or replaces only the changed attributes. Each
 * directory operation opens and closes its own connection through withContext.
 */
package jp.co.orangesoft.xgate;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jp.co.orangesoft.io.ItemReader;
import jp.co.orangesoft.util.Text;

/* アカウント管理: アカウントファイル (Shift_JIS の記録) または LDAP ディレクトリ (JNDI) */
public class GateAccountManager {

    /**
     * Used both to write the file and, by name, in ItemReader to read it, so records go back and
     * forth in one encoding.
     */
    private static final Charset SJIS = Charset.forName("SJIS");

    private String _file;

    // LDAP
    private boolean _ldap = false;
    /**
     * Settings for each new InitialDirContext, including the manager name and password.
     */
    private Hashtable<String, String> _env;
    private String _base;
    private String _search;
    /**
     * Maps each record key to its directory attribute name; used to build filters, read search
     * results and turn records into Attributes.
     */
    private Map<String, String> _attributes = new java.util.HashMap<>();
    /**
     * Extra attributes for a newly created entry, read from ldapentrytable; empty unless that file
     * is given.
     */
    private Hashtable _entry = new Hashtable();

    /**
     * In file mode the file need not exist yet: reads treat a missing file as no accounts, and
     * createAccount creates it.
     */
    public static GateAccountManager createInstance(String accountfile) {
        GateAccountManager gam = new GateAccountManager();
        gam._file = accountfile;
        return gam;
    }

    /**
     * The accounts of a directory: url is ldap://host:port/baseDN, search the filter that
     * picks account entries; attributetable maps each record key to its attribute (by default
     * the key in lower case without '_'), ldapentrytable lists a new entry's attributes
     * (values separated by ',').
     */
    public static GateAccountManager createInstance(String url, String search, String manager,
                                                    String password, String attributetable,
                                                    String ldapentrytable) {
        GateAccountManager gam = new GateAccountManager();
        URI uri = URI.create(url);
        gam._ldap = true;
        gam._base = uri.getPath().substring(1);
        gam._search = search;
        gam._env = new Hashtable<>();
        gam._env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        gam._env.put(Context.PROVIDER_URL, uri.getScheme() + "://" + uri.getAuthority());
        gam._env.put(Context.SECURITY_AUTHENTICATION, "simple");
        gam._env.put(Context.SECURITY_PRINCIPAL, manager);
        gam._env.put(Context.SECURITY_CREDENTIALS, password);
        // Default attribute names: CELLULAR gives cellular, SUB_ID gives subid, SMTP_HOST gives
        // smtphost.
        for (String key : GateAccount.KEYS) {
            gam._attributes.put(key, key.toLowerCase().replace("_", ""));
        }
        if (!Text.isEmpty(attributetable)) {
            // Entries from the table file override the defaults key by key; the file is read as a
            // single record, so a blank line ends it.
            gam._attributes.putAll(readItem(attributetable));
        }
        if (!Text.isEmpty(ldapentrytable)) {
            gam._entry = readItem(ldapentrytable);
        }
        return gam;
    }

    /**
     * Reads only the first record of the file; a file with no record gives an empty table.
     */
    private static Hashtable readItem(String file) {
        ItemReader reader = new ItemReader(file);
        Hashtable item = reader.readItem(":");
        reader.close();
        return item == null ? new Hashtable() : item;
    }

    public boolean isLDAP() {
        return _ldap;
    }

    /** The number of accounts. */
    public int getAccount() {
        // Counts by fetching every account: all entries the search filter picks, or all live file
        // records.
        return _ldap ? search(null, null).size() : records().size();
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
        // In LDAP mode ldapkey is the new entry's RDN, e.g. cn=acct1, placed under the base DN.
        if (_ldap) {
            return createEntry(ac, ldapkey);
        }
        try {
            // Appends the record as SJIS with CRLF line ends; an earlier live record with the same
            // SUB_ID stays, and find returns the first live match in file order.
            Files.write(Paths.get(_file), lines(Arrays.asList(ac.toStrings())),
                        java.nio.file.StandardOpenOption.CREATE,
                        java.nio.file.StandardOpenOption.APPEND);
            return true;
        } catch (IOException e) {
            // A write failure shows only as false.
            return false;
        }
    }

    /** Marks the account's record INVALIDATE. */
    public boolean deleteAccount(OptionService option, GateAccount account, String rdn,
                                 boolean deleteentry) {
        if (_ldap) {
            return deleteEntry(account, deleteentry);
        }
        // The record stays in the file but gains INVALIDATE:1, so records() and isLive skip it
        // from then on.
        return rewrite(account.getSubID(), record -> {
            List<String> marked = new ArrayList<>(record);
            marked.add("INVALIDATE:1");
            // rewrite writes what the edit returns as it is, so the edit must supply the blank
            // line that ends the record.
            marked.add("");
            return marked;
        });
    }

    /** Rewrites old's record as new's. */
    public boolean modifyAccount(OptionService option, GateAccount oldAccount,
                                 GateAccount newAccount) {
        if (_ldap) {
            return modifyEntry(oldAccount, newAccount);
        }
        // toStrings supplies that closing blank line only while GateAccount is in local mode.
        return rewrite(oldAccount.getSubID(), record -> Arrays.asList(newAccount.toStrings()));
    }

    private GateAccount find(String key, String value) {
        if (_ldap) {
            // A null value matches nothing, as in the file loop below.
            List<GateAccount> found = value == null ? List.of() : search(key, value);
            return found.isEmpty() ? null : found.get(0);
        }
        for (Hashtable item : records()) {
            if (value != null && value.equals(item.get(key))) {
                // File records have no DN, so the account's DN is null.
                return GateAccount.fromItem(item, null);
            }
        }
        return null;
    }

    /** The account entries that the search filter picks, and where key is given, that have value. */
    private List<GateAccount> search(String key, String value) {
        List<GateAccount> list = new ArrayList<>();
        // The value goes in as filter argument {0}, which JNDI escapes; e.g. key SUB_ID gives
        // (&<search>(subid={0})).
        String filter = key == null ? _search
            : "(&" + _search + "(" + _attributes.get(key) + "={0}))";
        SearchControls controls = new SearchControls();
        // Searches the whole subtree under the base DN.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        withContext(ctx -> {
            NamingEnumeration<SearchResult> results =
                ctx.search(_base, filter, key == null ? new Object[0] : new Object[] {value}, controls);
            while (results.hasMore()) {
                SearchResult result = results.next();
                Hashtable item = new Hashtable();
                for (String k : GateAccount.KEYS) {
                    // Only the first value of a multi-valued attribute is read; an absent
                    // attribute leaves the key out, which fromItem reads as null or 0.
                    Attribute attr = result.getAttributes().get(_attributes.get(k));
                    if (attr != null) {
                        item.put(k, attr.get().toString());
                    }
                }
                // Each account keeps its entry's full DN for later modify and delete calls.
                list.add(GateAccount.fromItem(item, result.getNameInNamespace()));
            }
        });
        // If the search fails, withContext returns false and the list holds only what was
        // collected before the failure, possibly nothing.
        return list;
    }

    /** The account's attributes, from its record. */
    private Attributes attributes(GateAccount account) {
        // true makes the attribute IDs case-insensitive.
        Attributes attrs = new BasicAttributes(true);
        for (String line : account.toStrings()) {
            int mark = line.indexOf(':');
            // Expects every line to hold a ':' and its key to be mapped; toStrings gives a closing
            // blank line while GateAccount's local flag is true, so directory use relies on
            // setLocal(false).
            attrs.put(_attributes.get(line.substring(0, mark)), line.substring(mark + 1));
        }
        return attrs;
    }

    private interface Operation {
        void apply(DirContext ctx) throws NamingException;
    }

    /** Runs the operation through a new connection; false where the directory refuses it. */
    private boolean withContext(Operation operation) {
        DirContext ctx = null;
        try {
            // A new connection for each operation; nothing is kept between calls.
            ctx = new InitialDirContext(_env);
            operation.apply(ctx);
            return true;
        } catch (NamingException e) {
            // Directory errors are printed and turned into false, so callers see no exception.
            e.printStackTrace();
            return false;
        } finally {
            close(ctx);
        }
    }

    /** Gives the entry rdn (under the base DN) the account; adds the entry where it is not there. */
    private boolean createEntry(GateAccount account, String rdn) {
        // e.g. rdn cn=acct1 under base o=example gives cn=acct1,o=example.
        String dn = rdn + "," + _base;
        Attributes attrs = attributes(account);
        return withContext(ctx -> {
            try {
                // Asking for no attributes only tests that the entry exists; NameNotFoundException
                // sends control to the create branch.
                ctx.getAttributes(dn, new String[0]);
                // An existing entry has the account's attributes replaced, without the extra entry
                // attributes.
                ctx.modifyAttributes(dn, DirContext.REPLACE_ATTRIBUTE, attrs);
            } catch (NameNotFoundException e) {
                for (Object name : _entry.keySet()) {
                    Attribute attr = new BasicAttribute((String) name);
                    // Each comma-separated value, trimmed, becomes one value of a multi-valued
                    // attribute, e.g. "top, person" gives two values.
                    for (String value : ((String) _entry.get(name)).split(",")) {
                        attr.add(value.trim());
                    }
                    attrs.put(attr);
                }
                int mark = rdn.indexOf('=');
                // The RDN's own attribute is added where neither the account nor the entry table
                // gives it, since the new entry must carry it.
                if (attrs.get(rdn.substring(0, mark)) == null) {
                    attrs.put(rdn.substring(0, mark), rdn.substring(mark + 1));
                }
                // createSubcontext returns an open context, which is closed at once.
                close(ctx.createSubcontext(dn, attrs));
            }
        });
    }

    /** Removes the account's entry, or with deleteentry false only the account's attributes. */
    private boolean deleteEntry(GateAccount account, boolean deleteentry) {
        return withContext(ctx -> {
            if (deleteentry) {
                ctx.destroySubcontext(account.getDN());
                return;
            }
            Attributes attrs = new BasicAttributes(true);
            // Fetches only those mapped account attributes that the entry actually has, so the
            // removal lists none that are absent.
            NamingEnumeration<String> ids = ctx.getAttributes(
                account.getDN(), _attributes.values().toArray(new String[0])).getIDs();
            while (ids.hasMore()) {
                attrs.put(new BasicAttribute(ids.next()));
            }
            // An attribute with no values under REMOVE_ATTRIBUTE drops all its values, leaving the
            // entry and its other attributes in place.
            ctx.modifyAttributes(account.getDN(), DirContext.REMOVE_ATTRIBUTE, attrs);
        });
    }

    /** Replaces the attributes in which new differs from old; removes those that new lacks. */
    private boolean modifyEntry(GateAccount oldAccount, GateAccount newAccount) {
        // Both records are turned into Attributes before any connection is opened.
        Attributes before = attributes(oldAccount);
        Attributes after = attributes(newAccount);
        return withContext(ctx -> {
            Attributes replace = new BasicAttributes(true);
            Attributes remove = new BasicAttributes(true);
            NamingEnumeration<? extends Attribute> all = after.getAll();
            while (all.hasMore()) {
                Attribute attr = all.next();
                // Attribute.equals compares ID and values, so only new or changed attributes are
                // replaced.
                if (!attr.equals(before.get(attr.getID()))) replace.put(attr);
            }
            all = before.getAll();
            while (all.hasMore()) {
                String id = all.next().getID();
                // An attribute that new lacks, e.g. a field cleared to blank, is removed.
                if (after.get(id) == null) remove.put(new BasicAttribute(id));
            }
            if (replace.size() > 0) {
                // Changes go to old's DN; new's DN plays no part.
                ctx.modifyAttributes(oldAccount.getDN(), DirContext.REPLACE_ATTRIBUTE, replace);
            }
            if (remove.size() > 0) {
                ctx.modifyAttributes(oldAccount.getDN(), DirContext.REMOVE_ATTRIBUTE, remove);
            }
        });
    }

    /**
     * Accepts null so that finally blocks can call it whether or not the connection opened.
     */
    private static void close(DirContext ctx) {
        try {
            if (ctx != null) ctx.close();
        } catch (NamingException ignore) {
        }
    }

    /** The live records: those not marked INVALIDATE. */
    private List<Hashtable> records() {
        // Reads the whole file on each call, so every file-mode lookup scans it from the start.
        List<Hashtable> list = new ArrayList<>();
        if (!new File(_file).exists()) {
            return list;
        }
        ItemReader reader = new ItemReader(_file);
        Hashtable item;
        while ((item = reader.readItem(":")) != null) {
            // Any INVALIDATE value, even 0, marks the record dead.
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
            // Reads with the same SJIS charset; any read or write error gives false.
            List<String> lines = Files.readAllLines(path, SJIS);
            List<String> out = new ArrayList<>();
            boolean done = false;
            int start = 0;
            // Runs one step past the end, so the last record is handled even without a trailing
            // blank line.
            for (int i = 0; i <= lines.size(); i++) {
                // Non-blank lines are gathered; a blank line, or the end, closes the record from
                // start to i.
                if (i < lines.size() && lines.get(i).trim().length() > 0) continue;
                List<String> record = lines.subList(start, i);
                start = i + 1;
                // Runs of blank lines give empty records, which are dropped, so each untouched
                // record is written back with exactly one blank line after it.
                if (record.isEmpty()) continue;
                // Only the first live record with that SUB_ID is edited; later matches are copied
                // unchanged.
                if (!done && isLive(record, subID)) {
                    out.addAll(edit.apply(record));
                    done = true;
                } else {
                    out.addAll(record);
                    out.add("");
                }
            }
            // Where no live record matched, the file is left as it was and false is returned.
            if (done) {
                // Overwrites the file, truncating it first.
                Files.write(path, lines(out));
            }
            return done;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A record is live for subID when it has a SUB_ID line with that value and no INVALIDATE line,
     * in any order; e.g. SUB_ID:42 followed by INVALIDATE:1 gives false.
     */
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
        // Every line, the last included, ends with CRLF, so a record appended later starts on its
        // own line.
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append("\r\n");
        }
        // Characters that SJIS cannot encode become the charset's replacement byte.
        return text.toString().getBytes(SJIS);
    }
}
