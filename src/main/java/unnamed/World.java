package unnamed;

import java.util.Vector;

/**
 * The battle world: the entity pool (units in slots 0 to 63, buildings 64 to 159, objects and
 * markers 160 to 415), the level and stat tables, the economy, loading a level step by step,
 * the per-frame update and paint, and the end of the battle. Every member is static.
 *
 * Data (Archive entries, plain text, '#' lines are comments, numbers split by blanks):
 * 220 the level table (a row per level: the level id, then fields 0 to 17, see getLevelData),
 * 221 and up the starting entity lists (owner kind card group x y tag),
 * 222 building stats (faction card stats...), 223 unit stats (card stats...),
 * 224 spell stats (spell stats...), 225 footprints (index offX offY cols rows cells...).
 */
public class World {
    // ---- entity pool ----
    public static Entity[] entities = new Entity[416];
    /** 1 while the slot is live. */
    public static byte[] occupied = new byte[416];
    /** Generation per slot, kept in the id's high bits so a stale id does not resolve. */
    static int[] generation = new int[416];

    // ---- level and mode ----
    public static int currentLevel = -1;
    public static boolean customMatch;
    public static boolean versusMode;
    /** Custom-match faction choices: 0, 1, or 2 for random. */
    public static int teamA;
    public static int teamB;
    public static boolean battleActive;
    public static int turnPhase = 2;
    public static int nextPhase = 2;
    /** Ticks since the battle started. */
    public static int turnCount;
    /** 0 battle running, 1 ended (delay), 2 waiting for the confirm, 3 leaving. */
    public static int resultState;
    public static boolean resultPending;
    /** 1 while a battle message popup is open; the simulation waits then. */
    public static int paused;

    // ---- results ----
    public static int playerSide;
    public static int opponentSide;
    /** 5 stats, [2*stat] player and [2*stat+1] opponent (see STAT_*). */
    public static int[] scores = new int[10];
    /** Achievements unlocked this battle (bits 0-14 awards, 16-27 badges). */
    public static int achievementsCurrent;
    /** Stops achievement counting where saving is off. */
    public static boolean noSave;
    public static boolean levelEnded;
    /** Ticks left before the end of a battle may be confirmed. */
    public static int endDelay;
    /** Owner that won the battle, -1 while it runs. */
    static int winner = -1;

    // ---- sides and economy ----
    /** The player's faction (0/1). */
    public static int faction;
    static int enemyFaction = 1;
    public static int money;
    public static int enemyMoney;
    /** Buildings placed per owner during the battle. */
    public static int[] buildCounts = new int[2];
    /** The player's units (with those queued) and buildings, and their caps. */
    public static int unitCount;
    public static int unitLimit;
    public static int buildingCount;
    public static int buildingLimit;
    /** The player's power. */
    public static int powerSupply;
    public static int powerDemand;
    /** Timers per [owner][building card]; > 0 disables that card. */
    public static int[][] disabled = new int[2][16];
    public static boolean rangeBoost;
    /** Cards forbidden this level, a bit per card. */
    public static int lockedBuildings;
    public static int lockedUnits;
    public static int lockedSpells;
    public static int overlayState;
    /** Per owner: units (with those queued), buildings, limits, power. */
    static int[] units = new int[3];
    static int[] buildings = new int[3];
    static int[] unitLimits = new int[2];
    static int[] supply = new int[3];
    static int[] demand = new int[3];

    // ---- groups and cursor support ----
    /** The player's control group now (1 or 2); its units are the active ones. */
    public static int selectedGroup = 1;
    /** Centre of the active units. */
    public static int originX;
    public static int originY;
    /** The level forbids cells of kind 3 and a few orders. */
    public static boolean blocked;
    /** [0][unit card] the player's units per card, [1][building card] the player's buildings. */
    public static int[][] unitCounts = new int[2][16];
    /** Fog per map cell: 0 dark, 1 uncovered (revealArea), 2 seen by the player's own. */
    static byte[] fog;
    /** Cells the player's own have not seen yet; the Explorer badge when it reaches 0. */
    static int unseen;
    /** The opponent's spell timers (ticks), as GameState.cooldowns is the player's. */
    static int[] enemyCooldowns = new int[6];
    /** 0 while the marked spell waits for its second point, -1 otherwise. */
    public static int markedSpellState = -1;

    /** Score stats (texts 406-410): units trained, units lost, buildings built, buildings lost, money earned. */
    static final int STAT_UNITS = 0;
    static final int STAT_LOST = 1;
    static final int STAT_BUILT = 2;
    static final int STAT_RAZED = 3;
    static final int STAT_EARNED = 4;
    static int[][] stats = new int[3][5];

    /** Faction 0 unit cards and, at the same places, faction 1's. */
    static final int[] UNITS_0 = {0, 7, 4, 2, 1, 3, 8};
    static final int[] UNITS_1 = {9, 12, 4, 10, 14, 11, 13};

    // ---- tables (Archive 220-225) ----
    static int[][] levelTable;
    static int[][] buildingTable;
    static int[][] unitTable;
    static int[][] spellTable;
    static int[][] footprintTable;

    /** The player's buildings changed; the card lists are rebuilt at the end of the frame. */
    static boolean buildingsChanged;
    /** Ticks the arrows have been held, for the cursor's speed. */
    static int keyHold;
    /** Music: the first track plays once, then the loop. */
    static int musicTrack = 31;
    /** Level row being loaded. */
    static int[] level;

    // ==== tables ====

    /**
     * Reads a text entry into rows of numbers: '#' starts a comment, blank lines are skipped,
     * numbers are decimal with an optional '-'.
     */
    static int[][] readRows(int entry) {
        byte[] data = Archive.readBytes(entry);
        if (data == null) {
            throw new RuntimeException("data " + entry + " missing");
        }
        Vector rows = new Vector();
        int[] row = new int[64];
        int n = 0;
        int i = 0;
        // The loop runs one step past the end and treats it as a newline, so a last row without a
        // trailing newline is still kept.
        while (i <= data.length) {
            int ch = i < data.length ? data[i] : '\n';
            if (ch == '#') {
                // The skip stops on the newline without consuming it, so that newline still ends
                // the row; numbers before a '#' on the same line stay in the row.
                while (i < data.length && data[i] != '\n') {
                    ++i;
                }
                continue;
            }
            if (ch == '\n') {
                if (n > 0) {
                    int[] r = new int[n];
                    System.arraycopy(row, 0, r, 0, n);
                    rows.addElement(r);
                }
                n = 0;
                ++i;
                continue;
            }
            // Any character that is not '#', a newline, '-' or a digit (blanks, '\r', letters)
            // only separates numbers. A lone '-' stores 0.
            if (ch == '-' || ch >= '0' && ch <= '9') {
                boolean negative = ch == '-';
                if (negative) {
                    ++i;
                }
                int value = 0;
                while (i < data.length && data[i] >= '0' && data[i] <= '9') {
                    value = value * 10 + data[i++] - '0';
                }
                // A row keeps at most 64 numbers; any after that are dropped.
                if (n < row.length) {
                    row[n++] = negative ? -value : value;
                }
                continue;
            }
            ++i;
        }
        int[][] out = new int[rows.size()][];
        rows.copyInto(out);
        return out;
    }

    /** Reads the level and stat tables once. */
    static void loadTables() {
        if (levelTable == null) {
            levelTable = readRows(220);
            buildingTable = readRows(222);
            unitTable = readRows(223);
            spellTable = readRows(224);
            footprintTable = readRows(225);
        }
    }

    /** The row whose first `keys` numbers equal key1 and key2, or null. */
    private static int[] findRow(int[][] table, int key1, int key2, int keys) {
        for (int i = 0; i < table.length; ++i) {
            int[] r = table[i];
            // With one key, key2 is ignored. With two keys, a row shorter than 2 never matches.
            if (r[0] == key1 && (keys == 1 || r.length > 1 && r[1] == key2)) {
                return r;
            }
        }
        return null;
    }

