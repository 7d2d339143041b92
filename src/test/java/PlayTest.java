import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 3, 4 and 6 as the MIDlet runs them: 1 on the title loads level 1, the keys play it, # clears it. */
@RunWith(Emulator.Runner.class)
public class PlayTest {
    @Test
    public void oneLoadsLevelOneWhichPlaysAndHashClearsIt() {
        GameCanvas c = Emulator.canvas();
        Emulator.waitFor("the title", new Emulator.Condition() {
            public boolean holds() {
                if (GameCanvas.screenState == 7) {
                    Emulator.press(Emulator.canvas(), Emulator.FIRE);
                }
                return GameCanvas.screenState == 4;
            }
        }, 10000);
        Emulator.press(c, '1');
        Emulator.waitFor("level 1", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 5 && GameCanvas.level == 1;
            }
        }, 5000);
        assertEquals("the loading bar ran to its end", 90, GameCanvas.progress);
        Sprite p = GameCanvas.player;
        Emulator.sleep(200);
        int x = p.worldX;
        c.keyPressed(Emulator.RIGHT);
        Emulator.press(c, Emulator.UP);
        Emulator.sleep(400);
        assertTrue("walks right", p.worldX > x + 65536);
        assertEquals("changed lane", 1 << 16, p.cameraOffset);
        Emulator.press(c, Emulator.POUND);
        Emulator.waitFor("level 2 after level 1 is cleared", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 5 && GameCanvas.level == 2;
            }
        }, 5000);
    }
}
