/*
 * Walks the title flow by pressing keys and reading screenshots: a splash with a placeholder image
 * on white, then a trademark line on black while still in screen state 7, then screen 4 with its
 * music and a cycle whose phase the test sets directly. The cycle runs on GameCanvas.lives as its
 * timer, so writing 7000 or 12000 moves it to the credits or to the high-score part. Start keys 2
 * to 4 stay locked on a fresh store, and # requests exit, which also resets screenState to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.Runner.class)
/** Jobs 1 and 2: the splash, then the title screen with its cycle, its locked keys and #. */
public class TitleTest {
    /**
     * Screenshots are 128 pixels wide and stored row by row, so pixel (x, y) is at y * 128 + x.
     */
    static int at(int[] screen, int x, int y) {
        return screen[y * 128 + x];
    }

    @Test
    public void splashThenTitleCyclesAndHashLeaves() {
        GameCanvas canvas = Emulator.canvas();
        Emulator.waitFor("the splash", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 7 && GameCanvas.titleImage != null;
            }
        }, 5000);
        int[] screen = Emulator.screenshot(canvas);
        assertEquals("white around the image", 0xFFFFFF, at(screen, 5, 5));
        assertEquals("the placeholder image", 0x808080, at(screen, 40, 60));

        Emulator.press(canvas, Emulator.FIRE);
        screen = Emulator.screenshot(canvas);
        assertEquals("the trademark line on black", 0, at(screen, 5, 5));
        boolean text = false;
        // Row 103 counts as text if any of its 128 pixels is not black.
        for (int x = 0; x < 128; x++) {
            text |= at(screen, x, 103) != 0;
        }
        assertTrue("the trademark line", text);
        assertEquals(7, GameCanvas.screenState);

        Emulator.press(canvas, Emulator.FIRE);
        Emulator.waitForScreen(4, 0);
        Emulator.waitFor("the title music to play", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.sounds[0] != null && GameCanvas.sounds[0].getState() == 0;
            }
        }, 2000);
        Emulator.waitFor("the cycle to run", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.lives > 100;
            }
        }, 2000);
        int backdrop = at(Emulator.screenshot(canvas), 60, 60);
        assertEquals("the backdrop", 0x113355, backdrop);
        GameCanvas.lives = 7000;
        assertTrue("the credits over a darker shade", at(Emulator.screenshot(canvas), 60, 60) < backdrop);
        GameCanvas.lives = 12000;
        assertEquals("the high-score table", 5, GameCanvas.highScores.length);

        for (int key : new int[] {'2', '3', '4'}) {
            Emulator.press(canvas, key);
            assertFalse("locked start key " + (char) key, GameCanvas.screenDone);
        }
        Emulator.press(canvas, Emulator.POUND);
        assertTrue(GameCanvas.exitRequested);
        assertEquals("destroyApp(false) reset the screen", 0, GameCanvas.screenState);
    }
}
