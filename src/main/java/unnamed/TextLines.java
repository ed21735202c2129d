package unnamed;

import java.util.Vector;

/**
 * The level script runner. Level L's script is Archive entry 300 + L (data 300-399; the level
 * table's field 10 names it as the briefing). It is plain text, one command a line with its
 * numbers after it ('#' starts a comment, -1 is allowed). The part before the line "battle" is
 * the briefing:
 *
 *   page body left right title top bottom selected ticks
 *       a briefing page: PagedTextScreen.enqueue(..., true); left/right are the captions beside
 *       the top and bottom portraits (sprite 40 frames, -1 none), selected the one who speaks.
 *
 * The part after "battle" runs in the battle, one command at a time, each when the one before
 * it is done (its tutorial task has ended and no message is open):
 *
 *   say text speaker mode     a battle message (mode 32 plain, 2/16/8/4 with a portrait)
 *   tip text                  a message shown only while tips are on
 *   arrows ticks              arrows round the cursor until a direction key was held that long
 *   pickup x y text           TaskScheduler.addPickupTask (a unit must reach x, y)
 *   spawn x y text tag        addSpawnTask (the entity with the tag must go)
 *   guard card textA textB    addGuardTask (build a building of the card)
 *   wait group text           addWaitTask (switch to the group)
 *   attack card group textA textB    addAttackTask (train a unit of the card into the group)
 *   rest card text            addRestTask (give a unit of the card an order)
 *   chase spell textA textB textC    addChaseTask (aim the spell)
 *   carry tag textA textB     addCarryTask (a player unit must reach the tagged object)
 *   delay ticks               waits
 *
 * Tasks and tips are off while GameMain.tipsOn (the tips option) is false.
 */
public final class TextLines {
    /** Entry of level 0's script. */
    static final int FIRST_SCRIPT = 300;
    /** Command words; a command's index here is the first number of its row. */
    static final String[] WORDS = {"page", "battle", "say", "tip", "arrows", "pickup", "spawn", "guard",
            "wait", "attack", "rest", "chase", "carry", "delay"};
    /** Numbers each command takes after its word. */
    static final int[] ARGS = {8, 0, 3, 1, 1, 3, 4, 3, 2, 4, 2, 4, 3, 1};
    /**
     * These values are indices into WORDS and must match its order.
     */
    static final int PAGE = 0;
    static final int BATTLE = 1;
    static final int SAY = 2;
    static final int TIP = 3;
    static final int ARROWS = 4;
    static final int PICKUP = 5;
    static final int SPAWN = 6;
    static final int GUARD = 7;
    static final int WAIT = 8;
    static final int ATTACK = 9;
    static final int REST = 10;
    static final int CHASE = 11;
    static final int CARRY = 12;
    static final int DELAY = 13;

    /** The briefing pages being queued and the next one. */
    private static int[][] pages;
    private static int nextPage;
    /** The battle part of scriptLevel's script (null: none) and its next command. */
    static int[][] battle;
    static int nextCommand;
    static int scriptLevel = -1;
    /** Task owner of the running command (0 before the first). */
    static int stepOwner;
    /** Ticks left of a delay. */
    static int delay;
    /** Tag of the object a carry command waits on, 0 none. */
    static int carryTag;

    /** Resets the runner: the briefing being queued is dropped (the level's script stays). */
    public static void clear() {
        // Only the briefing state is dropped; battle, nextCommand and the other battle fields keep
        // their values.
        pages = null;
        nextPage = 0;
    }

    /** Sets the runner up for a level: reads the battle part of its script. */
    public static void init(int level) {
        scriptLevel = level;
        // Only levels 0-99 have a script; any other level leaves battle null, and update then does
        // nothing.
        battle = level >= 0 && level < 100 ? read(FIRST_SCRIPT + level, true) : null;
    }

    /** Arms the level's script: its battle part starts from its first command. */
    public static void release(int level) {
        // The script is read again only when the level changes; rearming the same level reuses the
        // rows already parsed.
        if (level != scriptLevel) {
            init(level);
        }
        nextCommand = 0;
        stepOwner = 0;
        delay = 0;
        carryTag = 0;
    }

    /** Starts script scriptId and returns its handle, or -1 when there is no such script. */
    public static int load(int scriptId, int a, int b, int c, int d) {
        // Replaces any briefing still being queued.
        pages = read(scriptId, false);
        nextPage = 0;
        // An entry whose briefing part is empty also gives -1.
        return pages == null || pages.length == 0 ? -1 : 0;
    }

    /** Queues the next briefing page; above 0 means more follow, 0 that the briefing is queued. */
    public static int step(int handle) {
        // 0 is the only handle load hands out.
        if (handle != 0 || pages == null || nextPage >= pages.length) {
            return 0;
        }
        int[] page = pages[nextPage++];
        PagedTextScreen.enqueue(page[1], page[2], page[3], page[4], page[5], page[6], page[7], page[8], 0, 0, 0, true);
        // The count of pages still to queue; after the last page this is 0.
        return pages.length - nextPage;
    }

