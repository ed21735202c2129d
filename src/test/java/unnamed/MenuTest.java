/*
 * Drives the running MIDlet through its front-end menus by key presses and screen taps, then calls
 * the text helpers directly. The class boots the shared emulator once and brings it to the main
 * menu. Each menu test first calls home, so it starts on the main menu with row 1 selected,
 * whatever screen an earlier test left behind. After each input the tests read the static state in
 * GameMain and Ui. Because press and tap wait a few frames for each half, the game loop has
 * already handled the input when an assertion runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.press;
import static unnamed.MidletHarness.tap;
import static unnamed.MidletHarness.waitFor;
import static unnamed.MidletHarness.waitState;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus by keys and touch, Extras, Help and About, and the text rules. */
public class MenuTest {

    /**
     * boot does nothing after its first call in a JVM. The empty extra JAD text means the menus
     * run without the cheat line.
     */
    @BeforeClass
    public static void start() throws Exception {
        MidletHarness.boot("");
        MidletHarness.toMainMenu();
    }

    /** Back to the main menu with the right soft key, from any front-end screen. */
    static void home() throws Exception {
        // Presses the right soft key at most four times and stops once the game is on main-menu
        // screen 0. The wait after each press covers backs that also change the game state. If
        // four presses are not enough, the assertion below fails instead of the loop running on.
        for (int i = 0; i < 4 && !(GameMain.gameState == 4 && Ui.screenState == 0); ++i) {
            press(-7);
            waitFor(() -> GameMain.gameState == 4, 3000);
        }
        assertEquals(0, Ui.screenState);
        // Up moves the selection, wrapping around, until it reaches row 1 (Play), the row every
        // test counts its moves from.
        while (Ui.selectedIndex != 1) {
            press(-1);
        }
    }

    /** The line advance of font slot s, as the menus space their rows. */
    static int line(int s) {
        // Each font slot holds {face, style, size} for Font.getFont. A font 16 pixels high, for
        // example, gives a line advance of 18.
        int[] d = (int[]) GameMain.fonts[s];
        return Font.getFont(d[0], d[1], d[2]).getHeight() + 2;
    }

    /**
     * getInt(null) reads a static field, so this only works for static ints; setAccessible also
     * reaches private ones.
     */
    static int intField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void menusMoveByKeysAndPlayLeadsToModeAndLevelLists() throws Exception {
        home();
        // Moving down from row 1 visits 3 to 7 and then wraps to 1, so rows 0 and 2 are never
        // selected.
        int[] down = {3, 4, 5, 6, 7, 1};
        for (int i = 0; i < down.length; ++i) {
            press(-2);
            assertEquals("hidden Continue and More Games are skipped", down[i], Ui.selectedIndex);
        }
        press(-1);
        assertEquals(7, Ui.selectedIndex);
        press(-2);
        press(-6);
        assertEquals("the left soft key confirms Play", 15, Ui.screenState);
        assertEquals(0, Ui.selectedIndex);
        // Right from campaign 0 skips entry 1 and lands on 2. Left returns to 0.
        press(-4);
        assertEquals("the locked second campaign is skipped", 2, Ui.selectedIndex);
        press(-3);
        assertEquals(0, Ui.selectedIndex);
        press(-5);
        assertEquals("the first campaign's level list", 6, Ui.screenState);
        press(-2);
        assertEquals("one level is open", 0, Ui.selectedIndex);
        press(-7);
        assertEquals(15, Ui.screenState);
        // Entry 2 of the mode list opens the skirmish maps.
        press(-4);
        press(-5);
        assertEquals("the skirmish map list", 9, Ui.screenState);
        press(-7);
        assertEquals(15, Ui.screenState);
        press(-7);
        assertEquals(4, GameMain.gameState);
        assertEquals(0, Ui.screenState);
    }

    @Test
    public void menusMoveByTouch() throws Exception {
        home();
        // A main-menu row is the slot-7 line advance plus 5. If line(7) were 18, a row would be 23
        // and row + row / 2 = 34 would hit the middle of the second visible row.
        int row = line(7) + 5;
        tap(120, GameMain.menuTopY + row + row / 2);
        assertEquals("a tap selects the row", 3, Ui.selectedIndex);
        assertEquals(0, Ui.screenState);
        tap(120, GameMain.menuTopY + row + row / 2);
        assertEquals("a second tap confirms it", 7, Ui.screenState);
        // On the 240x320 screen, (230, 312) is the bottom-right corner and (10, 312) the
        // bottom-left one.
        tap(230, 312);
        assertEquals("the right soft-key corner goes back", 0, Ui.screenState);
        tap(120, GameMain.menuTopY + row / 2);
        assertEquals(15, Ui.screenState);
        // The left half of the mode screen holds the first campaign tile. The tap at x = 168 only
        // selects entry 2 until the left corner confirms it.
        tap(70, 200);
        assertEquals("the first campaign tile", 6, Ui.screenState);
        tap(230, 312);
        tap(168, 200);
        assertEquals(2, Ui.selectedIndex);
        tap(10, 312);
        assertEquals("the left soft-key corner confirms", 9, Ui.screenState);
        tap(230, 312);
        tap(230, 312);
        assertEquals(0, Ui.screenState);
    }

