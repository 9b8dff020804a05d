/*
 * Collects small helpers used across the game: string replacement, an in-place Vector shuffle, a
 * check for a Send/Enter key, and an HTTP form POST that returns the response text. The shared
 * static random feeds shuffle only.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;

public final class MiscUtils {
    public static final Random random = new Random();

    /**
     * Returns source unchanged when any argument is null or find does not occur. Otherwise it
     * copies the text before each match, then replace, and continues on the rest; for example,
     * "a{0}b{0}" with "{0}" and "5" yields "a5b5".
     */
    public static String replaceAll(String source, String find, String replace) {
        if (source == null || find == null || replace == null) {
            return source;
        }
        if (source.indexOf(find) == -1) {
            return source;
        }

        StringBuffer buf = new StringBuffer(source.length());
        while (true) {
            int index = source.indexOf(find);
            // If not found, we're done.
            if (index == -1) {
                buf.append(source);
                break;
            }
            // snag parts of old string that are before find string
            buf.append(source.substring(0, index));
            // add on replace string
            buf.append(replace);
            // chop off old in prep for next iteration
            source = source.substring(index + find.length());
        }
        return buf.toString();
    }

    /**
     * Looks up the name the device gives key code -14 and accepts "Send" or "Enter".
     * Canvas.getKeyName throws IllegalArgumentException for a code the device does not define, and
     * that case, like any other failure, yields false.
     */
    public static boolean isSendOrEnterKey(Canvas canvas) {
        try {
            return "Send".equals(canvas.getKeyName(-14)) || "Enter".equals(canvas.getKeyName(-14));
        }
        catch (Throwable exc) {
            return false;
        }
    }

    /**
     * Walks from the end, swapping element i-1 with a randomly chosen index in 0..i-1. Vectors of
     * size 0 or 1 are left unchanged.
     */
    public static void shuffle(Vector vector) {
        for (int i = vector.size(); i > 1; i--) {
            int index = Math.abs(random.nextInt()) % i;
            Object o = vector.elementAt(i-1);
            vector.setElementAt(vector.elementAt(index), i - 1);
            vector.setElementAt(o, index);
        }
    }

    /**
     * Content-Length is the byte count of postBody.getBytes(), the same bytes written to the body.
     * Each response line is appended with a trailing '\n'. Any IOException reaches the caller
     * after the finally block has closed each resource and ignored errors from closing.
     */
    public static String postForm(String url, String postBody) throws IOException {
        StringBuffer buffer = new StringBuffer();
        HttpConnection connection = null;
        OutputStream out = null;
        LineReader reader = null;
        try {
            // Headers are set before openOutputStream, since an HttpConnection accepts request
            // properties only before the request starts.
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            // Set the content-type to match the post body.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Set the body length and ask not to keep the connection alive.
            connection.setRequestProperty("Content-Length", Integer.toString(postBody.getBytes().length));
            connection.setRequestProperty("Connection", "close");

            // Write the body after writing the headers.
            out = connection.openOutputStream();
            out.write(postBody.getBytes());
            out.flush();

            reader = new LineReader(new InputStreamReader(connection.openInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append('\n');
            }
        } finally {
            try { out.close(); } catch (Exception exc) {}
            try { reader.close(); } catch (Exception exc) {}
            try { connection.close(); } catch (Exception exc) {}
        }

        return buffer.toString();
    }
}
