/*
 * Checks the options screen and the keypad codes from the main menu by pressing keys through
 * GameDriver and reading the game's fields. The music switch stops and restarts the menu's Player,
 * vibration and key layout toggle, the language cycles and reloads its texts, and erasing progress
 * sits behind a yes/no dialog that appears only once a save exists. openOptions reaches screen 10
 * and is also used by PlayTest; the other helpers read the player's state and the code at the
 * start of the loaded texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest {
    /**
     * Codes in languageIndex order; seven entries, matching the modulo 7 used below.
     */
    private static final String[] LANGUAGES = {"EN", "DE", "FR", "IT", "ES", "BR", "PT"};

    /** Main menu entry 5 (the empty entry 3 is skipped). */
    static void openOptions(GameDriver game) throws Exception {
        // No limit on the presses, so callers must be in the main menu, where entry 5 is
        // reachable.
        while (game.getInt("menuCursor") != 5) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
        assertEquals("options screen", 10, game.getInt("menuScreen"));
    }

    private static int playerState(GameDriver game) throws Exception {
        Player player = (Player) game.get("player");
        // A missing player counts as CLOSED, so the not-started checks hold before any player
        // exists.
        return player == null ? Player.CLOSED : player.getState();
    }

    private static String texts(GameDriver game) throws Exception {
        // The first two bytes of the first text block, as ASCII, give the loaded language code
        // compared with LANGUAGES.
        return new String(((byte[][]) game.get("stringData"))[0], 0, 2, "US-ASCII");
    }

    @Test
    public void soundVibrationKeyLayoutAndLanguage() throws Exception {
        GameDriver game = GameDriver.mainMenu();
        assertEquals("menu music", Player.STARTED, playerState(game));
        openOptions(game);

        // The first entry toggles music; off must also stop the player, not only clear musicOn.
        game.press(GameDriver.FIRE);
        assertFalse((Boolean) game.get("musicOn"));
        assertNotEquals("music stopped", Player.STARTED, playerState(game));
        game.press(GameDriver.FIRE);
        assertTrue((Boolean) game.get("musicOn"));
        // Restarting the player can take frames, so frames are run one at a time for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (playerState(game) != Player.STARTED && System.currentTimeMillis() < end) {
            game.frames(1);
        }
        assertEquals("music again", Player.STARTED, playerState(game));

        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertFalse("vibration off", (Boolean) game.get("vibrationEnabled"));
        // Taken before switching on, so a later vibrationBlockedUntil proves the switch vibrated
        // once.
        long before = System.currentTimeMillis();
        game.press(GameDriver.FIRE);
        assertTrue("vibration on", (Boolean) game.get("vibrationEnabled"));
        assertTrue("vibrates once", ((Long) game.get("vibrationBlockedUntil")) > before);

        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals("key layout 2", 1, game.getInt("keyLayout"));

        // The starting language is read rather than assumed; from index 6 the next is (6 + 1) % 7
        // = 0, "EN".
        int language = game.getInt("languageIndex");
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals((language + 1) % 7, game.getInt("languageIndex"));
        assertEquals("texts reloaded", LANGUAGES[(language + 1) % 7], texts(game));

        // Without a save there is no erase entry: down wraps to the first entry.
        game.press(GameDriver.DOWN);
        assertEquals(0, game.getInt("menuCursor"));
    }

    @Test
    public void eraseProgressAsksFirst() throws Exception {
        GameDriver game = GameDriver.mainMenu();
        // The stage code sets scoreTable[0] to 1, the progress that erasing must clear.
        game.type("79797*");
        assertEquals(1, ((int[]) game.get("scoreTable"))[0]);
        // The promotion entry saves the progress; back from it, the menu has a save.
        while (game.getInt("menuCursor") != 4) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
        // appState 13 is the promotion screen; FIRE leaves it and the menu reload may take up to
        // 15 s.
        assertTrue("promotion", game.waitFor("appState", 13, 3000));
        game.press(GameDriver.FIRE);
        assertTrue("main menu", game.waitFor("appState", 6, 15000));
        assertTrue((Boolean) game.get("fullVersion"));

        openOptions(game);
        // From the first entry UP wraps to the last one, which with a save is the erase entry at
        // 4.
        game.press(GameDriver.UP);
        assertEquals("erase entry", 4, game.getInt("menuCursor"));
        game.press(GameDriver.FIRE);
        assertEquals("question", 2, game.getInt("dialogState"));
        // FIRE on the default answer is no: dialogState 4 and the progress kept.
        game.press(GameDriver.FIRE);
        assertEquals("no", 4, game.getInt("dialogState"));
        assertEquals(1, ((int[]) game.get("scoreTable"))[0]);

        game.press(GameDriver.FIRE);
        assertEquals("question", 2, game.getInt("dialogState"));
        // DOWN selects yes; erasing clears scoreTable[0], the completion and fullVersion, then
        // shows a notice (1) that FIRE closes (5) on screen 10.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals("erased notice", 1, game.getInt("dialogState"));
        assertEquals(0, ((int[]) game.get("scoreTable"))[0]);
        assertEquals("completion", 0, game.getInt("completionPercent"));
        assertFalse((Boolean) game.get("fullVersion"));
        game.press(GameDriver.FIRE);
        assertEquals(5, game.getInt("dialogState"));
        assertEquals(10, game.getInt("menuScreen"));
    }

    @Test
    public void keypadCodes() throws Exception {
        GameDriver game = GameDriver.mainMenu();
        // 99999* switches noMissMode on and 77777* switches it off.
        game.type("99999*");
        assertTrue("no-miss on", (Boolean) game.get("noMissMode"));
        game.type("77777*");
        assertFalse("no-miss off", (Boolean) game.get("noMissMode"));

        // Career, character and stage card lead to the stage list, where RIGHT stays on stage 1
        // until 79797* opens the rest and eight RIGHTs reach index 8.
        game.press(GameDriver.FIRE);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.FIRE);
        assertEquals("stage list", 2, game.getInt("menuScreen"));
        game.press(GameDriver.RIGHT);
        assertEquals("only stage 1 open", 0, game.getInt("stageIndex"));
        game.type("79797*");
        for (int i = 0; i < 8; i++) {
            game.press(GameDriver.RIGHT);
        }
        assertEquals("last stage open", 8, game.getInt("stageIndex"));
    }
}
