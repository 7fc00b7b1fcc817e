package jp.co.orangesoft.xgate;

/*
 * Options: had (from the licence, or the conf for a version 0 key) and used (the conf).
 * One conf key an option: ldap, recent, radius, group = yes.
 */
public class OptionService {

    static final int LDAP   = 1;
    static final int RECENT = 2;
    static final int RADIUS = 4;
    static final int GROUP  = 8;

    private static final String[] KEYS = {"ldap", "recent", "radius", "group"};

    private int _had = 0;
    private int _used = 0;

    public OptionService() {
    }

    public OptionService(GateProperty prop) {
        _had = read(prop);
    }

    /** Which options the site uses. */
    public void setOptionUse(GateProperty prop) {
        _used = read(prop);
    }

    void setOptions(int options) {
        _had = options;
    }

    private static int read(GateProperty prop) {
        int options = 0;
        for (int i = 0; i < KEYS.length; i++) {
            String value = prop.get(KEYS[i]);
            if (value != null && value.trim().equalsIgnoreCase("yes")) {
                options |= 1 << i;
            }
        }
        return options;
    }

    private boolean has(int option) {
        return (_had & _used & option) != 0;
    }

    public boolean isLdapService() {
        return has(LDAP);
    }

    public boolean isRecentService() {
        return has(RECENT);
    }

    public boolean isRadiusService() {
        return has(RADIUS);
    }

    public boolean isGroupService() {
        return has(GROUP);
    }
}
