package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.press;
import static unnamed.MidletHarness.waitFor;
import static unnamed.MidletHarness.waitState;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

/**
 * Exit asks, then saves and ends the MIDlet; the next start (a second
 * JVM on the same record-store files) comes back with the settings and skips the language picker.
 */
public class ExitRestartTest {

    /** SDKMIDlet's own mark that its loop has ended and the game is saved. */
    static boolean finished() {
        // finished is a private field of SDKMIDlet, so it is read by reflection.
        try {
            Field f = SDKMIDlet.class.getDeclaredField("finished");
            f.setAccessible(true);
            return f.getBoolean(SDKMIDlet.instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void exitAsksThenSavesAndEndsAndTheNextStartKeepsTheSettings() throws Exception {
        // An empty directory, so this start shows the language picker (13) and the sound question.
        File home = Files.createTempDirectory("rms").toFile();
        MidletHarness.boot("", home);
        waitState(13);
        // Row 1 is French, as the assert on language 1 checks.
        press(-2);
        press(-5);
        waitState(3);
        press(-7);
        assertFalse("No to sound", GameMain.soundOn);
        press(-5);
        waitFor(() -> Ui.screenState == 0, 3000);
        waitState(4);
        assertEquals("French", 1, GfxUtil.getLanguage());
        // Vibration off in Options.
        press(-2);
        press(-5);
        press(-2);
        press(-5);
        assertFalse(GameMain.vibrationOn);
        press(-7);

        // -1 wraps to the last row of the main menu.
        press(-1);
        assertEquals("Exit", 7, Ui.selectedIndex);
        press(-5);
        assertEquals("the question", 13, Ui.screenState);
        press(-7);
        assertEquals("No goes back", 0, Ui.screenState);
        press(-8);
        assertEquals("the back key asks too", 13, Ui.screenState);
        // The save store is deleted first, so the check after exit passes only if exiting writes a
        // new save.
        RecordStore.deleteRecordStore("save1");
        assertTrue(GfxUtil.isRecordEmpty(1));
        GameCanvas c = MidletHarness.canvas();
        // Yes is sent straight to the canvas and held for two frames, so a tick sees it down.
        c.keyPressed(-6);
        MidletHarness.frames(2);
        c.keyReleased(-6);
        assertTrue("Yes ends the MIDlet", waitFor(() -> finished(), 5000));
        assertFalse("after saving", GfxUtil.isRecordEmpty(1));

        String result = MidletHarness.nextStart(ExitRestartTest.class, home, "next start:");
        // 1 2 3 with no 13: the second start goes from splash and loading to the title and skips
        // the picker.
        assertEquals("next start: states 1 2 3, language 1, vibration false", result);
    }

    /** The next start: boots on the same record store and reports what it sees up to the title. */
    public static void main(String[] args) throws Exception {
        MidletHarness.boot("", new File(args[0]));
        StringBuilder states = new StringBuilder();
        int last = -1;
        long end = System.currentTimeMillis() + 30000;
        // The state is sampled every 5 ms and each change is logged, up to the title or 30 s. The
        // state at the end is always appended, so a timeout shows where it stopped.
        while (GameMain.gameState != 3 && System.currentTimeMillis() < end) {
            if (GameMain.gameState != last && GameMain.gameState > 0) {
                last = GameMain.gameState;
                states.append(' ').append(last);
            }
            Thread.sleep(5);
        }
        states.append(' ').append(GameMain.gameState);
        System.out.println("next start: states" + states + ", language " + GfxUtil.getLanguage() + ", vibration "
                + GameMain.vibrationOn);
        System.exit(0);
    }
}
