package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Screen-wide helpers: the title fade, translucent shading, numbers drawn in the current font,
 * the random numbers, boxes and directions that the battle code shares.
 */
public final class Background {
    /** A fade is running; update() moves it on. */
    public static boolean fadeActive;
    /** true: the black overlay grows (fade to black); false: it shrinks away (reveal). */
    public static boolean fadeIn;
    /** The number of update() steps a whole fade takes. */
    public static int fadeSteps = 1;
    /** Ticks left of a level transition; 0 or less means none is in progress. */
    public static int transitionTimer;
    /** Scratch text for the soft-key labels. */
    public static Bitmap sharedText = new Bitmap();

    /** Opacity of the black fade overlay, 0 (none) to 255 (black). */
    private static int fadeLevel;
    private static Random rng = new Random();
    /** A tile of translucent black for fill and the fade, and its alpha. */
    private static Image shadeTile;
    private static int shadeAlpha;
    private static final int TILE = 32;

    public static void startFade(boolean in, int steps) {
        fadeActive = true;
        fadeIn = in;
        fadeSteps = steps;
        fadeLevel = in ? 0 : 255;
    }

    public static void update() {
        if (!fadeActive) {
            return;
        }
        // The step rounds up so a fade ends within fadeSteps updates: 10 steps move 26 each and
        // reach 255 on the tenth. A fadeSteps of 0 counts as 1, which finishes in a single update.
        int step = 255 / (fadeSteps > 0 ? fadeSteps : 1) + 1;
        if (fadeIn) {
            fadeLevel += step;
            if (fadeLevel >= 255) {
                fadeLevel = 255;
                fadeActive = false;
            }
        } else {
            fadeLevel -= step;
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                fadeActive = false;
            }
        }
    }

    /** Draws the fade overlay over the whole screen. */
    public static void paint(Graphics g) {
        // At level 0 nothing is drawn.
        if (fadeLevel > 0) {
            shade(g, 0, 0, GameMain.screenWidth, GameMain.screenHeight, fadeLevel);
        }
    }

    /** Darkens a box of the current frame, inside the caller's clip. */
    public static void fill(int x, int y, int w, int h) {
        // 0x90 is an alpha of 144 out of 255.
        shade(Sprite.target, x, y, w, h, 0x90);
    }

    private static void shade(Graphics target, int x, int y, int w, int h, int alpha) {
        if (target == null || target.g == null || w <= 0 || h <= 0) {
            return;
        }
        // The tile is remade only when the alpha changes; a running fade changes it on every step.
        if (shadeTile == null || shadeAlpha != alpha) {
            int[] rgb = new int[TILE * TILE];
            for (int i = 0; i < rgb.length; ++i) {
                rgb[i] = alpha << 24;
            }
            shadeTile = Image.createRGBImage(rgb, TILE, TILE, true);
            shadeAlpha = alpha;
        }
        javax.microedition.lcdui.Graphics g = target.g;
        // clipRect only narrows the clip, so the caller's clip is saved here and put back after
        // drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += TILE) {
            for (int tx = x; tx < x + w; tx += TILE) {
                // Anchor 20 is TOP | LEFT. Tiles that run past the box are cut by the narrowed
                // clip.
                g.drawImage(shadeTile, tx, ty, 20);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Draws a decimal number in the current font and colour. */
    public static void drawNumber(int value, int x, int y, int anchor) {
        GfxUtil.drawText(new Bitmap(Integer.toString(value)), x, y, anchor);
    }

    /** Draws a, the separator and b, with b zero-padded to minDigits (840 ticks as "1:00"). */
    public static void drawPair(int a, int b, String sep, int x, int y, int anchor, int minDigits) {
        GfxUtil.drawText(new Bitmap(Integer.toString(a) + sep + pad(b, minDigits)), x, y, anchor);
    }

    /** Appends a number, zero-padded to minDigits, and returns the new text. */
    public static Bitmap appendNumber(Bitmap text, int value, int minDigits) {
        if (text == null) {
            text = new Bitmap();
        }
        return text.append(pad(value, minDigits));
    }

    private static String pad(int value, int minDigits) {
        // The sign goes before the zeros: -5 with two digits gives "-05".
        String digits = Integer.toString(value < 0 ? -value : value);
        while (digits.length() < minDigits) {
            digits = "0" + digits;
        }
        return value < 0 ? "-" + digits : digits;
    }

    /** Ui's timer passes the current time here; nothing needs it yet. */
    public static void tick(long nowMs) {
    }

    public static void seed(long value) {
        rng = new Random(value);
    }

    /** A number in [0, n). */
    public static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        // Masking the sign bit keeps the value non-negative before the modulo.
        return (rng.nextInt() & 0x7fffffff) % n;
    }

    /** A number in [lo, hi], both ends included. */
    public static int randomRange(int lo, int hi) {
        // For example, randomRange(3, 5) is 3 + random(3), so 3, 4 or 5. When hi is below lo the
        // result is lo.
        return lo + random(hi - lo + 1);
    }

    /** Fills r (made when null) with the box [x1, y1, x2, y2] = [x, y, x + w, y + h]. */
    public static int[] makeRect(int[] r, int x, int y, int w, int h) {
        if (r == null) {
            r = new int[4];
        }
        r[0] = x;
        r[1] = y;
        // The right and bottom edges are exclusive: x + w is one past the box.
        r[2] = x + w;
        r[3] = y + h;
        return r;
    }

    /** Whether two [x1, y1, x2, y2] boxes share an area. */
    public static boolean overlaps(int[] a, int[] b) {
        if (a == null || b == null) {
            return false;
        }
        // The comparisons are strict, so boxes that only touch at an edge do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * The 16-way direction of (dx, dy) on screen: 0 down (+y), 4 left, 8 up, 12 right, counting
     * clockwise. The last argument is not used (every caller passes 0).
     */
    public static int direction(int dx, int dy, int unused) {
        // Negating dx makes left positive, so the sectors count clockwise from down. Each tangent
        // test is cross-multiplied instead of divided. For (-10, 10), 10240 beats 2040 and 6840
        // but not 15330, giving sector 2, halfway between down and left. (0, 0) gives 0.
        int u = -dx;
        int v = dy;
        int au = u < 0 ? -u : u;
        int av = v < 0 ? -v : v;
        // tan of 11.25, 33.75, 56.25 and 78.75 degrees, times 1024
        int sector = 0;
        if (au * 1024 > av * 204) {
            ++sector;
        }
        if (au * 1024 > av * 684) {
            ++sector;
        }
        if (au * 1024 > av * 1533) {
            ++sector;
        }
        if (au * 1024 > av * 5148) {
            ++sector;
        }
        if (u >= 0) {
            return v >= 0 ? sector : 8 - sector;
        }
        // The mask turns 16 into 0, so a vector pointing straight down through this branch still
        // gives 0.
        return v < 0 ? 8 + sector : (16 - sector) & 15;
    }

    /** The power values in the bar's units (as they are). */
    public static long scaleValue(int value) {
        return value;
    }
}
