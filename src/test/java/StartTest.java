import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theEmulatorStartsTheMidletWithItsCanvasCurrentAndRunning() {
        GameCanvas canvas = Emulator.start();
        assertEquals("full screen", 220, canvas.getHeight());
        Emulator.waitFor("the game thread runs", () -> Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> java.util.Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run"))), 5000);
        assertTrue(Yata.instance != null);
    }
}
