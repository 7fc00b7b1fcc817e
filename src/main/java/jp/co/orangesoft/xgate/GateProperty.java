/*
 * Loads gateway settings from one properties file and reads them back by key; a key absent from
 * the file gives null.
 */
package jp.co.orangesoft.xgate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/* ゲートウェイ設定ファイル */
public class GateProperty {

    private Properties _prop = new Properties();

    public void loadProperties(String file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            _prop.load(in);
        }
    }

    public String get(String key) {
        return _prop.getProperty(key);
    }

    /** The value of key.sub. */
    public String get(String key, String sub) {
        // For example key "smtp" and sub "port" read the entry "smtp.port".
        return get(key + "." + sub);
    }
}
