/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members the
 * game calls. DirectUtils hands out the one that draws.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    // 16-bit pixels, 4 bits each of alpha, red, green and blue
    int TYPE_USHORT_4444_ARGB = 4444;

    // manipulation 8192 flips left to right, 16384 top to bottom, 24576 both
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);
}
