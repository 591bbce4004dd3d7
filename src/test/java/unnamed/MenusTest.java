/*
 * Tests run in name order on one game started at class setup and walk the menus as one player
 * would: the logo and sound question, the main menu, sound, archive topics, help, about and exit.
 * Each step ends in the main menu, where the next begins, and the start time is kept to check how
 * long the opening lasts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The jobs of the menus, in the order a player meets them in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static AngelsDemonsCanvas game;
    static long started;

    @BeforeClass
    public static void start() {
        started = System.currentTimeMillis();
        game = Phone.start();
    }

    @Test
    public void step1StartShowsTheLogoThenTheSoundQuestion() throws Exception {
        assertEquals(0, game.state);
        // State 0 gives way to the sound question, state 18, no sooner than 2.9 seconds after
        // launch.
        waitFor(() -> game.state == 18);
        assertTrue(System.currentTimeMillis() - started >= 2900);
        // The limit -1 keeps trailing empty lines, so line i of lang.dat lines up with text i.
        String[] lines = new String(Files.readAllBytes(Paths.get("src/main/resources/lang.dat")),
                StandardCharsets.UTF_8).split("\n", -1);
        assertEquals(lines[135], game.texts[135]);
    }

    @Test
    public void step2CoverThenMainMenuMovesAndWraps() {
        // The right soft key answers the sound question, then FIRE leaves the cover, state 1, for
        // the main menu.
        keys(game, RIGHT_SOFT);
        waitFor(() -> game.state == 1);
        keys(game, FIRE);
        waitFor(() -> game.state == 2);
        assertArrayEquals(new String[] {"ARCHIVES", "PLAY", "SOUND OFF", "HELP", "ABOUT", "EXIT"}, game.menuItems);
        assertEquals(0, game.selected);
        // Up from the first item wraps to the last and down wraps back; left and right move the
        // same way, so 0, 5, 4, 5.
        keys(game, UP);
        assertEquals(5, game.selected);
        keys(game, DOWN);
        assertEquals(0, game.selected);
        keys(game, LEFT, LEFT, RIGHT);
        assertEquals(5, game.selected);
        // animTick must grow across a move.
        int tick = game.animTick;
        keys(game, DOWN);
        assertTrue(game.animTick > tick);
    }

    @Test
    public void step3SoundItemStartsAndStopsTheMusic() {
        // the question was answered with the right soft key: no music since
        assertFalse(game.soundOn);
        assertFalse(game.sound.isPlaying(game.musicId));
        // FIRE on item 2 flips the sound: its label changes and the music starts or stops with it.
        select(game, 2);
        keys(game, FIRE);
        assertEquals("SOUND ON", game.menuItems[2]);
        assertTrue(game.sound.isPlaying(game.musicId));
        keys(game, FIRE);
        assertEquals("SOUND OFF", game.menuItems[2]);
        assertFalse(game.sound.isPlaying(game.musicId));
    }

    @Test
    public void step4TopicsTheirTextsAndPictures() {
        // Item 0 opens state 13, FIRE there the topic list, state 3, at topic 1 of 45, and FIRE
        // again the topic's text, state 4.
        select(game, 0);
        keys(game, FIRE);
        waitFor(() -> game.state == 13);
        keys(game, FIRE);
        assertEquals(3, game.state);
        assertEquals("TOPIC 1/45", game.topicLabel);
        keys(game, FIRE);
        assertEquals(4, game.state);
        keys(game, FIRE);
        assertEquals("a topic with no picture stays on its text", 4, game.state);
        // Back in the list, left wraps from the first topic to the last, whose text leads to its
        // picture, state 5; each right soft key then goes back one screen, down to the main menu.
        keys(game, RIGHT_SOFT, LEFT);
        assertEquals("TOPIC 45/45", game.topicLabel);
        keys(game, FIRE);
        assertEquals(4, game.state);
        keys(game, FIRE);
        assertEquals(5, game.state);
        assertEquals("WEST PONENTE", game.titleNames[game.selected]);
        keys(game, RIGHT_SOFT);
        assertEquals(4, game.state);
        keys(game, RIGHT_SOFT);
        assertEquals(3, game.state);
        keys(game, RIGHT_SOFT);
        assertEquals(2, game.state);
    }

    @Test
    public void step5HelpScrollsALineATapAndRepeatsWhileHeld() {
        // The help, state 11, has more than one line to scroll. A short press moves one line, a
        // held key keeps moving until scrollMax and stops there, and up goes back to 0; going back
        // keeps item 3 selected.
        select(game, 3);
        keys(game, FIRE);
        assertEquals(11, game.state);
        assertTrue(game.scrollMax > 1);
        game.keyPressed(DOWN);
        frames(game, 3);
        game.keyReleased(DOWN);
        frames(game, 2);
        assertEquals(1, game.scrollPos);
        game.keyPressed(DOWN);
        waitFor(() -> game.scrollPos == game.scrollMax);
        frames(game, 10);
        game.keyReleased(DOWN);
        assertEquals(game.scrollMax, game.scrollPos);
        game.keyPressed(UP);
        waitFor(() -> game.scrollPos == 0);
        game.keyReleased(UP);
        keys(game, RIGHT_SOFT);
        assertEquals(2, game.state);
        assertEquals(3, game.selected);
    }

    @Test
    public void step6AboutShowsTheSerial() {
        // The about text, state 12, has its $SRL$ marker replaced by the serial.
        select(game, 4);
        keys(game, FIRE);
        assertEquals(12, game.state);
        assertTrue(game.texts[110].contains("LQSEK7001"));
        assertFalse(game.texts[110].contains("$SRL$"));
        keys(game, RIGHT_SOFT);
        assertEquals(2, game.state);
        assertEquals(4, game.selected);
    }

    @Test
    public void step7ExitEndsTheMidlet() {
        // FIRE on the last item ends the game, seen as the emulator's current MIDlet changing; the
        // key is only pressed.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        select(game, 5);
        game.keyPressed(FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
