import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The pause menu of a career level: items resume, help, settings, restart, quit the song and quit
 * the game, top to bottom; the last three ask their question (74, 75, 73) first.
 */
public class PauseTest {
    /**
     * The playPhase values: 1 is the intro, 2 play, 3 paused.
     */
    private static final int PLAYING = 2, PAUSED = 3;

    /** Into the first career level with the given number of FIRE presses, then FIRE at the loading screen. */
    private static void startLevel(GameDriver game, int fires) throws Exception {
        times(game, GameDriver.FIRE, fires);
        long end = System.currentTimeMillis() + 20000;
        // Loading step 52 is the loaded level waiting for FIRE; loading can take up to 20 s.
        while (!(game.getInt("appState") == 7 && game.getInt("loadingStep") >= 52) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        game.press(GameDriver.FIRE);
        assertTrue("level", game.waitFor("appState", 8, 3000));
    }

    private static void times(GameDriver game, int key, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            game.press(key);
        }
    }

    private static int playerState(GameDriver game) throws Exception {
        Player player = (Player) game.get("player");
        // -1 for no player keeps it apart from every Player state.
        return player == null ? -1 : player.getState();
    }

    @Test
    public void pauseMenuItemsAndHiding() throws Exception {
        GameDriver game = GameDriver.mainMenu();
        startLevel(game, 4); // Career, character, stage card, level
        game.press(GameDriver.FIRE); // skips the tutorial pages
        assertTrue("song plays", game.waitFor("playPhase", PLAYING, 5000));
        game.frames(3);
        assertEquals(Player.STARTED, playerState(game));

        // The left soft key pauses: the clock and the music stop.
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(PAUSED, game.getInt("playPhase"));
        assertEquals(0, game.getInt("pauseMenuCursor"));
        assertEquals(2, game.getInt("softkeyMode"));
        assertTrue(Player.STARTED != playerState(game));
        int clock = game.getInt("songTime");
        game.frames(5);
        // While paused the song clock stays frozen across frames.
        assertEquals(clock, game.getInt("songTime"));

        // Help: pages turn, the right soft key goes back to the pause menu.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(1, game.getInt("pauseSubScreen"));
        assertEquals(3, game.getInt("softkeyMode"));
        game.press(GameDriver.RIGHT);
        assertEquals(1, game.getInt("helpPage"));
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, game.getInt("pauseSubScreen"));
        assertEquals(2, game.getInt("softkeyMode"));

        // Settings: the key layout (third entry) flips, then back.
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(5, game.getInt("pauseSubScreen"));
        // Two DOWNs from the first settings entry reach the key layout, the third.
        times(game, GameDriver.DOWN, 2);
        game.press(GameDriver.FIRE);
        assertEquals(1, game.getInt("keyLayout"));
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, game.getInt("pauseSubScreen"));

        // Resume: play and music go on.
        times(game, GameDriver.UP, 2);
        game.press(GameDriver.FIRE);
        assertEquals(PLAYING, game.getInt("playPhase"));
        assertEquals(4, game.getInt("softkeyMode"));
        game.frames(3);
        assertTrue(game.getInt("songTime") > clock);
        assertEquals(Player.STARTED, playerState(game));

        // Hiding the game (as the system does) pauses it once it is shown again.
        game.game.getMethod("hideNotify").invoke(game.canvas);
        Thread.sleep(200); // a frame being painted ends first, so its end cannot clear what showNotify raises
        game.game.getMethod("showNotify").invoke(game.canvas);
        game.frames(2);
        assertEquals(PAUSED, game.getInt("playPhase"));
        game.press(GameDriver.FIRE); // resume: the reloaded song plays
        assertEquals(PLAYING, game.getInt("playPhase"));
        game.frames(3);
        assertEquals(Player.STARTED, playerState(game));
        game.press(GameDriver.SOFT_LEFT);

        // Restart: "no" keeps the pause menu, "yes" starts the level over.
        times(game, GameDriver.DOWN, 3);
        game.press(GameDriver.FIRE);
        assertEquals(4, game.getInt("pauseSubScreen"));
        assertEquals(2, game.getInt("dialogState"));
        // FIRE answers no first.
        game.press(GameDriver.FIRE);
        assertEquals(0, game.getInt("pauseSubScreen"));
        assertEquals(PAUSED, game.getInt("playPhase"));
        assertEquals(2, game.getInt("softkeyMode"));
        // The cursor is still on restart: FIRE asks again, DOWN picks yes.
        game.press(GameDriver.FIRE);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(1, game.getInt("playPhase"));
        assertFalse((Boolean) game.get("introDone"));
        // A negative clock is the lead-in before the song starts again.
        assertTrue(game.getInt("songTime") < 0);
        game.press(GameDriver.FIRE); // skips the tutorial pages
        assertTrue("song plays again", game.waitFor("playPhase", PLAYING, 5000));
        game.frames(3);
        assertEquals(Player.STARTED, playerState(game));

        // Quit the song: after its question, back to the career's level list.
        game.press(GameDriver.SOFT_LEFT);
        assertEquals(PAUSED, game.getInt("playPhase"));
        // Down from resume to quit the song, item 4.
        times(game, GameDriver.DOWN, 4);
        game.press(GameDriver.FIRE);
        assertEquals(2, game.getInt("pauseSubScreen"));
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertTrue("menus", game.waitFor("appState", 6, 10000));
        assertEquals(2, game.getInt("menuScreen"));

        // Quit the game: after its question, the MIDlet ends.
        startLevel(game, 1);
        game.press(GameDriver.SOFT_LEFT);
        // UP from resume wraps to the last item, quit the game.
        game.press(GameDriver.UP);
        assertEquals(5, game.getInt("pauseMenuCursor"));
        game.press(GameDriver.FIRE);
        assertEquals(3, game.getInt("pauseSubScreen"));
        game.press(GameDriver.DOWN);
        // down() presses without releasing.
        game.down(GameDriver.FIRE);
        // The release quits, so no frame follows it for up() to wait for.
        game.game.getMethod("keyReleased", int.class).invoke(game.canvas, GameDriver.FIRE);
        assertTrue("quit", game.waitFor("appState", -1, 3000));
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        long end = System.currentTimeMillis() + 3000;
        while (!destroyed.getBoolean(game.midlet) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("MIDlet destroyed", destroyed.getBoolean(game.midlet));
    }
}
