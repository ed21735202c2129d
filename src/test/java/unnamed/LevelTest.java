/*
 * Checks the battle map against its data: map entries 200 to 206 load to the size of their cell
 * text, a camera walk over each map paints the whole play area with each 24-pixel region in one
 * fixed colour, cell and pixel lookups match the text and read off-map as impassable, and the path
 * finder goes around rock. Screen is a Graphics target that paints into an int array within the
 * clip so that paintAndCheck can inspect each pixel. grid builds small test maps of 6-pixel cells
 * directly into the static Level state and sets up Pathing for them, so every test reloads or
 * rebuilds the map before using it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The battle map: maps load and show under the camera, lookups, paths. */
public class LevelTest {

    /**
     * Inclusive range of the map entries tested.
     */
    static final int FIRST_MAP = 200;
    static final int LAST_MAP = 206;

    /** An lcdui Graphics that paints into an int array, honouring the clip. */
    static final class Screen extends MidletHarness.Recorder {
        final int w = 240;
        final int h = 320;
        /**
         * One colour per pixel at index y * w + x.
         */
        final int[] px = new int[w * h];

        /**
         * Intersects the current clip with the new rectangle: clip 0,0,240,320 and clipRect(200,
         * 300, 100, 100) give 200,300,40,20; a width or height below zero becomes 0.
         */
        public void clipRect(int x, int y, int width, int height) {
            int x2 = Math.min(cx + cw, x + width);
            int y2 = Math.min(cy + ch, y + height);
            cx = Math.max(cx, x);
            cy = Math.max(cy, y);
            cw = Math.max(0, x2 - cx);
            ch = Math.max(0, y2 - cy);
        }

        public void fillRect(int x, int y, int width, int height) {
            // Only pixels inside both the rectangle and the clip change, so painting outside the
            // clip leaves the -1 that paintAndCheck looks for.
            for (int j = Math.max(y, cy); j < Math.min(y + height, cy + ch); ++j) {
                for (int i = Math.max(x, cx); i < Math.min(x + width, cx + cw); ++i) {
                    px[j * w + i] = colour;
                }
            }
        }
    }

