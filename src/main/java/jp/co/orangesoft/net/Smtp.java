/*
 * An SMTP client for one session: setters fill in host, port, own name, sender, recipients and
 * message, then connect greets the server with HELO, sendMessage sends the message to every
 * recipient, and close quits. Each command is written, flushed and followed by a reply, and any
 * reply that is not 2xx or 3xx throws. Both streams use ISO-8859-1, so each char is one byte,
 * which is why the message must already hold one byte per char.
 */
package jp.co.orangesoft.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;

import jp.co.orangesoft.util.Code;

/* SMTP クライアント: message は1文字1バイトの文字列 */
public class Smtp {

    private String _hostname = "localhost";
    private int _port = 25;
    private String _fqdn = "localhost";
    private String _from;
    private String[] _receipts = new String[0];
    private String _message = "";

    private Socket _socket;
    private BufferedReader _in;
    private Writer _out;

    public void setHostname(String hostname) {
        _hostname = hostname;
    }

    public void setPort(int port) {
        _port = port;
    }

    public void setFqdn(String fqdn) {
        _fqdn = fqdn;
    }

    public void setFrom(String from) {
        _from = from;
    }

    public void setReceipts(String[] receipts) {
        _receipts = receipts;
    }

    public void setMessage(String message) {
        _message = message;
    }

    /** The text in encoding, one char a byte. */
    public static String simpleConvert(String text, String encoding)
        throws UnsupportedEncodingException {
        return Code.convFromUnicode(text, encoding);
    }

    public void connect() throws IOException {
        _socket = new Socket(_hostname, _port);
        // ISO-8859-1 maps chars 0 to 255 one to one onto bytes, so a string from simpleConvert
        // goes out byte for byte.
        _in = new BufferedReader(new InputStreamReader(_socket.getInputStream(), "ISO-8859-1"));
        _out = new OutputStreamWriter(_socket.getOutputStream(), "ISO-8859-1");
        // The server's greeting must be read and accepted before HELO is sent.
        reply();
        command("HELO " + _fqdn);
    }

    public void sendMessage() throws IOException {
        command("MAIL FROM:<" + _from + ">");
        for (int i = 0; i < _receipts.length; i++) {
            command("RCPT TO:<" + _receipts[i] + ">");
        }
        command("DATA");
        // Limit -1 keeps trailing empty strings, so a message ending in a newline leaves one empty
        // last element, which the loop skips so no extra blank line is sent.
        String[] lines = _message.split("\r?\n", -1);
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i == lines.length - 1 && lines[i].isEmpty()) break;
            // ドットで始まる行はドットを重ねる
            data.append(lines[i].startsWith(".") ? "." : "").append(lines[i]).append("\r\n");
        }
        // The body is not flushed here; command(".") flushes it along with the end-of-data line.
        _out.write(data.toString());
        command(".");
    }

    public void close() throws IOException {
        if (_socket == null) return;
        try {
            command("QUIT");
        } finally {
            _socket.close();
            _socket = null;
        }
    }

    private void command(String line) throws IOException {
        _out.write(line + "\r\n");
        _out.flush();
        reply();
    }

    /** Reads a reply, all its lines; one that is not 2xx or 3xx throws. */
    private void reply() throws IOException {
        String line;
        do {
            line = _in.readLine();
            if (line == null) throw new IOException("SMTP connection closed");
        } while (line.length() > 3 && line.charAt(3) == '-');
        if (line.charAt(0) != '2' && line.charAt(0) != '3') {
            throw new IOException("SMTP error: " + line);
        }
    }
}
