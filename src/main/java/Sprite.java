/*
 * Models every actor in the game as one mutable object whose behaviour is chosen by an integer
 * type. configure sets the size, speeds, health and image sheets for the type. tick runs that
 * type's behaviour and then update applies lane easing, knockback, walking, gravity and landing,
 * and render draws an edge marker or a shadow and then the type's frames. Positions are 16.16
 * fixed point, where a shift right by 12 turns world units into pixels, and every timer compares
 * with the static time, which this class reads but never advances. Sprites change GameCanvas state
 * directly: new and removed sprites go through spriteList with spritesDirty set, columnMap cells
 * are read for the ground and toggled by switches, and scores go to addScore.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

///////////////////////////////////////////////////////////////////////////////////////////////
// Character with position and state.
///////////////////////////////////////////////////////////////////////////////////////////////
final class Sprite {
    /**
     * Shared drawing targets for every sprite: graphics draws shadows, arcs and clipping, and
     * directGraphics blits pixel tables, so both must be set before render or any draw method
     * runs.
     */
    static Graphics graphics;
    static DirectGraphics directGraphics;

    /**
     * Horizontal position, where 65536 is one unit of 16 pixels on screen; render and the wall
     * lookups use worldX + lane rather than worldX alone.
     */
    int worldX;
    /**
     * Height above the ground in the same units. Only type 5 is meant to stay below 0, since
     * update catches other types at 0 unless the cell under them is 1.
     */
    int altitude;
    /**
     * The lane in steps of 65536 (lane n is n << 16). Each lane raises the sprite
     * 12 pixels on screen and also shifts the position used for screen and wall lookups.
     */
    int lane;
    /**
     * startX and startLane are written only by setPosition and read by reset, so a sprite placed
     * by assigning worldX directly resets to its last setPosition.
     */
    int startX;
    int startLane;
    /**
     * 0 stands, 1 or -1 walks at walkSpeed and 2 or -2 runs at runSpeed; update moves worldX only
     * for these values and only while knockback is 0.
     */
    int direction;
    /**
     * The vertical speed: update adds it to altitude every frame and takes gravity
     * off it while airborne.
     */
    int verticalSpeed;
    /**
     * Lane that update moves lane towards each frame, at 1.65 times the frame step, snapping to it
     * instead of overshooting.
     */
    int targetLane;
    /**
     * Copied from the type 1 sprite on every update of that sprite.
     */
    static int lastAltitude;
    /**
     * Absolute direction before the last change made by stepRight or stepLeft, e.g. going from -1
     * to 0 records 1; drawWalker compares it with the new direction to choose speed-up or
     * slow-down frames.
     */
    static int lastSpeed;
    /**
     * Static, so one flag serves all sprites; jump sets it on the boost, and update clears it only
     * when the landing sprite is type 1.
     */
    static boolean doubleJumped;
    /**
     * While set, manageWave never picks attack 3.
     */
    static boolean controlsMirrored;

    /**
     * Selects the branch in configure, tick, render, interact and react. Type 22 is the blast, 23
     * and 24 the rings, and only types below 22 get edge markers and take hits from shots and
     * blasts.
     */
    int type;
    /**
     * Cache of pixel tables by index, filled by loadSheet on first use; slot 0 holds the table
     * made by loadSheetShifted rather than a loaded one.
     */
    static short[][] spriteSheets;
    /**
     * image and altImage point at cached tables in spriteSheets, so all sprites of a type share
     * the same arrays; drawSprite and drawSpriteSmall read altImage, the other draws read image.
     */
    short[] image = null;
    short[] altImage = null;

    /**
     * reset clears alive, stunned, removed, engaged, clipped, dying and active; guarding, airborne
     * and facingRight keep their values. Their meaning varies by type, e.g. active is the on state
     * of a type 100 switch and the fast firing mode of type 4.
     */
    boolean stunned;
    boolean guarding;
    boolean active;
    boolean dying;
    boolean airborne;
    boolean engaged;
    boolean removed;
    boolean clipped;
    boolean alive;
    boolean facingRight;
    boolean solid;
    /**
     * Phase value whose meaning depends on type: attack kind for type 1, wind-up or charge for
     * type 3, pass count for type 2, packed target spot for type 5, gate or wall mode for type
     * 100, and the type a type 95 becomes when hit.
     */
    int state;
    /**
     * Untyped link cast by the reader: a carried or owned Sprite for most types, but a short[]
     * wall area for a type 100 in state 1.
     */
    Object partner;
    /**
     * Shared clock in milliseconds, against which stateTime values are measured.
     */
    static int time;
    /**
     * Start of the current phase; behaviours test time - stateTime, and some code sets it ahead of
     * or behind time to shift those windows, e.g. time - 10000 for a type 9 leap.
     */
    int stateTime;
    int health;
    /**
     * Signed push time: update moves three steps per frame in its sign's direction and moves it 2
     * * delta towards 0, clearing stunned when it passes 0; walking is ignored while it is
     * nonzero.
     */
    int knockback;
    /**
     * Percent that scales the frame step in update; gravity divides it back out, so only
     * horizontal moves and lane easing change with it.
     */
    int speedFactor = 100;
    /**
     * Percent speed while direction is 1 or -1, though type 9 uses it as a wait in ms and -1 as an
     * aiming flag, and type 42 as its thrown speed.
     */
    int walkSpeed;
    int runSpeed;
    /**
     * width and height are world units, so the default 98304 is 24 pixels; width also sets the
     * shadow size and the centre used by cell lookups.
     */
    int width;
    int height;
    /**
     * Filled by the first drawDust call as three source rows then three heights, read at step and
     * step + 3.
     */
    static int[] frameOffsets = null;
    /**
     * Filled by the first drawLimb call: twelve x offsets, twelve y offsets, then three each of
     * source x, source y, width and height, one per frame.
     */
    static byte[] spriteOffsets = null;
    /**
     * Indexed by beacon state minus 1 in drawBeacon, so it covers states 1 to 5.
     */
    static int[] colors = {0, 65280, 255, 16711680, 16776960};
    /**
     * Static and never reset in this class, so the fifth-pick cycle carries on from one wave to
     * the next.
     */
    static int spawnCount = 0;
    static final Random random = new Random();

    /**
     * alive is cleared before configure so that type 1, which configure marks alive, keeps it.
     * Registration happens only once GameCanvas.spriteList exists, and sets spritesDirty with it.
     */
    Sprite(int newType) {
        alive = false;
        configure(newType);
        verticalSpeed = 0;
        direction = 0;
        facingRight = true;
        knockback = 0;
        if (GameCanvas.spriteList != null) {
            GameCanvas.spriteList.addElement(this);
            GameCanvas.spritesDirty = true;
        }
    }

    /**
     * Each call first restores a 24 by 24 pixel solid body and restarts stateTime, then the type's
     * branch overrides what it needs. Fields a branch leaves alone, such as worldX, lane, health
     * and state, keep their values, which is how chaseTarget and attackNearby turn a sprite into a
     * blast in place.
     */
    final void configure(int newType) {
        type = newType;
        width = 98304;
        height = 98304;
        solid = true;
        // Type 4 sets -1 instead, so its first 2000 ms spawn wait counts from time -1.
        stateTime = time;
        // By default the main sheet index equals the type; branches that set -1 draw only from
        // altImage.
        int imageSheet = newType;

        if (newType == 1) {
            altImage = loadSheet(31);
            walkSpeed = 150;
            runSpeed = 250;
            alive = true;
        } else if (newType == 2) {
            altImage = loadSheet(25);
            walkSpeed = 80;
            runSpeed = 350;
        } else if (newType == 3) {
            altImage = loadSheet(31);
            health = 40;
            walkSpeed = 75;
            runSpeed = 200;
            height = 131072;
        } else if (newType == 4) {
            // Results of loadSheet that are not stored only fill the cache for sprites that read
            // spriteSheets later, such as the type 42 shots a type 4 fires.
            loadSheet(42);
            health = 20;
            width = 131072;
            stateTime = -1;
        } else if (newType == 8) {
            loadSheet(43);
            altImage = loadSheet(31);
            height = 131072;
            width = 131072;
            walkSpeed = 125;
            health = 20;
            state = 0;
        } else if (newType == 5) {
            width = 73728;
            height = 172032;
            walkSpeed = 100;
            health = 3;
        } else if (newType == 6) {
            walkSpeed = 100;
        } else if (newType == 9) {
            height = 196608;
            width = 196608;
            // walkSpeed 1000 is the wait in ms before the first leap in chaseAndRun, and health
            // counts hits upward from 0 rather than down.
            facingRight = false;
            walkSpeed = 1000;
            health = 0;
        } else if (newType == 10) {
            loadSheet(11);
            loadSheet(21);
            width = 131072;
            // Starts 48 pixels up; being non-solid, it gets no gravity in update.
            altitude = 196608;
            solid = false;
        } else if (newType == 11) {
            altImage = loadSheet(21);
            width = 196608;
            height = 262144;
            walkSpeed = 200;
        } else if (newType == 42) {
            altImage = loadSheet(25);
            walkSpeed = 50;
            runSpeed = 100;
            width = 65536;
            solid = false;
        } else if (newType == 43) {
            walkSpeed = 200;
            height = 36864;
            width = 36864;
        } else if (newType == 44) {
            walkSpeed = 200;
            solid = false;
            width = 24576;
            height = 24576;
            altitude = 32768;
            solid = false;
        } else if (newType == 45) {
            // No main sheet: this and the two types below draw only from altImage.
            imageSheet = -1;
            altImage = loadSheet(31);
            walkSpeed = 200;
            solid = false;
        } else if (newType == 22) {
            imageSheet = -1;
            altImage = loadSheet(25);
            walkSpeed = 0;
            runSpeed = 0;
            solid = false;
        } else if (newType == 23) {
            imageSheet = -1;
            altImage = loadSheet(31);
            width = 0;
            solid = false;
        } else if (newType == 24) {
            imageSheet = -1;
            // Type 24 gets the masked copy, so its rings draw the same rows as type 23 with the
            // red channel cleared.
            altImage = loadSheetShifted();
            width = 0;
            solid = false;
        } else if (newType == 95) {
            width = 90112;
            height = 98304;
        } else if (newType == 64) {
            width = 69632;
            height = 65536;
        } else if (newType == 65) {
            width = 65536;
            height = 65536;
        } else if (newType == 66) {
            width = 49152;
            height = 53248;
        } else if (newType == 67) {
            width = 65536;
            height = 49152;
        } else if (newType == 100) {
            // With state -1, interact flips active and scores but moves neither a gate nor walls.
            state = -1;
            width = 65536;
        } else if (newType == 99) {
            width = 16384;
            height = 262144;
            solid = false;
        } else if (newType == 12) {
            altitude = 245760;
            solid = false;
            // Only while GameCanvas.sprites is null does a type 12 create its type 13 and 14
            // helpers and preload their sheets, so reconfiguring it later, as reset does, spawns
            // no second set.
            if (GameCanvas.sprites == null) {
                health = 4;
                new Sprite(13);
                new Sprite(14);
                loadSheet(44);
                loadSheet(5);
                loadSheet(6);
                loadSheet(2);
            }
        } else if (newType == 13) {
            width = 212992;
            height = 204800;
            // Both helpers start far to the right; manageWave moves them next to the type 12 each
            // tick while it is not dying.
            worldX = 67108864;
        } else if (newType == 14) {
            height = 57344;
            altitude = 196608;
            solid = false;
            worldX = 67108864;
        }

        if (imageSheet != -1) {
            image = loadSheet(imageSheet);
        }
    }

    /**
     * On a miss the table comes from GameCanvas.loadShortTable and is stored, so later calls with
     * the same index return the same array without loading again.
     */
    static final short[] loadSheet(final int index) {
        if (spriteSheets[index] != null) {
            return spriteSheets[index];
        }
        final short[] sheet = GameCanvas.loadShortTable(index);
        spriteSheets[index] = sheet;
        return sheet;
    }

    /**
     * Built once: 1400 entries of sheet 31 starting at entry 1840, which at the 40-entry rows
     * drawSpriteSmall reads is row 46, the rows type 23 draws from, 35 rows in all. The 0xF0FF
     * mask keeps alpha, green and blue of each 4444 ARGB pixel and zeroes red.
     */
    static final short[] loadSheetShifted() {
        if (spriteSheets[0] != null) {
            return spriteSheets[0];
        }
        final short[] source = loadSheet(31);
        final short[] shifted = new short[1400];
        for (int i = 0; i < 1400; ++i) {
            shifted[i] = (short) (source[i + 1840] & 0xF0FF);
        }
        spriteSheets[0] = shifted;
        return shifted;
    }

    /**
     * targetLane is set too so update does not ease the sprite away from the new lane.
     */
    final void setPosition(final int x, final int offset) {
        this.worldX = x;
        this.startX = x;
        this.lane = offset;
        this.startLane = offset;
        this.targetLane = offset;
    }

    /**
     * Returns the sprite to its start and clears the per-life flags. A type 100 switch that was on
     * is switched back: its gate partner is put 2000 ms back so moveGate reads altitude 0, and
     * its wall area is toggled again, undoing the toggle from interact.
     */
    final void reset() {
        // Position and motion go back to the spawn point before the switch undo below and the
        // configure call at the end.
        worldX = startX;
        lane = startLane;
        targetLane = startLane;
        verticalSpeed = 0;
        direction = 0;
        // Only a switch that is on undoes its effect, so resetting one that is off leaves its gate
        // and walls as they are.
        if (type == 100 && active) {
            if (state == 0) {
                final Sprite sprite = (Sprite) partner;
                sprite.airborne = false;
                sprite.stateTime = time - 2000;
            } else if (state == 1) {
                // area holds column, row, column count and row count of the walls to toggle
                final short[] area = (short[]) partner;
                // Each cell flips between 1 and 0; columnMap holds 4 rows per column, so a cell
                // sits at column * 4 + row.
                for (int i = area[0]; i < area[0] + area[2]; ++i) {
                    for (int j = area[1]; j < area[1] + area[3]; ++j) {
                        GameCanvas.columnMap[i * 4 + j] = ((GameCanvas.columnMap[i * 4 + j] == 1) ? (byte) 0 : (byte) 1);
                    }
                }
            }
        }

        alive = false;
        stunned = false;
        removed = false;
        engaged = false;
        clipped = false;
        dying = false;
        active = false;
        // Type 1 and the effect types from 22 upward keep their configured fields, so the type 1
        // sprite keeps its health across resets; other types get size, speed and health back.
        if (type != 1 && type < 22) {
            configure(type);
        }
    }

    /**
     * Draws for a 128-pixel-wide view scrolled to scrollX. Sprites off either edge return early,
     * drawing an arrow only for alive types below 22; others get a shadow and then their type's
     * frames, with a temporary clip while clipped.
     */
    final void render(final int scrollX) {
        if (removed) {
            return;
        }
        // Left edge in pixels, 12 left of worldX + lane; e.g. worldX 1048576, scrollX 524288 and
        // lane 65536 give (589824 >> 12) - 12 = 132, past the right edge.
        final int screenX = (this.worldX - scrollX + this.lane >> 12) - 12;
        // Lane n lifts the sprite 12 * n pixels and every 4096 of altitude one pixel; e.g.
        // lane 131072 and altitude 65536 give 98 - 24 - 16 = 58.
        int offset = 98 - (this.lane * 12 >> 16) - (altitude >> 12);
        // The right-edge arrow sits at x 104 and alternates between two source blocks every 250
        // ms, its lower half drawn flipped vertically under the upper half.
        if (screenX >= 128) {
            // off-screen marker on the right edge
            if (type < 22 && alive) {
                final short[] sheet = spriteSheets[25];
                Sprite.directGraphics.drawPixels(sheet, true, 24 * (time / 250 % 2), 96, 104, offset, 24, 11, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                Sprite.directGraphics.drawPixels(sheet, true, 24 * (time / 250 % 2), 96, 104, offset + 11, 24, 10, DirectGraphics.FLIP_VERTICAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            return;
        }
        // Unary minus binds before the shift, so this is (-width) >> 12: a 24-pixel sprite is
        // treated as off the left edge only once screenX < -24.
        if (screenX < -width >> 12) {
            // off-screen marker on the left edge
            if (type < 22 && alive) {
                final short[] sheet = spriteSheets[25];
                Sprite.directGraphics.drawPixels(sheet, true, 24 * (time / 250 % 2), 96, 0, offset, 24, 11, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
                Sprite.directGraphics.drawPixels(sheet, true, 24 * (time / 250 % 2), 96, 0, offset + 11, 24, 10, 24576, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            return;
        }
        // Blasts get no shadow; type 5 gets one even below ground, always at full width.
        if (type != 22 && (altitude >= 0 || type == 5)) {
            // shadow on the ground, smaller the higher the sprite is
            final int groundY = offset + (altitude >> 12);
            final int shadowWidth = width >> 12;
            // Shrink in pixels is 2 * widthPixels * altitude >> 20; a 24-pixel sprite at altitude
            // 65536 shrinks by 3, drawing a 21 by 7 ellipse.
            int shrink = 2 * (shadowWidth * altitude) >> 20;
            if (type == 5) {
                shrink = 0;
            }
            // For a 24-pixel sprite the shrink reaches the full width at altitude 524288 (128
            // pixels), and from there on no shadow is drawn.
            if (shrink < shadowWidth) {
                Sprite.graphics.setColor(-14013910);
                Sprite.graphics.fillArc(screenX + shrink / 2, groundY + 24 - (shadowWidth - shrink) / 6, shadowWidth - shrink, (shadowWidth - shrink) / 3, 0, 360);
            }
            offset = groundY - (altitude >> 12);
        }
        // The clip bottom is 6 pixels under the ground line whatever the altitude, because offset
        // already subtracts it; a clipped sprite dropping below the ground disappears under that
        // line unless the cell there is 1.
        if (clipped && GameCanvas.columnMap[(this.worldX + width / 2 >> 16) / 3 * 4 + 3 + 1 - (this.lane >> 16)] != 1) {
            Sprite.graphics.setClip(0, 0, 128, offset + 24 + 6 + (altitude >> 12));
        }
        if (type == 1) {
            drawWalker(screenX, offset);
        } else if (type == 2) {
            drawCarrier(screenX, offset);
        } else if (type == 3) {
            drawGuard(screenX, offset);
        } else if (type == 4) {
            drawFlyer(screenX, offset);
        } else if (type == 8) {
            drawThrower(screenX, offset);
        } else if (type == 5) {
            drawBurrower(screenX, offset);
        } else if (type == 6) {
            // Two frames alternate every 400 ms; airborne shows frame 2 and stunned frame 3, with
            // stunned winning.
            int frame = time / 400 % 2;
            if (airborne) {
                frame = 2;
            }
            if (stunned) {
                frame = 3;
            }
            Sprite.directGraphics.drawPixels(image, true, frame * 24, 96, screenX, offset, 24, 24, (facingRight ? DirectGraphics.FLIP_HORIZONTAL : 0), DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else if (type == 9) {
            drawBig(screenX, offset);
        } else if (type == 10) {
            drawPuff(screenX, offset);
        } else if (type == 11) {
            drawTower(screenX, offset);
        } else if (type == 12) {
            drawHeart(screenX, offset);
        } else if (type == 14) {
            drawBeacon(screenX, offset);
        } else if (type == 13) {
            drawPulse(screenX, offset);
        } else if (type == 44) {
            drawBlink(screenX, offset);
        } else if (type == 42) {
            // A 17 by 6 body strip from the top of the sheet, with the head drawn after it on the
            // facing side.
            Sprite.directGraphics.drawPixels(image, true, 0, 17, screenX, offset + 6, 17, 6, facingRight ? DirectGraphics.FLIP_HORIZONTAL : 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            drawHead(screenX + 17, screenX, offset + 12, time / 50 % 3);
        } else if (type == 45) {
            drawLimb(screenX, offset, time / 50 % 3);
        } else if (type == 22) {
            drawBlast(screenX, offset);
        } else if (type == 23 || type == 24) {
            drawRing(screenX, offset);
        } else if (type == 67) {
            // Two 15 by 12 frames alternate every 500 ms from a sheet 30 entries wide.
            Sprite.directGraphics.drawPixels(image, true, 15 * (time / 500 % 2), 30, screenX, offset + 6, 15, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else if (type == 100) {
            // A 16 by 24 block: the left half of the sheet is off and the right half is on.
            Sprite.directGraphics.drawPixels(image, true, active ? 16 : 0, 32, screenX, offset, 16, 24, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else if (type == 99) {
            Sprite.directGraphics.drawPixels(image, true, 0, 24, screenX - 12, offset - 73 + 24, 24, 79, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else {
            // Other types draw the top-left block of their sheet at their own size, bottom-aligned
            // to the 24-pixel base; type 64, 17 by 16 pixels, draws at offset + 8.
            Sprite.directGraphics.drawPixels(image, true, 0, width >> 12, screenX, offset + 24 - (height >> 12), width >> 12, height >> 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        if (clipped) {
            Sprite.graphics.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Frames are 24 by 24 blocks stacked in a sheet 24 entries wide, so frame n starts at entry n
     * * 576; sprites facing left are mirrored.
     */
    final void drawFrame(final int x, final int y, final int frame) {
        Sprite.directGraphics.drawPixels(image, true, frame * 576, 24, x, y, 24, 24, facingRight ? 0 : DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Blits a w by h piece of altImage, a table 96 entries per row, from srcX, srcY.
     */
    final void drawSprite(final int x, final int y, final int srcX, final int srcY, final int w, final int h, final int manipulation) {
        Sprite.directGraphics.drawPixels(altImage, true, srcX + srcY * 96, 96, x, y, w, h, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Same as drawSprite for altImage tables 40 entries per row.
     */
    final void drawSpriteSmall(final int x, final int y, final int srcX, final int srcY, final int w, final int h, final int manipulation) {
        Sprite.directGraphics.drawPixels(altImage, true, srcX + srcY * 40, 40, x, y, w, h, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Steps 0, 1 and 2 draw rows 0, 21 and 37 of altImage with heights 21, 16 and 9; any step of 3
     * or more draws nothing, which ends the effect. Facing left, the piece is mirrored and moved
     * so its right edge sits at x + 23.
     */
    final void drawDust(final int x, final int y, final int step) {
        if (step >= 3) {
            return;
        }
        if (Sprite.frameOffsets == null) {
            Sprite.frameOffsets = new int[]{0, 21, 37, 21, 16, 9};
        }
        if (this.facingRight) {
            drawSpriteSmall(x, y - 1, 0, Sprite.frameOffsets[step], 40, Sprite.frameOffsets[step + 3], 0);
        } else {
            drawSpriteSmall(x + 23 - 40, y - 1, 0, Sprite.frameOffsets[step], 40, Sprite.frameOffsets[step + 3], DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Moves the sprite one frame of delta ms. The base step is 2 * delta / 1000 units scaled by
     * speedFactor, e.g. delta 50 at 100 gives 6553; lanes ease at 165% of it, knockback pushes at
     * three steps, and walking and running scale it by walkSpeed or runSpeed.
     */
    final void update(int delta) {
        // Stuns of other types wear off 250 ms after stateTime while health is above 0; type 3
        // clears its own stun in approachTarget after 500 ms.
        if (type != 3 && stunned && health > 0 && time - stateTime > 250) {
            stunned = false;
        }
        // Shift binds after multiplication, so this is ((2 * delta) << 16) / 1000, then scaled by
        // speedFactor.
        final int step = (2 * delta << 16) / 1000 * speedFactor / 100;
        if (targetLane < lane) {
            lane -= step * 165 / 100;
            if (targetLane > lane) {
                lane = targetLane;
            }
        } else if (targetLane > lane) {
            lane += step * 165 / 100;
            if (targetLane < lane) {
                lane = targetLane;
            }
        }
        if (type == 1) {
            // Attack windows for the type 1 sprite: 300 ms in state 0, 550 ms in state 1 and 425
            // ms in state 2; state 3 has no timeout here.
            if (engaged && ((state == 0 && time - stateTime >= 300) || (state == 1 && time - stateTime >= 550) || (state == 2 && time - stateTime >= 425))) {
                engaged = false;
            }
            Sprite.lastAltitude = altitude;
        }

        // Knockback moves the sprite instead of walking, so direction has no effect until
        // knockback returns to 0.
        if (knockback < 0) {
            worldX -= step * 3;
            knockback += 2 * delta;
            if (knockback > 0) {
                knockback = 0;
                stunned = false;
            }
        } else if (knockback > 0) {
            worldX += step * 3;
            knockback -= 2 * delta;
            if (knockback < 0) {
                knockback = 0;
                stunned = false;
            }
        } else if (direction == 1 || direction == -1) {
            // Walking at direction 1 and walkSpeed 150 with step 6553 moves 6553 * 24 / 16 * 150 /
            // 100 = 14743, about 3.6 pixels.
            worldX += step * this.direction * 24 / 16 * this.walkSpeed / 100;
        } else if (direction == 2 || direction == -2) {
            // Direction 2 doubles the term and the divisor 200 halves it back, so running moves at
            // runSpeed percent of the same base as walking.
            worldX += step * this.direction * 24 / 16 * this.runSpeed / 200;
        }
        // Types 1 and 9 stay inside the level: 12 pixels from the left and levelWidth * 16 - 12
        // pixels on the right, measured on worldX + lane.
        if (type == 1 || type == 9) {
            if ((worldX + lane >> 12) - 12 < 0) {
                // The clamp keeps worldX + lane at 12 pixels; e.g. lane 131072 gives worldX (12 -
                // 32) << 12 = -81920.
                worldX = 12 - (lane >> 12) << 12;
                direction = 0;
            }
            if ((worldX + lane) >> 12 > GameCanvas.levelWidth * 16 - 12) {
                worldX = GameCanvas.levelWidth * 16 - 12 - (lane >> 12) << 12;
                direction = 0;
            }
        }
        // tile stays 0 left of the level or past the end of columnMap; the cell is the column of
        // 3 units of 65536 times 4, plus row 3 - lane.
        byte tile = 0;
        // The bounds check stops a lookup past the last column from leaving the array; at or left
        // of 0, tile also stays 0.
        if (worldX > 0 && ((worldX + width / 2) / 3 >> 16) * 4 + 3 - (lane >> 16) < GameCanvas.columnMap.length) {
            tile = GameCanvas.columnMap[(worldX + width / 2 >> 16) / 3 * 4 + 3 - (lane >> 16)];
        }
        if (airborne && type == 1 && tile == 1) {
            GameCanvas.jumpedOverHole = true;
        }
        // About three times verticalSpeed per second: with delta 50, 3 * 12800 / 1000 = 38, and
        // verticalSpeed 131072 gives 38 * 512 = 19456.
        altitude += 3 * (delta << 8) / 1000 * (verticalSpeed >> 8);
        // Gravity, 225 percent of the base step, acts only above ground on solid sprites, or
        // always while clipped. A non-solid sprite above ground keeps a constant vertical speed,
        // which is how a rising tower climbs.
        if ((altitude > 0 && solid) || clipped) {
            verticalSpeed -= step * 225 / speedFactor;
        } else if (type != 5 && !clipped && altitude < 0) {
            if (tile != 1) {
                verticalSpeed = 0;
                altitude = 0;
                if (direction != 0) {
                    facingRight = (direction > 0);
                }
                // jumpedOverHole marks a type 1 jump over a cell of 1; landing from it scores 75
                // after a double jump, 50 otherwise. The flags below are cleared even when no
                // landing happened.
                if (GameCanvas.jumpedOverHole) {
                    if (Sprite.doubleJumped) {
                        GameCanvas.addScore(75);
                    } else if (airborne) {
                        GameCanvas.addScore(50);
                    }
                }
            }
            GameCanvas.jumpedOverHole = false;
            airborne = false;
            if (type == 1) {
                Sprite.doubleJumped = false;
            }
        }
    }

    /**
     * Runs the type's behaviour and then update, except that a removed sprite does nothing. Blasts
     * last 875 ms and rings 500 ms before leaving spriteList, but a blast in state 2, made from a
     * type 2 by chaseTarget, is never removed here.
     */
    final void tick(final int delta) {
        if (removed) {
            return;
        }
        if (type == 2) {
            chaseTarget(delta, GameCanvas.player);
        } else if (type == 3) {
            approachTarget(GameCanvas.player);
        } else if (type == 9) {
            chaseAndRun();
        } else if (type == 4) {
            spawnChild();
        } else if (type == 8) {
            patrol();
        } else if (type == 5) {
            ambush();
        } else if (type == 6) {
            followAndCling();
        } else if (type == 42) {
            attackNearby();
        } else if (type == 43) {
            landAndBlast();
        } else if (type == 10) {
            controlTarget();
        } else if (type == 12) {
            manageWave();
        } else if (type == 22) {
            // drawBlast stops drawing a state 2 blast after the same 875 ms, so that blast stays
            // in the list unseen.
            if (state == 2 || 875 >= time - stateTime) {
                update(delta);
                return;
            }
            GameCanvas.spriteList.removeElement(this);
            GameCanvas.spritesDirty = true;
            return;
        } else if (type == 23 || type == 24) {
            if (500 >= time - stateTime) {
                update(delta);
                return;
            }
            GameCanvas.spriteList.removeElement(this);
            GameCanvas.spritesDirty = true;
            return;
        } else if (type == 99) {
            moveGate();
        }
        update(delta);
    }

    /**
     * Applies a hit from sprite, whose state 2 attack counts as triple power. Types that take the
     * hit, and type 4 always, end with a ring effect at the edge facing the attacker, 16 pixels
     * above the attacker's altitude; other cases return before it.
     */
    final void interact(final Sprite sprite) {
        int power = 100;
        if (sprite.state == 2) {
            power = 300;
        }
        if (type == 2) {
            // A state 2 attack stuns the carrier and scores 250 if it was charging or 150 if not;
            // any other attack destroys it but costs the attacker 10 health and a push away.
            if (sprite.state == 2) {
                stunned = true;
                GameCanvas.addScore(engaged ? 250 : 150);
            } else {
                dying = true;
                stateTime = time;
                sprite.takeDamage(10);
                sprite.knockback = ((worldX > sprite.worldX) ? -500 : 500);
            }
            alive = false;
        } else if (type == 3 || type == 8) {
            stunned = true;
            engaged = false;
            // A normal hit takes 10 health and sets a push of 500; a power 300 hit takes 30 and
            // pushes 1500, and type 8 gets three times that push.
            health -= 10 * power / 100;
            stateTime = time;
            knockback = 5 * power;
            if (worldX < sprite.worldX) {
                knockback = -knockback;
            }
            direction = 0;
            targetLane = lane;
            if (health <= 0) {
                dying = true;
                alive = false;
                GameCanvas.addScore((type == 3) ? 100 : 200);
            }
            if (type != 3) {
                knockback *= 3;
            }
        } else if (type == 5 && sprite.state <= 1) {
            // A hit within 300 ms of the attacker's stateTime makes it active; a later state 1 hit
            // on one that is already active kills it for 500 points.
            if (time - sprite.stateTime < 300) {
                active = true;
                stateTime = time;
            } else if (active && sprite.state == 1) {
                dying = true;
                alive = false;
                stateTime = time;
                GameCanvas.addScore(500);
            }
        } else if (type == 9 && state == 1) {
            // Only state 1, the landed phase, can be hit. Each hit adds 1 to health, and every
            // second hit moves it to state 2, the high aimed leap in chaseAndRun.
            stunned = true;
            stateTime = time;
            ++health;
            if (health % 2 == 0) {
                engaged = false;
                state = 2;
            }
        } else if (type == 95) {
            // Becomes the type held in state and keeps its centre: 90112 to 98304 wide moves
            // worldX by (90112 - 98304) / 2 = -4096, one pixel left.
            final int width = this.width;
            configure(state);
            worldX += (width - this.width) / 2;
        } else if (type == 42) {
            // A moving shot ignores hits from the side it is moving away from. Attacks below state
            // 2 bounce it back, doubling its speed if nothing owns it; a state 2 attack lets an
            // empty-handed attacker take it as partner, out of the list, until activate throws it.
            if ((sprite.worldX > worldX) != (direction > 0) && direction != 0) {
                return;
            }
            if (sprite.state < 2) {
                direction = -direction;
                facingRight = !facingRight;
                if (partner == null) {
                    walkSpeed *= 2;
                    runSpeed *= 2;
                }
            } else {
                if (sprite.partner != null) {
                    return;
                }
                sprite.partner = this;
                GameCanvas.spriteList.removeElement(this);
                GameCanvas.spritesDirty = true;
            }
            GameCanvas.addScore(15);
        } else if (type == 11 && sprite.state == 2 && active) {
            // A state 2 hit on an active tower sends it up and along the attacker's facing;
            // non-solid, it gets no gravity and keeps rising.
            direction = (sprite.facingRight ? 1 : -1);
            verticalSpeed = 131072;
            stunned = true;
            solid = false;
        } else if (type == 100 && time - stateTime > 400) {
            // The 400 ms guard stops one touch from toggling the switch on several frames in a
            // row.
            stateTime = time;
            active = !active;
            GameCanvas.addScore(50);
            if (state == 0) {
                final Sprite target = (Sprite) partner;
                target.airborne = !target.airborne;
                // stateTime is shifted by the target's altitude so moveGate carries on from the
                // same height: altitude 65536 gives time - 1000 while rising, time - 1000 while
                // falling.
                if (target.airborne) {
                    target.stateTime = -(target.altitude * 1000 >> 16) + time;
                } else {
                    target.stateTime = (target.altitude * 1000 >> 16) + time - 2000;
                }
            } else if (state == 1) {
                final short[] area = (short[]) partner;
                for (int i = area[0]; i < area[0] + area[2]; ++i) {
                    for (int j = area[1]; j < area[1] + area[3]; ++j) {
                        GameCanvas.columnMap[i * 4 + j] = ((GameCanvas.columnMap[i * 4 + j] == 1) ? (byte) 0 : (byte) 1);
                    }
                }
            }
        } else if (type != 4) {
            return;
        }
        // Type 4 leaves the masked ring, every other type the plain one.
        Sprite ring;
        if (type == 4) {
            ring = new Sprite(24);
        } else {
            ring = new Sprite(23);
        }
        ring.setPosition(worldX, lane);
        if (sprite.worldX > worldX) {
            // The ring starts at the left edge and moves to the right edge when the attacker is to
            // the right.
            ring.worldX = worldX + width;
        }
        ring.altitude = sprite.altitude + 65536;
        ring.stateTime = time;
    }

    /**
     * A second hit path with fixed effects and no attacker: type 3 loses 20 health and scores 25,
     * plus 100 when it dies; type 8 freezes through active for patrol's 1000 ms wait; type 4
     * switches between aimed and cycling fire.
     */
    final void react() {
        if (type == 3) {
            stunned = true;
            stateTime = time;
            engaged = false;
            health -= 20;
            GameCanvas.addScore(25);
            if (health <= 0) {
                direction = 0;
                dying = true;
                alive = false;
                GameCanvas.addScore(100);
            }
        } else if (type == 8) {
            active = true;
            stateTime = time;
            direction = 0;
            engaged = false;
            GameCanvas.addScore(50);
        } else if (type == 4) {
            active = !active;
            GameCanvas.addScore(20);
        }
    }

    /**
     * Picks a 24 by 24 frame for the type 1 sprite from time since stateTime. Dying or stunned
     * alternate frames 13 and 14 every 125 ms, guarding shows 27, attacks play timed sequences
     * with dust, and movement frames compare direction with lastSpeed.
     */
    final void drawWalker(final int x, final int y) {
        int frame = -1;
        final int elapsed = time - stateTime;
        if (!dying && !stunned) {
            if (guarding) {
                frame = 27;
            } else if (engaged) {
                // Attack state 3 loops frames 22 and 23 every 50 ms with the four spinning limb
                // pieces.
                if (state == 3) {
                    drawFrame(x, y, 22 + time / 50 % 2);
                    drawLimb(x, y, time / 50 % 3);
                } else if (state == 2) {
                    if (elapsed < 50) {
                        frame = 24;
                    } else {
                        drawFrame(x, y, 25 + elapsed / 50 % 2);
                        drawDust(x, y, (elapsed - 50) / 50);
                    }
                } else if (elapsed < 100) {
                    // Attack states 0 and 1 show frames 15 and 16 for 100 ms, dust with frames 17
                    // and 18 until 300 ms, frame 19 until 350 ms, then frames 20 and 21 drawn 5
                    // pixels lower with a vertically flipped dust piece for three steps.
                    frame = 15 + elapsed / 50;
                } else if (elapsed < 300) {
                    drawDust(x, y, (elapsed - 100) / 50);
                    frame = 17 + elapsed / 50 % 2;
                } else if (elapsed < 350) {
                    frame = 19;
                } else {
                    final int step = (elapsed - 350) / 50;
                    // frameOffsets is read without the null check drawDust makes.
                    drawFrame(x, y + 5, 20 + step % 2);
                    if (step >= 3) {
                        return;
                    }
                    if (this.facingRight) {
                        drawSpriteSmall(x + 5, y + 29 - Sprite.frameOffsets[step + 3], 0, Sprite.frameOffsets[step], 40, Sprite.frameOffsets[step + 3], DirectGraphics.FLIP_VERTICAL);
                    } else {
                        drawSpriteSmall(x + 23 - 5 - 40, y + 29 - Sprite.frameOffsets[step + 3], 0, Sprite.frameOffsets[step], 40, Sprite.frameOffsets[step + 3], 24576);
                    }
                }
            } else if (doubleJumped && verticalSpeed > 0) {
                // Rising after the boost alternates frames 5 and 6 every 250 ms.
                frame = 5 + time / 250 % 2;
            } else if (airborne) {
                // Airborne: frame 3 for 50 ms after stateTime, frames 10 and 11 until 200 ms, then
                // the direction-based cycle while above 16384 (4 pixels), or frame 4 nearer the
                // ground.
                if (elapsed < 50) {
                    frame = 3;
                } else if (elapsed < 200) {
                    frame = elapsed / 100 + 10;
                } else if (altitude > 16384) {
                    frame = Math.abs(direction * time / 250 % 2) + 1;
                } else {
                    frame = 4;
                }
            } else if (direction == 0 && lane == targetLane) {
                // Stopping from a move shows frames 10 and 11 for 200 ms; otherwise frame 12 shows
                // for 125 ms before the idle frame 0.
                if (Sprite.lastSpeed != 0 && elapsed < 200) {
                    frame = elapsed / 100 + 10;
                } else if (elapsed < 125) {
                    frame = 12;
                } else {
                    frame = 0;
                }
            } else if (Math.abs(direction) > Sprite.lastSpeed && elapsed < 225) {
                // Speeding up plays frames 7, 8 and 9 over 225 ms; slowing down plays 10 and 11
                // over 200 ms.
                frame = elapsed / 75 + 7;
            } else if (Math.abs(direction) < Sprite.lastSpeed && elapsed < 200) {
                frame = elapsed / 100 + 10;
            } else {
                frame = Math.abs(direction * time / 250 % 2) + 1;
            }
        } else {
            frame = 13 + elapsed / 125 % 2;
        }
        if (frame != -1) {
            drawFrame(x, y, frame);
        }
    }

    /**
     * Draws four copies of one altImage piece turned 0, 90, 180 and 270 degrees, placed by the
     * per-frame offsets in spriteOffsets; frame must be 0, 1 or 2.
     */
    final void drawLimb(final int x, final int y, final int frame) {
        if (Sprite.spriteOffsets == null) {
            Sprite.spriteOffsets = new byte[]{-2, -11, -1, 23, -7, -8, 13, 16, 6, -9, -2, 22, -12, -4, 19, -3, -9, 9, 12, -7, -9, -4, 18, 3, 0, 24, 0, 81, 81, 92, 24, 16, 19, 11, 15, 9};
        }
        if (this.facingRight) {
            for (int i = 0; i < 4; ++i) {
                drawSpriteSmall(x + Sprite.spriteOffsets[frame * 4 + i], y + Sprite.spriteOffsets[12 + frame * 4 + i], Sprite.spriteOffsets[frame + 24], Sprite.spriteOffsets[frame + 27], Sprite.spriteOffsets[frame + 30], Sprite.spriteOffsets[frame + 33], 90 * i);
            }
        } else {
            for (int j = 0; j < 4; ++j) {
                drawSpriteSmall(x + 24 - Sprite.spriteOffsets[frame * 4 + j] - Sprite.spriteOffsets[frame + 30], y + Sprite.spriteOffsets[12 + frame * 4 + j], Sprite.spriteOffsets[frame + 24], Sprite.spriteOffsets[frame + 27], Sprite.spriteOffsets[frame + 30], Sprite.spriteOffsets[frame + 33], DirectGraphics.FLIP_HORIZONTAL | 90 * j);
                ++j;
                // A piece turned 90 or 270 degrees is as wide as the source is tall, so the
                // mirrored x for odd indices subtracts the piece height instead of its width.
                drawSpriteSmall(x + 24 - Sprite.spriteOffsets[frame * 4 + j] - Sprite.spriteOffsets[frame + 33], y + Sprite.spriteOffsets[12 + frame * 4 + j], Sprite.spriteOffsets[frame + 24], Sprite.spriteOffsets[frame + 27], Sprite.spriteOffsets[frame + 30], Sprite.spriteOffsets[frame + 33], DirectGraphics.FLIP_HORIZONTAL | 90 * j);
            }
        }
    }

    /**
     * Raises direction by one, up to running at 2, and restarts stateTime for drawWalker. From a
     * standstill facing left the first press only turns round; during an attack it does nothing.
     */
    final void stepRight() {
        if (engaged) {
            return;
        }
        if (direction == 0 && !facingRight) {
            Sprite.lastSpeed = 0;
            facingRight = true;
            stateTime = time;
            return;
        }
        if (direction < 2) {
            Sprite.lastSpeed = Math.abs(direction);
            ++direction;
            stateTime = time;
        }
    }

    /**
     * Mirror of stepRight, except that under autoScroll it can only drop a run to a walk and never
     * turns or slows below walking.
     */
    final void stepLeft() {
        if (engaged) {
            return;
        }
        if (GameCanvas.autoScroll) {
            if (this.direction == 2) {
                --this.direction;
            }
            return;
        }
        if (direction == 0 && facingRight) {
            Sprite.lastSpeed = 0;
            facingRight = false;
            stateTime = time;
            return;
        }
        if (direction > -2) {
            Sprite.lastSpeed = Math.abs(direction);
            --direction;
            stateTime = time;
        }
    }

    /**
     * First press starts a jump; a second press while rising adds one boost, once per jump, since
     * update clears doubleJumped on landing.
     */
    final void jump() {
        // No jump during an attack or while clipped.
        if (engaged || clipped) {
            return;
        }
        stateTime = time;
        if (!airborne) {
            verticalSpeed = 134348;
            airborne = true;
        } else if (verticalSpeed > 0 && !Sprite.doubleJumped) {
            verticalSpeed += 72089;
            Sprite.doubleJumped = true;
        }
    }

    /**
     * Starts an attack: a second state 0 during a state 0 attack chains into state 1 without
     * restarting the timer, and a new attack starts only when idle or from state 3. State 3 stops
     * walking and returns; any other call throws a carried partner.
     */
    final void activate(final int state) {
        if (engaged && this.state == 0 && state == 0) {
            this.state = 1;
        } else if (!engaged || this.state == 3) {
            engaged = true;
            stateTime = time;
            this.state = state;
        }
        if (this.state == 3) {
            // Sound 2 is started only when it is not already playing, so repeated calls do not
            // restart it; slot 3 is then pointed at it.
            if (GameCanvas.sounds[2].getState() != Sound.SOUND_PLAYING) {
                GameCanvas.sounds[2].play(100);
            }
            GameCanvas.sounds[3] = GameCanvas.sounds[2];
            direction = 0;
            return;
        }
        if (this.partner != null) {
            // throw the carried sprite
            final Sprite sprite = (Sprite) this.partner;
            if (facingRight) {
                sprite.direction = 1;
                sprite.worldX = worldX + width;
            } else {
                sprite.direction = -1;
                sprite.worldX = worldX - sprite.width;
            }
            sprite.facingRight = facingRight;
            sprite.altitude = altitude;
            sprite.lane = (sprite.targetLane = lane);
            // The thrown sprite's speed is its own walkSpeed doubled plus the thrower's walk or
            // run speed; a type 42 at 50 thrown while running at 250 leaves at 350.
            sprite.walkSpeed *= 2;
            if (Math.abs(direction) == 1) {
                sprite.walkSpeed += walkSpeed;
            } else if (Math.abs(direction) == 2) {
                sprite.walkSpeed += runSpeed;
            }
            GameCanvas.spriteList.addElement(sprite);
            GameCanvas.spritesDirty = true;
            partner = null;
        }
        GameCanvas.sounds[4] = GameCanvas.sounds[1];
    }

    /**
     * Stunned with a fresh stateTime gives the 250 ms stun window that update checks; health at or
     * below 0 sets dying but leaves alive as it was.
     */
    final void takeDamage(final int damage) {
        this.health -= damage;
        stunned = true;
        direction = 0;
        if (this.health <= 0) {
            dying = true;
        }
        stateTime = time;
    }

    /**
     * Body frames alternate every 300 ms, moved on by 2 when stunned or 3 when engaged, with a
     * head from drawHead and one of two arm pieces chosen every 100 ms from the tables below.
     */
    final void drawCarrier(final int x, final int y) {
        int frame = time / 300 % 2;
        if (stunned) {
            frame += 2;
        } else if (engaged) {
            frame += 3;
        }
        Sprite.directGraphics.drawPixels(image, true, frame * 24, 144, x, y, 24, 24, (facingRight ? DirectGraphics.FLIP_HORIZONTAL : 0), DirectGraphics.TYPE_USHORT_4444_ARGB);
        drawHead(x + 13, x + 11, y + 24, time / 100 % 3);
        final int armFrame = time / 100 % 2;
        final int[] armSrcX = {84, 39};
        final int[] armSrcY = {60, 55};
        final int[] armWidth = {8, 17};
        final int[] armHeight = {10, 19};
        final int[] armOffsetX = {87, 48};
        final int[] armOffsetY = {67, 69};
        // Facing left places the arm straight from the tables; facing right mirrors that x about
        // the 24-pixel cell and flips the piece.
        if (!facingRight) {
            drawSprite(x + 18 - armOffsetX[armFrame] + armSrcX[armFrame], y - armOffsetY[armFrame] + armSrcY[armFrame], armSrcX[armFrame], armSrcY[armFrame], armWidth[armFrame], armHeight[armFrame], 0);
        } else {
            drawSprite(x + 23 - 18 + armOffsetX[armFrame] - armSrcX[armFrame] - armWidth[armFrame], y - armOffsetY[armFrame] + armSrcY[armFrame], armSrcX[armFrame], armSrcY[armFrame], armWidth[armFrame], armHeight[armFrame], DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Type 2 behaviour towards sprite. It waits until within 192 pixels, then passes from 160
     * pixels away, turning back each time it is 176 pixels past; on the second turn it charges at
     * double speed in the target's lane. Distances use worldX + lane on both sides.
     */
    final void chaseTarget(final int delta, final Sprite sprite) {
        // A stunned carrier flies up and forward at three times runSpeed. When sprites[0] is type
        // 13, touching sprites[2] while that is not stunned takes 1 health from it, lifts it 16
        // pixels and ends the carrier.
        if (stunned) {
            final int distance = (delta << 16) / 1000 * 24 / 16 * runSpeed * 3 / 100;
            worldX += distance;
            altitude += distance;
            if (GameCanvas.sprites[0].type == 13 && GameCanvas.overlaps(this, GameCanvas.sprites[2]) && !GameCanvas.sprites[2].stunned) {
                final Sprite boss = GameCanvas.sprites[2];
                boss.stunned = true;
                boss.stateTime = time;
                --boss.health;
                stunned = false;
                dying = true;
                stateTime = time + 250;
                alive = false;
                verticalSpeed = 0;
                boss.altitude += 65536;
                // The last health point advances the checkpoint, scores 2500 and sets the pulse's
                // stateTime 2000 ms ahead, the window manageWave's dying branch waits out.
                if (boss.health <= 0) {
                    boss.dying = true;
                    ++GameCanvas.checkpointIndex;
                    GameCanvas.addScore(2500);
                    GameCanvas.sprites[0].stateTime = time + 2000;
                    boss.state = 0;
                }
            }
            // Removed once 192 pixels ahead of the target.
            if (worldX > sprite.worldX + 786432) {
                removed = true;
            }
            return;
        }
        // Turns into a blast with state 2, the old type, which keeps tick from removing it.
        if (dying) {
            state = type;
            configure(22);
            return;
        }
        if (engaged) {
            // A charging carrier that reaches the left screen edge ends.
            if ((worldX - GameCanvas.cameraX + lane >> 12) - 12 <= 0) {
                dying = true;
                stateTime = time;
                return;
            }
        } else if (direction != 0) {
            if (Math.abs(sprite.worldX + sprite.lane - worldX - lane) >= 720896) {
                ++state;
                facingRight = !facingRight;
                direction = -direction;
                // In the boss fight each pass uses the pulse's lane; otherwise a random lane 0 to
                // 3.
                if (GameCanvas.sprites[0].type == 13) {
                    targetLane = (lane = GameCanvas.sprites[0].lane);
                } else {
                    targetLane = (lane = randomBelow(4) << 16);
                }
                // Placed 160 pixels on the far side of the target, measured on worldX + lane like
                // the distance test, so it walks back across.
                worldX = sprite.worldX + sprite.lane - direction * 655360 - lane;
                if (state == 2) {
                    engaged = true;
                    direction *= 2;
                    lane = (targetLane = sprite.lane);
                }
            }
        } else if (Math.abs(sprite.worldX + sprite.lane - worldX - lane) < 786432) {
            alive = true;
            if (GameCanvas.sprites[0].type == 13) {
                targetLane = (lane = GameCanvas.sprites[0].lane);
            } else {
                targetLane = (lane = randomBelow(4) << 16);
            }
            worldX = sprite.worldX + sprite.lane + 655360 - lane;
            direction = -1;
            facingRight = false;
            state = 0;
        }
    }

    /**
     * Dying shows a rotated frame for 1000 ms, then blinks it every 250 ms until 3000 ms. Other
     * frames are 24 by 32, drawn 8 pixels higher: stunned 6, wind-up 2, charge 3 to 5 by time, and
     * walking cycles 0 to 2.
     */
    final void drawGuard(int x, int y) {
        if (dying) {
            if (time - stateTime < 1000 || time - stateTime < 3000 && (time - stateTime) % 250 < 125) {
                Sprite.directGraphics.drawPixels(image, true, 144, 168, x, y, 24, 32, 90, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            return;
        }
        y -= 8;
        int frame = 0;
        if (stunned) {
            frame = 6;
        } else if (engaged) {
            if (state == 0) {
                frame = 2;
            } else if (time - stateTime < 250) {
                frame = 3;
            } else if (time - stateTime < 400) {
                frame = 4;
            } else {
                frame = 5;
            }
        } else if (direction != 0 || lane != targetLane) {
            // The walk cycle repeats every 180 ms: frame 0 for 50 ms, frame 1 for 80 ms and frame
            // 2 for 50 ms.
            if (time % 180 < 50) {
                frame = 0;
            } else if (time % 180 < 130) {
                frame = 1;
            } else {
                frame = 2;
            }
        }
        if (!facingRight) {
            Sprite.directGraphics.drawPixels(image, true, frame * 24, 168, x, y, 24, 32, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else {
            Sprite.directGraphics.drawPixels(image, true, frame * 24, 168, x, y, 24, 32, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        // Dust trails from 400 ms into the charge, one step every 100 ms.
        if (engaged && state == 1 && time - stateTime >= 400) {
            drawDust(x, y, (time - stateTime - 400) / 100);
        }
    }

    /**
     * Type 3 stays idle until alive is set. It keeps 48 to 64 pixels from sprite, engages when in
     * the same lane at that range, winds up for 1000 ms and charges at run speed for 650 ms. It is
     * removed 3000 ms after dying.
     */
    final void approachTarget(final Sprite sprite) {
        if (dying) {
            if (time - stateTime > 3000) {
                removed = true;
            }
            return;
        }
        if (!alive) {
            return;
        }
        if (stunned) {
            if (time - stateTime <= 500) {
                return;
            }
            stunned = false;
        }
        final int side = (worldX > sprite.worldX) ? -1 : 1;
        if (!engaged) {
            // 262144 and 196608 are 64 and 48 pixels; the target must not be dying.
            if (!sprite.dying && lane == sprite.lane && Math.abs(sprite.worldX - worldX) < 262144 && Math.abs(sprite.worldX - worldX) > 196608) {
                engaged = true;
                facingRight = (worldX < sprite.worldX);
                state = 0;
                direction = 0;
                stateTime = time;
                return;
            }
            // Farther than 48 pixels it walks in, nearer it backs off, always facing its heading
            // and following the target's lane.
            if (Math.abs(sprite.worldX - worldX) > 196608) {
                direction = side;
            } else {
                direction = -side;
            }
            facingRight = (direction > 0);
            targetLane = sprite.lane;
        } else if (state == 0) {
            // After the 1000 ms wind-up it charges at direction 2 towards the target and restarts
            // the timer.
            if (time - stateTime > 1000) {
                state = 1;
                direction = side * 2;
                targetLane = sprite.lane;
                facingRight = (direction > 0);
                stateTime = time;
            }
        } else {
            if (time - stateTime >= 650) {
                engaged = false;
                return;
            }
            // Hits between 400 and 650 ms of the charge, within 32768 in lane and altitude. A
            // guarding target facing the other way takes a quarter of the push and no damage.
            if (!sprite.stunned && time - stateTime >= 400 && Math.abs(lane - sprite.lane) < 32768 && Math.abs(altitude - sprite.altitude) < 32768 && ((!facingRight && side < 0 && worldX < sprite.worldX + 163840) || (facingRight && side > 0 && worldX + width > sprite.worldX - 65536))) {
                direction = 0;
                sprite.knockback = side * 1000;
                if (sprite.guarding && sprite.facingRight != facingRight) {
                    sprite.knockback /= 4;
                    GameCanvas.addScore(10);
                } else {
                    sprite.takeDamage(10);
                }
            }
        }
    }

    /**
     * Each frame is a 16-pixel left half drawn next to its own mirror; wings beat every 50 ms when
     * active and every 100 ms otherwise.
     */
    final void drawFlyer(final int x, final int y) {
        int frame;
        if (dying) {
            frame = 4;
        } else if (engaged) {
            if (time - stateTime < 400) {
                frame = 1;
                if (time - stateTime < 100) {
                    frame = 2;
                }
            } else {
                frame = 3;
            }
        } else if (active) {
            frame = time / 50 % 2;
        } else {
            frame = time / 100 % 2;
        }
        Sprite.directGraphics.drawPixels(image, true, frame * 16, 80, x, y, 16, 24, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        Sprite.directGraphics.drawPixels(image, true, frame * 16, 80, x + 16, y, 16, 24, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * While alive, type 4 fires type 42 shots. Inactive, it fires one every 2000 ms from the side
     * facing the player, steering to the player's lane; active, one every 1000 ms on alternating
     * sides. engaged marks the 500 ms after each shot.
     */
    final void spawnChild() {
        if (alive && !dying) {
            if (engaged && time - stateTime >= 500) {
                engaged = false;
            }
            if (!active) {
                if (time - stateTime > 2000) {
                    final Sprite child = new Sprite(42);
                    if (GameCanvas.player.worldX > worldX) {
                        child.direction = 1;
                        child.worldX = worldX + width;
                    } else {
                        child.direction = -1;
                        child.worldX = worldX - child.width;
                    }
                    child.facingRight = child.direction > 0;
                    child.altitude = 0;
                    child.lane = lane;
                    child.targetLane = GameCanvas.player.lane;
                    stateTime = time;
                    engaged = true;
                    return;
                }
            } else if (time - stateTime > 1000) {
                // fire in a cycle of eight lanes, four to each side
                final Sprite child = new Sprite(42);
                // From state 0 the target lanes run 1, 2 and 3 on the left, then 3, 2, 1 and 0 on
                // the right, then 0 on the left.
                ++state;
                state %= 8;
                if (state > 3) {
                    child.direction = 2;
                    child.worldX = worldX + width;
                    child.targetLane = 7 - state << 16;
                } else {
                    child.direction = -2;
                    child.worldX = worldX - child.width;
                    child.targetLane = state << 16;
                }
                child.facingRight = child.direction > 0;
                child.altitude = 0;
                child.lane = lane;
                stateTime = time;
                engaged = true;
            }
        }
    }

    /**
     * Draws one of three head pieces with its bottom at y; facing right, its right edge is put at
     * mirroredX and it is flipped.
     */
    final void drawHead(final int x, final int mirroredX, final int y, final int frame) {
        final int[] srcX = {58, 76, 56};
        final int[] srcY = {56, 57, 71};
        final int[] headWidth = {14, 20, 22};
        final int[] headHeight = {9, 12, 15};
        if (!facingRight) {
            drawSprite(x, y - headHeight[frame], srcX[frame], srcY[frame] - headHeight[frame] + 1, headWidth[frame], headHeight[frame], 0);
        } else {
            drawSprite(mirroredX - headWidth[frame], y - headHeight[frame], srcX[frame], srcY[frame] - headHeight[frame] + 1, headWidth[frame], headHeight[frame], DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * A type 42 shot leaves the list once 128 pixels past the player in its heading. Touching any
     * alive sprite below type 22 deals damage and turns the shot into a blast where it is.
     */
    final void attackNearby() {
        if ((direction < 0 && worldX < GameCanvas.player.worldX - 524288) || (direction > 0 && worldX > GameCanvas.player.worldX + 524288)) {
            GameCanvas.spriteList.removeElement(this);
            GameCanvas.spritesDirty = true;
            removed = true;
        }
        for (int i = 0; i < GameCanvas.sprites.length; ++i) {
            final Sprite sprite = GameCanvas.sprites[i];
            if (sprite.type < 22 && sprite.alive && GameCanvas.overlaps(this, sprite)) {
                // Damage 10, or 15 when a type-10 sprite owns the shot; guarding targets take 5 or
                // 8 and give 10 points. Any hit turns this into a blast.
                if (partner == null) {
                    sprite.health -= (sprite.guarding ? 5 : 10);
                } else {
                    sprite.health -= (sprite.guarding ? 8 : 15);
                }
                if (sprite.guarding) {
                    GameCanvas.addScore(10);
                }
                // A shot that hits its own type 10 owner adds a stage to the owner's state and
                // stuns it instead of checking for death, even at zero health; controlTarget reads
                // that state's parity.
                if (partner == sprite) {
                    ++sprite.state;
                    sprite.stunned = true;
                    sprite.stateTime = time;
                } else if (sprite.health <= 0) {
                    sprite.dying = true;
                    sprite.stateTime = time;
                    sprite.direction = 0;
                    sprite.alive = false;
                    if (sprite.type == 4) {
                        GameCanvas.addScore(200);
                    } else if (sprite.type != 1) {
                        GameCanvas.addScore(50);
                    }
                } else {
                    sprite.knockback = ((worldX > sprite.worldX) ? -500 : 500);
                    if (sprite.guarding) {
                        sprite.knockback /= 2;
                        GameCanvas.addScore(10);
                    }
                }
                // configure keeps worldX, lane and altitude, so the blast appears where the hit
                // happened.
                configure(22);
                stateTime = time;
            }
        }
    }

    /**
     * Frames advance every 125 ms: frames 0 to 4 are drawn as a right piece and its mirror either
     * side of x + 12, frame 5 whole, later frames as a small piece, and a 48 by 21 ground piece
     * sits under each.
     */
    final void drawBlast(final int x, final int y) {
        if (state == 2 && 875 < time - stateTime) {
            return;
        }
        final int frame;
        if ((frame = (time - stateTime) / 125) == 0) {
            drawSprite(x + 12, y + 24 - 22, 0, 11, 17, 22, 0);
            drawSprite(x + 12 - 16, y + 24 - 22, 0, 11, 16, 22, DirectGraphics.FLIP_HORIZONTAL);
        } else if (frame == 1) {
            drawSprite(x + 12, y + 24 - 37, 0, 33, 24, 37, 0);
            drawSprite(x + 12 - 23, y + 24 - 37, 0, 33, 23, 37, DirectGraphics.FLIP_HORIZONTAL);
        } else if (frame == 2) {
            drawSprite(x + 12, y + 24 - 24, 74, 21, 17, 24, 0);
            drawSprite(x + 12 - 16, y + 24 - 24, 74, 21, 16, 24, DirectGraphics.FLIP_HORIZONTAL);
        } else if (frame == 3) {
            drawSprite(x + 12, y + 24 - 27, 58, 21, 16, 27, 0);
            drawSprite(x + 12 - 15, y + 24 - 27, 58, 21, 15, 27, DirectGraphics.FLIP_HORIZONTAL);
        } else if (frame == 4) {
            drawSprite(x + 12, y + 24 - 34, 45, 21, 13, 34, 0);
            drawSprite(x + 12 - 12, y + 24 - 34, 45, 21, 12, 34, DirectGraphics.FLIP_HORIZONTAL);
        } else if (frame == 5) {
            drawSprite(x + 12 - 12, y + 24 - 36, 21, 11, 24, 36, 0);
        } else {
            drawSprite(x + 14 - 33 + 26, y + 9 - 21, 24, 47, 15, 21, 0);
        }
        drawSprite(x - 12, y + 1, 48, 0, 48, 21, 0);
    }

    /**
     * Four growing frames of 125 ms centred on x at the base, the last held; type 24 reads its
     * masked table from row 0, type 23 row 46 of sheet 31.
     */
    final void drawRing(final int x, final int y) {
        int srcY = 46;
        if (type == 24) {
            srcY = 0;
        }
        int frame;
        if ((frame = (time - stateTime) / 125) == 0) {
            drawSpriteSmall(x - 5, y + 24 - 5, 0, srcY, 11, 11, 0);
        } else if (frame == 1) {
            drawSpriteSmall(x - 8, y + 24 - 8, 12, srcY, 17, 16, 0);
        } else if (frame == 2) {
            drawSpriteSmall(x - 8, y + 24 - 9, 0, srcY + 16, 17, 19, 0);
        } else {
            drawSpriteSmall(x - 9, y + 24 - 9, 20, srcY + 16, 19, 18, 0);
        }
    }

    /**
     * 32 by 32 frames from row 223: 191 dying, hidden after 3000 ms and blinking after 1000 ms;
     * 159 stunned; 95 or 127 engaged; 95 pushed back; 31 or 63 moving; 0 idle. From 90 to 240 ms
     * of an attack a three-step arm swing follows.
     */
    final void drawThrower(final int x, final int y) {
        int srcX = 0;
        if (dying) {
            if (time - stateTime > 3000 || (time - stateTime > 1000 && (time - stateTime) % 250 < 125)) {
                return;
            }
            srcX = 191;
        } else if (stunned) {
            srcX = 159;
        } else if (engaged) {
            srcX = 95 + (time - stateTime + 110) / 200 % 2 * 32;
        } else if (knockback != 0) {
            srcX = 95;
        } else if (direction != 0 || targetLane != lane) {
            srcX = time / 200 % 2 * 32 + 31;
        }
        Sprite.directGraphics.drawPixels(image, true, srcX, 223, x, y - 8, 32, 32, (facingRight ? DirectGraphics.FLIP_HORIZONTAL : 0), DirectGraphics.TYPE_USHORT_4444_ARGB);
        if (!engaged || time - stateTime < 90) {
            return;
        }
        if (time - stateTime < 140) {
            if (facingRight) {
                drawSpriteSmall(x + 6, y - 21, 0, 0, 40, 21, 8282);
            } else {
                drawSpriteSmall(x + 5, y - 21, 0, 0, 40, 21, 90);
            }
        } else if (time - stateTime < 190) {
            if (facingRight) {
                drawSpriteSmall(x + 11, y - 21, 0, 21, 40, 16, 8282);
            } else {
                drawSpriteSmall(x + 5, y - 21, 0, 21, 40, 16, 90);
            }
        } else if (time - stateTime < 240) {
            if (facingRight) {
                drawSpriteSmall(x + 18, y - 20, 0, 37, 40, 9, 8282);
            } else {
                drawSpriteSmall(x + 5, y - 20, 0, 37, 40, 9, 90);
            }
        }
    }

    /**
     * Type 8: beyond 64 pixels it walks towards the player; between 48 and 64 it throws a type 43
     * and recoils, at most twice through state 0 and 1. At 48 or nearer, or after two throws, it
     * closes in and strikes from under 16 pixels in the player's lane.
     */
    final void patrol() {
        if (dying && time - stateTime > 3000) {
            removed = true;
        }
        if (!alive || dying) {
            return;
        }
        if (active) {
            if (time - stateTime < 1000) {
                return;
            }
            active = false;
        }
        // A stun lasts as long as the push from the hit.
        if (stunned) {
            if (knockback != 0) {
                return;
            }
            stunned = false;
        }
        if (engaged && time - stateTime > 500) {
            engaged = false;
        }
        final int side = (worldX > GameCanvas.player.worldX) ? -1 : 1;
        if (state < 2 && knockback == 0) {
            if (Math.abs(worldX - GameCanvas.player.worldX) > 262144) {
                direction = side;
                facingRight = (direction > 0);
            } else if (Math.abs(worldX - GameCanvas.player.worldX) > 196608) {
                // throw a projectile timed to land on the player
                direction = 0;
                stateTime = time;
                ++state;
                knockback = (facingRight ? -1000 : 1000);
                final Sprite projectile = new Sprite(43);
                if (GameCanvas.player.worldX > worldX) {
                    projectile.direction = 1;
                    projectile.worldX = worldX + width;
                } else {
                    projectile.direction = -1;
                    projectile.worldX = worldX - projectile.width;
                }
                projectile.altitude = 65536;
                projectile.lane = lane;
                projectile.targetLane = GameCanvas.player.lane;
                // Flight time is the gap over the closing speed, counting the player's walk or
                // run; verticalSpeed is then set so the arc comes down after that time.
                final int distance = Math.abs(GameCanvas.player.worldX - projectile.worldX) * 100;
                int flightTime;
                if (Math.abs(GameCanvas.player.direction) == 2) {
                    flightTime = distance / (projectile.walkSpeed - projectile.direction * GameCanvas.player.direction * GameCanvas.player.runSpeed / 2);
                } else {
                    flightTime = distance / (projectile.walkSpeed - projectile.direction * GameCanvas.player.direction * GameCanvas.player.walkSpeed);
                }
                // E.g. 32 pixels (131072) from a standing player, flightTime is 13107200 / 200 =
                // 65536 and verticalSpeed is -65536 + 225 * 65536 / 400 = -28672.
                projectile.verticalSpeed = -(projectile.altitude << 8) / (flightTime >> 8) + 225 * flightTime / 400;
            }
        }
        if (!engaged && (state == 2 || Math.abs(worldX - GameCanvas.player.worldX) <= 196608)) {
            if (Math.abs(worldX - GameCanvas.player.worldX) < 65536 && targetLane == GameCanvas.player.lane) {
                engaged = true;
                stateTime = time;
                direction = 0;
            } else {
                direction = side;
                facingRight = (direction > 0);
                targetLane = GameCanvas.player.lane;
            }
        }
        // Hits between 90 and 240 ms after engaging, within 32768 in lane and altitude; a guarding
        // player facing it halves the push, pushes back and takes no damage.
        if (engaged && !GameCanvas.player.stunned && time - stateTime >= 90 && time - stateTime < 240 && Math.abs(lane - GameCanvas.player.lane) < 32768 && Math.abs(altitude - GameCanvas.player.altitude) < 32768 && ((!facingRight && side < 0 && worldX < GameCanvas.player.worldX + GameCanvas.player.width) || (facingRight && side > 0 && worldX + width > GameCanvas.player.worldX))) {
            GameCanvas.player.knockback = side * 500;
            if (GameCanvas.player.guarding && GameCanvas.player.facingRight != facingRight) {
                GameCanvas.player.knockback /= 2;
                knockback = -GameCanvas.player.knockback;
                GameCanvas.addScore(10);
            } else {
                GameCanvas.player.takeDamage(10);
            }
        }
    }

    /**
     * Type 43: at the ground it becomes a blast that hurts every alive sprite below type 22 within
     * 16 pixels along, 16 in height and half a lane. In flight, a guarding player facing it, in
     * its lane and spanning it, sends it back 40% faster with 60% of its vertical speed reversed.
     */
    final void landAndBlast() {
        if (altitude <= 0) {
            configure(22);
            // Stops update from easing the blast towards the lane the projectile was heading for.
            targetLane = lane;
            stateTime = time;
            for (int i = 0; i < GameCanvas.sprites.length; ++i) {
                final Sprite sprite = GameCanvas.sprites[i];
                if (sprite.type < 22 && sprite.alive && Math.abs(sprite.worldX - worldX) < 65536 && Math.abs(sprite.altitude - altitude) < 65536 && Math.abs(sprite.lane - lane) < 32768) {
                    sprite.health -= (sprite.guarding ? 5 : 10);
                    if (sprite.guarding) {
                        GameCanvas.addScore(10);
                    }
                    if (sprite.health <= 0) {
                        sprite.dying = true;
                        sprite.stateTime = time;
                        sprite.direction = 0;
                        sprite.alive = false;
                    } else {
                        sprite.knockback = ((worldX > sprite.worldX) ? -500 : 500);
                        if (sprite.guarding) {
                            sprite.knockback /= 2;
                        }
                    }
                }
            }
        } else if (GameCanvas.player.guarding && ((direction > 0) ^ GameCanvas.player.facingRight) && lane == GameCanvas.player.lane && worldX > GameCanvas.player.worldX && worldX + width < GameCanvas.player.worldX + GameCanvas.player.width) {
            // deflected back by the player
            direction = -direction;
            walkSpeed = walkSpeed * 140 / 100;
            verticalSpeed = -(verticalSpeed * 60) / 100;
            GameCanvas.addScore(10);
        }
    }

    /**
     * Stunned alternates frames 2 and 3 every 250 ms; otherwise frames 0 and 1 alternate every 250
     * ms on even states and every 125 ms on odd ones.
     */
    final void drawPuff(final int x, final int y) {
        int frame;
        if (stunned) {
            frame = 2 + time / 250 % 2;
        } else {
            frame = time / (250 / (state % 2 + 1)) % 2;
        }
        Sprite.directGraphics.drawPixels(image, true, frame * 31, 124, x, y - 1, 31, 25, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Draws the 48 by 60 tower, then 6 by 8 chain links from its top up to the top of the screen;
     * while active the lowest link rises 1 pixel per 25 ms, shortening the chain.
     */
    final void drawTower(final int x, final int y) {
        Sprite.directGraphics.drawPixels(image, true, 0, 48, x, y - 36, 48, 60, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        int top = y;
        if (active) {
            top -= (time - stateTime) / 25;
        }
        // Links start 3 pixels below the tower top and step up 8 pixels until y drops below 0.
        for (int chainY = top - 36 + 3; chainY >= 0; chainY -= 8) {
            Sprite.directGraphics.drawPixels(altImage, true, 0, 6, x + 22, chainY - 8, 6, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Type 10 alternates phases by the parity of state. Even states keep one type 42 shot in play
     * from the level's right end in the player's lane. Odd states turn that same sprite, held in
     * partner, into a type 11 tower dropped over the player. A shot hitting this sprite bumps
     * state and so switches phase.
     */
    final void controlTarget() {
        if (!alive || dying) {
            return;
        }
        if (stunned && time - stateTime > 1000) {
            stunned = false;
            targetLane = randomBelow(4) << 16;
        }
        if (state % 2 == 0) {
            Sprite shot;
            // A new shot is made when there is none or when the player has caught the current one.
            if (partner == null || GameCanvas.player.partner == partner) {
                shot = new Sprite(42);
                shot.walkSpeed = 100;
                partner = shot;
                shot.partner = this;
                shot.worldX = GameCanvas.levelWidth << 16;
                shot.lane = (shot.targetLane = GameCanvas.player.lane);
                shot.facingRight = false;
                shot.direction = -1;
            } else {
                shot = (Sprite) partner;
            }
            // Returns while the current shot is in play; it is sent again only once flagged
            // removed, or once it has been a blast for more than 875 ms and is out of the list.
            if ((shot.type != 22 || 875 >= time - shot.stateTime || GameCanvas.spriteList.contains(shot)) && !shot.removed) {
                return;
            }
            // A shot that flew past the player comes back 20 faster: turned round if still on the
            // ground, otherwise restarted at the right end.
            if (shot.removed) {
                shot.walkSpeed += 20;
                shot.removed = false;
                if (shot.altitude == 0) {
                    shot.facingRight = !shot.facingRight;
                } else {
                    shot.worldX = GameCanvas.levelWidth << 16;
                    shot.verticalSpeed = 0;
                    shot.altitude = 0;
                    shot.facingRight = false;
                }
            } else if (shot.type == 22) {
                shot.configure(42);
                shot.walkSpeed = 100;
                shot.worldX = GameCanvas.levelWidth << 16;
                shot.facingRight = false;
            }
            shot.direction = (shot.facingRight ? 1 : -1);
            shot.lane = (shot.targetLane = GameCanvas.player.lane);
            GameCanvas.spriteList.addElement(shot);
            GameCanvas.spritesDirty = true;
        } else if (state % 2 == 1 && !stunned) {
            // The tower starts 160 pixels up with solid set, so at its first update it is moved
            // over the player and falls with gravity.
            final Sprite tower = (Sprite) partner;
            if (tower.type != 11) {
                tower.configure(11);
                tower.altitude = 655360;
                tower.direction = 0;
                tower.verticalSpeed = 65536;
                tower.removed = false;
                if (!GameCanvas.spriteList.contains(tower)) {
                    GameCanvas.spriteList.addElement(tower);
                }
                GameCanvas.spriteList.removeElement(GameCanvas.player);
                GameCanvas.spriteList.addElement(GameCanvas.player);
                GameCanvas.spritesDirty = true;
                tower.state = 0;
            } else if (tower.altitude == 0) {
                // After drops 1 to 3 the grounded tower climbs back at constant speed, non-solid,
                // to drop again; after the fourth it stays on the ground.
                if (tower.state % 4 != 0) {
                    tower.verticalSpeed = 65536;
                    tower.solid = false;
                }
            } else if (tower.verticalSpeed > 0 && tower.active && state >= 5) {
                for (int i = 0; i < GameCanvas.sprites.length; ++i) {
                    final Sprite other = GameCanvas.sprites[i];
                    if (other.type == 99) {
                        other.airborne = true;
                        other.stateTime = time;
                    }
                }
                dying = true;
                ++GameCanvas.checkpointIndex;
                GameCanvas.addScore(1500);
                GameCanvas.spriteList.removeElement(tower);
                GameCanvas.spritesDirty = true;
            } else if (tower.verticalSpeed > 0 && tower.altitude >= 655360) {
                // An active tower back at 160 pixels is taken away and state moves on to the next
                // shot phase; otherwise it is moved over the player's centre and dropped again,
                // counting one more drop.
                if (tower.active) {
                    GameCanvas.spriteList.removeElement(tower);
                    GameCanvas.spritesDirty = true;
                    partner = null;
                    ++state;
                    return;
                }
                tower.verticalSpeed = 0;
                tower.setPosition(GameCanvas.player.worldX + GameCanvas.player.width / 2 - tower.width / 2, GameCanvas.player.lane);
                tower.solid = true;
                ++tower.state;
            }
        }
    }

    /**
     * Stunned shows frame 5, the ground frames alternate every 100 ms, and airborne shows 2 for
     * the first 200 ms, 4 when falling in state 2 and 3 otherwise, all 48 by 48 drawn 24 pixels
     * up.
     */
    final void drawBig(final int x, final int y) {
        int frame;
        if (stunned) {
            frame = 5;
        } else if (airborne) {
            // chaseAndRun sets stateTime 10000 ms behind for each leap, which this subtraction
            // cancels to measure time since takeoff.
            if (time - 10000 - stateTime < 200) {
                frame = 2;
            } else if (state == 2 && verticalSpeed < 0) {
                frame = 4;
            } else {
                frame = 3;
            }
        } else {
            frame = time / 100 % 2;
        }
        Sprite.directGraphics.drawPixels(image, true, frame * 48, 288, x, y - 24, 48, 48, facingRight ? DirectGraphics.FLIP_HORIZONTAL : 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Type 9 faces the player and runs a cycle. In states 0 and 1 it waits walkSpeed ms, hops, and
     * on landing shakes the ground for 200 ms: state 0 only pushes the player, state 1 also hurts
     * a grounded player. In state 2 it leaps high and aims its landing at the player.
     */
    final void chaseAndRun() {
        if (alive && !dying) {
            facingRight = GameCanvas.player.worldX + GameCanvas.player.width / 2 < worldX + width / 2;
            if (state <= 1) {
                if (!engaged) {
                    // stateTime is set 10000 ms behind, so the engaged branch's walkSpeed test
                    // passes at once on landing.
                    if (time - stateTime > walkSpeed) {
                        engaged = true;
                        airborne = true;
                        verticalSpeed = 131072;
                        stateTime = time - 10000;
                        return;
                    }
                } else if (!airborne) {
                    // True on the landing frame: the timer restarts for the 200 ms shock, the
                    // device vibrates, and the next wait shortens, e.g. 1000 to 900 to 810.
                    if (time - stateTime > walkSpeed) {
                        stateTime = time;
                        try {
                            DeviceControl.startVibra(100, 200L);
                        } catch (Exception e) {
                            // vibration is optional
                        }
                        walkSpeed = walkSpeed * 9 / 10;
                        return;
                    }
                    // After the shock it enters state 1, open to hits, and waits for the next hop.
                    if (time - stateTime > 200) {
                        state = 1;
                        engaged = false;
                        return;
                    }
                    if (state == 0) {
                        GameCanvas.player.knockback = facingRight ? -1000 : 1000;
                        return;
                    }
                    if (!GameCanvas.player.stunned && GameCanvas.player.altitude == 0) {
                        GameCanvas.player.knockback = facingRight ? -1000 : 1000;
                        GameCanvas.player.takeDamage(10);
                        return;
                    }
                }
            } else if (state == 2) {
                // State 2 launches at 393216 with walkSpeed -1 marking that the landing is not yet
                // aimed.
                if (!engaged && !airborne) {
                    engaged = true;
                    airborne = true;
                    verticalSpeed = 393216;
                    direction = 0;
                    walkSpeed = -1;
                    stateTime = time - 10000;
                    return;
                }
                if (engaged && airborne && walkSpeed == -1 && verticalSpeed < 0) {
                    // at the top of the jump, aim the speed so the landing hits the player
                    final int root = isqrt(2 * altitude * 100 / 225);
                    // root is the 16.16 square root of 2 * altitude / 2.25, the fall time on the
                    // scale of update's gravity; 1600 / 24 undoes update's 24 / 16 / 100 scaling
                    // of walkSpeed, and the player's current speed is added so the landing leads a
                    // moving target.
                    walkSpeed = 1600 * (GameCanvas.player.worldX + GameCanvas.player.width / 2 - worldX - width / 2) / 24 / root;
                    if (GameCanvas.player.direction != 1 && GameCanvas.player.direction != -1) {
                        walkSpeed += GameCanvas.player.direction * GameCanvas.player.speedFactor * GameCanvas.player.runSpeed / 200;
                    } else {
                        walkSpeed += GameCanvas.player.direction * GameCanvas.player.speedFactor * GameCanvas.player.walkSpeed / 100;
                    }
                    direction = 1;
                    verticalSpeed = 0;
                    targetLane = GameCanvas.player.targetLane;
                    return;
                }
                // Landing stops and stuns it; once update clears the stun it returns to state 0
                // with a 1000 ms wait, and with 6 or more hits it is beaten for 1000 points.
                if (engaged && !airborne) {
                    if (direction != 0) {
                        direction = 0;
                        stunned = true;
                        stateTime = time;
                        return;
                    }
                    if (!stunned) {
                        engaged = false;
                        state = 0;
                        walkSpeed = 1000;
                        if (health >= 6) {
                            dying = true;
                            ++GameCanvas.checkpointIndex;
                            GameCanvas.addScore(1000);
                            return;
                        }
                    }
                }
            } else {
                // States other than 0 to 2 stop, wait 250 ms and return to state 0.
                if (direction != 0) {
                    direction = 0;
                    engaged = false;
                    stateTime = time;
                    return;
                }
                if (time - stateTime > 250) {
                    state = 0;
                    walkSpeed = 1000;
                }
            }
        }
    }

    final void drawBurrower(final int x, final int y) {
        // height 172032 is 42 pixels, so it shows the part above ground: altitude -65536
        // leaves 42 - 16 = 26; fully buried draws nothing.
        if (altitude <= -height) {
            return;
        }
        // Idle or moving: frames cycle every 250 ms while moving vertically; frame 0 is drawn as a
        // 21-pixel base plus an upper part of what height is left after 5 more pixels.
        if (!dying && !active && !stunned) {
            int frame = 0;
            if (verticalSpeed != 0) {
                frame = time / 250 % 3;
            }
            // Positive altitude counts as 1, so only the buried part shortens it.
            if (altitude > 0) {
                altitude = 1;
            }
            int visibleHeight = 42 + (altitude * 16 >> 16);
            if (frame == 0) {
                if (visibleHeight > 21) {
                    Sprite.directGraphics.drawPixels(image, true, 1134, 54, x, y + 24 - 21, 18, visibleHeight - 21, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    visibleHeight = 26;
                }
                visibleHeight -= 5;
                if (visibleHeight > 0) {
                    Sprite.directGraphics.drawPixels(image, true, 0, 54, x, y + 24 + 5 - 21 - 21, 18, visibleHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    return;
                }
            } else {
                Sprite.directGraphics.drawPixels(image, true, frame * 18, 54, x, y + 24 - 42, 18, visibleHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            return;
        }
        // Active, stunned or dying show the 21-pixel base, blinking every 250 ms while dying. The
        // stunned body grows 1 pixel per 20 ms; ambush puts stateTime 170 ms ahead, which the +
        // 170 cancels.
        if (!dying || time / 250 % 2 == 0) {
            Sprite.directGraphics.drawPixels(image, true, 1134, 54, x, y + 24 - 21, 18, 21, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        if (stunned) {
            final int rise = (time + 170 - stateTime) / 20;
            Sprite.directGraphics.drawPixels(image, true, 0, 54, x, y + 24 + 5 - 21 - rise, 18, rise, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Type 5 rises at the player's last standing spot, stays up 1000 ms, sinks, then tunnels back.
     * Touching the player hurts for 5 or turns a guarding player round. Below ground, update
     * neither lifts nor lands it, so it moves at constant vertical speed.
     */
    final void ambush() {
        if (dying && time - stateTime > 3000) {
            removed = true;
        }
        if (alive && !dying) {
            // 500 ms after a hit makes it active, it turns stunned, with stateTime 170 ms ahead
            // for drawBurrower.
            if (active && time - stateTime > 500) {
                active = false;
                stunned = true;
                stateTime = time + 170;
            }
            if (!GameCanvas.player.stunned && GameCanvas.overlaps(GameCanvas.player, this) && GameCanvas.player.knockback == 0) {
                // Contact pushes 700 against the player's facing; a guarding player is turned
                // round and pushed the other way instead of hurt.
                GameCanvas.player.knockback = GameCanvas.player.facingRight ? -700 : 700;
                if (GameCanvas.player.guarding) {
                    GameCanvas.addScore(10);
                    GameCanvas.player.facingRight = !GameCanvas.player.facingRight;
                    GameCanvas.player.knockback = -GameCanvas.player.knockback;
                } else {
                    GameCanvas.player.takeDamage(5);
                }
            }
            if (altitude > 0) {
                stateTime = time;
                verticalSpeed = 0;
                altitude = 0;
            }
            if (altitude <= -height) {
                // move underground towards the player's last resting spot, packed as x and offset in state
                verticalSpeed = 0;
                if (GameCanvas.player.direction == 0 && GameCanvas.player.targetLane == GameCanvas.player.lane) {
                    // Packs x and lane into one int while the player stands still; worldX 1052672
                    // and lane 131072 pack as 1052672 | 32 = 1052704 and unpack to the same x and
                    // 32 << 12 = 131072.
                    state = GameCanvas.player.worldX >> 12 << 12 | GameCanvas.player.lane >> 12;
                }
                int goalX = GameCanvas.player.worldX;
                int goalLane = GameCanvas.player.lane;
                if (state != -1) {
                    goalX = state >> 12 << 12;
                    goalLane = (state & 0xfff) << 12;
                }
                // Rises once in the goal lane and within 4 pixels, starting 1 unit above fully
                // buried.
                if (this.lane == goalLane && Math.abs(worldX - goalX) < 16384) {
                    altitude = -height + 1;
                    verticalSpeed = 65536;
                    direction = 0;
                    return;
                }
                direction = worldX > goalX ? -1 : 1;
                targetLane = goalLane;
                return;
            }
            // Sinking after 1000 ms also clears the packed spot, so the next tunnel waits for a
            // fresh standing spot or follows the player.
            if (verticalSpeed == 0 && time - stateTime > 1000) {
                verticalSpeed = -65536;
                state = -1;
            }
        }
    }

    /**
     * Ramps 0 to 131072 over 2000 ms while airborne and back down when not: 500 ms after it turns
     * airborne gives (500 << 16) / 1000 = 32768.
     */
    final void moveGate() {
        if (airborne) {
            if (time > stateTime + 2000) {
                altitude = 131072;
                return;
            }
            altitude = (time - stateTime << 16) / 1000;
            return;
        }
        if (time > stateTime + 2000) {
            altitude = 0;
            return;
        }
        altitude = (2000 - time + stateTime << 16) / 1000;
    }

    /**
     * An 11-pixel right part is always drawn; the 21-pixel left part alternates two frames every
     * 250 ms, or shows a fixed frame when stunned or dying.
     */
    final void drawHeart(final int x, final int y) {
        Sprite.directGraphics.drawPixels(image, true, 21, 74, x + 21, y - 8, 11, 32, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        if (!stunned && !dying) {
            final int frame = time / 250 % 2;
            Sprite.directGraphics.drawPixels(image, true, frame * 32, 74, x, y - 8, 21, 32, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else {
            Sprite.directGraphics.drawPixels(image, true, 53, 74, x, y - 8, 21, 32, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Frames rise 0, 1, 2 then fall, 200 ms each; 700 ms gives 3, folded to 4 - 3 = 1. A stateTime
     * in the future gives a negative frame, clamped to 0.
     */
    final void drawPulse(final int x, final int y) {
        int frame;
        if ((frame = (time - stateTime) / 200) > 2) {
            frame = 4 - frame;
        }
        if (frame < 0) {
            frame = 0;
        }
        Sprite.directGraphics.drawPixels(image, true, frame * 52, 156, x, y + 24 - 50, 52, 50, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * For 1000 ms after stateTime the other top shows; afterwards the plain top and a small ring.
     * Six 8-pixel segments hang below, the first two draws each moving later ones 1 pixel right.
     * Dying spreads the segments left by up to 8 * i pixels over 1000 ms.
     */
    final void drawBeacon(int x, final int y) {
        int i = 0;
        if (!dying) {
            if (time - stateTime < 1000) {
                Sprite.directGraphics.drawPixels(image, true, 24, 56, x, y + 24 - 14, 24, 14, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
                Sprite.directGraphics.drawPixels(image, true, 0, 56, x, y + 24 - 14, 24, 14, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                // With state 0 no colour is set, so the ring uses whatever colour graphics last
                // had.
                if (state > 0) {
                    Sprite.graphics.setColor(Sprite.colors[state - 1]);
                }
                Sprite.graphics.drawArc(x + 1, y + 24 - 14 + 4, 2, 6, 0, 360);
            }
            for (i = 0; i < 6; ++i) {
                Sprite.directGraphics.drawPixels(image, true, 384, 56, x + 24 - 8, y + 24 + i * 8, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                if (i < 2) {
                    ++x;
                }
            }
        } else {
            int elapsed;
            if ((elapsed = time - stateTime) > 1000) {
                elapsed = 1000;
            }
            for (i = 0; i < 6; ++i) {
                // At the configured altitude 196608 the factor (196608 >> 2) / 49152 is 1, so
                // segment i lands at y + 10 + 8 * i.
                Sprite.directGraphics.drawPixels(image, true, 384, 56, x + 24 - 8 - elapsed * i * 8 / 1000, y + 24 - 8 + (-6 + i * 8) * (altitude >> 2) / 49152, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            Sprite.directGraphics.drawPixels(image, true, 0, 56, x, y + 24 - 14, 24, 14, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Eight steps of 200 ms: even steps draw a 6 by 13 piece, odd steps an 11 by 13 piece, turned
     * 90 degrees more every two steps, with a 3-pixel shift on every second pair.
     */
    final void drawBlink(final int x, final int y) {
        final int frame;
        if ((frame = time / 200 % 8) % 2 == 0) {
            Sprite.directGraphics.drawPixels(image, true, 11, 17, x - 3 * (frame / 2 % 2), y + 24 - 13 + 3 * (frame / 2 % 2), 6, 13, frame / 2 * 90, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else {
            Sprite.directGraphics.drawPixels(image, true, 0, 17, x, y + 24 - 13, 11, 13, frame / 2 * 90, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Type 6 with state 0 heads for the player's side and lane and hops when centres are within 32
     * pixels. With any other state it rides the player 8 pixels up and 8 pixels ahead, facing
     * back. A stunned one is removed once above 128 pixels.
     */
    final void followAndCling() {
        if (dying || !alive) {
            return;
        }
        if (stunned) {
            if (altitude > 524288) {
                dying = true;
                removed = true;
                GameCanvas.spriteList.removeElement(this);
                GameCanvas.spritesDirty = true;
            }
            return;
        }
        if (state == 0) {
            targetLane = GameCanvas.player.lane;
            facingRight = (GameCanvas.player.worldX > worldX);
            direction = (facingRight ? 1 : -1);
            if (!airborne && Math.abs(GameCanvas.player.worldX + GameCanvas.player.width / 2 - worldX - width / 2) < 131072) {
                airborne = true;
                verticalSpeed = 131072;
            }
        } else {
            // clinging to the player
            solid = false;
            airborne = false;
            lane = GameCanvas.player.lane;
            altitude = GameCanvas.player.altitude + 32768;
            worldX = (GameCanvas.player.facingRight ? (GameCanvas.player.worldX + 32768) : (GameCanvas.player.worldX - 32768));
            facingRight = !GameCanvas.player.facingRight;
            direction = 0;
            verticalSpeed = 0;
        }
    }

    /**
     * Type 12 drives the boss fight with the pulse in sprites[0] and the beacon in sprites[1].
     * While it lives, an attack is picked 3500 ms after the last one, shown on the beacon 1000 ms
     * later with the pulse, and spawned 400 ms after that.
     */
    final void manageWave() {
        final Sprite pulse = GameCanvas.sprites[0];
        final Sprite beacon = GameCanvas.sprites[1];
        // While not dying the pulse sits 5 pixels and the beacon 38 pixels left of it.
        if (!dying) {
            pulse.worldX = worldX - 20480;
            beacon.worldX = worldX - 155648;
        }
        if (!alive) {
            return;
        }
        // When dying, blasts keep appearing while the pulse's stateTime is still in the future;
        // after that it turns solid and falls, walks left, and the helpers die with it.
        if (dying) {
            if (state == 0) {
                if (time - pulse.stateTime < 0) {
                    // Chance per frame is frame time * 5 in a thousand, because stateTime is set
                    // every frame; a 50 ms frame gives 25%.
                    if (randomBelow(1000) < (time - stateTime) * 5) {
                        final Sprite blast = new Sprite(22);
                        blast.worldX = worldX - (randomBelow(48) << 12);
                        blast.lane = lane;
                        blast.altitude = randomBelow(64) << 12;
                    }
                    stateTime = time;
                } else {
                    state = 1;
                    solid = true;
                    direction = -1;
                    walkSpeed = 100;
                    pulse.stateTime = time;
                    pulse.dying = true;
                    beacon.dying = true;
                    beacon.stateTime = time;
                    beacon.solid = true;
                }
            }
            if (state >= 1) {
                // 2000 ms after the fall the checkpoints move on once; state 2 stops a repeat.
                if (state == 1 && time - stateTime > 2000) {
                    pulse.dying = true;
                    ++GameCanvas.checkpointIndex;
                    state = 2;
                }
                if (altitude == 0) {
                    direction = 0;
                }
            }
        } else if (time - beacon.stateTime >= 1000) {
            if (time - stateTime < 3500) {
                return;
            }
            // Between 1000 and 2000 ms after a pick, the pick is taken into state, the pulse
            // starts, and the beacon is set 2000 ms back so it shows the colour of the pick.
            if (time - beacon.stateTime < 2000 && state == 0) {
                state = beacon.state;
                pulse.stateTime = time;
                beacon.stateTime = time - 2000;
            } else if (state == 0) {
                // pick the next attack, every fifth one is fixed
                beacon.stateTime = time;
                // Every fifth pick is attack 5; others are 1 to 4, with 3 redrawn while
                // controlsMirrored is set.
                ++Sprite.spawnCount;
                do {
                    if (Sprite.spawnCount % 5 == 0) {
                        beacon.state = 5;
                    } else {
                        beacon.state = 1 + randomBelow(4);
                    }
                } while (Sprite.controlsMirrored && beacon.state == 3);
            }
            // Attacks: 1 sends four blinkers, one per lane, each 16 pixels further left; 2 a type
            // 5; 3 a type 6; 4 a type 45 heading for the player's lane; 5 a type 2 carrier walking
            // left.
            if (state >= 1 && time - pulse.stateTime > 400) {
                if (state == 1) {
                    for (int i = 0; i < 4; ++i) {
                        final Sprite blinker = new Sprite(44);
                        blinker.setPosition(worldX - (i << 16) + 131072, i << 16);
                        blinker.direction = -1;
                    }
                } else if (state == 2) {
                    new Sprite(5).setPosition(worldX, lane);
                } else if (state == 3) {
                    new Sprite(6).setPosition(worldX, lane);
                } else if (state == 5) {
                    final Sprite carrier = new Sprite(2);
                    carrier.setPosition(worldX, lane);
                    carrier.alive = true;
                    carrier.facingRight = false;
                    carrier.direction = -1;
                    carrier.state = 0;
                } else if (state == 4) {
                    final Sprite limb = new Sprite(45);
                    limb.setPosition(worldX, lane);
                    limb.targetLane = GameCanvas.player.lane;
                    limb.facingRight = true;
                    limb.direction = -1;
                }
                stateTime = time;
                state = 0;
            }
        }
    }

    // fixed-point (16.16) square root by Newton iteration
    static final int isqrt(int value) {
        // Starts from (value + 1.0) / 2 and runs eight Newton steps of (root + value / root) / 2,
        // the division done in long with value shifted up 16 to stay 16.16. Value 65536 (1.0)
        // stays 65536; value 262144 (4.0) goes 163840 then 134348, closing on 131072.
        int root = value + 65536 >> 1;
        for (int i = 0; i < 8; ++i) {
            root = root + (int) (((long) value << 16) / root) >> 1;
        }
        return root;
    }

    /**
     * bound must be positive; zero throws ArithmeticException. Every call draws from one Random.
     */
    static final int randomBelow(final int bound) {
        // A Java remainder takes the sign of the dividend, so Math.abs brings negative draws into
        // 0 to bound - 1; even Integer.MIN_VALUE % bound stays inside that range.
        return Math.abs(Sprite.random.nextInt() % bound);
    }
}
