package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animations cut from one image, as a .lqa file sets them out: the image's
 * name (UTF), the number of animations (byte), then for each its frame width
 * and height (bytes), its time per frame in ms (short), its number of frames
 * (byte) and each frame's x and y in the image (shorts).
 */
public final class SpriteSheet {
    /**
     * The image that every frame of this sheet is cut from.
     */
    private Image image;
    private byte[] widths;
    private byte[] heights;
    private short[] frameTimes;
    private short[][] frameX;
    private short[][] frameY;

    public SpriteSheet(DataInputStream in) {
        try {
            image = new ResourceLoader().loadImage(in.readUTF());
            int count = in.readUnsignedByte();
            widths = new byte[count];
            heights = new byte[count];
            frameTimes = new short[count];
            frameX = new short[count][];
            frameY = new short[count][];
            for (int anim = 0; anim < count; anim++) {
                // Frame sizes are read as signed bytes, so only 1 to 127 keeps a sensible clip.
                // The frame and animation counts are read unsigned, 0 to 255.
                widths[anim] = in.readByte();
                heights[anim] = in.readByte();
                frameTimes[anim] = in.readShort();
                int frames = in.readUnsignedByte();
                frameX[anim] = new short[frames];
                frameY[anim] = new short[frames];
                for (int i = 0; i < frames; i++) {
                    frameX[anim][i] = in.readShort();
                    frameY[anim][i] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A top of 0 hides nothing drawn at y >= 0.
     */
    public final void drawSprite(Graphics g, int anim, long time, int x, int y, boolean loop) {
        drawSprite(g, anim, time, x, y, 0, loop);
    }

    /** The frame of the animation at that time, its top-left corner at (x, y), nothing drawn above top; sets its own clip. */
    public final void drawSprite(Graphics g, int anim, long time, int x, int y, int top, boolean loop) {
        int frames = frameX[anim].length;
        // A frame time of zero throws ArithmeticException. Example: 100 ms per frame, 4 frames,
        // time 650 gives step 6, which is frame 2 when looping and the last frame, 3, when not.
        long step = time / frameTimes[anim];
        int frame = (int) (loop ? step % frames : Math.min(step, frames - 1));

        // If the frame starts above top, the clip starts at top and loses the hidden rows.
        // Example: y 30, top 37, height 22 gives a clip from 37 that is 15 high.
        int y0 = Math.max(y, top);
        g.setClip(x, y0, widths[anim], y + heights[anim] - y0);
        // The image is shifted so that the frame's corner lands on (x, y). The clip then shows
        // only that frame.
        g.drawImage(image, x - frameX[anim][frame], y - frameY[anim][frame], Graphics.TOP | Graphics.LEFT);
    }
}
