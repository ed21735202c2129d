package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.building;
import static unnamed.MidletHarness.canvas;
import static unnamed.MidletHarness.frames;
import static unnamed.MidletHarness.press;
import static unnamed.MidletHarness.tap;
import static unnamed.MidletHarness.type;
import static unnamed.MidletHarness.units;
import static unnamed.MidletHarness.waitFor;
import static unnamed.MidletHarness.waitState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.SDKMIDlet;

/**
 * One skirmish of faction 0 against faction 1: the map is dark
 * beyond what the player's own see, the radar shows dots while powered, and each spell of the
 * spell tab, aimed with the cursor, hurts what is in its area and then waits its time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PowersTest {
    /**
     * Any fill of this colour on screen means some enemy is drawn.
     */
    static final int ENEMY_BLUE = 0x2850D8;

    @BeforeClass
    public static void start() throws Exception {
        // Cheats must be on in the properties; otherwise the typed codes here and in test e do
        // nothing.
        MidletHarness.boot("Enable-Cheats: ON\n");
        MidletHarness.toMainMenu();
        skirmish();
        // GOD_MODE: the opponent's attack cannot end the battle while the test looks around.
        type("1337");
    }

    // ---- how a person plays ----

    /** Main menu: Play, Skirmish, the first map, faction 0 against faction 1; waits for the battle. */
    static void skirmish() throws Exception {
        // Fire opens Play, -4 moves right to Skirmish at index 2, and four more fires accept the
        // map and both factions.
        press(-5);
        while (Ui.selectedIndex != 2) {
            press(-4);
        }
        for (int i = 0; i < 4; ++i) {
            press(-5);
        }
        waitState(5);
        assertTrue(waitFor(() -> GameState.screenMode == 1, 10000));
        assertEquals(15, World.currentLevel);
    }

    /** The game's frame time: 1 ms runs the battle fast while the test only waits. */
    static void frameTime(long ms) throws Exception {
        // frameInterval is a private static field of the SDK MIDlet, so the change applies to
        // every later frame. Callers put it back to 71 afterwards.
        Field f = SDKMIDlet.class.getDeclaredField("frameInterval");
        f.setAccessible(true);
        f.setLong(null, ms);
    }

    /** Holds the arrows until the cursor is within 4 px of the world point (x, y). */
    static void cursorTo(int x, int y) throws Exception {
        // Each round presses, waits and releases, for up to 8 rounds. A round may overshoot, and
        // the next round corrects it.
        for (int round = 0; round < 8; ++round) {
            int dx = x - UnitAi.centerX;
            int dy = y - UnitAi.centerY;
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) {
                return;
            }
            // -4 moves right, -3 left, -2 down and -1 up. An axis already within 4 px gets no key.
            int kx = Math.abs(dx) <= 4 ? 0 : dx > 0 ? -4 : -3;
            int ky = Math.abs(dy) <= 4 ? 0 : dy > 0 ? -2 : -1;
            int sx = UnitAi.centerX;
            int sy = UnitAi.centerY;
            if (kx != 0) {
                canvas().keyPressed(kx);
            }
            if (ky != 0) {
                canvas().keyPressed(ky);
            }
            long end = System.currentTimeMillis() + 8000;
            // A key is released once the cursor has moved and is no more than 6 px short of the
            // target; past the target the product goes negative. For example, with target x 120
            // and start 100, x 115 gives 5, which releases. Each round gives up after 8 s.
            while ((kx | ky) != 0 && System.currentTimeMillis() < end) {
                Thread.sleep(3);
                if (kx != 0 && UnitAi.centerX != sx && (x - UnitAi.centerX) * Integer.signum(dx) <= 6) {
                    canvas().keyReleased(kx);
                    kx = 0;
                }
                if (ky != 0 && UnitAi.centerY != sy && (y - UnitAi.centerY) * Integer.signum(dy) <= 6) {
                    canvas().keyReleased(ky);
                    ky = 0;
                }
            }
            // All four arrows are released, so no key stays held after a timeout.
            canvas().keyReleased(-3);
            canvas().keyReleased(-4);
            canvas().keyReleased(-1);
            canvas().keyReleased(-2);
            frames(3);
        }
        throw new AssertionError("cursor at " + UnitAi.centerX + "," + UnitAi.centerY + ", wanted " + x + "," + y);
    }

    /** The card button, the tab and the card with the keys, then fire (a spell once it is ready). */
    static void chooseCard(int tab, int card, boolean ready) throws Exception {
        // Taps the card button only when the card screen is not open yet.
        if (GameState.screenMode != 2) {
            tap(120, 300);
        }
        assertEquals("the card screen", 2, GameState.screenMode);
        while (GameState.selectedSlot != tab) {
            press(-4);
        }
        // Compares modulo 50, so a stored 57 matches card 7. A negative cursor means the tab has
        // nothing selected yet.
        while (GameState.slotCursor[tab] < 0 || GameState.slotCards[tab][GameState.slotCursor[tab]] % 50 != card) {
            press(-2);
        }
        if (ready) {
            // Waits for the cooldown so that fire starts aiming.
            assertTrue(waitFor(() -> GameState.cooldowns[card] == 0, 3000));
        }
        press(-5);
    }

    /** A place near the player's base where the building card may stand, with room around it. */
    static int[] spot(int card) {
        // Scans upward from y 234 and rightward from x 24 in 6 px steps. A point counts only if it
        // and the points 6 px either side of it on each axis can all take the building.
        for (int y = 234; y > 120; y -= 6) {
            for (int x = 24; x < 300; x += 6) {
                boolean ok = true;
                for (int d = -6; d <= 6 && ok; d += 6) {
                    ok = World.canPlace(card, x + d, y, 0) && World.canPlace(card, x, y + d, 0);
                }
                if (ok) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no room for card " + card);
    }

    /** Places a building card from the build tab with the cursor, once the money is there. */
    static void build(int card) throws Exception {
        int n = World.countOwned(6, card, 0);
        // Runs 1 ms frames so the money comes in fast. The timeout is not checked here; the count
        // assert below fails instead.
        frameTime(1);
        waitFor(() -> World.money >= World.buildingStat(0, card, 15), 60000);
        frameTime(71);
        int money = World.money;
        chooseCard(0, card, false);
        assertEquals("placing", 2, GameState.subMode);
        int[] p = spot(card);
        cursorTo(p[0], p[1]);
        press(-5);
        assertEquals(n + 1, World.countOwned(6, card, 0));
        // The 60 tolerance allows for income that arrives between reading the money and placing.
        assertEquals(money - World.buildingStat(0, card, 15), World.money, 60);
    }

    /** Health of every live unit and building by slot (0 for empty slots). */
    static int[] healths() {
        int[] h = new int[160];
        for (int slot = 0; slot < 160; ++slot) {
            Entity e = World.entityAt(slot);
            h[slot] = e == null ? 0 : e.health;
        }
        return h;
    }

    static int owner(int slot) {
        return World.entities[slot].owner;
    }

    // ---- what a person sees ----

    /** The rectangles a frame fills. */
    static final class Shot extends MidletHarness.Recorder {
        /** A w by h rectangle of colour inside the box (x0, y0)-(x1, y1). */
        boolean has(int w, int h, int c, int x0, int y0, int x1, int y1) {
            for (int[] f : fills) {
                // f is {colour, x, y, w, h}. A w below 0 matches any size.
                if ((w < 0 || f[3] == w && f[4] == h) && f[0] == c && f[1] >= x0 && f[2] >= y0 && f[1] < x1 && f[2] < y1) {
                    return true;
                }
            }
            return false;
        }

        /** A 6-px-high black band (the dark) over screen point (x, y). */
        boolean dark(int x, int y) {
            for (int[] f : fills) {
                if (f[0] == 0 && f[4] == 6 && x >= f[1] && x < f[1] + f[3] && y >= f[2] && y < f[2] + 6) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One frame as the screen shows it. In a battle it is painted while the game sleeps out a
     * long frame; elsewhere while the host has the game paused.
     */
    static Shot shot() throws Exception {
        boolean battle = GameMain.gameState == 5;
        if (battle) {
            // With a 1500 ms frame, the test paints while the game thread sleeps. Waiting two
            // frames and then 150 ms puts the paint inside that sleep.
            frameTime(1500);
            int f0 = GameMain.frameCount;
            waitFor(() -> GameMain.frameCount - f0 >= 2, 6000);
            Thread.sleep(150);
        } else {
            MidletHarness.host().pauseApp();
            frames(8);
        }
        Shot s = new Shot();
        Graphics g = new Graphics();
        g.attach(s);
        try {
            // The finally restores the frame time or resumes the host even if paint throws, so
            // later tests are not left slowed or paused.
            GameMain.paint(g);
        } finally {
            if (battle) {
                frameTime(71);
            } else {
                MidletHarness.host().startApp();
            }
        }
        frames(battle ? 20 : 8);
        return s;
    }

    // ---- the jobs ----

    @Test
    public void a_theMapIsDarkBeyondWhatThePlayersOwnSee() throws Exception {
        Building hq = building(1, 0);
        Building own = building(0, 0);
        assertTrue("the enemy base is dark", World.isDark(hq.x, hq.y));
        assertFalse(World.isDark(own.x, own.y));
        Shot s = shot();
        // Adds 28 to turn world y into screen y; the 28 to 320 box below assumes the same.
        assertTrue("black over it", s.dark(hq.x - Camera.posX, hq.y - Camera.posY + 28));
        assertFalse("and none of the enemy is drawn", s.has(-1, 0, ENEMY_BLUE, 0, 28, 240, 320));
        // Group 1 sent north uncovers what it comes to see, and only that.
        assertTrue(World.isDark(120, 80));
        // Fire sends group 1 to (120, 130). Its sight must reach (120, 80) but not (320, 10).
        cursorTo(120, 130);
        press(-5);
        assertTrue("seen as the units arrive", waitFor(() -> !World.isDark(120, 80), 20000));
        assertTrue("the far corner stays dark", World.isDark(320, 10));
        assertTrue(World.isDark(hq.x, hq.y));
    }

    @Test
    public void b_theRadarShowsOwnAndEnemyDotsWhilePowered() throws Exception {
        // Needs supply above demand and exactly one card 8 building.
        assertTrue("powered radar building", World.powerSupply > World.powerDemand && World.countOwned(6, 8, 0) == 1);
        assertTrue(waitFor(() -> GameState.phase == 1, 5000));
        Shot s = shot();
        // The radar box covers x 3 to 82 and y 4 to 60. Buildings are 3x3 dots and units are 2x2;
        // own units may be red or white.
        assertTrue("own building", s.has(3, 3, 0xFF0000, 3, 4, 82, 60));
        assertTrue("enemy building", s.has(3, 3, 0x0000FF, 3, 4, 82, 60));
        assertTrue("enemy unit", s.has(2, 2, 0x0000FF, 3, 4, 82, 60));
        assertTrue("own unit", s.has(2, 2, 0xFF0000, 3, 4, 82, 60) || s.has(2, 2, 0xFFFFFF, 3, 4, 82, 60));
    }

    @Test
    public void c_withoutPowerTheRadarGoesDarkAndSpellTimersWait() throws Exception {
        Building power = building(0, 1);
        // Card 12 is the sell tool. Selling the card 1 building drops supply below demand.
        chooseCard(0, 12, false);
        assertEquals("the sell card", 5, GameState.subMode);
        cursorTo(power.x, power.y);
        press(-5);
        assertTrue(waitFor(() -> World.countOwned(6, 1, 0) == 0, 3000));
        press(-6);
        assertTrue("supply short", World.powerSupply < World.powerDemand && !World.canAct(0));
        assertTrue("the radar closes", waitFor(() -> GameState.phase == 4, 5000));
        Shot s = shot();
        assertFalse(s.has(3, 3, 0xFF0000, 3, 4, 82, 60) || s.has(3, 3, 0x0000FF, 3, 4, 82, 60) || s.has(2, 2, 0x0000FF, 3, 4, 82, 60));
        // Cooldowns count frames, so 14 frames without power must leave this one unchanged.
        int t = GameState.cooldowns[2];
        assertTrue(t > 14);
        frames(14);
        assertEquals("spell timers wait for power", t, GameState.cooldowns[2]);
        // Rebuilding card 1 restores power, and test d relies on it.
        build(1);
        press(-6);
        assertTrue("powered again, the radar opens", waitFor(() -> GameState.phase == 1, 5000));
        frames(14);
        assertTrue(GameState.cooldowns[2] < t);
    }

    @Test
    public void d_eachSpellHurtsItsAreaThenItsCardWaits() throws Exception {
        // Spell 1 needs card 7 (which needs the factory, card 4), spell 0 card 9.
        // Each spell's time starts when its building stands.
        build(4);
        // -1 means spell 1 has no building yet, so its timer does not run.
        assertEquals(-1, GameState.cooldowns[1]);
        build(7);
        // A spell's time is spellStat × 14 frames, so just after building more than 14 × 40 frames
        // remain.
        assertTrue(GameState.cooldowns[1] > 14 * 40);
        build(9);
        assertTrue(GameState.cooldowns[0] > 14 * 55);
        // 4 counts the factory, cards 7 and 9, and the card 1 building rebuilt in test c.
        assertEquals("Builder counts the buildings the player puts up", 4, GameMenu.buildingsBuilt);
        press(-6);
        frameTime(1);
        // Fast frames until all three spells are nearly ready; chooseCard then waits for exactly
        // 0.
        assertTrue(waitFor(() -> GameState.cooldowns[0] <= 10 && GameState.cooldowns[1] <= 10 && GameState.cooldowns[2] <= 10, 60000));
        frameTime(71);
        Building hq = building(1, 0);
        for (int spell : new int[] {1, 2, 0}) {
            chooseCard(2, spell, true);
            assertEquals("aiming", 3, GameState.subMode);
            cursorTo(hq.x, hq.y);
            int[] before = healths();
            press(-5);
            frames(2);
            int[] after = healths();
            int r = World.spellStat(spell, 4);
            // Only slots 64 to 159 are checked, and only those owned by faction 1 and alive before
            // the cast.
            for (int slot = 64; slot < 160; ++slot) {
                if (before[slot] <= 0 || World.entities[slot] == null || owner(slot) != 1) {
                    continue;
                }
                int dx = World.entities[slot].x - UnitAi.centerX;
                int dy = World.entities[slot].y - UnitAi.centerY;
                double d = Math.sqrt(dx * dx + dy * dy);
                // A 4 px margin either side of radius r absorbs cursor error. Spell 1 is exempt
                // from the spare check.
                if (d <= r - 4) {
                    assertTrue("spell " + spell + " hurts the building " + d + " px off", after[slot] < before[slot]);
                } else if (d > r + 4 && spell != 1) {
                    assertEquals("spell " + spell + " spares the building " + d + " px off", before[slot], after[slot]);
                }
            }
            int full = 14 * World.spellStat(spell, 0);
            // Allows for up to 40 frames already run since the cast.
            assertTrue("its time restarts", GameState.cooldowns[spell] > full - 40);
            chooseCard(2, spell, false);
            assertEquals("the greyed card cannot be cast", 0, GameState.subMode);
            press(-6);
            int now = GameState.cooldowns[spell];
            frames(14);
            assertTrue("and counts down", GameState.cooldowns[spell] < now);
        }
    }

    @Test
    public void e_revealMapClearsTheDark() throws Exception {
        Building hq = building(1, 0);
        type("4567");
        assertTrue(GameMain.isCheatEnabled(4));
        // Samples every 6 px, starting at 3.
        for (int y = 3; y < Level.mapHeight; y += 6) {
            for (int x = 3; x < Level.mapWidth; x += 6) {
                assertFalse(World.isDark(x, y));
            }
        }
        Shot s = shot();
        assertFalse(s.dark(hq.x - Camera.posX, hq.y - Camera.posY + 28));
        assertTrue("the enemy base shows", s.has(-1, 0, ENEMY_BLUE, 0, 28, 240, 320));
        // Typing the code again toggles the cheat back off.
        type("4567");
    }

    @Test
    public void f_holdingTheGroupKeyOpensThePickerThatMovesTheGroup() throws Exception {
        int[] n = new int[3];
        for (Unit u : units(0)) {
            ++n[u.group];
        }
        assertEquals(1, World.selectedGroup);
        // Holding the key for 24 frames opens the picker; a short press picks a group, as in the
        // tutorial.
        canvas().keyPressed(-6);
        frames(24);
        canvas().keyReleased(-6);
        assertEquals("the group picker", 3, GameState.screenMode);
        press(-2);
        assertEquals(2, World.selectedGroup);
        press(-5);
        assertEquals(1, GameState.screenMode);
        int moved = 0;
        for (Unit u : units(0)) {
            if (u.group == 2) {
                ++moved;
            }
        }
        // All of group 1 moves into group 2, and group 2 keeps its own units.
        assertEquals("group 1 joined group 2", n[1] + n[2], moved);
    }
}
