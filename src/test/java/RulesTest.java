/*
 * Drives the stepped game through Player and Emulator and checks the rules of play: moving and
 * attacking, crates, extra lives from score, checkpoints, switches, ground types, running out of
 * time, and collision overlap. Each test first calls start, which begins a level and steps it,
 * then reads the player sprite from Player.p() and the shared statics of GameCanvas. The tests
 * advance the game with Emulator.step and check the state after each stretch of time. Some tests
 * write statics such as timeLeft or lives directly and let the next step act on them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules that playing a level (job 4) rests on, in the stepped game. */
@RunWith(Emulator.Runner.class)
public class RulesTest {
    /**
     * One unit of the 16.16 fixed-point values the tests compare: lane 1 reads 1 << 16, and world
     * positions such as 24 * U are whole units.
     */
    static final int U = 65536;

    /**
     * Starts the given level and steps it 1000 ms, so each test begins after the same amount of
     * play.
     */
    static GameCanvas start(int level) {
        GameCanvas c = Player.start(level);
        Emulator.step(c, 1000);
        return c;
    }

    /** The highest the player gets on a jump that starts now. */
    static int jumpHeight(GameCanvas c, boolean twice) {
        Sprite p = Player.p();
        c.keyPressed('1');
        // The second press, when asked for, comes 60 ms into the first jump.
        Emulator.step(c, 60);
        if (twice) {
            c.keyPressed('1');
        }
        int top = 0;
        // Samples altitude every 20 ms until it is back to 0, for at most 200 samples (4000 ms);
        // the first three samples run even at altitude 0, so the loop does not end before the jump
        // has had a chance to rise.
        for (int i = 0; i < 200 && (p.altitude > 0 || i < 3); i++) {
            top = Math.max(top, p.altitude);
            Emulator.step(c, 20);
        }
        return top;
    }

    /** Whether the HUD line on baseline 32 (Game Over, Level Cleared, Out of Time) shows. */
    static boolean hudMessage(GameCanvas c) {
        return Emulator.anyPixel(Emulator.screenshot(c), 0xFFFFFF, 22, 33);
    }

    @Test
    public void lanesWalkRunJumpsAttacksChargeTurnAndGuard() {
        GameCanvas c = start(2);
        Sprite p = Player.p();
        // A lane change takes time: 400 ms after UP the lane reads 1 << 16, one full lane, and
        // DOWN brings it back to 0.
        Emulator.press(c, Emulator.UP);
        Emulator.step(c, 400);
        assertEquals(1 << 16, p.lane);
        Emulator.press(c, Emulator.DOWN);
        Emulator.step(c, 400);
        assertEquals(0, p.lane);
        // Two presses toward the facing side raise direction to 2; from a run, three presses the
        // other way leave direction at 0 and the player facing left.
        Emulator.press(c, Emulator.RIGHT);
        Emulator.press(c, Emulator.RIGHT);
        assertEquals("runs", 2, p.direction);
        Emulator.press(c, Emulator.LEFT);
        Emulator.press(c, Emulator.LEFT);
        Emulator.press(c, Emulator.LEFT);
        assertEquals("stops, then turns", 0, p.direction);
        assertFalse(p.facingRight);
        // single is the peak altitude of one jump; the double jump must add more than one whole
        // unit U on top of it.
        int single = jumpHeight(c, false);
        assertTrue("double jump goes higher", jumpHeight(c, true) > single + U);
        // A tap starts attack state 0; a second tap 100 ms later chains into state 1, and 600 ms
        // later the attack has ended.
        Player.tap();
        assertTrue(p.engaged && p.state == 0);
        Emulator.step(c, 100);
        Player.tap();
        assertEquals("chained", 1, p.state);
        Emulator.step(c, 600);
        assertFalse(p.engaged);
        // Holding 5 for 520 ms reaches the charging state 3, and releasing it turns it into the
        // strong blow, state 2.
        c.keyPressed('5');
        Emulator.step(c, 520);
        assertEquals("charging", 3, p.state);
        c.keyReleased('5');
        assertEquals("strong blow", 2, p.state);
        Emulator.step(c, 600);
        // From facing left, one press of 9 both turns the player right and starts attack state 0.
        Emulator.press(c, '9');
        assertTrue("turned round with an attack", p.facingRight && p.engaged && p.state == 0);
        Emulator.step(c, 600);
        c.keyPressed('7');
        assertTrue("guards", p.guarding);
        c.keyReleased('7');
        assertFalse(p.guarding);

        // Level 5 scrolls on its own: the player keeps direction 1 and faces right whatever is
        // pressed, and neither the guard key 7 nor 9 takes effect.
        start(5);
        p = Player.p();
        Emulator.press(c, Emulator.RIGHT);
        Emulator.press(c, Emulator.LEFT);
        Emulator.press(c, Emulator.LEFT);
        assertTrue("autoscroll: no stopping or turning back", p.direction == 1 && p.facingRight);
        c.keyPressed('7');
        Emulator.press(c, '9');
        assertFalse("autoscroll: no guard or turn-round", p.guarding || !p.facingRight);
    }

