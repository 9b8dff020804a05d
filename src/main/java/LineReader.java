import java.io.IOException;
import java.io.Reader;

/**
 * Reads text one line at a time from a Reader, as BufferedReader does in J2SE; CLDC has no
 * BufferedReader.
 */
public final class LineReader {
    private Reader reader;

    public LineReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Returns the next line without its ending '\n', "" for an empty line, or null at the end of
     * the stream.
     */
    public String readLine() throws IOException {
        int c = reader.read();
        if (c == -1) {
            return null;
        }
        StringBuffer line = new StringBuffer();
        while (c != -1 && c != '\n') {
            line.append((char) c);
            c = reader.read();
        }
        return line.toString();
    }

    public void close() throws IOException {
        reader.close();
    }
}
