/*
 * Drives SoundBank's ten slots and checks what reached each Sound: the sound a slot holds, its
 * play state, SoundBank's own slot state in m_iStates, and the loop count. Before each test, sound
 * is switched on and the slots are loaded again. soundIn recovers a sound's number from its data
 * length, because a Sound gives back only its bytes.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import org.junit.Before;
import org.junit.Test;

// The sounds of pack 17 in their 10 slots, as the phone was asked to play them.
public class SoundTest {

    @Before
    public void loadSounds() throws Exception {
        SoundBank.m_isEnabled = true;
        SoundBank.initSounds(10);
    }

    // sound n of pack 17 is 16 * (n + 1) bytes long
    static int soundIn(int slot) {
        // For example, 48 bytes gives 48 / 16 - 1 = 2.
        return SoundBank.m_sounds[slot].data.length / 16 - 1;
    }

    @Test
    public void playsAndStopsASound() throws Exception {
        // The arguments are the sound, then the slot, then the loop count: sound 2 goes into slot
        // 3.
        SoundBank.playSoundOfId(2, 3, 1);
        Sound sound = SoundBank.m_sounds[3];
        assertEquals(2, soundIn(3));
        assertEquals(0, sound.getState());
        // m_iStates reads 2 while a slot plays, 1 once a sound is only created, and 0 after a
        // stop.
        assertEquals(2, SoundBank.m_iStates[3]);
        assertTrue(SoundBank.isSoundOfIdByUsed(2, 3));
        SoundBank.stopSoundOfId(2);
        assertEquals(1, sound.getState());
        assertEquals(0, SoundBank.m_iStates[3]);
    }

    @Test
    public void aSlotPlaysTheSoundItIsGiven() throws Exception {
        SoundBank.playSoundOfId(2, 3, 1);
        // Playing another sound in a slot that holds one replaces it and plays the new one.
        SoundBank.playSoundOfId(5, 3, 1);
        assertEquals(5, soundIn(3));
        assertEquals(0, SoundBank.m_sounds[3].getState());
        // createSoundOfId loads a sound without playing it.
        SoundBank.createSoundOfId(7, 3);
        assertEquals(7, soundIn(3));
        assertEquals(1, SoundBank.m_iStates[3]);
        // With 8 set as the default, the test expects sound 8 in slot 4 to carry sound 0's data.
        SoundBank.setDefaultSound(8);
        SoundBank.createSoundOfId(8, 4);
        assertEquals(0, soundIn(4));
    }

    @Test
    public void aHigherPriorityCutsIn() throws Exception {
        // After these three plays, only slot 5 is still playing.
        SoundBank.playSoundOfId(5, 5, 1);
        SoundBank.playSoundOfId(6, 6, 1);
        SoundBank.playSoundOfId(9, 9, 1);
        assertEquals(0, SoundBank.m_sounds[5].getState());
        assertEquals(1, SoundBank.m_sounds[6].getState());
        assertEquals(1, SoundBank.m_sounds[9].getState());
        // Sound 1 stops slot 5 and plays, and a loop count of -1 reaches the Sound as 20.
        SoundBank.playSoundOfId(1, 1, -1);
        assertEquals(1, SoundBank.m_sounds[5].getState());
        assertEquals(0, SoundBank.m_sounds[1].getState());
        assertEquals(20, SoundBank.m_sounds[1].loop);
    }

    @Test
    public void pausesAndResumes() throws Exception {
        SoundBank.playSoundOfId(4, 4, 3);
        Sound sound = SoundBank.m_sounds[4];
        // Pausing stops the Sound but keeps the same object in the slot, so resuming restarts that
        // one.
        SoundBank.PauseSoundById(4);
        assertTrue(SoundBank.isSoundPaused(4));
        assertEquals(1, sound.getState());
        SoundBank.resumeSoundOfId(4);
        assertSame(sound, SoundBank.m_sounds[4]);
        assertEquals(0, sound.getState());
        assertFalse(SoundBank.isSoundPaused(4));
        // a slot that was only stopped starts again
        SoundBank.stopSoundById(4);
        assertEquals(1, sound.getState());
        // Resuming a stopped slot plays it again with the loop count of its last play, 3.
        SoundBank.resumeSoundOfId(4);
        assertEquals(0, sound.getState());
        assertEquals(3, sound.loop);
    }

    @Test
    public void nothingPlaysWhileSoundIsOff() throws Exception {
        SoundBank.m_isEnabled = false;
        // With sound off, the slot is not even filled.
        SoundBank.playSoundOfId(1, 1, 1);
        assertNull(SoundBank.m_sounds[1]);
    }

    @Test
    public void clearAllStopsAndDropsTheSlots() throws Exception {
        SoundBank.playSoundOfId(0, 0, 1);
        Sound sound = SoundBank.m_sounds[0];
        // clearAll stops each playing Sound and drops the array. isSoundPaused then still answers
        // false rather than failing on the missing slots.
        SoundBank.clearAll();
        assertEquals(1, sound.getState());
        assertNull(SoundBank.m_sounds);
        assertFalse(SoundBank.isSoundPaused(0));
    }
}