    /** Column `keys + stat` of a row, 0 when missing. */
    private static int column(int[] r, int keys, int stat) {
        // A missing row or column reads as 0, so an absent stat is simply 0.
        return r == null || stat < 0 || keys + stat >= r.length ? 0 : r[keys + stat];
    }

    /**
     * Field of the level table: 0 map entry, 1 player faction (-1 teamA), 2 enemy faction
     * (-1 teamB), 3 money, 4 enemy money, 5 unit limit, 6 building limit, 7/8/9 locked building,
     * unit and spell cards, 10 briefing script (-1 none), 11 entity list entry, 12 enemy unit
     * limit, 13 enemy building limit, 14 music, 15 next level, 16 text bank (-1 none), 17 blocked.
     * A level missing from the table answers level 0's row.
     */
    public static int getLevelData(int lvl, int field) {
        loadTables();
        // A level missing from the table falls back to level 0's row; if that row is missing too,
        // every field is 0.
        int[] r = findRow(levelTable, lvl, 0, 1);
        if (r == null) {
            r = findRow(levelTable, 0, 0, 1);
        }
        return column(r, 1, field);
    }

    /** Stat of a building card (see entry 222): 3 tech bits, 10 range, 15 cost, ... */
    public static int buildingStat(int fac, int card, int stat) {
        loadTables();
        // Building rows are keyed by faction and card, so their stats start at column 2.
        return column(findRow(buildingTable, fac, card, 2), 2, stat);
    }

    /** Stat of a unit card (see entry 223): 10 cost, 24 tech bits, ... */
    public static int unitStat(int card, int stat) {
        loadTables();
        return column(findRow(unitTable, card, 0, 1), 1, stat);
    }

    /** Stat of a spell (see entry 224): 0 cooldown seconds, 1 tech bits, 3 and 4 radii. */
    public static int spellStat(int spell, int stat) {
        loadTables();
        return column(findRow(spellTable, spell, 0, 1), 1, stat);
    }

    /** Footprint cells of faction * 10 + card, row by row (12 solid). */
    public static byte[] footprint(int idx) {
        loadTables();
        int[] r = findRow(footprintTable, idx, 0, 1);
        // The cells follow the five leading numbers (index offX offY cols rows). For example, 3
        // cols by 2 rows gives 6 cells in r[5] to r[10].
        int count = column(r, 1, 2) * column(r, 1, 3);
        byte[] cells = new byte[count];
        for (int i = 0; i < count; ++i) {
            cells[i] = (byte) column(r, 5, i);
        }
        return cells;
    }

    /** Footprint field: 0 offset x, 1 offset y (px), 2 columns, 3 rows. */
    public static int footprintInfo(int idx, int field) {
        loadTables();
        return column(findRow(footprintTable, idx, 0, 1), 1, field);
    }

    // ==== entity pool ====

    /** The live entity with this id, or null (-1, freed, stale). */
    public static Entity getEntity(int id) {
        if (id < 0) {
            return null;
        }
        // An id packs the slot into the low 16 bits and the slot's generation above them. For
        // example, slot 70 in generation 3 gives 70 | 3 << 16 = 196678.
        int slot = id & 0xFFFF;
        // The id has to match the one stored, so an id kept from an earlier occupant of the slot
        // resolves to null.
        if (slot >= 416 || occupied[slot] != 1 || entities[slot] == null || entities[slot].id != id) {
            return null;
        }
        return entities[slot];
    }

    /** The live entity in a raw slot, or null. */
    public static Entity entityAt(int slot) {
        if (slot < 0 || slot >= 416 || occupied[slot] != 1) {
            return null;
        }
        return entities[slot];
    }

    /** Puts e into a free slot of [from, to) and gives it its id; false when all are taken. */
    static boolean add(Entity e, int from, int to) {
        for (int slot = from; slot < to; ++slot) {
            if (occupied[slot] != 1) {
                // The generation wraps at 0x7FFF, so bit 31 is never set and every id stays
                // non-negative; -1 can always mean "none".
                generation[slot] = generation[slot] + 1 & 0x7FFF;
                e.id = slot | generation[slot] << 16;
                entities[slot] = e;
                occupied[slot] = 1;
                return true;
            }
        }
        return false;
    }

    /** A new plain entity in pool 2, the objects and markers (the only pool asked for); null when full. */
    public static Entity spawnEntity(int pool) {
        Entity e = new Entity();
        e.follow = -1;
        return add(e, 160, 416) ? e : null;
    }

    /** The first live entity carrying the script tag (filter -1 any kind, else that kind). */
    public static Entity findEntity(int filter, int tag) {
        // Tag 0 means untagged and never matches.
        if (tag == 0) {
            return null;
        }
        for (int slot = 0; slot < 416; ++slot) {
            Entity e = entityAt(slot);
            if (e != null && e.tag == tag && (filter == -1 || e.kind == filter)) {
                return e;
            }
        }
        return null;
    }

    /** The resource site (kind 10) nearest to (px, py) within r, or null. */
    public static Entity findEntityNear(int px, int py, int r) {
        Entity best = null;
        int bestDistance = r + 1;
        for (int slot = 160; slot < 416; ++slot) {
            Entity e = entityAt(slot);
            if (e != null && e.kind == 10) {
                int d = Math.abs(e.x - px) + Math.abs(e.y - py);
                if (d < bestDistance) {
                    bestDistance = d;
                    best = e;
                }
            }
        }
        return best;
    }

    /** Frees e's slot (null and already freed entities are ignored). */
    public static void removeEntity(Entity e) {
        // Already freed or stale entities are ignored, so a second removal does nothing.
        if (e == null || getEntity(e.id) != e) {
            return;
        }
        int slot = e.id & 0xFFFF;
        if (e instanceof Building) {
            ((Building) e).clearCells();
            if (e.owner == 0) {
                buildingsChanged = true;
            }
        }
        occupied[slot] = 0;
        entities[slot] = null;
    }

    /** Frees the entity with this id; -1 and stale ids are ignored. */
    public static void destroyEntity(int id) {
        removeEntity(getEntity(id));
    }

    /** The first building of owner by slot, or null. */
    static Building firstBuilding(int owner) {
        for (int slot = 64; slot < 160; ++slot) {
            // Slots 64 to 159 always hold Buildings, which the cast relies on.
            if (occupied[slot] == 1 && entities[slot].owner == owner) {
                return (Building) entities[slot];
            }
        }
        return null;
    }

    /** Live buildings (type 6, the only kind asked for) with this card and owner. */
    public static int countOwned(int type, int card, int owner) {
        int count = 0;
        for (int slot = 64; slot < 160; ++slot) {
            Building b = (Building) entityAt(slot);
            if (b != null && b.owner == owner && b.unitType == card && b.health > 0) {
                ++count;
            }
        }
        return count;
    }

    // ==== groups ====

    /** Id of a live player unit of group g, or -1. */
    public static int groupLeader(int group) {
        for (int slot = 0; slot < 64; ++slot) {
            if (occupied[slot] == 1) {
                Unit u = (Unit) entities[slot];
                if (u.owner == 0 && u.group == group && u.health > 0) {
                    return u.id;
                }
            }
        }
        return -1;
    }

    /** Group g has units to control. */
    public static boolean isFocusable(int group) {
        return groupLeader(group) != -1;
    }

    /** The group picker's choice: the active units (the group it was opened on) join group g. */
    public static void setFocus(int group) {
        if (group < 1 || group > 2) {
            return;
        }
        for (int slot = 0; slot < 64; ++slot) {
            if (occupied[slot] == 1) {
                Unit u = (Unit) entities[slot];
                if (u.active) {
                    u.group = group;
                }
            }
        }
    }

