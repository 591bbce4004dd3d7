package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the game as MicroEmulator starts it, without a window, and plays it with the keys of its phone. */
final class Phone {
    /**
     * These are the negative key codes the emulated phone sends for its soft, fire and arrow keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    static AngelsDemonsCanvas start() {
        // With the system class loader, the canvas is the class the tests are compiled against, so
        // the cast works. The memory record store lives as long as the JVM.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.lemonquest.angelsdemons.GameMIDlet"});
        return canvas();
    }

    /** Starts the game again in the same emulator, as its launcher does after the game has ended. */
    static AngelsDemonsCanvas restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return canvas();
    }

    static AngelsDemonsCanvas canvas() {
        // This waits until the game has put its canvas on the display.
        waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof AngelsDemonsCanvas);
        return (AngelsDemonsCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** From the start to the main menu, the sound question answered with the key given. */
    static void toMainMenu(AngelsDemonsCanvas game, int answer) {
        waitFor(() -> game.state == 18);
        keys(game, answer);
        waitFor(() -> game.state == 1);
        keys(game, FIRE);
        waitFor(() -> game.state == 2);
    }

    /** Each key pressed and released, then two frames of the game's loop. */
    static void keys(AngelsDemonsCanvas game, int... codes) {
        for (int code : codes) {
            game.keyPressed(code);
            game.keyReleased(code);
            frames(game, 2);
        }
    }

    static void frames(AngelsDemonsCanvas game, int count) {
        for (int i = 0; i < count; i++) {
            // The game's time changes once per frame of its loop. Waiting for a change makes sure
            // a frame has handled the key.
            long now = game.now;
            waitFor(() -> game.now != now);
        }
    }

    /** Moves the menu's selection to the item. */
    static void select(AngelsDemonsCanvas game, int item) {
        for (int i = 0; game.selected != item; i++) {
            // Selection wraps, so fifty moves reach any item or show it is missing.
            assertTrue("no such item", i < 50);
            keys(game, RIGHT);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Ten seconds, then the test fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being lost.
                throw new AssertionError(e);
            }
        }
    }

    /** Fills the board with a checkerboard of kinds a and b, which holds no line. */
    static void checkerboard(AngelsDemonsCanvas game, int a, int b) {
        // Neighbours across and down always differ, so no row or column has three alike.
        for (int i = 0; i < 56; i++)
            game.grid[i].kind = (byte) ((i % 8 + i / 8) % 2 == 0 ? a : b);
    }

    static void kind(AngelsDemonsCanvas game, int col, int row, int kind) {
        game.grid[row * 8 + col].kind = (byte) kind;
    }

    /**
     * A board on which the gem at (2, 0) swapped down makes a line of three
     * of kind a, the top row's first three; no other kind there is a.
     */
    static void lineOfThree(AngelsDemonsCanvas game, int a) {
        // The kinds are taken mod 6 so none of them equals a. With a = 5, the fill is 0 and 1 and
        // (2, 0) is 2.
        checkerboard(game, (a + 1) % 6, (a + 2) % 6);
        kind(game, 0, 0, a);
        kind(game, 1, 0, a);
        kind(game, 2, 0, (a + 3) % 6);
        kind(game, 2, 1, a);
    }

    /** Picks the gem at (col, row) and swaps it with its neighbour in the direction given. */
    static void swap(AngelsDemonsCanvas game, int col, int row, int direction) {
        // The cursor is set directly, not walked there with keys.
        game.cursorCol = col;
        game.cursorRow = row;
        keys(game, FIRE, direction);
    }
}
