/*
 * Reads entries from numbered resource packs through one shared stream, and plays sounds through
 * ten slots that each hold a Nokia Sound. openFile reads a pack's index of end offsets and reopens
 * the stream just past it. m_absByte tracks the stream position so readObjDataStart can skip
 * forward, or reopen, to reach any entry; that entry's first byte goes to m_lastByte rather than
 * into the returned data. initSounds loads sound data from pack 17, and the play, stop, pause and
 * resume methods move each slot between states 0 (cleared), 1 (created or stopped), 2 (played) and
 * 3 (paused), with a fixed slot priority deciding whether a new sound may cut off the slot in
 * m_currPlaying. Reads need a prior openFile, and most sound methods index the arrays built by
 * initSounds.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

final class SoundBank {
	
	private static void debugLog( String message )	//	prints a debug message, never lets it throw
	{
		try {
			System.out.println( message );
		}
		catch( Exception ex )
		{
			System.out.println( "exception during dbg : " + ex );
		}
	}
	
	
    /**
     * Scratch area that discardBytes fills while skipping; it is reallocated on each call.
     */
    private static byte[] m_buffer;

    private static InputStream m_stream;

    private static int m_idFile;

    private static String m_file;

    private static int m_num;

    /**
     * m_pos[j] is where entry j starts, counted from the end of the index, and m_pos[j + 1] is
     * where it ends; m_pos[0] is always 0.
     */
    private static int[] m_pos;

    /**
     * Byte length of the index, 4 for the count plus 4 per entry, so a pack with 3 entries has a
     * width of 16.
     */
    private static int m_indexFileWidth;

    /**
     * Length of each entry minus its leading byte: offsets 0 and 10 give a size of 9.
     */
    private static int[] m_size;

    /**
     * Bytes consumed from the current stream since it was opened, or -1 after closeFile.
     */
    private static int m_absByte;

    /**
     * Leading byte of the entry most recently started by readObjDataStart; loadSound keeps it in
     * m_hBS.
     */
    static int m_lastByte;

    static Random r;

    static short[] m_expTable;

    static int m_soundsCount;

    static boolean m_isEnabled;

    private static byte[][] m_bS;

    private static byte[] m_defaultBS;

    private static int[] m_hBS;

    private static int[] m_ids;

    /**
     * Per slot state: 0 cleared, 1 created or stopped, 2 played, 3 paused.
     */
    public static int[] m_iStates;

    private static int[] m_vol;

    private static long[] m_startTime;

    private static int[] m_loops;

    public static Sound[] m_sounds;

    /**
     * Slot last started by playSound; isPlaying on it decides whether a new request must respect
     * its priority.
     */
    private static int m_currPlaying;

    static int m_iSoundLastPriority;

    static {
        String[] mimeTypes = { null, null, "audio/midi", null, null,
                null, null, null, null, null, null, null, null, null, null,
                null, null, null, null };
        int[] soundLengths = { 23000, 9000, 4000, 4000, 6000, 53000, 63000, 49000,
                56000, 43000, 51000, 40000, 33000 };
    }

    /**
     * Opens the given pack and reads its index: an int count, then one int end offset per entry.
     * Returns true at once when the same file name is still open, and false when the pack cannot
     * be opened.
     */
    static boolean openFile(int pack) throws Exception {
        String l_file = "/" + pack;
        if (l_file.equals(m_file)) {
            return true;
        } else if (m_stream != null) {
            m_stream.close();
        }
        m_file = l_file;
        m_idFile = pack;
        m_stream = PixelRenderer.openPackStream(pack);
        if (m_stream == null) {
            debugLog("!! ERROR !! Data_init:: pack not found :"
                    + l_file);
            return false;
        }
        // Reset before reading the index so that readInt keeps the counter in step with the
        // stream.
        m_absByte = 0;
        m_num = readInt();
        m_indexFileWidth = 4;
        m_pos = new int[m_num + 1];
        m_size = new int[m_num];
        m_pos[0] = 0;
        for (int j = 0; j < m_num; j++) {
            m_pos[j + 1] = readInt();
            m_indexFileWidth += 4;
            // An entry runs from the previous end offset to its own, less the leading byte that
            // readObjDataStart consumes separately.
            m_size[j] = m_pos[j + 1] - m_pos[j] - 1;
        }
        m_stream.close();
        // After the reopen and skip, the stream sits right after the index and m_absByte equals
        // m_indexFileWidth.
        m_stream = PixelRenderer.openPackStream(pack);
        m_absByte = 0;
        discardBytes(m_indexFileWidth);
        System.gc();
        return true;
    }

    /**
     * Entry i starts at m_pos[i] + m_indexFileWidth. With width 16, m_pos[2] = 40 and m_absByte =
     * 30, it skips 26 bytes to reach 56, reads the leading byte, and leaves m_absByte at 57.
     */
    static void readObjDataStart(int i) throws Exception {
        if (m_absByte == m_pos[i] + m_indexFileWidth) {
            m_lastByte = readByte();
        } else {
            int offset = m_pos[i] + m_indexFileWidth;
            if (m_absByte > offset) {
                // already past the entry: close and reopen the stream and skip from the start
                m_stream.close();
                m_stream = PixelRenderer.openPackStream(m_idFile);
                m_absByte = 0;
            } else {
                // Still before the entry, so only the gap from the current position is skipped.
                offset -= m_absByte;
            }
            discardBytes(offset);
            m_lastByte = readByte();
        }
    }

    // skips the given number of bytes by reading them in 256 byte chunks
    static void discardBytes(int count) throws Exception {
        m_buffer = new byte[256];
        int i;
        // Whole chunks are read only while more than 256 bytes remain, so 600 gives two chunks of
        // 256 and a tail of 88 read below.
        for (i = count; i > 256; i -= 256) {
            int pos = 0;
            while (pos != 256) {
                int value = m_stream.read();
                m_buffer[pos++] = (byte) value;
            }
            m_absByte += 256;
        }
        if (i > 0) {
            int pos = 0;
            while (pos != i) {
                int value = m_stream.read();
                m_buffer[pos++] = (byte) value;
            }
            m_absByte += i;
        }
    }

    static int getNrObjData() {
        return m_num;
    }

    static void closeFile() throws Exception {
        if (m_file != null) {
            if (m_stream != null) {
                m_stream.close();
                m_stream = null;
            }
            // Clearing m_file makes the next openFile open the pack again, even one with the same
            // number.
            m_absByte = -1;
            m_file = null;
            System.gc();
        }
    }

    /**
     * At end of stream read returns -1, which is passed on without advancing m_absByte.
     */
    static int readByte() throws Exception {
        int i = m_stream.read();
        if (i >= 0) {
            m_absByte++;
        }
        return i;
    }

    /**
     * Stops early at end of stream and returns how many bytes were actually stored.
     */
    static int readByte(byte[] buffer, int offset, int length) throws Exception {
        int count = 0;
        while (count != length) {
            int value = m_stream.read();
            if (value == -1) {
                break;
            }
            buffer[offset + count++] = (byte) value;
        }
        m_absByte += count;
        return count;
    }

    /**
     * Returns a new array of m_size[index] bytes, or null for an index outside 0 to m_num - 1. If
     * the stream ends early, the rest of the array stays zero.
     */
    static byte[] readByte(int index) throws Exception {
        int count = 0;
        if (index >= 0 && index < m_num) {
            readObjDataStart(index);
            byte[] data = new byte[m_size[index]];
            int size = m_size[index];
            while (count < size) {
                int value = m_stream.read();
                if (value == -1) {
                    break;
                }
                data[count++] = (byte) value;
            }
            m_absByte += count;
            return data;
        }
        return null;
    }

    static int readUByte() throws Exception {
        return readByte() & 0xff;
    }

    static int readShort() throws Exception {
        return readUShort();
    }

    private static int readUShort() throws Exception {
        // Little-endian: the bytes 0x34 then 0x12 give 0x1234.
        return (readByte() & 0xff) | ((readByte() & 0xff) << 8);
    }

    static int readInt() throws Exception {
        return readInt32();
    }

    private static int readInt32() throws Exception {
        // Little-endian over four bytes, lowest byte first; the result can be negative when the
        // top byte is 0x80 or more.
        return (readByte() & 0xff) | ((readByte() & 0xff) << 8
                | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
    }

    /**
     * Decoded images are cached per pack number and index in PixelRenderer.packImages, so only the
     * first request reads the entry, which needs that pack to be the open one.
     */
    static Image getImageByIdx(int index) throws Exception {
        if (PixelRenderer.packImages[m_idFile][index] == null) {
            byte[] data = readByte(index);
            PixelRenderer.packImages[m_idFile][index] = Image.createImage(data, 0, data.length);
            return PixelRenderer.packImages[m_idFile][index];
        }
        return PixelRenderer.packImages[m_idFile][index];
    }

    /**
     * Fills m_expTable with 2048 little-endian shorts, which takes 4096 bytes of entry idx. The
     * file is always closed afterwards, and a negative idx only opens and closes it.
     */
    static void getExpTable(int pack, int idx) throws Exception {
        openFile(pack);
        if (idx >= 0) {
            readObjDataStart(idx);
            m_expTable = new short[2048];
            for (int i = 0; i < 2048; i++) {
                int unsigned = readByte() & 255;
                m_expTable[i] = (short) (unsigned | (readByte() & 255) << 8);
            }
        }
        closeFile();
    }

    /**
     * Returns a value from `from` up to but not including `to` when `to` is greater, and returns
     * `to` when the two are equal. For example, from 5, to 8 and nextInt -7 give 7 % 3 = 1, so 6.
     */
    static int nextRandom(int from, int to) {
        if (to != from) {
            int number;
            if ((number = r.nextInt()) < 0) {
                number *= -1;
            }
            return from + number % (to - from);
        }
        return to;
    }

    // integer square root, computed one bit at a time from the highest
    static int sqrt(long x) {
        long h = 15L;
        int isqrt = 0;
        long b = 32768L;

        do {
            // (2 * isqrt + b) << h is (isqrt + b)^2 - isqrt^2, with b = 1 << h, so subtracting it
            // from the remainder x tests whether bit b can be set. The result is at most 65535.
            long tmp = ((long) isqrt << 1) + b << h--;
            if (x >= tmp) {
                isqrt = (int) ((long) isqrt + b);
                x -= tmp;
            }
            b >>= 1;
        } while (b > 0L);

        return isqrt;
    }

    /**
     * Rises from 0 at t = 0 to h at t = p / 2, then falls back to 0 at t = p. With p = 10 and h =
     * 4, t = 3 gives 12 / 5 = 2. p must be at least 2 so that p >> 1 is not zero.
     */
    static int triangleWave(int t, int h, int p) {
        return t <= p >> 1 ? (t * h) / (p >> 1) : ((p - t) * h) / (p >> 1);
    }

    static void initSounds(int n) throws Exception {
        // The slot count is fixed at 10, independent of n, which only sizes the sound data arrays.
        m_sounds = new Sound[10];
        m_ids = new int[10];
        m_iStates = new int[10];
        m_vol = new int[10];
        m_startTime = new long[10];
        m_loops = new int[10];
        for (int i = 0; i < 10; i++) {
            m_iStates[i] = 0;
            m_vol[i] = 100;
            m_startTime[i] = 0L;
            m_loops[i] = -1;
        }
        m_soundsCount = n;
        m_bS = new byte[m_soundsCount][];
        m_hBS = new int[m_soundsCount];
        // Loads the first ten entries of pack 17. Any exception, including an index error when n
        // is below 10, is swallowed and leaves later entries null.
        try {
            openFile(17);
            for (int i = 0; i < 10; i++) {
                loadSound(i);
            }
            closeFile();
        } catch (Exception e) {
        }
        PixelRenderer.releasePack(17);
        // Entry 0 becomes the fallback that setDefaultSound copies into other ids.
        m_defaultBS = m_bS[0];
    }

    static void setDefaultSound(int mNum) {
        m_bS[mNum] = m_defaultBS;
    }

    static void clearAll() throws Exception {
        // Sounds are stopped while the slot arrays still exist, and only then are the arrays
        // dropped.
        stopAllSounds();
        for (int i = 0; i < m_soundsCount; i++) {
            m_bS[i] = null;
        }
        m_bS = null;
        m_hBS = null;
        for (int i = 0; i < 10; i++) {
            clearSlot(i);
        }
        m_sounds = null;
        m_ids = null;
        m_iStates = null;
        m_vol = null;
        m_startTime = null;
        m_loops = null;
        System.gc();
    }

    static void loadSound(int id) throws Exception {
        if (id < 0) {
            return;
        }
        // Each id is read at most once; its leading byte is kept in m_hBS alongside the data.
        if (m_bS[id] == null) {
            m_bS[id] = readByte(id);
            m_hBS[id] = m_lastByte;
        }
    }

    static void stopSoundOfId(int id) throws Exception {
        // Clears every slot that holds this sound id, ignoring any exception per slot.
        stopSoundsById(id);
        if (id < 0) {
            return;
        }
    }

    static void createSoundOfId(int id, int idx) throws Exception {
        createSound(id, idx);
    }

    private static void createSound(int sound, int id) throws Exception {
        // Slot 0 always gets a fresh Sound, while other slots reuse theirs if it holds this sound.
        if (id == 0 || m_sounds[id] == null || m_ids[id] != sound) {
            m_sounds[id] = new Sound(m_bS[sound], 1);
        }
        if (m_sounds[id] == null) {
            return;
        }
        // State 1 is what playSound checks to reuse the slot without rebuilding it.
        m_iStates[id] = 1;
        m_ids[id] = sound;
    }

    static void playSoundOfId(int sound, int idx, int loop) throws Exception {
        playSound(sound, idx, loop);
    }

    private static void playSound(int sound, int id, int loop) throws Exception {
        if (!m_isEnabled) {
            return;
        }
        // The slot is rebuilt when it holds another sound or is not in state 1, such as after a
        // previous play or a pause.
        if (m_ids[id] != sound || m_iStates[id] != 1) {
            clearSound(id);
            createSound(sound, id);
        }
        try {
            int p = getPriority(id);
            // An equal or higher priority sound that is still playing blocks the request. With
            // slot 5 (priority 1) playing, slot 2 (priority 2) replaces it, but slot 6 (priority
            // 1) returns here with its state left at 1.
            if (isPlaying(m_currPlaying) && m_iSoundLastPriority >= p) {
                return;
            }
            stopSound(m_currPlaying);
            if (loop == -1) {
                // A loop count of -1 is turned into 20 plays.
                loop = 20;
            }
            m_sounds[id].play(loop);
            m_currPlaying = id;
            m_iSoundLastPriority = p;
        } catch (Exception e) {
            // On failure the priority is reset so the next request is not blocked, yet the slot
            // below is still marked as played.
            m_iSoundLastPriority = 0;
        }
        m_iStates[id] = 2;
        m_loops[id] = loop;
    }

    static void stopSoundById(int id) throws Exception {
        stopSound(id);
    }

    private static void stopSoundsById(int id) {
        for (int i = 0; i < 10; i++) {
            if (m_ids[i] == id) {
                try {
                    if (shouldStop(id, i)) {
                        stopSound(i);
                    }
                    clearSound(i);
                } catch (Throwable throwable) {
                }
            }
        }
    }

    private static void stopSound(int id) throws Exception {
        if (m_sounds[id] == null) {
            return;
        }
        try {
            // Sound state 0 is read as playing, as in isPlaying. After stop, this busy-waits with
            // Thread.yield until the state reads 1.
            if (m_sounds[id].getState() == 0) {
                m_sounds[id].stop();
                while (m_sounds[id].getState() != 1) {
                    Thread.yield();
                }
            }
        } catch (Exception exception) {
        }
        // Set even when nothing was playing, so a following playSound of the same sound reuses the
        // Sound object.
        m_iStates[id] = 1;
    }

    static void PauseSoundById(int id) throws Exception {
        PauseSound(id);
    }

    /**
     * Same stop sequence as stopSound but leaves state 3, which resumeSound treats as resumable.
     */
    private static void PauseSound(int id) throws Exception {
        if (m_sounds[id] == null) {
            return;
        }
        try {
            if (m_sounds[id].getState() == 0) {
                m_sounds[id].stop();
                while (m_sounds[id].getState() != 1) {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        m_iStates[id] = 3;
    }

    static boolean isSoundPaused(int id) {
        if (m_iStates != null && m_iStates[id] == 3) {
            return true;
        }
        return false;
    }

    static boolean isSoundOfIdByUsed(int idSound, int idx) {
        if (m_iStates != null && m_ids[idx] == idSound) {
            return true;
        }
        return false;
    }

    static void resumeSoundOfId(int id) throws Exception {
        resumeSound(id);
    }

    private static void resumeSound(int id) throws Exception {
        if (!m_isEnabled) {
            return;
        }
        if (m_sounds[id] == null) {
            return;
        }
        // A slot that is not paused restarts through playSound with its stored loop count, subject
        // to priority. A paused one plays directly, without a priority check and without updating
        // m_currPlaying.
        if (m_iStates[id] != 3) {
            stopSound(id);
            playSound(m_ids[id], id, m_loops[id]);
            return;
        } else {
            m_sounds[id].play(m_loops[id]);
        }
        m_iStates[id] = 2;
    }

    /**
     * True only when the slot was played and its Sound still reports state 0.
     */
    private static boolean isPlaying(int id) throws Exception {
        if (m_iStates[id] != 2) {
            return false;
        }
        if (m_sounds[id].getState() == 0) {
            return true;
        }
        return false;
    }

    private static boolean shouldStop(int id, int idx) throws Exception {
        if (id < 0) {
            return false;
        }
        if (m_iStates[idx] != 2) {
            return false;
        }
        if (m_ids[idx] != id) {
            return false;
        }
        return false;
    }

    static void clearSlot(int id) throws Exception {
        clearSound(id);
    }

    private static void clearSound(int id) throws Exception {
        // The null checks let this run before initSounds or after clearAll has dropped the arrays.
        if (m_sounds != null && m_sounds[id] != null) {
            m_sounds[id].stop();
            System.gc();
        }
        if (m_iStates != null) {
            m_iStates[id] = 0;
        }
    }

    private static void stopAllSounds() throws Exception {
        for (int i = 0; i < 10; i++) {
            stopSoundById(i);
        }
    }

    /**
     * Slots 0 to 3 have priority 2, slots 5 to 8 have priority 1, and slots 4, 9 and any other
     * value have priority 0.
     */
    private static int getPriority(int slot) {
        switch (slot) {
        case 0:
            return 2;
        case 1:
            return 2;
        case 2:
            return 2;
        case 3:
            return 2;
        case 5:
            return 1;
        case 6:
            return 1;
        case 7:
            return 1;
        case 8:
            return 1;
        case 9:
            return 0;
        case 4:
            return 0;
        }
        return 0;
    }
}
