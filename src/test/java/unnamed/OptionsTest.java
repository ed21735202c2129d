/*
 * Checks the options screen by driving the booted game with MidletHarness key presses and reading
 * its static fields and save record 1. All tests share one game started in start() and run in name
 * order, so each begins where the one before ended: a leaves vibration on, b restores language 0,
 * and d reloads the save written after c.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.music;
import static unnamed.MidletHarness.press;
import static unnamed.MidletHarness.waitFor;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The options act at once and are saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    /**
     * Runs once for the class, so every test works on the same game and save record.
     */
    @BeforeClass
    public static void start() throws Exception {
        MidletHarness.boot("");
        MidletHarness.toMainMenu();
    }

    /** Opens Options from the main menu with the cursor on row `row`. */
    static void options(int row) throws Exception {
        // Presses -7 until the main menu (screen state 0) shows, whichever screen the previous
        // test ended on.
        while (Ui.screenState != 0) {
            press(-7);
        }
        // Pressing -2 until index 3 is selected reaches the Options entry wherever the cursor was
        // left.
        while (Ui.selectedIndex != 3) {
            press(-2);
        }
        press(-5);
        assertEquals(7, Ui.screenState);
        // The assertion below shows the list opens on row 0, so row presses of -2 land on the
        // wanted row.
        for (int i = 0; i < row; ++i) {
            press(-2);
        }
        assertEquals(row, Ui.selectedIndex);
    }

    static int savedInt(int offset) {
        byte[] r = GfxUtil.loadRecord(1);
        // Reads a little-endian int from four bytes of record 1; the top byte is left unmasked so
        // its sign carries, e.g. FF FF FF FF gives -1, as the next-mission check expects.
        return r[offset] & 255 | (r[offset + 1] & 255) << 8 | (r[offset + 2] & 255) << 16 | r[offset + 3] << 24;
    }

    @Test
    public void a_soundStartsAndStopsTheMenuMusicAndVibrationToggles() throws Exception {
        assertTrue(waitFor(() -> music() == 28, 3000));
        options(0);
        press(-5);
        assertFalse(GameMain.soundOn);
        assertTrue("sound off stops the music", waitFor(() -> music() == -1, 3000));
        assertTrue(MidletHarness.screenTexts().contains("Sound: Off"));
        press(-5);
        assertTrue("sound on starts it again", waitFor(() -> music() == 28, 3000));
        assertTrue(MidletHarness.screenTexts().contains("Sound: On"));

        press(-2);
        assertTrue(GameMain.vibrationOn);
        press(-5);
        assertFalse("vibration off", GameMain.vibrationOn);
        // Byte 69 of record 1 holds vibration as 0 or 1, written as soon as it is toggled.
        assertEquals("and saved", 0, GfxUtil.loadRecord(1)[69]);
        assertTrue(MidletHarness.screenTexts().contains("Vibration: Off"));
        press(-5);
        assertTrue(GameMain.vibrationOn);
        assertEquals(1, GfxUtil.loadRecord(1)[69]);
    }

    @Test
    public void b_languageChangesEveryText() throws Exception {
        options(2);
        press(-5);
        assertEquals("the language list", 1, Ui.screenState);
        assertEquals(0, Ui.selectedIndex);
        press(-2);
        press(-5);
        assertEquals(1, GfxUtil.getLanguage());
        // The chosen language is saved as an int at offset 72.
        assertEquals("saved", 1, savedInt(72));
        press(-7);
        assertEquals(7, Ui.screenState);
        List<String> texts = MidletHarness.screenTexts();
        assertTrue(texts.toString(), texts.contains("Langue") && !texts.contains("Language"));
        press(-7);
        texts = MidletHarness.screenTexts();
        assertTrue(texts.toString(), texts.contains("Jouer") && texts.contains("Choisir") && !texts.contains("Play"));

        options(2);
        press(-5);
        press(-1);
        press(-5);
        assertEquals(0, GfxUtil.getLanguage());
        press(-7);
        press(-7);
        assertTrue(MidletHarness.screenTexts().contains("Play"));
    }

    @Test
    public void c_resetProgressAsksFirstThenClearsTheSavedProgress() throws Exception {
        // Saves known progress first, so there is something for No to keep and Yes to clear.
        GameMain.firstCampaignReached = 3;
        GameMain.continueLevel = 2;
        GameMain.progressFlags = 0x10005;
        GameMain.writeSave();
        options(3);
        press(-5);
        assertEquals("the question", 20, Ui.screenState);
        assertTrue(MidletHarness.screenTexts().contains("Erase all saved progress?"));
        press(-7);
        assertEquals("No goes back", 7, Ui.screenState);
        assertEquals(3, savedInt(0));
        assertEquals(3, GameMain.firstCampaignReached);

        options(3);
        press(-5);
        assertEquals(20, Ui.screenState);
        press(-6);
        assertEquals(7, Ui.screenState);
        assertEquals(0, GameMain.firstCampaignReached);
        assertEquals(-1, GameMain.continueLevel);
        assertEquals("levels", 0, savedInt(0));
        assertEquals("the next mission", -1, savedInt(12));
        assertEquals("achievements and intel", 0, savedInt(16));
        press(-7);
        assertEquals("Continue is hidden again", 1, Ui.selectedIndex);
    }

    @Test
    public void d_aResetLoadsTheSavedRecordAgain() throws Exception {
        // The in-memory reset clears progress, so 3 can only come back by reading the record on
        // restart; vibration is on because test a saved it so.
        GameMain.firstCampaignReached = 3;
        GameMain.writeSave();
        MidletHarness.host().pauseApp();
        MidletHarness.frames(8);
        GameMain.reset();
        MidletHarness.host().startApp();
        MidletHarness.waitState(2);
        assertEquals("progress", 3, GameMain.firstCampaignReached);
        assertTrue("vibration", GameMain.vibrationOn);
    }
}
