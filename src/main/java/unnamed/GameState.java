/*
 * Runs the in-game screen as a static state machine. screenMode picks the top-level view (0 to 5),
 * and in the card picker (mode 2) subMode picks the step: browse, choose a group, place a
 * building, aim a spell, pick a second spell point, or pick an own building. update runs once per
 * tick: it advances timers, the radar and the letterbox, then handles keys and the
 * GameMain.inputFlags bits that onPress sets from touches. render draws the matching view. Three
 * card slots, filled by rebuildSlots from a per-faction table, the enable masks and tech
 * requirements, feed both. setup must run before update because it allocates cooldowns.
 */
package unnamed;

public final class GameState implements AiTask {
    /**
     * Top-level view: 0 hands over to 1 on the next update, 1 is the main map view, 2 the card
     * picker, 3 the group picker, 4 a paged text screen and 5 the level-end view.
     */
    public static int screenMode = 0;
    public static int savedScreenMode;
    /**
     * Step inside the card picker (screenMode 2): 0 browse cards, 1 choose a group for a unit, 2
     * place a building, 3 aim a spell, 4 pick the second point of spell 4, 5 pick an own building
     * to put into state 4.
     */
    public static int subMode;
    public static int savedSubMode;
    /**
     * Index of the slot shown in the picker, 0 to 2, wrapped by swipeTab. The stat lookups in
     * rebuildSlots treat slot 0 as buildings, 1 as units and 2 as spells.
     */
    public static int selectedSlot = 1;
    /**
     * Slot to restore when the picker closes while autoSwap is set.
     */
    private static int savedSlot;
    /**
     * Group highlighted in the unit group picker (subMode 1). The arrow keys keep it between 1 and
     * 2, and an active scheduler task of type 5 can force another value.
     */
    public static int chosenGroup = 1;
    /**
     * Ticks the group key has been held in mode 1. Once it passes 16, the group picker opens.
     */
    static short holdTimer;
    /**
     * Ticks since the group key was last up, capped at 6. A press while it is below 6 counts as a
     * double press.
     */
    private static short repeatTimer;
    /**
     * Set by a double press, so that the release that follows doesn't also cycle groups and the
     * hold doesn't open the picker.
     */
    private static boolean doublePressed;
    /**
     * Selected group when the group picker opened. It is restored when the picker closes by back
     * or by confirm.
     */
    private static int savedGroup;
    public static boolean ready;
    /**
     * When set, the slot shown at picker entry is restored on exit, and the slot icon in mode 1 is
     * not drawn.
     */
    public static boolean autoSwap = false;
    /**
     * Building card being placed in subMode 2. Card 2 follows its own rule: tile kind 6 inside
     * flagged regions, and snapping to a nearby entity.
     */
    public static int pendingCard;
    /**
     * Footprint mask of the building being placed, loaded by setSubMode(2) and read row by row,
     * footprintCols wide and footprintRows tall. canPlaceAt checks cells equal to 12, and render
     * shades cells above 4.
     */
    private static byte[] footprint = null;
    /**
     * Added to the placement point before dividing by the 6-pixel cell size, which gives the
     * footprint's top-left cell.
     */
    private static int footprintOffsetX;
    private static int footprintOffsetY;
    private static int footprintCols;
    private static int footprintRows;
    /**
     * Counter cycling 0 to 7 on each radar update. It drives blinking and the growth of radar
     * pings.
     */
    private static int animStep;
    /**
     * Ticks spent in the current radar phase. Every phase change resets it to 0.
     */
    public static int stepCounter;
    // Radar states: 0 opening, 1 showing the map, 2 static, 3 closing, 4 off
    public static int phase;
    public static int savedPhase = -1;
    /**
     * Camera position when the picker opened. setSubMode moves the camera back here when leaving
     * subMode 1.
     */
    private static int savedCameraX = 0;
    private static int savedCameraY = 0;
    /**
     * Ticks until the camera follows the chosen group's leader in subMode 1. It is set to 14 on
     * entry and on each group change, and it triggers only when it reaches exactly 0.
     */
    private static int followDelay = 0;
    /**
     * Counts down on each update outside mode 4. While it is positive, the top bar shows it
     * divided by 14.
     */
    public static int flashTimer = 0;
    /**
     * Signed count of consecutive ticks a tab key is held in one direction. A count of 2 switches
     * tabs, and a reversal restarts the count at one step the other way.
     */
    private static byte swipeAccumulator = 0;
    /**
     * True while the placement point for card 2 is snapped to a nearby entity. update recomputes
     * it each tick, and render clears it after drawing.
     */
    private static boolean snapped = false;
    /**
     * Snapped placement point: the nearby entity's x, and its y plus one.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Animation state of the directed-spell cursor in drawActionTarget: the current animation, its
     * frame and the ticks left on that frame.
     */
    private static int animIndex;
    private static int animFrame;
    private static int animDelay;
    /**
     * Number printed after text 78 in the top bar while World.rangeBoost is set.
     */
    public static int rangeBoostTimer;
    public static int idleTimer;
    /**
     * Vertical offset of the radar frame: 0 when fully shown and -28 when hidden, moved in steps
     * while opening or closing.
     */
    private static int radarOffset;
    /**
     * Enables the power bar in the top bar. resetSlots turns it on.
     */
    public static boolean showPowerBar;
    /**
     * When set, holding the group key never opens the group picker.
     */
    public static boolean pickerBlocked;
    // Cards per slot; locked cards are stored as id + 50
    public static byte[][] slotCards = new byte[3][12];
    /**
     * Number of valid entries at the front of each slotCards row. Entries past it are stale.
     */
    public static byte[] slotCount = new byte[3];
    /**
     * Per-slot set of enabled card ids, where bit n enables card n. resetSlots seeds it from the
     * world's locked bit sets, and enableCards and disableCards change it.
     */
    private static int[] slotMask = new int[3];
    /**
     * Highlighted index in each slot, or -1 when the slot is empty.
     */
    public static byte[] slotCursor = new byte[3];
    /**
     * First visible row of each slot's list. moveCursor keeps the cursor within
     * GameMain.itemRowCount rows of it.
     */
    public static byte[] slotScroll = new byte[3];
    /**
     * Card ids in display order, indexed [slot][faction][position]. Only the unit rows differ
     * between the two factions.
     */
    private static byte[][][] slotCardTable = new byte[][][]{{{1, 2, 3, 4, 8, 6, 7, 5, 9}, {1, 2, 3, 4, 8, 6, 7, 5, 9}}, {{0, 7, 4, 2, 1, 3, 8}, {9, 12, 4, 10, 14, 11, 13}}, {{1, 2, 0}, {3, 4, 5}}};
    /**
     * Lengths of the slotCardTable rows, in a flat array indexed slot * 2 + faction.
     */
    private static byte[] slotTableSize = new byte[]{9, 9, 7, 7, 3, 3};
    /**
     * Countdown in ticks for each spell id 0 to 5. -1 means the spell is absent or locked, and 0
     * means ready. Allocated by setup.
     */
    public static int[] cooldowns;
    public static int pendingSpell;
    public static int scoreBonus;
    /**
     * Current height of each black letterbox bar. update eases it 6 pixels per tick toward 24 or
     * 0.
     */
    public static int letterboxHeight;
    /**
     * Target state of the letterbox. update eases letterboxHeight toward it.
     */
    private static boolean letterboxShown;
    private static int lastMoney = 0;
    /**
     * Reusable text buffers for the card info box drawn by render in subMode 0.
     */
    private static Bitmap titleText = new Bitmap("");
    private static Bitmap valueText = new Bitmap("");
    private static Bitmap typeText = new Bitmap("");
    /**
     * Text id currently held in titleText, -1 for none. The title, and for unlocked cards the
     * value line, are fetched again only when the highlighted card's id differs.
     */
    static int titleTextKey = -1;
    /**
     * Where drawGroupPicker last drew. onPress hit-tests the mode 3 picker against this spot.
     */
    private static int pickerShownX;
    private static int pickerShownY;
    /**
     * Last touch point. It is used both for drag deltas and for spotting a second tap close to the
     * first.
     */
    private static int dragStartX;
    private static int dragStartY;
    /**
     * Time passed to the last press. A press within 1000 of it, and within 10 pixels, counts as a
     * confirm tap.
     */
    private static long lastTouchTime = -1L;
    /**
     * True from a press that starts a map drag until onRelease. onDrag moves the camera only while
     * it is set.
     */
    private static boolean touchDown = false;

    /**
     * Resets the screen for a new level: slots, radar, timers and letterbox. It allocates
     * cooldowns with all six spells marked absent (-1), so it must run before update, render or a
     * rebuild that touches spells.
     */
    public static void setup() {
        resetSlots();
        radarOffset = 0;
        screenMode = 0;
        holdTimer = 0;
        // Starting at the cap means the first press can never count as a double press.
        repeatTimer = 6;
        doublePressed = false;
        ready = true;
        animStep = 0;
        stepCounter = 0;
        cooldowns = new int[6];
        for (int i = 0; i < 6; i++) {
            cooldowns[i] = -1;
        }

        flashTimer = 0;
        letterboxHeight = 0;
        letterboxShown = false;
    }

    /**
     * Clears cursors, scroll and counts, and reloads the enable masks from the world's locked bit
     * sets. Only the low 16 bits are inverted: locked cards get a 0 bit and every bit from 16 up
     * becomes 1. Example: lockedBuildings 5 disables building cards 0 and 2. This fills no
     * slotCards; rebuildSlots does that when the picker opens. It also turns the radar off (phase
     * 4) and hides the letterbox.
     */
    public static void resetSlots() {
        int i;
        for (i = 0; i < 3; i++) {
            slotMask[i] = 0;
            slotCursor[i] = 0;
            slotScroll[i] = 0;
            slotCount[i] = 0;
        }

        swipeAccumulator = 0;
        slotMask[0] = ~(World.lockedBuildings & 65535);
        slotMask[1] = ~(World.lockedUnits & 65535);
        slotMask[2] = ~(World.lockedSpells & 65535);
        letterboxHeight = 0;
        letterboxShown = false;
        phase = 4;
        rangeBoostTimer = 0;
        showPowerBar = true;
        pickerBlocked = false;
    }

