import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 7: the right soft key's menu during play: Continue, Main Menu, Exit. */
@RunWith(Emulator.Runner.class)
public class MenuTest {
    /**
     * Opens the soft-key menu in a running level and checks that game time stands still while it
     * is open. It checks that DOWN and UP wrap over the three entries, and that Continue, Main
     * Menu and Exit each do their part.
     */
    @Test
    public void softKeyMenuContinuesReturnsToTheTitleAndExits() {
        GameCanvas c = Emulator.toTitle();
        Emulator.startGame(c);
        Emulator.sleep(100);
        Emulator.press(c, Emulator.RIGHT_SOFT);
        assertTrue(GameCanvas.menuOpen);
        assertEquals("Continue", GameCanvas.menuItems[GameCanvas.menuIndex]);
        // While the menu is open, Sprite.time must not move across 200 ms.
        int time = Sprite.time;
        Emulator.sleep(200);
        assertEquals("the game waits", time, Sprite.time);
        int[] steps = {Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.UP};
        // DOWN from 2 wraps to 0, and UP from 0 wraps back to 2.
        int[] expected = {1, 2, 0, 2};
        for (int i = 0; i < steps.length; i++) {
            Emulator.press(c, steps[i]);
            assertEquals(expected[i], GameCanvas.menuIndex);
        }
        // Two UPs from 2 reach Continue, index 0.
        Emulator.press(c, Emulator.UP);
        Emulator.press(c, Emulator.UP);
        Emulator.press(c, Emulator.RIGHT_SOFT);
        assertFalse("Continue", GameCanvas.menuOpen);
        Emulator.sleep(100);
        assertTrue("the game goes on", Sprite.time > time);

        Emulator.press(c, Emulator.RIGHT_SOFT);
        Emulator.press(c, Emulator.DOWN);
        Emulator.press(c, Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(4, 0);
        assertEquals("Main Menu ended the game", null, GameCanvas.player);

        Emulator.startGame(c);
        // UP from Continue wraps to Exit, index 2.
        Emulator.press(c, Emulator.RIGHT_SOFT);
        Emulator.press(c, Emulator.UP);
        Emulator.press(c, Emulator.RIGHT_SOFT);
        assertTrue("Exit", GameCanvas.exitRequested);
        assertEquals(0, GameCanvas.screenState);
    }
}
