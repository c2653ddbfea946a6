/*
 * Checks the gameplay loading screen: it shows its steps one by one, then waits at step 52.
 * Tutorial pages appear only on the very first level of a first run, and their seen flag is saved
 * at once. A free-play song loads and scrolls notes in each of the four venues. quitToList goes
 * back through the pause menu between loads, and loadingSteps returns how many distinct steps were
 * seen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LoadTest {
    /** Waits for the gameplay loading screen, counting the steps it shows, until it waits at 52. */
    private static int loadingSteps(GameDriver game) throws Exception {
        assertTrue("loading screen", game.waitFor("appState", 7, 10000));
        game.frames(1); // setScreen sets its texts just after appState
        assertNotNull("level name", game.get("levelName"));
        assertNotNull("tip", game.get("loadingTip"));
        int seen = 0;
        int last = -1;
        long end = System.currentTimeMillis() + 20000;
        // Polling every 5 ms counts each new loadingStep value. The tests ask for more than 20, so
        // the steps must spread over frames and not jump straight to 52.
        while (game.getInt("loadingStep") < 52 && System.currentTimeMillis() < end) {
            if (game.getInt("loadingStep") != last) {
                last = game.getInt("loadingStep");
                seen++;
            }
            Thread.sleep(5);
        }
        // Five more frames show that the screen holds at 52 in appState 7 instead of moving on by
        // itself.
        game.frames(5);
        assertEquals("waits for 5/fire", 7, game.getInt("appState"));
        assertEquals(52, game.getInt("loadingStep"));
        return seen;
    }

    /** The lowest grid row (0 top, 83 bottom) holding a note, or -1. Lane 5 holds the bar lines. */
    private static int noteRow(GameDriver game) throws Exception {
        byte[][] tracks = (byte[][]) game.get("noteGrid");
        // Rows are scanned from the bottom up and the first hit returns, so the result is the
        // lowest note row.
        for (int row = 83; row >= 0; row--) {
            for (int lane = 0; lane < 8; lane++) {
                if (lane != 5 && tracks[lane][row] != 0) {
                    return row;
                }
            }
        }
        return -1;
    }

    /** Pause menu, "quit to the list" (two up from Resume), confirm yes. */
    private static void quitToList(GameDriver game) throws Exception {
        // The left soft key pauses. Two UPs from Resume reach quit, FIRE picks it, DOWN moves the
        // prompt to yes, and FIRE confirms.
        game.press(GameDriver.SOFT_LEFT);
        game.press(GameDriver.UP);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertTrue("back in the menus", game.waitFor("appState", 6, 20000));
    }

    @Test
    public void careerLevelLoadsWaitsAndShowsTheTutorialOnce() throws Exception {
        GameDriver game = GameDriver.mainMenu();
        for (int i = 0; i < 4; i++) {
            game.press(GameDriver.FIRE); // Career, character, stage card, level 0
        }
        assertTrue("steps shown one by one", loadingSteps(game) > 20);
        assertEquals("tutorial pages ahead", 1, game.getInt("introStep"));
        // Key '5' leaves the loading screen. The tutorial is already marked seen, and byte 2 of
        // the saved record holds that flag.
        game.press('5');
        assertEquals(8, game.getInt("appState"));
        assertEquals(1, game.getInt("introStep"));
        assertEquals("first page", 0, game.getInt("tutorialStep"));
        assertEquals("tutorial seen", 1, game.getInt("tutorialSeen"));
        RecordStore store = RecordStore.openRecordStore("GLEGENDS_3D", false);
        assertEquals("seen flag saved", 1, store.getRecord(1)[2]);
        store.closeRecordStore();
        game.press(GameDriver.FIRE); // skips the pages
        assertTrue("countdown", game.waitFor("introStep", 4, 5000));
        assertTrue("notes", game.waitFor("playPhase", 2, 5000));

        quitToList(game);
        game.press(GameDriver.FIRE); // level 0 again
        loadingSteps(game);
        // The second time, introStep starts at 2, and the countdown (introStep 4) follows.
        assertEquals("no tutorial pages the second time", 2, game.getInt("introStep"));
        game.press(GameDriver.FIRE);
        assertEquals(8, game.getInt("appState"));
        assertTrue("countdown again", game.waitFor("introStep", 4, 5000));
        assertTrue("notes again", game.waitFor("playPhase", 2, 5000));
    }

    @Test
    public void freePlaySongLoadsAndPlaysInEveryVenue() throws Exception {
        GameDriver game = GameDriver.mainMenu();
        // DOWN moves from Career to Free play. The four FIREs then land on the venue list.
        game.press(GameDriver.DOWN); // Free play
        for (int i = 0; i < 4; i++) {
            game.press(GameDriver.FIRE); // Free play, difficulty, character, song
        }
        for (int venue = 0; venue < 4; venue++) {
            assertEquals("venue list", 9, game.getInt("menuScreen"));
            // The cursor is back on venue 0 each pass, so venue DOWN presses pick it, as the
            // freePlayVenue assert confirms.
            for (int i = 0; i < venue; i++) {
                game.press(GameDriver.DOWN);
            }
            game.press(GameDriver.FIRE);
            assertTrue("steps shown one by one", loadingSteps(game) > 20);
            assertEquals(venue, game.getInt("freePlayVenue"));
            // Only the very first level of a first run shows the tutorial pages.
            assertEquals("tutorial pages", venue == 0 ? 1 : 2, game.getInt("introStep"));
            game.press(GameDriver.FIRE);
            if (venue == 0) {
                game.press(GameDriver.FIRE); // skips them
            }
            assertTrue("countdown", game.waitFor("introStep", 4, 5000));
            assertTrue("notes", game.waitFor("playPhase", 2, 5000));
            assertTrue("venue elements", game.getInt("sequenceCount") > 0);
            int row = noteRow(game);
            assertTrue("a note coming", row >= 0);
            // After five frames, the lowest note must sit on a larger row, that is, further down
            // the 84-row grid.
            game.frames(5);
            assertTrue("it scrolls down", noteRow(game) > row);
            // Quitting free play returns to the song list, and FIRE picks the song again, which
            // leads back to the venue list.
            quitToList(game);
            assertEquals("song list", 7, game.getInt("menuScreen"));
            game.press(GameDriver.FIRE);
        }
    }
}
