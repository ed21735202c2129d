package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;

import com.ea.sdk.SDKMIDlet;

/**
 * Boots the real MIDlet once per JVM in MicroEmulator without a display, on a 240x320 screen,
 * and presses its keys and taps its screen as a person would.
 */
final class MidletHarness {

    /**
     * Lets the waits take lambdas.
     */
    interface Condition {
        boolean holds();
    }

    private static boolean booted;

    private MidletHarness() {
    }

    /** Starts SDKMIDlet through MicroEmulator's Headless emulator with the given extra JAD lines. */
    static synchronized void boot(String extraJad) throws Exception {
        boot(extraJad, null);
    }

    /**
     * As boot(extraJad), with the record store kept in files under home (MicroEmulator's
     * user.home/.microemulator) when home is not null, so a later start finds it.
     */
    static synchronized void boot(String extraJad, File home) throws Exception {
        // Boots at most once per JVM. A later call's extraJad and home are ignored, so they take
        // effect only for the first class to boot.
        if (booted) {
            return;
        }
        // Set before the work, so a failed boot is not tried again.
        booted = true;
        File jad = File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // extraJad goes after the fixed attributes; each of its lines must end in "\n".
        w.write("MIDlet-1: Program,,com.ea.sdk.SDKMIDlet\nMIDlet-Name: Program\nMIDlet-Vendor: Program\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + extraJad);
        w.close();
        Headless headless = new Headless();
        // Headless keeps its Common emulator in a private field. It is taken out so it can be
        // started with explicit parameters and a device.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(headless);
        if (home != null) {
            // Must be set before initParams for the file record store to land under home. This
            // changes user.home for the whole JVM.
            System.setProperty("user.home", home.getAbsolutePath());
        }
        // "memory" loses the record store at exit. --usesystemclassloader loads the MIDlet through
        // this JVM's class loader, so the statics the tests read are the game's own.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", home == null ? "memory" : "file", "--usesystemclassloader",
                "--propertiesjad", jad.getAbsolutePath(), "com.ea.sdk.SDKMIDlet"));
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The screen size is set before the MIDlet starts, so the game sees 240x320 from its first
        // frame.
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
        emulator.initMIDlet(true);
        // instance is checked first, so canvas() never asks for the display of a null MIDlet.
        if (!waitFor(() -> SDKMIDlet.instance != null && canvas() != null, 10000)) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    /**
     * Runs main's main(home) in a second JVM, as the next start on the record store under home,
     * and returns the last line it printed that starts with prefix (null when none).
     */
    static String nextStart(Class<?> main, File home, String prefix) throws Exception {
        // Uses the same java binary. Under Maven Surefire the test class path is in
        // surefire.test.class.path, and java.class.path is the fallback.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                main.getName(), home.getAbsolutePath());
        // Errors are merged into the one stream read below. Reading it to the end before waitFor
        // keeps the child from blocking on a full pipe.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String result = null;
        // Keeps the last matching line, not the first.
        for (String line; (line = in.readLine()) != null;) {
            if (line.startsWith(prefix)) {
                result = line;
            }
        }
        p.waitFor();
        return result;
    }

