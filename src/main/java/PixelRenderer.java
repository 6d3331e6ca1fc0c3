import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class PixelRenderer {

    // Pictures decoded from the packs, by pack and entry. 17 is the highest pack the game opens.
    static Image[][] packImages = new Image[18][10];

    // The pack resource named "/" + id, or null where there is none.
    static InputStream openPackStream(int id) {
        return PixelRenderer.class.getResourceAsStream("/" + id);
    }

    static void releasePack(int id) {
        packImages[id] = new Image[packImages[id].length];
    }
}
