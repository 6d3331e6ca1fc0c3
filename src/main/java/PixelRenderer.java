import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen: draws the picture, the sprite and the text, and turns keys into sounds,
 * frames and palettes. It also opens the packs and caches their pictures.
 */
final class PixelRenderer extends Canvas {

    // Pictures decoded from the packs, by pack and entry. 17 is the highest pack the game opens.
    static Image[][] packImages = new Image[18][10];

    TileMap sprite = new TileMap();

    TileMap font = new TileMap();

    Image picture;

    private int animation;

    private int frame;

    // the sound of the last number key, in the slot of the same number
    private int sound;

    // The pack resource named "/" + id, or null where there is none.
    static InputStream openPackStream(int id) {
        return PixelRenderer.class.getResourceAsStream("/" + id);
    }

    static void releasePack(int id) {
        // A new, empty row of the same length, so the next request for an entry decodes the
        // picture again.
        packImages[id] = new Image[packImages[id].length];
    }

    protected void paint(Graphics g) {
        g.setColor(0x202020);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
        sprite.drawFrameCell(g, animation, frame, getWidth() / 3, 75, 0, 0, 0);
        // Transform 1 mirrors the second figure left to right.
        sprite.drawFrameCell(g, animation, frame, getWidth() * 2 / 3, 75, 1, 0, 0);
        // Text wraps within the width less 8 pixels.
        font.drawText(g, PixelPacketManager.textSource, getWidth() / 2, 90, Graphics.HCENTER, getWidth() - 8);
    }

    protected void keyPressed(int key) {
        int frames = sprite.getAnimationLength(animation);
        int animations = sprite.animationLengths.length;
        try {
            int action = getGameAction(key);
            if (key >= KEY_NUM0 && key <= KEY_NUM9) {
                sound = key - KEY_NUM0;
                SoundBank.playSoundOfId(sound, sound, 1);
            } else if (key == KEY_STAR) {
                SoundBank.stopSoundOfId(sound);
            } else if (key == KEY_POUND) {
                // Toggles between layers 0 and 1, which swaps the sprite's palette.
                sprite.setLayerIndex(1 - sprite.currentLayer);
            } else if (action == FIRE) {
                if (SoundBank.isSoundPaused(sound)) {
                    SoundBank.resumeSoundOfId(sound);
                } else {
                    SoundBank.PauseSoundById(sound);
                }
            } else if (action == LEFT || action == RIGHT) {
                // Adding frames - 1 steps back one without a negative remainder: frame 0 of 4 goes
                // to 3.
                frame = (frame + (action == LEFT ? frames - 1 : 1)) % frames;
            } else if (action == UP || action == DOWN) {
                animation = (animation + (action == UP ? animations - 1 : 1)) % animations;
                frame = 0;
            }
        } catch (Exception e) {
            // A failing key is only printed; the screen still repaints.
            e.printStackTrace();
        }
        repaint();
    }
}
