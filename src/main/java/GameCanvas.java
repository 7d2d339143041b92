/*
 * Runs a 128x128 side-scrolling game on a Nokia MIDP device, including its title, high-score,
 * credits, loading and ending screens. run() moves through these screens by setting screenState
 * and calling runFrames, which repaints, paces frames to at least 20 ms and calls update until
 * update returns false. loadLevel turns a level resource into shared static sprite, checkpoint and
 * terrain data, and update and paint then both work from that data and from cameraX. All art and
 * sound come through readResource, which depends on the offset table that the constructor fills
 * in. Outside play, lives, cameraX and levelWidth are reused as a screen timer or key-press
 * counter, the score being ranked, and its rank.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.jalridor.replacement.BaseCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Holds nearly all state in static fields, so the game assumes a single instance. World positions
 * are 16.16 fixed point: one unit is 65536, and shifting right by 12 gives pixels, so one unit is
 * 16 px and the 128 px screen is 8 units wide.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    /**
     * Used both for on-screen text and, once, to render the digit strip that drawNumber copies
     * from.
     */
    static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Sprite player = null;
    static Sprite[] sprites;
    /**
     * spriteList is the list that is changed during play, and sprites is an array copy of it that
     * is rebuilt whenever spritesDirty is set, so removals show up from the next frame.
     */
    static Vector spriteList;
    static boolean spritesDirty;
    static boolean autoScroll;
    /**
     * One background image index per terrain column; each column is 3 world units (48 px) wide.
     */
    static byte[] bgColumns = null;
    /**
     * Four cells per column, one per lane. A value of 1 makes a grounded enemy clipped and drawn
     * with tile art, 2 and 3 change enemy speed, and values of 2 or more are drawn with wall
     * images.
     */
    static byte[] columnMap = null;
    static short[] bgPixels, spritePixels, hudPixels, digitPixels, tilePixels, ledgePixels, wallPixels;
    /**
     * timeLeft and initialTime are in milliseconds.
     */
    static int timeLeft, initialTime, lives, score;
    /**
     * checkpoints, checkpointFlags and checkpointText are parallel arrays indexed by
     * checkpointIndex. Positions are whole world units and are compared against cameraX shifted
     * left by 16.
     */
    static short[] checkpoints;
    static byte[] checkpointFlags;
    static byte[] checkpointText;
    static byte checkpointIndex;
    static boolean atCheckpoint = false;
    /**
     * progress is the loading bar width in pixels (0 to 100). The two table indexes record which
     * background and ground tables are loaded now, so the same table is not read again.
     */
    static int progress, bgTableIndex, groundTableIndex;
    static int level;
    static boolean levelCleared;
    /**
     * Counts milliseconds while the level is ending or the player is dying. 1000 freezes the world
     * and 4000 ends the level's frame loop.
     */
    static int stateTimer;
    static boolean levelEnding;
    static int checkpointTimer;
    static boolean menuOpen = false;
    /**
     * Sprite.time at which 5 or 9 was pressed; 0 means no hold is being timed.
     */
    static int keyHoldStart = 0;
    static final String[] menuItems = { "Continue", "Main Menu", "Exit" };
    static int menuIndex = 0;
    static boolean jumpedOverHole;
    static Sound[] sounds = new Sound[5];
    /**
     * Time of the last type 66 pickup. A second one within 2000 ms is worth double.
     */
    static int lastBonusTime = -2000;
    static Sprite pickupSprite = null;
    static int pickupTime = -1;
    static Image titleImage = null;
    static String[] localeStrings = null;
    static int cameraX;
    static int levelWidth;
    /**
     * Locale string index shown on the loading screen, one entry for each of the levels 1 to 33
     * and read with level - 1.
     */
    static byte[] levelMsgIndex = {46, 42, 40, 41, 45, 42, 40, 41, 45, 42, 45, 43, 47, 44, 41, 42, 43, 44, 45, 40, 41, 43, 48, 42, 44, 45, 40, 41, 42, 43, 44, 45, 41};
    static String[] highScoreNames;
    static int[] highScores;
    /**
     * The three name characters being edited on the high-score screen.
     */
    static char[] nameChars = new char[3];
    static int nameCursor;
    /**
     * -1 means the value has not yet been read from the record store. Otherwise it is the highest
     * level group (0 to 3) that may be chosen from the menu.
     */
    static int unlockedLevels = -1;
    static boolean screenDone;
    static int selectedLevel;
    static boolean exitRequested = false;
    /**
     * offsetX and offsetY centre the 128x128 play area on the real canvas.
     */
    static int offsetX;
    static int offsetY;
    static int screenState = 0;
    /**
     * Score at which the next extra life is given. It doubles after each one.
     */
    static int bonusStep = 0;
    /**
     * Indexed by resource number. Each offset packs a data file number and a byte offset, and each
     * size is a byte count.
     */
    static final int[] resourceOffsets = new int[135];
    static final int[] resourceSizes = new int[135];

    /**
     * Sets up level levelNumber by reading resource 100 + levelNumber in this order: background
     * table, ground table, auto-scroll flag, time in seconds, sprites, sprite links, checkpoints,
     * column count, background bytes and column map. It moves the loading bar from 0 to 90 as it
     * goes. The player object survives between levels, but its health, altitude and facing are
     * reset.
     */
    final void loadLevel(final int levelNumber) {
        level = levelNumber;
        this.setProgress(0);
        sprites = null;
        spriteList = null;
        tilePixels = null;
        ledgePixels = null;
        wallPixels = null;
        // Replacing the sheet array drops every earlier sheet, so the player's own sheet is put
        // back at slot 31 below.
        Sprite.spriteSheets = new short[101][];
        checkpoints = null;
        checkpointText = null;
        checkpointFlags = null;
        if (player == null) {
            player = new Sprite(1);
        } else {
            Sprite.spriteSheets[31] = player.altImage;
        }
        player.partner = null;
        player.health = 40;
        // Starts 3 units up with vertical speed 1 unit and marked airborne, so the player drops
        // into the level.
        player.altitude = 196608;
        player.verticalSpeed = 65536;
        player.airborne = true;
        player.facingRight = true;
        jumpedOverHole = false;
        if (hudPixels == null) {
            hudPixels = loadShortTable(26);
        }
        this.setProgress(10);
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readResource(100 + levelNumber)));
            this.setProgress(20);
            final int bgTable;
            // Reads a table only when the index differs from the cached one. releaseLevel sets
            // both cached indexes back to 0.
            if ((bgTable = dataInputStream.read()) != bgTableIndex) {
                bgPixels = loadShortTable(27 + bgTable);
                bgTableIndex = bgTable;
            }
            final int groundTable;
            if ((groundTable = dataInputStream.read()) != groundTableIndex) {
                spritePixels = loadShortTable(21 + groundTable);
                groundTableIndex = groundTable;
            }
            this.setProgress(30);
            autoScroll = (dataInputStream.read() == 1);
            if (!autoScroll) {
                Sprite.loadSheet(25);
            }
            this.setProgress(40);
            // Stored as whole seconds: for example, a byte of 90 gives 90000 ms.
            initialTime = (timeLeft = dataInputStream.readUnsignedByte() * 1000);
            player.setPosition(0, 0);
            final int spriteCount = dataInputStream.readUnsignedByte();
            // The loop below never adds sprites to spriteList itself. The player is appended after
            // it and sprites is copied from the list, so the capacity leaves one slot for the
            // player.
            spriteList = new Vector(spriteCount + 1);
            for (int i = 0; i < spriteCount; ++i) {
                final int spriteType = dataInputStream.readUnsignedByte();
                final int posX = dataInputStream.readUnsignedShort();
                final int posY = dataInputStream.readUnsignedByte();
                Sprite sprite;
                // Types 80 to 94 become item types 64 to 78 (for example 81 becomes 65), and 95
                // becomes 64 plus Sprite.randomBelow(4). The item type is kept in state after
                // configure(95).
                if (spriteType >= 80 && spriteType <= 95) {
                    int itemType;
                    if (spriteType == 95) {
                        itemType = 64 + Sprite.randomBelow(4);
                    } else {
                        itemType = spriteType - 16;
                    }
                    (sprite = new Sprite(itemType)).configure(95);
                    sprite.state = itemType;
                } else {
                    sprite = new Sprite((byte)spriteType);
                }
                // x is an unsigned short and y an unsigned byte, both in whole units, shifted into
                // 16.16.
                sprite.setPosition(posX << 16, posY << 16);
                // Moves the bar from 40 to 50. For 5 sprites, i = 2 gives 40 + 30 / 5 = 46. With
                // no sprites the loop does not run, so there is no division by zero.
                this.setProgress(40 + 10 * (i + 1) / spriteCount);
            }
            // The player is always the last entry, so sprite indexes in the link records below
            // count the level's sprites from 0.
            spriteList.addElement(player);
            sprites = new Sprite[spriteList.size()];
            spriteList.copyInto(sprites);
            this.setProgress(50);
            final int linkCount = dataInputStream.readUnsignedByte();
            for (int j = 0; j < linkCount; ++j) {
                // Each link record is a sprite index and a kind. Kind 0 points partner at another
                // sprite, kind 1 stores four bytes as a short array, and any other kind only sets
                // state.
                final Sprite sprite = sprites[dataInputStream.readUnsignedByte()];
                final int linkKind = dataInputStream.readUnsignedByte();
                sprite.state = linkKind;
                if (linkKind == 0) {
                    sprite.partner = sprites[dataInputStream.readUnsignedByte()];
                } else if (linkKind == 1) {
                    sprite.partner = new short[4];
                    for (int k = 0; k < 4; ++k) {
                        ((short[])sprite.partner)[k] = (short)dataInputStream.readUnsignedByte();
                    }
                }
            }
            this.setProgress(60);
            final int checkpointCount;
            // The block is also built for level numbers divisible by 11, which get extra scripted
            // checkpoints even when the level record has none.
            if ((checkpointCount = dataInputStream.readUnsignedByte()) > 0 || levelNumber % 11 == 0) {
                int capacity = checkpointCount;
                // The extra slots must match the writes below. Level 11 needs 7 (1 + 6), level 22
                // needs 9 (1 + 8) and level 33 needs 5.
                if (levelNumber == 11) {
                    capacity += 7;
                } else if (levelNumber == 22) {
                    capacity += 9;
                } else if (levelNumber == 33) {
                    capacity += 5;
                }
                checkpoints = new short[capacity];
                checkpointFlags = new byte[capacity];
                checkpointText = new byte[capacity];
                for (int l = 0; l < checkpointCount; ++l) {
                    checkpoints[l] = dataInputStream.readShort();
                    checkpointFlags[l] = (byte)dataInputStream.readUnsignedByte();
                    checkpointText[l] = (byte)dataInputStream.readUnsignedByte();
                }
                if (levelNumber == 11) {
                    // A slot at position 10000 with flag 0 is followed by six slots at position 0.
                    // Since cameraX is never below 0, each of those fires as soon as the one
                    // before it is passed and shows texts 12 to 17 in turn.
                    checkpoints[checkpointCount] = 10000;
                    for (int m = 0; m < 6; ++m) {
                        checkpoints[checkpointCount + m + 1] = 0;
                        checkpointFlags[checkpointCount + m + 1] = 0;
                        checkpointText[checkpointCount + m + 1] = (byte)(m + 12);
                    }
                }
                else if (levelNumber == 22) {
                    // Places the player 3 units along and 1 unit up for this level's scripted
                    // opening.
                    player.setPosition(196608, 65536);
                    checkpoints[checkpointCount] = 10000;
                    for (int m = 0; m < 8; ++m) {
                        checkpoints[checkpointCount + m + 1] = 0;
                        checkpointFlags[checkpointCount + m + 1] = 0;
                        checkpointText[checkpointCount + m + 1] = (byte)(m + 22);
                    }
                }
                else if (levelNumber == 33) {
                    // Two far checkpoints at 10000 alternate with message slots at 0: text 35
                    // after the first, then 36 and 37 after the second.
                    checkpoints[checkpointCount] = 10000;
                    checkpoints[checkpointCount + 2] = 10000;
                    checkpoints[checkpointCount + 1] = 0;
                    checkpointFlags[checkpointCount + 1] = 0;
                    checkpointText[checkpointCount + 1] = 35;
                    for (int m = 0; m < 2; ++m) {
                        checkpoints[checkpointCount + m + 3] = 0;
                        checkpointFlags[checkpointCount + m + 3] = 0;
                        checkpointText[checkpointCount + m + 3] = (byte)(m + 36);
                    }
                }
            }
            checkpointIndex = 0;
            this.setProgress(70);
            // The column count is read as a short. For example, 40 columns give 40 background
            // bytes, 160 map cells and a levelWidth of 120 units.
            dataInputStream.readFully(bgColumns = new byte[levelWidth = dataInputStream.readShort()]);
            this.setProgress(80);
            dataInputStream.readFully(columnMap = new byte[levelWidth * 4]);
            levelWidth *= 3;
            this.setProgress(90);
            cameraX = 0;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        boolean hasWalls;
        boolean hasLedges = hasWalls = false;
        // Scans every cell so the ledge, tile and wall tables are read only when the level uses
        // them.
        for (int cell = 0; cell < columnMap.length; ++cell) {
            if (columnMap[cell] == 1) {
                hasLedges = true;
            }
            if (columnMap[cell] > 1) {
                hasWalls = true;
            }
        }
        if (hasWalls) {
            wallPixels = loadShortTable(27);
        }
        if (hasLedges) {
            ledgePixels = loadShortTable(20);
            tilePixels = loadShortTable(32);
        }
        if (digitPixels == null) {
            final Image image;
            final Graphics graphics;
            (graphics = (image = DirectUtils.createImage(70, 8, 0)).getGraphics()).setColor(-1);
            graphics.setFont(font);
            graphics.drawString("0123456789", 0, 6, 68);
            DirectUtils.getDirectGraphics(graphics).getPixels(digitPixels = new short[560], 0, 70, 0, 0, 70, 8, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
        // Clears the end-of-level flags and timer before update runs the level.
        levelCleared = false;
        levelEnding = false;
        stateTimer = 0;
        // Sets light 0 to level 100 through the Nokia device control API.
        DeviceControl.setLights(0, 100);
    }

    /**
     * Drops per-level sprites, sheets, terrain tables and sounds between games. The HUD and digit
     * pixels are kept, and the cached table indexes go back to 0.
     */
    final void releaseLevel() {
        columnMap = null;
        player = null;
        sprites = null;
        spriteList = null;
        tilePixels = null;
        ledgePixels = null;
        wallPixels = null;
        Sprite.spriteSheets = null;
        bgPixels = null;
        spritePixels = null;
        for (int i = 0; i < 5; ++i) {
            sounds[i] = null;
        }
        groundTableIndex = 0;
        bgTableIndex = 0;
    }

    /**
     * Tests whether other touches sprite. Lanes must be equal, or within half a unit when other is
     * type 99. Each box is shrunk by 8192 (2 px) on each side, so x and altitude ranges must
     * overlap by more than that; the "- -8192" terms add 8192.
     */
    static final boolean overlaps(final Sprite sprite, final Sprite other) {
        int laneTolerance = 0;
        if (other.type == 99) {
            laneTolerance = 32768;
        }
        return other.lane >= sprite.lane - laneTolerance && other.lane <= sprite.lane + laneTolerance && other.worldX > sprite.worldX - other.width - -8192 && other.worldX < sprite.worldX + sprite.width - 8192 && other.altitude > sprite.altitude - other.height - -8192 && other.altitude < sprite.altitude + sprite.height - 8192;
    }

    /**
     * Queues sound 0 in slot 4 so runFrames plays it on its next pass. Type 64 adds 20 health, 65
     * adds 10, 67 a life, and 66 adds 100 points, or 200 if within 2000 ms of the previous 66.
     * Health is then capped at 40, so 30 plus 20 gives 40.
     */
    final void collectItem(final int itemType) {
        sounds[4] = sounds[0];
        if (itemType == 64) {
            player.health += 20;
        } else if (itemType == 65) {
            player.health += 10;
        } else if (itemType == 67) {
            lives++;
        } else if (itemType == 66) {
            if (Sprite.time - lastBonusTime < 2000) {
                addScore(200);
            } else {
                addScore(100);
            }
            lastBonusTime = Sprite.time;
        }
        if (player.health > 40) {
            player.health = 40;
        }
    }

    /**
     * Advances one frame by elapsed milliseconds and returns false to stop runFrames. Screens 2
     * and 7 wait for screenDone, screens 3 and 4 use lives as a running clock for paint, and only
     * screen 5 runs gameplay. An open menu pauses the whole world.
     */
    final boolean update(final int elapsed) {
        if (exitRequested) {
            return false;
        }
        if (screenState == 2 || screenState == 7) {
            return !screenDone;
        }
        if (screenState == 4 || screenState == 3) {
            lives += elapsed;
            return !screenDone;
        }
        if (screenState != 5) {
            return true;
        }
        if (menuOpen) {
            return true;
        }
        // Fires once cameraX reaches the next checkpoint. A flag of 0 turns it into a message stop
        // that freezes the world until a key is pressed after 1000 ms.
        if (!atCheckpoint && checkpoints != null && checkpointIndex < checkpoints.length && cameraX >= checkpoints[checkpointIndex] << 16) {
            atCheckpoint = true;
            if (checkpointFlags[checkpointIndex] == 0) {
                levelEnding = true;
                checkpointTimer = 0;
            }
        }
        // While a message stop is open, only checkpointTimer runs. Otherwise, at the end of a
        // level the world keeps moving for 1000 ms, stays frozen until 4000 ms, and then the frame
        // loop ends. Choosing "Main Menu" sets stateTimer to 5000 so the next frame ends the
        // level.
        if (levelEnding) {
            if (atCheckpoint) {
                checkpointTimer += elapsed;
                return true;
            }
            stateTimer += elapsed;
            if (stateTimer >= 4000) {
                return false;
            }
            if (stateTimer >= 1000) {
                return true;
            }
        }
        // Sprite.time advances only during unpaused play, so every timer based on it stops while
        // the menu is open.
        Sprite.time += elapsed;
        timeLeft -= elapsed;
        // Holding 5 or 9 on the ground for 500 ms calls activate(3) on every frame until the key
        // is released and keyHoldStart is cleared.
        if (!autoScroll && !player.airborne && keyHoldStart != 0 && Sprite.time - keyHoldStart >= 500) {
            player.activate(3);
        }
        // Rebuilds the array before the loop so items removed in the previous frame are no longer
        // visited.
        if (spritesDirty) {
            sprites = new Sprite[spriteList.size()];
            spriteList.copyInto(sprites);
            spritesDirty = false;
        }
        // noEnemiesLeft stays true only if no enemy below type 22 is still in play.
        // noEnemiesVisible stays true only if none has been activated. The min and max track
        // activated enemies on the same 4-unit offset as the camera target.
        boolean noEnemiesLeft = true;
        boolean noEnemiesVisible = true;
        int minEnemyX = Integer.MAX_VALUE;
        int maxEnemyX = Integer.MIN_VALUE;
        // The whole sprite pass is skipped while the player is dying.
        for (int i = 0; !player.dying && i < sprites.length; ++i) {
            final Sprite sprite;
            // Skips the player, types 22 to 63, dying sprites and stunned type 2 sprites when
            // checking activation and enemy presence.
            if ((sprite = sprites[i]) != player && (sprite.type < 22 || sprite.type >= 64) && !sprite.dying && (sprite.type != 2 || !sprite.stunned)) {
                int screenX;
                // Screen x in pixels is ((worldX + lane - cameraX) >> 12) - 12. A sprite becomes
                // alive once that is between minus its width and 128, and it then stays alive.
                if (!sprite.alive && (screenX = (sprite.worldX + sprite.lane - cameraX >> 12) - 4 - 8) > -(sprite.width >> 12) && screenX < 128) {
                    sprite.alive = true;
                }
                if (sprite.type < 22) {
                    noEnemiesLeft = false;
                    if (sprite.alive) {
                        noEnemiesVisible = false;
                        int enemyX;
                        if ((enemyX = sprite.worldX + sprite.lane - 262144) < minEnemyX) {
                            minEnemyX = enemyX;
                        }
                        if (enemyX > maxEnemyX) {
                            maxEnemyX = enemyX;
                        }
                    }
                }
            }
            // Items (64 to 98) and types 100 and above do not tick, except type 99.
            if (sprite.type < 64 || sprite.type == 99) {
                sprite.tick(elapsed);
            }
            // Reads the map cell under a grounded enemy's centre. For example, a centre at 7.5
            // units is in column 2 (7.5 / 3), and in lane 1 that gives cell 2 * 4 + 3 - 1 = 10.
            // Cell 1 clips the enemy, 2 gives speedFactor 200, 3 gives 50, and anything else gives
            // 100.
            if (sprite.type < 22 && !sprite.airborne && sprite.solid) {
                if (!sprite.clipped) {
                    if (sprite.worldX > 0 && ((sprite.worldX + sprite.width / 2) / 3 >> 16) * 4 + 3 < columnMap.length) {
                        sprite.speedFactor = 100;
                        switch (columnMap[(sprite.worldX + sprite.width / 2 >> 16) / 3 * 4 + 3 - (sprite.lane >> 16)]) {
                            case 1: {
                                sprite.clipped = true;
                                break;
                            }
                            case 2: {
                                sprite.speedFactor = 200;
                                break;
                            }
                            case 3: {
                                sprite.speedFactor = 50;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } else if (columnMap[(sprite.worldX + sprite.width / 2 >> 16) / 3 * 4 + 3 - (sprite.lane >> 16)] != 1) {
                    sprite.direction = 0;
                    sprite.targetLane = sprite.lane;
                }
            }
            // A clipped sprite that has fallen below -5 units is marked dying, not alive and
            // removed.
            if (sprite.clipped && sprite.altitude < -327680) {
                sprite.dying = true;
                sprite.alive = false;
                sprite.removed = true;
                sprite.direction = 0;
                sprite.clipped = false;
            }
            // Type 44 is blocked for 10 points by a player guarding while facing right, and
            // otherwise deals 25 damage with knockback. Either way it becomes type 23, and
            // continue skips every later check for it this frame.
            if (sprite.type == 44 && !player.stunned) {
                if (overlaps(player, sprite)) {
                    if (player.facingRight && player.guarding) {
                        addScore(10);
                    } else {
                        player.takeDamage(25);
                        player.knockback = -500;
                    }
                    sprite.configure(23);
                    sprite.stateTime = Sprite.time;
                    sprite.direction = 0;
                    continue;
                }
            } else if (sprite.type == 45 && overlaps(player, sprite)) {
                sprite.configure(23);
                sprite.stateTime = Sprite.time;
                sprite.direction = 0;
                sprite.altitude = 32768;
                player.takeDamage(25);
                player.knockback = -500;
                continue;
            }
            if (sprite.alive) {
                // On contact a type 2 sprite dies and deals 10 damage. The knockback pushes the
                // player away from it: -500 when the sprite is to the right.
                if (sprite.type == 2 && !sprite.stunned) {
                    if (overlaps(player, sprite)) {
                        sprite.dying = true;
                        sprite.stateTime = Sprite.time;
                        sprite.alive = false;
                        player.takeDamage(10);
                        player.knockback = ((sprite.worldX > player.worldX) ? -500 : 500);
                    }
                } else if (sprite.type == 6 && sprite.state == 0) {
                    if (overlaps(player, sprite)) {
                        sprite.state = 1;
                        Sprite.controlsMirrored = true;
                        player.direction = -player.direction;
                        player.facingRight = !player.facingRight;
                    }
                } else if (sprite.type == 9 && sprite.engaged && !player.stunned && sprite.state == 2 && sprite.verticalSpeed < 0) {
                    if (overlaps(player, sprite)) {
                        player.takeDamage(15);
                        player.knockback = (sprite.facingRight ? -1000 : 1000);
                        sprite.health -= 2;
                        sprite.state = 3;
                    }
                } else if (sprite.type == 11) {
                    // A falling type 11 hurts on contact for 20. At rest and not yet active, it is
                    // set off by an engaged player in state 1 or lower who is in the same lane
                    // (within half a unit) and whose altitude plus 1 unit is above the sprite's
                    // plus 3.75 units.
                    if (!player.stunned && sprite.verticalSpeed < 0) {
                        if (overlaps(player, sprite)) {
                            player.takeDamage(20);
                        }
                    } else if (!sprite.active && sprite.verticalSpeed == 0 && player.engaged && player.state <= 1 && Math.abs(sprite.lane - player.lane) < 32768 && player.altitude + 65536 > sprite.altitude + 245760) {
                        // The sprite's centre must be in front of the player's centre: up to 2.5
                        // units ahead when facing right, or up to 1 unit behind the player's x
                        // when facing left.
                        if (player.facingRight && sprite.worldX + sprite.width / 2 > player.worldX + player.width / 2 && sprite.worldX + sprite.width / 2 < player.worldX + 163840) {
                            sprite.active = true;
                            sprite.stateTime = Sprite.time;
                        } else if (!player.facingRight && sprite.worldX + sprite.width / 2 < player.worldX + player.width / 2 && sprite.worldX + sprite.width / 2 > player.worldX - 65536) {
                            sprite.active = true;
                            sprite.stateTime = Sprite.time;
                        }
                    }
                } else if (sprite.type >= 64 && sprite.type < 80) {
                    // Records the item for the HUD icon, applies it and removes it from
                    // spriteList. The snapshot is rebuilt next frame, and continue skips the
                    // attack check for this item.
                    if (overlaps(player, sprite)) {
                        pickupSprite = sprite;
                        pickupTime = Sprite.time;
                        collectItem(sprite.type);
                        spriteList.removeElement(sprite);
                        spritesDirty = true;
                        continue;
                    }
                } else if (sprite.type == 99) {
                    // A type 99 sprite works as a barrier. Moving type 11 sprites bounce back, and
                    // other enemies are put back on the side they came from: to its left if they
                    // were moving or knocked right, otherwise 3 px past its worldX. Both lose
                    // their motion.
                    for (int j = 0; j < sprites.length; ++j) {
                        final Sprite other;
                        if ((other = sprites[j]).type == 11 && other.direction != 0) {
                            if (overlaps(other, sprite)) {
                                other.direction = -other.direction;
                                sprite.stateTime = Sprite.time - 500;
                            }
                        } else if (other.type < 22 && other.type != 11 && other != sprite && overlaps(other, sprite)) {
                            if (other.direction > 0 || other.knockback > 0) {
                                other.worldX = sprite.worldX - other.width;
                            } else {
                                other.worldX = sprite.worldX + 12288;
                            }
                            other.direction = 0;
                            other.knockback = 0;
                        }
                    }
                } else if ((player.verticalSpeed < 0 && sprite.type > 2 && sprite.type < 22) || (sprite.type >= 96 && !sprite.stunned)) {
                    if (overlaps(player, sprite) && Sprite.lastAltitude > sprite.height + sprite.altitude - 8192) {
                        sprite.react();
                        player.airborne = true;
                        Sprite.doubleJumped = false;
                        player.verticalSpeed = 134348;
                    }
                }
            }
            // Attack reach for an engaged player not in state 3. Targets are alive types 2 to 21,
            // types 42 to 95, and type 100, in the same lane and at an altitude within half a
            // unit. Reach is 2.5 units ahead when facing right and 1 unit behind the player's x
            // when facing left.
            if (player.engaged && player.state != 3 && !sprite.stunned && !sprite.dying) {
                if (((sprite.type >= 2 && sprite.type < 22 && sprite.alive) || (sprite.type >= 42 && sprite.type < 96) || sprite.type == 100) && Math.abs(sprite.lane - player.lane) < 32768 && Math.abs(sprite.altitude - player.altitude) < 32768) {
                    if (player.facingRight && sprite.worldX + sprite.width > player.worldX + player.width && sprite.worldX < player.worldX + 163840) {
                        sprite.interact(player);
                    } else if (!player.facingRight && sprite.worldX < player.worldX && sprite.worldX + sprite.width > player.worldX - 65536) {
                        sprite.interact(player);
                    }
                }
            }
        }
        // Running out of time kills the player unless the level is already cleared.
        if (!levelCleared && timeLeft < 0) {
            player.dying = true;
        }
        if (player.dying) {
            levelCleared = false;
            noEnemiesLeft = false;
            stateTimer += elapsed;
            // After 1000 ms of dying, a life is spent to respawn at the level start with full time
            // and checkpoints from the first. With no lives left, levelEnding lets stateTimer run
            // on to 4000, and run() then stops the game because levelCleared is false.
            if (stateTimer >= 1000) {
                if (atCheckpoint) {
                    atCheckpoint = false;
                }
                if (lives > 0 && stateTimer >= 1000) {
                    player.health = 40;
                    lives--;
                    cameraX = 0;
                    player.altitude = 196608;
                    player.verticalSpeed = 65536;
                    player.reset();
                    player.airborne = true;
                    player.facingRight = true;
                    player.alive = true;
                    player.partner = null;
                    Sprite.controlsMirrored = false;
                    stateTimer = 0;
                    timeLeft = initialTime;
                    checkpointIndex = 0;
                    // Level 33 cuts its list back to the first 4 sprites and resets sprite 2's
                    // state, dropping anything added during play.
                    if (level == 33) {
                        spriteList.setSize(4);
                        spritesDirty = true;
                        sprites[2].state = 0;
                    }
                    // The loop walks the old snapshot, so removals from spriteList take effect
                    // only when spritesDirty rebuilds sprites. By operator precedence, any type
                    // 100 is reset as well as non-player enemies.
                    for (int k = 0; k < sprites.length; ++k) {
                        final Sprite sprite;
                        if ((sprite = sprites[k]) != player && sprite.type < 22 || sprite.type == 100) {
                            sprite.reset();
                        }
                        if (sprite.type == 42) {
                            spriteList.removeElement(sprite);
                        } else if (sprite.type == 22 && sprite.state == 2) {
                            sprite.configure(2);
                            sprite.reset();
                        }
                    }
                    spritesDirty = true;
                } else if (lives == 0) {
                    levelEnding = true;
                }
            }
        }
        // Auto-scroll keeps the player 0.75 unit right of the screen's left edge, clamped to 0 and
        // to levelWidth - 8 units so the 8-unit screen never passes the level end.
        if (autoScroll) {
            cameraX = player.worldX + player.lane - 49152;
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraX > levelWidth - 8 << 16) {
                cameraX = levelWidth - 8 << 16;
            }
        } else if (atCheckpoint) {
            // Locks the camera on the checkpoint and keeps the player between 0.5 and 7.5 units
            // from the screen's left edge. The lock lifts once no activated enemy remains.
            cameraX = checkpoints[checkpointIndex] << 16;
            if (player.worldX > cameraX + 491520 - player.lane) {
                player.worldX = cameraX + 491520 - player.lane;
                player.direction = 0;
            } else if (player.worldX < cameraX + 32768 - player.lane) {
                player.worldX = cameraX + 32768 - player.lane;
                player.direction = 0;
            }

            if (noEnemiesVisible) {
                atCheckpoint = false;
                checkpointIndex++;
            }
        } else {
            int leadOffset = 0;
            // Aims the screen's left edge 4 units left of the player, plus 1.75 units (7 << 14)
            // per step of direction, so running at direction 2 leads by 3.5 units.
            int targetX = player.worldX + player.lane - 262144 + (player.direction * 7 << 14);
            // With active enemies, keeps them at least 1.75 units inside the target. If they
            // spread past both sides, the target centres on their midpoint. The result is then
            // held within 3.5 units of the player's position, shifted 1.75 units forward when the
            // target has fallen behind the way the player faces.
            if (minEnemyX != Integer.MAX_VALUE) {
                if (minEnemyX < targetX - 114688) {
                    if (maxEnemyX > targetX + 114688) {
                        targetX = (minEnemyX + maxEnemyX) / 2;
                    } else {
                        targetX = minEnemyX + 114688;
                    }
                } else if (maxEnemyX > targetX + 114688) {
                    targetX = maxEnemyX - 114688;
                }

                if (player.facingRight && targetX < player.worldX + player.lane - 262144) {
                    leadOffset = 114688;
                }
                if (!player.facingRight && targetX > player.worldX + player.lane - 262144) {
                    leadOffset = -114688;
                }
                if (targetX < player.worldX + player.lane - 262144 + leadOffset - 229376) {
                    targetX = player.worldX + player.lane - 262144 + leadOffset - 229376;
                } else if (targetX > player.worldX + player.lane - 262144 + leadOffset + 229376) {
                    targetX = player.worldX + player.lane - 262144 + leadOffset + 229376;
                }
            }

            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX > levelWidth - 8 << 16) {
                targetX = levelWidth - 8 << 16;
            }

            // Eases toward the target at 6 units per second, or 12 when direction is ±2, and never
            // overshoots. For example, 20 ms gives (60 << 17) / 1000 = 7864, about 0.12 unit.
            if (cameraX < targetX) {
                if (player.direction == -2 || player.direction == 2) {
                    cameraX += (6 * elapsed << 17) / 1000;
                } else {
                    cameraX += (3 * elapsed << 17) / 1000;
                }
                if (cameraX > targetX) {
                    cameraX = targetX;
                }
            }

            if (cameraX > targetX) {
                if (player.direction == -2 || player.direction == 2) {
                    cameraX -= (6 * elapsed << 17) / 1000;
                } else {
                    cameraX -= (3 * elapsed << 17) / 1000;
                }
                if (cameraX < targetX) {
                    cameraX = targetX;
                }
            }
        }

        // The level is cleared when no enemies remain and either the level number is 11 more than
        // a multiple of 22 or the player is within 2 units of the end. Level 33 also needs every
        // checkpoint passed. Leftover time is worth 20 points per whole second: 37500 ms gives
        // 740.
        if (!levelCleared && noEnemiesLeft && ((level - 11) % 22 == 0 || player.worldX + player.lane - 49152 >= (levelWidth - 2 << 16)) && (level != 33 || checkpointIndex >= checkpoints.length)) {
            levelCleared = true;
            levelEnding = true;
            addScore(timeLeft / 1000 * 20);
        }

        return true;
    }

    /**
     * Gives one life each time score reaches bonusStep and then doubles the step (1000, 2000, 4000
     * from the start run() sets). A single large gain that crosses two steps still gives only one
     * life.
     */
    static final void addScore(final int points) {
        score += points;
        if (score >= bonusStep) {
            ++lives;
            bonusStep *= 2;
        }
    }

    /**
     * Everything is drawn inside a translated and clipped 128x128 square. States above 2 other
     * than 7 draw artwork, while states 1, 2 and 7 draw on black or white.
     */
    public final void paint(final Graphics graphics) {
        graphics.translate(offsetX, offsetY);
        graphics.setClip(0, 0, 128, 128);
        if (screenState > 2 && screenState != 7) {
            graphics.setFont(GameCanvas.font);
            final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            if (screenState == 3) {
                // Name entry draws the HUD table (loaded from table 52 in loadHighScores) as a
                // backdrop under a half-transparent black layer. It shows the score kept in
                // cameraX and underlines the current letter 8 px per cursor step from x 52.
                directGraphics.drawPixels(hudPixels, false, 0, 128, 0, 0, 128, 128, 0, 444);
                directGraphics.setARGBColor(2130706432);
                graphics.fillRect(0, 0, 128, 128);
                graphics.setColor(16777215);
                drawText(graphics, "Congratulations!", 32);
                drawText(graphics, cameraX + " points", 64);
                drawText(graphics, new String(nameChars), 96);
                graphics.drawLine(40 + 12 + nameCursor * 8, 100, 40 + 12 + nameCursor * 8 + 8, 100);
                return;
            }
            if (screenState == 4) {
                directGraphics.drawPixels(hudPixels, false, 0, 128, 0, 0, 128, 128, 0, 444);
                // The credits screen uses lives as a clock on a 15000 ms cycle: backdrop only for
                // the first 5000 ms, credits from 5000, and the score table from 10000. Drawing
                // alternates every 500 ms between two sprite frames.
                if (lives % 15000 > 5000) {
                    directGraphics.setARGBColor(2130706432);
                    graphics.fillRect(0, 0, 128, 128);
                    graphics.setColor(16777215);
                    if (lives % 15000 > 10000) {
                        for (int i = 0; i < 5; ++i) {
                            graphics.drawString(highScoreNames[i], 20, 16 * (i + 1), 68);
                            graphics.drawString(Integer.toString(highScores[i]), 102, 16 * (i + 1), 72);
                            graphics.drawString("Press # to exit now", 64, 106, 65);
                        }
                    } else {
                        drawText(graphics, "Game Design", 16);
                        drawText(graphics, "Jean Dupont", 28);
                        drawText(graphics, "Code", 46);
                        drawText(graphics, "Marc Martin", 58);
                        drawText(graphics, "Graphics", 76);
                        drawText(graphics, "Paul Durand", 88);
                        graphics.drawString("studio.example/yata", 64, 106, 65);
                    }
                }
                if (lives % 1000 > 500) {
                    directGraphics.drawPixels(bgPixels, true, 0, 52, 38, 112, 52, 14, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    directGraphics.drawPixels(spritePixels, true, 0, 52, 102, 0, 26, 32, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                } else {
                    directGraphics.drawPixels(spritePixels, true, 26, 52, 101, 3, 26, 32, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                return;
            }
            // Sprite's static graphics fields must be set before render is called on any sprite.
            Sprite.graphics = graphics;
            Sprite.directGraphics = DirectUtils.getDirectGraphics(graphics);
            drawWorld(Sprite.directGraphics);
            // Counting sort of the sprites by depth lane, then draw from back to front
            final int count;
            final int[] order = new int[count = sprites.length];
            final int[] lanes = new int[count];
            final int[] buckets = new int[25];
            for (int j = 0; j < count; ++j) {
                // Lanes in eighths of a unit, so lanes 0 to 3 units fall into buckets 0 to 24.
                lanes[j] = sprites[j].lane * 8 >> 16;
            }
            for (int k = 0; k < count; ++k) {
                buckets[lanes[k]]++;
            }
            for (int l = 1; l < 25; ++l) {
                buckets[l] += buckets[l - 1];
            }
            for (int m = 0; m < count; ++m) {
                final int lane = lanes[m];
                buckets[lane]--;
                order[buckets[lane]] = m;
            }
            // Walks the sorted order from the end, so sprites in higher lanes are drawn first and
            // lower lanes overlap them.
            for (int index = count - 1; index >= 0; --index) {
                sprites[order[index]].render(cameraX);
            }
            this.drawHud(graphics);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        if (screenState == 2) {
            graphics.setFont(font);
            graphics.setColor(16777215);
            // Shows locale string 38 + lives. keyPressed counts presses in lives, so the first
            // press changes the message and the second ends the screen.
            drawText(graphics, GameCanvas.localeStrings[38 + GameCanvas.lives], 48);
            return;
        }
        if (screenState == 7) {
            // Before any key press the title image shows on white, after one press the notice text
            // shows, and a second press ends the screen.
            if (lives == 0) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(titleImage, 30, 48, 20);
                return;
            }
            graphics.setFont(font);
            graphics.setColor(16777215);
            drawText(graphics, "Yata!! is a trademark of Example Studio. All rights reserved.", 100);
            return;
        } else {
            // Loading screen: level number, progress bar and that level's locale message for
            // levels 1 to 33.
            graphics.setColor(-256);
            if (level > 0) {
                drawText(graphics, "Level " + level, 19);
            }
            graphics.setFont(font);
            drawText(graphics, "Loading ...", 100);
            graphics.setColor(16777215);
            graphics.drawRect(13, 110, 102, 8);
            graphics.setColor(32767);
            graphics.fillRect(14, 111, progress, 7);
            if (level > 0 && level <= 33) {
                graphics.setColor(-1);
                drawText(graphics, GameCanvas.localeStrings[levelMsgIndex[level - 1]], 52);
            }
        }
    }

    /**
     * firstColumn is the 3-unit column at the screen's left edge, and scroll is the pixel offset
     * into it. For cameraX 7.5 units (491520), firstColumn = 163840 >> 16 = 2 and scroll = (491520
     * - 393216) >> 12 = 24. Up to four 48 px columns fill the 128 px width.
     */
    final void drawWorld(final DirectGraphics directGraphics) {
        final int firstColumn = cameraX / 3 >> 16;
        final int scroll = cameraX - (firstColumn * 3 << 16) >> 12;

        for (int i = 0; i < 4 && (i + firstColumn < levelWidth / 3 && 48 * i - scroll < 128); ++i) {
            // The background uses bgColumns as an image index times 48 px across a strip that is
            // bgPixels.length / 80 wide. The 48x48 ground piece is drawn below it at y 80.
            directGraphics.drawPixels(bgPixels, false, bgColumns[i + firstColumn] * 48, bgPixels.length / 80, 48 * i - scroll, 0, 48, 80, 0, 444);
            directGraphics.drawPixels(spritePixels, false, 0, 48, 48 * i - scroll, 80, 48, 48, 0, 444);
        }
        // Lookup tables into the tile strip, which is 422 px wide. Entries run * 2 and run * 2 + 1
        // give the left and main pieces for a run of consecutive lane cells of value 1, and entry
        // 8 + run replaces the left piece when the previous column has the same cell.
        final int[] widths = { 15, 48, 34, 33, 51, 14, 64, 0, 15, 33, 51, 64 };
        final int[] offsets = { 0, 15, 63, 97, 130, 181, 358, 0, 195, 210, 243, 294 };
        // Starts one column off the left edge because each lane is drawn 16 px further left from a
        // 30 px start and 12 px lower, so the previous column can still reach the screen.
        for (int j = -1; j < 4; ++j) {
            if (j + firstColumn >= 0) {
                if (j + firstColumn >= levelWidth / 3) {
                    break;
                }
                if (48 * j - scroll - 18 >= 128) {
                    break;
                }
                int run = 0;
                for (int k = 0; k < 4; ++k) {
                    final byte cell;
                    if ((cell = columnMap[(j + firstColumn) * 4 + k]) == 1) {
                        if (j + firstColumn > 0 && columnMap[(j + firstColumn - 1) * 4 + k] != 1) {
                            directGraphics.drawPixels(GameCanvas.tilePixels, true, offsets[run * 2], 422, 48 * j - scroll + 30 - k * 16 - widths[run * 2] + 16 * (run + 1), 80 + k * 12, widths[run * 2], 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        } else {
                            directGraphics.drawPixels(GameCanvas.tilePixels, true, offsets[8 + run], 422, 48 * j - scroll + 30 - k * 16 - widths[8 + run] + 16 * (run + 1), 80 + k * 12, widths[8 + run], 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        }
                        directGraphics.drawPixels(GameCanvas.tilePixels, true, offsets[run * 2 + 1], 422, 48 * j - scroll + 30 - k * 16 + 16 * (run + 1), 80 + k * 12, widths[run * 2 + 1], 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        if (k < 3 && columnMap[(j + firstColumn) * 4 + k + 1] != 1) {
                            // A 2 px edge strip is drawn under a cell of value 1 when the next
                            // lane's cell is not 1.
                            directGraphics.drawPixels(GameCanvas.ledgePixels, true, 0, 48, 48 * j - scroll + 30 - k * 16, 90 + k * 12, 48, 2, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        }
                        ++run;
                    } else {
                        run = 0;
                        if (cell >= 2) {
                            // Each wall image is 65x12 = 780 pixels, so cell value c selects image
                            // c - 2 in wallPixels.
                            directGraphics.drawPixels(GameCanvas.wallPixels, true, 780 * (cell - 2), 65, 48 * j - scroll + 30 - k * 16, 80 + k * 12, 65, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        }
                    }
                }
            }
        }
    }

    // Draws centred text, wrapping it at spaces (or anywhere if needed) to fit 128 pixels
    static final void drawText(final Graphics graphics, String text, int y) {
        final Font font = graphics.getFont();
        // Each pass draws one line and keeps the rest. lineEnd stops at the last space before the
        // text reaches 128 px.
        while (font.stringWidth(text) > 128) {
            int nextSpace = 0;
            int lineEnd;
            for (lineEnd = 0; lineEnd < text.length(); lineEnd = nextSpace) {
                if ((nextSpace = text.indexOf(32, lineEnd + 1)) == -1) {
                    nextSpace = text.length();
                }
                if (font.substringWidth(text, 0, nextSpace) >= 128) {
                    break;
                }
            }
            // When even the first word is too wide, characters are counted until the width reaches
            // 128 and one is taken back, so the word is cut without dropping a character.
            if (lineEnd == 0) {
                for (lineEnd = 0; lineEnd < text.length() && font.substringWidth(text, 0, lineEnd) < 128; ++lineEnd) {}
                --lineEnd;
                nextSpace = -1;
            }
            graphics.drawSubstring(text, 0, lineEnd, 64, y, 65);
            if (nextSpace == -1) {
                text = text.substring(lineEnd);
            } else {
                text = text.substring(lineEnd + 1);
            }
            y += 10;
        }
        graphics.drawString(text, 64, y, 65);
    }

    /**
     * Draws the menu choice, checkpoint message, end or timer text, health bar, lives, score, a
     * pickup icon for 1000 ms and the carried partner.
     */
    final void drawHud(final Graphics graphics) {
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setColor(-1);
        if (menuOpen) {
            drawText(graphics, "<" + menuItems[menuIndex] + ">", 120);
        }
        if (atCheckpoint && checkpointFlags[checkpointIndex] == 0) {
            drawText(graphics, localeStrings[checkpointText[checkpointIndex]], 22);
        }
        if (stateTimer > 1000) {
            if (!levelCleared) {
                drawText(graphics, "Game Over", 32);
            } else {
                drawText(graphics, "Level Cleared", 32);
            }
        } else if (!levelEnding && timeLeft > 0) {
            // The timer blinks below 10 seconds: timeLeft / 250 % 2 switches it on and off every
            // 250 ms.
            if (timeLeft >= 10000 || timeLeft / 250 % 2 == 0) {
                GameCanvas.drawNumber(directGraphics, 64, 20, timeLeft / 1000);
            }
        } else if (timeLeft <= 0) {
            drawText(graphics, "Out of Time", 32);
        }
        directGraphics.drawPixels(hudPixels, true, 0, 32, 0, 0, 32, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        // Full health of 40 fills 21 px, and 30 health gives 21 * 30 / 40 = 15 px.
        final int healthWidth = 21 * player.health / 40;
        graphics.setColor(16760832);
        graphics.fillRect(10, 4, healthWidth, 6);
        graphics.setColor(16769119);
        graphics.fillRect(10, 5, healthWidth, 4);
        drawNumber(directGraphics, 42, 3, GameCanvas.lives);
        drawNumber(directGraphics, 80, 3, GameCanvas.score);
        if (pickupSprite != null && Sprite.time - pickupTime < 1000) {
            if (pickupSprite.type == 67) {
                directGraphics.drawPixels(pickupSprite.image, true, 0, 30, 110, 0, 15, 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else {
                directGraphics.drawPixels(pickupSprite.image, true, 0, pickupSprite.width >> 12, 110, 0, pickupSprite.width >> 12, pickupSprite.height >> 12, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
        if (player.partner != null) {
            directGraphics.drawPixels(((Sprite)player.partner).image, true, 0, 17, 108, 118, 17, 6, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Key handling depends on screenState. State 1 ignores keys, states 2 and 7 count presses in
     * lives, state 3 edits and saves a name, state 4 chooses a start level, and play handles the
     * menu, message stops and movement.
     */
    protected final void keyPressed(final int keyCode) {
        if (screenState == 1) {
            return;
        }
        int gameAction = this.getGameAction(keyCode);
        if (screenState == 2 || screenState == 7) {
            lives++;
            if (lives == 2) {
                screenDone = true;
            }
            return;
        }
        if (screenState == 3) {
            if (screenDone) {
                return;
            }
            if (gameAction == LEFT) {
                // Adding 2 modulo 3 moves the cursor left with wrap, so 0 goes to 2.
                nameCursor = (nameCursor + 2) % 3;
            } else if (gameAction == RIGHT) {
                nameCursor = (nameCursor + 1) % 3;
            } else if (gameAction == UP) {
                // Cycles through the 37 allowed characters with wrap, so '9' goes up to 'A' and
                // 'A' goes down to '9'.
                final int next = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".indexOf(nameChars[nameCursor]) + 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".length();
                nameChars[nameCursor] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".charAt(next);
            } else if (gameAction == DOWN) {
                final int previous = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".indexOf(nameChars[nameCursor]) - 1 + "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".length()) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".length();
                nameChars[nameCursor] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".charAt(previous);
            }
            if (gameAction == FIRE) {
                // levelWidth holds the new entry's rank from loadHighScores. Lower entries shift
                // down one place and the last one drops off.
                for (int i = 4; i > levelWidth; --i) {
                    highScores[i] = highScores[i - 1];
                    highScoreNames[i] = highScoreNames[i - 1];
                }
                highScores[levelWidth] = cameraX;
                highScoreNames[levelWidth] = new String(nameChars);
                try {
                    final RecordStore recordStore = RecordStore.openRecordStore("hs", true);
                    for (int j = 0; j < 5; ++j) {
                        recordStore.setRecord(1 + 2 * j, highScoreNames[j].getBytes(), 0, 3);
                        // Each score is stored as three base-100 bytes, lowest first: 123456
                        // becomes 56, 34, 12. Records 1 to 10 alternate name and score, and record
                        // 12 keeps the last name typed.
                        recordStore.setRecord(2 + 2 * j, new byte[] { (byte)(highScores[j] % 100), (byte)(highScores[j] / 100 % 100), (byte)(highScores[j] / 10000) }, 0, 3);
                    }
                    recordStore.setRecord(12, new String(nameChars).getBytes(), 0, 3);
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                }
                screenDone = true;
            }
            return;
        }
        if (screenState == 4) {
            // Keys 2, 3 and 4 are accepted only if enough level groups are unlocked. 50 asks run()
            // for bonus mode from level 1. Keys that match nothing return without ending the
            // screen.
            if (keyCode == KEY_NUM1) {
                selectedLevel = 1;
            } else if (keyCode == KEY_NUM2 && unlockedLevels >= 1) {
                selectedLevel = 12;
            } else if (keyCode == KEY_NUM3 && unlockedLevels >= 2) {
                selectedLevel = 23;
            } else if (keyCode == KEY_NUM4 && unlockedLevels >= 3) {
                selectedLevel = 50;
            } else if (gameAction == FIRE) {
                selectedLevel = 1;
            } else {
                if (keyCode != KEY_POUND) {
                    return;
                }
                try {
                    sounds[0].stop();
                    Yata.instance.destroyApp(false);
                    Yata.instance.notifyDestroyed();
                    exitRequested = true;
                } catch (MIDletStateChangeException ex) {
                    ex.printStackTrace();
                }
            }
            screenDone = true;
            return;
        }
        if (menuOpen) {
            // The right soft key confirms the choice. "Main Menu" drops the checkpoints and sets
            // stateTimer to 5000 with levelCleared false, so update ends the level on the next
            // frame and run() leaves the level loop.
            if (keyCode == BaseCanvas.SOFT_KEY_RIGHT) {
                if (menuIndex == 0) {
                    menuOpen = false;
                    return;
                }
                if (menuIndex == 1) {
                    checkpoints = null;
                    stateTimer = 5000;
                    levelEnding = true;
                    levelCleared = false;
                    atCheckpoint = false;
                    menuOpen = false;
                    return;
                }
                if (menuIndex == 2) {
                    try {
                        sounds[0].stop();
                        Yata.instance.destroyApp(false);
                        Yata.instance.notifyDestroyed();
                        exitRequested = true;
                    } catch (MIDletStateChangeException ex) {
                        ex.printStackTrace();
                    }
                    menuOpen = false;
                    return;
                }
            } else {
                if (gameAction == UP) {
                    menuIndex = (menuIndex - 1 + menuItems.length) % menuItems.length;
                    return;
                }
                if (gameAction == DOWN) {
                    menuIndex = (menuIndex + 1) % menuItems.length;
                    return;
                }
            }
            return;
        }
        if (keyCode == BaseCanvas.SOFT_KEY_RIGHT) {
            menuOpen = true;
            menuIndex = 0;
            return;
        }
        if (player.dying) {
            return;
        }
        // During a message stop, any key after 1000 ms closes it and moves on to the next
        // checkpoint.
        if (levelEnding && atCheckpoint) {
            if (checkpointTimer > 1000) {
                atCheckpoint = false;
                levelEnding = false;
                checkpointIndex++;
            }
            return;
        }
        // controlsMirrored mirrors the controls. 7 - action swaps UP (1) with DOWN (6) and LEFT
        // (2) with RIGHT (5). FIRE (8) becomes -1 and matches nothing below.
        if (Sprite.controlsMirrored) {
            gameAction = 7 - gameAction;
        }
        if (gameAction == UP) {
            // Lanes are whole units from 0 to 3, and a change is allowed only once the previous
            // lane change has finished. Down masks lane - 1 to a whole unit: 2 units (131072)
            // gives 65535 & 0xFFFF0000 = 1 unit.
            if (player.lane == player.targetLane && player.lane < 196608) {
                player.targetLane = (player.lane >> 16) + 1 << 16;
            }
        } else if (gameAction == DOWN) {
            if (player.lane == player.targetLane && player.lane > 0) {
                player.targetLane = (player.lane - 1 & 0xFFFF0000);
            }
        } else if (gameAction == RIGHT) {
            player.stepRight();
        } else if (gameAction == LEFT) {
            player.stepLeft();
        } else if (keyCode == KEY_NUM1) {
            player.jump();
        } else if (keyCode == KEY_NUM5 || (keyCode == KEY_NUM9 && !autoScroll)) {
            keyHoldStart = Sprite.time;
        } else if (keyCode == KEY_POUND) {
            // On level 1 only, # ends the level at once as cleared.
            if (level == 1) {
                levelEnding = true;
                atCheckpoint = false;
                stateTimer = 5000;
                levelCleared = true;
            }
        } else if (keyCode == KEY_NUM7 && !autoScroll && !player.airborne) {
            // Guarding needs manual scrolling and the ground. It stops the player's walking and
            // lane change, and key 7's release ends it.
            player.guarding = true;
            player.direction = 0;
            player.targetLane = player.lane;
            player.stateTime = Sprite.time;
        }
    }

    /**
     * Releases are handled only during play. They end the 5 and 9 holds timed by keyHoldStart and
     * the guard started by 7.
     */
    protected final void keyReleased(final int keyCode) {
        if (screenState != 5) {
            return;
        }
        if (keyCode == KEY_NUM5) {
            // A press of 5 shorter than 500 ms, or one made while airborne or auto-scrolling,
            // gives activate(0). A longer press gives activate(2).
            if (autoScroll || player.airborne || Sprite.time - keyHoldStart < 500) {
                player.activate(0);
            } else {
                player.activate(2);
                if (Sprite.controlsMirrored) {
                    Sprite.controlsMirrored = false;
                    // A long press of 5 clears controlsMirrored and knocks off every type 6 sprite
                    // with a non-zero state (from index 4 on): stunned, it flies back at doubled
                    // walk speed until followAndCling removes it.
                    for (int i = 4; i < sprites.length; ++i) {
                        if (sprites[i].type == 6 && sprites[i].state != 0) {
                            sprites[i].stunned = true;
                            sprites[i].direction = (sprites[i].facingRight ? -1 : 1);
                            sprites[i].verticalSpeed = 196608;
                            sprites[i].walkSpeed *= 2;
                        }
                    }
                }
            }
            keyHoldStart = 0;
        } else if (keyCode == KEY_NUM9 && !autoScroll) {
            player.facingRight = !player.facingRight;
            player.direction = 0;
            // 9 turns the player round on release. A press shorter than 500 ms, or any press while
            // airborne, gives activate(0).
            if (player.airborne || Sprite.time - keyHoldStart < 500) {
                player.activate(0);
            } else {
                player.activate(2);
            }
            keyHoldStart = 0;
        } else if (keyCode == KEY_NUM7) {
            player.guarding = false;
        }
    }

    /**
     * Finds the digit count by growing 9, 99, 999 until value fits, then draws digits left to
     * right 8 px apart, centred on centerX. For 250, maxValue becomes 999, there are 3 digits, the
     * left edge is centerX - 12, and the divisors 100, 10 and 1 give 2, 5 and 0.
     */
    static final void drawNumber(final DirectGraphics directGraphics, final int centerX, final int y, int value) {
        int digits = 1;
        int maxValue = 9;
        while (maxValue < value) {
            maxValue = maxValue * 10 + 9;
            ++digits;
        }
        int divisor = (maxValue + 1) / 10;
        final int left = centerX - digits * 8 / 2;
        int position = 0;
        while (divisor >= 1) {
            directGraphics.drawPixels(GameCanvas.digitPixels, true, value / divisor * 7, 70, 8 * position + left, y, 7, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            value %= divisor;
            ++position;
            divisor /= 10;
        }
    }

    /**
     * Loads or creates the score store and returns true when score earns a place in the top five,
     * in which case it switches to name entry. The store holds 12 records: names and scores
     * alternating in 1 to 10, the unlocked level group in 11, and the last name in 12.
     */
    final boolean loadHighScores() {
        screenState = 1;
        setProgress(0);
        hudPixels = loadShortTable(52);
        try {
            highScoreNames = new String[5];
            highScores = new int[5];
            RecordStore recordStore = RecordStore.openRecordStore("hs", true);
            nameChars = new char[] { 'A', 'A', 'A' };
            // Any other record count means the store is deleted and rebuilt with five "YAT" names
            // at 0 and the unlocked group 0.
            if (recordStore.getNumRecords() == 12) {
                for (int i = 0; i < 5; ++i) {
                    highScoreNames[i] = new String(recordStore.getRecord(1 + 2 * i));
                    final byte[] record;
                    highScores[i] = (record = recordStore.getRecord(2 + 2 * i))[0] + record[1] * 100 + record[2] * 10000;
                }
                // The first call reads the unlocked group from the store. Later calls write back
                // the value that run() has raised.
                if (unlockedLevels == -1) {
                    unlockedLevels = recordStore.getRecord(11)[0];
                } else {
                    recordStore.setRecord(11, new byte[] { (byte)unlockedLevels }, 0, 1);
                }
                nameChars = new String(recordStore.getRecord(12)).toCharArray();
            } else {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("hs");
                recordStore = RecordStore.openRecordStore("hs", true);
                for (int j = 0; j < 5; ++j) {
                    highScoreNames[j] = "YAT";
                    highScores[j] = 0;
                    recordStore.addRecord(highScoreNames[j].getBytes(), 0, 3);
                    recordStore.addRecord(new byte[] { 0, 0, 0 }, 0, 3);
                }
                recordStore.addRecord(new byte[] { 0 }, 0, 1);
                unlockedLevels = 0;
                recordStore.addRecord(new String(nameChars).getBytes(), 0, 3);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        int rank;
        // rank is the first place whose score is below score, so a tie goes below the existing
        // entry and 5 means no place. levelWidth and cameraX carry the rank and score to paint and
        // keyPressed.
        for (rank = 0; rank < 5 && highScores[rank] >= score; ++rank) {}
        levelWidth = rank;
        GameCanvas.cameraX = score;
        nameCursor = 0;
        if (levelWidth != 5) {
            screenState = 3;
        }
        screenDone = false;
        return levelWidth != 5;
    }

    /**
     * Shows the credits and level-select screen with its two backdrop tables. It resets lives to 0
     * to use as the screen clock and starts the sound from resource 70.
     */
    final void showCredits() {
        setProgress(50);
        bgPixels = loadShortTable(50);
        setProgress(75);
        spritePixels = loadShortTable(51);
        GameCanvas.lives = 0;
        screenDone = false;
        screenState = 4;
        (sounds[0] = new Sound(readResource(70), 1)).play(1);
    }

    /**
     * Stores the bar width and asks for a repaint so the loading screen updates while loadLevel is
     * working.
     */
    final void setProgress(final int progress) {
        GameCanvas.progress = progress;
        this.repaint();
    }

    /**
     * Stops the menu sound, loads the three game sounds from resources 71 to 73, and drops the
     * menu tables and score data before play.
     */
    final void resetAudio() {
        sounds[0].stop();
        for (int i = 0; i < 3; ++i) {
            sounds[i] = new Sound(readResource(71 + i), 1);
        }
        hudPixels = null;
        bgPixels = null;
        spritePixels = null;
        highScoreNames = null;
        highScores = null;
        GameCanvas.nameChars = null;
    }

    /**
     * Shows the title once, or skips it if the image fails to load. It then loops forever:
     * high-score entry if earned, credits and level select, then play until a level is failed or
     * level 33 is done.
     */
    public final void run() {
        try {
            titleImage = Image.createImage("/hkb40.png");
            GameCanvas.lives = 0;
            screenDone = false;
            screenState = 7;
            runFrames();
            titleImage = null;
        }
        catch (IOException ex) {}
        while (true) {
            if (loadHighScores()) {
                runFrames();
            }
            showCredits();
            runFrames();
            if (exitRequested) {
                return;
            }
            resetAudio();
            screenState = 1;
            score = 0;
            // Each game starts with 0 points and 2 spare lives, and the first extra life comes at
            // 1000.
            lives = 2;
            bonusStep = 1000;
            boolean bonusMode = false;
            if (selectedLevel == 50) {
                selectedLevel = 1;
                bonusMode = true;
            }
            for (level = selectedLevel; level <= 33; ++level) {
                // In bonus mode, levels up to 22 are played only if odd, and later ones only if
                // even, with 1 and 11 skipped. That gives 3 to 9, 13 to 21, and 24 to 32.
                if (!bonusMode || ((level > 22 || level % 2 != 0) && (level <= 22 || level % 2 != 1) && level != 1 && level != 11)) {
                    screenState = 1;
                    loadLevel(level);
                    screenState = 5;
                    runFrames();
                    if (!levelCleared) {
                        break;
                    }
                }
            }
            // Unlocks the group of the level reached. Failing level 15 gives 14 / 11 = 1, so the
            // level 12 start opens, and finishing all 33 gives 33 / 11 = 3.
            if (unlockedLevels < (level - 1) / 11) {
                unlockedLevels = (level - 1) / 11;
            }
            releaseLevel();
            if (exitRequested) {
                return;
            }
            // level is 34 only when the loop ran past level 33, and the ending screen is shown
            // then.
            if (level == 34) {
                GameCanvas.lives = 0;
                screenDone = false;
                screenState = 2;
                runFrames();
            }
        }
    }

    /**
     * Renders frames until update returns false. The timestamp is taken before sleeping, so the
     * sleep that pads a frame to 20 ms is counted in the next frame's elapsed.
     */
    final void runFrames() {
        long currentTimeMillis = System.currentTimeMillis();
        int elapsed;
        do {
            // Slot 4 is a one-shot queue filled by collectItem, and slot 3 remembers the sound
            // playing now.
            if (GameCanvas.sounds[4] != null) {
                // Before the new sound starts, the previous one is stopped if it is still playing.
                if (GameCanvas.sounds[3] != null && GameCanvas.sounds[3].getState() == Sound.SOUND_PLAYING) {
                    GameCanvas.sounds[3].stop();
                }
                GameCanvas.sounds[4].play(1);
                GameCanvas.sounds[3] = GameCanvas.sounds[4];
                GameCanvas.sounds[4] = null;
            }
            this.repaint();
            this.serviceRepaints();
            final long now;
            if ((elapsed = (int)((now = System.currentTimeMillis()) - currentTimeMillis)) < 20) {
                try {
                    Thread.sleep(20 - elapsed);
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                Thread.yield();
            }
            currentTimeMillis = now;
        } while (this.update(elapsed));
    }

    /**
     * Opens the data file named by the packed offset, skips ahead by reading and discarding bytes,
     * and then reads resourceSizes[index] bytes. Offset 312345 means file 3, skipping 12345 bytes.
     * Any failure prints and returns null.
     */
    static final byte[] readResource(final int index) {
        try {
            // The packed offset holds the data file number above 100000 and the byte offset below it
            final int packedOffset = GameCanvas.resourceOffsets[index];
            final DataInputStream dataInputStream;
            (dataInputStream = new DataInputStream(new Integer(0).getClass().getResourceAsStream("/D" + packedOffset / 100000))).readFully(new byte[packedOffset % 100000]);
            final byte[] array = new byte[GameCanvas.resourceSizes[index]];
            dataInputStream.readFully(array);
            dataInputStream.close();
            return array;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Decodes a palette-indexed table: a count, that many 16-bit colours, then one palette index per pixel
    static final short[] loadShortTable(final int index) {
        byte[] data;
        // Repeats the read until it succeeds.
        for (data = null; data == null; data = readResource(index)) {}
        final byte colorCount;
        // The count is a signed byte, so at most 127 colours. Each colour is two big-endian bytes,
        // so 0x12 followed by 0x34 gives 0x1234.
        final short[] palette = new short[colorCount = data[0]];
        for (int i = 0; i < colorCount; ++i) {
            int high;
            if ((high = data[1 + i * 2]) < 0) {
                high += 256;
            }
            int low;
            if ((low = data[2 + i * 2]) < 0) {
                low += 256;
            }
            palette[i] = (short)((high << 8) + low);
        }
        final int pixelStart = 1 + 2 * colorCount;
        final int pixelCount;
        final short[] pixels = new short[pixelCount = data.length - pixelStart];
        for (int j = 0; j < pixelCount; ++j) {
            // Each pixel byte is used directly as a palette index.
            pixels[j] = palette[data[pixelStart + j]];
        }
        return pixels;
    }

    GameCanvas() {
        // Centres the 128 px area: a 176x208 screen gives offsets 24 and 40.
        GameCanvas.offsetX = (this.getWidth() - 128) / 2;
        GameCanvas.offsetY = (this.getHeight() - 128) / 2;

        // Load locale (strings) from JAR
        try {
            GameCanvas.localeStrings = new String[80];
            final InputStream is = this.getClass().getResourceAsStream("/locale.txt");
            boolean eof = false;
            byte[] buf = new byte[1];
            StringBuffer sb = new StringBuffer();
            int idx = 0;
            while (!eof) {
                int n = is.read(buf);
                if (n != -1) {
                    // Bytes are taken as Latin-1 characters, with negative bytes moved to 128 to
                    // 255. Each newline ends a string and trim removes a trailing carriage return.
                    // Text after the final newline is not stored, and there is room for up to 80
                    // lines.
                    char c = (char) buf[0];
                    if (c == '\n') {
                        GameCanvas.localeStrings[idx++] = sb.toString().trim();
                        sb.setLength(0);
                    } else {
                        if (buf[0] < 0) {
                            c = (char)(buf[0] + 256);
                        }
                        sb.append(c);
                    }
                } else {
                    eof = true;
                }
            }
            is.close();

            // Load resource table (maps resource indices to offset+size in D files); ends at end of stream
            final DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/Dt"));
            // This loop ends only when readUnsignedByte throws at the end of /Dt, which the catch
            // below absorbs once the stream is closed. Indexes must stay below 135.
            try {
                while (true) {
                    // Each entry is 7 bytes: a 1-byte resource index, a 4-byte packed offset and a
                    // 2-byte size.
                    int index = dis.readUnsignedByte();
                    GameCanvas.resourceOffsets[index] = dis.readInt();
                    GameCanvas.resourceSizes[index] = dis.readUnsignedShort();
                }
            } finally {
                dis.close();
            }
        }
        catch (Exception ex) {}
    }

}
