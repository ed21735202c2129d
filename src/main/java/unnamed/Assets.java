package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The sprite sheets and the splash image. Sheet i is archive entry 100 + i; a slot that no
 * entry of its own fills gets the generic sheet, entry 150.
 */
public final class Assets {
    /**
     * Between COMMON and STEPS, each of the 48 slots is loaded exactly once.
     */
    public static Sprite[] sprites = new Sprite[48];
    /** Shown centred in GameMain state 1; GameMain drops it when loading begins. */
    public static Image splashImage;

    /** Sheets for the splash, loading and menu screens (loadCommon). */
    private static final int[] COMMON = {18, 45, 40, 11, 42, 43, 46};
    /** The other sheets, one group for each of the eight loading steps (loadNext). */
    private static final int[][] STEPS = {
        {13, 29, 30},
        {9, 17, 19},
        {20, 28, 31},
        {34, 47},
        {0, 1, 2, 3, 4, 5},
        {6, 7, 8, 10, 12, 14, 15},
        {16, 21, 22, 23, 24, 25, 26, 27},
        {32, 33, 35, 36, 37, 38, 39, 41, 44}
    };
    private static int step;

    /** Makes the splash image: a blank dark card with an outline. */
    public static void init() {
        Image image = Image.createImage(120, 80);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0x202020);
        g.fillRect(0, 0, 120, 80);
        g.setColor(0x808080);
        g.drawRect(0, 0, 119, 79);
        splashImage = image;
        // The step count restarts, so the eight loadNext calls begin again with the first group.
        step = 0;
    }

    public static void loadCommon() {
        for (int i = 0; i < COMMON.length; ++i) {
            loadSprite(COMMON[i]);
        }
    }

    /** Sounds are played by id through GfxUtil.playSound; there is nothing to load here. */
    public static void loadSounds() {
    }

    /** Loads the next group of sheets; the eight calls of the loading screen load them all. */
    public static void loadNext() {
        // Calls after the eighth load nothing.
        if (step < STEPS.length) {
            int[] group = STEPS[step++];
            for (int i = 0; i < group.length; ++i) {
                loadSprite(group[i]);
            }
        }
    }

    /** Reloads the menu sheets when the main menu opens, in case one was released. */
    public static void prepareMenu() {
        for (int i = 0; i < COMMON.length; ++i) {
            if (sprites[COMMON[i]] == null) {
                loadSprite(COMMON[i]);
            } else {
                // A sheet already present is loaded again in place rather than replaced by a new
                // Sprite.
                sprites[COMMON[i]].load();
            }
        }
    }

    private static void loadSprite(int index) {
        // A filled slot is kept, so a sheet listed twice is still made only once.
        if (sprites[index] != null) {
            return;
        }
        // Slot 18, for example, reads archive entry 118.
        sprites[index] = new Sprite(100 + index);
    }
}
