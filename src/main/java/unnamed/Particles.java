package unnamed;

/**
 * Debris thrown by blasts, kept in flat arrays that GameMain allocates once at boot. A particle
 * is 9 ints of particleData: x and y (1/16 px), dx and dy (1/16 px a tick), ticks left, colour,
 * 3 spare. The trail and spark arrays are kept for other effects and used by none yet.
 */
public class Particles {
    public static int particleCount;
    public static int[] particleData;
    public static int trailCount;
    public static short[] trailData;
    public static int sparkCount;
    public static short[] sparkData;

    /** Forgets every particle; the arrays may not exist yet. */
    static void clear() {
        particleCount = 0;
        trailCount = 0;
        sparkCount = 0;
    }

    /** Throws n particles out from (x, y). */
    static void burst(int x, int y, int n) {
        if (particleData == null) {
            return;
        }
        // Stops once no whole 9-int record fits, so extra particles are dropped without notice.
        // For example, a 90-int array holds at most 10.
        for (int i = 0; i < n && (particleCount + 1) * 9 <= particleData.length; ++i) {
            int p = particleCount++ * 9;
            particleData[p] = x << 4;
            particleData[p + 1] = y << 4;
            // Speeds run from -24 to 24 sixteenths, so a particle moves at most 1.5 px a tick on
            // each axis.
            particleData[p + 2] = Background.random(49) - 24;
            particleData[p + 3] = Background.random(49) - 24;
            // Each particle lives 6 to 13 ticks.
            particleData[p + 4] = 6 + Background.random(8);
            particleData[p + 5] = Background.random(2) == 0 ? 0xFFA020 : 0x604030;
        }
    }

    static void update() {
        if (particleData == null) {
            return;
        }
        for (int i = 0; i < particleCount; ++i) {
            int p = i * 9;
            particleData[p] += particleData[p + 2];
            particleData[p + 1] += particleData[p + 3];
            if (--particleData[p + 4] <= 0) {
                // The last particle takes the dead one's place.
                int last = --particleCount * 9;
                System.arraycopy(particleData, last, particleData, p, 9);
                // Slot i now holds the moved last particle, so it is stepped again. When the dead
                // one was last, the count already excludes it.
                --i;
            }
        }
    }

    /** Draws the particles; (ox, oy) turns world pixels into screen pixels. */
    static void paint(Graphics g, int ox, int oy) {
        for (int i = 0; i < particleCount; ++i) {
            int p = i * 9;
            g.setColor(particleData[p + 5]);
            // The shift turns 1/16 px into whole pixels.
            g.fillRect((particleData[p] >> 4) + ox, (particleData[p + 1] >> 4) + oy, 2, 2);
        }
    }
}
