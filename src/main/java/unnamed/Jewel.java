package unnamed;

/**
 * Pixel positions use the same grid as GameView, with 22 px cells and the board starting at y=37.
 */
public final class Jewel {
    public byte kind;
    public byte state;
    public short pixelX;
    public short pixelY;
    public int fallOffset;

    public Jewel(int x, int y, int kind) {
        setPixelX(x);
        setPixelY(y);
        setKind(kind);
        this.fallOffset = 0;
        this.state = 0;
    }

    // -----------------------------------------------------------------------
    // State setters
    // -----------------------------------------------------------------------

    /** Sets the horizontal pixel position of the gem. */
    public final void setPixelX(int x) {
        // The value is truncated to a short, so positions must stay within -32768..32767.
        this.pixelX = (short) x;
    }

    /** Sets the vertical pixel position of the gem. */
    public final void setPixelY(int y) {
        this.pixelY = (short) y;
    }

    /** Sets the gem kind identifier. */
    public final void setKind(int kind) {
        // The value is truncated to a byte. GameView adds kind to a sprite base index, so it must
        // stay small.
        this.kind = (byte) kind;
    }

    // -----------------------------------------------------------------------
    // Board position helpers
    // -----------------------------------------------------------------------

    /** Returns the column index derived from the gem's pixel X coordinate. */
    public final int getColumn() {
        return (pixelX - 0) / 22;
    }

    /** Returns the row index derived from the gem's pixel Y coordinate. */
    public final int getRow() {
        // Must match GameView's board origin, e.g. pixelY 81 gives row 2.
        return (pixelY - 37) / 22;
    }

    /** Updates the gem's behaviour state. */
    public final void setState(int state) {
        this.state = (byte) state;
    }

    // -----------------------------------------------------------------------
    // Physics
    // -----------------------------------------------------------------------

    /**
     * Applies the current fall offset to the gem's vertical position.
     */
    public final void fall() {
        // The compound assignment narrows back to short.
        pixelY += fallOffset;
    }
}
