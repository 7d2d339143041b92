package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves it), with only the members
 * the game calls. DirectUtils.getDirectGraphics returns the working implementation. Pixels are
 * 16-bit: format 444 is 0x0RGB, format 4444 is 0xARGB, four bits a channel. manipulation sums
 * FLIP_HORIZONTAL, FLIP_VERTICAL and a turn of 90, 180 or 270 degrees counter-clockwise.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int TYPE_USHORT_4444_ARGB = 4444;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void setARGBColor(int argb);
}
