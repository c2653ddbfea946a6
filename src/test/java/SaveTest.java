import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;

/**
 * Starts the game twice with `--rms file`, the record stores kept under a temporary user.home, so
 * the second start reads what the first one saved.
 */
public class SaveTest {
    private static final String STORE = "GLEGENDS_3D";
    /**
     * 14 + 45 + 45 * 4 + 96 = 335 bytes, the length a save record must have to be read back.
     */
    private static final int RECORD_LENGTH = 14 + 45 + 45 * 4 + 96;
    private static File home;
    private static String userHome;

    @BeforeClass
    public static void homeForRecordStores() throws Exception {
        home = Files.createTempDirectory("save-test").toFile();
        // setProperty returns the previous user.home, which restoreHome puts back. This must run
        // before anything in this JVM asks Config for its path.
        userHome = System.setProperty("user.home", home.getPath());
        // The emulator fixes its folder on first use; no earlier start in this JVM used the files.
        assertTrue(Config.getConfigPath().getPath().startsWith(home.getPath()));
    }

    @AfterClass
    public static void restoreHome() {
        System.setProperty("user.home", userHome);
        delete(home);
    }

    @Before
    public void noRecordStores() {
        // Each test starts with no record stores, so a first start shows the language list.
        delete(Config.getConfigPath());
    }

    /**
     * Deletes children before the folder, since File.delete fails on a folder that is not empty. A
     * missing file is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The record as the emulator's record store holds it (the current emulator's). */
    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        try {
            // Record ID 1 is the first record added to a store. Opening without create throws if
            // the game never made the store.
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Waits for the sound prompt, failing if the language list shows first. */
    private static void soundPromptWithoutLanguageList(GameDriver game) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 10 ms for up to 15 s and fails at once on the language list (appState 2).
        while (game.getInt("appState") != 12 && System.currentTimeMillis() < end) {
            assertNotEquals("language list", 2, game.getInt("appState"));
            Thread.sleep(10);
        }
        assertEquals("sound prompt", 12, game.getInt("appState"));
        game.frames(1); // the frame that set it loads the texts after
    }

    @Test
    public void secondStartReadsTheSave() throws Exception {
        GameDriver game = GameDriver.start("file");
        assertTrue("language list", game.waitFor("appState", 2, 15000));
        // Two downs, then select: the language checked after the restart as index 2, with texts
        // starting "FR".
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertTrue("sound prompt", game.waitFor("appState", 12, 3000));
        game.press(GameDriver.SOFT_LEFT);
        assertTrue("title screen", game.waitFor("appState", 10, 20000));
        game.press(GameDriver.FIRE);
        assertTrue("main menu", game.waitFor("appState", 6, 5000));
        OptionsTest.openOptions(game);
        // These presses set what the second start must read back: vibration off and key layout 1.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.SOFT_RIGHT);
        game.type("79797*");
        // Money, awards and best scores come only from a level's results, which no key path reaches
        // yet (play stays in its intro): they are set here.
        game.set("totalMoney", 123456);
        game.set("earnedAchievements", 0x400005);
        ((int[]) game.get("scoreTable"))[45] = 98765;
        // Exit (the last entry), and yes: the game saves and quits.
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Quitting ends the MIDlet, so the bridge stops returning it. The assertion below tells a
        // timeout from a quit.
        while (MIDletBridge.getCurrentMIDlet() == game.midlet && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotEquals("destroyed", game.midlet, MIDletBridge.getCurrentMIDlet());

        // With a save present, the language list is skipped.
        GameDriver second = GameDriver.start("file");
        soundPromptWithoutLanguageList(second);
        assertEquals("language", 2, second.getInt("languageIndex"));
        // Only the first two bytes of text entry 0 are compared, read as ASCII.
        assertEquals("texts", "FR", new String(((byte[][]) second.get("stringData"))[0], 0, 2, "US-ASCII"));
        assertFalse("vibration", (Boolean) second.get("vibrationEnabled"));
        assertEquals("key layout", 1, second.getInt("keyLayout"));
        assertEquals("money", 123456, second.getInt("totalMoney"));
        assertEquals("awards", 0x400005, second.getInt("earnedAchievements"));
        int[] scores = (int[]) second.get("scoreTable");
        assertEquals("best of level 1", 1, scores[0]);
        assertEquals("best of level 44", 1, scores[43]);
        assertEquals("best score of level 1", 98765, scores[45]);
    }

    @Test
    public void recordOfWrongLengthIsReplacedByDefaults() throws Exception {
        GameDriver game = GameDriver.start("file");
        assertTrue("language list", game.waitFor("appState", 2, 15000));
        // By the time the language list shows, the record exists with defaults, so record() can
        // open the store without creating it.
        game.stop();
        // A record that would be a save (key layout 2, vibration off) but one byte short.
        byte[] wrong = Arrays.copyOf(record(), RECORD_LENGTH - 1);
        wrong[1] = 0;
        wrong[13] = 1;
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        // setRecord may replace record 1 with data of a different length.
        store.setRecord(1, wrong, 0, wrong.length);
        store.closeRecordStore();

        GameDriver second = GameDriver.start("file");
        assertTrue("language list", second.waitFor("appState", 2, 15000));
        // The short record is discarded: key layout 0 and vibration on are the defaults, and the
        // record is rewritten at full length.
        assertEquals("key layout", 0, second.getInt("keyLayout"));
        assertTrue("vibration", (Boolean) second.get("vibrationEnabled"));
        byte[] written = record();
        assertEquals(RECORD_LENGTH, written.length);
        assertEquals(1, written[1]);
        assertEquals(0, written[13]);
    }
}
