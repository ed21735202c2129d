/*
 * Plays skirmishes with the cheat codes enabled, through the keys a player would use, and checks
 * the results. The methods run in name order and each depends on the state left by the one before.
 * The first win makes skirmishesWon 1 and the next makes it 2, so the Flawless reward only appears
 * on that second, loss-free win. The third test ends on the defeat screen, and the last one leaves
 * from there to start a game as faction 1. Between frameTime(1) and frameTime(71) the tests wait
 * on the game's state. The value 71 is the frame length the harness assumes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.building;
import static unnamed.MidletHarness.confirmEnd;
import static unnamed.MidletHarness.press;
import static unnamed.MidletHarness.type;
import static unnamed.MidletHarness.units;
import static unnamed.MidletHarness.waitFor;
import static unnamed.MidletHarness.waitState;
import static unnamed.PowersTest.cursorTo;
import static unnamed.PowersTest.frameTime;
import static unnamed.PowersTest.skirmish;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Skirmishes: the cheat codes, an achievement earned in play and
 * shown after the battle and in Extras, and the opponent that defeats an idle player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpponentTest {

    @BeforeClass
    public static void start() throws Exception {
        // The extra JAD line turns on the cheat codes that type enters below. boot only applies it
        // on the first boot in a JVM.
        MidletHarness.boot("Enable-Cheats: ON\n");
        MidletHarness.toMainMenu();
    }

    /** Whether the achievement row shown in Extras carries the done mark (frame 3 of sheet 42). */
    static boolean shownDone() throws Exception {
        // Places frame 3 of sheet 42 as it is drawn at (28, 90). Then it checks a screenshot for
        // the mark's colour 0xC8A040 at the frame's top-left pixel.
        int[] b = Assets.sprites[42].getFrameBounds(3, 28, 90, 0);
        return PowersTest.shot().has(b[2], b[3], 0xC8A040, b[0], b[1], b[0] + 1, b[1] + 1);
    }

    static void selectRow(int row) throws Exception {
        // Uses down when below the target row and up when above it, until the target row is
        // selected.
        while (Ui.selectedIndex != row) {
            press(Ui.selectedIndex < row ? -2 : -1);
        }
    }

    @Test
    public void a_godModeSparesTheOwnThenALossSpoilsFlawless() throws Exception {
        skirmish();
        // Typing a code toggles its cheat, so the same code typed at 608 turns god mode off again.
        type("1337");
        assertTrue(GameMain.isCheatEnabled(3));
        Building tower = building(1, 5);
        // A fire press with the cursor just left of the enemy's card-5 building sends the selected
        // group toward it. The test then waits until the tower has a live target.
        cursorTo(tower.x - 30, tower.y + 10);
        press(-5);
        frameTime(1);
        assertTrue("group 1 comes under fire", waitFor(() -> World.getEntity(tower.lastTarget) != null, 30000));
        MidletHarness.frames(8);
        frameTime(71);
        // Every own unit is still at maximum health after several frames under fire.
        for (Unit u : units(0)) {
            assertEquals("GOD_MODE: no damage", u.maxHealth, u.health);
        }
        assertEquals(0, World.stats[0][World.STAT_LOST]);
        type("1337");
        assertFalse(GameMain.isCheatEnabled(3));
        frameTime(1);
        assertTrue("without it units fall", waitFor(() -> World.stats[0][World.STAT_LOST] > 0, 30000));
        frameTime(71);
        assertTrue("Survivor counts the loss", GameMenu.unitsLost > 0);
        type("2345");
        assertEquals("INSTANT_WIN", 0, World.winner);
        confirmEnd(4);
        // Losing even one unit is enough to deny Flawless, which is why the unlock mask stays 0.
        assertEquals("Survivor counts each unit lost", World.stats[0][World.STAT_LOST], GameMenu.unitsLost);
        assertEquals("Two Fronts each enemy unit destroyed", World.stats[1][World.STAT_LOST], GameMenu.enemyUnitsDestroyed);
        assertEquals("a won skirmish counts for Hat Trick", 1, GameMenu.skirmishesWon);
        assertEquals("but with a unit lost it is not Flawless", 0, World.unlockedMask());
        press(-7);
        assertTrue(waitFor(() -> GameMain.gameState == 4 && Ui.screenState == 0, 5000));
    }

    @Test
    public void b_aFlawlessWinShowsInTheRewardsAndInExtras() throws Exception {
        skirmish();
        // The code typed in the last battle works again in this one.
        type("2345");
        assertEquals(0, World.winner);
        confirmEnd(4);
        // Achievements start at bit 16 of progressFlags, so Flawless, row 9 of the list, is bit
        // 25.
        assertEquals("Flawless", 1 << 25, World.unlockedMask());
        assertEquals(1 << 25, GameMain.progressFlags & 0xFFFF0000);
        // The count includes the win from the previous test.
        assertEquals(2, GameMenu.skirmishesWon);
        // Fire on the victory screen opens the rewards list, in state 11 on screen 12.
        press(-5);
        assertTrue(waitFor(() -> GameMain.gameState == 11 && Ui.screenState == 12, 5000));
        assertTrue("the rewards list", MidletHarness.screenTexts().contains("Flawless"));
        press(-7);
        assertTrue(waitFor(() -> GameMain.gameState == 4 && Ui.screenState == 0, 5000));
        MidletHarness.toAchievements();
        // Row 0 is selected when the list opens, and that row has not been earned.
        assertFalse("Builder is not done", shownDone());
        selectRow(9);
        assertTrue("Flawless is", shownDone());
        // SHOW ALL ACHIVEMENTS marks every row, and only while it is on.
        type("4321");
        assertTrue(GameMain.isCheatEnabled(5));
        selectRow(0);
        assertTrue(shownDone());
        type("4321");
        selectRow(0);
        assertFalse(shownDone());
        press(-7);
        waitState(4);
        press(-7);
        assertTrue(waitFor(() -> Ui.screenState == 0, 5000));
    }

    @Test
    public void c_afterAnInstantLossTheOpponentDefeatsAnIdlePlayer() throws Exception {
        skirmish();
        type("3456");
        assertEquals("INSTANT_LOOSE", 1, World.winner);
        confirmEnd(5);
        // Defeat: the left key plays the level again; this time the player does nothing.
        press(-6);
        waitState(5);
        assertFalse(World.levelEnded);
        int ownBuildings = World.buildingCount;
        boolean cast = false;
        // A spell cast counts as seen whenever a cooldown that was zero or more rises between two
        // polls 10 ms apart. The loop gives up after 180 seconds.
        int[] last = World.enemyCooldowns.clone();
        frameTime(1);
        long end = System.currentTimeMillis() + 180000;
        while (!World.levelEnded && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            for (int s = 0; s < 6; ++s) {
                int now = World.enemyCooldowns[s];
                cast |= last[s] >= 0 && now > last[s];
                last[s] = now;
            }
        }
        frameTime(71);
        assertTrue("the battle ended", World.levelEnded);
        assertEquals("the opponent won", 1, World.winner);
        assertEquals(0, World.buildingCount);
        // The opponent razed exactly as many own buildings as stood when the replay began, leaving
        // none.
        assertEquals("every own building destroyed", ownBuildings, World.stats[0][World.STAT_RAZED]);
        assertTrue("it built", World.stats[1][World.STAT_BUILT] > 0 && World.buildings[1] > 0);
        assertTrue("it trained units", World.stats[1][World.STAT_UNITS] >= 5);
        assertTrue("it cast a spell", cast);
        confirmEnd(5);
    }

    @Test
    public void d_asFactionOneTheMarkedSpellStrikesBothItsPoints() throws Exception {
        // Leaves the defeat screen from the previous test for the main menu.
        press(-7);
        assertTrue(waitFor(() -> GameMain.gameState == 4 && Ui.screenState == 0, 5000));
        press(-5);
        // Goes right to mode entry 2, the skirmish maps. The presses after it pick the map and the
        // side, and the asserts on faction and enemyFaction check the result.
        while (Ui.selectedIndex != 2) {
            press(-4);
        }
        press(-5);
        press(-5);
        press(-4);
        press(-5);
        press(-3);
        press(-5);
        waitState(5);
        assertTrue(waitFor(() -> GameState.screenMode == 1, 10000));
        assertEquals("faction 1", 1, World.faction);
        assertEquals("against faction 0", 0, World.enemyFaction);
        frameTime(1);
        // Waits until spell 4's cooldown is nearly over, so the spell can be cast right after.
        assertTrue(waitFor(() -> GameState.cooldowns[4] <= 10, 30000));
        frameTime(71);
        Building hq = building(1, 0);
        Building power = building(1, 1);
        PowersTest.chooseCard(2, 4, true);
        cursorTo(hq.x, hq.y);
        press(-5);
        // After the first point the marked spell stays in sub-mode 4, waiting for a second point.
        assertEquals("it waits for its second point", 0, World.markedSpellState);
        assertEquals(4, GameState.subMode);
        int hqHealth = hq.health;
        int powerHealth = power.health;
        // The second point must be open ground: beside the power plant, within the spell's reach.
        cursorTo(power.x, power.y + 14);
        press(-5);
        // The state returns to -1 once the spell has been cast on both points.
        assertEquals(-1, World.markedSpellState);
        assertTrue("both points are struck", hq.health < hqHealth && power.health < powerHealth);
        // After the cast, the cooldown is set high again: above 14 times the spell's stat 0, less
        // 40.
        assertTrue(GameState.cooldowns[4] > 14 * World.spellStat(4, 0) - 40);
    }
}