    @Test
    public void cratesOpenIntoHealthMoreHealthPointsAndALife() {
        GameCanvas c = start(1);
        Sprite p = Player.p();
        // Health starts at 10 so the gains can be measured: crate 0 adds 20 (10 to 30), and crate
        // 1 adds only 10 because health stops at 40.
        p.health = 10;
        int[] gain = new int[4];
        Sprite[] crates = new Sprite[4];
        // The level's first four sprites are its crates, crate i in lane i; the copy keeps hold of
        // each one after it is taken.
        System.arraycopy(GameCanvas.sprites, 0, crates, 0, 4);
        for (int i = 0; i < 4; i++) {
            Sprite crate = crates[i];
            // Standing 7/4 of a unit left of the crate in its lane puts it in reach of the tap,
            // which turns closed type 95 into 64 + i.
            Player.goTo(crate.worldX - 7 * U / 4, i, true);
            assertEquals(95, crate.type);
            Player.tap();
            Emulator.step(c, 100);
            assertEquals("opened", 64 + i, crate.type);
            int health = p.health;
            int score = GameCanvas.score;
            int lives = GameCanvas.lives;
            Player.goTo(crate.worldX, i, true);
            assertFalse("taken", GameCanvas.spriteList.contains(crate));
            // Crate 2 pays out in score and crate 3 in lives, so each gain is read from the
            // counter that crate changes.
            gain[i] = i == 2 ? GameCanvas.score - score : i == 3 ? GameCanvas.lives - lives : p.health - health;
        }
        assertEquals("health", 20, gain[0]);
        assertEquals("more health, up to 40", 10, gain[1]);
        assertEquals("points", 100, gain[2]);
        assertEquals("a life", 1, gain[3]);
    }

    @Test
    public void scoreGivesOneExtraLifeAtEachStepOf1000_2000_4000() {
        start(2);
        // Extra lives come at bonusStep, which doubles after each one: 999 gives nothing, 1000
        // gives a life and moves the step to 2000, the jump to 6000 gives just one life and moves
        // the step to 4000, and 6001 then passes 4000 for another life, leaving the step at 8000.
        GameCanvas.addScore(999);
        assertEquals(2, GameCanvas.lives);
        GameCanvas.addScore(1);
        assertEquals(3, GameCanvas.lives);
        GameCanvas.addScore(5000);
        assertEquals("one life a call, however far the score jumps", 4, GameCanvas.lives);
        GameCanvas.addScore(1);
        assertEquals(5, GameCanvas.lives);
        assertEquals(8000, GameCanvas.bonusStep);
    }

