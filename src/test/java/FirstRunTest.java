/*
 * Walks a first run from the splash through the language list to the main menu. The cursor is
 * moved to the second language, and the sound prompt is answered with the left soft key before the
 * title screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstRunTest {
    @Test
    public void splashLanguageSoundTitleThenMainMenu() throws Exception {
        GameDriver game = GameDriver.start();
        assertTrue("language list", game.waitFor("appState", 2, 15000));
        game.press(GameDriver.DOWN);
        assertEquals(1, game.getInt("languageIndex"));
        game.press(GameDriver.FIRE);
        assertTrue("sound prompt", game.waitFor("appState", 12, 3000));
        // SOFT_LEFT answers the sound prompt. GameDriver.mainMenu makes the same choice.
        game.press(GameDriver.SOFT_LEFT);
        assertTrue("title screen", game.waitFor("appState", 10, 20000));
        game.press(GameDriver.FIRE);
        assertTrue("main menu", game.waitFor("appState", 6, 5000));
        assertEquals(0, game.getInt("menuScreen"));
    }
}
