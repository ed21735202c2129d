/*
 * Drives one booted game with cheats enabled through its campaign menus by simulated key codes,
 * checking the briefing scripts, what winning unlocks, both endings, the skirmish maps and that
 * progress survives a restart. The tests run in name order and share the game's static state, so
 * each starts where the previous one stopped: c wins the battle b loaded, d and e build on the
 * reached counters set before them, and f checks the totals that a to e leave. The helpers press a
 * key until a selection or screen state matches, then assert the screen reached. main is the
 * second start, booting on the record-store directory given as args[0] and printing the progress
 * it loaded for f to compare.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.press;
import static unnamed.MidletHarness.type;
import static unnamed.MidletHarness.waitFor;
import static unnamed.MidletHarness.waitState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Briefings, the progress that winning opens (next level,
 * Continue, the second campaign, the endings, skirmish maps) and that a restart keeps it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    /**
     * Record-store directory of the first start, kept so that f_ can boot the second start on the
     * same files.
     */
    static File home;

    @BeforeClass
    public static void start() throws Exception {
        // A new temporary directory each run means no saved progress from earlier runs, so only
        // level 0 is open at first.
        home = Files.createTempDirectory("rms").toFile();
        // The cheat line in the descriptor is what lets end() type its digit codes.
        MidletHarness.boot("Enable-Cheats: ON\n", home);
        MidletHarness.toMainMenu();
    }

    /** The texts of the screen as one line, the wrap's breaks made single spaces. */
    static String screen() throws Exception {
        // Collapsing every whitespace run to one space lets text that wrapped over several lines
        // still match text(id) with contains().
        return String.join(" ", MidletHarness.screenTexts()).replaceAll("\\s+", " ");
    }

    static String text(int id) {
        // Each '|' and each whitespace run become one space, the same form screen() produces, so
        // the two can be compared.
        return GfxUtil.getText(id, null).toString().replace('|', ' ').replaceAll("\\s+", " ");
    }

    /** Back to the main menu from the front end or the result screens. */
    static void home() throws Exception {
        // Bounded to 10 presses so a menu that never reaches gameState 4 with screenState 0 fails
        // the assert below instead of hanging. On the result screens (gameState 7), key -5 is used
        // on screen 18 or while World.unlockedMask() is non-zero, and key -7 everywhere else.
        for (int i = 0; i < 10 && !(GameMain.gameState == 4 && Ui.screenState == 0); ++i) {
            press(GameMain.gameState == 7 && (Ui.screenState == 18 || World.unlockedMask() != 0) ? -5 : -7);
        }
        assertEquals(0, Ui.screenState);
    }

    /** From the main menu to campaign c's level list (0 the first, 1 the second). */
    static void levelList(int c) throws Exception {
        home();
        // Row 1 of the main menu is Play (FirstStartTest asserts it is selected on arrival).
        while (Ui.selectedIndex != 1) {
            press(-2);
        }
        press(-5);
        assertEquals(15, Ui.screenState);
        // At most 3 presses: a locked campaign is skipped by key -4, so a campaign that cannot be
        // reached ends in the failed assert on screen 6 rather than an endless loop.
        for (int i = 0; i < 3 && Ui.selectedIndex != c; ++i) {
            press(-4);
        }
        press(-5);
        assertEquals(6, Ui.screenState);
    }

    /** Level row `row` of the list shown, loaded past its briefing. */
    static void play(int row) throws Exception {
        // The loop has no bound, so row must be a row of the list shown.
        while (Ui.selectedIndex != row) {
            press(-2);
        }
        press(-5);
        assertEquals("a campaign level opens with its briefing", 8, Ui.screenState);
        // Key -6 leaves the briefing from its first page; waitState(5) then waits out the load.
        press(-6);
        waitState(5);
    }

    /**
     * The battle ends with the given cheat (2345 win, 3456 lose), on to the result screens. A
     * code toggles its cheat, so it is typed again to leave the cheat off.
     */
    static void end(String cheat) throws Exception {
        // Ten frames run first so that the battle is under way when the code is typed.
        MidletHarness.frames(10);
        type(cheat);
        // The first typing switches the cheat on and it ends the level at once.
        assertTrue(World.levelEnded);
        // The second typing switches it off again, so later battles are not ended by it.
        type(cheat);
        // Waits up to 10 s for endDelay to run down to 0; only then does key -6 lead on to the
        // result screens (gameState 7).
        assertTrue(waitFor(() -> World.levelEnded && World.endDelay == 0, 10000));
        press(-6);
        waitState(7);
    }

    @Test
    public void a_everyCampaignLevelHasABriefingAndItsScriptsNameRealTexts() throws Exception {
        // Entries 32 and 33 are read as the English and French banks, indexed by text id.
        List<String> en = MidletHarness.dataLines(32);
        List<String> fr = MidletHarness.dataLines(33);
        assertEquals("the banks stay in step", en.size(), fr.size());
        // Levels 0 to 14 are the two campaigns (d_ plays level 7 as the last of the first and
        // level 14 as the last of the second); 15 to 20 have no script.
        for (int level = 0; level <= 20; ++level) {
            int[][] pages = TextLines.read(300 + level, false);
            int[][] battle = TextLines.read(300 + level, true);
            if (level >= 15) {
                assertNull("skirmish and versus maps have no script", pages);
                continue;
            }
            assertTrue("level " + level + " has 1 to 8 pages", pages.length >= 1 && pages.length <= 8);
            List<int[]> texts = new ArrayList<int[]>();
            for (int[] p : pages) {
                // Page layout as the test reads it: slots 1 to 4 hold text ids, slot 2 the caption
                // and slot 5 the portrait; a negative caption needs no portrait.
                texts.add(new int[] {p[1], p[2], p[3], p[4]});
                assertTrue("a caption needs its portrait", p[2] < 0 || p[5] >= 0);
            }
            for (int[] c : battle) {
                // For each command opcode c[0], the slots of c that hold text ids: opcode 2 reads
                // c[1] and c[2], opcode 11 reads c[2], c[3] and c[4], opcode 13 none.
                int[][] args = {{}, {}, {1, 2}, {1}, {}, {3}, {3}, {2, 3}, {2}, {3, 4}, {2}, {2, 3, 4}, {2, 3}, {}};
                int[] ids = new int[args[c[0]].length];
                for (int k = 0; k < ids.length; ++k) {
                    ids[k] = c[args[c[0]][k]];
                }
                texts.add(ids);
            }
            for (int[] ids : texts) {
                for (int id : ids) {
                    // Negative ids stand for no text and are skipped.
                    if (id >= 0) {
                        String m = "level " + level + " text " + id;
                        // An id must hold real text in both banks: neither empty nor "...".
                        assertTrue(m, !en.get(id).isEmpty() && !en.get(id).equals("..."));
                        assertTrue(m, !fr.get(id).isEmpty() && !fr.get(id).equals("..."));
                    }
                }
            }
        }
        // Bit mask of every opcode levels 0 and 8 use, e.g. opcode 5 sets bit 32; each opcode from
        // ARROWS to CARRY must appear at least once.
        int tutorials = 0;
        for (int level : new int[] {0, 8}) {
            for (int[] c : TextLines.read(300 + level, true)) {
                tutorials |= 1 << c[0];
            }
        }
        for (int op = TextLines.ARROWS; op <= TextLines.CARRY; ++op) {
            assertTrue("the tutorials use " + TextLines.WORDS[op], (tutorials & 1 << op) != 0);
        }
    }

    @Test
    public void b_aLevelShowsItsBriefingPagesThenLoads() throws Exception {
        levelList(0);
        // Key -1 from the first row wraps to the last open row, so selectedIndex is the count of
        // open levels minus one.
        press(-1);
        assertEquals("one level open", 0, Ui.selectedIndex);
        // Level 0's script entry is 300, the same entry a_ reads.
        assertEquals("level 0 names its script", 300, World.getLevelData(0, 10));
        press(-5);
        assertEquals(8, Ui.screenState);
        String page = screen();
        assertTrue(page, page.contains("Landfall") && page.contains("Col. Hayes") && page.contains(text(141)));
        press(-5);
        assertTrue("next", screen().contains(text(142)));
        // Key -7 pages back, and from the first page it returns to the list.
        press(-7);
        assertTrue("back", screen().contains(text(141)));
        press(-7);
        assertEquals("back from the first page: the level list", 6, Ui.screenState);
        // The first press opens the briefing again, the next two go through the pages, and -5 on
        // the last page starts the load.
        press(-5);
        press(-5);
        press(-5);
        waitState(5);
        // The battle of level 0 is left running for c_ to win.
        assertEquals(0, World.currentLevel);
    }

    @Test
    public void c_winningOpensTheNextLevelInTheListAndInContinue() throws Exception {
        end("2345");
        assertEquals("level 1 is open", 1, GameMain.firstCampaignReached);
        assertEquals("and Continue offers it", 1, GameMain.continueLevel);
        // Bit n of progressFlags is the reward of level n; f_ checks the bits set by the whole
        // run.
        assertTrue("the reward of level 0", (GameMain.progressFlags & 1) != 0);
        home();
        // Text 351 is the Continue row, present once a level is open beyond level 0.
        assertTrue("Continue shows", screen().contains(text(351)));
        // Continue is row 0; choosing it opens level 1's briefing directly, without the level
        // list.
        while (Ui.selectedIndex != 0) {
            press(-1);
        }
        press(-5);
        assertEquals(1, World.currentLevel);
        assertTrue("level 1's briefing", screen().contains(text(143)));
        press(-7);
        levelList(0);
        press(-1);
        assertEquals("two levels in the list", 1, Ui.selectedIndex);
    }

    @Test
    public void d_theLastLevelOfEachCampaignEndsWithItsText() throws Exception {
        // Setting the counter directly opens all eight first-campaign rows without playing them,
        // so row 7 is level 7.
        GameMain.firstCampaignReached = 7;
        levelList(0);
        play(7);
        end("2345");
        assertEquals("the ending of the first campaign", 18, Ui.screenState);
        // Forty frames give the ending text time to appear; only its first 30 characters are
        // compared.
        MidletHarness.frames(40);
        assertTrue(screen().contains(text(121).substring(0, 30)));
        // The counter holds a level number: 8 is the first level of the second campaign, row 0 of
        // its list.
        assertEquals("winning level 7 opens the second campaign", 8, GameMain.secondCampaignReached);
        levelList(1);
        press(-1);
        assertEquals("its first level", 0, Ui.selectedIndex);

        // 14 opens levels 8 to 14, so row 6 is level 14.
        GameMain.secondCampaignReached = 14;
        levelList(1);
        play(6);
        assertEquals(14, World.currentLevel);
        assertEquals("the second campaign's side", 1, World.faction);
        end("2345");
        assertEquals(18, Ui.screenState);
        MidletHarness.frames(40);
        assertTrue(screen().contains(text(122).substring(0, 30)));
        home();
        // After the last level continueLevel is -1, which f_ expects to be saved.
        assertEquals("nothing comes after the end", -1, GameMain.continueLevel);
    }

    /** A skirmish on map row `row` with the side choices a and b (2 random). */
    static void skirmish(int row, int a, int b) throws Exception {
        // Play, then index 2 of the next screen (the skirmish entry), then map row row on screen
        // 9, then one choice per side; side index 2 is random.
        home();
        while (Ui.selectedIndex != 1) {
            press(-2);
        }
        press(-5);
        for (int i = 0; i < 3 && Ui.selectedIndex != 2; ++i) {
            press(-4);
        }
        press(-5);
        assertEquals(9, Ui.screenState);
        // Unbounded, so row must be an open map.
        while (Ui.selectedIndex != row) {
            press(-2);
        }
        press(-5);
        for (int side : new int[] {a, b}) {
            while (Ui.selectedIndex != side) {
                press(-4);
            }
            press(-5);
        }
        waitState(5);
        // Skirmish map row r is level 15 + r; its map's width must match the data of that map
        // entry.
        assertEquals(15 + row, World.currentLevel);
        int map = World.getLevelData(15 + row, 0);
        assertEquals("map " + map, LevelTest.cellLines(map).get(0).length(), Level.cols);
        int player = World.faction;
        // A random choice for the player gives side 0 or 1; a random enemy takes the other side, 1
        // - player.
        assertTrue("side " + a, a == 2 ? player == 0 || player == 1 : player == a);
        assertEquals(player, World.playerSide);
        assertEquals("enemy side " + b, b == 2 ? 1 - player : b, World.opponentSide);
    }

    @Test
    public void e_aSkirmishOnEachOpenMapWithEachSideChoicePlaysToAResult() throws Exception {
        // skirmishReached holds a level number: 15 means only map row 0 is open.
        assertEquals("one map open", 15, GameMain.skirmishReached);
        // The pairs cover fixed against fixed, fixed against random, random against fixed and
        // random against both.
        int[][] sides = {{0, 1}, {1, 2}, {2, 0}, {2, 2}};
        for (int row = 0; row < 4; ++row) {
            skirmish(row, sides[row][0], sides[row][1]);
            // Row 2 is lost first: rows 0 and 1 already won leave skirmishReached at 17, and the
            // loss must not raise it. Key -5 on the Defeat screen replays level 17, which the win
            // below then ends.
            if (row == 2) {
                end("3456");
                assertEquals("Defeat", 5, Ui.screenState);
                assertEquals("a loss opens nothing", 17, GameMain.skirmishReached);
                press(-5);
                waitState(5);
                assertEquals("the left key retries the map", 17, World.currentLevel);
            }
            end("2345");
            assertEquals("Victory", 4, Ui.screenState);
            // Winning row r opens level 16 + r, capped at 18, the last map: row 3 gives min(18,
            // 19) = 18.
            assertEquals("the next map opens", Math.min(18, 16 + row), GameMain.skirmishReached);
        }
        // Skirmishes must leave the counters exactly as d_ set them.
        assertEquals("skirmishes leave the campaigns alone", 7, GameMain.firstCampaignReached);
        assertEquals(14, GameMain.secondCampaignReached);
    }

    @Test
    public void f_progressSurvivesARestart() throws Exception {
        home();
        // The same fields in the same format as main prints, so the two lines can be compared as
        // strings.
        String expected = "progress " + GameMain.firstCampaignReached + " " + GameMain.secondCampaignReached + " " + GameMain.skirmishReached + " "
                + GameMain.continueLevel + " " + GameMain.progressFlags;
        // Only the prefix is fixed; the flags may hold bits beyond the ones checked next.
        assertTrue(expected, expected.startsWith("progress 7 14 18 -1 "));
        // Masking to bits 0 to 14 keeps to campaign levels: 1 | 1 << 7 | 1 << 14 is 16513.
        assertEquals("the rewards of levels 0, 7 and 14", 1 | 1 << 7 | 1 << 14, GameMain.progressFlags & 0x7FFF);
        String result = MidletHarness.nextStart(CampaignTest.class, home, "progress ");
        assertEquals(expected, result);
        // The save record 1 holds data after the second start has loaded it.
        assertFalse(GfxUtil.isRecordEmpty(1));
    }

    /** The next start on the same record store: reports the progress it loaded. */
    public static void main(String[] args) throws Exception {
        MidletHarness.boot("", new File(args[0]));
        // Waits up to 30 s for gameState 3 or later (the title, per FirstStartTest), by which
        // point the saved progress has been read.
        MidletHarness.waitFor(() -> GameMain.gameState >= 3, 30000);
        System.out.println("progress " + GameMain.firstCampaignReached + " " + GameMain.secondCampaignReached + " " + GameMain.skirmishReached + " "
                + GameMain.continueLevel + " " + GameMain.progressFlags);
        // System.exit ends this process without waiting for any other thread still running.
        System.exit(0);
    }
}
