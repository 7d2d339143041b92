package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves it), with only the members the
 * game calls, working on MicroEmulator's Graphics. The emulator's classes are reached by
 * reflection: its MIDlet class loader may hold copies of them apart from the emulator's own.
 */
public class DirectUtils {
    /**
     * A mutable image of the given size filled with argb. The emulator's own mutable images are
     * opaque RGB, so this one is given an image with alpha of its own to draw into.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels.setRGB(x, y, argb);
            }
        }
        try {
            for (Class<?> type = image.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getType() == BufferedImage.class) {
                        field.setAccessible(true);
                        field.set(image, pixels);
                        return image;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no image buffer in " + image.getClass());
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new Direct(graphics);
    }

    /** Calls a public no-argument method of the emulator's Graphics. */
    static Object call(Graphics graphics, String method) {
        try {
            return graphics.getClass().getMethod(method).invoke(graphics);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Direct implements DirectGraphics {
        private final Graphics graphics;
        private Graphics2D awt;

        Direct(Graphics graphics) {
            this.graphics = graphics;
        }

        /** The emulator's Java 2D graphics behind the Graphics, looked up once. */
        private Graphics2D awt() {
            if (awt == null) {
                awt = (Graphics2D) call(graphics, "getGraphics");
            }
            return awt;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            int turn = (manipulation & 0x1FFF) % 360;
            boolean sideways = turn == 90 || turn == 270;
            int outWidth = sideways ? height : width;
            int outHeight = sideways ? width : height;
            BufferedImage image = new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_ARGB);
            for (int sy = 0; sy < height; sy++) {
                for (int sx = 0; sx < width; sx++) {
                    int pixel = pixels[offset + sy * scanlength + sx];
                    int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? (pixel >> 12 & 15) * 17 : 255;
                    int color = alpha << 24 | (pixel >> 8 & 15) * 0x110000 | (pixel >> 4 & 15) * 0x1100 | (pixel & 15) * 0x11;
                    // Flips come first, then the counter-clockwise turn.
                    int fx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - sx : sx;
                    int fy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - sy : sy;
                    int dx = fx;
                    int dy = fy;
                    if (turn == 90) {
                        dx = fy;
                        dy = width - 1 - fx;
                    } else if (turn == 180) {
                        dx = width - 1 - fx;
                        dy = height - 1 - fy;
                    } else if (turn == 270) {
                        dx = height - 1 - fy;
                        dy = fx;
                    }
                    image.setRGB(dx, dy, color);
                }
            }
            // The emulator's drawRGB neither blends nor translates, so the pixels go through its
            // Java 2D graphics, which does both and clips.
            awt().drawImage(image, x, y, null);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
            int[] argb = new int[width * height];
            ((Image) call(graphics, "getImage")).getRGB(argb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(), width, height);
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    int color = argb[row * width + column];
                    int pixel = (color >> 20 & 15) << 8 | (color >> 12 & 15) << 4 | (color >> 4 & 15);
                    if (format == TYPE_USHORT_4444_ARGB) {
                        pixel |= (color >>> 28) << 12;
                    }
                    pixels[offset + row * scanlength + column] = (short) pixel;
                }
            }
        }

        public void setARGBColor(int argb) {
            // The emulator fills with the colour of its Java 2D graphics, alpha included.
            awt().setColor(new Color(argb, true));
        }
    }
}
