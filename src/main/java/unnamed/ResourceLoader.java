package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Loads the game's resources by their file names. */
public final class ResourceLoader {

    public final DataInputStream openDataStream(String name) {
        return new DataInputStream(getClass().getResourceAsStream("/" + name));
    }

    public final byte[] readBytes(String name) {
        return DataUtil.readResource("/" + name);
    }

    public final Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A .ssf file, as Font reads it. */
    public final DataInputStream loadFontData(String name) {
        return openDataStream(name);
    }

    /** A .lqa file, as SpriteSheet reads it. */
    public final DataInputStream loadSpriteData(String name) {
        return openDataStream(name);
    }
}
