/*
 * Drives the game's main menu with GameDriver key presses and checks, by reading the game's
 * fields, which screen, cursor and mode each press leaves. Each test reaches an entry through
 * openEntry, which starts a fresh run and moves the cursor down, then asserts on appState (6 while
 * in the menus) and menuScreen. assertBackToMenu presses the right soft key and expects screen 0
 * with the cursor reset. The shared game field lets the @After method end that run's loop by
 * setting appState to -1. Some tests go further: into level loading (appState 7), the module state
 * 13, the jar manifest, and ending the MIDlet with a save check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.jar.JarFile;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The main menu (screen 0; menuScreen is the screen, menuCursor the cursor): each entry opens
 * its screen, and back (right soft key) returns. Entries by cursor: 0 career, 1 free play,
 * 2 awards, 3 hidden, 4 the promotion module, 5 options, 6 help, 7 about, 8 exit.
 */
public class MainMenuTest {
    private static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT,
            RIGHT = GameDriver.RIGHT, FIRE = GameDriver.FIRE, BACK = GameDriver.SOFT_RIGHT;
    /**
     * Set only by openEntry, so every test starts through it; stopGame reads it after the test.
     */
    private GameDriver game;

    /** A first run to the main menu, then down to the entry, which is opened. */
    private void openEntry(int entry) throws Exception {
        game = GameDriver.mainMenu();
        // Presses DOWN one step at a time and rereads menuCursor after each; the loop has no
        // limit, so entry must be a value the cursor reaches.
        while (game.getInt("menuCursor") != entry) {
            game.press(DOWN);
        }
        game.press(FIRE);
    }

    private void assertScreen(int screen) throws Exception {
        // appState is checked first so that a failure outside the menus is reported as such, not
        // as a wrong screen.
        assertEquals("appState", 6, game.getInt("appState"));
        assertEquals("screen", screen, game.getInt("menuScreen"));
    }

    /** Back to the main menu, which puts its cursor on the first entry. */
    private void assertBackToMenu() throws Exception {
        game.press(BACK);
        assertScreen(0);
        assertEquals(0, game.getInt("menuCursor"));
    }

    /** Ends this start's game loop, so the next test's start runs alone. */
    @After
    public void stopGame() throws Exception {
        // After the exit test appState is already -1, so nothing is set then; the 300 ms sleep
        // gives the running loop time to read the new state before another start.
        if (game != null && game.getInt("appState") != -1) {
            game.set("appState", -1);
            Thread.sleep(300);
        }
    }

    @Test
    public void careerCharacterStageCardLevelListThenLoading() throws Exception {
        openEntry(0);
        assertScreen(1);
        assertTrue("career mode", (Boolean) game.get("careerMode"));
        // RIGHT moves the character cursor from 0 to 1, and FIRE takes that character on to the
        // stage card (screen 4).
        game.press(RIGHT);
        assertEquals("second character", 1, game.getInt("menuCursor"));
        game.press(FIRE);
        assertScreen(4);
        assertEquals("chosen character", 1, game.getInt("selectedCharacter"));
        assertEquals("stage card of stage 1", 0, game.getInt("stageIndex"));
        game.press(FIRE);
        assertScreen(2);
        game.press(DOWN);
        assertEquals(1, game.getInt("levelIndex"));
        // The panel text is 375 plus the level index, so level 1 shows text 376.
        assertEquals("the level's panel", 375 + 1, game.getInt("panelTextId"));
        // Bests sit at 45 plus the level index, so level 1 reads index 46, still 0 on a first run.
        assertEquals("its best, shown in the panel", 0, ((int[]) game.get("scoreTable"))[1 + 45]);
        game.press(RIGHT);
        assertEquals("only stage 1 is open", 0, game.getInt("stageIndex"));
        game.type("79797*"); // the code that opens all stages
        game.press(RIGHT);
        assertEquals("stage 2", 1, game.getInt("stageIndex"));
        // Stage 2 starts at level 5; LEFT back to stage 1 resets levelIndex to 0, so one DOWN
        // gives 1 again.
        assertEquals("its first level", 5, game.getInt("levelIndex"));
        game.press(DOWN);
        game.press(DOWN);
        assertEquals(7, game.getInt("levelIndex"));
        game.press(LEFT);
        assertEquals(0, game.getInt("stageIndex"));
        game.press(DOWN);
        assertEquals(1, game.getInt("levelIndex"));
        game.press(FIRE);
        // waitFor polls up to 5000 ms for appState 7, the loading state.
        assertTrue("level loading", game.waitFor("appState", 7, 5000));
        assertTrue("career level", (Boolean) game.get("careerMode"));
        assertEquals(1, game.getInt("levelIndex"));
    }

    @Test
    public void careerScreensGoBackToTheMenu() throws Exception {
        openEntry(0);
        assertBackToMenu();
        // The cursor is back on 0, so FIRE reopens career and a second FIRE takes the first
        // character to the stage card.
        game.press(FIRE);
        game.press(FIRE);
        assertScreen(4);
        assertBackToMenu();
        // Career, character, stage card, ending on the level list; back from each of the three
        // career screens goes straight to the menu.
        game.press(FIRE);
        game.press(FIRE);
        game.press(FIRE);
        assertScreen(2);
        assertBackToMenu();
    }

