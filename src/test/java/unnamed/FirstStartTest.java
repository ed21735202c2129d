/*
 * Runs one fresh start to the main menu, then the host's pause and resume, then the per-tick key
 * latching, all on one booted game. The tests run in name order, so c_ runs after b_ even though
 * it is declared first, and each relies on the main menu a_ reaches. c_ pauses the host first, so
 * that the game only sees the ticks the test calls itself, and resumes it in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.press;
import static unnamed.MidletHarness.waitFor;
import static unnamed.MidletHarness.waitState;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.SDKMIDlet;

/** One fresh start to the main menu, the host's pause and resume, and the key latching they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest {

    @Test
    public void a_firstStartRunsSplashPickerLoadingTitleToTheMainMenu() throws Exception {
        MidletHarness.boot("");
        // State 1 is the splash; the time it is first seen starts the splash clock.
        assertTrue(waitFor(() -> GameMain.gameState == 1, 10000));
        assertNotNull("the splash has its image", Assets.splashImage);
        long splash = System.currentTimeMillis();

        waitState(13);
        // State 13 is the language picker, reached more than 2 s after the splash appeared.
        assertTrue("the splash stays about 3 s", System.currentTimeMillis() - splash > 2000);
        assertEquals("both languages of the table are offered", 2, Ui.languageCount);
        assertEquals(0, Ui.selectedIndex);
        // Key -2 moves down one row and wraps after the second language back to row 0.
        press(-2);
        assertEquals(1, Ui.selectedIndex);
        press(-2);
        assertEquals("the list wraps", 0, Ui.selectedIndex);
        press(-5);

        // The loading bar: each step is reached in turn while the runner goes along.
        List<Integer> steps = new ArrayList<Integer>();
        // Records each new value of levelStep while the picker or the loading (states 2 and 13)
        // lasts; the last must be 11, with at least 6 distinct steps seen.
        while (GameMain.gameState == 2 || GameMain.gameState == 13) {
            if (steps.isEmpty() || steps.get(steps.size() - 1) != GameMain.levelStep) {
                steps.add(GameMain.levelStep);
            }
            Thread.sleep(5);
        }
        assertEquals("the title follows the loading", 3, GameMain.gameState);
        assertEquals(11, (int) steps.get(steps.size() - 1));
        assertTrue("the bar fills step by step: " + steps, steps.size() >= 6);
        assertEquals(0, GfxUtil.getLanguage());
        assertEquals("Enable sound?", GfxUtil.getText(20, null).toString());

        // No music plays before the sound question is answered.
        assertEquals(-1, MidletHarness.music());
        press(-6);
        assertTrue("Yes turns the sound on", GameMain.soundOn);
        assertTrue("the menu music starts", waitFor(() -> MidletHarness.music() == 28, 3000));
        assertEquals("the title waits for a key", 3, GameMain.gameState);
        // Ten frames without a key leave the title where it is.
        MidletHarness.frames(10);
        assertEquals(3, GameMain.gameState);
        press(-5);
        assertTrue(waitFor(() -> GameMain.gameState == 4 && Ui.screenState == 0, 3000));
        assertEquals("Play is selected", 1, Ui.selectedIndex);
    }

    @Test
    public void c_aPressAndReleaseBetweenTwoTicksReadsAsPressedThenReleased() throws Exception {
        waitState(4);
        MidletHarness.host().pauseApp();
        MidletHarness.frames(8);
        GameCanvas c = MidletHarness.canvas();
        try {
            c.keyPressed(-2);
            c.keyReleased(-2);
            // A press and release both before one tick still read in that tick as pressed,
            // released and held.
            c.tick();
            assertTrue(GameCanvas.wasPressed(2));
            assertTrue(GameCanvas.isReleased(2));
            assertTrue("it was down during the tick", GameCanvas.isHeld(2));
            c.tick();
            assertFalse("it lasts one tick", GameCanvas.wasPressed(2) || GameCanvas.isReleased(2) || GameCanvas.isHeld(2));
            c.keyPressed(-2);
            c.tick();
            assertTrue(GameCanvas.wasPressed(2) && GameCanvas.isHeld(2));
            c.tick();
            assertTrue(!GameCanvas.wasPressed(2) && GameCanvas.isHeld(2));
            c.keyReleased(-2);
            c.tick();
            assertTrue(GameCanvas.isReleased(2) && !GameCanvas.isHeld(2));
        } finally {
            // Resuming in finally keeps a failed assert from leaving the game paused.
            MidletHarness.host().startApp();
        }
    }

    @Test
    public void b_hostPauseFreezesTheGameAndStartAppContinuesIt() throws Exception {
        waitState(4);
        assertTrue(waitFor(() -> MidletHarness.music() == 28, 3000));
        int row = Ui.selectedIndex;
        MidletHarness.host().pauseApp();
        assertTrue(SDKMIDlet.instance.paused);
        // Pausing stops the music as well as the game.
        assertTrue("the music stops", waitFor(() -> MidletHarness.music() == -1, 3000));
        long before = SDKMIDlet.instance.pausedTotal;
        MidletHarness.frames(4);
        press(-2);
        MidletHarness.frames(10);
        assertEquals("no key acts while paused", row, Ui.selectedIndex);
        assertEquals(0, Ui.screenState);

        MidletHarness.host().startApp();
        assertFalse(SDKMIDlet.instance.paused);
        // pausedTotal grows by the paused time, at least 1000 ms over the frames run above.
        assertTrue("the paused time is taken off the game clock", SDKMIDlet.instance.pausedTotal - before >= 1000);
        MidletHarness.frames(8);
        // The key pressed while paused has no effect after the resume.
        assertEquals("the key pressed while paused is dropped", row, Ui.selectedIndex);
        press(-2);
        assertEquals("the game goes on", 3, Ui.selectedIndex);
        press(-1);
    }
}
