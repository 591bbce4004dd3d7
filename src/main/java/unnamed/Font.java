package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts with a device font, as a .ssf file sets it: an int,
 * the colour; then bytes, the MIDP font size and style and the spacing in
 * pixels between lines.
 */
public final class Font {
    public int height;
    public int spacing;
    private int colour;
    private javax.microedition.lcdui.Font font;
    private int laidOut;

    public Font(DataInputStream in) {
        int size = 0;
        int style = 0;
        try {
            colour = in.readInt();
            size = in.readByte();
            style = in.readByte();
            spacing = in.readByte();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, style, size);
        height = font.getHeight();
    }

    /** One line, placed at (x, y) by the anchor. */
    public final void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        drawLine(g, text, 0, text.length, x, y, anchor);
    }

    /** One line whose letters move in a wave: tick and step in degrees, amplitude in pixels. */
    public final void drawText(Graphics g, char[] text, int x, int y, int tick, int step, int amplitude, int anchor) {
        g.setFont(font);
        g.setColor(colour);
        x = left(x, measureText(text), anchor);
        y = top(y, anchor);
        for (int i = 0; i < text.length; i++) {
            int wave = (int) (amplitude * Math.sin(Math.toRadians(tick + i * step)));
            g.setClip(x, y + wave, font.charWidth(text[i]), height);
            g.drawChar(text[i], x, y + wave, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(text[i]);
        }
    }

    /** The text wrapped into width w and placed in the box (x, y, w, h) by the anchor; returns its lines. */
    public final short[][] drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        short[][] lines = wrap(text, w);
        if ((anchor & Graphics.VCENTER) != 0)
            y += (h - lines.length * (height + spacing) + spacing) / 2;
        drawScrolled(g, text, lines, x, y, w, anchor & ~Graphics.VCENTER | Graphics.TOP, 0, lines.length);
        return lines;
    }

    /** The text's lines wrapped to width w, each its start and end in text. */
    public final short[][] layoutText(char[] text, int w) {
        short[][] lines = wrap(text, w);
        laidOut = lines.length;
        return lines;
    }

    /** How many lines of the text last laid out do not fit in h pixels. */
    public final int countLines(int h) {
        return Math.max(0, laidOut - h / (height + spacing));
    }

    /** Lines first to first + count - 1, from y down, placed across w by the anchor. */
    public final void drawScrolled(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor,
            int first, int count) {
        if ((anchor & Graphics.HCENTER) != 0)
            x += w / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x += w;
        for (int i = first; i < first + count && i < lines.length; i++) {
            drawLine(g, text, lines[i][0], lines[i][1], x, y, anchor);
            y += height + spacing;
        }
    }

    public final int measureText(char[] text) {
        return font.charsWidth(text, 0, text.length);
    }

    /** Like a glyph sheet, a line sets its own clip, its box. */
    private void drawLine(Graphics g, char[] text, int start, int end, int x, int y, int anchor) {
        int width = font.charsWidth(text, start, end - start);
        x = left(x, width, anchor);
        y = top(y, anchor);
        g.setFont(font);
        g.setColor(colour);
        g.setClip(x, y, width, height);
        g.drawChars(text, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static int left(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0)
            return x - width / 2;
        return (anchor & Graphics.RIGHT) != 0 ? x - width : x;
    }

    private int top(int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0)
            return y - height / 2;
        return (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
    }

    /** Breaks at spaces; a word wider than w stands alone on its line. */
    private short[][] wrap(char[] text, int w) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length) {
            int end = -1;
            for (int i = start; i <= text.length; i++) {
                if (i < text.length && text[i] != ' ')
                    continue;
                if (end >= 0 && font.charsWidth(text, start, i - start) > w)
                    break;
                end = i;
            }
            lines.addElement(new short[] {(short) start, (short) end});
            for (start = end; start < text.length && text[start] == ' '; start++)
                ;
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }
}
