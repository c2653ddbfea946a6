import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstRunTest {
    @Test
    public void splashLanguageSoundTitleThenMainMenu() throws Exception {
        GameDriver game = GameDriver.start();
        assertTrue("language list", game.waitFor("exitCode", 2, 15000));
        game.press(GameDriver.DOWN);
        assertEquals(1, game.getInt("animFrame4"));
        game.press(GameDriver.FIRE);
        assertTrue("sound prompt", game.waitFor("exitCode", 12, 3000));
        game.press(GameDriver.SOFT_LEFT);
        assertTrue("title screen", game.waitFor("exitCode", 10, 20000));
        game.press(GameDriver.FIRE);
        assertTrue("main menu", game.waitFor("exitCode", 6, 5000));
        assertEquals(0, game.getInt("scrollOffset"));
    }
}
