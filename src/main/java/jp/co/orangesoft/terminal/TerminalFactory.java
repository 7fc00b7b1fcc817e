package jp.co.orangesoft.terminal;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import jp.co.orangesoft.io.ItemReader;
import jp.co.orangesoft.util.Text;

/* 端末ファイル (NO, TYPE, MAIL のレコード) から端末情報を得る */
public class TerminalFactory {

    private Map<Integer, Terminal> _terminals = new HashMap<>();

    public TerminalFactory(String file) {
        ItemReader reader = new ItemReader(file);
        Hashtable item;
        while ((item = reader.readItem(":")) != null) {
            _terminals.put(Text.parseInt((String) item.get("NO"), -1),
                           new Terminal(Text.parseInt((String) item.get("TYPE"), 0),
                                        Text.parseInt((String) item.get("MAIL"), 0)));
        }
        reader.close();
    }

    /** The terminal of that number; one of type 0 where the file lacks it. */
    public Terminal getAt(int no) {
        return _terminals.getOrDefault(no, new Terminal(0, 0));
    }
}
