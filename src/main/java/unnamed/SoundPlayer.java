package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the game's MIDI tunes through MMAPI; a media error is printed and leaves the game silent. */
public final class SoundPlayer {
    private final Player[] players = new Player[4];
    private final byte[][] tunes = new byte[4][];

    /** Makes a player for the tune in the slot; the slot is the id to play it by. */
    public final int loadMusic(byte[] data, int slot) {
        tunes[slot] = data;
        try {
            players[slot] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            players[slot].realize();
            players[slot].prefetch();
        } catch (Exception e) {
            e.printStackTrace();
            players[slot] = null;
        }
        return slot;
    }

    /** Starts the tune from its beginning. */
    public final void playMusic(int id) {
        // a player that closed at its end is made again
        if (players[id] != null && players[id].getState() == Player.CLOSED)
            loadMusic(tunes[id], id);
        if (players[id] == null)
            return;
        try {
            players[id].setMediaTime(0);
            players[id].start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopMusic(int id) {
        if (players[id] == null)
            return;
        try {
            players[id].stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isPlaying(int id) {
        return players[id] != null && players[id].getState() == Player.STARTED;
    }
}
