/**
 * Test helper: plays the stepped game (see Emulator.takeOver) with the phone's keys as a player
 * watching the screen would, one 20 ms frame at a time.
 */
final class Player {
    static GameCanvas c;
    static int tapAt = -1000;
    static int chargeSince = -1;

    /** Takes over the game (see Emulator.takeOver) and starts the level for a new game. */
    static GameCanvas start(int level) {
        c = Emulator.takeOver();
        Emulator.startLevel(c, level);
        chargeSince = -1;
        return c;
    }

    static Sprite p() {
        return GameCanvas.player;
    }

    /** Walks toward x (16.16 units) and stops within a quarter unit; true when there. */
    static boolean walkToward(int x) {
        Sprite p = p();
        int d = x - p.worldX;
        if (Math.abs(d) < 16384) {
            for (int k = 0; k < 4 && p.direction > 0; k++) {
                c.keyPressed(Emulator.LEFT);
            }
            for (int k = 0; k < 4 && p.direction < 0; k++) {
                c.keyPressed(Emulator.RIGHT);
            }
            return true;
        }
        if (d > 0 && p.direction <= 0) {
            c.keyPressed(Emulator.RIGHT);
        }
        if (d < 0 && p.direction >= 0) {
            c.keyPressed(Emulator.LEFT);
        }
        return false;
    }

    static void laneToward(int lane) {
        Sprite p = p();
        if (p.lane == p.targetLane && (p.lane >> 16) != lane) {
            c.keyPressed((p.lane >> 16) < lane ? Emulator.UP : Emulator.DOWN);
        }
    }

    /** Turns to face right or left while standing (a step key turns a standing player first). */
    static void face(boolean right) {
        if (p().facingRight != right && p().direction == 0) {
            c.keyPressed(right ? Emulator.RIGHT : Emulator.LEFT);
        }
    }

    /**
     * Goes to x in the given lane and turns to face the given way, reading message stops and
     * beating the enemies on screen on the way, and waits for the camera to settle.
     */
    static void goTo(int x, int lane, boolean right) {
        int camera = -1;
        for (int i = 0; i < 3000; i++) {
            if (GameCanvas.levelEnding && GameCanvas.atCheckpoint) {
                if (GameCanvas.checkpointTimer > 1000) {
                    Emulator.press(c, '0');
                }
            } else if (enemyOnScreen() != null) {
                fight(enemyOnScreen());
            } else {
                laneToward(lane);
                boolean there = walkToward(x);
                if (there) {
                    face(right);
                }
                if (there && p().lane == lane << 16 && p().facingRight == right && p().direction == 0 && camera == GameCanvas.cameraX) {
                    return;
                }
            }
            camera = GameCanvas.cameraX;
            Emulator.step(c, 20);
        }
        throw new AssertionError("could not go to " + (x >> 16) + " in lane " + lane);
    }

    /** The living enemy on screen nearest the player (carriers pass by themselves), or null. */
    static Sprite enemyOnScreen() {
        Sprite target = null;
        for (int k = 0; k < GameCanvas.sprites.length; k++) {
            Sprite e = GameCanvas.sprites[k];
            if (e != p() && e.type < 22 && e.type != 2 && !e.dying && !e.removed && e.alive && (target == null || Math.abs(e.worldX - p().worldX) < Math.abs(target.worldX - p().worldX))) {
                target = e;
            }
        }
        return target;
    }

    /** A tap of 5: a quick attack. */
    static void tap() {
        Emulator.press(c, '5');
        tapAt = Sprite.time;
    }

    /**
     * Holds 5 down, frame after frame, and lets go for the strong blow once it has charged for
     * 500 ms and the moment is right.
     */
    static void charge(boolean letGo) {
        if (chargeSince < 0) {
            c.keyPressed('5');
            chargeSince = Sprite.time;
        } else if (Sprite.time - chargeSince >= 520 && letGo) {
            c.keyReleased('5');
            chargeSince = -1;
        }
    }

    /** Holds 5 for the given time, then releases it: a charged strong blow at 500 ms or more. */
    static void hold(int key, int millis) {
        c.keyPressed(key);
        Emulator.step(c, millis);
        c.keyReleased(key);
    }

    /** The lane cell under x: 0 ground, 1 hole, 2 fast, 3 slow. */
    static int cell(int x, int lane) {
        int col = (x >> 16) / 3;
        if (col < 0 || col * 4 + 3 >= GameCanvas.columnMap.length) {
            return 0;
        }
        return GameCanvas.columnMap[col * 4 + 3 - lane];
    }

