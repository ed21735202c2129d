package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;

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

    interface Condition {
        boolean holds();
    }

    private static boolean booted;

    private MidletHarness() {
    }

    /** Starts SDKMIDlet through MicroEmulator's Headless emulator with the given extra JAD lines. */
    static synchronized void boot(String extraJad) throws Exception {
        if (booted) {
            return;
        }
        booted = true;
        File jad = File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Program,,com.ea.sdk.SDKMIDlet\nMIDlet-Name: Program\nMIDlet-Vendor: Program\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + extraJad);
        w.close();
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(headless);
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--propertiesjad", jad.getAbsolutePath(), "com.ea.sdk.SDKMIDlet"));
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
        emulator.initMIDlet(true);
        if (!waitFor(() -> SDKMIDlet.instance != null && canvas() != null, 10000)) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(SDKMIDlet.instance).getCurrent();
    }

    /** Polls the condition every 20 ms; true as soon as it holds. */
    static boolean waitFor(Condition c, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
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
        Thread.sleep(80L * n);
    }

    /** Presses and releases one lcdui key code, leaving the game a few frames for each half. */
    static void press(int keyCode) throws InterruptedException {
        canvas().keyPressed(keyCode);
        frames(2);
        canvas().keyReleased(keyCode);
        frames(2);
    }

    /** Taps the screen at (x, y). */
    static void tap(int x, int y) throws InterruptedException {
        canvas().pointerPressed(x, y);
        frames(2);
        canvas().pointerReleased(x, y);
        frames(2);
    }
}
