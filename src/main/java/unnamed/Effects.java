package unnamed;

/**
 * Short visual effects in the battle: shots, blasts, spell areas, order markers and the group
 * number. Each lives some ticks at a world position and is drawn over the entities.
 */
public class Effects {
    /** Effect types. */
    static final int SHOT = 1;
    static final int BLAST = 2;
    static final int AREA = 3;
    static final int MARKER = 4;
    static final int FLASH = 5;
    static final int GROUP = 6;
    /** Per effect: type (0 free), x, y, a, b, ticks left, ticks at the start. */
    static int[][] items = new int[48][7];
    /** The marked spell's first point (spell 4) while it waits for the second, -1 when none. */
    static int markX = -1;
    static int markY = -1;

    /** Clears effect slot which, or all of them for -1. */
    public static void reset(int which) {
        for (int i = 0; i < items.length; ++i) {
            if (which == -1 || which == i) {
                items[i][0] = 0;
            }
        }
    }

    /** Clears the overlay (the marked spell's waiting point); -1 for all. */
    public static void resetOverlay(int which) {
        // Every call clears the point, whatever which is.
        markX = -1;
        markY = -1;
    }

    /** The marked spell has run or was dropped: its waiting point goes. */
    public static void spellFinished() {
        resetOverlay(-1);
    }

    /**
     * Starts an effect for ticks: SHOT from (x, y) to (a, b), BLAST of radius a, AREA an ellipse
     * a by b, MARKER an order point, FLASH a ring, GROUP the group number a. When all slots are
     * taken the oldest gives way.
     */
    static void add(int type, int x, int y, int a, int b, int ticks) {
        // The first free slot wins. When none is free, the slot with the fewest ticks left so far
        // is overwritten.
        int slot = 0;
        for (int i = 0; i < items.length; ++i) {
            if (items[i][0] == 0) {
                slot = i;
                break;
            }
            if (items[i][5] < items[slot][5]) {
                slot = i;
            }
        }
        int[] e = items[slot];
        e[0] = type;
        e[1] = x;
        e[2] = y;
        e[3] = a;
        e[4] = b;
        e[5] = ticks;
        // The start length is at least 1, so a zero-tick effect still has a length for the age
        // sums.
        e[6] = ticks > 0 ? ticks : 1;
    }

    /** Drops the order markers of the previous order. */
    static void clearMarkers() {
        for (int i = 0; i < items.length; ++i) {
            if (items[i][0] == MARKER) {
                items[i][0] = 0;
            }
        }
    }

    static void update() {
        for (int i = 0; i < items.length; ++i) {
            // A slot is freed once its ticks run out.
            if (items[i][0] != 0 && --items[i][5] <= 0) {
                items[i][0] = 0;
            }
        }
    }

    /** Draws every effect; (ox, oy) turns world pixels into screen pixels. */
    static void paint(Graphics g, int ox, int oy) {
        for (int i = 0; i < items.length; ++i) {
            int[] e = items[i];
            int x = e[1] + ox;
            int y = e[2] + oy;
            int age = e[6] - e[5];
            switch (e[0]) {
            case SHOT:
                g.setColor(0xFFF080);
                g.drawLine(x, y, e[3] + ox, e[4] + oy);
                break;
            case BLAST: {
                // The radius grows from about 2a / (T + 1) at age 0 to a at age T - 1. With a = 12
                // and T = 10, that runs from 2 up to 12.
                int r = e[3] * (age + 2) / (e[6] + 1);
                // The colour swaps every tick.
                g.setColor((age & 1) == 0 ? 0xFFC020 : 0xFF4010);
                g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
                break;
            }
            case AREA:
                g.setColor((age & 2) == 0 ? 0xFFFFFF : 0xFF8000);
                g.drawOval(x - e[3], y - e[4], e[3] << 1, e[4] << 1);
                break;
            case MARKER:
                g.setColor(0x40FF40);
                g.drawLine(x - 3, y - 3, x + 3, y + 3);
                g.drawLine(x - 3, y + 3, x + 3, y - 3);
                break;
            case FLASH: {
                // The ring widens by one pixel a tick.
                int r = 4 + age;
                g.setColor(0xFFFFFF);
                g.drawOval(x - r, y - r, r << 1, r << 1);
                break;
            }
            case GROUP:
                g.setColor(0xFFFFFF);
                // The number rises one pixel a tick. It is drawn through the device Graphics
                // directly.
                g.g.drawString(String.valueOf(e[3]), x, y - 10 - age, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.HCENTER);
                break;
            default:
                break;
            }
        }
        if (markX >= 0) {
            // The waiting circle takes its radius from spell 4's stat 3.
            int r = World.spellStat(4, 3);
            g.setColor(0xFF8000);
            g.drawOval(markX + ox - r, markY + oy - r, r << 1, r << 1);
        }
    }
}
