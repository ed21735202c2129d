package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.press;
import static unnamed.MidletHarness.waitFor;
import static unnamed.MidletHarness.waitState;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first level's tutorial shows its hints one after another, each once the
 * step before it is done, and the tips option turns them off. Each step is done the shortest way
 * (a unit put on the spot, a building placed by the World); the crate (tag 1) and the turret
 * (tag 2) of the carry and spawn steps come from the level's entity list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    @BeforeClass
    public static void start() throws Exception {
        MidletHarness.boot("");
        MidletHarness.toMainMenu();
    }

    /** A private static field of PagedTextScreen. */
    static Object popup(String name) {
        try {
            // Reads a static field, so null is passed as the instance.
            Field f = PagedTextScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the message popup showing text id. */
    static void opened(int id) throws Exception {
        // Compares the popup's title with the text of id, so a different popup being open does not
        // count.
        String text = GfxUtil.getText(id, null).toString();
        assertTrue("message " + id + " opens", waitFor(() -> GameState.screenMode == 4 && text.equals(popup("titleText").toString()), 20000));
    }

    /** Waits for message id and closes it with fire once it takes keys. */
    static void message(int id) throws Exception {
        opened(id);
        // Fire is pressed only once idleTicks reaches 0, so the key is not lost while the popup
        // ignores keys.
        assertTrue(waitFor(() -> (Integer) popup("idleTicks") <= 0, 10000));
        press(-5);
    }

    /** A live tutorial task: its slot and owner. */
    static final class Task {
        final int[] slot;
        final int owner;

        Task(int[] slot) {
            this.slot = slot;
            // The owner is read once. A later task in the same slot has another owner, and ended()
            // counts that as done.
            owner = slot[2];
        }

        /** Its slot is free or holds a later step's task. */
        boolean ended() {
            return slot[0] == 0 || slot[2] != owner;
        }
    }

    /** The one live tutorial task; it must be of the given type. */
    static Task task(int type) throws Exception {
        assertTrue("a task of type " + type, waitFor(() -> live() != null, 5000));
        int[] t = live();
        assertEquals("task type", type, t[1]);
        return new Task(t);
    }

    static int[] live() {
        int[] found = null;
        // There are eight scheduler slots, and [0] == 1 marks a live one. More than one live slot
        // fails.
        for (int i = 0; i < 8; ++i) {
            if (TaskScheduler.slots[i][0] == 1) {
                assertTrue("one task at a time", found == null);
                found = TaskScheduler.slots[i];
            }
        }
        return found;
    }

    static Unit playerUnit(int card) {
        for (Unit u : MidletHarness.units(0)) {
            if (card < 0 || u.unitType == card) {
                return u;
            }
        }
        return null;
    }

    /** Does `step` every 20 ms until the live task has ended. */
    static void until(Task task, Runnable step) throws Exception {
        // The step is repeated at each poll rather than done once, so it holds until the game
        // notices it.
        assertTrue("the step is done", waitFor(() -> {
            step.run();
            return task.ended();
        }, 15000));
    }

    /** From the main menu into level 0 (a briefing, when the level has one, is skipped). */
    static void playFirstLevel() throws Exception {
        press(-5);
        press(-5);
        assertEquals(6, Ui.screenState);
        press(-5);
        // A briefing (screen 8) may come first; -6 skips it.
        if (GameMain.gameState == 4 && Ui.screenState == 8) {
            press(-6);
        }
        waitState(5);
    }

    @Test
    public void a_hintsFollowOneAnotherAsEachStepIsDone() throws Exception {
        assertTrue("tips are on", GameMain.tipsOn);
        playFirstLevel();
        opened(201);
        assertEquals("the radar shows static while a message with a portrait is open", 2, GameState.phase);
        message(201);
        opened(171);
        assertEquals("no task starts while a message is open", null, live());
        message(171);
        Task t = task(0);
        MidletHarness.canvas().keyPressed(-4);
        assertTrue("holding an arrow ends the arrows step", waitFor(() -> t.ended(), 10000));
        MidletHarness.canvas().keyReleased(-4);

        message(172);
        Task pickup = task(1);
        Unit u = playerUnit(-1);
        until(pickup, () -> {
            // Stands the unit 8 px below the task's point (slot[3], slot[4]).
            u.x = pickup.slot[3];
            u.y = pickup.slot[4] + 8;
        });

        message(173);
        Task wait = task(4);
        press(-6);
        assertEquals("the left soft key picks group 2", 2, World.selectedGroup);
        assertTrue(waitFor(() -> wait.ended(), 3000));

        message(174);
        Task carry = task(8);
        Entity crate = World.findEntity(-1, 1);
        assertNotNull("the level has the crate", crate);
        until(carry, () -> {
            u.x = crate.x + 4;
            u.y = crate.y;
        });
        message(175);

        message(176);
        Task guard = task(3);
        // World places it directly, with no card and no cost.
        assertNotNull(World.placeBuilding(2, 240, 240, 0, World.faction));
        assertTrue("an Oil Derrick ends the build step", waitFor(() -> guard.ended(), 3000));

        message(178);
        Task train = task(5);
        assertEquals("the Rifleman card", 0, train.slot[6]);
        assertNotNull(World.spawnUnit(0, 0, 1, 150, 250));
        assertTrue(waitFor(() -> train.ended(), 3000));

        message(180);
        Task order = task(6);
        Unit rifleman = playerUnit(0);
        until(order, () -> rifleman.assign(2, -1, 150, 120));

        message(181);
        Task power = task(7);
        assertEquals("the Repair Field", 2, power.slot[6]);
        // A zero cooldown lets the tap start aiming at once.
        GameState.cooldowns[2] = 0;
        MidletHarness.tap(163, 50);
        message(182);
        assertTrue("aiming the power ends the step", power.ended());

        message(183);
        Task target = task(2);
        Entity turret = World.findEntity(-1, 2);
        assertNotNull("the level has the turret", turret);
        World.removeEntity(turret);
        assertTrue(waitFor(() -> target.ended(), 3000));
        message(184);
        // 20 frames give any further task time to start before the check that none does.
        MidletHarness.frames(20);
        assertEquals("the tutorial has ended", null, live());
        assertFalse(GameState.screenMode == 4);
    }

    @Test
    public void b_withTipsOffOnlyTheStoryMessageShowsAndARestartRunsTheScriptAgain() throws Exception {
        // The pause menu; tips off (the options list has no row for them), then Restart.
        press(-7);
        // Starts from the battle where test a ended.
        waitState(6);
        GameMain.tipsOn = false;
        // At most 8 presses down to Restart at row 4.
        for (int i = 0; i < 8 && Ui.selectedIndex != 4; ++i) {
            press(-2);
        }
        press(-5);
        assertEquals("the restart question", 21, Ui.screenState);
        press(-6);
        waitState(5);
        message(201);
        MidletHarness.frames(40);
        assertEquals("no tutorial task", null, live());
        assertFalse("and no tip", GameState.screenMode == 4);
        // nextCommand equal to the script length means every script line has run.
        assertEquals("the script has run to its end", TextLines.battle.length, TextLines.nextCommand);
    }
}