    /** The lines of data entry, read straight from the resources. */
    static List<String> dataLines(int entry) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(MidletHarness.class.getResourceAsStream("/data/" + entry), "UTF-8"));
        List<String> lines = new ArrayList<String>();
        for (String line; (line = in.readLine()) != null;) {
            lines.add(line);
        }
        return lines;
    }

    static GameCanvas canvas() {
        // Null until the game sets its canvas current.
        return (GameCanvas) Display.getDisplay(SDKMIDlet.instance).getCurrent();
    }

    /** Polls the condition every 20 ms; true as soon as it holds. */
    static boolean waitFor(Condition c, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // A timeout of 0 still checks once below. The last check also counts a condition that came
        // true during the final sleep.
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return c.holds();
    }

    /** Waits about n frames of the game loop (71 ms each). */
    static void frames(int n) throws InterruptedException {
        // 80 ms rather than 71 ms gives margin; frames(6) is 480 ms, about 6.7 game frames.
        Thread.sleep(80L * n);
    }

    /** Presses and releases one lcdui key code, leaving the game a few frames for each half. */
    static void press(int keyCode) throws InterruptedException {
        canvas().keyPressed(keyCode);
        // Two frames on each half make the game see the key down in at least one update, and up
        // again before the next press. One press costs about 320 ms.
        frames(2);
        canvas().keyReleased(keyCode);
        frames(2);
    }

    /** Waits out the end of the battle and confirms it with the left soft key. */
    static void confirmEnd(int screen) throws InterruptedException {
        assertTrue(World.levelEnded);
        // The end is confirmed only after endDelay has counted down to 0.
        assertTrue(waitFor(() -> World.endDelay == 0, 10000));
        press(-6);
        assertTrue(waitFor(() -> GameMain.gameState == 7 && Ui.screenState == screen, 5000));
    }

    /** The live units of owner, in slot order. */
    static List<Unit> units(int owner) {
        List<Unit> list = new ArrayList<Unit>();
        // Slots 0 to 63 hold units and 64 to 159 buildings; the casts rely on that split.
        for (int s = 0; s < 64; ++s) {
            Entity e = World.entityAt(s);
            if (e != null && ((Unit) e).owner == owner) {
                list.add((Unit) e);
            }
        }
        return list;
    }

    /** The live buildings of owner, in slot order. */
    static List<Building> buildings(int owner) {
        List<Building> list = new ArrayList<Building>();
        for (int s = 64; s < 160; ++s) {
            Entity e = World.entityAt(s);
            if (e != null && ((Building) e).owner == owner) {
                list.add((Building) e);
            }
        }
        return list;
    }

    /** The first live building of owner with card, or null. */
    static Building building(int owner, int card) {
        for (Building b : buildings(owner)) {
            if (b.unitType == card) {
                return b;
            }
        }
        return null;
    }

    /** From the main menu's first row, opens the achievements list in Extras. */
    static void toAchievements() throws InterruptedException {
        press(-2);
        press(-2);
        press(-5);
        assertEquals("Extras", 11, Ui.screenState);
        press(-5);
        waitState(10);
        assertEquals("achievements", 2, GameMenu.state);
    }

    /** Presses the digits of a code one after another. */
    static void type(String code) throws InterruptedException {
        for (int i = 0; i < code.length(); ++i) {
            // The char widens to its code, and a MIDP digit key's code is its character code ('0'
            // is 48).
            press(code.charAt(i));
        }
    }

    /** Waits (up to 20 s) until the game is in state s. */
    static void waitState(int s) throws InterruptedException {
        if (!waitFor(() -> GameMain.gameState == s, 20000)) {
            throw new AssertionError("game state " + GameMain.gameState + ", expected " + s);
        }
    }

    /**
     * The first start as a person goes through it: language picker (fire takes the one shown),
     * loading, title ("Yes" to sound with the left soft key), any key, main menu.
     */
    static void toMainMenu() throws InterruptedException {
        waitState(13);
        press(-5);
        waitState(3);
        press(-6);
        press(-5);
        // Its result is not checked here; waitState(4) enforces the state.
        waitFor(() -> GameMain.gameState == 4 && Ui.screenState == 0, 5000);
        waitState(4);
    }

    /** The music track playing (AsyncLoader's current entry), -1 for none. */
    static int music() {
        return AsyncLoader.getInstance().currentId;
    }

    /** The host's side of the MIDlet: pauseApp and startApp as the phone calls them. */
    static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(SDKMIDlet.instance);
    }

    /**
     * An lcdui Graphics that records what a paint draws: every fillRect {colour, x, y, w, h} and
     * every text, keeping the clip the game sets; every other draw is dropped.
     */
    static class Recorder extends javax.microedition.lcdui.Graphics {
        final List<int[]> fills = new ArrayList<int[]>();
        final List<String> texts = new ArrayList<String>();
        int colour;
        /**
         * The clip starts as the whole screen until the game sets one.
         */
        int cx, cy, cw = 240, ch = 320;

        public void setColor(int c) {
            // The high byte is dropped so recorded colours compare as 0xRRGGBB.
            colour = c & 0xFFFFFF;
        }

        public void setColor(int r, int g, int b) {
            colour = r << 16 | g << 8 | b;
        }

        public int getColor() {
            return colour;
        }

        public void fillRect(int x, int y, int w, int h) {
            fills.add(new int[] {colour, x, y, w, h});
        }

        public void drawChars(char[] c, int off, int len, int x, int y, int anchor) {
            texts.add(new String(c, off, len));
        }

        public void drawString(String s, int x, int y, int anchor) {
            texts.add(s);
        }

        public void setClip(int x, int y, int w, int h) {
            cx = x;
            cy = y;
            cw = w;
            ch = h;
        }

        /**
         * Ignored: the clip stays what setClip set.
         */
        public void clipRect(int x, int y, int w, int h) {
        }

        public int getClipX() {
            return cx;
        }

        public int getClipY() {
            return cy;
        }

        public int getClipWidth() {
            return cw;
        }

        public int getClipHeight() {
            return ch;
        }

        public void setFont(javax.microedition.lcdui.Font f) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawLine(int a, int b, int c, int d) {
        }

        public void drawArc(int x, int y, int w, int h, int s, int a) {
        }

        public void fillArc(int x, int y, int w, int h, int s, int a) {
        }

        public void fillTriangle(int a, int b, int c, int d, int e, int f) {
        }

        public void drawImage(javax.microedition.lcdui.Image i, int x, int y, int a) {
        }
    }

    /**
     * The texts of one frame of the current screen. The host pauses the game first, so the frame
     * is not painted twice at once, and starts it again after.
     */
    static List<String> screenTexts() throws Exception {
        host().pauseApp();
        // 640 ms is longer than the loop's 500 ms pause check, so the loop has stopped painting
        // before this paint runs.
        frames(8);
        Recorder r = new Recorder();
        Graphics g = new Graphics();
        g.attach(r);
        try {
            GameMain.paint(g);
        } finally {
            // In finally so a failing paint does not leave the game paused.
            host().startApp();
        }
        // The game loop looks for the end of a pause every 500 ms.
        frames(8);
        return r.texts;
    }

    /** Taps the screen at (x, y). */
    static void tap(int x, int y) throws InterruptedException {
        canvas().pointerPressed(x, y);
        frames(2);
        canvas().pointerReleased(x, y);
        frames(2);
    }
}