    @Test
    public void messageStopWaitsForAKeyAndCheckpointLocksTheCameraUntilItsEnemiesFall() {
        GameCanvas c = start(1);
        Sprite p = Player.p();
        // Walks right until atCheckpoint; the first stop is a message stop, with levelEnding set
        // and the first checkpoint flag still 0.
        c.keyPressed(Emulator.RIGHT);
        for (int i = 0; i < 200 && !GameCanvas.atCheckpoint; i++) {
            Emulator.step(c, 20);
        }
        assertTrue("message stop", GameCanvas.levelEnding && GameCanvas.checkpointFlags[0] == 0);
        // Sprite.time must not move during the stop, and a key 500 ms in is too early to dismiss
        // it; after 600 ms more the same key does.
        int time = Sprite.time;
        Emulator.step(c, 500);
        Emulator.press(c, '0');
        assertEquals("frozen, and too early a key is ignored", time, Sprite.time);
        assertTrue(GameCanvas.atCheckpoint);
        Emulator.step(c, 600);
        Emulator.press(c, '0');
        assertFalse(GameCanvas.atCheckpoint || GameCanvas.levelEnding);
        // sprites[4] is the enemy the next checkpoint waits for, reached in lane 1; arriving there
        // locks cameraX at 24 units.
        Sprite guard = GameCanvas.sprites[4];
        Player.laneToward(1);
        for (int i = 0; i < 1000 && !GameCanvas.atCheckpoint; i++) {
            Player.walkToward(40 * U);
            Emulator.step(c, 20);
        }
        assertEquals("camera locked", 24 * U, GameCanvas.cameraX);
        for (int i = 0; i < 100; i++) {
            Player.walkToward(40 * U);
            Emulator.step(c, 20);
        }
        // However long the player walks on, worldX stays inside the locked screen's right bound,
        // which moves left as the lane rises.
        assertTrue("held on screen", p.worldX <= 24 * U + 491520 - p.lane);
        assertTrue(GameCanvas.atCheckpoint && guard.alive && !guard.dying);
        for (int i = 0; i < 2000 && !guard.dying; i++) {
            Player.fight(guard);
            Emulator.step(c, 20);
        }
        // 40 ms after the enemy starts dying, the lock is gone and checkpointIndex has moved on to
        // 2.
        Emulator.step(c, 40);
        assertFalse("released once its enemy is beaten", GameCanvas.atCheckpoint);
        assertEquals(2, GameCanvas.checkpointIndex);
    }

    @Test
    public void switchesRaiseTheGateAndBridgeThePitUntilARespawnPutsThemBack() {
        GameCanvas c = start(1);
        Sprite p = Player.p();
        // sprites[6] is the gate; walking right into it for 1000 ms leaves the player no further
        // than the gate's worldX less the player's width.
        Sprite gate = GameCanvas.sprites[6];
        Player.goTo(37 * U, 0, true);
        c.keyPressed(Emulator.RIGHT);
        Emulator.step(c, 1000);
        assertTrue("the gate holds the player back", p.worldX <= gate.worldX - p.width);
        Emulator.press(c, Emulator.LEFT);
        // The switch at 36 units, hit from 7/4 of a unit to its left, raises the gate to altitude
        // 2U within 2100 ms.
        Player.goTo(36 * U - 7 * U / 4, 0, true);
        Player.tap();
        Emulator.step(c, 2100);
        assertEquals("raised", 2 * U, gate.altitude);
        Player.goTo(42 * U, 0, true);
        // Column 17 * 4 = 68 is the first of the pit's eight columns: 1 while open, 0 once the
        // lane-1 switch at 46 units bridges it.
        int pit = 17 * 4;
        assertEquals(1, GameCanvas.columnMap[pit]);
        Player.goTo(46 * U - 7 * U / 4, 1, true);
        Player.tap();
        Emulator.step(c, 100);
        for (int i = 0; i < 8; i++) {
            assertEquals("bridged", 0, GameCanvas.columnMap[pit + i]);
        }
        // Running the clock out costs a life and respawns the level, and the respawn puts gate and
        // pit back as they were.
        GameCanvas.timeLeft = 0;
        Emulator.step(c, 1200);
        assertEquals("respawned", 1, GameCanvas.lives);
        assertEquals("the gate is down again", 0, gate.altitude);
        assertEquals("the pit is open again", 1, GameCanvas.columnMap[pit]);
    }

