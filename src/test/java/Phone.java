import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Starts WMidletCave as org.microemu.app.Headless does (memory record store, MicroEmulator's MIDlet
 * class loader) and reaches the game's statics, loaded by that loader, by reflection.
 *
 * Between calls the game is parked: its display's event thread waits in a runnable queued behind
 * the game loop, so reads, writes and key presses from the test never race a tick. step(n) lets
 * n loop iterations (a paint and an update each) run.
 */
final class Phone {

    static ClassLoader loader;
    static RecordStoreManager store;
    static Canvas screen;
    static Display display;
    static final StringBuffer log = new StringBuffer();

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static final Semaphore parked = new Semaphore(0), go = new Semaphore(0);
    private static int left;

    private static final Runnable PARK = new Runnable() {
        public void run() {
            if (--left > 0) {
                display.callSerially(this);
                return;
            }
            parked.release();
            go.acquireUninterruptibly();
            if (left > 0) {
                display.callSerially(this);
            }
        }
    };

    /** A new phone with the MIDlet started; keepStore keeps the record store, as a restart does. */
    static void start(boolean keepStore) throws Exception {
        stop();
        Field emulatorField = Headless.class.getDeclaredField("emulator");
        emulatorField.setAccessible(true);
        Common emulator = (Common) emulatorField.get(new Headless());
        if (keepStore) {
            emulator.setRecordStoreManager(store);
        }
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "WMidletCave"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        store = emulator.getRecordStoreManager();
        log.setLength(0);
        Logger.removeAllAppenders();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.append(event.getMessage()).append('\n');
            }
        });
        emulator.initMIDlet(true);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        screen = (Canvas) get(midlet, "screen");
        display = (Display) get(midlet, "display");
        ((Thread) get(midlet, "gameThread")).join();
        left = 0;
        display.callSerially(PARK);
        assertTrue("game loop parks", parked.tryAcquire(20, TimeUnit.SECONDS));
    }

    /** Starts a new phone and waits for the main menu. */
    static void menu(boolean keepStore) throws Exception {
        start(keepStore);
        until("main menu", "loadState", 0);
    }

    /** Starts a new game from the main menu's first entry. */
    static void newGame() throws Exception {
        menu(false);
        key(FIRE);
        step(1);
    }

    /** Ends the game loop and closes the game's players; the MIDlet is not told. */
    static void stop() throws Exception {
        if (loader != null) {
            set("stopped", Boolean.TRUE);
            left = 0;
            go.release();
            Player[] players = (Player[]) get("sfxPlayers");
            for (int i = 0; i != players.length; i++) {
                close(players[i]);
            }
            close((Player) get("musicPlayer"));
            loader = null;
        }
    }

    private static void close(Player player) {
        if (player != null) {
            player.close();
        }
    }

    static void step(int n) throws Exception {
        left = n;
        go.release();
        assertTrue("game loop runs " + n + " ticks", parked.tryAcquire(60, TimeUnit.SECONDS));
    }

    /** Steps until the field holds the value, for at most 600 ticks. */
    static void until(String what, String field, Object value) throws Exception {
        for (int i = 0; i != 600 && !value.equals(get(field)); i++) {
            step(1);
        }
        assertTrue(what, value.equals(get(field)));
    }

    static void key(int code) throws Exception {
        press(code);
        release(code);
    }

    static void press(int code) throws Exception {
        call(screen, "keyPressed", new Object[] {Integer.valueOf(code)});
    }

    static void release(int code) throws Exception {
        call(screen, "keyReleased", new Object[] {Integer.valueOf(code)});
    }

    static Class type(String name) throws Exception {
        return loader.loadClass(name);
    }

    /** A public static of GameScreen or of the classes it extends. */
    static Object get(String field) throws Exception {
        return type("GameScreen").getField(field).get(null);
    }

    static int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception {
        type("GameScreen").getField(field).set(null, value);
    }

    static Object get(Object target, String field) throws Exception {
        return target.getClass().getField(field).get(target);
    }

    static Object call(Object target, String method, Object[] args) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (Method m : c.getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A method of the running GameScreen, as enterState(n). */
    static Object game(String method, Object[] args) throws Exception {
        return call(screen, method, args);
    }

    static RecordStore records() throws Exception {
        return store.openRecordStore("Cave", true);
    }

    static int count(String line) {
        int n = 0;
        for (int i = log.indexOf(line); i != -1; i = log.indexOf(line, i + 1)) {
            n++;
        }
        return n;
    }

    /** The phone's screen as last painted (by the device, which the first phone set up). */
    static BufferedImage shot() throws Exception {
        Object deviceDisplay = DeviceFactory.getDevice().getDeviceDisplay();
        Field f = deviceDisplay.getClass().getDeclaredField("context");
        f.setAccessible(true);
        EmulatorContext context = (EmulatorContext) f.get(deviceDisplay);
        return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    }

    /** A pixel of the canvas, which the default device shows 22 px below the top of its display. */
    static int pixel(int x, int y) throws Exception {
        return shot().getRGB(x, y + 22) & 0xffffff;
    }

    private Phone() {
    }
}
