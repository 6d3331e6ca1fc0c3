/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: a DirectGraphics that
 * turns 4444 ARGB shorts into MIDP 0xAARRGGBB ints and draws them as an Image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // Reads every buffer as 4444 ARGB whatever format says, unlike Nokia's
                        // DirectGraphics.
                        int p = pixels[offset + row * scanlength + col];
                        // each 4-bit channel n becomes n * 17, so 0xF gives 0xFF
                        int c = ((p & 0xF000) << 12 | (p & 0xF00) << 8 | (p & 0xF0) << 4 | (p & 0xF)) * 17;
                        int dx = (manipulation & 8192) != 0 ? width - 1 - col : col;
                        int dy = (manipulation & 16384) != 0 ? height - 1 - row : row;
                        argb[dy * width + dx] = transparency ? c : c | 0xFF000000;
                    }
                }
                // MicroEmulator's drawRGB overwrites pixels, clear ones too, so an image is drawn
                g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
