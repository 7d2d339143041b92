package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves it), with only the members the
 * game calls, working on MicroEmulator's Graphics.
 */
public class DirectUtils {
    /**
     * A mutable image of the given size filled with argb. The emulator's own mutable images are
     * opaque RGB, so this one draws into an image with alpha of its own.
     */
    public static Image createImage(int width, int height, int argb) {
        return new AlphaImage(width, height, argb);
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new Direct(graphics);
    }

    static final class AlphaImage extends J2SEMutableImage {
        private final BufferedImage argbImage;

        AlphaImage(int width, int height, int argb) {
            super(width, height);
            argbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    argbImage.setRGB(x, y, argb);
                }
            }
        }

        public Graphics getGraphics() {
            return new J2SEDisplayGraphics(argbImage.createGraphics(), this);
        }

        public java.awt.Image getImage() {
            return argbImage;
        }

        public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height) {
            argbImage.getRGB(x, y, width, height, argb, offset, scanlength);
        }
    }

    static final class Direct implements DirectGraphics {
        private final Graphics graphics;

        Direct(Graphics graphics) {
            this.graphics = graphics;
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            int turn = (manipulation & 0x1FFF) % 360;
            boolean sideways = turn == 90 || turn == 270;
            int outWidth = sideways ? height : width;
            int outHeight = sideways ? width : height;
            int[] argb = new int[width * height];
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
                    argb[dy * outWidth + dx] = color;
                }
            }
            graphics.drawRGB(argb, 0, outWidth, x, y, outWidth, outHeight, true);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
            int[] argb = new int[width * height];
            ((J2SEDisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(), width, height);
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
            ((J2SEDisplayGraphics) graphics).getGraphics().setColor(new Color(argb, true));
        }
    }
}
