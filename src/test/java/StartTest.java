/*
 * Checks that the emulator has the game's canvas current at the full-screen height of 220, and
 * that the game thread is running within 5000 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.Runner.class)
public class StartTest {
    @Test
    public void theEmulatorStartsTheMidletWithItsCanvasCurrentAndRunning() {
        GameCanvas canvas = Emulator.canvas();
        assertEquals("full screen", 220, canvas.getHeight());
        Emulator.waitFor("the game thread runs", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.gameThreadRuns();
            }
        }, 5000);
    }
}
