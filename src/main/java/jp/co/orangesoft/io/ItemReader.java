package jp.co.orangesoft.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Hashtable;

/*
 * Reads a Shift_JIS file of records: a record is lines KEY<delim>VALUE,
 * ended by a blank line or the end of the file.
 */
public class ItemReader {

    private BufferedReader _reader;

    public ItemReader(String file) {
        try {
            _reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "SJIS"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The next record, or null when no record is left. */
    public Hashtable readItem(String delim) {
        Hashtable item = new Hashtable();
        try {
            String line;
            while ((line = _reader.readLine()) != null) {
                if (line.trim().length() == 0) {
                    if (item.isEmpty()) continue; // 空行が続く
                    break;
                }
                int mark = line.indexOf(delim);
                if (mark < 0) continue;
                item.put(line.substring(0, mark).trim(),
                         line.substring(mark + delim.length()).trim());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.isEmpty() ? null : item;
    }

    public void close() {
        try {
            _reader.close();
        } catch (IOException ignore) {
        }
    }
}