    @Test
    public void fastAndSlowGroundChangeSpeedAndAHoleCostsALife() {
        GameCanvas c = start(1);
        Sprite p = Player.p();
        // speedFactor reads 200 on the fast ground in lane 0 at 10 units and 50 on the slow ground
        // in lane 1 at the same x.
        Player.goTo(10 * U, 0, true);
        assertEquals("fast", 200, p.speedFactor);
        Player.goTo(10 * U, 1, true);
        assertEquals("slow", 50, p.speedFactor);
        // From 21 units in lane 3, walking right drops the player into the hole (clipped) within
        // 2000 ms; 3000 ms later a life is gone and the player is back before 2 units.
        Player.goTo(21 * U, 3, true);
        c.keyPressed(Emulator.RIGHT);
        for (int i = 0; i < 100 && !p.clipped; i++) {
            Emulator.step(c, 20);
        }
        assertTrue("fell into the hole", p.clipped);
        Emulator.step(c, 3000);
        assertEquals("a life less", 1, GameCanvas.lives);
        assertFalse(p.clipped || p.dying);
        assertTrue("back at the start", p.worldX < 2 * U);
    }

    @Test
    public void timeRunsOutIntoARespawnAndTheLastLifeIntoGameOver() {
        GameCanvas c = start(2);
        Sprite p = Player.p();
        // With 40 left, 60 ms of stepping runs the clock out, which starts the player dying and
        // shows Out of Time.
        GameCanvas.timeLeft = 40;
        Emulator.step(c, 60);
        assertTrue("Out of Time", p.dying && hudMessage(c));
        for (int i = 0; i < 100 && p.dying; i++) {
            Emulator.step(c, 20);
        }
        // The respawn costs one of the 2 lives and refills timeLeft to initialTime and health to
        // 40.
        assertEquals(1, GameCanvas.lives);
        assertEquals(GameCanvas.initialTime, GameCanvas.timeLeft);
        assertTrue(!p.dying && p.health == 40);
        // With no lives left, running out of time leads to Game Over instead; stateTimer passes
        // 1000 within 1100 ms, and 3000 ms more carry it past 4000, where step returns false.
        GameCanvas.lives = 0;
        GameCanvas.timeLeft = 0;
        Emulator.step(c, 1100);
        assertTrue("Game Over", GameCanvas.levelEnding && !GameCanvas.levelCleared && GameCanvas.stateTimer > 1000 && hudMessage(c));
        assertFalse("the game ends at 4000 ms", Emulator.step(c, 3000));
    }

    @Test
    public void collisionsNeedTheSameLaneAndMoreThanTwoPixelsOfOverlap() {
        start(2);
        // Type 3 sprites and a type 99 gate, placed by x and lane, both in units of U; overlaps is
        // checked without stepping the game.
        Sprite a = new Sprite(3);
        Sprite b = new Sprite(3);
        Sprite gate = new Sprite(99);
        a.setPosition(0, U);
        // At x 86016 the two still overlap; at 90112, 4096 further on, they no longer count as
        // overlapping.
        b.setPosition(86016, U);
        assertTrue(GameCanvas.overlaps(a, b));
        b.setPosition(90112, U);
        assertFalse("2 px are not enough", GameCanvas.overlaps(a, b));
        b.setPosition(0, 2 * U);
        assertFalse("another lane", GameCanvas.overlaps(a, b));
        // A gate matches sprites up to half a lane away: U/2 off still hits, 3U/4 off does not.
        gate.setPosition(0, U + U / 2);
        assertTrue("a gate reaches half a lane", GameCanvas.overlaps(a, gate));
        gate.setPosition(0, U + 3 * U / 4);
        assertFalse(GameCanvas.overlaps(a, gate));
    }
}
