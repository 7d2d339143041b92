/*
 * destroyApp(true) at the title leaves the screen alone and opens no menu. During a game it opens
 * the menu with the index reset from 2 to 0, and destroyApp(false) then sets screen 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 11: destroyApp(true) during a game opens the menu at its first entry; destroyApp(false) resets the screen. */
@RunWith(Emulator.Runner.class)
public class LifecycleTest {
    @Test
    public void destroyAppOpensTheMenuDuringAGameAndOtherwiseResetsTheScreen() throws Exception {
        GameCanvas c = Emulator.toTitle();
        Yata.instance.destroyApp(true);
        assertFalse("no game, no menu", GameCanvas.menuOpen);
        assertEquals(4, GameCanvas.screenState);
        Emulator.startGame(c);
        GameCanvas.menuIndex = 2;
        Yata.instance.destroyApp(true);
        assertTrue(GameCanvas.menuOpen);
        assertEquals(0, GameCanvas.menuIndex);
        Yata.instance.destroyApp(false);
        assertEquals(0, GameCanvas.screenState);
    }
}
