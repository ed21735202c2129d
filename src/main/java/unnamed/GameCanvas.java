package unnamed;

import java.util.Vector;

/**
 * The lcdui Canvas that SDKMIDlet shows. Key and pointer events arrive on the lcdui thread; they
 * are latched and queued here and handed to GameMain from tick(), on the game thread, so a press
 * and release that both fall between two ticks still read as pressed, then released.
 *
 * Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft key, 128 << d
 * the digit d, 131072 '*', 262144 '#', 524288 back/clear.
 */
public final class GameCanvas extends javax.microedition.lcdui.Canvas {
    /** The game; non-null once init has run. */
    public GameMain game;

    private static final Object lock = new Object();
    /** Keys physically down (those being ignored excluded). */
    private static int down;
    /** Presses and releases since the last tick. */
    private static int pendingPressed;
    private static int pendingReleased;
    /** Keys still down at the last reset: they read as nothing until they are released. */
    private static int ignored;
    /** The state the game reads during one tick. */
    private static int held;
    private static int pressed;
    private static int released;
    /**
     * Queued events, each an int[]: {0, keyBit} key down, {1, x, y} pointer down, {2, x, y}
     * drag, {3} pointer up; their times are in eventTimes.
     */
    private static Vector events = new Vector();
    private static Vector eventTimes = new Vector();
    /** Ticks seen, up to 2: events and painting wait until GameMain.update has run once. */
    private static int ticks;

    private final Graphics wrapper = new Graphics();

    public GameCanvas() {
    }

    /** Creates the game; runs once, on the game thread, before the first update. */
    public void init() {
        game = new GameMain(this);
    }

    /**
     * Runs before each update: latches this tick's held / pressed / released keys, then delivers
     * the queued events. A pointer release waits for the tick after its press.
     */
    public void tick() {
        synchronized (lock) {
            pressed = pendingPressed;
            released = pendingReleased;
            // A key tapped between two ticks was down during this one too.
            held = down | pressed;
            pendingPressed = 0;
            pendingReleased = 0;
        }
        // The first tick latches keys only and returns. Queued events wait for the second tick,
        // which comes after GameMain.update has run once. ticks stops at 2, the value paint tests.
        if (ticks < 2) {
            ++ticks;
            if (ticks < 2) {
                return;
            }
        }
        boolean pointerDown = false;
        while (true) {
            int[] event;
            long time;
            synchronized (lock) {
                if (events.isEmpty()) {
                    return;
                }
                event = (int[]) events.elementAt(0);
                // A pointer up queued behind a press delivered in this tick stays at the head
                // until the next tick, so the game sees the pointer down for at least one update.
                // Events queued after it wait as well.
                if (event[0] == 3 && pointerDown) {
                    return;
                }
                time = ((Long) eventTimes.elementAt(0)).longValue();
                events.removeElementAt(0);
                eventTimes.removeElementAt(0);
            }
            // An exception from a handler drops just that event; the loop goes on with the next
            // one.
            try {
                switch (event[0]) {
                    case 0:
                        GameMain.onKey(event[1]);
                        break;
                    case 1:
                        pointerDown = true;
                        GameMain.onPointerDown(event[1], event[2], time);
                        break;
                    case 2:
                        GameMain.onPointerDragged(event[1], event[2]);
                        break;
                    default:
                        GameMain.onPointerUp();
                }
            } catch (Exception e) {
            }
        }
    }

    /** True if any key of mask is down now. */
    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    /** True if any key of mask went down since the last tick. */
    public static boolean wasPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** True if any key of mask went up since the last tick. */
    public static boolean isReleased(int mask) {
        return (released & mask) != 0;
    }

    /**
     * Clears all key state, including presses not yet latched and queued key events; keys still
     * down are ignored until they are released. Every caller's argument gets the same treatment.
     */
    public static void resetKeys(int mode) {
        synchronized (lock) {
            // Keys down now, or pressed but not yet latched, become ignored. Their release is then
            // swallowed instead of read as released.
            ignored |= down | pendingPressed;
            down = 0;
            pendingPressed = 0;
            pendingReleased = 0;
            held = 0;
            pressed = 0;
            released = 0;
            // Walks backwards so a removal does not skip the next element. events and eventTimes
            // lose the same index, so they stay paired. Pointer events stay queued.
            for (int i = events.size() - 1; i >= 0; --i) {
                if (((int[]) events.elementAt(i))[0] == 0) {
                    events.removeElementAt(i);
                    eventTimes.removeElementAt(i);
                }
            }
        }
    }

    /**
     * The game's bit for an lcdui key code: digits first, then soft and clear keys, then game
     * actions; 0 for any other key.
     */
    private int keyBit(int code) {
        if (code >= 48 && code <= 57) {
            // 48-57 are '0'-'9': '5' (53) gives 128 << 5 = 4096, and '9' gives 65536, just below
            // the '*' bit.
            return 128 << (code - 48);
        }
        switch (code) {
            case 42:
                return 131072;
            case 35:
                return 262144;
            case -6:
            case -21:
                return 32;
            case -7:
            case -22:
                return 64;
            case -8:
            case -11:
                return 524288;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not valid. Such a
            // key then maps to 0 and is dropped.
            action = getGameAction(code);
        } catch (Exception e) {
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    /**
     * Callers hold lock, which keeps events and eventTimes the same length. The time is taken when
     * the event is queued, not when it is delivered.
     */
    private static void queue(int[] event) {
        events.addElement(event);
        eventTimes.addElement(new Long(System.currentTimeMillis()));
    }

    protected void keyPressed(int code) {
        int bit = keyBit(code);
        if (bit == 0) {
            return;
        }
        synchronized (lock) {
            // A fresh press ends the ignoring, so the key counts again even if its earlier release
            // never arrived.
            ignored &= ~bit;
            down |= bit;
            pendingPressed |= bit;
            queue(new int[]{0, bit});
        }
    }

    protected void keyReleased(int code) {
        int bit = keyBit(code);
        if (bit == 0) {
            return;
        }
        synchronized (lock) {
            // A release is reported only for a key seen down or pressed since the last tick. An
            // ignored key's release just ends the ignoring.
            if ((ignored & bit) != 0) {
                ignored &= ~bit;
            } else if (((down | pendingPressed) & bit) != 0) {
                pendingReleased |= bit;
            }
            down &= ~bit;
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (lock) {
            queue(new int[]{1, x, y});
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (lock) {
            queue(new int[]{2, x, y});
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (lock) {
            queue(new int[]{3});
        }
    }

    /** Black until the game has run its first update; then GameMain paints through the wrapper. */
    protected void paint(javax.microedition.lcdui.Graphics g) {
        // Stays black until tick has let two ticks through, the same point at which events start
        // to be delivered.
        if (game == null || ticks < 2) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        try {
            wrapper.attach(g);
            GameMain.paint(wrapper);
        } catch (Exception e) {
        }
    }
}
