/*
 * Plays through the menus from the title, using the Emulator helpers to start and clear levels,
 * and checks how the count of unlocked start keys grows and is kept in the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 9: failing or finishing unlocks start keys 2 to 4, kept in "hs"; 4 plays the bonus selection. */
@RunWith(Emulator.Runner.class)
public class UnlockTest {
    @Test
    public void failingAndFinishingUnlockStartKeysAndFourPlaysTheBonusLevels() throws Exception {
        GameCanvas c = Emulator.toTitle();
        Emulator.press(c, '2');
        assertEquals("locked", 4, GameCanvas.screenState);
        Emulator.startGame(c);
        // the game has got to level 14 and fails there: Main Menu
        Emulator.press(c, Emulator.RIGHT_SOFT);
        // Setting level to 14 before failing makes unlockedLevels (14 - 1) / 11 = 1, which is
        // stored as record 11 of "hs" and opens key 2 but not key 3.
        GameCanvas.level = 14;
        Emulator.press(c, Emulator.DOWN);
        Emulator.press(c, Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(4, 0);
        assertEquals("(14 - 1) / 11", 1, GameCanvas.unlockedLevels);
        RecordStore hs = RecordStore.openRecordStore("hs", false);
        assertArrayEquals("kept", new byte[] {1}, hs.getRecord(11));
        hs.closeRecordStore();
        Emulator.press(c, '3');
        assertEquals("still locked", 4, GameCanvas.screenState);
        Emulator.press(c, '2');
        Emulator.waitForScreen(5, 12);

        // the game goes on to clear level 33
        Emulator.clearLevel(c, 33);
        Emulator.waitForScreen(2, 0);
        Emulator.press(c, '0');
        Emulator.press(c, '0');
        Emulator.waitForScreen(4, 0);
        // Clearing level 33 gives 33 / 11 = 3, which opens key 4.
        assertEquals("33 / 11", 3, GameCanvas.unlockedLevels);

        Emulator.press(c, '4');
        // Key 4 plays these levels in turn, each cleared as soon as its screen appears, and then
        // reaches screen 2.
        int[] bonus = {3, 5, 7, 9, 13, 15, 17, 19, 21, 24, 26, 28, 30, 32};
        for (int level : bonus) {
            Emulator.waitForScreen(5, level);
            Emulator.sleep(50);
            Emulator.clearLevel(c, level);
        }
        Emulator.waitForScreen(2, 0);
    }
}
