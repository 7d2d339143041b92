/*
 * Plays the three boss levels, 11, 22 and 33, frame by frame with Player's key helpers. Each test
 * loops, choosing keys from the boss sprite's state, lane and position, then advances the game 20
 * ms through Emulator.step, until the boss is dying. readChainAndFinish then reads and dismisses
 * the messages that follow and checks that the level clears with its time bonus. Player.start has
 * to take over the game first, so that only these calls move the game. Player.chargeSince is
 * shared state that carries a held 5 key from one frame to the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 5: the bosses of levels 11, 22 and 33 are beaten, their message chains follow, the level clears. */
@RunWith(Emulator.Runner.class)
public class BossTest {
    /**
     * Reads each message of the chain after the boss falls, then lets the level end, checking
     * its time bonus of 20 points a second left; returns the text indexes shown.
     */
    static byte[] readChainAndFinish(GameCanvas c) {
        // score holds the last score seen before the level cleared. The first frame that sees
        // levelCleared checks the gain once and then sets score to -1. With 12500 ms left the
        // expected bonus is 12500 / 1000 * 20 = 240, because the integer division drops the half
        // second.
        StringBuilder shown = new StringBuilder();
        int score = GameCanvas.score;
        // There are at most 2000 frames of 20 ms, which is 40 s of game time. step returns false
        // once the level has ended, and that ends the loop early.
        for (int i = 0; i < 2000 && Emulator.step(c, 20); i++) {
            if (GameCanvas.levelCleared && score >= 0) {
                assertEquals("time bonus", GameCanvas.timeLeft / 1000 * 20, GameCanvas.score - score);
                score = -1;
            } else if (score >= 0) {
                score = GameCanvas.score;
            }
            // A message counts as read once it has shown for more than 1000 ms. Its text index is
            // kept as a char and then dismissed with 0.
            if (GameCanvas.levelEnding && GameCanvas.atCheckpoint && GameCanvas.checkpointTimer > 1000) {
                shown.append((char) GameCanvas.checkpointText[GameCanvas.checkpointIndex]);
                Emulator.press(c, '0');
            }
            // On level 22, once every checkpoint has been passed, the player keeps walking toward
            // x = 40 units (40 << 16 in 16.16).
            if (GameCanvas.level == 22 && !GameCanvas.atCheckpoint && GameCanvas.checkpointIndex == GameCanvas.checkpoints.length) {
                Player.walkToward(40 << 16);
            }
        }
        assertTrue("level cleared", GameCanvas.levelCleared);
        // The collected chars are turned back into the byte indexes that the callers compare.
        byte[] texts = new byte[shown.length()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = (byte) shown.charAt(i);
        }
        return texts;
    }

    @Test
    public void level11StomperFallsToSixHitsBetweenItsDives() {
        GameCanvas c = Player.start(11);
        Sprite boss = GameCanvas.sprites[0];
        Sprite p = Player.p();
        for (int i = 0; i < 5000 && !boss.dying; i++) {
            // In state 2 with a direction set, the boss is diving at targetLane. A target lane of
            // 0 or 1 sends the player to lane 3, and 2 or 3 sends it to lane 0.
            if (boss.state == 2 && boss.direction != 0) {
                // aimed dive: step out of its lane
                Player.laneToward((boss.targetLane >> 16) < 2 ? 3 : 0);
            } else if (boss.state != 2) {
                Player.laneToward(boss.targetLane >> 16);
                // The player stands half a unit (32768) right of the boss's x and follows its
                // target lane.
                boolean there = Player.walkToward(boss.worldX + 32768);
                if (there) {
                    Player.face(true);
                }
                // It taps only when the boss is in state 1, on the ground, not stunned, in the
                // player's lane, and the player is not already engaged.
                if (there && boss.state == 1 && boss.altitude == 0 && !boss.stunned && !p.engaged && p.lane == boss.lane) {
                    Player.tap();
                }
            }
            Emulator.step(c, 20);
        }
        assertTrue(boss.dying);
        assertArrayEquals(new byte[] {12, 13, 14, 15, 16, 17}, readChainAndFinish(c));
    }

