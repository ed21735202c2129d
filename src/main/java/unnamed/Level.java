package unnamed;

/**
 * The battle map: a grid of 6-pixel cells grouped in 4x4-cell regions (24 pixels), read from an
 * Archive entry (200-219) when a mission loads.
 *
 * Map entries are text. Blank lines and lines starting with '#' are skipped. The first line holds
 * the size in cells, "cols rows". Then come rows lines of cols hex digits, one cell kind each
 * (1 buildable ground, 6 resource site, 3 refused while World.blocked, 0-4 passable, above 4
 * impassable). Last come (rows + 3) / 4 lines of two hex digits per region: its look, then its
 * flags (8 = resource sites may take card 2).
 */
public final class Level {
    /** Map size in 6-pixel cells. */
    static int cols;
    static int rows;
    /** Cell kinds, row-major; the low 7 bits are the kind. */
    static byte[] tiles;
    /** Regions per row. */
    static int regionCols;
    /** Two bytes per region: 0 the look, 1 the flags. */
    static byte[] regionData;
    /** Map size in pixels. */
    static int mapWidth;
    static int mapHeight;
    /** Board buffer that GameMain creates at boot; the map draws straight to the screen instead. */
    static ImageBuffer bufferImage;
    static Graphics bufferGraphics;
    /** The kind answered outside the map. */
    static final int OUTSIDE = 15;
    /** Flat colour of each region look: ground, rough, resource field, water, rock, forest, marsh, spent field. */
    private static final int[] LOOK_COLOURS = {0x5a8a3c, 0x9c8050, 0xc8a028, 0x2860a8, 0x707070, 0x285a28, 0x6a7850, 0x8a7a48};
    /** Ticks since the map loaded; water regions shimmer with it. */
    private static int animTick;
    /** Parser position in the map text and the end of its current line. */
    private static int pos;
    private static int lineEnd;

    /**
     * Reads map entry mapEntry. A missing or malformed entry is a build fault and throws.
     */
    static void load(int mapEntry) {
        reset();
        byte[] data = Archive.readBytes(mapEntry);
        if (data == null) {
            throw new RuntimeException("map " + mapEntry + " missing");
        }
        pos = 0;
        nextLine(data);
        // readNumber gives -1 when the line has no digit left, which the size check below rejects.
        int colCount = readNumber(data);
        int rowCount = readNumber(data);
        if (colCount < 1 || rowCount < 1) {
            throw new RuntimeException("map " + mapEntry + " size");
        }
        // Cells are row-major, one line per row. Characters after the first cols are ignored, and
        // a short line throws.
        byte[] cells = new byte[colCount * rowCount];
        for (int row = 0; row < rowCount; ++row) {
            readHex(data, mapEntry, cells, row * colCount, colCount);
        }
        // Rounded up: 10 columns give 3 regions per row, and the last one is only half on the map.
        int regionColCount = (colCount + 3) / 4;
        int regionRowCount = (rowCount + 3) / 4;
        byte[] regions = new byte[regionColCount * regionRowCount * 2];
        for (int row = 0; row < regionRowCount; ++row) {
            readHex(data, mapEntry, regions, row * regionColCount * 2, regionColCount * 2);
        }
        // The fields change only after the whole entry has parsed. A throw above leaves the
        // cleared state from reset.
        cols = colCount;
        rows = rowCount;
        tiles = cells;
        regionCols = regionColCount;
        regionData = regions;
        // At 6 pixels per cell, 40 columns give a map 240 pixels wide.
        mapWidth = colCount * 6;
        mapHeight = rowCount * 6;
    }

    /** Moves pos to the start of the next line that is neither blank nor a comment. */
    private static void nextLine(byte[] data) {
        while (pos < data.length) {
            lineEnd = pos;
            while (lineEnd < data.length && data[lineEnd] != '\n') {
                ++lineEnd;
            }
            int first = pos;
            // Every byte up to ' ' counts as blank, so '\r' and tabs are skipped and a line of
            // only them is blank.
            while (first < lineEnd && data[first] <= ' ') {
                ++first;
            }
            if (first < lineEnd && data[first] != '#') {
                pos = first;
                return;
            }
            pos = lineEnd + 1;
        }
        // At the end of the data the current line is empty, so a later hex read throws.
        lineEnd = pos;
    }

    /** Reads a decimal number on the current line. */
    private static int readNumber(byte[] data) {
        while (pos < lineEnd && (data[pos] < '0' || data[pos] > '9')) {
            ++pos;
        }
        int value = -1;
        while (pos < lineEnd && data[pos] >= '0' && data[pos] <= '9') {
            // value is -1 until a digit is read. "40 30" gives 40, then 30 after skipping the
            // space.
            value = (value < 0 ? 0 : value * 10) + data[pos++] - '0';
        }
        return value;
    }

