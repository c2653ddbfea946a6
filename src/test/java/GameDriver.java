import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet jar in MicroEmulator's headless mode, as the emulator runs it, and drives the
 * game canvas through its own key handlers. The game's classes live in the emulator's MIDlet class
 * loader, so their state is read by reflection through that loader.
 */
final class GameDriver {
    /**
     * Arrow, fire and soft keys as the canvas key handlers take them. press(char) and type send
     * digits and '*' as character codes, '7' as 55.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final Object canvas;
    final Class<?> game;

    private GameDriver(MIDlet midlet, Object canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.game = canvas.getClass();
    }

    /** Starts the game with the record stores kept in memory, so every start is a first run. */
    static GameDriver start() throws Exception {
        return start("memory");
    }

    /** Starts the game with the record stores in memory or, for "file", under ~/.microemulator. */
    static GameDriver start(String rms) throws Exception {
        // A new start destroys the running MIDlet only once the new emulator is in place, so the
        // game's destroyApp would save into the new record store: destroy it first, in its own.
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (previous != null) {
            MIDletBridge.getMIDletAccess(previous).destroyApp(true);
        }
        // The screen is fixed at 128 x 160; the jar path comes from the game.jar system property.
        Headless.main(new String[] {"--rms", rms, "--resizableDevice", "128", "160", System.getProperty("game.jar")});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        long end = System.currentTimeMillis() + 10000;
        Object current = null;
        // Polls for up to 10 s until the MIDlet has put its canvas on the display.
        while (System.currentTimeMillis() < end && (current = Display.getDisplay(midlet).getCurrent()) == null) {
            Thread.sleep(20);
        }
        return new GameDriver(midlet, current);
    }

    /** A first run, as FirstRunTest goes: the first language, sound on, the title, the main menu. */
    static GameDriver mainMenu() throws Exception {
        GameDriver game = start();
        assertTrue("language list", game.waitFor("appState", 2, 15000));
        game.press(FIRE);
        assertTrue("sound prompt", game.waitFor("appState", 12, 3000));
        game.press(SOFT_LEFT);
        assertTrue("title screen", game.waitFor("appState", 10, 20000));
        game.press(FIRE);
        assertTrue("main menu", game.waitFor("appState", 6, 5000));
        return game;
    }

    /** Destroys the MIDlet as the emulator does when it is closed (the game saves in destroyApp). */
    void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** Closes the game, if one was started, and removes its save, so that the next start is a first run too. */
    static void closeAndRemoveSave(GameDriver game) throws Exception {
        if (game != null) {
            game.stop();
        }
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when there are none. Every store of the MIDlet is deleted,
        // not only the game's save.
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    private Field field(String name) throws Exception {
        // Only fields declared in the canvas class itself are found. A static field reads the same
        // whatever instance is passed.
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(name).set(canvas, value);
    }

    /** Waits for the given number of painted frames. */
    void frames(int count) throws Exception {
        int target = getInt("paintedFrameCount") + count;
        // Gives up without failing after 200 ms per frame plus 2 s, so five frames wait at most 3
        // s.
        long end = System.currentTimeMillis() + 200L * count + 2000;
        while (getInt("paintedFrameCount") < target && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    void down(int key) throws Exception {
        // Each half waits a frame, so the game sees the press and the release in separate frames.
        game.getMethod("keyPressed", int.class).invoke(canvas, key);
        frames(1);
    }

    void up(int key) throws Exception {
        game.getMethod("keyReleased", int.class).invoke(canvas, key);
        frames(1);
    }

    /** Presses and releases a key, a frame each, then lets one more frame run. */
    void press(int key) throws Exception {
        down(key);
        up(key);
        frames(1);
    }

    void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Waits until the static or instance field holds the value; false on time-out. */
    boolean waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // intValue lets byte, short and long fields match as well.
            if (getInt(name) == value) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
