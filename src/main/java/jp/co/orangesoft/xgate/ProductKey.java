package jp.co.orangesoft.xgate;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/*
 * The licence code: VERSION-MAXACCOUNT-OPTIONS-SIGNATURE, where SIGNATURE is the Base64
 * Ed25519 signature of the first three fields by the maker's private key, which is not here.
 * MAXACCOUNT 0 is unlimited; OPTIONS is the OptionService bit mask.
 * An empty, malformed or unchecked code is invalid: version 0, no option, a limit of 0.
 */
public class ProductKey {

    private static final String PUBLIC_KEY =
        "MCowBQYDK2VwAyEAvwfhUN0U3zB+zqdE2m9TfwfZw56O5dXFhrgKUOPKGrQ=";

    private boolean _valid = false;
    private int _version = 0;
    private int _maxAccount = 0;
    private int _options = 0;

    public ProductKey(String code) {
        try {
            String[] field = code.trim().split("-");
            if (field.length != 4) return;
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
            sig.update((field[0] + "-" + field[1] + "-" + field[2])
                       .getBytes(StandardCharsets.UTF_8));
            if (!sig.verify(Base64.getDecoder().decode(field[3]))) return;
            int version = Integer.parseInt(field[0]);
            int maxAccount = Integer.parseInt(field[1]);
            int options = Integer.parseInt(field[2]);
            _version = version;
            _maxAccount = maxAccount;
            _options = options;
            _valid = true;
        } catch (Exception e) {
            // 不正なコード
        }
    }

    public boolean isValidKey() {
        return _valid;
    }

    public int getVersion() {
        return _version;
    }

    public boolean isUnlimited() {
        return _valid && _maxAccount == 0;
    }

    public int getMaxAccount() {
        return _maxAccount;
    }

    /** Gives the option service the options that the licence carries. */
    public void setOption(OptionService option) {
        option.setOptions(_options);
    }
}
