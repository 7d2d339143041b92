import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 3, 4 and 6 as the MIDlet runs them: 1 on the title loads level 1, the keys play it, # clears it. */
@RunWith(Emulator.Runner.class)
public class PlayTest {
    @Test
    public void oneLoadsLevelOneWhichPlaysAndHashClearsIt() {
        GameCanvas c = Emulator.toTitle();
        Emulator.startGame(c);
        assertEquals("the loading bar ran to its end", 90, GameCanvas.progress);
        Sprite p = GameCanvas.player;
        Emulator.sleep(200);
        int x = p.worldX;
        c.keyPressed(Emulator.RIGHT);
        Emulator.press(c, Emulator.UP);
        Emulator.sleep(400);
        assertTrue("walks right", p.worldX > x + 65536);
        assertEquals("changed lane", 1 << 16, p.lane);
        Emulator.press(c, Emulator.POUND);
        Emulator.waitForScreen(5, 2);
    }
}
