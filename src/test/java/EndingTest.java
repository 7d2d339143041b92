/*
 * Starts a game from the title and ends level 1 as if level 33 were cleared. On screen 2 it checks
 * that each of two ending strings is drawn in white before 0 moves on, then waits for the title,
 * screen 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 10: clearing level 33 shows strings 38 and 39 on two key presses, then the title. */
@RunWith(Emulator.Runner.class)
public class EndingTest {
    @Test
    public void clearingLevel33ShowsTheEndingThenTheTitle() {
        GameCanvas c = Emulator.toTitle();
        Emulator.startGame(c);
        Emulator.clearLevel(c, 33);
        Emulator.waitForScreen(2, 0);
        for (int string = 38; string <= 39; string++) {
            // The string being shown follows the lives count: lives is 0 for string 38 and 1 for
            // string 39.
            assertEquals(string, 38 + GameCanvas.lives);
            assertTrue("string " + string + " shows", Emulator.anyPixel(Emulator.screenshot(c), 0xFFFFFF, 38, 60));
            Emulator.press(c, '0');
        }
        Emulator.waitForScreen(4, 0);
    }
}
