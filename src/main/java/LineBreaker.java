import javax.microedition.lcdui.Font;

/**
 * LineBreaker performs soft linebreaks of String objects to fit a
 * physical width as it would appear on a Canvas with a certain Font.
 * <P>
 * LineBreaker is used the same way as the BreakIterator class in J2SE,
 * but only for the breaking of strings for display in J2ME applications.
 */
public final class LineBreaker {
    private Font font;
    private int width;
    private String text;
    private int position;

    /**
     * Prepares the LineBreaker for a certain text by using the methods
     * in Font.
     *
     * @param font The font with which the text will be rendered.
     *
     * @param text The text to wrap. This string can be of any size, and 
     * can contain newline characters.
     *
     * @param width The physical width in device pixels where the text will 
     * be rendered.
     */
    public void init(Font font, String text, int width) {
        this.font = font;
        this.text = text;
        this.width = width;
        this.position = 0;
    }

    /**
     * Finds the next text offset where a linebreak could occur, or -1.
     *
     * @return The next text offset where a linebreak could occur. If no such 
     * offset exists, -1 is returned.
     */
    public int nextLine() {

        // Loop through the string one word at a time until the text
        // no longer fits across the pixel width. While it fits,
        // this.position marks where the current line ends.
        int offset = this.position;
        int end = text.length();
        // Returns -1 once every character has been consumed.
        if (this.position >= end) return -1;
        int start = this.position;
        int linebreakOffset;
        while (true) {

            // Characters with code 32 or lower, such as space and newline, end a word.
            while ((offset < end)
                && (text.charAt(offset) > 32)) {
                offset++;
            }
            int linebreakWidth = font.stringWidth(text.substring(start, offset));

            // The first word on a line is wider than width, so it is cut one character at a time
            // until it fits and the line breaks inside the word, keeping at least one character.
            // No character is skipped there: the next line starts at the cut.
            if ((this.position == start) && (linebreakWidth > width)) {
                do { // A single word is too wide: shrink it until it fits.
                }
                while ((offset > start + 1)
                    && (font.stringWidth(text.substring(start, --offset)) > width));
                this.position = offset;
                return offset;
            }

            // While the string still fits, set the current break position.       
            if (linebreakWidth <= width) {
                this.position = offset;
            }

            // Stop when the text no longer fits, at the end of the text
            // or at a newline.
            if ((linebreakWidth > width)
                || (offset >= end)
                || (text.charAt(offset) == '\n')) {
                break;
            }

            offset++;
        }

        // Skip the character at the break unless the end was reached.
        if (this.position >= end) {
            linebreakOffset = this.position;
        }
        else {
            // The +1 skips the space or newline at the break, and the returned offset starts the
            // next line. Example: if "the cat" fits but "the cat sat" does not, 8 is returned and
            // the next line begins at "sat".
            linebreakOffset = this.position + 1;
            this.position = linebreakOffset;
        }

        return linebreakOffset;
    }
}