    /** Before a new order: the previous order's markers go (owner -1 all). */
    public static void clearOrderMarkers(int owner, int unused) {
        Effects.clearMarkers();
    }

    /** A one-shot visual at (px, py): 73/74 the group number 1/2, else a plain flash. */
    public static void spawnEffect(int owner, int px, int py, int effect) {
        Effects.add(effect == 73 || effect == 74 ? Effects.GROUP : Effects.FLASH, px, py, effect - 72, 0, 20);
    }

    // ==== placement and production ====

    /** The footprint cells of card at (px, py) lie on valid ground. */
    static boolean canPlace(int card, int px, int py, int fac) {
        int idx = fac * 10 + card;
        byte[] cells = footprint(idx);
        // The footprint's top-left cell is (px + offset) / 6, since cells are 6 px.
        int cellX = (px + footprintInfo(idx, 0)) / 6;
        int cellY = (py + footprintInfo(idx, 1)) / 6;
        int cols = footprintInfo(idx, 2);
        int rows = footprintInfo(idx, 3);
        if (cols <= 0 || rows <= 0) {
            return false;
        }
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) {
                // Only cells marked 12 (solid) are checked; other footprint cells may lie on any
                // ground.
                if (cells[y * cols + x] != 12) {
                    continue;
                }
                // Card 2 needs cell kind 6 under each solid cell and flag 8 on its region. Regions
                // are 4x4 cells with two ints each, and the flag is read from the second. For
                // example, cell (9,5) with regionCols 10 is region (2,1), read at index
                // (1*10+2)*2+1 = 25.
                if (card == 2) {
                    if (Level.cellAt(cellX + x, cellY + y) != 6
                            || (Level.regionData[((cellY + y) / 4 * Level.regionCols + (cellX + x) / 4 << 1) + 1] & 8) == 0) {
                        return false;
                    }
                } else {
                    // Other cards need kind 1 in each solid cell and in all eight of its
                    // neighbours, so a ring of kind 1 ground must surround the footprint.
                    for (int dx = -1; dx <= 1; ++dx) {
                        for (int dy = -1; dy <= 1; ++dy) {
                            if (Level.cellAt(cellX + x + dx, cellY + y + dy) != 1) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Places a building of card for owner at (px, py) when the ground allows it, or null. The
     * caller charges its cost.
     */
    public static Building placeBuilding(int card, int px, int py, int owner, int fac) {
        if (!canPlace(card, px, py, fac)) {
            return null;
        }
        Building b = build(card, px, py, owner, fac);
        if (b != null && owner == 0) {
            // Builder counts the player's buildings put up.
            GameMenu.logBuildingBuilt();
        }
        return b;
    }

    /** Puts a building down without the ground check (level data). */
    static Building build(int card, int px, int py, int owner, int fac) {
        Building b = new Building();
        // Nothing is set up when all building slots are taken.
        if (!add(b, 64, 160)) {
            return null;
        }
        int idx = fac * 10 + card;
        b.kind = 6;
        b.owner = owner;
        b.faction = fac;
        b.unitType = card;
        b.cellX = (px + footprintInfo(idx, 0)) / 6;
        b.cellY = (py + footprintInfo(idx, 1)) / 6;
        b.cols = footprintInfo(idx, 2);
        b.rows = footprintInfo(idx, 3);
        // The building's position is the centre of its footprint. For example, cellX 10 with 4
        // cols gives x = 60 + 12 = 72.
        b.x = b.cellX * 6 + b.cols * 3;
        b.y = b.cellY * 6 + b.rows * 3;
        b.maxHp = b.health = buildingStat(fac, card, 0);
        b.pingTimer = -1;
        b.lastTarget = -1;
        b.bounds = Background.makeRect(b.bounds, b.cellX * 6, b.cellY * 6, b.cols * 6, b.rows * 6);
        b.setCells(footprint(idx));
        // Units caught under it step out to the nearest free ground.
        for (int slot = 0; slot < 64; ++slot) {
            if (occupied[slot] == 1) {
                Unit u = (Unit) entities[slot];
                // Tiles above 4 count as blocked, as in nearestFree; flying units are never moved.
                if ((u.traits & 256) == 0 && Level.tileAt(u.x, u.y) > 4) {
                    int free = nearestFree(u.x, u.y);
                    if (free >= 0) {
                        u.x = (free & 0xFFFF) * 6 + 3;
                        u.y = (free >> 16) * 6 + 3;
                        u.pathLength = 0;
                    }
                }
            }
        }
        if (owner == 0) {
            buildingsChanged = true;
        }
        if (owner < 2) {
            // Buildings from the level list are counted here too; loadStep resets that count
            // afterwards.
            ++stats[owner][STAT_BUILT];
        }
        return b;
    }

    /** A building of owner that can make the unit card (its producer card), or null. */
    public static Building findProducer(int card, int owner) {
        int producer = unitStat(card, 6);
        Building best = null;
        for (int slot = 64; slot < 160; ++slot) {
            if (occupied[slot] == 1) {
                Building b = (Building) entities[slot];
                // It picks the least busy idle producer of this card.
                if (b.owner == owner && b.unitType == producer && b.health > 0 && b.state == 0
                        && (best == null || b.queueLength < best.queueLength)) {
                    best = b;
                }
            }
        }
        return best;
    }

    /** Places a new unit of card for owner at (px, py) in group. */
    static Unit spawnUnit(int card, int owner, int group, int px, int py) {
        Unit u = new Unit();
        if (!add(u, 0, 64)) {
            return null;
        }
        u.setup(card, owner, group, px, py);
        if (owner < 2) {
            ++stats[owner][STAT_UNITS];
        }
        return u;
    }

    /**
     * The passable cell nearest to (px, py), as col | row << 16, or -1. Searches square rings
     * up to 12 cells out.
     */
    static int nearestFree(int px, int py) {
        int col = px / 6;
        int row = py / 6;
        // This checks square rings of radius 0 to 11 and returns the first passable cell in row
        // order on the nearest ring. The result packs col | row << 16, the same packing the
        // callers unpack.
        for (int r = 0; r < 12; ++r) {
            for (int dy = -r; dy <= r; ++dy) {
                for (int dx = -r; dx <= r; ++dx) {
                    if ((Math.abs(dx) == r || Math.abs(dy) == r) && Level.cellAt(col + dx, row + dy) <= 4) {
                        return col + dx | row + dy << 16;
                    }
                }
            }
        }
        return -1;
    }

    /** The side may cast spells and produce units: its power supply covers its demand. */
    public static boolean canAct(int owner) {
        if (owner < 0 || owner > 1) {
            return false;
        }
        // Equal supply and demand is enough, so 0 against 0 can act.
        return supply[owner] >= demand[owner];
    }

    // ==== spells ====

    /** Hurts what of the other side lies in the ellipse rx by ry around (px, py). */
    static void hurtArea(int owner, int px, int py, int rx, int ry, int damage) {
        if (rx <= 0 || ry <= 0) {
            return;
        }
        for (int slot = 0; slot < 160; ++slot) {
            Entity e = entityAt(slot);
            if (e == null) {
                continue;
            }
            int dx = e.x - px;
            int dy = e.y - py;
            // This is the ellipse test dx²/rx² + dy²/ry² <= 1 multiplied through, using integers
            // only. For example, with rx 30, ry 20, dx 24 and dy 12: 576*400 + 144*900 = 360000,
            // which equals rx²ry², so the point is on the edge and is hit.
            if (Math.abs(dx) > rx || Math.abs(dy) > ry || dx * dx * ry * ry + dy * dy * rx * rx > rx * rx * ry * ry) {
                continue;
            }
            // Only units and buildings (slots below 160) are checked. The caster's own and neutral
            // owners (2 and up) are never hurt.
            if (e.owner != owner && e.owner < 2) {
                e.hurt(damage, owner);
            }
        }
    }

    /** Restarts the cooldown of a spell its owner cast. */
    static void spellCast(int owner, int spell) {
        if (owner == 0 && GameState.cooldowns != null) {
            // The cooldown is stored in ticks, at 14 a second.
            GameState.cooldowns[spell] = 14 * spellStat(spell, 0);
            // Any spell the player casts in the first campaign spoils Tactician.
            if (inFirstCampaign()) {
                GameMenu.spoilTactician();
            }
        } else if (owner == 1) {
            enemyCooldowns[spell] = 14 * spellStat(spell, 0);
        }
    }

    /** Spell s strikes the ellipse of radii rx, ry at (px, py) and its area shows. */
    private static void strike(int owner, int s, int px, int py, int rx, int ry) {
        hurtArea(owner, px, py, rx, ry, spellStat(s, 2));
        Effects.add(Effects.AREA, px, py, rx, ry, 14);
    }

    public static void castRadialSpell(int owner, int px, int py) {
        int r = spellStat(0, 4);
        strike(owner, 0, px, py, r, r);
        spellCast(owner, 0);
    }

    /** Spell 1: a strike that runs from the nearest map corner to the point. */
    public static void castDirectedSpell(int owner, int px, int py) {
        int r = spellStat(1, 4);
        // The strike comes from the map's outer edge (mapWidth or mapHeight), not the last pixel.
        int fromX = px < Level.mapWidth / 2 ? 0 : Level.mapWidth;
        int fromY = py < Level.mapHeight / 2 ? 0 : Level.mapHeight;
        for (int i = 1; i <= 4; ++i) {
            // This makes four half-damage hits, at 0, 1/8, 2/8 and 3/8 of the way from the point
            // toward the corner. With px 100 and the corner at 0, the centres are 100, 88, 75 and
            // 63. An entity where the areas overlap is hit more than once.
            hurtArea(owner, px + (fromX - px) * (i - 1) / 8, py + (fromY - py) * (i - 1) / 8, r, r, spellStat(1, 2) / 2);
        }
        Effects.add(Effects.SHOT, fromX, fromY, px, py, 14);
        Effects.add(Effects.AREA, px, py, r, r, 14);
        spellCast(owner, 1);
    }

    public static void castRingSpell(int owner, int px, int py) {
        int r = spellStat(2, 4);
        strike(owner, 2, px, py, r, r);
        spellCast(owner, 2);
    }

    public static void castSquareSpell(int owner, int px, int py) {
        // The radii are fixed at 60 px and are not read from the spell table.
        strike(owner, 3, px, py, 60, 60);
        spellCast(owner, 3);
    }

    public static void castOvalSpell(int owner, int px, int py) {
        // For example, a radius stat of 40 gives an ellipse of 30 by 22.
        int r = spellStat(5, 4) * 3 / 4;
        strike(owner, 5, px, py, r, r * 3 / 4);
        spellCast(owner, 5);
    }

    /** Spell 4's first point; it waits for the second. */
    public static void beginMarkedSpell(int px, int py) {
        markedSpellState = 0;
        Effects.markX = px;
        Effects.markY = py;
    }

    /** Spell 4's second point: both points are struck. */
    public static void finishMarkedSpell(int px, int py) {
        // This does nothing unless the first point is waiting.
        if (markedSpellState != 0) {
            return;
        }
        markedSpellState = -1;
        castMarkedSpell(0, Effects.markX, Effects.markY, px, py);
    }

    /** Spell 4 for owner: strikes both points and the line between them shows. */
    static void castMarkedSpell(int owner, int x1, int y1, int x2, int y2) {
        // Spell 4 takes its radius from stat 3.
        int r = spellStat(4, 3);
        strike(owner, 4, x1, y1, r, r);
        strike(owner, 4, x2, y2, r, r);
        Effects.add(Effects.SHOT, x1, y1, x2, y2, 14);
        spellCast(owner, 4);
    }

    public static void cancelMarkedSpell() {
        markedSpellState = -1;
        Effects.spellFinished();
    }

    /** Uncovers the cells of the rectangle (px, py, w, h) in world pixels (the reveal-map cheat, scripts). */
    public static void revealArea(int px, int py, int w, int h) {
        if (fog == null) {
            return;
        }
        // Rows and columns start at the rectangle's cell and stop at the map's edge or at the
        // rectangle's far side.
        for (int row = Math.max(0, py / 6); row < Level.rows && row * 6 < py + h; ++row) {
            for (int col = Math.max(0, px / 6); col < Level.cols && col * 6 < px + w; ++col) {
                if (fog[row * Level.cols + col] == 0) {
                    fog[row * Level.cols + col] = 1;
                }
            }
        }
    }

    /** The player's own see the cells within r px of (px, py); seeing the last one earns Explorer. */
    static void see(int px, int py, int r) {
        for (int row = Math.max(0, (py - r) / 6); row < Level.rows && row * 6 <= py + r; ++row) {
            for (int col = Math.max(0, (px - r) / 6); col < Level.cols && col * 6 <= px + r; ++col) {
                int dx = col * 6 + 3 - px;
                int dy = row * 6 + 3 - py;
                // Each cell's centre is tested against the circle. A cell is counted once because
                // it becomes 2 and is skipped after that, so unseen reaches 0 exactly once. Cells
                // uncovered by revealArea (1) still count as unseen.
                if (dx * dx + dy * dy <= r * r && fog[row * Level.cols + col] != 2) {
                    fog[row * Level.cols + col] = 2;
                    if (--unseen == 0) {
                        GameMenu.logMapExplored();
                    }
                }
            }
        }
    }

    /** Whether the cell under (px, py) is dark to the player (outside the map counts as dark). */
    static boolean isDark(int px, int py) {
        if (fog == null) {
            return false;
        }
        // Anything off the map is always dark, and anything on the map is never dark while there
        // is no fog array.
        if (px < 0 || py < 0 || px >= Level.mapWidth || py >= Level.mapHeight) {
            return true;
        }
        return fog[py / 6 * Level.cols + px / 6] == 0;
    }

    /** What the player's units and buildings see, refreshed every 7 ticks and at the start. */
    static void updateFog() {
        if (fog == null) {
            return;
        }
        for (int slot = 0; slot < 160; ++slot) {
            if (occupied[slot] != 1) {
                continue;
            }
            if (slot < 64) {
                Unit u = (Unit) entities[slot];
                if (u.owner == 0 && u.health > 0) {
                    see(u.x, u.y, u.sight);
                }
            } else {
                Building b = (Building) entities[slot];
                if (b.owner == 0 && b.health > 0) {
                    see(b.x, b.y, buildingStat(b.faction, b.unitType, 8));
                }
            }
        }
    }

    // ==== lifecycle ====

    /** Empties the entity pool. */
    public static void resetUnits() {
        for (int slot = 0; slot < 416; ++slot) {
            occupied[slot] = 0;
            entities[slot] = null;
        }
    }

    /** Forgets the map. */
    public static void resetMap() {
        Level.reset();
    }

    /** Clears effects and particles (the particle arrays may not exist yet at boot). */
    public static void resetEffects() {
        Effects.reset(-1);
        Effects.resetOverlay(-1);
        Particles.clear();
    }

    /** Clears the per-battle state before a level (re)loads. */
    public static void resetBattle() {
        resetUnits();
        resetEffects();
        levelEnded = false;
        endDelay = 0;
        winner = -1;
        resultState = 0;
        resultPending = false;
        battleActive = false;
        paused = 0;
        markedSpellState = -1;
        rangeBoost = false;
        overlayState = 0;
        turnCount = 0;
        achievementsCurrent = 0;
        buildCounts[0] = buildCounts[1] = 0;
        for (int i = 0; i < 3; ++i) {
            for (int s = 0; s < 5; ++s) {
                stats[i][s] = 0;
            }
        }
        for (int i = 0; i < 2; ++i) {
            for (int k = 0; k < 16; ++k) {
                disabled[i][k] = 0;
            }
        }
    }

    /** The pause menu's restart: the running battle is dropped before the reload. */
    public static void restartLevel() {
        resetBattle();
        TaskScheduler.resetSlots();
    }

    /** The faction a level field asks for (-1 the custom choice, whose 2 is random). */
    private static int pickFaction(int value, int choice, int other) {
        if (value >= 0) {
            return value;
        }
        if (choice == 2) {
            // With random (2), the enemy takes the opposite of an already chosen player faction;
            // the player's own choice is made by Background.random.
            return other >= 0 ? 1 - other : Background.random(2);
        }
        return choice;
    }

    /** One step of loading a level (0 to 9); advances GameMain.levelStep. */
    public static void loadStep(int lvl, int step) {
        switch (step) {
        case 0:
            loadTables();
            // A cheat's instant win or loss is for the battle it was typed in.
            GameMain.disableCheat(1);
            GameMain.disableCheat(2);
            // Versus battles neither save nor count achievements.
            noSave = versusMode;
            if (customMatch) {
                // Flawless: a skirmish won without losing a unit.
                GameMenu.flawless = true;
            }
            level = new int[18];
            for (int f = 0; f < 18; ++f) {
                level[f] = getLevelData(lvl, f);
            }
            break;
        case 1:
            Level.load(level[0]);
            // This is one byte per map cell, all dark to start, and every cell is still unseen.
            fog = new byte[Level.cols * Level.rows];
            unseen = fog.length;
            break;
        case 2:
            faction = pickFaction(level[1], teamA, -1);
            enemyFaction = pickFaction(level[2], teamB, faction);
            // When the level fixes the player's faction but leaves the enemy's to the custom
            // choice, the enemy is the opposite faction and teamB is ignored.
            if (level[1] >= 0 && level[2] < 0) {
                enemyFaction = 1 - faction;
            }
            playerSide = faction;
            opponentSide = enemyFaction;
            money = level[3];
            enemyMoney = level[4];
            unitLimit = unitLimits[0] = level[5];
            buildingLimit = level[6];
            unitLimits[1] = level[12];
            lockedBuildings = level[7];
            lockedUnits = level[8];
            lockedSpells = level[9];
            musicTrack = level[14] > 0 ? level[14] : 31;
            blocked = level[17] != 0;
            break;
        case 3: {
            // Starting entities: owner kind card group x y tag.
            int[][] list = readRows(level[11]);
            for (int i = 0; i < list.length; ++i) {
                int[] r = list[i];
                if (r.length < 6) {
                    continue;
                }
                int owner = r[0];
                int fac = owner == 0 ? faction : owner == 1 ? enemyFaction : 0;
                Entity e = null;
                if (r[1] == 6) {
                    e = build(r[2], r[4], r[5], owner, fac);
                } else if (r[1] == 5) {
                    int card = r[2];
                    // For faction 1, a card is swapped for the one at the same place in UNITS_1.
                    // For example, card 7 becomes 12. Cards not in UNITS_0 are kept as they are.
                    if (fac == 1) {
                        for (int k = 0; k < UNITS_0.length; ++k) {
                            if (UNITS_0[k] == card) {
                                card = UNITS_1[k];
                                break;
                            }
                        }
                    }
                    // A player unit with a group outside 1 to 2 goes to group 1. Other owners keep
                    // the listed group.
                    e = spawnUnit(card, owner, owner == 0 && (r[3] < 1 || r[3] > 2) ? 1 : r[3], r[4], r[5]);
                    if (owner < 2 && e != null) {
                        // Units placed from the level list are taken back out of the trained stat,
                        // and buildings are reset below, so the scores count only what is made
                        // during the battle.
                        --stats[owner][STAT_UNITS];
                    }
                } else {
                    e = spawnEntity(2);
                    if (e != null) {
                        e.init(r[4], r[5], r[1], -1, 16, 0, 0);
                        e.sheet = -1;
                    }
                }
                if (e != null && r.length > 6) {
                    e.tag = r[6];
                }
            }
            stats[0][STAT_BUILT] = stats[1][STAT_BUILT] = 0;
            break;
        }
        case 4:
            recount();
            // The player starts on group 1 unless it has no units, in which case group 2 is used.
            selectedGroup = groupLeader(1) != -1 ? 1 : 2;
            updateFog();
            if (GameMain.isCheatEnabled(4)) {
                revealArea(0, 0, Level.mapWidth, Level.mapHeight);
            }
            for (int i = 0; i < 6; ++i) {
                // -1 marks the timers as not started; opponentSpells starts each one once its tech
                // stands.
                enemyCooldowns[i] = -1;
            }
            break;
        case 5: {
            UnitAi.reset();
            Camera.reset();
            Camera.setMode(0);
            // The cursor starts on the player's base.
            Entity base = firstBuilding(0);
            if (base != null) {
                UnitAi.centerX = base.x;
                UnitAi.centerY = base.y;
            }
            // The view is centred on the cursor, then clamped to the map. clamp returns 0 when the
            // map is narrower than the view.
            Camera.posX = clamp(UnitAi.centerX - (GameMain.playWidth >> 1), 0, Level.mapWidth - GameMain.playWidth);
            Camera.posY = clamp(UnitAi.centerY - (GameMain.playHeight >> 1), 0, Level.mapHeight - GameMain.playHeight);
            Camera.targetX = Camera.posX;
            Camera.targetY = Camera.posY;
            break;
        }
        case 6:
            GameState.setup();
            TaskScheduler.resetSlots();
            break;
        case 7:
            GameState.rebuildSlots();
            buildingsChanged = false;
            GameState.chosenGroup = selectedGroup;
            break;
        case 8:
            Effects.reset(-1);
            Particles.clear();
            keyHold = 0;
            break;
        case 9:
            battleActive = true;
            GameMain.loopingBattleMusic = false;
            if (GameMain.soundOn) {
                GameMain.musicPlayer.setLoopCount(1);
                GameMain.musicPlayer.requestLoad(musicTrack);
            }
            break;
        default:
            break;
        }
        // The step always advances, even for unknown step numbers.
        ++GameMain.levelStep;
    }

    static int clamp(int v, int lo, int hi) {
        // When hi is below lo, lo wins. For example, clamp(50, 0, -20) is 0.
        return v > hi ? (hi < lo ? lo : hi) : v < lo ? lo : v;
    }

    /** Back from the pause menu: the battle music again. */
    public static void resumeMusic() {
        if (GameMain.loopingBattleMusic) {
            GameMain.musicPlayer.setLoopCount(-1);
            GameMain.musicPlayer.requestLoad(30);
        } else {
            GameMain.musicPlayer.setLoopCount(1);
            GameMain.musicPlayer.requestLoad(31);
        }
    }

    // ==== each frame ====

    /** One battle tick: input, HUD, camera, scripts, then the simulation. */
    public static void update() {
        // Hover marks are set afresh by the cursor's search each frame.
        for (int slot = 0; slot < 160; ++slot) {
            if (occupied[slot] == 1) {
                if (slot < 64) {
                    ((Unit) entities[slot]).targeted = false;
                } else {
                    ((Building) entities[slot]).marked = false;
                }
            }
        }
        for (int slot = 160; slot < 416; ++slot) {
            if (occupied[slot] == 1) {
                entities[slot].states[4] = 0;
            }
        }
        moveCursor();
        // INSTANT_WIN / INSTANT_LOOSE typed while the battle was paused act on its return.
        if (GameMain.isCheatEnabled(1) || GameMain.isCheatEnabled(2)) {
            endBattle(GameMain.isCheatEnabled(1) ? 0 : 1);
        }
        GameState.update();
        // GameState.update may leave the battle state (5); the rest of the frame is skipped then.
        if (GameMain.gameState != 5) {
            return;
        }
        Camera.update();
        TaskScheduler.tick();
        Level.updateObjects();
        Level.updateAnimations();
        // The simulation stops while a message popup is open or in screen mode 4. The camera,
        // scripts and level animations keep running.
        if (paused == 0 && GameState.screenMode != 4) {
            simulate();
        }
        if (levelEnded) {
            if (endDelay > 0) {
                --endDelay;
            } else if (resultState < 2) {
                resultState = 2;
            }
        }
    }

    /** Arrows move the cursor over the map (clamped to it); fire orders in the main view. */
    static void moveCursor() {
        int mode = GameState.screenMode;
        int sub = GameState.subMode;
        // The cursor moves only in screen mode 1, or in mode 2 with a sub mode of 2 or more.
        if (mode != 1 && (mode != 2 || sub < 2)) {
            keyHold = 0;
            return;
        }
        int dx = 0;
        int dy = 0;
        if (GameCanvas.isHeld(513)) {
            --dy;
        }
        if (GameCanvas.isHeld(32770)) {
            ++dy;
        }
        if (GameCanvas.isHeld(2052)) {
            --dx;
        }
        if (GameCanvas.isHeld(8200)) {
            ++dx;
        }
        if (dx != 0 || dy != 0) {
            ++keyHold;
            // The cursor moves 3 px a tick for the first 5 held ticks, 6 px until tick 19, then 9
            // px.
            int step = keyHold < 6 ? 3 : keyHold < 20 ? 6 : 9;
            UnitAi.centerX += dx * step;
            UnitAi.centerY += dy * step;
            // Any arrow drops Camera mode 3 back to mode 0.
            if (Camera.mode == 3) {
                Camera.setMode(0);
            }
        } else {
            keyHold = 0;
        }
        UnitAi.centerX = clamp(UnitAi.centerX, 0, Level.mapWidth - 1);
        UnitAi.centerY = clamp(UnitAi.centerY, 0, Level.mapHeight - 1);
        if (mode == 1 && GameCanvas.isReleased(4112)) {
            GameMain.inputFlags |= 128;
        }
    }

    /** Moves units, runs buildings, effects and the money, frees the dead, checks the end. */
    static void simulate() {
        ++turnCount;
        for (int slot = 0; slot < 416; ++slot) {
            if (occupied[slot] == 1) {
                entities[slot].update();
            }
        }
        Effects.update();
        Particles.update();
        // The dead leave.
        for (int slot = 0; slot < 160; ++slot) {
            if (occupied[slot] != 1) {
                continue;
            }
            Entity e = entities[slot];
            if (e.health <= 0) {
                Effects.add(Effects.BLAST, e.x, e.y, slot < 64 ? 8 : 16, 0, 10);
                Particles.burst(e.x, e.y, slot < 64 ? 6 : 14);
                removeEntity(e);
            }
        }
        // Income once a second.
        if (turnCount % 14 == 0) {
            for (int slot = 64; slot < 160; ++slot) {
                if (occupied[slot] == 1) {
                    Building b = (Building) entities[slot];
                    int income = buildingStat(b.faction, b.unitType, 4);
                    // Neutral buildings earn nothing.
                    if (income > 0 && b.owner < 2) {
                        addMoney(b.owner, income);
                    }
                }
            }
        }
        for (int o = 0; o < 2; ++o) {
            for (int k = 0; k < 16; ++k) {
                if (disabled[o][k] > 0) {
                    --disabled[o][k];
                }
            }
        }
        for (int i = 0; i < 6; ++i) {
            // The opponent's timers run down only while its power covers its demand. Timers at -1
            // (not started) stay there.
            if (enemyCooldowns[i] > 0 && canAct(1)) {
                --enemyCooldowns[i];
            }
        }
        if (turnCount % 7 == 0) {
            updateFog();
        }
        // This is tick 8400 exactly, so the check fires once per battle.
        if (turnCount == 14 * 600 && inFirstCampaign()) {
            // Blitz: this mission of the first campaign has lasted ten minutes.
            GameMenu.spoilBlitz();
        }
        if (rangeBoost && --GameState.rangeBoostTimer <= 0) {
            rangeBoost = false;
            GameState.rangeBoostTimer = 0;
        }
        // Counts are rebuilt after the dead are freed, so the end check and the opponent see this
        // tick's losses.
        recount();
        runOpponent();
        // The first battle track plays once; after a minute the looping one takes over.
        if (turnCount == 14 * 60 && !GameMain.loopingBattleMusic) {
            GameMain.loopingBattleMusic = true;
            if (GameMain.soundOn) {
                resumeMusic();
            }
        }
        if (!levelEnded) {
            // The player's win is checked first, so if both sides lose their last building on the
            // same tick, the player wins.
            if (buildings[1] == 0) {
                endBattle(0);
            } else if (buildings[0] == 0) {
                endBattle(1);
            }
        }
    }

    /** The opponent's build order, repeated: power, barracks, extractor, factory, radar, towers, spell buildings. */
    static final int[] AI_BUILDS = {1, 3, 2, 4, 8, 5, 1, 7, 6, 9, 3, 5, 1, 6};
    /** Each faction's spells, in card order. */
    static final int[] SPELLS_0 = {1, 2, 0};
    static final int[] SPELLS_1 = {3, 4, 5};

    /**
     * The opponent (owner 1), every 2 seconds: builds the next building of its order that it can
     * afford near its base, trains units at idle producers, casts its spells, and after the first
     * two minutes sends its idle units against the player's nearest building once five are ready
     * (any after 4 minutes).
     */
    static void runOpponent() {
        // This runs every 28 ticks (two seconds). It needs an opponent building, so base is never
        // null below.
        if (turnCount % 28 != 0 || buildings[1] == 0) {
            return;
        }
        Building base = firstBuilding(1);
        // The build order is indexed by buildings placed this battle plus the card-0 buildings the
        // opponent still owns, wrapping around the list. For example, 3 placed and one card-0
        // building gives index 4, which is card 8.
        int card = AI_BUILDS[(stats[1][STAT_BUILT] + countOwned(6, 0, 1)) % AI_BUILDS.length];
        if (!canAct(1)) {
            // Without enough power it builds card 1 instead (power in the AI_BUILDS order).
            card = 1;
        }
        int cost = buildingStat(enemyFaction, card, 15);
        // level[13] is the opponent's building limit.
        if (cost <= enemyMoney && buildings[1] < level[13]) {
            // Card 2 is placed around the resource site nearest the base, within 400 px.
            Entity site = card == 2 ? findEntityNear(base.x, base.y, 400) : null;
            int cx = site != null ? site.x : base.x;
            // The point is one pixel below the site.
            int cy = site != null ? site.y + 1 : base.y;
            // Tries points on growing squares around the base (or the resource site).
            search:
            for (int r = site != null ? 0 : 30; r <= 96; r += 12) {
                for (int d = -r; d <= r; d += 12) {
                    for (int side = 0; side < 4; ++side) {
                        int px = cx + (side == 0 ? d : side == 1 ? -d : side == 2 ? r : -r);
                        int py = cy + (side == 0 ? r : side == 1 ? -r : side == 2 ? d : -d);
                        if (canPlace(card, px, py, enemyFaction)) {
                            if (build(card, px, py, 1, enemyFaction) != null) {
                                enemyMoney -= cost;
                                ++buildCounts[1];
                            }
                            break search;
                        }
                    }
                }
            }
        }
        int[] list = enemyFaction == 0 ? UNITS_0 : UNITS_1;
        for (int slot = 64; slot < 160; ++slot) {
            if (occupied[slot] != 1) {
                continue;
            }
            Building b = (Building) entities[slot];
            // A building queues only when its queue is empty, the opponent is under its unit limit
            // and its power covers demand, so at most one unit is added per building per call.
            if (b.owner != 1 || b.queueLength > 0 || units[1] >= unitLimits[1] || !canAct(1)) {
                continue;
            }
            int pick = list[Background.random(list.length)];
            // A pick is kept only if this building produces it and the money covers cost stat 10;
            // card 4 is never trained. A failed pick waits for the next call.
            if (pick != 4 && unitStat(pick, 6) == b.unitType && unitStat(pick, 10) <= enemyMoney) {
                b.queueUnit(pick);
            }
        }
        opponentSpells();
        int idle = 0;
        for (int slot = 0; slot < 64; ++slot) {
            if (occupied[slot] == 1 && entities[slot].owner == 1 && ((Unit) entities[slot]).order == 0) {
                ++idle;
            }
        }
        // An attack starts after 1680 ticks (two minutes) with at least five idle units; after
        // 3360 ticks (four minutes) one idle unit is enough. Idle units without damage are counted
        // but not sent.
        if (turnCount > 14 * 120 && (idle >= 5 || idle > 0 && turnCount > 14 * 240)) {
            for (int slot = 0; slot < 64; ++slot) {
                if (occupied[slot] != 1) {
                    continue;
                }
                Unit u = (Unit) entities[slot];
                if (u.owner != 1 || u.order != 0 || u.damage <= 0) {
                    continue;
                }
                Entity best = null;
                // This finds the nearest player building by Manhattan distance.
                int bestDistance = 0;
                for (int k = 64; k < 160; ++k) {
                    if (occupied[k] == 1 && entities[k].owner == 0) {
                        int distance = Math.abs(entities[k].x - u.x) + Math.abs(entities[k].y - u.y);
                        if (best == null || distance < bestDistance) {
                            best = entities[k];
                            bestDistance = distance;
                        }
                    }
                }
                if (best != null) {
                    // Passing -1 for x and y makes assign take the building's position as the
                    // goal.
                    u.assign(3, best.id, -1, -1);
                }
            }
        }
    }

    /** Owner has a building of every card whose bit is set in tech. */
    static boolean hasTech(int tech, int owner) {
        for (int card = 0; card < 16; ++card) {
            // Tech 0 asks for nothing and is always met.
            if ((tech & 1 << card) != 0 && countOwned(6, card, owner) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The opponent casts the first of its faction's spells that is ready at the player's unit or
     * building with the most of the player's own around it (a marked spell's second point is
     * the next best). A spell becomes ready a cooldown after its building stands.
     */
    static void opponentSpells() {
        int[] list = enemyFaction == 0 ? SPELLS_0 : SPELLS_1;
        for (int i = 0; i < 3; ++i) {
            int spell = list[i];
            // Without the tech buildings the timer goes back to -1, so a rebuilt building starts
            // the full cooldown again.
            if (!hasTech(spellStat(spell, 1), 1)) {
                enemyCooldowns[spell] = -1;
            } else if (enemyCooldowns[spell] < 0) {
                enemyCooldowns[spell] = 14 * spellStat(spell, 0);
            } else if (enemyCooldowns[spell] == 0 && canAct(1)) {
                // The radius is the larger of stats 3 and 4. The count uses Manhattan distance and
                // includes e itself, so any player entity scores at least 1.
                int r = Math.max(spellStat(spell, 3), spellStat(spell, 4));
                Entity best = null;
                Entity next = null;
                int bestCount = 0;
                int nextCount = 0;
                for (int slot = 0; slot < 160; ++slot) {
                    Entity e = entityAt(slot);
                    if (e == null || e.owner != 0) {
                        continue;
                    }
                    int count = 0;
                    for (int otherSlot = 0; otherSlot < 160; ++otherSlot) {
                        Entity other = entityAt(otherSlot);
                        if (other != null && other.owner == 0
                                && Math.abs(other.x - e.x) + Math.abs(other.y - e.y) <= r) {
                            ++count;
                        }
                    }
                    // On a tie the earlier slot stays best. The displaced best becomes the second
                    // point.
                    if (count > bestCount) {
                        next = best;
                        nextCount = bestCount;
                        best = e;
                        bestCount = count;
                    } else if (count > nextCount) {
                        next = e;
                        nextCount = count;
                    }
                }
                if (best == null) {
                    return;
                }
                if (spell == 0) {
                    castRadialSpell(1, best.x, best.y);
                } else if (spell == 1) {
                    castDirectedSpell(1, best.x, best.y);
                } else if (spell == 2) {
                    castRingSpell(1, best.x, best.y);
                } else if (spell == 3) {
                    castSquareSpell(1, best.x, best.y);
                } else if (spell == 4) {
                    // With no second candidate, both points are the same.
                    castMarkedSpell(1, best.x, best.y, next != null ? next.x : best.x, next != null ? next.y : best.y);
                } else {
                    castOvalSpell(1, best.x, best.y);
                }
                // At most one spell is cast per call; the first ready spell in list order wins.
                return;
            }
        }
    }

    /** A battle of the first campaign (its challenges: Tactician, Blitz, Fortress). */
    static boolean inFirstCampaign() {
        return currentLevel >= 0 && currentLevel <= 7 && !customMatch;
    }

    /** Sets achievement bits in the saved progress and this battle's list, unless counting is off. */
    static void unlock(int bits) {
        // Nothing happens unless at least one bit is new. Only the newly set bits go into this
        // battle's list.
        if (!noSave && (GameMain.progressFlags & bits) != bits) {
            achievementsCurrent |= bits & ~GameMain.progressFlags;
            GameMain.progressFlags |= bits;
        }
    }

    static void addMoney(int owner, int amount) {
        if (owner == 0) {
            money += amount;
        } else {
            enemyMoney += amount;
        }
        // Money earned is counted in stats for every owner, including neutral 2.
        stats[owner][STAT_EARNED] += amount;
    }

    /** Counts, power, the active group and its centre, from the pool. */
    static void recount() {
        for (int i = 0; i < 3; ++i) {
            units[i] = buildings[i] = supply[i] = demand[i] = 0;
        }
        for (int k = 0; k < 16; ++k) {
            unitCounts[0][k] = unitCounts[1][k] = 0;
        }
        int sumX = 0;
        int sumY = 0;
        int active = 0;
        for (int slot = 0; slot < 64; ++slot) {
            if (occupied[slot] == 1) {
                Unit u = (Unit) entities[slot];
                // Owners above 2 are skipped; neutral owner 2 is counted in its own entry.
                if (u.owner > 2 || u.health <= 0) {
                    continue;
                }
                ++units[u.owner];
                if (u.owner == 0) {
                    // The & 15 keeps the card inside the 16-entry count table.
                    ++unitCounts[0][u.unitType & 15];
                }
                if (GameState.screenMode != 3) {
                    // While the group picker is open, the units it was opened with stay active.
                    u.active = u.owner == 0 && u.group == selectedGroup;
                }
                // What stands in the dark cannot be picked with the cursor.
                u.targetable = u.owner == 0 || !isDark(u.x, u.y);
                u.highlighted = u.active;
                if (u.active) {
                    sumX += u.x;
                    sumY += u.y;
                    ++active;
                }
            }
        }
        for (int slot = 64; slot < 160; ++slot) {
            if (occupied[slot] == 1) {
                Building b = (Building) entities[slot];
                if (b.owner > 2 || b.health <= 0) {
                    continue;
                }
                ++buildings[b.owner];
                b.targetable = b.owner == 0 || !isDark(b.x, b.y);
                // Queued units count against the unit limit as if already out.
                units[b.owner] += b.queueLength;
                supply[b.owner] += buildingStat(b.faction, b.unitType, 1);
                demand[b.owner] += buildingStat(b.faction, b.unitType, 2);
                if (b.owner == 0) {
                    ++unitCounts[1][b.unitType & 15];
                }
            }
        }
        // A disabled card 1 cuts its owner's power supply to 0 for as long as the timer runs.
        if (disabled[0][1] > 0) {
            supply[0] = 0;
        }
        if (disabled[1][1] > 0) {
            supply[1] = 0;
        }
        // With no active units, the previous centre is kept.
        if (active > 0) {
            originX = sumX / active;
            originY = sumY / active;
        }
        unitCount = units[0];
        buildingCount = buildings[0];
        powerSupply = supply[0];
        powerDemand = demand[0];
        // The slot rebuild waits until GameState.cooldowns exists, and the flag stays set until
        // then.
        if (buildingsChanged && GameState.cooldowns != null) {
            buildingsChanged = false;
            GameState.rebuildSlots();
        }
    }

    /** The colour of an owner: faction 0 red, faction 1 blue, neutral grey. */
    static int colourOf(int owner) {
        int fac = owner == 0 ? faction : owner == 1 ? enemyFaction : -1;
        return fac == 0 ? 0xD02818 : fac == 1 ? 0x2850D8 : 0xA0A0A0;
    }

    /** Map, entities, effects and particles, then the HUD (which draws the script markers). */
    public static void paint(Graphics g) {
        Level.paint(g);
        javax.microedition.lcdui.Graphics lg = g.g;
        int clipX = lg.getClipX();
        int clipY = lg.getClipY();
        int clipW = lg.getClipWidth();
        int clipH = lg.getClipHeight();
        // Drawing is clipped to the play area under the top bar. The caller's clip is put back
        // before the HUD.
        lg.clipRect(0, GameMain.topBarHeight, GameMain.playWidth, GameMain.playHeight);
        int ox = -Camera.posX;
        int oy = GameMain.topBarHeight - Camera.posY;
        // Objects under everything, then buildings, units, effects, the dark, and the markers over
        // all; what stands in the dark is not shown unless it is the player's.
        for (int slot = 160; slot < 416; ++slot) {
            // Kind 14 entities are skipped here and drawn after the fog, so they stay visible in
            // the dark.
            if (occupied[slot] == 1 && entities[slot].kind != 14 && !isDark(entities[slot].x, entities[slot].y)) {
                entities[slot].paint(g, entities[slot].x + ox, entities[slot].y + oy);
            }
        }
        for (int slot = 64; slot < 160; ++slot) {
            if (occupied[slot] == 1 && (entities[slot].owner == 0 || !isDark(entities[slot].x, entities[slot].y))) {
                entities[slot].paint(g, entities[slot].x + ox, entities[slot].y + oy);
            }
        }
        for (int slot = 0; slot < 64; ++slot) {
            if (occupied[slot] == 1 && (entities[slot].owner == 0 || !isDark(entities[slot].x, entities[slot].y))) {
                entities[slot].paint(g, entities[slot].x + ox, entities[slot].y + oy);
            }
        }
        Particles.paint(g, ox, oy);
        Effects.paint(g, ox, oy);
        paintFog(g, ox, oy);
        for (int slot = 160; slot < 416; ++slot) {
            if (occupied[slot] == 1 && entities[slot].kind == 14) {
                entities[slot].paint(g, entities[slot].x + ox, entities[slot].y + oy);
            }
        }
        lg.setClip(clipX, clipY, clipW, clipH);
        GameState.render(g);
    }

    /** Black over the cells in view that the player has not uncovered, a run of cells a rectangle. */
    static void paintFog(Graphics g, int ox, int oy) {
        if (fog == null) {
            return;
        }
        g.setColor(0x000000);
        int firstCol = Math.max(0, Camera.posX / 6);
        int lastCol = Math.min(Level.cols - 1, (Camera.posX + GameMain.playWidth) / 6);
        int lastRow = Math.min(Level.rows - 1, (Camera.posY + GameMain.playHeight) / 6);
        for (int row = Math.max(0, Camera.posY / 6); row <= lastRow; ++row) {
            int start = -1;
            // The loop runs one column past lastCol, with that column counted as not dark, so a
            // dark run reaching the right edge is still drawn.
            for (int col = firstCol; col <= lastCol + 1; ++col) {
                boolean dark = col <= lastCol && fog[row * Level.cols + col] == 0;
                if (dark && start < 0) {
                    start = col;
                } else if (!dark && start >= 0) {
                    g.fillRect(start * 6 + ox, row * 6 + oy, (col - start) * 6, 6);
                    start = -1;
                }
            }
        }
    }

    // ==== end of the battle ====

    /** The battle ends with owner `who` (0 player, 1 opponent) the winner. */
    public static void endBattle(int who) {
        // Only the first call counts; later calls cannot change the winner.
        if (levelEnded) {
            return;
        }
        winner = who;
        levelEnded = true;
        // 42 ticks is three seconds at 14 ticks a second.
        endDelay = 42;
        resultState = 1;
        GameState.setScreenMode(5, true);
    }

    /** Leaves the ended battle for the result screens. */
    public static void finishLevel() {
        boolean won = winner == 0;
        resultState = 3;
        battleActive = false;
        for (int s = 0; s < 5; ++s) {
            // Scores interleave the two sides per stat. For example, scores[2] is the player's
            // units lost and scores[3] the opponent's.
            scores[s << 1] = stats[0][s];
            scores[(s << 1) + 1] = stats[1][s];
        }
        playerSide = faction;
        opponentSide = enemyFaction;
        GameMain.lastBattleWon = won;
        if (won && currentLevel >= 0) {
            // A campaign level won for the first time unlocks its award (bits 0-14).
            if (currentLevel < 15) {
                // Only levels 0 to 14 have award bits.
                unlock(1 << currentLevel);
            }
            if (customMatch && !versusMode) {
                // Hat Trick counts skirmishes won; Flawless is one won without losing a unit.
                GameMenu.logSkirmishWon();
                if (GameMenu.flawless) {
                    unlock(1 << 25);
                }
            }
            // Bits 0 to 7 all set means all eight first-campaign levels have been won.
            if (inFirstCampaign() && currentLevel == 7 && (GameMain.progressFlags & 0xFF) == 0xFF) {
                // The first campaign is complete: Tactician (no spell cast), Blitz (no mission
                // over ten minutes), Fortress (no building lost) since its first mission began.
                unlock((GameMenu.tactician ? 1 << 20 : 0) | (GameMenu.blitz ? 1 << 26 : 0) | (GameMenu.fortress ? 1 << 27 : 0));
            }
            int next = getLevelData(currentLevel, 15);
            if (!customMatch) {
                GameMain.continueLevel = next;
                // Progress only ever rises.
                if (next >= 0 && next <= 7 && GameMain.firstCampaignReached < next) {
                    GameMain.firstCampaignReached = next;
                }
                if (next >= 8 && next <= 14 && GameMain.secondCampaignReached < next) {
                    GameMain.secondCampaignReached = next;
                }
            } else if (currentLevel >= 15 && currentLevel < 18 && GameMain.skirmishReached <= currentLevel) {
                GameMain.skirmishReached = currentLevel + 1;
            }
        }
        if (!noSave) {
            GameMain.writeSave();
        }
        GameMain.musicPlayer.cancelLoad();
        GameMain.setState(7);
    }

    /** Entering the result screens: the scores are already filled by finishLevel. */
    public static void prepareMission() {
        markedSpellState = -1;
        Effects.reset(-1);
    }

    /** Achievements unlocked by the last battle. */
    public static int unlockedMask() {
        return achievementsCurrent;
    }
}