    /** The nearest living sprite of the type ahead of the player (not behind by more than a unit), or null. */
    static Sprite nearest(int type) {
        Sprite best = null;
        for (int i = 0; i < GameCanvas.sprites.length; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s.type == type && !s.dying && !s.removed && s.worldX > p().worldX - 65536 && (best == null || s.worldX < best.worldX)) {
                best = s;
            }
        }
        return best;
    }

    /**
     * Plays a level through to its end: message stops are read and dismissed, the nearest enemy
     * on screen is fought (guards and throwers by attacks, the flyer by batting its shots back,
     * the burrower when it surfaces), holes are passed by lane or jumped and gates passed by lane.
     * True when the level was cleared.
     */
    static boolean playThrough(int level) {
        Emulator.startLevel(c, level);
        Sprite p = p();
        for (int i = 0; i < 9000; i++) {
            if (GameCanvas.levelEnding && GameCanvas.atCheckpoint) {
                if (GameCanvas.checkpointTimer > 1000) {
                    Emulator.press(c, '0');
                }
            } else if (!p.dying) {
                Sprite target = enemyOnScreen();
                if (target != null) {
                    fight(target);
                } else {
                    walkOn();
                }
            }
            if (!Emulator.step(c, 20)) {
                break;
            }
        }
        return GameCanvas.levelCleared;
    }

    static void fight(Sprite target) {
        Sprite p = p();
        boolean right = target.worldX + target.width / 2 > p.worldX + p.width / 2;
        if (target.type == 5 && target.altitude <= -target.height) {
            // A burrower rises where the player last stood: run over it before it does.
            if (Math.abs(target.worldX - p.worldX) < 105000 && p.direction < 2) {
                c.keyPressed(Emulator.RIGHT);
            } else if (Math.abs(target.worldX - p.worldX) >= 105000) {
                walkToward(p.worldX);
            }
            return;
        }
        laneToward(target.lane >> 16);
        int want = right ? target.worldX - 98304 : target.worldX + target.width;
        boolean there = walkToward(target.type == 4 ? target.worldX - 4 * 65536 : want) || target.type == 4 && Math.abs(p.worldX - target.worldX + 4 * 65536) < 65536;
        if (there && p.facingRight != right) {
            c.keyPressed(right ? Emulator.RIGHT : Emulator.LEFT);
        }
        if (there && p.lane == target.lane && !p.engaged && Sprite.time - tapAt > 350) {
            boolean hit = target.type != 4 && (target.type != 5 || target.altitude > -32768);
            if (target.type == 4) {
                // The flyer is beaten by its own shots, batted back along its lane.
                for (int k = 0; k < GameCanvas.sprites.length; k++) {
                    Sprite e = GameCanvas.sprites[k];
                    hit |= e.type == 42 && e.lane == p.lane && e.direction < 0 && e.worldX > p.worldX && e.worldX - p.worldX < 150000;
                }
            }
            if (hit) {
                tap();
            }
        }
        if (target.type == 5 && p.engaged && p.state == 0 && Sprite.time - tapAt > 100) {
            // The burrower falls to a chained second blow.
            Emulator.press(c, '5');
        }
    }

    static void walkOn() {
        Sprite p = p();
        int lane = p.lane >> 16;
        if (p.direction <= 0 && !p.engaged) {
            c.keyPressed(Emulator.RIGHT);
        }
        int ahead = p.worldX + p.width + 32768;
        if (cell(ahead, lane) == 1 || cell(p.worldX + p.width / 2, lane) == 1) {
            int free = -1;
            for (int l = 0; l < 4; l++) {
                if (cell(ahead, l) != 1 && cell(ahead + 98304, l) != 1 && (free < 0 || Math.abs(l - lane) < Math.abs(free - lane))) {
                    free = l;
                }
            }
            if (free >= 0) {
                laneToward(free);
                if (p.lane != p.targetLane || free != lane) {
                    walkToward(p.worldX);
                }
            } else {
                // no lane is free: run and double jump across
                if (p.direction < 2) {
                    c.keyPressed(Emulator.RIGHT);
                }
                if (p.altitude == 0 && !p.airborne && p.direction == 2) {
                    c.keyPressed('1');
                } else if (p.airborne && p.verticalSpeed > 100000 && !Sprite.doubleJumped) {
                    c.keyPressed('1');
                }
            }
        }
        for (int k = 0; k < GameCanvas.sprites.length; k++) {
            Sprite g = GameCanvas.sprites[k];
            if (g.type == 99 && g.altitude < 65536 && g.lane == p.lane && g.worldX > p.worldX && g.worldX - p.worldX < 2 * 65536) {
                laneToward(lane == 0 ? 1 : lane - 1);
            }
        }
    }
}
