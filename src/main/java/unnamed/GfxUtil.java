package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Fonts, texts, languages, the record store and the little sound effects.
 *
 * A font is an int[] {face, style, size, colour} of a device Font, made by createFont from two
 * descriptors (see createFont). Texts come from the current language's main bank (archive entry
 * 32 + language, one line per id) and from the extra banks loaded by loadTextBank. '|' in a text
 * is a forced line break that is never drawn.
 */
public final class GfxUtil {
    private static MIDlet midlet;
    /** Draw target set by beginFrame. */
    private static Graphics target;

    private static Font font = Font.getDefaultFont();
    private static int fontColor = 0xFFFFFF;
    /** Extra line spacing in pixels set by setLineSpacing; it survives font changes. */
    private static int spacing;

    private static String[] languageNames;
    private static String[] languageLabels;
    private static int language;
    private static String[] texts = new String[0];
    /** Texts of the extra banks by id, and the banks loaded, to reload on a language change. */
    private static Hashtable extraTexts = new Hashtable();
    private static Vector extraBanks = new Vector();

    /** Main text bank of language 0; language i uses entry FIRST_BANK + i. */
    private static final int FIRST_BANK = 32;
    private static final int LANGUAGE_TABLE = 16;

    public static void init(MIDlet m) {
        midlet = m;
    }

    /** Sets the Graphics that the text draws go to, once per paint. */
    public static void beginFrame(Graphics g) {
        target = g;
    }

    public static ImageBuffer createImageBuffer(int w, int h) {
        return new ImageBuffer(w, h);
    }

    // ---------------------------------------------------------------- fonts

    /**
     * Makes the font of one slot. group is the font group's entry (9, 10 or 11) and entry the
     * slot's own descriptor (0-8); both are ASCII words separated by spaces, the slot's words
     * last so they win: a face (system, proportional, monospace), a size (small, medium, large),
     * styles (plain, bold, italic, underlined) and a colour as six hex digits RRGGBB.
     */
    public static Object createFont(Object entry, byte[] group) {
        // Defaults are proportional, plain, medium and white. The group's words are read first, so
        // the slot's words override them.
        int[] f = {Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xFFFFFF};
        readFontWords(group, f);
        readFontWords((byte[]) entry, f);
        return f;
    }

