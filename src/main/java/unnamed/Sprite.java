package unnamed;

import java.util.Vector;

/**
 * A sprite sheet: frames, animations and palettes read from one archive entry.
 *
 * The entry is UTF-8 text, one record a line ('#' starts a comment):
 *   F w h ox oy fill line   a frame: size, offset from the draw point, and the palette slots of
 *                           its fill and outline colours (-1 = none)
 *   A frame:delay ...       an animation: its frames in order, each with its delay in ticks
 *                           (0 = hold on that frame)
 *   P rrggbb ...            a palette: the colours that the frames' slots index
 * A trailing "*n" repeats the line n times. Frames and animations are numbered in file order.
 *
 * Each frame is a placeholder drawn as a flat outlined box of its size.
 *
 * Transform flags: 1 mirror x, 2 mirror y, 4 turn 90 degrees clockwise (applied after the
 * mirrors). Mirrors and turns happen about the draw point.
 */
public final class Sprite {
    /** The target every sprite draws to; GameMain sets it at the start of each frame. */
    static Graphics target;

    /** Free flags for the sprite's users (GameMain sets 1027 on the portraits); not read here. */
    public int flags;

    private final int entry;
    private boolean loaded;
    /** Per frame: w, h, ox, oy, fill slot, line slot. */
    private short[][] frames;
    /** Per animation: frame, delay, frame, delay, ... */
    private short[][] anims;
    private int[][] palettes;
    private int palette;
    private final int[] bounds = new int[4];

    public Sprite(int entry) {
        this.entry = entry;
        load();
    }

    public static void setGraphics(Graphics g) {
        target = g;
    }

    /** Reads the sheet again after a release; does nothing while it is loaded. */
    public void load() {
        if (loaded) {
            return;
        }
        Vector frameList = new Vector();
        Vector animList = new Vector();
        Vector paletteList = new Vector();
        byte[] data = Archive.readBytes(entry);
        // A sheet the archive does not hold is drawn with the blank sheet 150.
        String[] lines = GfxUtil.readLines(data != null ? data : Archive.readBytes(150));
        // With no lines the sheet has no frames, and every draw then does nothing.
        for (int i = 0; lines != null && i < lines.length; ++i) {
            parseLine(lines[i], frameList, animList, paletteList);
        }
        frames = new short[frameList.size()][];
        frameList.copyInto(frames);
        anims = new short[animList.size()][];
        animList.copyInto(anims);
        palettes = new int[paletteList.size()][];
        paletteList.copyInto(palettes);
        loaded = true;
    }

    /** Frees the sheet's data; load() brings it back. */
    public void release() {
        // Empty arrays rather than null keep the length checks working, so calls made while
        // released just draw nothing.
        frames = new short[0][];
        anims = new short[0][];
        palettes = new int[0][];
        loaded = false;
    }

    private static void parseLine(String line, Vector frameList, Vector animList, Vector paletteList) {
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        Vector words = new Vector();
        int i = 0;
        int n = line.length();
        while (i < n) {
            // Any character up to and including a space separates words, so tabs split them too.
            while (i < n && line.charAt(i) <= ' ') {
                ++i;
            }
            int begin = i;
            while (i < n && line.charAt(i) > ' ') {
                ++i;
            }
            if (i > begin) {
                words.addElement(line.substring(begin, i));
            }
        }
        if (words.isEmpty()) {
            return;
        }
        int repeat = 1;
        String last = (String) words.lastElement();
        // "*n" counts only as the last word. A count of 0 or less adds nothing, and a non-number
        // throws NumberFormatException.
        if (last.charAt(0) == '*') {
            repeat = Integer.parseInt(last.substring(1));
            words.removeElementAt(words.size() - 1);
        }
        String kind = (String) words.elementAt(0);
        int count = words.size() - 1;
        Object record;
        Vector list;
        if (kind.equals("F")) {
            // The defaults are a 1x1 box at offset 0 with no fill and outline slot 0. Missing
            // numbers keep these defaults, and numbers past the sixth are ignored.
            short[] frame = new short[] {1, 1, 0, 0, -1, 0};
            for (int k = 0; k < count && k < 6; ++k) {
                // The cast keeps only the low 16 bits, so values outside the short range wrap.
                frame[k] = (short) Integer.parseInt((String) words.elementAt(k + 1));
            }
            record = frame;
            list = frameList;
        } else if (kind.equals("A")) {
            short[] anim = new short[count * 2];
            for (int k = 0; k < count; ++k) {
                String step = (String) words.elementAt(k + 1);
                int colon = step.indexOf(':');
                anim[k * 2] = (short) Integer.parseInt(colon < 0 ? step : step.substring(0, colon));
                // A step without ":delay" gets a delay of 1 tick.
                anim[k * 2 + 1] = (short) (colon < 0 ? 1 : Integer.parseInt(step.substring(colon + 1)));
            }
            record = anim;
            list = animList;
        } else if (kind.equals("P")) {
            int[] colours = new int[count];
            for (int k = 0; k < count; ++k) {
                colours[k] = Integer.parseInt((String) words.elementAt(k + 1), 16);
            }
            record = colours;
            list = paletteList;
        } else {
            return;
        }
        for (int r = 0; r < repeat; ++r) {
            // Repeated copies share one array, so changing one record changes all of them.
            list.addElement(record);
        }
    }

