/*
 * Loads pack 0's sprite (entry 0) and font (entry 1, with the char map of entry 2) into TileMap.
 * It checks parsing, the decoder for each pixel format, the per-cell and packed per-layer caches,
 * drawing with flips, frame bounds in 1/256 pixel, and text layout. Drawing is checked by painting
 * onto a grey Image and reading it back through Phone, which is why the device starts once before
 * the class. layoutText leaves its results in static fields of TileMap, so each call overwrites
 * the last.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The sprite and the font of pack 0, their caches, drawing and text.
public class TileMapTest {

    /**
     * Colours as 0xAARRGGBB ints, the form Phone.pixels returns.
     */
    static final int GREY = 0xFF808080, WHITE = 0xFFFFFFFF, RED = 0xFFCC2222;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    static TileMap load(int entry) throws Exception {
        // Opening an open pack keeps its place, so the pack is closed first to make each load
        // start from a fresh stream.
        SoundBank.closeFile();
        SoundBank.openFile(0);
        TileMap map = new TileMap();
        map.parseData(SoundBank.readByte(entry), 0);
        // Only the font needs a char map, which turns text bytes into cells.
        if (entry == 1) {
            map.charMap = SoundBank.readByte(2);
        }
        return map;
    }

    // Frame 0 of animation 2, the figure with its right arm raised, drawn on grey at (20, 35).
    static int[] drawWave(TileMap sprite, int transform) {
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        // Every pixel the frame leaves untouched reads as GREY.
        g.setColor(GREY);
        g.fillRect(0, 0, 40, 40);
        sprite.drawFrameCell(g, 2, 0, 20, 35, transform, 0, 0);
        return Phone.pixels(image);
    }

    @Test
    public void parsesTheSprite() throws Exception {
        TileMap sprite = load(0);
        assertEquals(6, sprite.tileCount);
        assertEquals(10, sprite.tileWidths[1]);
        assertEquals(12, sprite.tileHeights[1]);
        // a cell with no pixels, and the cell after it still read in place
        assertEquals(-1, sprite.tileWidths[4]);
        assertEquals(6, sprite.tileHeights[5]);
        assertEquals(2, sprite.layerCount);
        assertTrue(sprite.hasTransparency);
        assertEquals(4, sprite.getAnimationLength(1));
        assertEquals(2, sprite.getFrameGroup(1, 2));
        assertEquals(10225, sprite.pixelFormat);
        // the head's top row through each palette: transparent, then hair
        short[] head = sprite.decodeCellPixels(0, 0);
        // The head cell is 8 wide, so 64 shorts make 8 rows.
        assertEquals(64, head.length);
        assertEquals(0, head[0]);
        // In 4444 ARGB, 0xF840 is opaque with red 8, green 4 and blue 0. The same pixel reads
        // 0xF222 through layer 1's palette.
        assertEquals((short) 0xF840, head[2]);
        sprite.setLayerIndex(1);
        assertEquals((short) 0xF222, sprite.decodeCellPixels(0, 0)[2]);
        assertEquals((short) 0xF2A2, sprite.getPaletteCopy()[3]);

        TileMap font = load(1);
        assertEquals(46, font.tileCount);
        assertEquals(512, font.pixelFormat);
        // Both sides are masked to 16 bits because the short is signed: 0xFFFF is stored as -1.
        assertEquals(WHITE & 0xFFFF, font.decodeCellPixels(0, 0)[1] & 0xFFFF);
    }

    @Test
    public void decodesEachPixelFormat() {
        TileMap map = new TileMap();
        map.tileWidths = new byte[] { 4 };
        map.tileHeights = new byte[] { 2 };
        map.pixelOffsets = new short[1];
        // An identity palette makes each decoded pixel equal to its raw index, so the expected
        // rows show the unpacking itself: 5632 splits each byte high nibble first (0x3A to 3, 10),
        // 1024 gives four 2-bit values (0x1B to 0, 1, 2, 3), 512 gives eight bits high first, and
        // 22018 gives one byte a pixel.
        map.paletteTables = new int[1][256];
        for (int i = 0; i < 256; i++) {
            map.paletteTables[0][i] = i;
        }
        int[][] cases = {
                { 10225, 0x83, 5, 7, 0x82, 1, 2, 3 }, { 5632, 0x3A, 0x12, 0x00, 0xFF },
                { 1024, 0x1B, 0xE4 }, { 512, 0xB1 }, { 22018, 9, 8, 7, 6, 5, 4, 3, 200 } };
        short[][] pixels = {
                { 5, 5, 5, 7, 1, 1, 2, 3 }, { 3, 10, 1, 2, 0, 0, 15, 15 },
                { 0, 1, 2, 3, 3, 2, 1, 0 }, { 1, 0, 1, 1, 0, 0, 0, 1 }, { 9, 8, 7, 6, 5, 4, 3, 200 } };
        for (int c = 0; c < cases.length; c++) {
            map.pixelFormat = (short) cases[c][0];
            // pixelData holds only the bytes after the format in each row, and every case must
            // yield the 4 by 2 = 8 pixels of the cell.
            map.pixelData = new byte[cases[c].length - 1];
            for (int i = 1; i < cases[c].length; i++) {
                map.pixelData[i - 1] = (byte) cases[c][i];
            }
            assertArrayEquals("format " + cases[c][0], pixels[c], map.decodeCellPixels(0, 0));
        }
    }

    @Test
    public void cachesCellsPerLayer() throws Exception {
        TileMap sprite = load(0);
        // Layer 0, every group, cells held one buffer each: the empty cell 4 gets no buffer.
        sprite.renderLayer(0, 0, -1, -1, false);
        assertArrayEquals(sprite.decodeCellPixels(1, 0), sprite.cachedCells[0][1]);
        assertEquals(10, sprite.cachedWidths[0][1]);
        assertNull(sprite.cachedCells[0][4]);
        // layer 1 shares layer 0's buffers
        sprite.renderLayer(1, 0, -1, 0, false);
        assertSame(sprite.cachedCells[0][1], sprite.cachedCells[1][1]);
        // one cell dropped from the current layer, then group 0 (which holds it) rebuilt
        short[] arm = sprite.cachedCells[0][2];
        // Only the current layer, 0, loses cell 2; layer 1 keeps the shared buffer.
        sprite.clearCachedCell(2);
        assertNull(sprite.cachedCells[0][2]);
        assertSame(arm, sprite.cachedCells[1][2]);
        sprite.updateGroupCells(0, 0);
        assertArrayEquals(arm, sprite.cachedCells[0][2]);

        // Once cacheLayer releases the packed pixel data, decoding returns null and only cells
        // cached earlier can be drawn.
        sprite.cacheLayer(0, false);
        assertFalse(sprite.hasPixelData());
        assertNull(sprite.decodeCellPixels(1, 0));
        assertNotNull(sprite.cachedCells[0][1]);
    }

    @Test
    public void packsALayerIntoOneBuffer() throws Exception {
        TileMap sprite = load(0);
        sprite.renderLayer(1, 0, -1, -1, true);
        assertEquals(115, sprite.layerCacheWidths[1]);
        // the cells all fit one row, as tall as the body
        assertEquals(12, sprite.layerCacheHeights[1]);
        // Layer 1 becomes current so that decodeCellPixels uses the palette the packed buffer was
        // built with.
        sprite.setLayerIndex(1);
        for (int cell = 0; cell < 6; cell++) {
            short[] pixels = sprite.decodeCellPixels(cell, 0);
            int w = sprite.tileWidths[cell];
            // The w > 0 test skips the empty cell 4. For a cell 10 wide, i = 23 is row 2, column
            // 3, found at (y + 2) * 115 + x + 3.
            for (int i = 0; w > 0 && i < w * sprite.tileHeights[cell]; i++) {
                int at = (sprite.layerCellY[1][cell] + i / w) * 115 + sprite.layerCellX[1][cell] + i % w;
                assertEquals(pixels[i], sprite.layerCache[1][at]);
            }
        }
    }

    @Test
    public void drawsFramesFromEachCache() throws Exception {
        TileMap sprite = load(0);
        // The frame is drawn uncached first. Each cache after that must give the same pixels for
        // the same transform.
        int[] plain = drawWave(sprite, 0);
        int[] mirrored = drawWave(sprite, 1);
        int[] flipped = drawWave(sprite, 2);
        // the raised arm's top at (25, 6), or mirrored at (12, 6)
        assertEquals(RED, plain[6 * 40 + 25]);
        assertEquals(GREY, plain[6 * 40 + 12]);
        assertEquals(RED, mirrored[6 * 40 + 12]);
        assertEquals(GREY, mirrored[6 * 40 + 25]);

        sprite.renderLayer(0, 0, -1, -1, false);
        assertArrayEquals(plain, drawWave(sprite, 0));
        assertArrayEquals(mirrored, drawWave(sprite, 1));
        // with no cache, a top-bottom flip is drawn as the cell cache draws it
        assertArrayEquals(flipped, drawWave(sprite, 2));

        TileMap packed = load(0);
        packed.renderLayer(0, 0, -1, -1, true);
        assertArrayEquals(plain, drawWave(packed, 0));
        assertArrayEquals(mirrored, drawWave(packed, 1));
        // with both caches, the cell cache is drawn
        packed.renderLayer(0, 0, -1, -1, false);
        assertArrayEquals(mirrored, drawWave(packed, 1));
    }

    @Test
    public void computesFrameBounds() throws Exception {
        TileMap sprite = load(0);
        int[] box = new int[4];
        // The box is left, top, right, bottom in 1/256 pixel: the frame spans 12 to 28 across and
        // reaches 29 up from its feet at y = 35.
        sprite.computeFrameBounds(box, 2, 0, 20 << 8, 35 << 8, 0, 0, 0);
        assertArrayEquals(new int[] { 12 << 8, 6 << 8, 28 << 8, 35 << 8 }, box);
        // flipped top to bottom, the box hangs below y
        sprite.computeFrameBounds(box, 2, 0, 20 << 8, 35 << 8, 2, 0, 0);
        // Flipped, the same 29 rows run from 35 down to 35 + 29 = 64.
        assertArrayEquals(new int[] { 12 << 8, 35 << 8, 28 << 8, 64 << 8 }, box);
        // bit 5 adds the frame's own offset: frame 1 of animation 0 stands one pixel higher
        sprite.computeFrameBounds(box, 0, 1, 20 << 8, 35 << 8, 1 << 5, 0, 0);
        assertEquals(6 << 8, box[1]);
        sprite.computeFrameBounds(box, 0, 1, 20 << 8, 35 << 8, 0, 0, 0);
        assertEquals(7 << 8, box[1]);
    }

    @Test
    public void drawsWrappedCentredText() throws Exception {
        TileMap font = load(1);
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        g.setColor(GREY);
        g.fillRect(0, 0, 40, 20);
        // The line is limited to 8 pixels, so "A A" does not fit on one line and the second "A"
        // moves down, its top row at y = 9.
        font.drawText(g, "A A".getBytes(), 20, 2, Graphics.HCENTER, 8);
        int[] pixels = Phone.pixels(image);
        // each "A" is 5 wide plus 1 of spacing, centred on x = 20; its top row is .###.
        assertEquals(GREY, pixels[2 * 40 + 18]);
        assertEquals(WHITE, pixels[2 * 40 + 19]);
        assertEquals(WHITE, pixels[9 * 40 + 19]);
        assertEquals(GREY, pixels[9 * 40 + 18]);
    }

    @Test
    public void laysOutText() throws Exception {
        TileMap font = load(1);
        font.setLineSpacing(2);
        // After setLineSpacing(2), each line moves down 9 pixels.
        assertEquals(9, font.getLineAdvance());
        byte[] text = "AB CD".getBytes();
        font.layoutText(text, Graphics.LEFT, 12);
        // The space is not counted: only the four letters are placed, and "C" starts the second
        // line at x = 0, one advance down.
        assertEquals(4, TileMap.charCount);
        assertEquals(0, TileMap.charX[2]);
        assertEquals(9, TileMap.charY[2]);
        assertEquals(12, TileMap.maxLineWidth);
        // The caller's space is left in place in the text.
        assertEquals(' ', text[2]);

        // A width of 0 keeps everything on one line. That line is 29 wide and ends at x = 0, so
        // "A" starts at -29 and "D", 6 wide, starts at -6.
        font.layoutText(text, Graphics.RIGHT, 0);
        assertEquals(-29, TileMap.charX[0]);
        assertEquals(-6, TileMap.charX[3]);
        font.layoutText(text, Graphics.HCENTER | Graphics.BOTTOM, 0);
        // Centring halves -29 to -14, and BOTTOM puts the line's top one advance of 9 above y.
        assertEquals(-14, TileMap.charX[0]);
        assertEquals(-9, TileMap.charY[0]);

        System.arraycopy(text, 0, PixelPacketManager.textSource, 0, 5);
        PixelPacketManager.textSource_Actual_Size = 2;
        // For the shared buffer, only the first textSource_Actual_Size bytes are laid out: "AB"
        // out of the 5 copied.
        font.layoutText(PixelPacketManager.textSource, Graphics.LEFT, 0);
        assertEquals(2, TileMap.charCount);
    }
}