    private static void readFontWords(byte[] data, int[] f) {
        if (data == null) {
            return;
        }
        // The trailing space ends the last word. Bytes are decoded in the platform encoding, which
        // suits ASCII words.
        String s = new String(data) + " ";
        int start = -1;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            boolean blank = c == ' ' || c == '\n' || c == '\r' || c == '\t';
            if (!blank && start < 0) {
                start = i;
            } else if (blank && start >= 0) {
                String word = s.substring(start, i).toLowerCase();
                start = -1;
                if (word.equals("system")) {
                    f[0] = Font.FACE_SYSTEM;
                } else if (word.equals("proportional")) {
                    f[0] = Font.FACE_PROPORTIONAL;
                } else if (word.equals("monospace")) {
                    f[0] = Font.FACE_MONOSPACE;
                } else if (word.equals("plain")) {
                    // plain clears the style, so a slot can drop a group's bold. bold, italic and
                    // underlined add to whatever style is already set.
                    f[1] = Font.STYLE_PLAIN;
                } else if (word.equals("bold")) {
                    f[1] |= Font.STYLE_BOLD;
                } else if (word.equals("italic")) {
                    f[1] |= Font.STYLE_ITALIC;
                } else if (word.equals("underlined")) {
                    f[1] |= Font.STYLE_UNDERLINED;
                } else if (word.equals("small")) {
                    f[2] = Font.SIZE_SMALL;
                } else if (word.equals("medium")) {
                    f[2] = Font.SIZE_MEDIUM;
                } else if (word.equals("large")) {
                    f[2] = Font.SIZE_LARGE;
                } else if (word.length() == 6) {
                    try {
                        f[3] = Integer.parseInt(word, 16);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
    }

    /** Selects a font made by createFont for the later measures and draws. */
    public static void setFont(Object f) {
        if (f != null) {
            int[] d = (int[]) f;
            font = Font.getFont(d[0], d[1], d[2]);
            fontColor = d[3];
        }
    }

    /** Extra line spacing in pixels (0 normal, -3 tight); kept across font changes. */
    public static void setLineSpacing(int extra) {
        spacing = extra;
    }

    /** The line advance of the current font, as drawWrapped uses it. */
    public static int fontHeight() {
        // A 14-pixel font with spacing -3 advances 13 pixels per line.
        return font.getHeight() + 2 + spacing;
    }

    public static int textWidth(Bitmap t) {
        return t == null ? 0 : width(t.chars, 0, t.count);
    }

    /** Width of chars [from, to), the break marks left out. */
    private static int width(char[] c, int from, int to) {
        int w = 0;
        int start = from;
        // i reaches to so that the last piece is measured. Each '|' ends a piece and is not
        // measured itself.
        for (int i = from; i <= to; ++i) {
            if (i == to || c[i] == '|') {
                if (i > start) {
                    w += font.charsWidth(c, start, i - start);
                }
                start = i + 1;
            }
        }
        return w;
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Normalises lcdui anchor bits: a missing horizontal bit means LEFT, a missing vertical bit
     * TOP.
     */
    static int fixAnchor(int anchor) {
        int h = anchor & (1 | 4 | 8);
        int v = anchor & (2 | 16 | 32 | 64);
        // lcdui bits are HCENTER 1, LEFT 4, RIGHT 8 and VCENTER 2, TOP 16, BOTTOM 32, BASELINE 64.
        // A lone HCENTER (1) becomes 1 | 16 = 17.
        return (h == 0 ? 4 : h) | (v == 0 ? 16 : v);
    }

    /** Draws one line of text at x, y by the anchor (lcdui bits; VCENTER allowed). */
    public static void drawText(Bitmap t, int x, int y, int anchor) {
        if (t != null) {
            drawChars(t.chars, 0, t.count, x, y, anchor);
        }
    }

    private static void drawChars(char[] c, int from, int to, int x, int y, int anchor) {
        if (target == null || target.g == null) {
            return;
        }
        anchor = fixAnchor(anchor);
        // The offset is computed here because lcdui text calls reject VCENTER. Every piece is then
        // drawn TOP | LEFT (20) from the moved point.
        if ((anchor & 1) != 0) {
            x -= width(c, from, to) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= width(c, from, to);
        }
        if ((anchor & 2) != 0) {
            y -= font.getHeight() >> 1;
        } else if ((anchor & 32) != 0) {
            y -= font.getHeight();
        } else if ((anchor & 64) != 0) {
            y -= font.getBaselinePosition();
        }
        javax.microedition.lcdui.Graphics g = target.g;
        g.setColor(fontColor);
        g.setFont(font);
        int start = from;
        for (int i = from; i <= to; ++i) {
            if (i == to || c[i] == '|') {
                if (i > start) {
                    g.drawChars(c, start, i - start, x, y, 20);
                    x += font.charsWidth(c, start, i - start);
                }
                start = i + 1;
            }
        }
    }

    /**
     * Breaks t into lines no wider than maxWidth in the current font, at spaces, and at every
     * breakChar. Fills lines in place and returns it: lines[0] = the line count n, lines[k] = the
     * start of line k (1..n), lines[n + 1] = the end of the last line.
     */
    public static short[] wrapText(Bitmap t, short[] lines, int maxWidth, short breakChar) {
        char[] c = t.chars;
        int n = t.count;
        int count = 0;
        int pos = 0;
        // Stops while lines still has a slot for the end entry after the next start. An array of
        // length 5 holds at most 3 lines.
        while (pos < n && count + 2 < lines.length) {
            int start = pos;
            int w = 0;
            int lastSpace = -1;
            int i = start;
            while (i < n && c[i] != breakChar) {
                int cw = font.charWidth(c[i]);
                if (c[i] == ' ') {
                    lastSpace = i;
                }
                // i > start makes a line take at least one char even when that char is wider than
                // maxWidth, so the loop always advances.
                if (w + cw > maxWidth && i > start) {
                    // Breaks back at the last space when the line has one past its start;
                    // otherwise the word is cut where it overflows.
                    if (lastSpace > start) {
                        i = lastSpace;
                    }
                    break;
                }
                w += cw;
                ++i;
            }
            lines[++count] = (short) start;
            pos = i;
            // Only the one breakChar is skipped after a forced break, so a blank line can follow.
            // After a wrap, the spaces before the next line are skipped.
            if (pos < n && c[pos] == breakChar) {
                ++pos;
            } else {
                while (pos < n && c[pos] == ' ') {
                    ++pos;
                }
            }
        }
        lines[0] = (short) count;
        // This is n when the whole text was wrapped. When lines ran out first, the end is where
        // wrapping stopped, and the rest is not shown.
        lines[count + 1] = (short) (count + 2 < lines.length || pos >= n ? n : pos);
        return lines;
    }

    /**
     * Draws count lines from line first (1-based) of a wrap result, one fontHeight apart. The
     * horizontal anchor applies to each line, the vertical one to the whole block.
     */
    public static void drawWrapped(Bitmap t, short[] lines, int first, int count, int x, int y, int anchor) {
        if (first < 1) {
            count += first - 1;
            first = 1;
        }
        if (first + count - 1 > lines[0]) {
            count = lines[0] - first + 1;
        }
        if (count <= 0) {
            return;
        }
        anchor = fixAnchor(anchor);
        int step = fontHeight();
        if ((anchor & 2) != 0) {
            // VCENTER and BOTTOM move the whole block: 3 lines of 16 pixels start 24 above y when
            // centred.
            y -= count * step >> 1;
        } else if ((anchor & 32) != 0) {
            y -= count * step;
        }
        int h = anchor & (1 | 4 | 8);
        char[] c = t.chars;
        for (int k = first; k < first + count; ++k) {
            int from = lines[k];
            int to = lines[k + 1];
            // Clamped in case t is shorter than the text that was wrapped.
            if (to > t.count) {
                to = t.count;
            }
            // Edge spaces and break marks are trimmed, since a line's end is the next line's
            // start.
            while (from < to && (c[from] == ' ' || c[from] == '|')) {
                ++from;
            }
            while (to > from && (c[to - 1] == ' ' || c[to - 1] == '|')) {
                --to;
            }
            drawChars(c, from, to, x, y, h | 16);
            y += step;
        }
    }

    // ---------------------------------------------------------------- texts and languages

    /**
     * Fills buf (a new Bitmap only when it is null) with text id and returns it. Id -1, or an id
     * no bank holds, gives an empty text.
     */
    public static Bitmap getText(int id, Bitmap buf) {
        if (buf == null) {
            buf = new Bitmap();
        }
        // Extra bank texts are looked up first, so they override the main bank for the same id.
        String s = (String) extraTexts.get(new Integer(id));
        if (s == null) {
            s = id >= 0 && id < texts.length ? texts[id] : "";
        }
        buf.set(s);
        return buf;
    }

    /**
     * Adds the texts of archive entry bank (-1: none). The entry is UTF-8 text in sections, one
     * for each language in table order: a line "@base" starts a section, and the lines after it
     * are the texts of ids base, base + 1, ... A language without a section of its own uses the
     * first one. Its ids are looked up before the main bank's.
     */
    public static void loadTextBank(int bank) {
        if (bank < 0) {
            return;
        }
        Integer key = new Integer(bank);
        // The bank is recorded even when its entry is missing, so setLanguage tries it again.
        if (!extraBanks.contains(key)) {
            extraBanks.addElement(key);
        }
        String[] lines = readLines(Archive.readBytes(bank));
        if (lines == null) {
            return;
        }
        int section = -1;
        int chosen = 0;
        for (int i = 0; i < lines.length; ++i) {
            // ++section runs only on '@' lines. chosen ends as the current language's section when
            // the entry has one, and otherwise stays 0.
            if (lines[i].startsWith("@") && ++section == language) {
                chosen = section;
            }
        }
        section = -1;
        int id = 0;
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].startsWith("@")) {
                ++section;
                id = Integer.parseInt(lines[i].substring(1).trim());
            } else if (section == chosen) {
                extraTexts.put(new Integer(id++), lines[i]);
            }
        }
    }

    /** Splits UTF-8 text into lines ('\n', a '\r' before it dropped); null when data is null. */
    static String[] readLines(byte[] data) {
        if (data == null) {
            return null;
        }
        String s;
        try {
            // Falls back to the platform encoding when UTF-8 is not supported.
            s = new String(data, "UTF-8");
        } catch (Exception e) {
            s = new String(data);
        }
        Vector v = new Vector();
        int start = 0;
        int len = s.length();
        // A final '\n' is dropped so it adds no empty line: "a\nb\n" gives {"a", "b"}. Empty data
        // still gives one empty line, so an empty language table counts 1 language.
        if (len > 0 && s.charAt(len - 1) == '\n') {
            --len;
        }
        for (int i = 0; i <= len; ++i) {
            if (i == len || s.charAt(i) == '\n') {
                // Drops the '\r' of a "\r\n" ending.
                int end = i > start && s.charAt(i - 1) == '\r' ? i - 1 : i;
                v.addElement(s.substring(start, end));
                start = i + 1;
            }
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    /**
     * Reads the language table (archive 16: one line per language, "name;select label", each in
     * its own language) and returns the number of languages.
     */
    public static int countEntries(byte[] data) {
        String[] lines = readLines(data);
        if (lines == null) {
            lines = new String[0];
        }
        languageNames = new String[lines.length];
        languageLabels = new String[lines.length];
        for (int i = 0; i < lines.length; ++i) {
            int cut = lines[i].indexOf(';');
            languageNames[i] = cut < 0 ? lines[i] : lines[i].substring(0, cut);
            languageLabels[i] = cut < 0 ? "" : lines[i].substring(cut + 1);
        }
        return lines.length;
    }

    private static void readLanguageTable() {
        if (languageNames == null) {
            countEntries(Archive.readBytes(LANGUAGE_TABLE));
        }
    }

    /** Field 0: language lang's name; field 1: its select label. Fills buf and returns it. */
    public static Bitmap loadLanguageText(int lang, int field, Bitmap buf) {
        readLanguageTable();
        if (buf == null) {
            buf = new Bitmap();
        }
        String[] table = field == 0 ? languageNames : languageLabels;
        buf.set(lang >= 0 && lang < table.length ? table[lang] : "");
        return buf;
    }

    /** The saved language index when it is valid, else -1 (the picker is shown). */
    public static int findLanguage(int saved) {
        readLanguageTable();
        return saved >= 0 && saved < languageNames.length ? saved : -1;
    }

    /** Loads language idx's main bank and reloads the extra banks in that language. */
    public static void setLanguage(int idx) {
        readLanguageTable();
        if (idx < 0 || idx >= languageNames.length) {
            // An index outside the table falls back to language 0.
            idx = 0;
        }
        language = idx;
        String[] lines = readLines(Archive.readBytes(FIRST_BANK + idx));
        if (lines == null) {
            // A language without a main bank of its own uses language 0's.
            lines = readLines(Archive.readBytes(FIRST_BANK));
        }
        texts = lines == null ? new String[0] : lines;
        // Extra texts are rebuilt from scratch so no text of the old language survives.
        // loadTextBank finds each bank already listed and does not add it twice.
        extraTexts = new Hashtable();
        for (int i = 0; i < extraBanks.size(); ++i) {
            loadTextBank(((Integer) extraBanks.elementAt(i)).intValue());
        }
    }

    public static int getLanguage() {
        return language;
    }

    // ---------------------------------------------------------------- record store

    private static String storeName(int slot) {
        return "save" + slot;
    }

    public static boolean isRecordEmpty(int slot) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(slot), false);
            // openRecordStore with false throws when the store does not exist. That counts as
            // empty, like any other failure.
            return rs.getNumRecords() == 0;
        } catch (Exception e) {
            return true;
        } finally {
            close(rs);
        }
    }

