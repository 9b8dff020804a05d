/*
 * Splits a string into tokens separated by any of a set of delimiter characters, like
 * StringTokenizer, and gives the same tokens through Enumeration. start resets all state and must
 * be called before any other method. Afterwards position marks where scanning resumes, and
 * hasMoreTokens caches the next token's start for the following nextToken.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Tokenizes Strings like StringTokenizer.
 */
public final class Tokenizer implements Enumeration {
    /**
     * cachedStart holds the token start found by hasMoreTokens, or -1 when nothing is cached.
     * While reset is true, nextToken ignores the cache.
     */
    private int position, cachedStart, length;
    private String input;
    private String delimiters;
    private boolean returnDelimiters, reset;
    /**
     * Highest char in delimiters, or 0 when delimiters is null. Any input char above it cannot be
     * a delimiter, so indexOf is skipped; for ",;" the maximum is ';', so 'a' fails at once.
     */
    private char maxDelimiterChar;

    private void findMaxDelimiterChar() {
        if (delimiters == null) {
            maxDelimiterChar = 0;
            return;
        }

        char m = 0;
        for (int i = 0; i < delimiters.length(); i++) {
            char c = delimiters.charAt(i);
            if (m < c) m = c;
        }

        maxDelimiterChar = m;
    }

    /**
     * Starts parsing a new String input. The parsing occurs
     * based on the delimiters provided.
     *
     * @param input The String to parse.
     * @param delimiters A String of delimiter characters. For example, a 
     * a tab delimited string would have delimiters equal to "\t".
     *
     * @param returnDelimiters Should the delimiters be included in the
     * list of tokens?
     */
    public void start(String input, String delimiters,
        boolean returnDelimiters) {
        this.reset = false;
        this.position = 0;
        this.cachedStart = -1;
        this.input = input;
        this.length = input.length();
        this.delimiters = delimiters;
        this.returnDelimiters = returnDelimiters;
        this.findMaxDelimiterChar();
    }

    public void start(String input, String delimiters) {
        this.start(input, delimiters, false);
    }

    private int skipDelimiters(int startPosition) {
        if (this.delimiters == null)
            throw new NullPointerException();

        int position = startPosition;
        // With returnDelimiters the loop never runs, so delimiters stay in place to come back as
        // tokens.
        while (!returnDelimiters && position < length) {
            char c = input.charAt(position);
            if (c > this.maxDelimiterChar
                || this.delimiters.indexOf(c) < 0)
                break;
            position++;
        }
        return position;
    }

    private int scanTokenEnd(int startPosition) {
        int position = startPosition;
        while (position < length) {
            char c = input.charAt(position);
            if (c <= this.maxDelimiterChar
                && this.delimiters.indexOf(c) >= 0)
                break;
            position++;
        }
        // When returning delimiters and the scan stopped at once, the start char is a delimiter
        // and becomes a one-character token: "a,b" with "," gives "a", ",", "b".
        if (returnDelimiters && startPosition == position) {
            char c = input.charAt(position);
            if (c <= this.maxDelimiterChar
                && this.delimiters.indexOf(c) >= 0)
                position++;
        }
        return position;
    }

    public boolean hasMoreTokens() {
        // caches the token start for the following nextToken() call.
        this.cachedStart = this.skipDelimiters(this.position);
        return (this.cachedStart < this.length);
    }

    public String nextToken() {
        // Uses the start cached by hasMoreTokens if there is one, otherwise skips delimiters now;
        // the cache is then cleared so it is never reused.
        this.position =
            (this.cachedStart < 0 || this.reset)
                ? this.skipDelimiters(this.position)
                : this.cachedStart;
        this.reset = false;
        this.cachedStart = -1;
        if (this.position >= this.length)
            throw new NoSuchElementException();
        int start = this.position;
        this.position = this.scanTokenEnd(position);
        return input.substring(start, position);
    }

    public boolean hasMoreElements() {
        return this.hasMoreTokens();
    }
    public Object nextElement() {
        return this.nextToken();
    }

    /**
     * Rescans from position on a local cursor, leaving position and the cache untouched, so only
     * tokens still to come are counted.
     */
    public int countTokens() {
        int count = 0;
        int currpos = this.position;
        while (currpos < this.length) {
            int start = this.skipDelimiters(currpos);
            if (start >= this.length)
                break;
            currpos = this.scanTokenEnd(start);
            count++;
        }
        return count;
    }
}
