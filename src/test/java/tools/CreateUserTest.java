/*
 * End-to-end tests of the CreateUser and MakeKeycode tools. run copies the shipped confs into a
 * temporary directory, points them at an account file there, at a GreenMail SMTP server and, for
 * the directory cases, at an in-memory LDAP server loaded from an LDIF file. It then feeds CSV
 * lines and captures what CreateUser prints. Tools that call System.exit run through java in a
 * child process. After each test, stopLdap shuts the directory down and calls the static
 * GateAccount.setLocal(true), so directory settings do not carry into the next test.
 */
package tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Entry;
import jp.co.orangesoft.util.CipherEx;
import jp.co.orangesoft.xgate.GateAccount;
import jp.co.orangesoft.xgate.GateAccountManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class CreateUserTest {

    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

    @TempDir
    Path dir;

    InMemoryDirectoryServer ldap;

    /**
     * Two records, T001 and T003, each with FLAG 128 and ended by a blank line; the recent tests
     * expect 144 after setting and 128 after resetting.
     */
    static final String ACCOUNTS =
        "CELLULAR:09011112222\r\nSUB_ID:T001\r\nFLAG:128\r\n\r\nCELLULAR:09033334444\r\nSUB_ID:T003\r\nFLAG:128\r\n\r\n";

    /** Runs CreateUser on the shipped conf, pointed at the test's files; returns what it printed. */
    String run(Map<String, String> xgateConf, String... csv) throws Exception {
        Path accounts = dir.resolve("accounts.dat");
        // The file is written only if absent, so a second run in the same test works on the file
        // the first run changed.
        if (!Files.exists(accounts)) Files.writeString(accounts, ACCOUNTS);
        // Relative paths resolve against the working directory, so the tests must run where conf/
        // exists.
        Properties xgate = load("conf/xgate.conf");
        xgate.setProperty("accountfile", accounts.toString());
        // license.dat is never written into the temporary directory, which the create tests rely
        // on to reach "License over".
        xgate.setProperty("licensefile", dir.resolve("license.dat").toString());
        xgate.setProperty("signon_smtpport", String.valueOf(ServerSetupTest.SMTP.getPort()));
        // Applied last, so a test's options, such as recent or the LDAP URL, override both the
        // shipped values and the paths set above.
        xgate.putAll(xgateConf);
        Properties conf = load("conf/createuser.conf");
        // CreateUser reads xgate.conf through its xgateconf key, so the patched copy is stored
        // first and its path is put here.
        conf.setProperty("xgateconf", store(xgate, "xgate.conf"));
        Path file = dir.resolve("in.csv");
        Files.write(file, List.of(csv));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped before exec and restored in finally, so a failing run still leaves
        // the test's output stream in place.
        System.setOut(new PrintStream(buf, true));
        try {
            new CreateUser(store(conf, "createuser.conf"), file.toString()).exec();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    Properties load(String file) throws Exception {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            prop.load(in);
        }
        return prop;
    }

    /**
     * Writes into the temporary directory under name, replacing any earlier copy, and returns the
     * path for CreateUser to open.
     */
    String store(Properties prop, String name) throws Exception {
        Path file = dir.resolve(name);
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            prop.store(out, null);
        }
        return file.toString();
    }

    /** Runs a tool in its own java process (it calls System.exit); returns exit status and output. */
    static String java(String... args) throws Exception {
        // Uses the test JVM's own java binary and class path, so the tool classes resolve in the
        // child.
        List<String> cmd = new java.util.ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a child that fills its pipe cannot block.
        String out = new String(p.getInputStream().readAllBytes());
        // The result is the exit status, a colon, then trimmed output, for example "1:Parameter
        // error.".
        return p.waitFor() + ":" + out.trim();
    }

    @Test
    void makeKeycodePrintsCodeOrRefusesMissingArgument() throws Exception {
        assertTrue(java("tools.MakeKeycode", "kc", "pw").startsWith("0:Code:{pbedes3}"));
        assertEquals("1:Parameter error.", java("tools.MakeKeycode", "kc"));
    }

    @Test
    void createUserExitsOnMissingFiles() throws Exception {
        // With no arguments the tool prints its usage and exits 1; the next cases are a conf
        // without xgateconf and a CSV that does not exist.
        assertTrue(java("tools.CreateUser").startsWith("1:CreateUser [conf filename]"));
        Path conf = Files.writeString(dir.resolve("empty.conf"), "debug=no\n");
        assertEquals("1:property[xgateconf] not found.", java("tools.CreateUser", conf.toString(), "x.csv"));
        assertEquals("1:none.csv not found.",
                     java("tools.CreateUser", "conf/createuser.conf", "none.csv"));
    }

    @Test
    void createChecksFieldsAccountsAndLicence() throws Exception {
        String out = run(Map.of("recent", "yes"),
            "1,,T005,eve,Eve,eve@example.com,0,pw,kc,0,,,,,,,,,,3,0,0,0,0,",
            "1,09055556666,T005,,Eve,eve@example.com,0,pw,kc,0,,,,,,,,,,3,0,0,0,0,",
            // mail_send last, with no comma after it: recent and the rest are absent
            "1,09011112222,T001,taro,Taro,taro@example.com,0,pw,kc,1,imap.example.com,143,,smtp.example.com,25,,,,t@example.com,1,0,0,0,1",
            "1,09055556666,T005,eve,Eve,eve@example.com,0,pw,kc,0,,,,,,,,,,,0,0,0,0,");
        assertTrue(out.contains("Line[1] User-ID is empty."), out);
        assertTrue(out.contains("Line[2] LoginName is empty."), out);
        assertTrue(out.contains("Line[3] Account already created."), out);
        assertTrue(out.contains("Line[4] License over."), out);
    }

    @Test
    void deleteMarksTheRecord() throws Exception {
        // T003 is in the seeded file and T009 is not, so only the first delete succeeds.
        String out = run(Map.of("recent", "yes"), "2,,T003,,,,,,,,,,,,,,,,,,,,,,", "2,,T009,,,,,,,,,,,,,,,,,,,,,,");
        assertTrue(out.contains("Line[1] delete complete."), out);
        assertTrue(out.contains("Line[2] delete error."), out);
        GateAccountManager gam = GateAccountManager.createInstance(dir.resolve("accounts.dat").toString());
        assertNull(gam.getAccount("T003"));
        // The no-argument getAccount is expected to give 1, the single record left.
        assertEquals(1, gam.getAccount());
    }

    @Test
    void recentSetsAndResetsTheFlag() throws Exception {
        // Created before the first run writes accounts.dat, yet later asserts read T001 through
        // it, so they depend on it showing what CreateUser wrote.
        GateAccountManager gam = GateAccountManager.createInstance(dir.resolve("accounts.dat").toString());
        // The password is field 7 counting from 0, and 17 more commas reach field 24.
        String on = ",".repeat(17) + "1"; // recent is field 24
        assertTrue(run(Map.of("recent", "yes"), "3,,T001,,,,,pw" + on).contains("Line[1] set recent complete."));
        assertEquals(144, gam.getAccount("T001").getFlag());
        assertTrue(gam.getAccount("T001").getEncRecentPassword() != null);
        // Here the sub id is field 2, so 22 commas reach field 24.
        assertTrue(run(Map.of("recent", "yes"), "3,,T001" + ",".repeat(22) + "0").contains("Line[1] reset recent complete."));
        assertEquals(128, gam.getAccount("T001").getFlag());
        // With recent set to no in the conf, the same set request is refused.
        assertTrue(run(Map.of("recent", "no"), "3,,T001,,,,,pw" + on).contains("Line[1] Service not installed."));
    }

    @Test
    void mailSendsTheSignOnUrlToTheTerminal() throws Exception {
        String out = run(Map.of("recent", "yes"),
            "4,09011112222,T001,taro,Taro,taro@example.com,0,pw,kc,0,,,,,,,,,t@example.com,0,0,0,0,0,",
            "4,09011112222,T001,taro,Taro,taro@example.com,0,pw,kc,0,,,,,,,,,,0,0,0,0,0,",
            "4,09011112222,T001,taro,Taro,taro@example.com,0,pw,kc,0,,,,,,,,,t@example.com,9,0,0,0,0,");
        assertTrue(out.contains("Line[1] Send mail(terminal) complete."), out);
        assertTrue(out.contains("Line[2] Mail-address is empty."), out);
        assertTrue(out.contains("invalid terminal item."), out);
        assertEquals(1, mail.getReceivedMessages().length);
        // The sign-on URL carries the sub id and CipherEx.encrypt("wapGate", sub id) as its key.
        assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains(
            "id=T001&key=" + new CipherEx().encrypt("wapGate", "T001")));
    }

    /** Starts the stand-in directory with stubs/accounts.ldif; the conf that points CreateUser at it. */
    Map<String, String> ldap(String deleteentry) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // A null schema turns off schema checking, so LDIF entries with attributes such as subid
        // and flag load as written.
        config.setSchema(null);
        ldap = new InMemoryDirectoryServer(config);
        // true clears any existing entries before importing.
        ldap.importFromLDIF(true, "stubs/accounts.ldif");
        ldap.startListening();
        // The URL takes the port chosen by startListening, so it is built only after the server
        // listens.
        return Map.of("ldap", "yes", "deleteentry", deleteentry, "accountfile_ldap",
                      "ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=example,dc=com");
    }

    @AfterEach
    void stopLdap() {
        if (ldap != null) ldap.shutDown(true);
        GateAccount.setLocal(true);
    }

    @Test
    void ldapCreateChecksTheDirectory() throws Exception {
        String out = run(ldap("no"),
            "1,09099999999,T001,taro,Taro,taro@example.com,0,pw,kc,0,,,,,,,,,,3,0,0,0,0,",
            "1,09055556666,T005,eve,Eve,eve@example.com,0,pw,kc,0,,,,,,,,,,3,0,0,0,0,");
        assertTrue(out.contains("Line[1] Account already created."), out);
        assertTrue(out.contains("Line[2] License over."), out);
    }

    @Test
    void ldapDeleteRemovesTheAccountOrItsEntry() throws Exception {
        Map<String, String> conf = ldap("no");
        // Adds a second entry, T002, so the deleteentry=yes run has an entry to remove.
        ldap.add("dn: uid=jiro,dc=example,dc=com", "objectClass: top", "uid: jiro", "subid: T002");
        String out = run(conf, "2,,T001,,,,,,,,,,,,,,,,,,,,,,", "2,,T009,,,,,,,,,,,,,,,,,,,,,,");
        assertTrue(out.contains("Line[1] delete complete."), out);
        assertTrue(out.contains("Line[2] delete error."), out);
        Entry taro = ldap.getEntry("uid=taro,dc=example,dc=com");
        // With deleteentry no, the entry stays but loses its subid and mobile attributes.
        assertTrue(taro.hasAttribute("uid") && !taro.hasAttribute("subid") && !taro.hasAttribute("mobile"));
        // Map.of is immutable, so a HashMap copy is needed before changing deleteentry.
        conf = new java.util.HashMap<>(conf);
        conf.put("deleteentry", "yes");
        assertTrue(run(conf, "2,,T002,,,,,,,,,,,,,,,,,,,,,,").contains("Line[1] delete complete."));
        // With deleteentry yes, the whole entry is removed.
        assertNull(ldap.getEntry("uid=jiro,dc=example,dc=com"));
    }

    @Test
    void ldapRecentChangesTheEntrysFlag() throws Exception {
        Map<String, String> conf = new java.util.HashMap<>(ldap("no"));
        conf.put("recent", "yes");
        assertTrue(run(conf, "3,,T001,,,,,pw" + ",".repeat(17) + "1").contains("set recent complete."));
        // The directory keeps flag as a string, so the expected values are "144" and "128".
        assertEquals("144", ldap.getEntry("uid=taro,dc=example,dc=com").getAttributeValue("flag"));
        assertTrue(run(conf, "3,,T001" + ",".repeat(22) + "0").contains("reset recent complete."));
        assertEquals("128", ldap.getEntry("uid=taro,dc=example,dc=com").getAttributeValue("flag"));
    }
}