    /** The saved record, padded to at least 80 bytes; all zeros when there is none. */
    public static byte[] loadRecord(int slot) {
        byte[] data = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(slot), false);
            // The store keeps a single record. The first record added to a new store gets id 1,
            // which saveRecord then overwrites.
            data = rs.getRecord(1);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
        int size = data == null ? 0 : data.length;
        // Padded to 80 bytes so readers may index any of bytes 0-79, even after a shorter or
        // missing save.
        byte[] result = new byte[size < 80 ? 80 : size];
        if (data != null) {
            System.arraycopy(data, 0, result, 0, size);
        }
        return result;
    }

    public static void saveRecord(int slot, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName(slot), true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ---------------------------------------------------------------- sound

    /**
     * A short tone for sound effect id (1 loading starts, 2 loading ends, 20 the main menu
     * opens) while sound is on. It plays on its own thread, since some devices block in
     * playTone; a device without audio (as the music player found) stays silent.
     */
    public static void playSound(int id) {
        if (!GameMain.soundOn || FileLoader.noAudio) {
            return;
        }
        // MIDI note 60 (middle C) plus id mod 25 gives notes 60-84. Id 20 plays note 80 for 80 ms
        // at volume 60.
        final int note = 60 + id % 25;
        new Thread() {
            public void run() {
                try {
                    Manager.playTone(note, 80, 60);
                } catch (Throwable e) {
                }
            }
        }.start();
    }
}
