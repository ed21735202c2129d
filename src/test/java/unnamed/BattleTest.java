/*
 * Plays the first level through MidletHarness as a player would, by key codes and pointer events,
 * from the main menu to a result screen, then checks the game's static state in World, GameState,
 * UnitAi, Camera and Level and what a painted frame recorded. The game is booted once for the
 * class and tests run in name order, so b, i and every caller of pause() reuse whatever battle the
 * previous test left running. playLevel0 reaches a fresh battle, paint() captures one Frame by
 * pausing the host around GameMain.paint, and spent() turns money into an amount spent. Tests f, g
 * and h pause the battle so that direct calls to placeBuilding, queueUnit and Unit.update meet a
 * world the game thread is not changing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.building;
import static unnamed.MidletHarness.buildings;
import static unnamed.MidletHarness.canvas;
import static unnamed.MidletHarness.frames;
import static unnamed.MidletHarness.press;
import static unnamed.MidletHarness.units;
import static unnamed.MidletHarness.waitFor;
import static unnamed.MidletHarness.waitState;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first level played as a person plays it, from the main menu (Play, the first
 * campaign, level 0) by keys and drags, to its result; then the rules that play rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Fill colours the checks look for: OWN and ENEMY for each side's drawn units and buildings,
     * RED and GREEN for the placement marker where a building may not or may stand.
     */
    static final int OWN = 0xD02818;
    static final int ENEMY = 0x2850D8;
    static final int RED = 0xFF0000;
    static final int GREEN = 0x00FF00;

    /** One painted frame: every fillRect {colour, x, y, w, h} and every text. */
    static final class Frame extends MidletHarness.Recorder {
        /** The top bar's money as the frame was painted. */
        int money;
        /**
         * Player 0's earned-income stat, taken with money so test a can check money equals the
         * level's starting money plus income.
         */
        int earned;
        /** The buildings standing and the units {owner, screen x, y, dark} as the frame was painted. */
        final List<Building> standing = new ArrayList<Building>();
        /**
         * Screen coordinates are world coordinates less the camera, with the top bar's height
         * added to y; the fourth value is 1 when World.isDark reports the point dark.
         */
        final List<int[]> units = new ArrayList<int[]>();

        /** A fill of this colour covers the screen point. */
        boolean filled(int c, int x, int y) {
            // Each fill is {colour, x, y, w, h} and the box is half-open: a fill {c, 10, 20, 5, 5}
            // covers x 10 to 14 and y 20 to 24, so the point (15, 20) is not covered.
            for (int[] f : fills) {
                if (f[0] == c && x >= f[1] && x < f[1] + f[3] && y >= f[2] && y < f[2] + f[4]) {
                    return true;
                }
            }
            return false;
        }

        /** A fill of exactly this colour and box. */
        boolean box(int c, int x, int y, int w, int h) {
            // Only an exact match counts, which test a uses to find each 3 by 3 radar dot at its
            // computed position.
            for (int[] f : fills) {
                if (f[0] == c && f[1] == x && f[2] == y && f[3] == w && f[4] == h) {
                    return true;
                }
            }
            return false;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Tips off, as the Tips option does: the tutorial would otherwise add tasks and messages.
        GameMain.tipsOn = false;
        // One boot serves every test in the class, so each test starts from the state the previous
        // one left.
        MidletHarness.boot("");
        MidletHarness.toMainMenu();
    }

    /** Paints one frame while the host pauses the game (which opens the pause menu over the battle). */
    static Frame paint() throws Exception {
        // Recorded before pausing because pauseApp opens the pause menu over the battle, and only
        // a battle that was running is returned to afterwards.
        boolean battle = GameMain.gameState == 5;
        MidletHarness.host().pauseApp();
        frames(8);
        Frame f = new Frame();
        // Money, income, buildings and units are read after eight paused frames, so the model
        // values match what the frame paints.
        f.money = World.money;
        f.earned = World.stats[0][World.STAT_EARNED];
        f.standing.addAll(buildings(0));
        f.standing.addAll(buildings(1));
        for (int owner = 0; owner < 2; ++owner) {
            for (Unit u : units(owner)) {
                f.units.add(new int[] {owner, u.x - Camera.posX, u.y - Camera.posY + GameMain.topBarHeight, World.isDark(u.x, u.y) ? 1 : 0});
            }
        }
        Graphics g = new Graphics();
        g.attach(f);
        try {
            // The finally restarts the host even if painting throws, so later tests do not find
            // the game stopped.
            GameMain.paint(g);
        } finally {
            MidletHarness.host().startApp();
        }
        frames(8);
        if (battle) {
            // Key -7 closes the pause menu that pauseApp opened, and the wait returns only once
            // state 5 (the battle) is back.
            press(-7);
            waitState(5);
        }
        return f;
    }

    /** Closes the messages that open over the battle (each needs fire once it has opened). */
    static void closeMessages() throws Exception {
        // Gives the first message up to three seconds to appear; past turn 7 with no message
        // screen the battle is taken to be running without one.
        waitFor(() -> GameState.screenMode == 4 || World.turnCount > 7, 3000);
        // Presses fire whenever mode 4 (a message) is open and succeeds once mode 1, the plain
        // battle view, is reached within 20 s; press is wrapped because the lambda cannot throw a
        // checked InterruptedException.
        assertTrue(waitFor(() -> {
            if (GameState.screenMode == 4) {
                try {
                    press(-5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return GameState.screenMode == 1;
        }, 20000));
    }

    /** Back to the main menu from the battle, its pause menu or a result screen. */
    static void home() throws Exception {
        // At most eight steps, each choosing its key from the current state: -7 pauses a battle,
        // the pause menu is quit through its question, fire leaves a result screen (state 7,
        // screen 4) when some level is unlocked, and -7 backs out of anything else.
        for (int i = 0; i < 8 && !(GameMain.gameState == 4 && Ui.screenState == 0); ++i) {
            if (GameMain.gameState == 5) {
                press(-7);
            } else if (GameMain.gameState == 6 && Ui.screenState == 3) {
                quitFromPause();
            } else if (GameMain.gameState == 7 && Ui.screenState == 4 && World.unlockedMask() != 0) {
                press(-5);
            } else {
                press(-7);
            }
            frames(5);
        }
        assertEquals(0, Ui.screenState);
    }

    /**
     * Steps down to row 5 of the pause menu, fires to open the quit question (screen 19), confirms
     * with the left key -6 and waits for menu state 4.
     */
    static void quitFromPause() throws Exception {
        while (Ui.selectedIndex != 5) {
            press(-2);
        }
        press(-5);
        assertEquals("the quit question", 19, Ui.screenState);
        press(-6);
        waitState(4);
    }

    /** Main menu, Play, the first campaign, level 0 (skipping any briefing); the load steps seen. */
    static List<Integer> playLevel0() throws Exception {
        home();
        // Up arrow (-1) until row 1 is selected; fire then opens screen 15 and a second fire opens
        // screen 6, from which the third fire below starts level 0.
        while (Ui.selectedIndex != 1) {
            press(-1);
        }
        press(-5);
        assertEquals(15, Ui.screenState);
        press(-5);
        assertEquals(6, Ui.screenState);
        final List<Integer> steps = new ArrayList<Integer>();
        // Samples GameMain.levelStep about every millisecond while state 8 (loading) lasts,
        // appending a step only when it differs from the last one kept, so steps holds each load
        // step once in the order seen; it stops at state 5 or after 30 s.
        Thread watch = new Thread(() -> {
            long end = System.currentTimeMillis() + 30000;
            while (GameMain.gameState != 5 && System.currentTimeMillis() < end) {
                int s = GameMain.levelStep;
                if (GameMain.gameState == 8 && (steps.isEmpty() || steps.get(steps.size() - 1) != s)) {
                    steps.add(s);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.start();
        press(-5);
        // While screen 8 is up in the menu state, the left key skips it, so a level with a
        // briefing still reaches the battle.
        while (GameMain.gameState == 4 && Ui.screenState == 8) {
            press(-6);
        }
        waitState(5);
        // Joining the watcher before returning makes every step it appended visible to the caller.
        watch.join();
        closeMessages();
        assertEquals(0, World.currentLevel);
        return steps;
    }

    /** Holds an arrow until the cursor reaches the point (or the map's edge stops it). */
    static void hold(int key, MidletHarness.Condition until) throws Exception {
        // If the condition is never met, for example because the map's edge stops the cursor, the
        // key is released after five seconds anyway.
        canvas().keyPressed(key);
        waitFor(until, 5000);
        canvas().keyReleased(key);
        frames(2);
    }

    /** Moves the cursor with the arrows to within 4 px of (x, y). */
    static void cursorTo(int x, int y) throws Exception {
        // At most ten rounds, each moving x first and then y; the arrow is released within 3 px of
        // the target and the goal is within 4 px, leaving a pixel for the step taken after the
        // condition is seen. From (0, 0) to (168, 156), right is held until centerX is at least
        // 165, then down until centerY is at least 153.
        for (int i = 0; i < 10 && (Math.abs(x - UnitAi.centerX) > 4 || Math.abs(y - UnitAi.centerY) > 4); ++i) {
            // x * 1000 + y packs the cursor into one number so a single comparison shows whether
            // the round moved it at all.
            int from = UnitAi.centerX * 1000 + UnitAi.centerY;
            if (Math.abs(x - UnitAi.centerX) > 4) {
                boolean right = x > UnitAi.centerX;
                hold(right ? -4 : -3, () -> right ? UnitAi.centerX >= x - 3 : UnitAi.centerX <= x + 3);
            }
            if (Math.abs(y - UnitAi.centerY) > 4) {
                boolean down = y > UnitAi.centerY;
                hold(down ? -2 : -1, () -> down ? UnitAi.centerY >= y - 3 : UnitAi.centerY <= y + 3);
            }
            assertTrue("the arrows move the cursor", UnitAi.centerX * 1000 + UnitAi.centerY != from);
        }
        assertTrue("cursor at " + x + "," + y, Math.abs(x - UnitAi.centerX) <= 4 && Math.abs(y - UnitAi.centerY) <= 4);
    }

    /** Money the player has spent: the level's money plus income less what is left (read stably). */
    static int spent() {
        int a;
        int b;
        do {
            // Level money (level data column 3) plus income less money left: with 1000 at the
            // start, 200 earned and 900 left this gives 300. The two reads are repeated until they
            // agree, so a change by the game thread between reads cannot mix old and new values.
            a = World.getLevelData(0, 3) + World.stats[0][World.STAT_EARNED] - World.money;
            b = World.getLevelData(0, 3) + World.stats[0][World.STAT_EARNED] - World.money;
        } while (a != b);
        return a;
    }

    /** The level's starting entities (owner kind card group x y tag). */
    static int[][] startList() {
        // As the test uses the rows, r[0] is the owner, r[1] is 5 for a unit and 6 for a building,
        // and r[4] and r[5] are x and y.
        return World.readRows(World.getLevelData(0, 11));
    }

    @Test
    public void a_levelLoadsInTenStepsAndShowsMapBasesUnitsTopBarAndRadar() throws Exception {
        List<Integer> steps = playLevel0();
        // Only the first ten steps are compared, and if fewer than ten were seen the shorter list
        // fails the comparison.
        assertEquals("the ten load steps in order", "[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", steps.subList(0, Math.min(10, steps.size())).toString());
        int map = World.getLevelData(0, 0);
        // Each map cell is 6 px wide, so the map's width is the first cell line's length times 6.
        assertEquals("the level's map", LevelTest.cellLines(map).get(0).length() * 6, Level.mapWidth);
        int[] count = new int[4];
        for (int[] r : startList()) {
            if (r[0] < 2) {
                // Index owner * 2 plus 1 for a building: 0 own units, 1 own buildings, 2 enemy
                // units, 3 enemy buildings; rows with an owner of 2 or more are not counted.
                ++count[r[0] * 2 + (r[1] == 6 ? 1 : 0)];
            }
        }
        assertEquals("own units", count[0], units(0).size());
        assertEquals("own buildings", count[1], buildings(0).size());
        assertEquals("enemy units", count[2], units(1).size());
        // At least as many, not exactly, since only the enemy's count is allowed to differ from
        // the start list.
        assertTrue("enemy buildings", buildings(1).size() >= count[3]);
        assertNotNull("own base", building(0, 0));
        assertNotNull("enemy base", building(1, 0));
        int supply = 0;
        int demand = 0;
        for (Building b : buildings(0)) {
            // Building stat columns 1 and 2 are each building's power supply and demand; their
            // sums must equal the world's totals.
            supply += World.buildingStat(World.faction, b.unitType, 1);
            demand += World.buildingStat(World.faction, b.unitType, 2);
        }
        assertEquals("power supply", supply, World.powerSupply);
        assertEquals("power demand", demand, World.powerDemand);

        // The radar's phase reaches 1 once it is powered, and only then is its dot map checked.
        assertTrue("a powered radar comes on", waitFor(() -> GameState.phase == 1, 5000));
        Frame f = paint();
        assertEquals("the level's money and income", World.getLevelData(0, 3) + f.earned, f.money);
        assertTrue(f.texts.toString(), f.texts.contains(Integer.toString(f.money)));
        assertTrue(f.texts.toString(), f.texts.contains(units(0).size() + "/" + World.getLevelData(0, 5)));
        assertTrue(f.texts.toString(), f.texts.contains(buildings(0).size() + "/" + World.getLevelData(0, 6)));
        for (Building b : f.standing) {
            // The radar scales the map into 78 by 55 px at (3, 4): with mapWidth 390, a building
            // at x 195 is drawn at 3 + 195 * 78 / 390 = 42. Own dots are RED and all others blue.
            assertTrue("radar dot of " + b.x + "," + b.y, f.box(b.owner == 0 ? RED : 0x0000FF, 3 + b.x * 78 / Level.mapWidth, 4 + b.y * 55 / Level.mapHeight, 3, 3));
        }
        int shown = 0;
        for (int[] u : f.units) {
            // Enemies in the dark (the fog) are not shown.
            if (u[1] >= 0 && u[1] < GameMain.playWidth && u[2] >= GameMain.topBarHeight && (u[0] == 0 || u[3] == 0)) {
                assertTrue("unit drawn in its side's colour", f.filled(u[0] == 0 ? OWN : ENEMY, u[1], u[2]));
                shown += 1 - u[0];
            }
        }
        assertTrue("own units in view", shown > 0);
        Building base = building(0, 0);
        assertTrue("own base drawn", f.filled(OWN, base.x - Camera.posX, base.y - Camera.posY + GameMain.topBarHeight));
    }

    @Test
    public void b_arrowsAndDragMoveCursorAndCameraAndFireOrdersMoveAndAttack() throws Exception {
        if (GameMain.gameState != 5) {
            playLevel0();
        }
        // Holding right to the map's last column checks the clamp, and the camera stops with the
        // play area flush against the right edge.
        hold(-4, () -> UnitAi.centerX == Level.mapWidth - 1);
        assertEquals("clamped to the map", Level.mapWidth - 1, UnitAi.centerX);
        assertEquals("the camera follows", Level.mapWidth - GameMain.playWidth, Camera.posX);
        hold(-2, () -> UnitAi.centerY == Level.mapHeight - 1);
        assertEquals(Level.mapHeight - GameMain.playHeight, Camera.posY);
        hold(-3, () -> UnitAi.centerX == 0);
        hold(-1, () -> UnitAi.centerY == 0);
        frames(2);
        assertEquals(0, UnitAi.centerX);
        assertEquals(0, UnitAi.centerY);
        assertEquals(0, Camera.posX);
        assertEquals(0, Camera.posY);
        // A drag to the left scrolls the view right and carries the cursor along.
        canvas().pointerPressed(160, 150);
        frames(2);
        for (int x = 150; x >= 100; x -= 10) {
            canvas().pointerDragged(x, 150);
            frames(1);
        }
        canvas().pointerReleased(100, 150);
        frames(10);
        assertTrue("dragged view", Camera.posX > 0);
        assertEquals("the cursor stays under the finger", 160, UnitAi.centerX - Camera.posX);

        // The selected group receives the orders; others holds every other own unit so the test
        // can show they stay put.
        List<Unit> group = new ArrayList<Unit>();
        for (Unit u : units(0)) {
            if (u.group == World.selectedGroup) {
                group.add(u);
            }
        }
        List<Unit> others = units(0);
        others.removeAll(group);
        assertFalse(group.isEmpty() || others.isEmpty());
        Unit first = group.get(0);
        // Fire on the group's own unit, then on the pond, where a tile value above 4 is ground
        // units cannot stand on; neither may leave an order on any unit of the group.
        cursorTo(first.x, first.y);
        press(-5);
        frames(3);
        cursorTo(168, 156);
        assertTrue("the pond's middle", Level.tileAt(UnitAi.centerX, UnitAi.centerY) > 4);
        press(-5);
        frames(3);
        for (Unit u : group) {
            assertEquals("fire on an own unit, or on water, gives no order", 0, u.order);
        }
        // Up to the enemy: close enough to see it through the dark, too far to start a fight.
        Unit enemy = units(1).get(0);
        // A goal 20 px right of and 58 px below the first enemy, close enough for it to come out
        // of the dark but, as the test expects, too far to start a fight.
        int gx = enemy.x + 20;
        int gy = enemy.y + 58;
        cursorTo(gx, gy);
        int[] otherX = new int[others.size()];
        for (int i = 0; i < otherX.length; ++i) {
            otherX[i] = others.get(i).x;
        }
        press(-5);
        // Arrival means every unit of the group is within 40 px of the goal, measured as |dx| +
        // |dy|.
        assertTrue("the group walks there", waitFor(() -> {
            for (Unit u : group) {
                if (Math.abs(u.x - gx) + Math.abs(u.y - gy) > 40) {
                    return false;
                }
            }
            return true;
        }, 10000));
        // Only x is compared, since the other units must not have been moved by the order given to
        // the group.
        for (int i = 0; i < otherX.length; ++i) {
            assertEquals("the other group stays", otherX[i], others.get(i).x);
        }

        assertTrue("in sight", waitFor(() -> !World.isDark(enemy.x, enemy.y), 3000));
        cursorTo(enemy.x, enemy.y);
        // UnitAi.targetId is the entity under the cursor; fire on an enemy must give order 3
        // (attack) to each living unit of the group.
        Entity target = World.getEntity(UnitAi.targetId);
        assertTrue("the cursor is on an enemy", target instanceof Unit && ((Unit) target).owner == 1);
        press(-5);
        for (Unit u : group) {
            if (u.health > 0) {
                assertEquals("attack order", 3, u.order);
            }
        }
        assertTrue("the enemy dies and leaves", waitFor(() -> World.getEntity(target.id) == null, 40000));
        // The low 16 bits of an id index the entity slot; once the enemy dies that slot must no
        // longer hold it.
        assertTrue("its slot is freed", World.entityAt(target.id & 0xFFFF) != target);
        assertEquals("the top bar counts the living", units(0).size(), World.unitCount);
    }

    @Test
    public void c_buildTabPlacesFactoryTrainsIntoTheGroupSellRemoves() throws Exception {
        playLevel0();
        Building base = building(0, 0);
        cursorTo(base.x, base.y);
        // Fire on the own base opens the tab screen (mode 2) at slot 0, the build cards, and
        // building stat column 15 is the selected card's cost.
        press(-5);
        assertEquals("the build tab", 2, GameState.screenMode);
        assertEquals(0, GameState.selectedSlot);
        int card = GameState.slotCards[0][GameState.slotCursor[0]];
        int cost = World.buildingStat(World.faction, card, 15);
        assertTrue(cost > 0 && cost <= World.money);
        press(-5);
        assertEquals("placing", 2, GameState.subMode);
        Building factory = building(0, 3);
        // The cursor on the factory must paint RED, and fire there leaves placing mode on with
        // money and building count unchanged.
        cursorTo(factory.x, factory.y);
        int money = spent();
        int count = World.buildingCount;
        Frame f = paint();
        int top = GameMain.topBarHeight;
        assertTrue("red where it may not stand", f.filled(RED, factory.x - Camera.posX, factory.y - Camera.posY + top));
        press(-5);
        assertEquals("refused", 2, GameState.subMode);
        assertEquals(money, spent());
        assertEquals(count, World.buildingCount);
        int px = 30;
        int py = 150;
        cursorTo(px, py);
        f = paint();
        // At (30, 150) the marker paints GREEN; fire places the building, ends placing (sub-mode
        // 0) and spends exactly the card's cost.
        assertTrue("green where it may", f.filled(GREEN, UnitAi.centerX - Camera.posX, UnitAi.centerY - Camera.posY + top));
        press(-5);
        assertEquals("placed", 0, GameState.subMode);
        assertEquals("money falls by the cost", money + cost, spent());
        assertEquals(count + 1, World.buildingCount);
        Building built = null;
        for (Building b : buildings(0)) {
            // The new building is found as one of the card's type within 9 px of the cursor in
            // each axis.
            if (b.unitType == card && Math.abs(b.x - UnitAi.centerX) <= 9 && Math.abs(b.y - UnitAi.centerY) <= 9) {
                built = b;
            }
        }
        assertNotNull("the new building stands at the cursor", built);

        // The factory's tab: the first unit card into group 2.
        press(-6);
        assertEquals(1, GameState.screenMode);
        cursorTo(factory.x, factory.y);
        press(-5);
        assertEquals(2, GameState.screenMode);
        assertEquals("the unit tab", 1, GameState.selectedSlot);
        int unitCard = GameState.slotCards[1][GameState.slotCursor[1]];
        press(-5);
        assertEquals("the group picker", 1, GameState.subMode);
        press(-2);
        assertEquals(2, GameState.chosenGroup);
        money = spent();
        List<Unit> before = units(0);
        press(-5);
        // Unit stat column 10 is the cost; it is charged and counted against the unit cap as soon
        // as the unit is queued, before it is trained.
        assertEquals("charged", money + World.unitStat(unitCard, 10), spent());
        assertEquals("the cap counts it while queued", before.size() + 1, World.unitCount);
        assertTrue("trained", waitFor(() -> units(0).size() == before.size() + 1, 15000));
        List<Unit> now = units(0);
        now.removeAll(before);
        Unit trained = now.get(0);
        assertEquals(unitCard, trained.unitType);
        assertEquals("into the chosen group", 2, trained.group);
        assertTrue("beside the factory", trained.distanceTo(factory) <= 12);

        // The sell card (the last of the build tab) removes the new building.
        press(-6);
        cursorTo(base.x, base.y);
        press(-5);
        // Up from the build tab's first card moves to its last, card 12, the sell card, whose fire
        // sets sub-mode 5.
        press(-1);
        assertEquals("the sell card", 12, GameState.slotCards[0][GameState.slotCursor[0]]);
        press(-5);
        assertEquals(5, GameState.subMode);
        cursorTo(built.x, built.y);
        money = spent();
        press(-5);
        Building sold = built;
        assertTrue("sold", waitFor(() -> World.getEntity(sold.id) == null, 3000));
        assertEquals(count, World.buildingCount);
        // Spent falls because selling gives some money back.
        assertTrue("some money back", spent() < money);
    }

    /** Damages every building of owner through the game's damage path while paused; how many. */
    static int razeAll(int owner) throws Exception {
        // Paused so the game thread does not act between hits; each building takes damage equal to
        // its health from the other side (1 - owner).
        press(-7);
        waitState(6);
        List<Building> all = buildings(owner);
        for (Building b : all) {
            b.hurt(b.health, 1 - owner);
        }
        press(-7);
        waitState(5);
        return all.size();
    }

    @Test
    public void d_destroyingTheEnemyBuildingsWinsAndTheResultShowsVictoryAndStats() throws Exception {
        playLevel0();
        int razed = razeAll(1);
        assertTrue("the battle ends", waitFor(() -> World.levelEnded, 3000));
        assertEquals(5, GameState.screenMode);
        // Both result tests call confirmEnd, 4 here and 5 for the defeat; the score checks below
        // expect score 7 to equal the buildings razed and score 6 to stay 0.
        MidletHarness.confirmEnd(4);
        List<String> texts = MidletHarness.screenTexts();
        assertTrue(texts.toString(), texts.contains("Victory"));
        assertTrue(texts.toString(), texts.contains("Buildings lost") && texts.contains(Integer.toString(razed)));
        assertEquals("enemy buildings lost", razed, World.scores[7]);
        assertEquals(0, World.scores[6]);
    }

    @Test
    public void e_losingEveryOwnBuildingShowsDefeatAndItsLeftKeyRetries() throws Exception {
        playLevel0();
        razeAll(0);
        assertTrue("the battle ends", waitFor(() -> World.levelEnded, 3000));
        MidletHarness.confirmEnd(5);
        List<String> texts = MidletHarness.screenTexts();
        assertTrue(texts.toString(), texts.contains("Defeat"));
        // The left key on the defeat screen restarts the same level, which must come back with no
        // money spent and every own building at full health.
        press(-6);
        waitState(5);
        closeMessages();
        assertFalse("a fresh battle", World.levelEnded);
        assertEquals(0, World.currentLevel);
        assertEquals("money as at the start", 0, spent());
        for (Building b : buildings(0)) {
            assertEquals(b.maxHp, b.health);
        }
        assertNotNull(building(0, 0));
    }

    /** Pauses the battle (the pause menu); the world stands still for direct calls. */
    static void pause() throws Exception {
        if (GameMain.gameState != 5) {
            playLevel0();
        }
        press(-7);
        waitState(6);
    }

    static void resume() throws Exception {
        press(-7);
        waitState(5);
    }

    @Test
    public void f_placementIsRefusedOnBlockedGroundAndASoldBuildingFreesItsGround() throws Exception {
        pause();
        int f = World.faction;
        Building factory = building(0, 3);
        int money = World.money;
        int count = buildings(0).size();
        // placeBuilding returns null when it refuses and does not charge; here card 1 is refused
        // on, beside, in water, across the edge and on the resource field.
        assertNull("on a building", World.placeBuilding(1, factory.x, factory.y, 0, f));
        assertNull("touching a building", World.placeBuilding(1, factory.bounds[2] + 12, factory.y, 0, f));
        assertNull("in the pond", World.placeBuilding(1, 168, 150, 0, f));
        assertNull("over the map's edge", World.placeBuilding(1, 3, 150, 0, f));
        assertNull("on the resource field", World.placeBuilding(1, 96, 72, 0, f));
        assertEquals(count, buildings(0).size());
        Unit u = units(0).get(0);
        int ux = u.x;
        int uy = u.y;
        // bounds[2] is the side compared with x: 12 px past it is refused while 18 px past it is
        // accepted.
        assertNotNull("a cell's gap from a building", World.placeBuilding(1, factory.bounds[2] + 18, factory.y, 0, f));
        Building b = World.placeBuilding(1, ux, uy, 0, f);
        assertNotNull("over a unit", b);
        assertEquals("the caller pays, not placeBuilding", money, World.money);
        // Placing over a unit moves the unit onto a tile of 4 or less, and the ground under the
        // building becomes a tile above 4 that nothing else may take.
        assertTrue("the unit stepped out onto free ground", (u.x != ux || u.y != uy) && Level.tileAt(u.x, u.y) <= 4);
        assertTrue("nothing else may stand there now", World.placeBuilding(1, ux, uy, 0, f) == null && Level.tileAt(ux, uy) > 4);
        // State 4 followed by one update sells the building, which frees its entity and sets its
        // ground back to tile 1, so the same spot accepts a building again.
        b.setState(4);
        b.update();
        assertNull("sold", World.getEntity(b.id));
        assertTrue("its ground is free again", Level.tileAt(ux, uy) == 1);
        assertNotNull(World.placeBuilding(1, ux, uy, 0, f));
        Building base = building(0, 0);
        // The same sell state on the base leaves it standing.
        base.setState(4);
        base.update();
        assertNotNull("the base is never sold", World.getEntity(base.id));
        resume();
    }

    @Test
    public void g_queueUnitRefusesWhenMoneyIsShort() throws Exception {
        pause();
        Building factory = building(0, 3);
        int card = GameState.slotCards[1][0];
        assertEquals(factory, World.findProducer(card, 0));
        int cost = World.unitStat(card, 10);
        int queued = factory.queueLength;
        int money = World.money;
        // One below the cost is refused with the money untouched; exactly the cost queues the unit
        // and leaves 0, so the check is money >= cost.
        World.money = cost - 1;
        factory.queueUnit(card);
        assertEquals("not queued", queued, factory.queueLength);
        assertEquals("not charged", cost - 1, World.money);
        World.money = cost;
        factory.queueUnit(card);
        assertEquals(queued + 1, factory.queueLength);
        assertEquals(0, World.money);
        // Money is put back afterwards because later tests share this battle.
        World.money = money;
        resume();
    }

    @Test
    public void h_aUnitWithNoPathStaysAndOneSentIntoRockStopsAtItsEdge() throws Exception {
        pause();
        Unit u = units(0).get(0);
        // The unit's cell at 6 px per cell; the eight cells around it are set to 9, a tile the
        // walled unit cannot enter.
        int col = u.x / 6;
        int row = u.y / 6;
        byte[] saved = Level.tiles.clone();
        for (int dy = -1; dy <= 1; ++dy) {
            for (int dx = -1; dx <= 1; ++dx) {
                if (dx != 0 || dy != 0) {
                    Level.tiles[(row + dy) * Level.cols + col + dx] = 9;
                }
            }
        }
        int x = u.x;
        int y = u.y;
        // Order 2 to (30, 150); after 30 updates the walled unit must not have moved and must have
        // dropped the order back to 0.
        u.assign(2, -1, 30, 150);
        for (int i = 0; i < 30; ++i) {
            u.update();
        }
        assertEquals("walled in, it stays", x, u.x);
        assertEquals(y, u.y);
        assertEquals("and gives the order up", 0, u.order);
        // The saved tiles are copied back into the same array rather than swapping in the clone,
        // so any code that holds Level.tiles sees the restored map.
        System.arraycopy(saved, 0, Level.tiles, 0, saved.length);
        // The rock block of cells 8-15 by 32-39 (x 48-95, y 192-239).
        u.assign(2, -1, 72, 216);
        for (int i = 0; i < 400 && u.order != 0; ++i) {
            u.update();
        }
        assertEquals("arrived", 0, u.order);
        assertTrue("on open ground", Level.tileAt(u.x, u.y) <= 4);
        // Distance outside the rock block on the worse axis: at (44, 216) this is max(4, -23) = 4
        // px, while a point inside the block would give a value of 0 or less.
        int gap = Math.max(Math.max(48 - u.x, u.x - 95), Math.max(192 - u.y, u.y - 239));
        assertTrue("at the rock's edge, " + gap + " px off", gap > 0 && gap <= 12);
        resume();
    }

    @Test
    public void i_pauseOpensTheMenuResumeRestartAndQuitWork() throws Exception {
        if (GameMain.gameState != 5) {
            playLevel0();
        }
        press(-7);
        assertEquals("paused", 6, GameMain.gameState);
        assertEquals("the pause menu", 3, Ui.screenState);
        List<String> texts = MidletHarness.screenTexts();
        assertTrue(texts.toString(), texts.contains("Resume") && texts.contains("Restart") && texts.contains("Quit mission"));
        // While paused, ten frames must leave the turn count unchanged.
        int turn = World.turnCount;
        frames(10);
        assertEquals("the battle waits", turn, World.turnCount);
        assertEquals(0, Ui.selectedIndex);
        // Its Options show sound and vibration only; the keys step over both hidden rows.
        press(-2);
        press(-5);
        assertEquals("options", 7, Ui.screenState);
        press(-2);
        press(-2);
        assertEquals("down from vibration wraps to sound", 0, Ui.selectedIndex);
        press(-1);
        assertEquals("up from sound wraps to vibration", 1, Ui.selectedIndex);
        press(-7);
        assertEquals(3, Ui.screenState);
        while (Ui.selectedIndex != 0) {
            press(-1);
        }
        press(-5);
        assertEquals("resumed", 5, GameMain.gameState);
        assertTrue(waitFor(() -> World.turnCount > turn, 2000));

        // Spend money on a building, then restart.
        Building base = building(0, 0);
        cursorTo(base.x, base.y);
        press(-5);
        press(-5);
        cursorTo(30, 150);
        press(-5);
        assertTrue(spent() > 0);
        press(-7);
        // Row 4 of the pause menu opens the restart question (screen 21), and the left key
        // confirms it.
        while (Ui.selectedIndex != 4) {
            press(-2);
        }
        press(-5);
        assertEquals("the restart question", 21, Ui.screenState);
        press(-6);
        waitState(5);
        closeMessages();
        assertEquals("money as at the start", 0, spent());
        int ownBuildings = 0;
        for (int[] r : startList()) {
            if (r[0] == 0 && r[1] == 6) {
                ++ownBuildings;
            }
            // Each unit row of the start list, of either owner, must again have a unit standing at
            // its start position.
            if (r[1] == 5) {
                boolean back = false;
                for (Unit u : units(r[0])) {
                    back |= u.x == r[4] && u.y == r[5];
                }
                assertTrue("unit back at " + r[4] + "," + r[5], back);
            }
        }
        assertEquals("the new building is gone", ownBuildings, buildings(0).size());

        press(-7);
        // Finishes at the main menu, so no battle is left running after this test.
        quitFromPause();
        assertEquals("the main menu", 0, Ui.screenState);
    }
}
