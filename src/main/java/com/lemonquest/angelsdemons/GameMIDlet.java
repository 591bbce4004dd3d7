package com.lemonquest.angelsdemons;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AngelsDemonsCanvas;

/** The MIDlet: makes the canvas, runs its loop on a thread of its own and ends when the player exits. */
public final class GameMIDlet extends MIDlet implements Runnable {
    public boolean running;
    private AngelsDemonsCanvas canvas;

    protected final void startApp() {
        if (canvas == null) {
            canvas = new AngelsDemonsCanvas(this);
            running = true;
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
        // a level is left on the paused screen
        if (canvas.state == 6)
            canvas.state = 10;
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void run() {
        canvas.runLoop();
        notifyDestroyed();
    }
}
