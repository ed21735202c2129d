/*
 * Boots a game with cheats enabled and checks the digit cheat codes: a code toggles its cheat and
 * shows its name for a moment, and 1234 opens every campaign level and skirmish map. The second
 * test wins a battle with 2345 and expects the rewards list. Tests run in name order and share
 * static state, so b_ starts wherever a_ left the menus.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.press;
import static unnamed.MidletHarness.type;
import static unnamed.MidletHarness.waitFor;
import static unnamed.MidletHarness.waitState;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * With Enable-Cheats ON, digit codes toggle cheats; 1234 opens every level. And
 * the rewards list, which a won level (INSTANT_WIN, 2345) opens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest {

    @BeforeClass
    public static void start() throws Exception {
        MidletHarness.boot("Enable-Cheats: ON\n");
        MidletHarness.toMainMenu();
    }

    @Test
    public void a_codesToggleTheirCheatsAnd1234OpensEveryLevel() throws Exception {
        // 1337 toggles cheat 3; its name leaves the screen within 25 frames.
        type("1337");
        assertTrue("GOD_MODE on", GameMain.isCheatEnabled(3));
        assertTrue("the cheat list shows", MidletHarness.screenTexts().contains("GOD_MODE"));
        MidletHarness.frames(25);
        assertFalse("for a moment", MidletHarness.screenTexts().contains("GOD_MODE"));
        type("1337");
        assertFalse("typed again, it is off", GameMain.isCheatEnabled(3));

        press(-5);
        assertEquals(15, Ui.screenState);
        press(-4);
        // From campaign 0, key -4 skips the locked second campaign straight to index 2; key -3
        // then returns to index 0.
        assertEquals("the second campaign is locked", 2, Ui.selectedIndex);
        press(-3);
        press(-5);
        assertEquals(6, Ui.screenState);
        press(-1);
        assertEquals("one level open", 0, Ui.selectedIndex);

        // Typed on the level list, the code opens levels in place while the selection stays on row
        // 0; key -1 then wraps to the new last row.
        type("1234");
        assertTrue(GameMain.isCheatEnabled(0));
        assertEquals(0, Ui.selectedIndex);
        press(-1);
        assertEquals("all eight levels of the first campaign", 7, Ui.selectedIndex);
        press(-7);
        press(-4);
        assertEquals("the second campaign is open", 1, Ui.selectedIndex);
        press(-5);
        press(-1);
        assertEquals("all seven levels of the second campaign", 6, Ui.selectedIndex);
        press(-7);
        press(-3);
        assertEquals("skirmish", 2, Ui.selectedIndex);
        press(-5);
        assertEquals(9, Ui.screenState);
        press(-1);
        assertEquals("all four skirmish maps", 3, Ui.selectedIndex);
        type("1234");
        assertFalse(GameMain.isCheatEnabled(0));
    }

    @Test
    public void b_aWonLevelOpensTheRewardsList() throws Exception {
        // Backs out with key -7 to the main menu, then takes the Play and first-campaign rows into
        // the level list.
        while (Ui.screenState != 0) {
            press(-7);
        }
        press(-5);
        press(-5);
        assertEquals(6, Ui.screenState);
        press(-5);
        press(-6);
        waitState(5);
        MidletHarness.frames(10);
        type("2345");
        assertTrue("INSTANT_WIN ends the battle", World.levelEnded);
        // After confirmEnd(4), key -5 leads to the rewards list (gameState 11, screen 12), whose
        // title counts one reward.
        MidletHarness.confirmEnd(4);
        press(-5);
        assertTrue(waitFor(() -> GameMain.gameState == 11 && Ui.screenState == 12, 5000));
        assertTrue("the first level's reward", MidletHarness.screenTexts().contains("Rewards (1)"));
        press(-7);
        assertEquals(4, GameMain.gameState);
        assertEquals(0, Ui.screenState);
    }
}