    @Test
    public void level22FallsToItsOwnShotsThrownBackAndTowersKnockedAway() {
        GameCanvas c = Player.start(22);
        Sprite boss = GameCanvas.sprites[0];
        Sprite p = Player.p();
        for (int i = 0; i < 9000 && !boss.dying; i++) {
            // Even states with the player holding no partner mean waiting at x = 3 for the boss's
            // partner shot, type 42.
            if (boss.state % 2 == 0 && p.partner == null) {
                // catch the shot with a strong blow
                Sprite shot = (Sprite) boss.partner;
                if (Player.walkToward(3 << 16)) {
                    Player.face(true);
                }
                // A charge starts only once the shot is ahead within 6 units. Once chargeSince is
                // set the key stays held at any distance, and charge lets go only after 520 ms
                // with the shot within 2 units.
                if (shot != null && shot.type == 42 && shot.lane == p.lane && shot.worldX > p.worldX && (Player.chargeSince >= 0 || shot.worldX < p.worldX + 6 * 65536)) {
                    Player.charge(shot.worldX < p.worldX + 2 * 65536);
                }
            } else if (boss.state % 2 == 0 && !boss.stunned) {
                // double jump and throw it back up at the boss
                Player.laneToward(boss.lane >> 16);
                // The player stands 3 units left of the boss and jumps only when still, facing
                // right and in its lane.
                if (Player.walkToward(boss.worldX - 3 * 65536)) {
                    Player.face(true);
                }
                if (p.lane == boss.lane && p.direction == 0 && p.facingRight) {
                    jumpHigh(c, p);
                    // It taps above altitude 150000 while verticalSpeed is negative.
                    if (p.altitude > 150000 && p.verticalSpeed < 0) {
                        Player.tap();
                    }
                }
            } else if (boss.state % 2 == 1 && boss.partner != null) {
                Sprite tower = (Sprite) boss.partner;
                // A tower counts as grounded with no altitude, no vertical speed and a state that
                // is a multiple of 4.
                boolean grounded = tower.altitude == 0 && tower.verticalSpeed == 0 && tower.state % 4 == 0;
                if (!grounded) {
                    Player.walkToward(p.worldX);
                    // If a solid tower is in the air over the lane the player is heading for, the
                    // player changes lane toward 3 or 0, whichever is farther.
                    if (tower.solid && tower.altitude > 0 && tower.lane == p.targetLane) {
                        Player.laneToward((p.lane >> 16) < 2 ? 3 : 0);
                    }
                } else {
                    Player.laneToward(tower.lane >> 16);
                    boolean there = Player.walkToward(tower.worldX - 32768);
                    if (there) {
                        Player.face(true);
                    }
                    if (there && p.lane == tower.lane) {
                        // An inactive tower is struck from a double jump above altitude 190000. An
                        // active one takes a 520 ms hold of 5, and hold advances the game itself.
                        if (!tower.active) {
                            // strike the top of the tower from a double jump
                            jumpHigh(c, p);
                            if (p.altitude > 190000 && !p.engaged) {
                                Player.tap();
                            }
                        } else if (p.altitude == 0 && !p.airborne) {
                            // then knock it away with a strong blow
                            Player.hold('5', 520);
                        }
                    }
                }
            }
            Emulator.step(c, 20);
        }
        assertTrue(boss.dying);
        assertArrayEquals(new byte[] {22, 23, 24, 25, 26, 27, 28, 29}, readChainAndFinish(c));
    }

    /**
     * This is one press on the ground and a second one in the air once verticalSpeed passes
     * 100000, as long as Sprite.doubleJumped is not yet set.
     */
    static void jumpHigh(GameCanvas c, Sprite p) {
        if (p.altitude == 0 && !p.airborne) {
            c.keyPressed('1');
        } else if (p.verticalSpeed > 100000 && p.altitude > 0 && !Sprite.doubleJumped) {
            c.keyPressed('1');
        }
    }

    @Test
    public void level33FallsToFourCarriersFlungIntoItWhileItsWavesAreSurvived() {
        GameCanvas c = Player.start(33);
        // Slot 2 is the boss and slot 1 the beacon whose state 2 announces a burrower.
        Sprite boss = GameCanvas.sprites[2];
        Sprite beacon = GameCanvas.sprites[1];
        Sprite p = Player.p();
        // chain is -1 when idle, the time of the first tap while waiting to chain, and -2 after
        // the second tap until the player is no longer engaged.
        int chain = -1;
        for (int i = 0; i < 12000 && !boss.dying; i++) {
            Sprite blinker = Player.nearest(44);
            Sprite limb = Player.nearest(45);
            Sprite burrower = Player.nearest(5);
            Sprite carrier = Player.nearest(2);
            // guard against the blinkers, facing them
            boolean guard = blinker != null;
            if (guard) {
                Player.face(true);
            }
            // The guard key 7 is pressed or released only when the wanted guard differs from
            // p.guarding, so it is not sent again each frame.
            if (guard != p.guarding) {
                if (guard) {
                    c.keyPressed('7');
                } else {
                    c.keyReleased('7');
                }
            }
            if (Sprite.controlsMirrored) {
                // a clinging one: knock it off with a long press of 5
                Player.charge(true);
            } else if (limb != null && limb.lane < 98304) {
                Player.laneToward(2);
            } else if (carrier != null && !carrier.stunned) {
                // fling the carrier up into the boss with a strong blow
                Player.laneToward(0);
                if (carrier.lane == p.lane && carrier.worldX > p.worldX && carrier.worldX - p.worldX < 5 * 65536) {
                    // The release distance is 5 * 32768, which is 2.5 units, within the 5-unit
                    // range that started the charge.
                    Player.charge(carrier.worldX - p.worldX < 5 * 32768);
                }
            } else if (beacon.state == 2 && Sprite.time - beacon.stateTime < 1000 && burrower == null || burrower != null && burrower.altitude > -burrower.height && burrower.worldX > boss.worldX - 32768) {
                // meet the burrower where it comes out and beat it with a chain before it digs in
                boolean there = Player.walkToward(boss.worldX - 98304);
                if (there) {
                    Player.face(true);
                }
                Player.laneToward(0);
                // The first tap records its time, and the second comes more than 100 ms later to
                // chain.
                if (there && burrower != null && burrower.altitude > -32768) {
                    if (chain == -1) {
                        Player.tap();
                        chain = Sprite.time;
                    } else if (chain >= 0 && Sprite.time - chain > 100) {
                        Player.tap();
                        chain = -2;
                    }
                }
            } else {
                if (chain == -2 && !p.engaged) {
                    chain = -1;
                }
                Player.laneToward(0);
                if (Player.walkToward(2 << 16)) {
                    Player.face(true);
                }
            }
            // If 600 ms pass after a first tap without the second one, chain goes back to idle.
            if (chain >= 0 && Sprite.time - chain > 600) {
                chain = -1;
            }
            Emulator.step(c, 20);
        }
        assertTrue(boss.dying);
        assertEquals(0, boss.health);
        assertArrayEquals(new byte[] {35, 36, 37}, readChainAndFinish(c));
        // Every checkpoint was passed once, so the index stops exactly at the array's length.
        assertEquals("checkpoints passed once each", GameCanvas.checkpoints.length, GameCanvas.checkpointIndex);
    }
}