    @Test
    public void extrasListAchievementsAndIntelSkippingLockedEntries() throws Exception {
        home();
        // Intel entries 0 and 3 and achievements 0 and 2 earned.
        GameMain.progressFlags = 1 | 1 << 5 | 1 << 16 | 1 << 18;
        MidletHarness.toAchievements();
        // Down stops at the last row, 11, instead of wrapping, so twelve presses end on 11.
        for (int i = 1; i <= 12; ++i) {
            press(-2);
            assertEquals(Math.min(i, 11), Ui.selectedIndex);
        }
        press(-7);
        waitState(4);
        assertEquals(11, Ui.screenState);
        press(-2);
        press(-5);
        waitState(10);
        assertEquals("intel", 0, GameMenu.state);
        assertEquals(0, Ui.selectedIndex);
        press(-2);
        assertEquals("locked entries 1 and 2 are skipped", 3, Ui.selectedIndex);
        press(-2);
        assertEquals(3, Ui.selectedIndex);
        press(-5);
        assertEquals("the entry's detail", 1, GameMenu.state);
        assertEquals(162, intField(GameMenu.class, "menuY"));
        // Calls the canvas directly so the key stays held across frames, which press would release
        // after two.
        MidletHarness.canvas().keyPressed(-2);
        MidletHarness.frames(6);
        MidletHarness.canvas().keyReleased(-2);
        int scrolled = intField(GameMenu.class, "menuY");
        assertTrue("holding down scrolls the detail", scrolled < 162);
        MidletHarness.canvas().keyPressed(-1);
        // Holding up for much longer than down was held brings menuY back to exactly 162, so the
        // scroll stops at its starting position.
        MidletHarness.frames(30);
        MidletHarness.canvas().keyReleased(-1);
        assertEquals(162, intField(GameMenu.class, "menuY"));
        press(-7);
        assertEquals(0, GameMenu.state);
        home();
    }

    @Test
    public void helpAndAboutEndingWithTheVersion() throws Exception {
        home();
        // Three downs from row 1 pass 3 and 4 and reach Help on 5. Four downs reach About on 6.
        for (int i = 0; i < 3; ++i) {
            press(-2);
        }
        press(-5);
        assertEquals("Help", 17, Ui.screenState);
        assertTrue(MidletHarness.screenTexts().contains("Help"));
        press(-7);
        assertEquals(0, Ui.screenState);
        for (int i = 0; i < 4; ++i) {
            press(-2);
        }
        press(-5);
        assertEquals("About", 14, Ui.screenState);
        List<String> texts = MidletHarness.screenTexts();
        // The version text matches the MIDlet-Version that boot writes into the JAD.
        assertTrue(texts.toString(), texts.contains("About") && texts.contains("Version 1.0.0"));
        home();
    }

    @Test
    public void textsFillTheirBufferAndWrapAtSpacesAndBars() throws Exception {
        Bitmap b = new Bitmap("a long stale text");
        assertSame("filled in place", b, GfxUtil.getText(6, b));
        assertEquals("Back", b.toString());
        // getText overwrites the longer stale text and ends the new one with a zero char at index
        // 4.
        assertEquals("nothing stale past the end", 0, b.charAt(4));
        assertEquals(0, GfxUtil.getText(-1, b).length());

        // The host is paused so the game loop does not paint while this test changes GfxUtil's
        // font. The finally block restarts the game even when an assertion fails.
        MidletHarness.host().pauseApp();
        try {
            GfxUtil.setFont(GameMain.fonts[4]);
            Bitmap t = new Bitmap("one two three|four");
            short[] lines = new short[10];
            // The width limit is exactly that of "one two", so adding " three" overflows and the
            // text breaks at that space.
            int fits = GfxUtil.textWidth(new Bitmap("one two"));
            assertSame(lines, GfxUtil.wrapText(t, lines, fits, (short) '|'));
            // lines[0] is the line count and the entries after it are offsets. The lines start at
            // 0, 8 and 14: "three" follows the space at 7, and "four" follows the bar at 13. The
            // last line ends at 18, the full length.
            assertEquals("one two / three / four", 3, lines[0]);
            assertEquals(0, lines[1]);
            assertEquals(8, lines[2]);
            assertEquals(14, lines[3]);
            assertEquals("the end of the last line", 18, lines[4]);
            // The generous width of 1000 leaves only the bars to break "a||b", giving "a", an
            // empty line and "b".
            GfxUtil.wrapText(new Bitmap("a||b"), lines, 1000, (short) '|');
            assertEquals("'||' leaves an empty line", 3, lines[0]);
        } finally {
            MidletHarness.host().startApp();
        }
    }
}
