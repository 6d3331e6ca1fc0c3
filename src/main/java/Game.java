import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import java.util.Random;

/**
 * The MIDlet that the phone starts: it loads the sounds and pack 0 into the engine and shows
 * them on the PixelRenderer.
 */
public class Game extends MIDlet {

    protected void startApp() throws MIDletStateChangeException {
        try {
            // Seeds the shared generator from the clock, so each start draws other numbers.
            SoundBank.r = new Random(System.currentTimeMillis());
            // With this false, playing leaves the slot empty, so every key would be silent.
            SoundBank.m_isEnabled = true;
            SoundBank.initSounds(10);
            PixelRenderer screen = new PixelRenderer();
            SoundBank.openFile(0);
            // Entries 0 to 3 and 5 of pack 0 hold the sprite, the font, its character map, the
            // picture and the text.
            screen.sprite.parseData(SoundBank.readByte(0), 0);
            screen.font.parseData(SoundBank.readByte(1), 0);
            screen.font.charMap = SoundBank.readByte(2);
            screen.font.setLineSpacing(2);
            screen.picture = SoundBank.getImageByIdx(3);
            // the text is the last entry, so the read stops at its end
            SoundBank.readObjDataStart(5);
            PixelPacketManager.textSource_Actual_Size = SoundBank.readByte(PixelPacketManager.textSource, 0,
                    PixelPacketManager.textSource.length);
            SoundBank.getExpTable(0, 4);
            // layer 0 is held a cell a buffer, layer 1 packed in one buffer
            screen.sprite.renderLayer(0, 0, -1, -1, false);
            screen.sprite.cacheLayer(1, true);
            Display.getDisplay(this).setCurrent(screen);
        } catch (Exception e) {
            // Any failure is handed to the phone as a failed start.
            throw new MIDletStateChangeException(e.toString());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            SoundBank.clearAll();
        } catch (Exception e) {
            throw new MIDletStateChangeException(e.toString());
        }
    }
}
