import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness. Runner brings up MicroEmulator's device without a window, starts the MIDlet Yata
 * in it the way the emulator does (its MIDlet class loader rewrites the game's classes, as it
 * does for a player), and runs each test method on the copy of the test class in that loader, so
 * the test reads the running game's own statics. Each test class runs in a JVM of its own (see
 * the pom), since the game keeps its state in statics. Test classes are compiled like the game
 * (version 52, no lambdas): the emulator's ASM 3.1 reads them.
 */
public final class Emulator {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int RIGHT_SOFT = -7;
    static final int POUND = 35;

    /** A condition polled by waitFor. */
    interface Condition {
        boolean holds();
    }

    public static final class Runner extends BlockJUnit4ClassRunner {
        private static ClassLoader midletLoader;

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        protected Statement methodInvoker(final FrameworkMethod method, Object test) {
            return new Statement() {
                public void evaluate() throws Throwable {
                    if (midletLoader == null) {
                        Headless.main(new String[] {"Yata"});
                        waitFor("the MIDlet to start", new Condition() {
                            public boolean holds() {
                                return MIDletBridge.getCurrentMIDlet() != null;
                            }
                        }, 10000);
                        midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                    }
                    Class<?> copy = midletLoader.loadClass(getTestClass().getName());
                    try {
                        copy.getMethod(method.getName()).invoke(copy.getConstructor().newInstance());
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            };
        }
    }

    /** The game's canvas, once the MIDlet shows it. */
    static GameCanvas canvas() {
        waitFor("the MIDlet shows its canvas", new Condition() {
            public boolean holds() {
                return Yata.instance != null && Display.getDisplay(Yata.instance).getCurrent() instanceof GameCanvas;
            }
        }, 10000);
        return (GameCanvas) Display.getDisplay(Yata.instance).getCurrent();
    }

    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A key pressed and released, as the phone's keypad sends it. */
    static void press(GameCanvas canvas, int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Paints the canvas into an image of its size and returns the playfield's pixels, 0xRRGGBB. */
    static int[] screenshot(GameCanvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Graphics graphics = image.getGraphics();
        canvas.paint(graphics);
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, GameCanvas.offsetX, GameCanvas.offsetY, 128, 128);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** Goes on from the splash with key presses until the title shows. */
    static GameCanvas toTitle() {
        waitFor("the title", new Condition() {
            public boolean holds() {
                if (GameCanvas.screenState == 7) {
                    press(canvas(), FIRE);
                }
                return GameCanvas.screenState == 4;
            }
        }, 10000);
        return canvas();
    }

    /** Waits until the game's thread shows the screen (and, for screen 5, plays the level). */
    static void waitForScreen(final int screen, final int level) {
        waitFor("screen " + screen + " level " + level, new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == screen && (screen != 5 || GameCanvas.level == level);
            }
        }, 10000);
    }

    /** Starts a game at level 1 from the title and waits until it plays. */
    static void startGame(GameCanvas canvas) {
        press(canvas, '1');
        waitForScreen(5, 1);
    }

    /**
     * Ends the level being played as cleared, as # does on level 1, as if it were the given
     * level: the menu holds the game while the level and flags are set, and Continue lets it end
     * the level.
     */
    static void clearLevel(GameCanvas canvas, int level) {
        press(canvas, RIGHT_SOFT);
        GameCanvas.level = level;
        GameCanvas.atCheckpoint = false;
        GameCanvas.levelCleared = true;
        GameCanvas.levelEnding = true;
        GameCanvas.stateTimer = 5000;
        press(canvas, RIGHT_SOFT);
    }

    /**
     * Ends the game's own thread at the title, so that a test can step the game frame by frame
     * through its own update, key and paint code.
     */
    static GameCanvas takeOver() {
        GameCanvas canvas = canvas();
        if (!gameThreadRuns()) {
            return canvas;
        }
        toTitle();
        GameCanvas.exitRequested = true;
        waitFor("the game thread to end", new Condition() {
            public boolean holds() {
                return !gameThreadRuns();
            }
        }, 5000);
        GameCanvas.exitRequested = false;
        return canvas;
    }

    /**
     * Starts a level as run does for a new game after the title: 2 lives, no score, the first
     * bonus at 1000.
     */
    static void startLevel(GameCanvas canvas, int level) {
        GameCanvas.screenState = 1;
        canvas.serviceRepaints();
        canvas.releaseLevel();
        GameCanvas.sounds[0] = new com.nokia.mid.sound.Sound(GameCanvas.readResource(70), 1);
        canvas.resetAudio();
        GameCanvas.score = 0;
        GameCanvas.lives = 2;
        GameCanvas.bonusStep = 1000;
        canvas.loadLevel(level);
        GameCanvas.screenState = 5;
    }

    /** Runs the game for the given time in 20 ms frames; false once the level has ended. */
    static boolean step(GameCanvas canvas, int millis) {
        for (int t = 0; t < millis; t += 20) {
            if (!canvas.update(20)) {
                return false;
            }
        }
        return true;
    }

    /** Whether rows top to bottom hold a pixel near the colour (text is drawn smoothed). */
    static boolean anyPixel(int[] screen, int colour, int top, int bottom) {
        for (int i = top * 128; i < bottom * 128; i++) {
            int near = 0;
            for (int shift = 0; shift < 24; shift += 8) {
                near += Math.abs((screen[i] >> shift & 255) - (colour >> shift & 255)) < 64 ? 1 : 0;
            }
            if (near == 3) {
                return true;
            }
        }
        return false;
    }

    /** Whether a thread runs the game's code. */
    static boolean gameThreadRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
