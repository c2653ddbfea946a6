/*
 * Plays a career level from the main menu to its end through GameDriver, clearing or failing it
 * with typed key sequences, then checks the ending steps, the results count-up, the best score
 * table, the award bit, what the level list does next and the bytes of the saved record. Every
 * test starts a fresh first run through toMainMenu, which keeps the driver in the field so that
 * the @After method can close that run and delete the record stores. The helpers poll the canvas
 * fields by reflection against a time limit instead of sleeping for fixed times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The end of a career level: its ending, the results, what a clear stores, and the closing screens. */
public class EndTest {
    /** Lane keys of key layouts 0 and 1 (buttonMaskTable). */
    private static final String[] LANE_KEYS = {"14563", "71539"};
    /** Levels in levelSettings; the save keeps the best scores after the N completion bytes. */
    private static final int LEVELS = 45;

    /**
     * Set only by toMainMenu. If a test fails before that, it is still null, and
     * closeAndRemoveSave then only deletes the stores.
     */
    private GameDriver game;

    /**
     * The emulator keeps its in-memory record stores from one start to the next in the same JVM,
     * and the next start first closes this game, which saves. So the game is closed here and its
     * save removed, for the next test's first run.
     */
    @After
    public void closeGameAndRemoveSave() throws Exception {
        GameDriver.closeAndRemoveSave(game);
    }

    private GameDriver toMainMenu() throws Exception {
        game = GameDriver.mainMenu();
        return game;
    }