    /** Reads count hex digits from the next line into out at offset. */
    private static void readHex(byte[] data, int mapEntry, byte[] out, int offset, int count) {
        // Steps past the current line first, so each call reads a new one.
        pos = lineEnd + 1;
        nextLine(data);
        for (int i = 0; i < count; ++i) {
            int ch = pos + i < lineEnd ? data[pos + i] : -1;
            int value = ch >= '0' && ch <= '9' ? ch - '0' : ch >= 'a' && ch <= 'f' ? ch - 'a' + 10 : ch >= 'A' && ch <= 'F' ? ch - 'A' + 10 : -1;
            if (value < 0) {
                throw new RuntimeException("map " + mapEntry + " line at byte " + pos);
            }
            out[offset + i] = (byte) value;
        }
    }

    /**
     * Forgets the map. The board buffer stays: GameMain makes it once at boot.
     */
    static void reset() {
        cols = 0;
        rows = 0;
        tiles = null;
        regionCols = 0;
        regionData = null;
        mapWidth = 0;
        mapHeight = 0;
        animTick = 0;
    }

    /**
     * Draws the part of the map under the camera into the play area, one flat colour per region;
     * the play area past the map's edges is black.
     */
    static void paint(Graphics gfx) {
        javax.microedition.lcdui.Graphics g = gfx.g;
        int top = GameMain.topBarHeight;
        int width = GameMain.playWidth;
        int height = GameMain.playHeight;
        int camX = Camera.posX;
        int camY = Camera.posY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(0, top, width, height);
        if (camX < 0 || camY < 0 || camX + width > mapWidth || camY + height > mapHeight) {
            g.setColor(0);
            g.fillRect(0, top, width, height);
        }
        if (regionData != null) {
            int regionRows = (rows + 3) / 4;
            int firstX = camX < 0 ? 0 : camX / 24;
            int firstY = camY < 0 ? 0 : camY / 24;
            // lastX can fall below firstX when the camera is far left of the map; the loop then
            // draws nothing.
            int lastX = (camX + width - 1) / 24;
            int lastY = (camY + height - 1) / 24;
            if (lastX >= regionCols) {
                lastX = regionCols - 1;
            }
            if (lastY >= regionRows) {
                lastY = regionRows - 1;
            }
            for (int ry = firstY; ry <= lastY; ++ry) {
                for (int rx = firstX; rx <= lastX; ++rx) {
                    // Two bytes per region, with the look first.
                    int look = regionData[(ry * regionCols + rx) << 1];
                    int colour = look >= 0 && look < LOOK_COLOURS.length ? LOOK_COLOURS[look] : 0x808080;
                    // Water alternates a lighter shade in a slowly moving checkerboard.
                    if (look == 3 && ((rx + ry + (animTick >> 4)) & 1) == 0) {
                        // Water 0x2860a8 becomes 0x3070b8, and no channel carries into the next.
                        // The pattern shifts every 16 ticks.
                        colour += 0x081010;
                    }
                    g.setColor(colour);
                    int px = rx * 24;
                    int py = ry * 24;
                    // Regions on the right and bottom edges are cut to the map. With a 60-pixel
                    // map, the region at 48 is 12 wide.
                    g.fillRect(px - camX, py - camY + top, px + 24 > mapWidth ? mapWidth - px : 24, py + 24 > mapHeight ? mapHeight - py : 24);
                }
            }
        }
        // Restores the caller's clip, which clipRect narrowed.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** The cell kind under world pixel (px, py). */
    static int tileAt(int px, int py) {
        if (px < 0 || py < 0) {
            // Needed because integer division truncates towards zero: -3 / 6 is 0 and would read
            // cell 0.
            return OUTSIDE;
        }
        return cellAt(px / 6, py / 6);
    }

    /** The kind of cell (col, row); OUTSIDE past the map's edges. */
    static int cellAt(int col, int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows || tiles == null) {
            return OUTSIDE;
        }
        // The high bit of a cell is not part of its kind.
        return tiles[row * cols + col] & 127;
    }

    /**
     * Whether from can reach or fire at to in a straight line: the points every n pixels from
     * from towards to, short of to itself, lie on no impassable cell. Resource sites do not block
     * (a target may stand on one).
     */
    static boolean canReach(Entity from, Entity to, int n) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        int dist = Math.max(Math.abs(dx), Math.abs(dy));
        if (n < 1) {
            // A step of 0 would never end the loop.
            n = 1;
        }
        // Checks every n pixels along the larger axis, leaving out from and to themselves. dx 30,
        // dy 12, n 6 tests offsets (6, 2), (12, 4), (18, 7) and (24, 9). When dist is n or less,
        // nothing is tested.
        for (int step = n; step < dist; step += n) {
            int kind = tileAt(from.x + dx * step / dist, from.y + dy * step / dist);
            // Kinds 0-4 and resource sites (6) let the line through. Kind 5 and kinds 7 and up,
            // OUTSIDE included, stop it.
            if (kind > 4 && kind != 6) {
                return false;
            }
        }
        return true;
    }

    /** The maps hold no objects of their own; entities on the map are World's. */
    static void updateObjects() {
    }

    static void updateAnimations() {
        ++animTick;
    }
}
