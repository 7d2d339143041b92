/*
 * Checks entering a high score end to end. A game ended through the menu with 1234 points opens
 * the name entry, where keys edit the three letters; FIRE saves the table in the record store
 * "hs". After the game thread is taken over, loadHighScores reads the table back and finds the
 * rank for a given score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 8: a ranking score is entered, kept in the record store "hs" and read back after a restart. */
@RunWith(Emulator.Runner.class)
public class HighScoreTest {
    /**
     * The soft key opens the menu, DOWN selects Main Menu and the soft key again ends the game, so
     * a ranking score leads to screen 3.
     */
    static void playAndEndGame(GameCanvas c, int points) {
        Emulator.startGame(c);
        GameCanvas.addScore(points);
        Emulator.press(c, Emulator.RIGHT_SOFT);
        Emulator.press(c, Emulator.DOWN);
        Emulator.press(c, Emulator.RIGHT_SOFT);
    }

    @Test
    public void rankingScoreIsEnteredSavedAndReadBackAfterARestart() throws Exception {
        GameCanvas c = Emulator.toTitle();
        playAndEndGame(c, 1234);
        Emulator.waitForScreen(3, 0);
        int[] screen = Emulator.screenshot(c);
        assertTrue("Congratulations!", Emulator.anyPixel(screen, 0xFFFFFF, 22, 33));
        assertTrue("the score", Emulator.anyPixel(screen, 0xFFFFFF, 54, 65));
        assertEquals("AAA", new String(GameCanvas.nameChars));
        // RIGHT and LEFT move the cursor, wrapping over the three letters, and UP and DOWN change
        // the letter under it. From AAA: cursor 1, UP gives B, cursor 2, DOWN gives 9, the cursor
        // wraps to 0, DOWN twice gives 8, and LEFT twice ends on cursor 1.
        int[] keys = {Emulator.RIGHT, Emulator.UP, Emulator.RIGHT, Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.LEFT, Emulator.LEFT};
        for (int key : keys) {
            Emulator.press(c, key);
        }
        assertEquals("8B9", new String(GameCanvas.nameChars));
        assertEquals("the cursor wraps", 1, GameCanvas.nameCursor);
        Emulator.press(c, Emulator.FIRE);
        Emulator.waitForScreen(4, 0);
        assertEquals("8B9", GameCanvas.highScoreNames[0]);
        assertEquals(1234, GameCanvas.highScores[0]);
        assertEquals("YAT", GameCanvas.highScoreNames[1]);

        RecordStore hs = RecordStore.openRecordStore("hs", false);
        assertEquals(12, hs.getNumRecords());
        assertArrayEquals("8B9".getBytes(), hs.getRecord(1));
        // 1234 is 34 + 12 * 100, kept as the digits 34, 12, 0.
        assertArrayEquals("three base-100 digits, lowest first", new byte[] {34, 12, 0}, hs.getRecord(2));
        assertArrayEquals("YAT".getBytes(), hs.getRecord(3));
        assertArrayEquals("unlocked start keys", new byte[] {0}, hs.getRecord(11));
        assertArrayEquals("the last name", "8B9".getBytes(), hs.getRecord(12));
        hs.closeRecordStore();

        // A game ending with 0 points does not rank, so it goes straight back to the title.
        playAndEndGame(c, 0);
        Emulator.waitForScreen(4, 0);

        // a restart reads the table back; the rank is the first slot below the score
        c = Emulator.takeOver();
        // These statics are cleared so that the values checked after loadHighScores can only come
        // from the store.
        GameCanvas.unlockedLevels = -1;
        GameCanvas.highScores = null;
        GameCanvas.score = 1234;
        assertTrue(c.loadHighScores());
        assertEquals("8B9", GameCanvas.highScoreNames[0]);
        assertEquals(1234, GameCanvas.highScores[0]);
        assertEquals(0, GameCanvas.unlockedLevels);
        assertEquals("8B9", new String(GameCanvas.nameChars));
        // levelWidth holds the rank slot found. Score 1234 ties entry 0 and takes slot 1, while
        // score 0 yields slot 5 and false.
        assertEquals("a tie ranks below the older entry", 1, GameCanvas.levelWidth);
        GameCanvas.score = 0;
        assertFalse("no entry", c.loadHighScores());
        assertEquals(5, GameCanvas.levelWidth);
    }
}
