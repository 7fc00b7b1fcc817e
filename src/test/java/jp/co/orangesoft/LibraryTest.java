/*
 * Unit tests for three behaviours: an account record survives being written to a file and read
 * back through the account manager, string replacement applies its pairs in order, and a licence
 * code whose signature check fails, an empty code and a null code all give an invalid key.
 */
package jp.co.orangesoft;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import jp.co.orangesoft.util.Text;
import jp.co.orangesoft.xgate.GateAccount;
import jp.co.orangesoft.xgate.GateAccountManager;
import jp.co.orangesoft.xgate.ProductKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {

    @Test
    void accountRecordReadsBackAsWritten(@TempDir Path dir) throws Exception {
        GateAccount ac = new GateAccount("09011112222", "T001", "taro@example.com", "smtp", "imap",
            "fqdn", 25, 143, "taro", "太郎", "key", 144, null, null, 0, "t@example.com", 3, 1, null);
        ac.setRecentPassword("pw");
        ac.setTrash("Trash");
        Path file = dir.resolve("accounts.dat");
        // Each line from toStrings ends in CRLF, and the file is written in SJIS before the
        // manager reads it.
        Files.write(file, String.join("\r\n", ac.toStrings()).concat("\r\n").getBytes("SJIS"));
        GateAccount back = GateAccountManager.createInstance(file.toString()).getAccount("T001");
        assertArrayEquals(ac.toStrings(), back.toStrings());
    }

    @Test
    void replaceStringTakesPairsInOrder() {
        assertEquals("x/y", Text.replaceString("$3DESSUBID/$SUBID",
            new String[][] {{"$3DESSUBID", "x"}, {"$SUBID", "y"}}));
    }

    @Test
    void licenceCodeThatFailsItsCheckIsInvalid() {
        String forged = "1-0-15-" + java.util.Base64.getEncoder().encodeToString(new byte[64]);
        // A null code makes trim throw, which the constructor catches; an empty code splits into
        // one field.
        for (String code : Arrays.asList(forged, "", null)) {
            ProductKey key = new ProductKey(code);
            assertFalse(key.isValidKey() || key.isUnlimited());
            // Both fields stay 0 whenever the constructor returns early or catches, so their sum
            // is 0.
            assertEquals(0, key.getVersion() + key.getMaxAccount());
        }
    }
}
