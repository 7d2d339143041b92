/*
 * Takes over the game thread and starts each of the 33 levels. It paints the loading screen and
 * checks its title, message, label, bar and table indexes, then plays every level that is not a
 * multiple of 11 through to its clear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 3 for every level, and job 4 through all the levels that are not boss levels. */
@RunWith(Emulator.Runner.class)
public class LevelsTest {
    @Test
    public void everyLevelLoadsBehindItsLoadingScreenAndEveryOtherThanTheBossesIsCleared() {
        // Player.c must be the same canvas, because Player.playThrough presses keys on it.
        GameCanvas c = Player.c = Emulator.takeOver();
        for (int level = 1; level <= 33; level++) {
            Emulator.startLevel(c, level);
            // Screen 1 is set only for the screenshot so that the loading screen is painted, then
            // play resumes on screen 5.
            GameCanvas.screenState = 1;
            int[] screen = Emulator.screenshot(c);
            GameCanvas.screenState = 5;
            assertTrue("Level " + level + " in yellow", Emulator.anyPixel(screen, 0xFFFF00, 12, 30));
            assertTrue("intro message of level " + level, Emulator.anyPixel(screen, 0xFFFFFF, 44, 70));
            assertTrue("Loading ...", Emulator.anyPixel(screen, 0xFFFF00, 92, 102));
            // The bar starts at column 14 of row 114. Column 14 + 89 is lit and 14 + 91 is black.
            assertEquals("the bar filled to 90", 0x007FFF, screen[114 * 128 + 14 + 89]);
            assertEquals(0, screen[114 * 128 + 14 + 91]);
            int bg = GameCanvas.bgTableIndex;
            int ground = GameCanvas.groundTableIndex;
            assertTrue(bg >= 1 && bg <= 3 && ground >= 1 && ground <= 3);
            if (level % 11 != 0) {
                assertTrue("level " + level + " cleared", Player.playThrough(level));
            }
        }
    }
}
