import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The phone starts the MIDlet, which shows the engine's sprite and text and plays sounds.
public class GameTest {

    @Test
    public void startsDrawsAndPlays() throws Exception {
        // the system class loader, so that the game's classes are the ones this test reads
        Headless.main(new String[] { "--appclassloader", "system", "Game" });
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // the phone shows the screen on a thread of its own
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        // The cast fails the test if anything but the game's screen is shown.
        PixelRenderer screen = (PixelRenderer) display.getCurrent();
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        // Painted into a mutable Image so its pixels can be read back.
        screen.paint(image.getGraphics());
        int[] pixels = Phone.pixels(image);
        int w = screen.getWidth();
        // the red shirt of the figure at a third of the width, feet at y = 75, and the top of the "P" at (19, 90)
        assertEquals(0xFFCC2222, pixels[62 * w + w / 3]);
        assertEquals(0xFFFFFFFF, pixels[90 * w + 19]);

        screen.keyPressed(Canvas.KEY_NUM3);
        assertEquals(0, SoundBank.m_sounds[3].getState());
        // Sound n of pack 17 is 16 * (n + 1) bytes, so sound 3 gives 64.
        assertEquals(64, SoundBank.m_sounds[3].data.length);
    }
}