    /** The cell grid of a map entry, read straight from its text. */
    static List<String> cellLines(int entry) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : MidletHarness.dataLines(entry)) {
            // Blank lines and lines starting with '#' are skipped before the header is read.
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                lines.add(line.trim());
            }
        }
        // The second space-separated token of the first kept line is the row count; the next rows
        // lines are the grid, and the first of them gives the column count.
        int rows = Integer.parseInt(lines.get(0).split(" ")[1]);
        return lines.subList(1, 1 + rows);
    }

    /** Sets a test map: '#' impassable rock (9), '.' ground (1). */
    static void grid(String... lines) {
        // reset comes first, before the size and tiles are replaced.
        Level.reset();
        Level.cols = lines[0].length();
        Level.rows = lines.length;
        Level.tiles = new byte[Level.cols * Level.rows];
        for (int r = 0; r < Level.rows; ++r) {
            for (int c = 0; c < Level.cols; ++c) {
                // Any character other than '#' becomes ground.
                Level.tiles[r * Level.cols + c] = (byte) (lines[r].charAt(c) == '#' ? 9 : 1);
            }
        }
        // Each cell is 6 pixels square, the same scale the loaded maps must have.
        Level.mapWidth = Level.cols * 6;
        Level.mapHeight = Level.rows * 6;
        // Buffers sized for these small grids: 64 nodes of 4 ints and an open list of 6, set
        // before init runs.
        Pathing.nodes = new int[64][4];
        Pathing.openList = new int[6];
        Pathing.init();
    }

    static void paintAndCheck(Screen s, int[] regionColour) {
        // -1 marks a pixel that nothing painted.
        java.util.Arrays.fill(s.px, -1);
        s.setClip(0, 0, s.w, s.h);
        Graphics g = new Graphics();
        g.attach(s);
        Level.paint(g);
        // Rows above the top bar height or at and below the end of the play height must stay
        // unpainted; every pixel between them must be painted.
        int top = GameMain.topBarHeight;
        for (int y = 0; y < s.h; ++y) {
            for (int x = 0; x < s.w; ++x) {
                int c = s.px[y * s.w + x];
                if (y < top || y >= top + GameMain.playHeight) {
                    assertEquals("nothing drawn outside the play area", -1, c);
                    continue;
                }
                assertNotEquals("play area covered at " + x + "," + y, -1, c);
                // Turns a screen pixel into a map pixel through the camera, then into a 24-pixel
                // region (4 cells of 6): camera 0,0 and screen x 30, y top + 50 give region 2 *
                // regionCols + 1. The first colour seen for a region is stored, and every later
                // pixel of it must match.
                int region = (y - top + Camera.posY) / 24 * Level.regionCols + (x + Camera.posX) / 24;
                if (regionColour[region] == -1) {
                    regionColour[region] = c;
                }
                assertEquals("region " + region + " keeps its colour wherever the camera is", regionColour[region], c);
            }
        }
    }

    @Test
    public void everyMapLoadsAndTheCameraShowsItCornerToCorner() throws Exception {
        Screen s = new Screen();
        for (int entry = FIRST_MAP; entry <= LAST_MAP; ++entry) {
            Level.load(entry);
            String m = "map " + entry;
            assertEquals(m, cellLines(entry).get(0).length(), Level.cols);
            assertEquals(m, Level.cols * 6, Level.mapWidth);
            assertEquals(m, Level.rows * 6, Level.mapHeight);
            assertTrue(m + " covers a 320x292 play area", Level.mapWidth >= 320 && Level.mapHeight >= 292);
            // Region rows round up: 10 rows of cells give (10 + 3) / 4 = 3.
            int regions = Level.regionCols * ((Level.rows + 3) / 4);
            int[] regionColour = new int[regions];
            java.util.Arrays.fill(regionColour, -1);

            // The cursor sweeps the map row by row from corner to corner, then walks straight back;
            // the camera follows it as in battle.
            Camera.posX = Camera.posY = 0;
            // In mode 0 the camera follows UnitAi.centerX and centerY, which each step of the walk
            // sets.
            Camera.setMode(0);
            // The largest camera offsets that keep the view on the map.
            int maxX = Level.mapWidth - GameMain.playWidth;
            int maxY = Level.mapHeight - GameMain.playHeight;
            List<int[]> walk = new ArrayList<int[]>();
            // A back-and-forth sweep with rows 120 pixels apart and 24-pixel steps across,
            // alternating direction per row; y is clamped to the last pixel, and the + 120 in the
            // bound adds one last pass along the bottom edge.
            for (int y = 0, row = 0; y < Level.mapHeight - 1 + 120; y += 120, ++row) {
                for (int x = 0; x < Level.mapWidth; x += 24) {
                    walk.add(new int[] {row % 2 == 0 ? x : Level.mapWidth - 1 - x, Math.min(y, Level.mapHeight - 1)});
                }
            }
            walk.add(new int[] {Level.mapWidth - 1, Level.mapHeight - 1});
            // Then 101 points on the diagonal from the far corner back to 0,0.
            for (int t = 100; t >= 0; --t) {
                walk.add(new int[] {t * (Level.mapWidth - 1) / 100, t * (Level.mapHeight - 1) / 100});
            }
            for (int i = 0; i < walk.size(); ++i) {
                UnitAi.centerX = walk.get(i)[0];
                UnitAi.centerY = walk.get(i)[1];
                Camera.update();
                assertTrue(m + " x " + Camera.posX, Camera.posX >= 0 && Camera.posX <= maxX);
                assertTrue(m + " y " + Camera.posY, Camera.posY >= 0 && Camera.posY <= maxY);
                paintAndCheck(s, regionColour);
                // At the far corner the camera must sit at both maximums.
                if (UnitAi.centerX == Level.mapWidth - 1 && UnitAi.centerY == Level.mapHeight - 1) {
                    assertEquals(m + " far corner", maxX, Camera.posX);
                    assertEquals(m + " far corner", maxY, Camera.posY);
                }
            }
            assertEquals(m + " back at the origin", 0, Camera.posX);
            assertEquals(m, 0, Camera.posY);
            // Every region must have been painted at least once over the walk.
            for (int r = 0; r < regions; ++r) {
                assertNotEquals(m + " region " + r + " was shown", -1, regionColour[r]);
            }
        }
        // Different looks, different colours: map 200's top-left ground beside its resource field.
        Level.load(200);
        // regionData holds two ints per region, the first compared here; region 0 and region 2 *
        // regionCols + 3 (row 2, column 3) must differ.
        assertNotEquals(Level.regionData[0], Level.regionData[(2 * Level.regionCols + 3) * 2]);
        Camera.posX = Camera.posY = 0;
        int[] fresh = new int[Level.regionCols * 13];
        java.util.Arrays.fill(fresh, -1);
        paintAndCheck(s, fresh);
        // Samples a pixel of each of those two regions, with the offsets taking a 28-pixel top
        // bar: y 40 is map row 12, region row 0; y 78 is map row 50, region row 2.
        assertNotEquals(s.px[40 * s.w + 2], s.px[(28 + 2 * 24 + 2) * s.w + 3 * 24 + 2]);

        try {
            // Entry 219 does not exist, and loading it must throw.
            Level.load(219);
            fail("a missing map entry is a build fault and must not load as an empty map");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void lookupsAnswerTheDataAndImpassableOutside() throws Exception {
        boolean sawSite = false;
        for (int entry = FIRST_MAP; entry <= LAST_MAP; ++entry) {
            Level.load(entry);
            List<String> lines = cellLines(entry);
            for (int r = 0; r < Level.rows; ++r) {
                for (int c = 0; c < Level.cols; ++c) {
                    // Cells are written as hex digits; pixel column c * 6 + 5 is the last pixel of
                    // cell c, which tests the pixel-to-cell division.
                    int kind = Character.digit(lines.get(r).charAt(c), 16);
                    assertEquals(kind, Level.cellAt(c, r));
                    assertEquals(kind, Level.tileAt(c * 6 + 5, r * 6));
                    // The second int of a region is its flags; sawSite records a kind-6 cell in a
                    // region whose flags have bit 8 set.
                    int flags = Level.regionData[((r / 4) * Level.regionCols + c / 4) * 2 + 1];
                    if (kind == 6 && (flags & 8) != 0) {
                        sawSite = true;
                    }
                }
            }
            // Outside: cells -1 and cols/rows, and pixel -1 (which -1 / 6 would round into cell 0).
            assertTrue(Level.cellAt(-1, 0) > 4 && Level.cellAt(0, -1) > 4);
            // Any value above 4 counts as impassable, as in lowestLegPoint.
            assertTrue(Level.cellAt(Level.cols, 0) > 4 && Level.cellAt(0, Level.rows) > 4);
            // Java integer division gives -1 / 6 = 0, so the pixel lookup must treat negative
            // pixels as outside on its own.
            assertTrue(Level.tileAt(-1, 10) > 4 && Level.tileAt(10, -1) > 4);
            assertTrue(Level.tileAt(Level.mapWidth, 0) > 4 && Level.tileAt(0, Level.mapHeight) > 4);
        }
        assertTrue("some resource site takes card 2", sawSite);

        grid("..........",
             "....##....",
             "..........");
        Entity a = new Entity();
        Entity b = new Entity();
        a.x = 3;
        a.y = 9;
        b.x = 57;
        b.y = 9;
        // a is in cell (0,1) and b in cell (9,1), with rock in columns 4 and 5 of row 1; y 15 is
        // row 2, which is all ground.
        assertFalse("the rock cell lies between them", Level.canReach(a, b, 10));
        assertFalse(Level.canReach(b, a, 10));
        b.y = 15;
        a.y = 15;
        assertTrue("open ground below the rock", Level.canReach(a, b, 10));
    }

    /** Checks that every leg of a path crosses passable cells only; returns the lowest y it reaches. */
    static int lowestLegPoint(int x, int y, int[] out, int n) {
        // Samples each leg at max(|dx|, |dy|) + 1 points by integer interpolation, so every pixel
        // step along the longer axis is tested for a tile of 4 or less.
        int lowest = y;
        for (int i = 0; i < n; ++i) {
            int tx = out[2 * i];
            int ty = out[2 * i + 1];
            int len = Math.max(1, Math.max(Math.abs(tx - x), Math.abs(ty - y)));
            for (int k = 0; k <= len; ++k) {
                int px = x + (tx - x) * k / len;
                int py = y + (ty - y) * k / len;
                assertTrue("leg " + i + " at " + px + "," + py, Level.tileAt(px, py) <= 4);
                lowest = Math.max(lowest, py);
            }
            x = tx;
            y = ty;
        }
        return lowest;
    }

    @Test
    public void pathsGoAroundWallsAndNoneIntoAWalledOffCell() {
        grid("......#.......",
             "......#.......",
             "......#.......",
             "......#..###..",
             "......#..#.#..",
             "......#..###..",
             "......#.......",
             "..............");
        int[] out = new int[32];
        // From cell (1,1) to cell (10,2); the rock in column 6 covers rows 0 to 6, so any path
        // must pass through row 7, pixels 42 to 47.
        int n = Pathing.findPath(9, 9, 63, 15, out);
        assertTrue("a path exists around the wall", n > 0);
        assertEquals("the last waypoint is the target", 63, out[2 * n - 2]);
        assertEquals(15, out[2 * n - 1]);
        assertTrue("the wall forces the path down to row 7", lowestLegPoint(9, 9, out, n) >= 42);

        // Cell (10,4) is enclosed by the ring of rock in columns 9 to 11 and rows 3 to 5, so no
        // path reaches it.
        assertEquals("cell (10,4) is walled in", -1, Pathing.findPath(9, 9, 63, 27, out));
        // Pixel (39,9) is cell (6,1), rock.
        assertEquals("no path into rock", -1, Pathing.findPath(9, 9, 39, 9, out));
        assertEquals("already there", 0, Pathing.findPath(9, 9, 9, 9, out));
        // A path never squeezes between two rock cells that touch at a corner.
        grid("....",
             ".#..",
             "..#.",
             "....");
        // From cell (2,1) to (1,2): rock at (1,1) and (2,2) touch at a corner, so the one diagonal
        // step is refused and the detour needs at least 2 waypoints.
        n = Pathing.findPath(15, 9, 9, 15, out);
        assertTrue("a detour, not the diagonal step", n >= 2);
        lowestLegPoint(15, 9, out, n);
        // A short out array takes only the waypoints that fit.
        grid("..........",
             "#########.",
             "..........",
             ".#########",
             "..........");
        // Reaching row 4 from row 0 means going around both walls, which takes at least 3
        // waypoints; an array of 3 ints holds one x,y pair, and the count returned is the
        // waypoints stored, 1.
        assertTrue(Pathing.findPath(3, 3, 3, 27, out) >= 3);
        assertEquals(1, Pathing.findPath(3, 3, 3, 27, new int[3]));
    }
}
