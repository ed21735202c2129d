package unnamed;

/**
 * A growable text buffer. GfxUtil fills it in place; append and appendNumber return a new Bitmap
 * and leave this one as it was.
 */
public final class Bitmap {
    char[] chars;
    int count;

    public Bitmap() {
        chars = new char[16];
    }

    public Bitmap(String text) {
        // Sixteen spare characters let short additions go in without growing the buffer.
        chars = new char[text.length() + 16];
        text.getChars(0, text.length(), chars, 0);
        count = text.length();
    }

    public int length() {
        return count;
    }

    /**
     * Past the end (or before the start) the result is 0, never an exception.
     */
    public char charAt(int i) {
        return i >= 0 && i < count ? chars[i] : (char) 0;
    }

    public Bitmap append(String text) {
        // The copy keeps this buffer's content unchanged.
        Bitmap result = new Bitmap(toString());
        result.add(text);
        return result;
    }

    public Bitmap append(Bitmap text) {
        return append(text.toString());
    }

    public Bitmap appendNumber(int n) {
        return append(Integer.toString(n));
    }

    /**
     * Replaces the content with text, growing the buffer when needed.
     */
    void set(String text) {
        // The old buffer is reused; characters past count are ignored.
        count = 0;
        add(text);
    }

    void add(String text) {
        int n = text.length();
        if (count + n > chars.length) {
            // The buffer grows to exactly the needed size plus 16: count 10 plus 20 new characters
            // gives 46.
            char[] grown = new char[count + n + 16];
            System.arraycopy(chars, 0, grown, 0, count);
            chars = grown;
        }
        text.getChars(0, n, chars, count);
        count += n;
    }

    public String toString() {
        // Only the first count characters count; older ones beyond that are left over.
        return new String(chars, 0, count);
    }
}