    /** Selects the palette that later draws use; it stays until changed. */
    public void setPalette(int p) {
        palette = p;
    }

    public int frameCount(int anim) {
        if (anim < 0 || anim >= anims.length) {
            return 0;
        }
        return anims[anim].length >> 1;
    }

    /** The delay in ticks of one frame of an animation; 0 means hold there. */
    public int frameDuration(int anim, int frame) {
        if (anim < 0 || anim >= anims.length || frame < 0 || frame >= anims[anim].length >> 1) {
            return 0;
        }
        return anims[anim][frame * 2 + 1];
    }

    /**
     * The box {x, y, w, h} that a frame covers when drawn at (x, y) with the transform flags.
     * The array is reused by the next call.
     */
    public int[] getFrameBounds(int frame, int x, int y, int flags) {
        int ox = 0;
        int oy = 0;
        int w = 0;
        int h = 0;
        if (frame >= 0 && frame < frames.length) {
            short[] f = frames[frame];
            w = f[0];
            h = f[1];
            ox = f[2];
            oy = f[3];
        }
        if ((flags & 1) != 0) {
            // Mirrors the span ox..ox+w to -ox-w..-ox. For example, ox -3 with w 8 (-3..5) becomes
            // -5..3.
            ox = -ox - w;
        }
        if ((flags & 2) != 0) {
            oy = -oy - h;
        }
        // A clockwise turn maps (x, y) to (-y, x), so the y span oy..oy+h becomes the x span
        // -oy-h..-oy, and w and h swap.
        if ((flags & 4) != 0) {
            int t = ox;
            ox = -oy - h;
            oy = t;
            t = w;
            w = h;
            h = t;
        }
        bounds[0] = x + ox;
        bounds[1] = y + oy;
        bounds[2] = w;
        bounds[3] = h;
        return bounds;
    }

    public void drawFrame(int frame, int x, int y, int flags) {
        // Nothing is drawn before a target with a live Graphics is set.
        if (frame < 0 || frame >= frames.length || target == null || target.g == null) {
            return;
        }
        short[] f = frames[frame];
        int[] b = getFrameBounds(frame, x, y, flags);
        // A palette index out of range falls back to palette 0; with no palettes, nothing is
        // drawn.
        int[] colours = palettes.length == 0 ? null : palettes[palette < palettes.length && palette >= 0 ? palette : 0];
        javax.microedition.lcdui.Graphics g = target.g;
        int fill = f[4];
        int line = f[5];
        if (colours != null && fill >= 0 && fill < colours.length) {
            g.setColor(colours[fill]);
            g.fillRect(b[0], b[1], b[2], b[3]);
        }
        if (colours != null && line >= 0 && line < colours.length && b[2] > 0 && b[3] > 0) {
            g.setColor(colours[line]);
            // drawRect spans width + 1 pixels, so subtracting 1 keeps the outline inside the w x h
            // box.
            g.drawRect(b[0], b[1], b[2] - 1, b[3] - 1);
        }
    }

    /**
     * Draws a frame with its box aligned to (x, y): horizontally 0 left edge, 1 centre, 2 right
     * edge; vertically 32 bottom edge, otherwise top edge.
     */
    public void drawAnchored(int frame, int x, int y, int flags, int anchor) {
        if (frame < 0 || frame >= frames.length) {
            return;
        }
        // Bounds taken at the origin give the box's offset from the draw point; subtracting that
        // offset puts the box edge on the anchor.
        int[] b = getFrameBounds(frame, 0, 0, flags);
        int left = x;
        int top = y;
        // When both bits are set, 1 (centre) wins over 2.
        if ((anchor & 1) != 0) {
            left = x - (b[2] >> 1);
        } else if ((anchor & 2) != 0) {
            left = x - b[2];
        }
        if ((anchor & 32) != 0) {
            top = y - b[3];
        }
        // The values from b are read before drawFrame's own getFrameBounds call overwrites the
        // shared array.
        drawFrame(frame, left - b[0], top - b[1], flags);
    }

    /** Draws frame number `frame` of an animation. */
    public void drawAnimation(int anim, int frame, int x, int y, int flags) {
        if (anim < 0 || anim >= anims.length || frame < 0 || frame >= anims[anim].length >> 1) {
            return;
        }
        // Only the transform bits 1, 2 and 4 are passed on.
        drawFrame(anims[anim][frame * 2], x, y, flags & 7);
    }
}
