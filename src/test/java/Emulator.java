import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test harness: brings up MicroEmulator's device without a window and starts the MIDlet Yata in
 * it the way the emulator does, from the classpath, so the tests read the game's own statics.
 * Each test class runs in a JVM of its own (see the pom), since the game keeps its state in
 * statics.
 */
final class Emulator {
    static final int LEFT_SOFT = -6;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int POUND = 35;

    static GameCanvas start() {
        Headless.main(new String[] {"--appclassloader", "system", "Yata"});
        waitFor("the MIDlet shows its canvas", () -> Yata.instance != null && Display.getDisplay(Yata.instance).getCurrent() instanceof GameCanvas, 10000);
        return (GameCanvas) Display.getDisplay(Yata.instance).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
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

    /** Paints the canvas into an image of its size and returns the pixels, 0xRRGGBB. */
    static int[] screenshot(GameCanvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Graphics graphics = image.getGraphics();
        canvas.paint(graphics);
        int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }
}
