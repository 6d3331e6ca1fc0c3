import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class PixelPacketManager {

    // The shared text buffer, and the length of its content.
    static byte[] textSource = new byte[250];

    /**
     * Text laid out from the shared buffer stops at this count, not at the end of its 250 bytes.
     */
    static int textSource_Actual_Size;

    // Draws a buffer of 4444 ARGB shorts, w pixels wide, with transparency.
    static void drawPixels(Graphics g, short[] data, int x, int y, int w, int h) {
        // A whole buffer: offset 0, rows w apart, no flip.
        drawTransformedPixels(g, data, 0, w, w, h, 0, x, y);
    }

    /**
     * Draws the w by h block that starts at offset in a buffer scanlength pixels wide, flipped as
     * the DirectGraphics manipulation says.
     */
    static void drawTransformedPixels(Graphics g, short[] data, int offset, int scanlength, int w,
            int h, int manipulation, int x, int y) {
        DirectUtils.getDirectGraphics(g).drawPixels(data, true, offset, scanlength, x, y, w, h,
                manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
}