    @Test
    public void freePlayDifficultyCharacterSongVenueThenLoading() throws Exception {
        openEntry(1);
        // Free play opens on screen 8; DOWN and FIRE pick difficulty 1 and reuse the character
        // screen (1) with careerMode cleared.
        assertScreen(8);
        game.press(DOWN);
        game.press(FIRE);
        assertScreen(1);
        assertEquals("highestVenue", 1, game.getInt("freePlayDifficulty"));
        assertFalse("free play", (Boolean) game.get("careerMode"));
        // Character 1 leads to screen 7, where two DOWNs pick song 2 and FIRE moves to screen 9.
        game.press(RIGHT);
        game.press(FIRE);
        assertScreen(7);
        assertEquals("character", 1, game.getInt("freePlayCharacter"));
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE);
        assertScreen(9);
        assertEquals("song", 2, game.getInt("freePlaySong"));
        // On screen 9 the choice sets freePlayVenue and starts loading at once.
        game.press(DOWN);
        game.press(FIRE);
        assertEquals("venue", 1, game.getInt("freePlayVenue"));
        assertTrue("level loading", game.waitFor("appState", 7, 5000));
        assertFalse("free-play level", (Boolean) game.get("careerMode"));
    }

    @Test
    public void freePlayScreensGoBackOneByOne() throws Exception {
        openEntry(1);
        // Three FIREs take the default choice on screens 8, 1 and 7; back then steps 9, 7, 1, 8
        // and finally the menu.
        game.press(FIRE);
        game.press(FIRE);
        game.press(FIRE);
        assertScreen(9);
        game.press(BACK);
        assertScreen(7);
        game.press(BACK);
        assertScreen(1);
        game.press(BACK);
        assertScreen(8);
        assertBackToMenu();
    }

    @Test
    public void awardsGalleryMovesLeftAndRight() throws Exception {
        openEntry(2);
        assertScreen(5);
        game.press(RIGHT);
        assertEquals(1, game.getInt("menuCursor"));
        // From 1, two LEFTs go to 0 and then wrap to 22, the last of 23 awards.
        game.press(LEFT);
        game.press(LEFT);
        assertEquals("wraps to the 23rd award", 22, game.getInt("menuCursor"));
        assertBackToMenu();
    }

    @Test
    public void promotionModuleOpensAndBackReturns() throws Exception {
        openEntry(4);
        // The module runs as appState 13, outside menuScreen; the way back reloads the menu, so up
        // to 10 s are allowed.
        assertTrue("module screen", game.waitFor("appState", 13, 2000));
        game.press(BACK);
        assertTrue("menu reloaded", game.waitFor("appState", 6, 10000));
        assertEquals(0, game.getInt("menuScreen"));
    }

    @Test
    public void helpPagesTurnLeftAndRight() throws Exception {
        openEntry(6);
        assertScreen(12);
        for (int i = 0; i < 6; i++) {
            game.press(RIGHT);
        }
        // Six RIGHTs from page 0 end on 7, not 6, because one page is passed over; LEFT from 7
        // passes it again and lands on 5.
        assertEquals("page 7, past the second part's title", 7, game.getInt("helpPage"));
        game.press(LEFT);
        assertEquals(5, game.getInt("helpPage"));
        for (int i = 0; i < 6; i++) {
            game.press(LEFT);
        }
        // From 5 the six LEFTs go 4, 3, 2, 1, 0 and then wrap to 12.
        assertEquals("wraps to the last page", 12, game.getInt("helpPage"));
        assertBackToMenu();
    }

    @Test
    public void aboutPagesShowTheJarVersion() throws Exception {
        openEntry(7);
        assertScreen(11);
        game.press(DOWN);
        assertEquals("second page", 1, game.getInt("aboutPage"));
        // The second page sets menuCursor to an offset into the text; UP resets both to 0.
        assertTrue("starts further in the text", game.getInt("menuCursor") > 0);
        game.press(UP);
        assertEquals(0, game.getInt("aboutPage"));
        assertEquals(0, game.getInt("menuCursor"));
        // The first About string carries the VERSION token; the game fills it in from the jar.
        String version;
        // The game.jar system property names the built jar, whose manifest gives MIDlet-Version.
        try (JarFile jar = new JarFile(System.getProperty("game.jar"))) {
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        // game.game is the game's class; the method is static, so invoke takes null, and 117 is
        // the first About string.
        Method expand = game.game.getDeclaredMethod("expandPlaceholders", int.class);
        expand.setAccessible(true);
        String text = (String) expand.invoke(null, 117);
        // The text itself is the failure message, so a missed substitution shows what was
        // produced.
        assertTrue(text, text.contains(version) && !text.contains("VERSION"));
        assertBackToMenu();
    }

    @Test
    public void exitAsksThenSavesAndEndsTheMidlet() throws Exception {
        openEntry(5);
        game.press(DOWN);
        // The second options entry switches vibration; the value reaches the record store only on
        // the exit save checked below.
        game.press(FIRE); // vibration off: saved only when the game saves next
        game.press(BACK);
        while (game.getInt("menuCursor") != 8) {
            game.press(DOWN);
        }
        game.press(FIRE);
        // dialogState 2 is the yes/no question; FIRE on its default answer gives 4 and stays on
        // screen 0.
        assertEquals("yes/no question", 2, game.getInt("dialogState"));
        game.press(FIRE);
        assertEquals("no", 4, game.getInt("dialogState"));
        assertScreen(0);
        // The cursor still rests on exit, so FIRE asks again, DOWN moves to yes and FIRE confirms.
        game.press(FIRE);
        game.press(DOWN);
        game.press(FIRE);
        assertTrue("game loop ends", game.waitFor("appState", -1, 2000));
        // MIDlet's private destroyed flag is read by reflection and polled for up to 3 s after the
        // loop ends.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        long end = System.currentTimeMillis() + 3000;
        while (!destroyed.getBoolean(game.midlet) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("notifyDestroyed", destroyed.getBoolean(game.midlet));
        RecordStore store = RecordStore.openRecordStore("GLEGENDS_3D", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        // Byte 1 of record 1 holds the vibration switch, now 0.
        assertEquals("vibration switch saved", 0, save[1]);
    }
}