    /**
     * One battle tick (from TaskScheduler.tick): runs the next command once the one before it is
     * done, and marks a carry target done when a player unit stands on it.
     */
    static void update() {
        // Runs only while the current level is the one whose script was read.
        if (battle == null || scriptLevel != World.currentLevel) {
            return;
        }
        if (carryTag != 0) {
            Entity target = World.findEntity(-1, carryTag);
            // The check runs before the delay and pause checks, so a carry target can be marked
            // done during a delay or a pause.
            for (int slot = 0; target != null && slot < 64; ++slot) {
                Entity e = World.entityAt(slot);
                // Closeness is the sum of the x and y distances, which must be below 24.
                if (e != null && e.owner == 0 && Math.abs(e.x - target.x) + Math.abs(e.y - target.y) < 24) {
                    target.states[5] = 1;
                }
            }
        }
        // A delay counts down even while the world is paused or the level has ended.
        if (delay > 0) {
            --delay;
            return;
        }
        if (World.paused != 0 || World.levelEnded || GameState.screenMode == 4) {
            return;
        }
        for (int i = 0; i < TaskScheduler.MAX_TASKS; ++i) {
            // stepOwner 0 means no command has run yet, so the first command never waits.
            if (TaskScheduler.slots[i][TaskScheduler.SLOT_ACTIVE] == 1 && TaskScheduler.slots[i][TaskScheduler.SLOT_OWNER] == stepOwner && stepOwner != 0) {
                return;
            }
        }
        // The last command's tasks are gone, so its carry target is dropped before the next
        // command may set a new one.
        carryTag = 0;
        if (nextCommand < battle.length) {
            // Once the last command has run, nothing more happens.
            run(battle[nextCommand++]);
        }
    }

    /** Runs one battle command; its tasks belong to a fresh owner id. */
    private static void run(int[] command) {
        // nextCommand has already moved past this command, so the first command's owner is 101.
        // Each command in a script gets its own owner.
        int owner = stepOwner = 100 + nextCommand;
        switch (command[0]) {
        case SAY:
            message(command[1], command[2], command[3]);
            break;
        case TIP:
            if (GameMain.tipsOn) {
                // With tips off nothing is queued, and the next command can run on the next tick.
                message(command[1], -1, 32);
            }
            break;
        case ARROWS:
            TaskScheduler.addArrowsTask(owner, command[1]);
            break;
        case PICKUP:
            TaskScheduler.addPickupTask(owner, command[1], command[2], command[3]);
            break;
        case SPAWN:
            TaskScheduler.addSpawnTask(owner, command[1], command[2], command[3], command[4]);
            break;
        case GUARD:
            TaskScheduler.addGuardTask(owner, command[1], command[2], command[3]);
            break;
        case WAIT:
            TaskScheduler.addWaitTask(owner, command[1], command[2]);
            break;
        case ATTACK:
            TaskScheduler.addAttackTask(owner, command[1], command[2], command[3], command[4]);
            break;
        case REST:
            TaskScheduler.addRestTask(owner, command[1], command[2]);
            break;
        case CHASE:
            TaskScheduler.addChaseTask(owner, command[1], command[2], command[3], command[4]);
            break;
        case CARRY:
            carryTag = command[1];
            TaskScheduler.addCarryTask(owner, command[1], command[2], command[3]);
            break;
        case DELAY:
            // delay n makes the following n ticks return early.
            delay = command[1];
            break;
        default:
            break;
        }
    }

    /** A battle message of 6 lines a page, at least 2 seconds on screen. */
    private static void message(int text, int speaker, int mode) {
        PagedTextScreen.enqueue(text, speaker, -1, -1, -1, -1, -1, 28, mode, 8, 0, false);
    }

    /**
     * The commands of one part of a script entry (the battle part or the briefing before it),
     * each a row {command, numbers...} with as many numbers as the command takes; null when the
     * entry is missing. An unknown word or a missing number is a data fault.
     */
    static int[][] read(int entry, boolean battlePart) {
        String[] lines = GfxUtil.readLines(Archive.readBytes(entry));
        if (lines == null) {
            return null;
        }
        Vector rows = new Vector();
        boolean inBattle = false;
        for (int i = 0; i < lines.length; ++i) {
            // Trimmed before and after the comment is cut off, so a line holding only a comment
            // counts as empty.
            String line = lines[i].trim();
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash).trim();
            }
            if (line.length() == 0) {
                continue;
            }
            int[] row = parse(line, entry);
            // The "battle" line itself goes into neither part. Every line after the first "battle"
            // is battle part, and a later "battle" line changes nothing.
            if (row[0] == BATTLE) {
                inBattle = true;
            } else if (inBattle == battlePart) {
                rows.addElement(row);
            }
        }
        int[][] out = new int[rows.size()][];
        rows.copyInto(out);
        return out;
    }

    /** A row of numbers from a command line. */
    private static int[] parse(String line, int entry) {
        int space = 0;
        while (space < line.length() && line.charAt(space) > ' ') {
            ++space;
        }
        String word = line.substring(0, space);
        int op = -1;
        // No break, so with a duplicate word the last match wins.
        for (int k = 0; k < WORDS.length; ++k) {
            if (WORDS[k].equals(word)) {
                op = k;
            }
        }
        if (op < 0) {
            // The message names the entry and the offending line.
            throw new RuntimeException("data " + entry + ": " + line);
        }
        int[] row = new int[1 + ARGS[op]];
        row[0] = op;
        int n = 1;
        int pos = word.length();
        while (pos < line.length()) {
            while (pos < line.length() && line.charAt(pos) <= ' ') {
                ++pos;
            }
            int start = pos;
            while (pos < line.length() && line.charAt(pos) > ' ') {
                ++pos;
            }
            if (pos > start) {
                // Extra numbers are a fault here, and too few are one below.
                if (n >= row.length) {
                    throw new RuntimeException("data " + entry + ": " + line);
                }
                // A word that is not a decimal number throws NumberFormatException.
                row[n++] = Integer.parseInt(line.substring(start, pos));
            }
        }
        if (n != row.length) {
            throw new RuntimeException("data " + entry + ": " + line);
        }
        return row;
    }
}
