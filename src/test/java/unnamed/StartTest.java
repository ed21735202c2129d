/*
 * Boots the MIDlet with empty settings and passes once the game loop moves gameState off 0 within
 * ten seconds.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletStartsAndTheGameLoopAdvances() throws Exception {
        MidletHarness.boot("");
        assertTrue("GameMain.update runs every frame, so the game leaves state 0",
                MidletHarness.waitFor(() -> GameMain.gameState != 0, 10000));
    }
}