    /**
     * Per-tick step. It counts down spell cooldowns (only while World.canAct(0) holds and
     * screenMode is below 4), counts down flashTimer, eases the letterbox, then runs the handler
     * for the current screenMode. Touch input arrives through GameMain.inputFlags bits, and most
     * branches that act on a bit reset the whole field to 0.
     */
    public static void update() {
        if (lastMoney != World.money) {
            lastMoney = World.money;
        }

        for (int i = 0; i < 6; ++i) {
            // Cooldowns of 0 (ready) and -1 (absent) are left alone. drawSpellTimers lifts a 0
            // back to 10, so a ready spell whose timer is drawn cycles between 10 and 0.
            if (cooldowns[i] > 0 && World.canAct(0) && screenMode < 4) {
                cooldowns[i]--;
            }
        }

        if (flashTimer > 0 && screenMode != 4) {
            --flashTimer;
        }

        // Moves 6 pixels per tick, so a full slide between 0 and 24 takes four ticks. The clamps
        // keep the height inside 0..24 if it was set off the 6-pixel grid.
        if (letterboxShown) {
            if (letterboxHeight < 24) {
                letterboxHeight += 6;
            }

            if (letterboxHeight > 24) {
                letterboxHeight = 24;
            }
        } else {
            if (letterboxHeight > 0) {
                letterboxHeight -= 6;
            }

            if (letterboxHeight < 0) {
                letterboxHeight = 0;
            }
        }

        switch (screenMode) {
        // Mode 0 draws only the scheduler layer, and its first update takes one radar step and
        // hands over to mode 1.
        case 0:
            updateRadar();
            setScreenMode(1, true);
            return;
        // Main map view. It handles the group key (tap, double tap, hold), unit AI, and the touch
        // bits that open the card picker.
        case 1:
            updateRadar();
            // A press of key 32, or touch bit 1, starts a tap. Within six ticks of the previous
            // release it is a double press, and the camera centres on the selected group's leader.
            // Otherwise the repeat timer restarts at 0.
            if (GameCanvas.wasPressed(32) || (GameMain.inputFlags & 1) != 0) {
                holdTimer = 0;
                if (repeatTimer < 6) {
                    Entity entity;
                    if (World.groupLeader(World.selectedGroup) != -1 && (entity = (Unit) World.getEntity(World.groupLeader(World.selectedGroup))) != null) {
                        // The view is centred on the leader and clamped to the map. Example: a
                        // leader at x 50 with playWidth 176 gives newX -38, clamped to 0.
                        int newX = entity.x - (GameMain.playWidth >> 1);
                        int newY = entity.y - (GameMain.playHeight >> 1);
                        if (newX < 0) {
                            newX = 0;
                        }

                        if (newX > Level.mapWidth - GameMain.playWidth) {
                            newX = Level.mapWidth - GameMain.playWidth;
                        }

                        if (newY < 0) {
                            newY = 0;
                        }

                        if (newY > Level.mapHeight - GameMain.playHeight) {
                            newY = Level.mapHeight - GameMain.playHeight;
                        }

                        // The camera jumps only when some other group also has a leader, the same
                        // test that allows group cycling.
                        if (hasOtherGroup()) {
                            Camera.moveTo(newX, newY);
                        }
                    }

                    doublePressed = true;
                    repeatTimer = 6;
                } else {
                    repeatTimer = 0;
                }
            }

            if (GameCanvas.isHeld(32)) {
                // Holding the key past 16 ticks with units under control opens the group picker.
                // Holds that followed a double press are ignored.
                if (!doublePressed && ++holdTimer > 16 && UnitAi.inCombat && !pickerBlocked) {
                    holdTimer = 0;
                    setScreenMode(3, true);
                }
            } else if (++repeatTimer > 6) {
                repeatTimer = 6;
            }

            // Touch bit 1 is tested both at the press check above and here in the same tick, and
            // is cleared only here, so one touch acts as press and release together. A single
            // press cycles selectedGroup through 1 and 2, skipping groups without a leader.
            // hasOtherGroup guarantees that the loop finds one.
            if (GameCanvas.isReleased(32) || (GameMain.inputFlags & 1) != 0) {
                GameMain.inputFlags = 0;
                if (!doublePressed && hasOtherGroup()) {
                    do {
                        if (++World.selectedGroup >= 3) {
                            World.selectedGroup = 1;
                        }
                    } while (World.groupLeader(World.selectedGroup) == -1);

                    UnitAi.refreshSelection();
                }

                doublePressed = false;
                holdTimer = 0;
            }

            UnitAi.update();
            // Bit 256, set by a tap on the slot icon, opens the picker only when some slot holds a
            // card id above 0. Slots are searched in the order 1, 0, 2, and the first hit stops
            // the search.
            if ((GameMain.inputFlags & 256) != 0) {
                GameMain.inputFlags = 0;
                byte[] cards = slotCards[1];
                byte count = slotCount[1];
                boolean hasCards = false;

                for (int i = 0; i < count; ++i) {
                    if (cards[i] > 0) {
                        hasCards = true;
                        break;
                    }
                }

                if (!hasCards) {
                    cards = slotCards[0];
                    count = slotCount[0];

                    for (int i = 0; i < count; ++i) {
                        if (cards[i] > 0) {
                            hasCards = true;
                            break;
                        }
                    }
                }

                if (!hasCards) {
                    cards = slotCards[2];
                    count = slotCount[2];

                    for (int i = 0; i < count; ++i) {
                        if (cards[i] > 0) {
                            hasCards = true;
                            break;
                        }
                    }
                }

                if (hasCards) {
                    setScreenMode(2, true);
                    if (autoSwap) {
                        savedSlot = selectedSlot;
                    }
                }
            }

            // Bit 512 is set by onPress when it opens spell aiming directly. Here it is only
            // cleared.
            if ((GameMain.inputFlags & 512) != 0) {
                GameMain.inputFlags = 0;
            }

            return;
        // Card picker. In the non-map steps, the tab keys or touch bit 16 switch slots and drop
        // back to browsing. The back key (32 or bit 1) resets the camera mode, returns to mode 1
        // and, under autoSwap, restores the saved slot.
        case 2: {
            updateRadar();
            if (subMode != 5 && subMode != 2 && subMode != 3 && subMode != 4) {
                // isHeld rather than isReleased lets swipeTab count held ticks, so two ticks in a
                // row move one tab.
                if (!GameCanvas.isHeld(2052) && (GameMain.inputFlags & 16) == 0) {
                    if (GameCanvas.isHeld(8200)) {
                        swipeTab(1);
                        setSubMode(0);
                    } else {
                        swipeAccumulator = 0;
                    }
                } else {
                    swipeTab(-1);
                    setSubMode(0);
                }

                if (GameCanvas.isReleased(32) || (GameMain.inputFlags & 1) != 0) {
                    GameMain.inputFlags = 0;
                    Camera.setMode(0);
                    setScreenMode(1, true);
                    if (autoSwap) {
                        selectedSlot = savedSlot;
                    }

                    return;
                }
            }

            byte[] cards = slotCards[selectedSlot];
            switch (subMode) {
            // Browsing: up and down (or bits 4 and 8) move the cursor with wrap-around. Select
            // (key 4112 or bit 64) acts on the highlighted card.
            case 0:
                if (GameCanvas.isReleased(513) || (GameMain.inputFlags & 4) != 0) {
                    GameMain.inputFlags = 0;
                    GameCanvas.resetKeys(1);
                    moveCursor(selectedSlot, -1);
                } else if (GameCanvas.isReleased(32770) || (GameMain.inputFlags & 8) != 0) {
                    GameMain.inputFlags = 0;
                    GameCanvas.resetKeys(1);
                    moveCursor(selectedSlot, 1);
                } else {
                    if (!GameCanvas.isReleased(4112) && (GameMain.inputFlags & 64) == 0) {
                        break;
                    }

                    GameMain.inputFlags = 0;
                    GameCanvas.resetKeys(1);
                    // A cursor of -1 means the slot is empty, and ids of 50 and up are locked
                    // cards. Select does nothing for either.
                    if (slotCursor[selectedSlot] == -1 || cards[slotCursor[selectedSlot]] >= 50) {
                        break;
                    }

                    // Buildings: card 12 opens subMode 5 even at the building limit. Any other
                    // building needs room under the limit and money covering building stat 15, the
                    // cost that placement later deducts.
                    if (selectedSlot == 0) {
                        if (World.buildingCount == World.buildingLimit && cards[slotCursor[selectedSlot]] != 12) {
                            break;
                        }

                        if (cards[slotCursor[selectedSlot]] == 12) {
                            setSubMode(5);
                            return;
                        }

                        byte card = slotCards[selectedSlot][slotCursor[selectedSlot]];
                        if (World.buildingStat(World.faction, card, 15) <= World.money) {
                            pendingCard = card;
                            setSubMode(2);
                        }
                        return;
                    }

                    // Units need room under the unit limit and World.canAct(0). The money check
                    // sits in setSubMode(1), which leaves subMode at 0 when funds are short.
                    if (selectedSlot == 1) {
                        if (World.unitCount == World.unitLimit || !World.canAct(0)) {
                            break;
                        }

                        setSubMode(1);
                        return;
                    }

                    // Spells need a cooldown of exactly 0, plus World.canAct(0). Touch activation
                    // in onPress accepts up to 10.
                    if (selectedSlot == 2 && cooldowns[cards[slotCursor[selectedSlot]]] == 0 && World.canAct(0)) {
                        pendingSpell = slotCards[selectedSlot][slotCursor[selectedSlot]];
                        setSubMode(3);
                        return;
                    }
                }
                break;
            // Choosing a group for a unit. followDelay counts down, and the camera follows the
            // chosen group's leader 14 ticks after entry or after the last group change.
            case 1: {
                int leader;
                if (--followDelay == 0 && (leader = World.groupLeader(chosenGroup)) != -1) {
                    Camera.follow(leader);
                }

                // a scripted event may force the group for this unit
                int forcedGroup = -1;
                // Scans the 8 scheduler slots. An active type-5 task whose group field equals the
                // highlighted unit card, and whose focus field is positive, forces that focus as
                // the group. The last matching slot wins.
                for (int i = 0; i < 8; ++i) {
                    if (TaskScheduler.slots[i][TaskScheduler.SLOT_ACTIVE] == 1) {
                        if (TaskScheduler.slots[i][TaskScheduler.SLOT_TYPE] == 5) {
                            int group = TaskScheduler.slots[i][TaskScheduler.SLOT_FOCUS];
                            if (TaskScheduler.slots[i][TaskScheduler.SLOT_GROUP] == slotCards[selectedSlot][slotCursor[selectedSlot]] && group > 0) {
                                forcedGroup = group;
                            }
                        }
                    }
                }

                if (forcedGroup >= 0) {
                    chosenGroup = forcedGroup;
                }

                // The left key lowers the group to a minimum of 1 and the right key raises it to a
                // maximum of 2. A forced group overrides either move.
                if (GameCanvas.isReleased(513)) {
                    if (chosenGroup > 1) {
                        chosenGroup--;
                    }

                    followDelay = 14;
                    if (forcedGroup >= 0) {
                        chosenGroup = forcedGroup;
                        return;
                    }
                    break;
                }

                if (GameCanvas.isReleased(32770)) {
                    if (chosenGroup < 2) {
                        chosenGroup++;
                    }

                    if (forcedGroup >= 0) {
                        chosenGroup = forcedGroup;
                    }

                    followDelay = 14;
                    return;
                }

                // Confirm (key 4112 or bit 64) queues the unit at the producer World.findProducer
                // returns. This needs money covering unit stat 10, room under the unit limit, and
                // a disabled counter of 0 or less for that producer. Either way the picker returns
                // to browsing.
                if (!GameCanvas.isReleased(4112) && (GameMain.inputFlags & 64) == 0) {
                    break;
                }

                GameMain.inputFlags = 0;
                if (forcedGroup >= 0) {
                    chosenGroup = forcedGroup;
                }

                byte card;
                if (World.unitStat(card = slotCards[selectedSlot][slotCursor[selectedSlot]], 10) <= World.money && World.unitCount < World.unitLimit) {
                    Building producer = World.findProducer(card, 0);
                    if (producer != null && World.disabled[producer.owner][producer.unitType] <= 0) {
                        producer.queueUnit(card);
                    }
                }

                setSubMode(0);
                GameCanvas.resetKeys(1);
                return;
            }
            // Placing a building. For card 2 the point snaps each tick to an entity within 64 of
            // the cursor, one pixel below it, when canPlaceAt accepts that spot. Otherwise the
            // free cursor point is used.
            case 2:
                if (pendingCard == 2) {
                    Entity entity;
                    if ((entity = World.findEntityNear(UnitAi.centerX, UnitAi.centerY, 64)) != null) {
                        snapped = true;
                        targetX = entity.x;
                        targetY = entity.y + 1;
                        if (!canPlaceAt(targetX, targetY)) {
                            snapped = false;
                        }
                    } else {
                        snapped = false;
                    }
                }

                if (GameCanvas.isReleased(32) || (GameMain.inputFlags & 1) != 0) {
                    GameMain.inputFlags = 0;
                    setSubMode(0);
                    return;
                }

                // Placement confirms only on key 4112 or touch bit 128 (the double tap). Bit 64
                // from the card list does not place.
                if (!GameCanvas.isReleased(4112) && (GameMain.inputFlags & 128) == 0) {
                    return;
                }

                GameMain.inputFlags = 0;
                int cost = World.buildingStat(World.faction, pendingCard, 15);
                boolean placed;
                // Placement fails when the cost exceeds money, the building limit is reached,
                // World.disabled[0][0] is positive, or canPlaceAt rejects the point. Card 2 also
                // needs an entity near the chosen point and is moved onto it. A failure keeps
                // subMode 2, so the player can try another spot.
                placement: {
                    if (cost > World.money) {
                        placed = false;
                    } else if (World.buildingCount >= World.buildingLimit) {
                        placed = false;
                    } else if (World.disabled[0][0] > 0) {
                        placed = false;
                    } else {
                        int placeX = UnitAi.centerX;
                        int placeY = UnitAi.centerY;
                        if (snapped) {
                            placeX = targetX;
                            placeY = targetY;
                        }

                        if (!canPlaceAt(placeX, placeY)) {
                            placed = false;
                        } else {
                            if (pendingCard == 2) {
                                Entity entity;
                                if ((entity = World.findEntityNear(placeX, placeY, 64)) == null) {
                                    placed = false;
                                    break placement;
                                }

                                placeX = entity.x;
                                placeY = entity.y + 1;
                            }

                            Building building;
                            // The cost is charged to whichever owner the new building reports, and
                            // that owner's build count rises. When placeBuilding returns null,
                            // nothing is charged but the step still ends as placed.
                            if ((building = World.placeBuilding(pendingCard, placeX, placeY, 0, World.faction)) != null) {
                                if (building.owner == 0) {
                                    World.money -= World.buildingStat(building.faction, pendingCard, 15);
                                    World.buildCounts[0]++;
                                } else if (building.owner == 1) {
                                    World.enemyMoney -= World.buildingStat(building.faction, pendingCard, 15);
                                    World.buildCounts[1]++;
                                }
                            }

                            placed = true;
                        }
                    }
                }

                if (placed) {
                    setSubMode(0);
                }

                GameCanvas.resetKeys(1);
                return;
            // Aiming a spell at the cursor. A confirm is ignored while UnitAi.chooseAction returns
            // 2. Spells 0 to 3 and 5 fire at once and return to mode 1. Spell 4 starts a marked
            // spell and waits in subMode 4 for its second point.
            case 3:
                if (GameCanvas.isReleased(32) || (GameMain.inputFlags & 1) != 0) {
                    GameMain.inputFlags = 0;
                    setSubMode(0);
                    return;
                }

                if (!GameCanvas.isReleased(4112) && (GameMain.inputFlags & 128) == 0) {
                    return;
                }

                GameMain.inputFlags = 0;
                if (UnitAi.chooseAction() == 2) {
                    return;
                }

                boolean waitForTarget = false;
                switch (pendingSpell) {
                case 0:
                    World.castRadialSpell(0, UnitAi.centerX, UnitAi.centerY);
                    break;
                case 1:
                    World.castDirectedSpell(0, UnitAi.centerX, UnitAi.centerY);
                    break;
                case 2:
                    World.castRingSpell(0, UnitAi.centerX, UnitAi.centerY);
                    break;
                case 3:
                    World.castSquareSpell(0, UnitAi.centerX, UnitAi.centerY);
                    break;
                case 4:
                    World.beginMarkedSpell(UnitAi.centerX, UnitAi.centerY);
                    setSubMode(4);
                    waitForTarget = true;
                    break;
                case 5:
                    World.castOvalSpell(0, UnitAi.centerX, UnitAi.centerY);
                    break;
                default:
                    break;
                }

                GameCanvas.resetKeys(2);
                if (!waitForTarget) {
                    setScreenMode(1, true);
                }
                return;
            // Second point of spell 4. Back cancels the marked spell and returns to browsing.
            // Confirm finishes it at the cursor unless chooseAction returns 2, and then returns to
            // mode 1 either way.
            case 4:
                if (GameCanvas.isReleased(32) || (GameMain.inputFlags & 1) != 0) {
                    GameMain.inputFlags = 0;
                    setSubMode(0);
                    switch (pendingSpell) {
                    case 4:
                        World.cancelMarkedSpell();
                        return;
                    default:
                        return;
                    }
                }

                if (!GameCanvas.isReleased(4112) && (GameMain.inputFlags & 128) == 0) {
                    return;
                }

                GameMain.inputFlags = 0;
                switch (pendingSpell) {
                case 4:
                    if (UnitAi.chooseAction() != 2) {
                        World.finishMarkedSpell(UnitAi.centerX, UnitAi.centerY);
                        Effects.spellFinished();
                    }
                    break;
                default:
                    break;
                }

                setScreenMode(1, true);
                return;
            // Picking an own building. Confirm puts the entity under UnitAi.targetId into state 4
            // when it has kind 6, a unitType other than 0, and owner 0. findTarget refreshes the
            // target every tick.
            case 5:
                if (GameCanvas.isReleased(32) || (GameMain.inputFlags & 1) != 0) {
                    GameMain.inputFlags = 0;
                    setSubMode(0);
                    return;
                }

                if (GameCanvas.isReleased(4112) || (GameMain.inputFlags & 128) != 0) {
                    GameMain.inputFlags = 0;
                    Entity entity;
                    Building building;
                    if ((entity = World.getEntity(UnitAi.targetId)) != null && entity.kind == 6 && (building = (Building) entity).unitType != 0 && building.owner == 0) {
                        building.setState(4);
                    }
                }

                UnitAi.findTarget();
                break;
            default:
                break;
            }

            return;
        }
        // Group picker, driven by presses rather than releases. Back restores the group selected
        // before opening. Left and right step between 1 and 2. Confirm (4112 or bit 64) issues an
        // order through UnitAi and then also restores the saved group.
        case 3:
            updateRadar();
            if (GameCanvas.wasPressed(32)) {
                World.selectedGroup = savedGroup;
                setScreenMode(1, true);
            } else if (GameCanvas.wasPressed(513)) {
                if (World.selectedGroup > 1) {
                    World.selectedGroup--;
                }
            } else if (GameCanvas.wasPressed(32770)) {
                if (World.selectedGroup < 2) {
                    World.selectedGroup++;
                }
            } else if (GameCanvas.isReleased(4112) || (GameMain.inputFlags & 64) != 0) {
                UnitAi.issueOrder();
                World.selectedGroup = savedGroup;
                setScreenMode(1, true);
            }

            return;
        // Paged text screen. The radar keeps animating under it.
        case 4:
            updateRadar();
            PagedTextScreen.update();
            return;
        // Level end. The key finishes the level only once World.levelEnded is set, endDelay is 0
        // and the background transition is over, the same test render uses to show the soft key.
        case 5:
            if (GameCanvas.wasPressed(32) || (GameMain.inputFlags & 1) != 0) {
                GameMain.inputFlags = 0;
                if (World.levelEnded && World.endDelay == 0 && Background.transitionTimer <= 0) {
                    World.finishLevel();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Advances the radar animation alone, without handling input or the other timers.
     */
    public static void tick() {
        updateRadar();
    }

    public static void renderRadar(Graphics g) {
        drawRadar(g);
    }

    /**
     * Draws the current screenMode. Mode 1 shows the map HUD, mode 2 a picker step or the map
     * targeting overlay with the HUD, mode 3 the group picker at the cursor, mode 4 the text
     * screen and mode 5 the end view. Every mode ends with the right soft key, text 9.
     */
    public static void render(Graphics g) {
        switch (screenMode) {
        case 0:
            TaskScheduler.render(g);
            break;
        case 1: {
            Sprite hud = Assets.sprites[11];
            UnitAi.playAnimation(g);
            drawTopBar(g);
            drawRadar(g);
            drawCounters();
            GfxUtil.setFont(GameMain.fonts[4]);
            if (hasOtherGroup()) {
                drawSoftKey(GfxUtil.getText(11, GameMain.textBuffer), true, 4, true);
            }

            // This repeats update's bit-256 search, so the slot icon appears exactly when that tap
            // would open the picker, except under autoSwap. Its frame depends on selectedSlot.
            byte[] cards = slotCards[1];
            int count = slotCount[1];
            boolean hasCards = false;

            for (int i = 0; i < count; ++i) {
                if (cards[i] > 0) {
                    hasCards = true;
                    break;
                }
            }

            if (!hasCards) {
                cards = slotCards[0];
                count = slotCount[0];

                for (int i = 0; i < count; ++i) {
                    if (cards[i] > 0) {
                        hasCards = true;
                        break;
                    }
                }
            }

            if (!hasCards) {
                cards = slotCards[2];
                count = slotCount[2];

                for (int i = 0; i < count; ++i) {
                    if (cards[i] > 0) {
                        hasCards = true;
                        break;
                    }
                }
            }

            int icon = 26;
            switch (selectedSlot) {
            case 0:
                icon = 26;
                break;
            case 1:
                icon = 127;
                break;
            case 2:
                icon = 116;
                break;
            default:
                break;
            }

            if (hasCards && !autoSwap) {
                hud.drawAnchored(icon, GameMain.playWidth >> 1, GameMain.topBarHeight + GameMain.playHeight, 0, 33);
            }

            drawSpellTimers();
            TaskScheduler.render(g);
            drawLetterbox(g);
            break;
        }
        case 2: {
            Sprite hud = Assets.sprites[11];
            switch (subMode) {
            case 0: {
                hud.drawFrame(3, GameMain.screenWidth, 140, 0);
                hud.drawFrame(3, GameMain.screenWidth, 60, 0);
                hud.drawFrame(3, GameMain.screenWidth, 0, 0);
                drawTabs(selectedSlot);
                drawCards(g, selectedSlot, true);
                // Info box for the highlighted card, on the cursor's row at y = 150 + (cursor -
                // scroll) * 39. Example: cursor 3 with scroll 1 gives y 228.
                int slot = selectedSlot;
                Sprite panel = Assets.sprites[11];
                byte cursor = slotCursor[slot];
                byte scroll = slotScroll[slot];
                byte[] cards = slotCards[slot];
                int typeTextId = 0;
                if (cursor != -1) {
                    int rowY = 150 + (cursor - scroll) * 39;
                    int textBase = 0;
                    int cost = 0;
                    // Locked ids are stored as id + 50, so the offset is stripped before looking
                    // up texts and stats.
                    int card = cards[cursor] < 50 ? cards[cursor] : cards[cursor] - 50;
                    // For units, a type-line text id is chosen from the unit id. Ids not listed
                    // keep 0.
                    if (slot == 1) {
                        switch (card) {
                        case 0:
                        case 7:
                        case 10:
                        case 12:
                            typeTextId = 124;
                            break;
                        case 1:
                            typeTextId = 130;
                            break;
                        case 2:
                        case 9:
                            typeTextId = 125;
                            break;
                        case 3:
                            typeTextId = 129;
                            break;
                        case 4:
                            typeTextId = 136;
                            break;
                        case 8:
                        case 11:
                            typeTextId = 126;
                            break;
                        case 13:
                            typeTextId = 128;
                            break;
                        case 14:
                            typeTextId = 127;
                            break;
                        default:
                            break;
                        }
                    }

                    if (cards[cursor] >= 50) {
                        // locked card: list the missing requirements
                        int requirements = 0;
                        int tech = 0;
                        switch (slot) {
                        case 0:
                            textBase = 42 + World.faction * 10;
                            requirements = World.buildingStat(World.faction, card, 3);
                            break;
                        case 1:
                            textBase = 27;
                            requirements = World.unitStat(card, 24);
                            break;
                        case 2:
                            textBase = 65;
                            requirements = World.spellStat(card, 1);
                            break;
                        default:
                            break;
                        }

                        if (titleTextKey != textBase + card) {
                            GfxUtil.getText(textBase + card, titleText);
                            titleTextKey = textBase + card;
                        }

                        valueText = GfxUtil.getText(75, valueText);

                        // Walks the requirement bits from bit 0 upward. Each set bit whose tech
                        // index has no owned kind-6 entity fetches that tech's name text. Example:
                        // requirements 5 checks tech 0 and tech 2.
                        for (; requirements != 0; requirements >>= 1) {
                            if ((requirements & 1) != 0 && World.countOwned(6, tech, 0) == 0) {
                                GameMain.textBuffer = GfxUtil.getText(42 + World.faction * 10 + tech, GameMain.textBuffer);
                            }

                            tech++;
                        }

                        // Locked cards draw their text in font 5, the same font used for cards the
                        // player can't afford.
                        GfxUtil.setFont(GameMain.fonts[5]);
                        valueText = valueText.append(GameMain.textBuffer);
                        GfxUtil.getText(typeTextId, typeText);
                    } else {
                        // Spells get a one-line box with just the name. Font 5 marks a cooldown of
                        // 14 ticks or more, and the break skips the shared box code below.
                        if (slot == 2) {
                            int maxWidth = GameMain.panelX - 30 - 13;
                            if (titleTextKey != card + 65) {
                                GfxUtil.getText(card + 65, titleText);
                                titleTextKey = card + 65;
                            }

                            if (cooldowns[card] / 14 != 0) {
                                GfxUtil.setFont(GameMain.fonts[5]);
                            } else {
                                GfxUtil.setFont(GameMain.fonts[4]);
                            }

                            int extra;
                            // The box is a left cap, one or more 16-pixel middle pieces and a
                            // right cap. Text width plus 10 beyond 51 pixels needs extra pieces.
                            // Example: a 90-pixel title gives extra 49, segments 4 and boxWidth
                            // 115.
                            if ((extra = GfxUtil.textWidth(titleText) + 10 - 25 - 26) < 0) {
                                extra = 0;
                            }

                            int segments = extra / 16 + 1;
                            int boxWidth = 51 + (segments << 4);
                            int boxX = GameMain.panelX - 30 - boxWidth;
                            int textY = rowY - GfxUtil.fontHeight() / 2;
                            int partX = boxX + 25;
                            panel.drawFrame(57, partX, rowY, 0);
                            partX += 8;

                            for (int i = 0; i < segments; ++i) {
                                panel.drawFrame(58, partX, rowY, 0);
                                partX += 16;
                            }

                            partX -= 8;
                            panel.drawFrame(59, partX, rowY, 0);
                            if (GfxUtil.textWidth(titleText) >= maxWidth) {
                                GfxUtil.wrapText(titleText, Ui.wrapBuffer, maxWidth, (short) 124);
                                GfxUtil.drawWrapped(titleText, Ui.wrapBuffer, 1, Ui.wrapBuffer[0], boxX + boxWidth / 2, textY - GfxUtil.fontHeight() / 2, 1);
                            } else {
                                GfxUtil.drawText(titleText, boxX + boxWidth / 2, textY, 1);
                            }

                            GfxUtil.setFont(GameMain.fonts[4]);
                            break;
                        }

                        // Card 12 in the building slot has no price. Cost -1 hides the value line
                        // and centres the title, and textBase 77 - card makes the title text id
                        // 77.
                        if (slot == 0) {
                            if (cards[cursor] == 12) {
                                textBase = 77 - card;
                                cost = -1;
                            } else {
                                textBase = 42 + World.faction * 10;
                                cost = World.buildingStat(World.faction, card, 15);
                            }
                        } else if (slot == 1) {
                            textBase = 27;
                            cost = World.unitStat(card, 10);
                        }

                        // Cached by titleTextKey, so the value line (text 76 followed by the cost)
                        // and the type line are rebuilt only when the highlighted card changes.
                        if (titleTextKey != textBase + card) {
                            GfxUtil.getText(textBase + card, titleText);
                            GfxUtil.getText(76, valueText);
                            valueText = Background.appendNumber(valueText, cost, 0);
                            titleTextKey = textBase + card;
                            if (slot == 1) {
                                GfxUtil.getText(typeTextId, typeText);
                            }
                        }

                        // Font 5 marks a card that can't be used now: too expensive, or a unit
                        // while World.canAct(0) is false.
                        if (cost <= World.money && (World.canAct(0) || slot == 0)) {
                            GfxUtil.setFont(GameMain.fonts[4]);
                        } else {
                            GfxUtil.setFont(GameMain.fonts[5]);
                        }
                    }

                    // The box grows to the widest of the title, the value and, for units, the type
                    // line, capped at panelX - 55.
                    int titleWidth = GfxUtil.textWidth(titleText);
                    int valueWidth = GfxUtil.textWidth(valueText);
                    int typeWidth = GfxUtil.textWidth(typeText);
                    int textWidth = titleWidth > valueWidth ? titleWidth : valueWidth;
                    if (slot == 1) {
                        textWidth = textWidth > typeWidth ? textWidth : typeWidth;
                    }

                    if (textWidth > GameMain.panelX - 30 - 25) {
                        textWidth = GameMain.panelX - 30 - 25;
                    }

                    int extra;
                    if ((extra = textWidth + 10 - 25 - 26) < 0) {
                        extra = 0;
                    }

                    int segments = extra / 16 + 1;
                    int boxWidth = 51 + (segments << 4);
                    int boxX = GameMain.panelX - 30 - boxWidth;
                    int textY;
                    if (cost < 0) {
                        textY = rowY - GfxUtil.fontHeight() / 2;
                    } else {
                        textY = rowY - GfxUtil.fontHeight();
                    }

                    // Frames 97-99 are used when one line is wider than maxWidth and will wrap,
                    // and frames 100-102 when at least two lines are.
                    int leftFrame = 57;
                    int middleFrame = 58;
                    int rightFrame = 59;
                    int maxWidth = GameMain.panelX - 30 - 13;
                    if (titleWidth > maxWidth || valueWidth > maxWidth || typeWidth > maxWidth) {
                        leftFrame = 97;
                        middleFrame = 98;
                        rightFrame = 99;
                        if (titleWidth > maxWidth && valueWidth > maxWidth || titleWidth > maxWidth && typeWidth > maxWidth || valueWidth > maxWidth && typeWidth > maxWidth) {
                            leftFrame = 100;
                            middleFrame = 101;
                            rightFrame = 102;
                        }
                    }

                    int partX = boxX + 25;
                    panel.drawFrame(leftFrame, partX, rowY, 0);
                    partX += 8;

                    for (int i = 0; i < segments; ++i) {
                        panel.drawFrame(middleFrame, partX, rowY, 0);
                        partX += 16;
                    }

                    partX -= 8;
                    panel.drawFrame(rightFrame, partX, rowY, 0);
                    // Units show three lines in the order title, type, value. Their text starts
                    // half a line higher, and the value sits two lines below the title instead of
                    // one.
                    int valueLine = 1;
                    int lineHeight = GfxUtil.fontHeight();
                    if (slot == 1) {
                        textY -= lineHeight >> 1;
                        valueLine = 2;
                    }

                    // Each extra wrapped line shifts the block up, keeping it centred on the row.
                    if (titleWidth > maxWidth && valueWidth > maxWidth || titleWidth > maxWidth && typeWidth > maxWidth || valueWidth > maxWidth && typeWidth > maxWidth) {
                        textY -= lineHeight;
                    }

                    if (titleWidth > maxWidth) {
                        GfxUtil.wrapText(titleText, Ui.wrapBuffer, maxWidth, (short) 124);
                        if (slot != 1) {
                            textY -= lineHeight >> 1;
                        }

                        GfxUtil.drawWrapped(titleText, Ui.wrapBuffer, 1, Ui.wrapBuffer[0], boxX + boxWidth / 2, textY, 1);
                        textY += lineHeight;
                    } else {
                        GfxUtil.drawText(titleText, boxX + boxWidth / 2, textY, 1);
                    }

                    // With cost -1 (card 12) only the title is drawn.
                    if (cost >= 0) {
                        if (valueWidth > maxWidth) {
                            GfxUtil.wrapText(valueText, Ui.wrapBuffer, maxWidth, (short) 124);
                            // When the type line also wraps, the value moves down one more line,
                            // and textY is restored afterward so the type line keeps its place.
                            if (typeWidth > maxWidth) {
                                textY += lineHeight;
                            }

                            GfxUtil.drawWrapped(valueText, Ui.wrapBuffer, 1, Ui.wrapBuffer[0], boxX + boxWidth / 2, textY + valueLine * lineHeight, 1);
                            if (typeWidth > maxWidth) {
                                textY -= lineHeight;
                            }
                        } else {
                            if (typeWidth > maxWidth) {
                                textY += lineHeight;
                            }

                            GfxUtil.drawText(valueText, boxX + boxWidth / 2, textY + valueLine * lineHeight, 1);
                            if (typeWidth > maxWidth) {
                                textY -= lineHeight;
                            }
                        }

                        if (slot == 1) {
                            if (typeWidth > maxWidth) {
                                GfxUtil.wrapText(typeText, Ui.wrapBuffer, maxWidth, (short) 124);
                                GfxUtil.drawWrapped(typeText, Ui.wrapBuffer, 1, Ui.wrapBuffer[0], boxX + boxWidth / 2, textY + lineHeight, 1);
                            } else {
                                GfxUtil.drawText(typeText, boxX + boxWidth / 2, textY + lineHeight, 1);
                            }
                        }

                        GfxUtil.setFont(GameMain.fonts[4]);
                    }
                }
                break;
            }
            // The list is drawn without scroll arrows, with the group picker beside the
            // highlighted row.
            case 1: {
                hud.drawFrame(3, GameMain.screenWidth, 140, 0);
                hud.drawFrame(3, GameMain.screenWidth, 60, 0);
                hud.drawFrame(3, GameMain.screenWidth, 0, 0);
                drawTabs(selectedSlot);
                drawCards(g, selectedSlot, false);
                int rowY = 150 + (slotCursor[selectedSlot] - slotScroll[selectedSlot]) * 39;
                drawGroupPicker(GameMain.groupPickerX, rowY, chosenGroup, g);
                break;
            }
            // Placement overlay. Each interior tile of the wanted kind (1, or 6 for card 2) gets a
            // line on each side whose neighbour is of another kind and not 12. The first such side
            // also outlines the tile. Tiles are 6 pixels. The border rows and columns are skipped
            // so neighbour lookups stay on the map.
            case 2: {
                g.setColor(65280);
                int tileKind = 1;
                if (pendingCard == 2) {
                    tileKind = 6;
                }

                // outline the tiles where the building may stand
                for (int row = 1; row < Level.rows - 1; ++row) {
                    for (int col = 1; col < Level.cols - 1; ++col) {
                        // An exception from a tile or region lookup skips only that tile.
                        try {
                            // Regions cover 4 by 4 tiles with two bytes each. The second byte
                            // holds flags, and card 2 needs bit 8.
                            byte region = Level.regionData[(row / 4 * Level.regionCols + col / 4 << 1) + 1];
                            if ((Level.tiles[row * Level.cols + col] & 127) == tileKind && ((region & 8) != 0 || pendingCard != 2)) {
                                boolean firstEdge = true;
                                int neighbour;
                                if ((neighbour = Level.tiles[row * Level.cols + (col - 1)] & 127) != tileKind && neighbour != 12) {
                                    g.drawLine(col * 6 - Camera.posX, row * 6 - Camera.posY + GameMain.topBarHeight, col * 6 - Camera.posX, (row + 1) * 6 - Camera.posY + GameMain.topBarHeight);
                                    g.setColor(52224);
                                    g.drawRect(col * 6 - Camera.posX, row * 6 - Camera.posY + GameMain.topBarHeight, 6, 6);
                                    firstEdge = false;
                                }

                                if ((neighbour = Level.tiles[row * Level.cols + (col + 1)] & 127) != tileKind && neighbour != 12) {
                                    g.drawLine((col + 1) * 6 - Camera.posX, row * 6 - Camera.posY + GameMain.topBarHeight, (col + 1) * 6 - Camera.posX, (row + 1) * 6 - Camera.posY + GameMain.topBarHeight);
                                    if (firstEdge) {
                                        g.setColor(52224);
                                        g.drawRect(col * 6 - Camera.posX, row * 6 - Camera.posY + GameMain.topBarHeight, 6, 6);
                                        firstEdge = false;
                                    }
                                }

                                if ((neighbour = Level.tiles[(row - 1) * Level.cols + col] & 127) != tileKind && neighbour != 12) {
                                    g.drawLine(col * 6 - Camera.posX, row * 6 - Camera.posY + GameMain.topBarHeight, (col + 1) * 6 - Camera.posX, row * 6 - Camera.posY + GameMain.topBarHeight);
                                    if (firstEdge) {
                                        g.setColor(52224);
                                        g.drawRect(col * 6 - Camera.posX, row * 6 - Camera.posY + GameMain.topBarHeight, 6, 6);
                                        firstEdge = false;
                                    }
                                }

                                if ((neighbour = Level.tiles[(row + 1) * Level.cols + col] & 127) != tileKind && neighbour != 12) {
                                    g.drawLine(col * 6 - Camera.posX, (row + 1) * 6 - Camera.posY + GameMain.topBarHeight, (col + 1) * 6 - Camera.posX, (row + 1) * 6 - Camera.posY + GameMain.topBarHeight);
                                    if (firstEdge) {
                                        g.setColor(52224);
                                        g.drawRect(col * 6 - Camera.posX, row * 6 - Camera.posY + GameMain.topBarHeight, 6, 6);
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                // The footprint is then shaded at the placement point, in one colour when
                // canPlaceAt accepts it and another when it rejects it. Each cell above 4 fills
                // the 3 by 3 block of cells around it.
                int placeX = UnitAi.centerX;
                int placeY = UnitAi.centerY;
                if (snapped) {
                    placeX = targetX;
                    placeY = targetY;
                }

                // The point snaps to the 6-pixel grid. Example: placeX 100 with offset -10 gives
                // cell 15, drawn from pixel 90.
                int cellX = (placeX + footprintOffsetX) / 6;
                int cellY = (placeY + footprintOffsetY) / 6;
                int startX = cellX * 6;
                int drawY = cellY * 6;
                int maskIndex = 0;
                int color = 65280;
                if (!canPlaceAt(placeX, placeY)) {
                    color = 16711680;
                }

                g.setColor(color);

                for (int row = 0; row < footprintRows; ++row) {
                    int drawX = startX;

                    for (int col = 0; col < footprintCols; ++col) {
                        if (footprint[maskIndex] > 4) {
                            for (int fillX = drawX - 6; fillX <= drawX + 6; fillX += 6) {
                                for (int fillY = drawY - 6; fillY <= drawY + 6; fillY += 6) {
                                    g.fillRect(fillX - Camera.posX, fillY - Camera.posY + GameMain.topBarHeight, 6, 6);
                                }
                            }
                        }

                        drawX += 6;
                        ++maskIndex;
                    }

                    drawY += 6;
                }

                // The range ring is centred on the cursor, not on the snapped point.
                drawBuildRange(g, pendingCard, UnitAi.centerX - Camera.posX, UnitAi.centerY - Camera.posY + GameMain.topBarHeight);
                drawSpellTimers();
                snapped = false;
                break;
            }
            case 3:
                drawActionTarget(g, 3);
                drawSpellTimers();
                break;
            case 4:
                drawActionTarget(g, 4);
                break;
            case 5:
                drawActionTarget(g, 5);
                break;
            default:
                break;
            }

            drawTopBar(g);
            drawRadar(g);
            drawCounters();
            drawSoftKey(GfxUtil.getText(6, Background.sharedText), true, 4, true);
            TaskScheduler.render(g);
            break;
        }
        // The group picker follows the cursor's screen position, clamped to x 32..playWidth-32 and
        // y 96..playHeight-64.
        case 3: {
            int pickerX = UnitAi.centerX - Camera.posX;
            int pickerY = GameMain.topBarHeight + UnitAi.centerY - Camera.posY;
            if (pickerX < 32) {
                pickerX = 32;
            }

            if (pickerX > GameMain.playWidth - 32) {
                pickerX = GameMain.playWidth - 32;
            }

            if (pickerY < 96) {
                pickerY = 96;
            }

            if (pickerY > GameMain.playHeight - 64) {
                pickerY = GameMain.playHeight - 64;
            }

            drawGroupPicker(pickerX, pickerY, World.selectedGroup, g);
            TaskScheduler.render(g);
            break;
        }
        // The map HUD is hidden while the letterbox is on.
        case 4:
            if (!letterboxShown) {
                drawTopBar(g);
                drawRadar(g);
                drawCounters();
            }

            TaskScheduler.render(g);
            drawLetterbox(g);
            PagedTextScreen.render(g);
            break;
        case 5:
            TaskScheduler.render(g);
            drawLetterbox(g);
            // The left soft key (text 14) shows under the same condition that lets update finish
            // the level.
            if (World.levelEnded && World.endDelay == 0 && Background.transitionTimer <= 0) {
                drawSoftKey(GfxUtil.getText(14, Background.sharedText), true, 4, true);
            }
            break;
        default:
            break;
        }

        drawSoftKey(GfxUtil.getText(9, Background.sharedText), false, 4, true);
    }

    /**
     * Switches view only when screen differs. Leaving mode 2 while spell 4 waits for its second
     * point and World.markedSpellState is 0 cancels the marked spell. Entering mode 2 saves the
     * camera, rebuilds the slots and puts every cursor on its first card. Entering mode 3 saves
     * the selected group and raises 0 to 1. Entering mode 5 shows the letterbox, and modes 1 to 3
     * hide it.
     */
    public static void setScreenMode(int screen, boolean modal) {
        if (screenMode != screen) {
            if (screenMode == 2 && subMode == 4 && pendingSpell == 4 && World.markedSpellState == 0) {
                World.cancelMarkedSpell();
            }

            switch (screen) {
            case 1:
                letterboxShown = false;
                World.overlayState = 0;
                break;
            case 2:
                savedCameraX = Camera.posX;
                savedCameraY = Camera.posY;
                rebuildSlots();

                // resetSelection leaves the cursor at -1 for an empty slot.
                for (int i = 0; i < 3; ++i) {
                    resetSelection(i);
                }

                subMode = 0;
                letterboxShown = false;
                break;
            case 3:
                letterboxShown = false;
                savedGroup = World.selectedGroup;
                if (World.selectedGroup == 0) {
                    World.selectedGroup = 1;
                }

                break;
            case 5:
                letterboxShown = true;
                break;
            default:
                break;
            }

            screenMode = screen;
        }
    }

    /**
     * Sets bits in one slot's enable mask, then rebuilds all three slots.
     */
    public static void enableCards(int slot, int cardMask) {
        slotMask[slot] |= cardMask;
        rebuildSlots();
    }

    /**
     * Clears bits in one slot's enable mask, then rebuilds all three slots.
     */
    public static void disableCards(int slot, int cardMask) {
        slotMask[slot] &= ~cardMask;
        rebuildSlots();
    }

    /**
     * Refills every slot in table order. A card is kept when its mask bit is set and its
     * requirement mask is nonzero; a requirement mask of 0 leaves it out. A card whose required
     * techs are all owned (one or more kind-6 entities of each index) is stored as its id,
     * otherwise as id + 50. For spells, the cooldowns are then synced with the new list.
     */
    public static void rebuildSlots() {
        for (int i = 0; i < 3; ++i) {
            byte[] cards = slotCards[i];
            int mask = slotMask[i];
            int count = 0;
            // Faction 0 or 1 picks the table row, and the row length comes from slotTableSize[slot
            // * 2 + faction].
            byte tableSize = slotTableSize[(i << 1) + World.faction];

            for (int j = 0; j < tableSize; ++j) {
                byte card = slotCardTable[i][World.faction][j];
                if ((mask & 1 << card) != 0) {
                    int requirements = 0;
                    switch (i) {
                    case 0:
                        requirements = World.buildingStat(World.faction, card, 3);
                        break;
                    case 1:
                        requirements = World.unitStat(card, 24);
                        break;
                    case 2:
                        requirements = World.spellStat(card, 1);
                        break;
                    default:
                        break;
                    }

                    if (requirements != 0) {
                        int tech = 0;
                        boolean available = true;

                        // Example: requirements 6 checks techs 1 and 2. With tech 1 owned and tech
                        // 2 not, the card is stored as id + 50.
                        for (; requirements != 0; requirements >>= 1) {
                            if ((requirements & 1) != 0 && World.countOwned(6, tech, 0) == 0) {
                                available = false;
                                break;
                            }

                            ++tech;
                        }

                        if (available) {
                            cards[count++] = (byte) card;
                        } else {
                            cards[count++] = (byte) (card + 50);
                        }
                    }
                }
            }

            // 4096 is bit 12, the mask bit for card 12. That card isn't in the table and, when
            // enabled, is appended after the table cards.
            if (i == 0 && (mask & 4096) != 0) {
                cards[count++] = 12;
            }

            slotCount[i] = (byte) count;
            // Spell ids 0 to 5 index cooldowns. A spell already running or ready keeps its value,
            // so a rebuild never restarts a timer.
            if (i == 2) {
                for (int spell = 0; spell < 6; ++spell) {
                    int found = -1;

                    for (int k = 0; k < count; ++k) {
                        if (spell == cards[k] || spell == cards[k] + 50) {
                            found = k;
                        }
                    }

                    // A spell not found as an unlocked entry gets -1 (absent). One that has just
                    // become available starts at 14 times spell stat 0.
                    if (found == -1) {
                        cooldowns[spell] = -1;
                    } else if (cards[found] >= 50) {
                        cooldowns[spell] = -1;
                    } else if (cooldowns[spell] == -1) {
                        cooldowns[spell] = 14 * World.spellStat(spell, 0);
                    }
                }
            }
        }
    }

    /**
     * Puts the cursor on the first card, with the list scrolled to the top.
     */
    public static void resetSelection(int slot) {
        slotCursor[slot] = -1;
        slotScroll[slot] = 0;
        moveCursor(slot, 1);
    }

    /**
     * Steps the cursor with wrap-around and scrolls so it stays among the GameMain.itemRowCount
     * visible rows. Example: with 10 cards and 4 rows, cursor 0 moving -1 wraps to 9 and scroll
     * becomes 6, and cursor 9 moving +1 wraps to 0 and scroll becomes 0.
     */
    private static void moveCursor(int slot, int step) {
        int next = slotCursor[slot] + step;
        // In an empty slot nothing moves, and the cursor keeps its value, -1 after resetSelection.
        if (slotCount[slot] == 0) {
            return;
        }

        if (next < 0) {
            next = slotCount[slot] - 1;
        } else if (next >= slotCount[slot]) {
            next = 0;
        }

        if (next < slotScroll[slot]) {
            slotScroll[slot] = (byte) next;
        } else if (next >= slotScroll[slot] + GameMain.itemRowCount) {
            slotScroll[slot] = (byte) (next - GameMain.itemRowCount + 1);
        }

        slotCursor[slot] = (byte) next;
    }

    /**
     * Counts held ticks in one direction. A reversal restarts the count at one step the new way
     * without switching. At a count of 2 the tab moves by direction, wrapping 0 to 2 and back, and
     * the count resets. Example: holding right for two ticks counts 1, then 2, and moves slot 1 to
     * slot 2.
     */
    private static void swipeTab(int direction) {
        int current = selectedSlot;
        if (direction > 0) {
            if (swipeAccumulator < 0) {
                swipeAccumulator = (byte) direction;
                return;
            }
        } else if (swipeAccumulator > 0) {
            swipeAccumulator = (byte) direction;
            return;
        }

        swipeAccumulator += (byte) direction;
        if (Math.abs(swipeAccumulator) < 2) {
            return;
        }

        int next;
        if ((next = current + direction) < 0) {
            next = 2;
        }

        if (next >= 3) {
            next = 0;
        }

        selectedSlot = next;
        swipeAccumulator = 0;
    }

    /**
     * Radar phase step, once per tick. The radar reopens when power supply exceeds demand and
     * player 0 owns at least one kind-6 entity of type 8, and it closes when either condition
     * fails. Opening lasts 4 ticks and static 20 ticks before it shows the map or closes. Closing
     * lasts 6 ticks before it turns off.
     */
    private static void updateRadar() {
        animStep = (animStep + 1) % 8;
        switch (phase) {
        case 0:
            ++stepCounter;
            // Opening slides the frame down 7 pixels a tick, then snaps to 0: from -28 it goes
            // -21, -14, -7, 0.
            if (radarOffset < -7) {
                radarOffset += 7;
            } else {
                radarOffset = 0;
            }

            if (stepCounter == 4) {
                phase = 2;
                stepCounter = 0;
            }
            break;
        case 1:
            radarOffset = 0;
            if (World.powerSupply <= World.powerDemand || World.countOwned(6, 8, 0) == 0) {
                phase = 2;
                stepCounter = 0;
            }
            break;
        case 2:
            radarOffset = 0;
            ++stepCounter;
            if (stepCounter == 20) {
                if (World.powerSupply > World.powerDemand && World.countOwned(6, 8, 0) > 0) {
                    phase = 1;
                } else {
                    phase = 3;
                }

                stepCounter = 0;
            }
            break;
        case 3:
            ++stepCounter;
            // Closing slides up 4 pixels a tick. Over its 6 ticks from 0 it reaches -24, then
            // phase 4 sets -28.
            if (radarOffset > -32) {
                radarOffset -= 4;
            } else {
                radarOffset = -28;
            }

            if (stepCounter == 6) {
                phase = 4;
                stepCounter = 0;
            }
            break;
        case 4:
            radarOffset = -28;
            if (World.powerSupply > World.powerDemand && World.countOwned(6, 8, 0) > 0) {
                phase = 0;
                stepCounter = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws the radar frame at radarOffset, then content for the phase: growing shapes while
     * opening, shrinking lines while closing, random noise while static, nothing when off, and in
     * phase 1 the dots and the camera view. The own and enemy colours swap with World.faction.
     */
    private static void drawRadar(Graphics g) {
        Sprite hud = Assets.sprites[11];
        hud.drawFrame(0, 0, radarOffset, 0);
        int ownColor;
        int enemyColor;
        if (World.faction == 0) {
            ownColor = 16711680;
            enemyColor = 255;
        } else {
            ownColor = 255;
            enemyColor = 16711680;
        }

        // stepCounter picks the frame: a small marker at the centre first, then three larger
        // rectangles.
        if (phase == 0) {
            g.setColor(4194304);
            switch (stepCounter) {
            case 0:
                g.drawLine(40, 31, 42, 29);
                g.drawLine(41, 31, 42, 30);
                g.drawLine(40, 31, 42, 33);
                g.drawLine(41, 31, 42, 32);
                g.drawLine(44, 31, 42, 29);
                g.drawLine(43, 31, 42, 30);
                g.drawLine(44, 31, 42, 33);
                g.drawLine(43, 31, 42, 32);
                g.drawLine(42, 31, 42, 31);
                return;
            case 1:
                g.drawRect(30, 22, 19, 13);
                return;
            case 2:
                g.drawRect(22, 17, 39, 27);
                return;
            case 3:
                g.drawRect(12, 10, 57, 39);
            default:
                return;
            }
        } else if (phase == 3) {
            g.setColor(14671839);
            switch (stepCounter) {
            case 0:
                g.drawLine(3, 10, 81, 10);
                g.drawLine(3, 9, 81, 9);
                g.drawLine(3, 46, 81, 46);
                g.drawLine(3, 45, 81, 45);
                return;
            case 1:
                g.drawLine(3, 22, 81, 22);
                g.drawLine(3, 21, 81, 21);
                g.drawLine(3, 34, 81, 34);
                g.drawLine(3, 33, 81, 33);
                return;
            case 2:
                g.drawLine(3, 31, 81, 31);
                return;
            // Frames 3 to 5 fall through to the centre marker, and frame 3 draws a shorter line
            // first.
            case 3:
                g.drawLine(22, 31, 61, 31);
            case 4:
            case 5:
                g.drawLine(40, 31, 42, 29);
                g.drawLine(41, 31, 42, 30);
                g.drawLine(40, 31, 42, 33);
                g.drawLine(41, 31, 42, 32);
                g.drawLine(44, 31, 42, 29);
                g.drawLine(43, 31, 42, 30);
                g.drawLine(44, 31, 42, 33);
                g.drawLine(43, 31, 42, 32);
                g.drawLine(42, 31, 42, 31);
            default:
                return;
            }
        } else if (phase == 2) {
            // static noise
            for (int burst = 0; burst < Background.random(20); ++burst) {
                // Each burst draws up to 4 rows near a random y from 6 to 59.
                int baseY = Background.randomRange(6, 59);

                for (int i = 0; i < Background.randomRange(1, 4); ++i) {
                    int lineY = baseY + i - 2;
                    int step = 0;
                    int start = Background.random(6);
                    int color;
                    if (Background.random(2) == 1) {
                        color = 14671839;
                    } else {
                        color = 2105376;
                    }

                    g.setColor(color);
                    g.drawLine(3, lineY, 3 + start, lineY);
                    int inverse = color ^ 16777215;
                    int lineX;

                    // Each row is cut into random runs of 2 to 6 pixels that alternate between a
                    // colour and its XOR complement, across x 3 to 81.
                    for (lineX = start + 3; lineX < 81; lineX += step) {
                        step = Background.randomRange(2, 6);
                        g.setColor(inverse);
                        g.drawLine(lineX, lineY, lineX + step, lineY);
                        inverse ^= 16777215;
                    }

                    // The last run is drawn again from its start to x 81, so every row ends at the
                    // same right edge.
                    int lastX = lineX - step;
                    g.drawLine(lastX, lineY, lastX + (81 - lastX), lineY);
                }
            }
            return;
        } else if (phase == 4) {
            return;
        }

        // Entity slots 0-63 are read as units and 64-159 as buildings. Each live one without flag
        // 16 is plotted by scaling map coordinates onto a 78 by 55 area from (3, 4). Example: x
        // 512 on a 1024-wide map gives dot x 42.
        for (int i = 0; i < 64; ++i) {
            Unit unit;
            if (World.occupied[i] == 1 && (unit = (Unit) World.entities[i]).health > 0 && (unit.flags & 16) == 0) {
                int dotX = 3 + unit.x * 78 / Level.mapWidth;
                int dotY = 4 + unit.y * 55 / Level.mapHeight;
                if (unit.owner == 0) {
                    // Highlighted own units use a separate colour.
                    if (unit.highlighted) {
                        g.setColor(16777215);
                    } else {
                        g.setColor(ownColor);
                    }

                    // Ping state advances here, once per radar draw. pingTimer counts down and
                    // pingRadius grows by 2 or 3, wrapping at 6. Rings are drawn until the unit
                    // has been inside the camera view during the ping, and the dot then blinks on
                    // animStep.
                    if (unit.pingTimer >= 0) {
                        --unit.pingTimer;
                        unit.pingRadius += 2 + (animStep & 1);
                        unit.pingRadius %= 6;
                        if (unit.x > Camera.posX && unit.x < Camera.posX + GameMain.playWidth && unit.y > Camera.posY && unit.y < Camera.posY + GameMain.playHeight) {
                            unit.pingSeen = true;
                        }

                        if (!unit.pingSeen) {
                            g.setColor(ownColor);
                            int ring = 0;
                            int radius = unit.pingRadius;
                            int thickness = 2;

                            while (ring < 4) {
                                int half = radius / 2;

                                // Each ring is drawn as a stack of offset lines, thicker further
                                // out. Example: pingRadius 3 gives 1, 2, 3 and 4 lines for the
                                // four rings.
                                for (int j = 0; j < thickness * unit.pingRadius / 6; ++j) {
                                    g.drawLine(dotX - half / 2, dotY - half + j, dotX + half / 2, dotY - half + j);
                                    g.drawLine(dotX - half / 2, dotY + half + j, dotX + half / 2, dotY + half + j);
                                    g.drawLine(dotX - half + j, dotY - half / 2, dotX - half + j, dotY + half / 2);
                                    g.drawLine(dotX + half + j, dotY - half / 2, dotX + half + j, dotY + half / 2);
                                }

                                ++ring;
                                radius += unit.pingRadius;
                                thickness += 2;
                            }
                        }

                        if (animStep < 4) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(ownColor);
                        }
                    }

                    // After the ping ends (timer -1), the radius and seen flag reset for the next
                    // one.
                    if (unit.pingTimer == -1) {
                        unit.pingRadius = 0;
                        unit.pingSeen = false;
                    }
                } else if (unit.owner == 1) {
                    g.setColor(enemyColor);
                } else {
                    g.setColor(10526880);
                }

                g.fillRect(dotX, dotY, 2, 2);
            }
        }

        for (int i = 64; i < 160; ++i) {
            Building building;
            if (World.occupied[i] == 1 && (building = (Building) World.entities[i]).health > 0 && (building.flags & 16) == 0) {
                int dotX = 3 + building.x * 78 / Level.mapWidth;
                int dotY = 4 + building.y * 55 / Level.mapHeight;
                if (building.owner == 0) {
                    g.setColor(ownColor);
                    if (building.pingTimer >= 0) {
                        --building.pingTimer;
                        // Building pings grow by 0 or 1 per draw and use single-line rings.
                        building.pingRadius += animStep % 2;
                        building.pingRadius %= 6;
                        if (building.x > Camera.posX && building.x < Camera.posX + GameMain.playWidth && building.y > Camera.posY && building.y < Camera.posY + GameMain.playHeight) {
                            building.pingSeen = true;
                        }

                        if (!building.pingSeen) {
                            int ring = 0;
                            int radius = building.pingRadius;

                            while (ring < 4) {
                                int half = radius / 2;
                                g.drawLine(dotX - half / 2, dotY - half, dotX + half / 2, dotY - half);
                                g.drawLine(dotX - half / 2, dotY + half, dotX + half / 2, dotY + half);
                                g.drawLine(dotX - half, dotY - half / 2, dotX - half, dotY + half / 2);
                                g.drawLine(dotX + half, dotY - half / 2, dotX + half, dotY + half / 2);
                                ++ring;
                                radius += building.pingRadius;
                            }
                        }

                        if (animStep < 4) {
                            g.setColor(16777215);
                        } else {
                            g.setColor(ownColor);
                        }
                    }

                    if (building.pingTimer == -1) {
                        building.pingRadius = 0;
                        building.pingSeen = false;
                    }
                } else if (building.owner == 1) {
                    g.setColor(enemyColor);
                } else {
                    g.setColor(10526880);
                }

                g.fillRect(dotX, dotY, 3, 3);
            }
        }

        // Camera rectangle, scaled the same way as the dots.
        g.setColor(65280);
        g.drawRect(3 + Camera.posX * 78 / Level.mapWidth, 4 + Camera.posY * 55 / Level.mapHeight, GameMain.playWidth * 78 / Level.mapWidth - 1, GameMain.playHeight * 55 / Level.mapHeight);
    }

    /**
     * Draws the top bar: a centre piece, alternating tiles out to the right edge, money,
     * flashTimer divided by 14, the range-boost number and the power bar.
     */
    private static void drawTopBar(Graphics g) {
        Sprite hud = Assets.sprites[11];
        // Tiles 78 pixels wide are laid from x 117. Example: screenWidth 240 gives (240 - 138) /
        // 78 + 1 = 2 tiles, at 117 and 195.
        int tiles = (GameMain.screenWidth - 60 - 78) / 78 + 1;
        int tileX = 117;
        int variant = 1;
        hud.drawFrame(1, GameMain.screenWidth >> 1, 0, 0);

        for (int i = 1; i <= tiles; ++i) {
            hud.drawFrame(1, tileX, 0, variant);
            if (variant == 0) {
                variant = 1;
            } else {
                variant = 0;
            }
            tileX += 78;
        }

        hud.drawFrame(96, (GameMain.screenWidth >> 1) - 28, 0, 0);
        GfxUtil.setFont(GameMain.fonts[4]);
        Background.drawNumber(World.money, (GameMain.screenWidth >> 1) - 5, -1, 0);
        if (flashTimer > 0) {
            Background.drawNumber(flashTimer / 14, (GameMain.screenWidth >> 1) - 28, 28, 0);
        }

        if (World.rangeBoost) {
            GfxUtil.getText(78, GameMain.textBuffer);
            GameMain.textBuffer = GameMain.textBuffer.appendNumber(rangeBoostTimer);
            GfxUtil.drawText(GameMain.textBuffer, 90, 35, 0);
        }

        // The power bar uses 5-pixel segments from screen centre - 10. A positive
        // World.disabled[0][1] counts supply as zero.
        if (showPowerBar) {
            int demand = World.powerDemand;
            Sprite bar = Assets.sprites[11];
            int demandUnits = (int) Background.scaleValue(demand);
            int supplyUnits = (int) Background.scaleValue(World.powerSupply);
            if (World.disabled[0][1] > 0) {
                supplyUnits = 0;
            }

            int used;
            // Subtraction binds tighter than the shift, so total is used + (supply - demand) / 8,
            // and used is demand / 64, each capped at 20. Example: scaled demand 640 and supply
            // 720 give used 10 and total 20.
            int total = (used = demandUnits >> 6) + (supplyUnits - demandUnits >> 3);
            if (used > 20) {
                used = 20;
            }

            if (total > 20) {
                total = 20;
            }

            int segments = total;
            if (total < used) {
                segments = used;
            }

            int segmentX = (GameMain.screenWidth >> 1) - 10;
            boolean markerFound = false;
            int markerX = segmentX;
            int lastUsedX = segmentX;

            for (int i = 0; i < segments; ++i) {
                if (i < used) {
                    bar.drawFrame(28, segmentX, 22, 0);
                    if (World.powerDemand >= World.powerSupply) {
                        lastUsedX = segmentX;
                    }
                } else if (i == used) {
                    bar.drawFrame(30, segmentX, 22, 0);
                    bar.drawFrame(27, segmentX, 22, 0);
                } else {
                    bar.drawFrame(30, segmentX, 22, 0);
                }

                // markerX is the first segment at or past total, or the last segment drawn when
                // there is none.
                if (i >= total && !markerFound) {
                    markerX = segmentX;
                    markerFound = true;
                }

                segmentX += 5;
            }

            if (!markerFound) {
                markerX = segmentX - 5;
            }

            // When demand meets or exceeds supply, the last used segment is drawn filled again.
            // Otherwise the marker segment is drawn empty, with frame 27 added when every drawn
            // segment is in use.
            if (World.powerDemand >= World.powerSupply) {
                bar.drawFrame(28, lastUsedX, 22, 0);
            } else {
                bar.drawFrame(30, markerX, 22, 0);
                if (used == segments) {
                    bar.drawFrame(27, markerX, 22, 0);
                }
            }
        }

    }

    /**
     * Draws the unit and building counts as count/limit. A count at its limit blinks by switching
     * to font 5 on every third frame.
     */
    private static void drawCounters() {
        Sprite hud = Assets.sprites[11];
        hud.drawFrame(2, GameMain.screenWidth, 0, 0);
        hud.drawFrame(80, GameMain.screenWidth - 44, 5, 0);
        hud.drawFrame(81, GameMain.screenWidth - 44, 21, 0);
        if (World.unitCount >= World.unitLimit && GameMain.frameCount % 3 == 0) {
            GfxUtil.setFont(GameMain.fonts[5]);
        }

        Background.drawPair(World.unitCount, World.unitLimit, "/", GameMain.screenWidth - 32, 3, 0, 0);
        if (World.unitCount >= World.unitLimit && GameMain.frameCount % 3 == 0) {
            GfxUtil.setFont(GameMain.fonts[4]);
        }

        if (World.buildingCount >= World.buildingLimit && GameMain.frameCount % 3 == 0) {
            GfxUtil.setFont(GameMain.fonts[5]);
        }

        Background.drawPair(World.buildingCount, World.buildingLimit, "/", GameMain.screenWidth - 32, 19, 0, 0);
        if (World.buildingCount >= World.buildingLimit && GameMain.frameCount % 3 == 0) {
            GfxUtil.setFont(GameMain.fonts[4]);
        }

    }

    /**
     * Changes the picker step. Leaving step 2 resets the camera mode, leaving step 1 restores the
     * camera saved at picker entry, and leaving step 4 with spell 4 cancels the marked spell.
     * Entering step 0 rebuilds the slots. Entering step 1 is refused, leaving subMode unchanged,
     * when the highlighted unit's stat 10 exceeds World.money.
     */
    public static void setSubMode(int mode) {
        if (subMode == mode) {
            return;
        }

        if (subMode == 2) {
            Camera.setMode(0);
        } else if (subMode == 1) {
            Camera.moveTo(savedCameraX, savedCameraY);
        } else if (subMode == 4 && pendingSpell == 4) {
            World.cancelMarkedSpell();
        }

        switch (mode) {
        case 0:
            rebuildSlots();
            break;
        case 1:
            if (World.unitStat(slotCards[selectedSlot][slotCursor[selectedSlot]], 10) > World.money) {
                return;
            }

            followDelay = 14;
            break;
        case 2:
            // Placement starts at the view centre in world coordinates. pendingCard must be set
            // first, because the footprint is loaded from it, with ids offset by 10 for faction 1.
            UnitAi.centerX = Camera.posX + (GameMain.playWidth >> 1);
            UnitAi.centerY = Camera.posY + (GameMain.playHeight >> 1);
            int factionOffset = 0;
            if (World.faction == 1) {
                factionOffset = 10;
            }

            footprint = World.footprint(factionOffset + pendingCard);
            footprintOffsetX = World.footprintInfo(factionOffset + pendingCard, 0);
            footprintOffsetY = World.footprintInfo(factionOffset + pendingCard, 1);
            footprintCols = World.footprintInfo(factionOffset + pendingCard, 2);
            footprintRows = World.footprintInfo(factionOffset + pendingCard, 3);
            break;
        default:
            break;
        }

        subMode = mode;
    }

    /**
     * Only cards 5 and 6 get a ring. Building stat 10, doubled under World.rangeBoost, times 3/4
     * gives r, and the circle has diameter 2.5r around the centre. Example: range 40 gives r 30
     * and a 75-pixel circle offset by 37.
     */
    public static void drawBuildRange(Graphics g, int card, int centerX, int centerY) {
        if (card == 6 || card == 5) {
            int range = World.buildingStat(World.faction, card, 10);
            if (World.rangeBoost) {
                range <<= 1;
            }

            int radius = range * 3 >> 2;
            g.setColor(65280);
            g.drawOval(centerX - (radius + (radius >> 2)), centerY - (radius + (radius >> 2)), (radius >> 1) + (radius << 1), (radius >> 1) + (radius << 1));
        }

    }

    /**
     * Draws the active tab and the strip. The strip frame uses the previous slot index, so slot 0
     * shows frame 11, slot 1 frame 9 and slot 2 frame 10.
     */
    private static void drawTabs(int slot) {
        Sprite hud = Assets.sprites[11];
        hud.drawFrame(slot + 111, GameMain.panelX, 58, 0);
        hud.drawFrame(106, GameMain.tabStripX, 52, 0);
        slot = (slot - 1 + 3) % 3;
        hud.drawFrame(9 + slot, GameMain.tabStripX, 58, 0);
    }

    /**
     * Draws the visible rows at 39-pixel spacing from y 150: other cards in the card column and
     * the highlighted one in its own column. The icon frame is a per-slot base plus the id, and
     * the icon sheet depends on faction.
     */
    private static void drawCards(Graphics g, int slot, boolean showScrollBar) {
        Sprite hud = Assets.sprites[11];
        Sprite extras = Assets.sprites[13];
        Sprite icons;
        if (World.faction == 0) {
            icons = Assets.sprites[29];
        } else {
            icons = Assets.sprites[30];
        }

        byte cursor = slotCursor[slot];
        byte scroll = slotScroll[slot];
        byte[] cards = slotCards[slot];
        byte count = slotCount[slot];
        int rowY = 150;
        int iconBase = 0;
        if (slot == 0) {
            iconBase = 16;
        } else if (slot == 1) {
            iconBase = 1;
        } else if (slot == 2) {
            iconBase = 26;
        }

        for (int i = scroll; i < scroll + GameMain.itemRowCount; ++i) {
            if (i < count && i != cursor) {
                if (cards[i] == 12 && slot == 0) {
                    extras.drawFrame(54, GameMain.cardX, rowY, 0);
                } else if (cards[i] >= 50) {
                    // A locked icon is drawn with Background.fill over it, clipped to its 38-pixel
                    // cell, and the clip is then reset to the full screen.
                    g.setClip(GameMain.cardX - 19, rowY - 19, 38, 38);
                    icons.drawFrame(iconBase + cards[i] - 50, GameMain.cardX, rowY, 0);
                    Background.fill(GameMain.cardX - 19, rowY - 19, 38, 38);
                    g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
                } else {
                    icons.drawFrame(iconBase + cards[i], GameMain.cardX, rowY, 0);
                }
            }

            rowY += 39;
        }

        if (cursor != -1) {
            rowY = 150 + (cursor - scroll) * 39;
            if (cards[cursor] == 12 && slot == 0) {
                extras.drawFrame(54, GameMain.selectedCardX, rowY, 0);
            } else if (cards[cursor] >= 50) {
                g.setClip(GameMain.selectedCardX - 19, rowY - 19, 38, 38);
                icons.drawFrame(iconBase + cards[cursor] - 50, GameMain.selectedCardX, rowY, 0);
                Background.fill(GameMain.selectedCardX - 19, rowY - 19, 38, 38);
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            } else {
                icons.drawFrame(iconBase + cards[cursor], GameMain.selectedCardX, rowY, 0);
            }
        }

        if (showScrollBar) {
            hud.drawFrame(110, GameMain.scrollArrowX, 86, 0);
            hud.drawFrame(109, GameMain.scrollArrowX, GameMain.itemAreaBottomY, 0);
        }

    }

    /**
     * Draws group rows 1 and 2, 24 pixels apart, from 12 above y. Other groups get frame 18 + 2 *
     * group with a fill over it, and the chosen group gets the next frame. x and y are recorded
     * for the touch hit test.
     */
    private static void drawGroupPicker(int x, int y, int group, Graphics g) {
        pickerShownX = x;
        pickerShownY = y;
        Sprite hud = Assets.sprites[11];
        int firstY;
        int rowY = firstY = y - 24 + 12;

        for (int i = 1; i < 3; rowY += 24) {
            if (i != group) {
                hud.drawFrame(18 + (i << 1), x, rowY, 0);
                g.setClip(x - 13, rowY - 6, 26, 12);
                Background.fill(x - 13, rowY - 6, 26, 12);
                g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
            }

            ++i;
        }

        hud.drawFrame(18 + (group << 1) + 1, x, firstY + (group - 1) * 24, 0);
    }

    /**
     * Draws the unit animation and, unless chooseAction returns 2, the aiming shape. Only mode 3
     * draws a spell shape. Spells 0 and 5 use spell stat 4 times 3/4, spell 2 stat 4 as is, spell
     * 4 stat 3, and spell 3 a fixed radius of 60. Spell 5's oval is 1.5r tall, and spell 1 shows a
     * directional animation.
     */
    private static void drawActionTarget(Graphics g, int mode) {
        UnitAi.playAnimation(g);
        if (UnitAi.chooseAction() == 2) {
            return;
        }

        if (mode == 3) {
            switch (pendingSpell) {
            case 0: {
                g.setColor(16711680);
                int radius = World.spellStat(0, 4) * 3 >> 2;
                g.drawOval(UnitAi.centerX - Camera.posX - radius, GameMain.topBarHeight + UnitAi.centerY - Camera.posY - radius, radius << 1, radius << 1);
                return;
            }
            case 1: {
                int originX = UnitAi.centerX / (Level.mapWidth >> 1) * Level.mapWidth;
                int originY = UnitAi.centerY / (Level.mapHeight >> 1) * Level.mapHeight;
                int direction = Background.direction(UnitAi.centerX - originX, UnitAi.centerY - originY, 0);
                int flip = 0;
                Sprite effects = Assets.sprites[13];
                // Direction indices 0, 4, 8 and 12 are moved to a neighbouring index depending on
                // which side of the origin the cursor lies.
                switch (direction) {
                case 0:
                    if (UnitAi.centerX > originX) {
                        direction = 15;
                    } else {
                        direction = 1;
                    }
                    break;
                case 4:
                    if (UnitAi.centerY > originY) {
                        direction = 3;
                    } else {
                        direction = 5;
                    }
                    break;
                case 8:
                    if (UnitAi.centerX >= originX) {
                        direction = 9;
                    } else {
                        direction = 7;
                    }
                    break;
                case 12:
                    if (UnitAi.centerY > originY) {
                        direction = 13;
                    } else {
                        direction = 11;
                    }
                    break;
                default:
                    break;
                }

                // the other half of the directions is drawn mirrored
                if (direction > 8) {
                    direction = 16 - direction;
                    flip = 1;
                }

                // The animation is direction + 22. It restarts at frame 0 when the direction
                // changes, and otherwise advances and loops as each frame's duration runs out.
                int anim = direction + 22;
                if (animIndex != anim) {
                    animIndex = anim;
                    animFrame = 0;
                    animDelay = effects.frameDuration(animIndex, animFrame);
                } else {
                    --animDelay;
                }

                if (animDelay <= 0) {
                    if (++animFrame >= effects.frameCount(animIndex)) {
                        animFrame = 0;
                    }

                    animDelay = effects.frameDuration(animIndex, animFrame);
                }

                effects.drawAnimation(animIndex, animFrame, UnitAi.centerX - Camera.posX, UnitAi.centerY - Camera.posY + GameMain.topBarHeight, flip);
                return;
            }
            case 2: {
                int radius = World.spellStat(2, 4);
                g.setColor(16711680);
                g.drawOval(UnitAi.centerX - Camera.posX - radius, GameMain.topBarHeight + UnitAi.centerY - Camera.posY - radius, radius << 1, radius << 1);
                return;
            }
            case 3:
                g.setColor(16711680);
                g.drawOval(UnitAi.centerX - Camera.posX - 60, GameMain.topBarHeight + UnitAi.centerY - Camera.posY - 60, 120, 120);
                return;
            case 4: {
                int radius = World.spellStat(4, 3);
                g.setColor(16777215);
                g.drawOval(UnitAi.centerX - Camera.posX - radius, GameMain.topBarHeight + UnitAi.centerY - Camera.posY - radius, radius << 1, radius << 1);
                return;
            }
            case 5: {
                g.setColor(16711680);
                int radius = World.spellStat(5, 4) * 3 >> 2;
                g.drawOval(UnitAi.centerX - Camera.posX - radius, GameMain.topBarHeight + UnitAi.centerY - Camera.posY - radius, radius << 1, radius * 3 / 2);
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Tests the footprint at a world point. Only mask cells equal to 12 are checked. Card 2 needs
     * each checked cell to be tile 6 inside a region with flag bit 8. Other buildings need each
     * checked cell and its 8 neighbours to be tile 1, which leaves a one-cell margin. It reads the
     * footprint loaded by setSubMode(2).
     */
    private static boolean canPlaceAt(int worldX, int worldY) {
        int cellX = (worldX + footprintOffsetX) / 6;
        int cellY = (worldY + footprintOffsetY) / 6;
        int maskIndex = 0;
        if (pendingCard == 2) {
            for (int y = 0; y < footprintRows; ++y) {
                for (int x = 0; x < footprintCols; ++x) {
                    if (footprint[maskIndex] == 12) {
                        if (Level.cellAt(cellX + x, cellY + y) != 6) {
                            return false;
                        }

                        byte region = Level.regionData[((cellY + y) / 4 * Level.regionCols + (cellX + x) / 4 << 1) + 1];
                        if ((region & 8) == 0 && pendingCard == 2) {
                            return false;
                        }
                    }

                    ++maskIndex;
                }
            }
        } else {
            for (int y = 0; y < footprintRows; ++y) {
                for (int x = 0; x < footprintCols; ++x) {
                    if (footprint[maskIndex] == 12) {
                        for (int dx = -1; dx <= 1; ++dx) {
                            for (int dy = -1; dy <= 1; ++dy) {
                                if (Level.cellAt(cellX + x + dx, cellY + y + dy) != 1) {
                                    return false;
                                }
                            }
                        }
                    }

                    ++maskIndex;
                }
            }
        }

        return true;
    }

    /**
     * Draws an icon and countdown for each unlocked spell, packed at 29-pixel spacing from x 163
     * so that locked entries leave no gap.
     */
    private static void drawSpellTimers() {
        Sprite icons;
        if (World.faction == 0) {
            icons = Assets.sprites[29];
        } else {
            icons = Assets.sprites[30];
        }

        int iconX = 163;
        byte[] spells = slotCards[2];
        byte count = slotCount[2];

        for (int i = 0; i < count; ++i) {
            byte spell;
            if ((spell = spells[i]) < 50) {
                // Lifting a ready 0 to 10 lets update count it back down, so the countdown blinks
                // while the spell waits to be used.
                if (cooldowns[spell] == 0) {
                    cooldowns[spell] += 10;
                }

                // Font 5 blinks on for the first half of each 10-tick span once the countdown is
                // 70 or less.
                if (cooldowns[spell] <= 70 && cooldowns[spell] % 10 < 5) {
                    GfxUtil.setFont(GameMain.fonts[5]);
                } else {
                    GfxUtil.setFont(GameMain.fonts[4]);
                }

                icons.drawFrame(spell + 32, iconX, 50, 0);
                // The countdown shows ticks / 14 split by 60 around a colon. Example: 1694 ticks
                // gives 121, shown as 2 and 1.
                Background.drawPair(cooldowns[spell] / 14 / 60, cooldowns[spell] / 14 % 60, ":", iconX - 8, 65, 0, 2);
                iconX += 29;
                GfxUtil.setFont(GameMain.fonts[4]);
            }
        }

    }

    /**
     * True when group 1 or 2, other than the selected group, has a leader.
     */
    private static boolean hasOtherGroup() {
        for (int i = 1; i < 3; ++i) {
            if (i != World.selectedGroup && World.groupLeader(i) != -1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the letterbox target. update then eases the bars toward full height.
     */
    static void showLetterbox() {
        letterboxShown = true;
    }

    /**
     * Clears the letterbox target. update then eases the bars back to 0.
     */
    static void hideLetterbox() {
        letterboxShown = false;
    }

    /**
     * Draws bars of letterboxHeight across playWidth at the top and bottom of the screen.
     */
    private static void drawLetterbox(Graphics g) {
        if (letterboxHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameMain.playWidth, letterboxHeight);
            g.fillRect(0, GameMain.screenHeight - letterboxHeight, GameMain.playWidth, letterboxHeight);
        }

    }

    /**
     * Draws a soft-key label in the left or right bottom corner. A framed label gets a cap, n
     * middle pieces 10 pixels wide and a second cap, and the label centre shifts by half the added
     * width.
     */
    static void drawSoftKey(Bitmap label, boolean left, int size, boolean framed) {
        GfxUtil.setFont(GameMain.fonts[4]);
        if (framed) {
            GfxUtil.setLineSpacing(0);
            int textWidth = GfxUtil.textWidth(label);
            int segments = 1;
            int capacity = 44;

            // n grows until 44 + 10 per added piece exceeds the text width plus one. Example: a
            // 60-pixel label needs 3 pieces.
            while (textWidth + 1 > capacity) {
                capacity += 10;
                ++segments;
            }

            Sprite hud = Assets.sprites[11];
            if (left) {
                int partX = 0;
                int bottom = GameMain.screenHeight;
                hud.drawAnchored(121, 0, bottom, 0, 32);
                partX += 21;

                for (int i = 0; i < segments; ++i) {
                    hud.drawAnchored(122, partX, bottom, 0, 32);
                    partX += 10;
                }

                hud.drawAnchored(123, partX, bottom, 0, 32);
                GfxUtil.drawText(label, 27 + ((segments - 1) * 10 >> 1), GameMain.screenHeight - 15, 33);
                return;
            }

            int partX = GameMain.screenWidth;
            int bottom = GameMain.screenHeight;
            hud.drawAnchored(126, partX, bottom, 0, 34);
            partX -= 23;

            for (int i = 0; i < segments; ++i) {
                hud.drawAnchored(125, partX, bottom, 0, 34);
                partX -= 10;
            }

            hud.drawAnchored(124, partX, bottom, 0, 34);
            GfxUtil.drawText(label, GameMain.screenWidth - 27 - ((segments - 1) * 10 >> 1), GameMain.screenHeight - 15, 33);
        } else if (left) {
            GfxUtil.drawText(label, 1, GameMain.screenHeight - 6, 36);
        } else {
            GfxUtil.drawText(label, GameMain.screenWidth - 1, GameMain.screenHeight - 6, 40);
        }

    }

    /**
     * Turns a touch into state changes, or GameMain.inputFlags bits for the next update, according
     * to the mode. In mode 1 it returns early when GameMain.hitSoftKey reports a hit. A tap on the
     * bottom-centre slot icon sets bit 256, and a tap on a ready spell icon opens aiming directly.
     * Any other tap moves the cursor to the touched map point and starts a drag.
     */
    public static void onPress(int touchX, int touchY, long time) {
        switch (screenMode) {
        case 1: {
            if (hasOtherGroup() && GameMain.hitSoftKey(touchX, touchY, 11, -1)) {
                return;
            }

            byte[] cards = slotCards[1];
            byte count = slotCount[1];
            boolean hasCards = false;

            for (int i = 0; i < count; ++i) {
                if (cards[i] > 0) {
                    hasCards = true;
                    break;
                }
            }

            if (!hasCards) {
                cards = slotCards[0];
                count = slotCount[0];

                for (int i = 0; i < count; ++i) {
                    if (cards[i] > 0) {
                        hasCards = true;
                        break;
                    }
                }
            }

            if (!hasCards) {
                cards = slotCards[2];
                count = slotCount[2];

                for (int i = 0; i < count; ++i) {
                    if (cards[i] > 0) {
                        hasCards = true;
                        break;
                    }
                }
            }

            // Shifts bind looser than the arithmetic: the icon zone is x between (width - 54) / 2
            // and (width + 54) / 2, below screenHeight - 45.
            if (hasCards && touchY > GameMain.screenHeight - 45 && touchX > GameMain.screenWidth - 54 >> 1 && touchX < GameMain.screenWidth + 54 >> 1) {
                GameMain.inputFlags |= 256;
                return;
            }

            // Spell hit boxes are 29 wide from x 149, one per unlocked spell in slot order, like
            // drawSpellTimers' packing. A spell counts as ready at a cooldown of 10 or less.
            int iconX = 149;
            byte[] spells = slotCards[2];
            count = slotCount[2];

            for (int i = 0; i < count; ++i) {
                byte spell;
                if ((spell = spells[i]) < 50) {
                    if (cooldowns[spell] <= 10 && World.canAct(0) && touchX > iconX && touchX < iconX + 29 && touchY > 38 && touchY < 63) {
                        // Order matters here. setScreenMode(2) resets every cursor, so the tapped
                        // index is written after it, and setSubMode(3) then goes straight to
                        // aiming.
                        setScreenMode(2, true);
                        selectedSlot = 2;
                        slotCursor[selectedSlot] = (byte) i;
                        pendingSpell = slotCards[selectedSlot][slotCursor[selectedSlot]];
                        setSubMode(3);
                        GameMain.inputFlags |= 512;
                        return;
                    }

                    iconX += 29;
                }
            }

            // a second tap close to the first one acts as a confirm
            if (Math.abs(touchX - dragStartX) < 10 && Math.abs(touchY - dragStartY) < 10 && time - lastTouchTime < 1000L) {
                GameMain.inputFlags |= 128;
            }

            // Screen to world: add the camera position and subtract the top bar height.
            UnitAi.centerX = Camera.posX + touchX;
            UnitAi.centerY = Camera.posY + touchY - GameMain.topBarHeight;
            dragStartX = touchX;
            dragStartY = touchY;
            touchDown = true;
            lastTouchTime = time;
            return;
        }
        // Mode 2 returns early on a soft-key hit. While browsing, the tab, up and down buttons set
        // bits 16, 4 and 8.
        case 2:
            if (GameMain.hitSoftKey(touchX, touchY, 6, -1)) {
                return;
            }

            if (subMode == 0) {
                if (touchY > 38 && touchY < 83 && touchX > AiTask.tabButtonX && touchX < AiTask.tabButtonX + 54) {
                    GameMain.inputFlags |= 16;
                    return;
                }

                if (touchY > 85 && touchY < 130 && touchX > AiTask.upButtonX && touchX < AiTask.upButtonX + 54) {
                    GameMain.inputFlags |= 4;
                    return;
                }

                if (touchY > AiTask.downButtonY && touchY < AiTask.downButtonY + 45 && touchX > AiTask.downButtonX && touchX < AiTask.downButtonX + 54) {
                    GameMain.inputFlags |= 8;
                    return;
                }

                if (touchX > GameMain.selectedCardX - 14) {
                    int row;
                    int index;
                    // Card rows start at y 131 and are 39 pixels tall. Example: touchY 200 is row
                    // 1, and with scroll 2 that is index 3. A tap on a new row highlights it, and
                    // a tap on the highlighted row sets bit 64 to confirm.
                    if (touchY >= 131 && (row = (touchY - 131) / 39) >= 0 && row < GameMain.itemRowCount && (index = row + slotScroll[selectedSlot]) < slotCount[selectedSlot]) {
                        if (index != slotCursor[selectedSlot]) {
                            slotCursor[selectedSlot] = (byte) index;
                            return;
                        }

                        GameMain.inputFlags |= 64;
                    }

                    return;
                }
                break;
            }

            if (subMode == 1) {
                if (touchX > GameMain.groupPickerX - 14 && touchX < GameMain.selectedCardX - 14) {
                    // Group rows are 24 pixels apart, starting 24 above the highlighted card's
                    // row. The top group is 2 unless an active type-5 scheduler task gives another
                    // positive focus value, in which case the last such task wins. A first tap
                    // picks a group, and a second tap on it confirms.
                    int top = 150 + (slotCursor[selectedSlot] - slotScroll[selectedSlot]) * 39 - 24;
                    if (touchY >= top) {
                        int group = (touchY - top) / 24;
                        int maxGroup = 2;

                        for (int i = 0; i < 8; ++i) {
                            int forcedGroup;
                            if (TaskScheduler.slots[i][TaskScheduler.SLOT_ACTIVE] == 1 && TaskScheduler.slots[i][TaskScheduler.SLOT_TYPE] == 5 && (forcedGroup = TaskScheduler.slots[i][TaskScheduler.SLOT_FOCUS]) > 0) {
                                maxGroup = forcedGroup;
                            }
                        }

                        if (++group >= 1 && group <= maxGroup) {
                            if (group != chosenGroup) {
                                chosenGroup = group;
                                return;
                            }

                            GameMain.inputFlags |= 64;
                        }
                    }

                    return;
                }
                break;
            }

            // The map-aiming steps 2 to 5 handle taps as the main view does: move the cursor,
            // start a drag, and set bit 128 on a double tap.
            if (subMode != 2 && subMode != 3 && subMode != 4 && subMode != 5) {
                break;
            }

            if (Math.abs(touchX - dragStartX) < 10 && Math.abs(touchY - dragStartY) < 10 && time - lastTouchTime < 1000L) {
                GameMain.inputFlags |= 128;
            }

            UnitAi.centerX = Camera.posX + touchX;
            UnitAi.centerY = Camera.posY + touchY - GameMain.topBarHeight;
            dragStartX = touchX;
            dragStartY = touchY;
            touchDown = true;
            lastTouchTime = time;
            return;
        // Hit test against the spot drawGroupPicker last used, with rows 24 pixels apart from 24
        // above it, using the same group limit and pick-then-confirm rule as subMode 1.
        case 3:
            if (touchX > pickerShownX - 14 && touchX < pickerShownX + 14) {
                int top = pickerShownY - 24;
                if (touchY >= top) {
                    int group = (touchY - top) / 24;
                    int maxGroup = 2;

                    for (int i = 0; i < 8; ++i) {
                        if (TaskScheduler.slots[i][TaskScheduler.SLOT_ACTIVE] == 1) {
                            int forcedGroup;
                            if (TaskScheduler.slots[i][TaskScheduler.SLOT_TYPE] == 5 && (forcedGroup = TaskScheduler.slots[i][TaskScheduler.SLOT_FOCUS]) > 0) {
                                maxGroup = forcedGroup;
                            }
                        }
                    }

                    if (++group >= 1 && group <= maxGroup) {
                        if (group != World.selectedGroup) {
                            World.selectedGroup = group;
                            return;
                        }

                        GameMain.inputFlags |= 64;
                    }
                }

                return;
            }
            break;
        // Mode 4 passes the touch to the text screen. Mode 5 only checks the end soft key.
        case 4:
            PagedTextScreen.pointerPressed(touchX, touchY);
            break;
        case 5:
            GameMain.hitSoftKey(touchX, touchY, 14, -1);
            return;
        default:
            break;
        }

    }

    /**
     * Scrolls the camera by the finger movement since the last event, in mode 1 and in mode 2's
     * map-aiming steps, only while touchDown is set. The cursor set on press does not move.
     * Because dragStart follows the finger, the next double-tap test compares against where the
     * drag ended.
     */
    public static void onDrag(int touchX, int touchY) {
        switch (screenMode) {
        case 2:
            if (subMode != 2 && subMode != 3 && subMode != 4 && subMode != 5) {
                break;
            }
            // map targeting modes drag the map like the main view
        case 1:
            if (!touchDown) {
                return;
            }

            Camera.offset(touchX - dragStartX, touchY - dragStartY);
            dragStartX = touchX;
            dragStartY = touchY;
            break;
        default:
            break;
        }

    }

    /**
     * Ends the drag only. dragStart and lastTouchTime are kept, so the next press can still count
     * as a second tap.
     */
    public static void onRelease() {
        touchDown = false;
    }
}