    /** From the level list: starts the level under the cursor and waits for its play phase. */
    private static void startLevel(GameDriver game) throws Exception {
        game.press(GameDriver.FIRE);
        // The first FIRE starts the level. The loop then waits until the loading screen (appState
        // 7) reaches step 52, where it waits for a key, and the second FIRE leaves it. If 20 s
        // pass, the key is pressed anyway and the asserts below report the failure.
        long end = System.currentTimeMillis() + 20000;
        while (!(game.getInt("appState") == 7 && game.getInt("loadingStep") >= 52) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        game.press(GameDriver.FIRE);
        assertTrue("level running", game.waitFor("appState", 8, 5000));
        // playPhase 2 is the phase hitNotes works in. The long limit covers everything the level
        // shows before the notes start.
        assertTrue("play phase", game.waitFor("playPhase", 2, 30000));
    }

    /** Main menu, then Career, character, stage card: the level list. */
    private static void toLevelList(GameDriver game) throws Exception {
        // Three FIREs pass Career, the default character and the stage card, which leaves the
        // cursor on level 0.
        for (int i = 0; i < 3; i++) {
            game.press(GameDriver.FIRE);
        }
        assertTrue("level list", game.waitFor("menuScreen", 2, 3000));
    }

    /** Presses the lane key of each note that is on time, until the song clock reaches until. */
    private static void hitNotes(GameDriver game, long until) throws Exception {
        // keyLayout picks the string, and lane i is pressed with its character i. For example,
        // layout 0, lane 2 gives '5'.
        String keys = LANE_KEYS[game.getInt("keyLayout")];
        while (game.getInt("playPhase") == 2 && ((Number) game.get("songTime")).longValue() < until) {
            byte[] judge = (byte[]) game.get("laneJudgements");
            byte[] lane = (byte[]) game.get("laneStates");
            for (int i = 0; i < 5; i++) {
                // Only a lane whose judgement byte is 1 and whose state byte is not 5 is pressed.
                // Both arrays are fetched again on each pass.
                if (judge[i] == 1 && lane[i] != 5) {
                    game.press(keys.charAt(i));
                }
            }
            // Each press already waits three painted frames, so this short sleep only keeps the
            // loop from spinning.
            Thread.sleep(5);
        }
    }

    /** Skips the ending's steps with FIRE and waits for the results screen. */
    private static void skipToResults(GameDriver game) throws Exception {
        // There is no time limit here: each press waits for frames, and the loop ends once
        // playPhase leaves 4.
        while (game.getInt("playPhase") == 4) {
            game.press(GameDriver.FIRE);
        }
        assertTrue("results screen", game.waitFor("menuScreen", 3, 20000));
        assertEquals(6, game.getInt("appState"));
    }

    /**
     * Record 1 holds the whole save. The store is opened without creating it, so a missing save
     * throws instead of giving empty data.
     */
    private static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GLEGENDS_3D", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Reads a little-endian 32-bit value. For example, bytes 0x10 0x27 0 0 give 0x2710 = 10000.
     */
    private static int savedInt(byte[] data, int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
    }

    @Test
    public void clearPlaysTheEndingCountsUpTheResultsAndStoresBestAwardAndSave() throws Exception {
        GameDriver game = toMainMenu();
        toLevelList(game);
        startLevel(game);
        // Real hits before the cheat give a perfect count. That count is taken before 77997 is
        // typed and compared on the results screen, so the cheat's hits must not add perfects.
        hitNotes(game, 10000);
        assertTrue("notes hit", game.getInt("totalHits") > 0);
        int perfects = game.getInt("perfectHits");
        game.type("77997*");
        assertEquals("the level ends", 4, game.getInt("playPhase"));
        // failTime -1 marks a clear. failOffersARetry expects 0 or more after a fail.
        assertEquals("cleared", -1L, ((Number) game.get("failTime")).longValue());
        assertEquals("77997 counts every note hit", game.getInt("playableNoteCount"), game.getInt("totalHits"));

        // The ending plays through on its own: intro, fade, pause, scroll-in, then the results.
        StringBuilder steps = new StringBuilder();
        while (game.getInt("appState") == 8) {
            int step = game.getInt("endingStep");
            // A step is appended only when it differs from the last one, so 1,1,2,2,4,5,5,6 gives
            // "12456".
            if (steps.length() == 0 || steps.charAt(steps.length() - 1) != (char) ('0' + step)) {
                steps.append(step);
            }
            Thread.sleep(10);
        }
        // Since repeats are already collapsed, 5+ matches a single 5. Steps 2 and 3 may appear in
        // any mix or be absent.
        assertTrue("ending steps " + steps, steps.toString().matches("1[23]*45+6"));
        assertTrue("results screen", game.waitFor("menuScreen", 3, 10000));

        int score = game.getInt("levelScore");
        assertTrue("score", score > 0);
        assertEquals("perfects", perfects, game.getInt("perfectHits"));
        // When the results open, money is still 0 and scoreLeftToCount holds the whole score. By
        // resultsPhase 2, the count-up has moved all of it into totalMoney.
        assertEquals("money before the count-up", 0, game.getInt("totalMoney"));
        assertEquals("score to count", score, game.getInt("scoreLeftToCount"));
        assertTrue("count-up", game.waitFor("resultsPhase", 2, 10000));
        assertEquals("money counted up", score, game.getInt("totalMoney"));
        assertEquals(0, game.getInt("scoreLeftToCount"));

        // scoreTable holds percentages at indices 0..44 and best scores from index LEVELS on, so
        // level 0's best score is at 45.
        int[] best = (int[]) game.get("scoreTable");
        assertEquals("best percentage", 100, best[0]);
        assertEquals("best score", score, best[LEVELS]);
        assertEquals("award of level 0", 1, game.getInt("earnedAchievements") & 1);

        // From the results, FIRE leads to the award screen and then to the level list, with the
        // cursor moved on to level 1.
        game.press(GameDriver.FIRE);
        assertEquals("award screen", 6, game.getInt("menuScreen"));
        game.press(GameDriver.FIRE);
        assertEquals("level list", 2, game.getInt("menuScreen"));
        assertEquals("next level", 1, game.getInt("levelIndex"));
        assertTrue("stars counted up", game.waitFor("levelListPhase", 1, 10000));
        // Clearing level 0 alone does not finish stage 0, so nothing is unlocked. The stage test
        // below marks the other levels first.
        assertEquals("stage 0 not done: no unlock", 0, game.getInt("unlockedStage"));

        // Save layout as asserted: money at byte 5, awards at byte 9, one completion byte per
        // level from byte 14, and best scores from 14 + 45 = 59.
        byte[] saved = savedRecord();
        assertEquals("saved completion", 100, saved[14]);
        assertEquals("saved money", score, savedInt(saved, 5));
        assertEquals("saved awards", 1, savedInt(saved, 9));
        assertEquals("saved best score", score, savedInt(saved, 14 + LEVELS));
    }

    @Test
    public void failOffersARetry() throws Exception {
        GameDriver game = toMainMenu();
        toLevelList(game);
        startLevel(game);
        // 99779 ends the level as a fail and leaves the gauge empty.
        game.type("99779*");
        assertEquals("the level ends", 4, game.getInt("playPhase"));
        long failedAt = ((Number) game.get("failTime")).longValue();
        assertTrue("failed", failedAt >= 0);
        assertEquals("gauge empty", 0, game.getInt("grooveGauge"));
        skipToResults(game);
        // A fail skips the count-up. resultsPhase is 2 at once, the cursor is on retry, and no
        // best percentage is stored.
        assertEquals("retry and quit shown at once", 2, game.getInt("resultsPhase"));
        assertEquals("retry selected", 0, game.getInt("menuCursor"));
        assertEquals("a fail stores no best", 0, ((int[]) game.get("scoreTable"))[0]);

        // Retry reloads the same level. The wait matches startLevel, and the run restarts in its
        // intro with no hits and failTime back at -1.
        game.press(GameDriver.FIRE);
        long end = System.currentTimeMillis() + 20000;
        while (!(game.getInt("appState") == 7 && game.getInt("loadingStep") >= 52) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        game.press(GameDriver.FIRE);
        assertTrue("level again", game.waitFor("appState", 8, 5000));
        assertEquals(0, game.getInt("levelIndex"));
        assertEquals("fresh run", -1L, ((Number) game.get("failTime")).longValue());
        assertEquals("its intro", 1, game.getInt("playPhase"));
        assertEquals(0, game.getInt("totalHits"));
    }

    @Test
    public void clearWithItsStageDoneUnlocksTheNextStageAndSaves() throws Exception {
        GameDriver game = toMainMenu();
        // 79797 marks every level but the last as played, so stage 0 is done with this clear.
        game.type("79797*");
        assertTrue("every stage open", (Boolean) game.get("allStagesOpen"));
        toLevelList(game);
        startLevel(game);
        game.type("77997*");
        skipToResults(game);
        // Here a single FIRE goes from the results to the level list, where the first test met the
        // award screen first.
        game.press(GameDriver.FIRE);
        assertEquals("level list", 2, game.getInt("menuScreen"));
        assertTrue("stage done", game.waitFor("levelListPhase", 3, 10000));
        assertEquals(0, game.getInt("unlockedStage"));
        // In levelListPhase 3, FIRE unlocks stage 1 and moves to its first level, 5, showing that
        // stage's card.
        game.press(GameDriver.FIRE);
        assertEquals("next stage unlocked", 1, game.getInt("unlockedStage"));
        assertEquals(1, game.getInt("stageIndex"));
        assertEquals("its first level", 5, game.getInt("levelIndex"));
        assertEquals("its stage card", 4, game.getInt("menuScreen"));
        assertEquals("saved", 100, savedRecord()[14]);
    }

    @Test
    public void clearingTheLastStageShowsTheClosingScreensThenTheMainMenu() throws Exception {
        GameDriver game = toMainMenu();
        game.type("79797*");
        toLevelList(game);
        // Stage 1 starts at level 5, so eight RIGHT presses and four DOWN presses reach 8 * 5 + 4
        // = 44, the last level.
        for (int i = 0; i < 8; i++) {
            game.press(GameDriver.RIGHT);
        }
        for (int i = 0; i < 4; i++) {
            game.press(GameDriver.DOWN);
        }
        assertEquals("last level", LEVELS - 1, game.getInt("levelIndex"));
        startLevel(game);
        game.type("77997*");
        skipToResults(game);
        // Clearing the last level sets endingPending. The award screen is followed by closing
        // screens 13 and 14 before the promotion module and the main menu.
        assertTrue("every level cleared", (Boolean) game.get("endingPending"));
        game.press(GameDriver.FIRE);
        assertEquals("award screen", 6, game.getInt("menuScreen"));
        game.press(GameDriver.FIRE);
        assertEquals("closing screen", 13, game.getInt("menuScreen"));
        assertTrue("closing screen waits", game.waitFor("endingScreenReady", 1, 5000));
        Object dancer = game.get("dancerSprite");
        // Animation 7's length is read by reflection, because the sprite's class lives in the
        // emulator's class loader. The dance must stop on its last step, length - 1.
        int last = (Integer) dancer.getClass().getMethod("getAnimLength", int.class).invoke(dancer, 7) - 1;
        assertEquals("dance holds its last step", last, game.getInt("animIndex"));
        game.press(GameDriver.FIRE);
        assertEquals("second closing screen", 14, game.getInt("menuScreen"));
        assertFalse((Boolean) game.get("endingPending"));
        // The byte at 14 + 45 - 1 = 58 is the last level's completion byte. It is saved by the
        // time the second closing screen shows.
        assertEquals("saved", 100, savedRecord()[14 + LEVELS - 1]);
        game.press(GameDriver.FIRE);
        assertEquals("promotion module", 13, game.getInt("appState"));
        game.press(GameDriver.FIRE);
        assertTrue("main menu", game.waitFor("appState", 6, 10000));
        assertEquals(0, game.getInt("menuScreen"));
    }
}
