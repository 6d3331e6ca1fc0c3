/*
 * Checks SoundBank's pack reader against pack 0: entry count and lookups, little-endian reads,
 * reopening an open pack, the per-pack picture cache kept in PixelRenderer, the table, and the
 * random, root and triangle helpers. SoundBank is used only through static members, so the open
 * pack and its read position carry over from test to test unless closed.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// The packs, their pictures, the table and the number helpers.
public class PackTest {

    /**
     * Without this close, a test's openFile could find pack 0 still open, and
     * openingTheOpenPackKeepsItsPlace shows that it would then keep reading from the old position.
     */
    @Before
    public void closePack() throws Exception {
        SoundBank.closeFile();
    }

    @Test
    public void readsEntriesOfAPack() throws Exception {
        assertTrue(SoundBank.openFile(0));
        // Six entries means indexes 0 to 5 are valid, so entry 6 below reads as null.
        assertEquals(6, SoundBank.getNrObjData());
        byte[] text = SoundBank.readByte(5);
        assertEquals("Press 0-9", new String(text, 0, 9));
        // back to an earlier entry: the stream is reopened and skipped
        byte[] charMap = SoundBank.readByte(2);
        assertEquals(256, charMap.length);
        // 'A' is byte 65, which the char map sends to font cell 0.
        assertEquals(0, charMap['A']);
        assertNull(SoundBank.readByte(6));
        SoundBank.closeFile();
        // The test expects no pack 99, so openFile reports false.
        assertFalse(SoundBank.openFile(99));
    }

    @Test
    public void readsLittleEndianNumbers() throws Exception {
        SoundBank.openFile(0);
        // the sprite: a 6-byte header starting 01 00 00 00 00 00, then 6 cells, the first 8 wide
        SoundBank.readObjDataStart(0);
        // Before any byte is read, m_lastByte is 0.
        assertEquals(0, SoundBank.m_lastByte);
        // The low byte comes first, so 01 00 00 00 reads as the int 1, the last two header bytes
        // as the short 0, then 06 00 as the cell count 6, and the first cell's width as the
        // unsigned byte 8.
        assertEquals(1, SoundBank.readInt());
        assertEquals(0, SoundBank.readShort());
        assertEquals(6, SoundBank.readShort());
        assertEquals(8, SoundBank.readUByte());
    }

    @Test
    public void openingTheOpenPackKeepsItsPlace() throws Exception {
        SoundBank.openFile(0);
        SoundBank.readObjDataStart(5);
        assertEquals('P', SoundBank.readByte());
        assertTrue(SoundBank.openFile(0));
        assertEquals('r', SoundBank.readByte());
        // an array read stops at the end of the pack
        byte[] buffer = new byte[200];
        // After 'P' and 'r', 90 bytes remain in the text entry, so the count returned is 90 rather
        // than the 200 asked for.
        assertEquals(90, SoundBank.readByte(buffer, 0, buffer.length));
        assertEquals(-1, SoundBank.readByte());
    }

    @Test
    public void picturesAreDecodedOnceAPack() throws Exception {
        // getImageByIdx builds an Image, and that needs the device to be in place.
        Phone.start();
        SoundBank.openFile(0);
        Image picture = SoundBank.getImageByIdx(3);
        assertEquals(32, picture.getWidth());
        assertSame(picture, SoundBank.getImageByIdx(3));
        assertSame(picture, PixelRenderer.packImages[0][3]);
        // releasePack puts an empty row of the same length in pack 0's slot, so the next lookup
        // decodes a new Image.
        PixelRenderer.releasePack(0);
        assertNull(PixelRenderer.packImages[0][3]);
        assertNotSame(picture, SoundBank.getImageByIdx(3));
    }

    @Test
    public void loadsTheTable() throws Exception {
        // The pack is closed by the @Before method, and the table still loads here.
        SoundBank.getExpTable(0, 4);
        assertEquals(2048, SoundBank.m_expTable.length);
        assertEquals(4096, SoundBank.m_expTable[0]);
        assertEquals(1507, SoundBank.m_expTable[512]);
        assertEquals(75, SoundBank.m_expTable[2047]);
    }

    @Test
    public void numberHelpers() {
        // A fixed seed makes the 200 draws repeat from run to run.
        SoundBank.r = new Random(7);
        boolean[] seen = new boolean[5];
        for (int i = 0; i < 200; i++) {
            // The +2 shifts -2..2 onto indexes 0..4, so a 3 would throw: the upper bound is never
            // returned.
            seen[SoundBank.nextRandom(-2, 3) + 2] = true;
        }
        assertArrayEquals(new boolean[] { true, true, true, true, true }, seen);
        assertEquals(4, SoundBank.nextRandom(4, 4));

        assertEquals(0, SoundBank.sqrt(0));
        // The root rounds down, so 99 gives 9. The last case, 65535 squared, is beyond int and
        // needs the long argument.
        assertEquals(9, SoundBank.sqrt(99));
        assertEquals(10, SoundBank.sqrt(100));
        assertEquals(65535, SoundBank.sqrt(65535L * 65535L));

        // With 4 and 10, the wave rises from 0 at 0 to 4 at 5, half of 10, and is back down to 1
        // at 8.
        assertEquals(0, SoundBank.triangleWave(0, 4, 10));
        assertEquals(4, SoundBank.triangleWave(5, 4, 10));
        assertEquals(1, SoundBank.triangleWave(8, 4, 10));
    }
}
