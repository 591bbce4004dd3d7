/*
 * Tests run in name order against one game started in MicroEmulator, so each step begins where the
 * one before left the canvas. Before the game starts, the level table is read straight from q.qst,
 * and hint rebuilds each level's goal text from that table and the game's texts so the shown
 * message can be compared. win forces a quick level end by lowering the goal and planting a ready
 * line. Each step waits for a state before its last key, and the next step starts from there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.DataInputStream;
import java.io.FileInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The jobs of the levels, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest {
    static AngelsDemonsCanvas game;
    /** q.qst: each level's type, difficulty, goal and time. */
    static int[][] levels;

    @BeforeClass
    public static void start() throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/q.qst"));
        // After a count byte, each row holds a type byte, a difficulty byte, an int goal and a
        // short time in seconds; the sound question is then answered with the right soft key.
        levels = new int[in.readUnsignedByte()][];
        for (int i = 0; i < levels.length; i++)
            levels[i] = new int[] {in.readByte(), in.readByte(), in.readInt(), in.readShort()};
        in.close();
        game = Phone.start();
        toMainMenu(game, RIGHT_SOFT);
    }

    /** The goal of the level as the level list and the quick game show it. */
    static String hint(int level) {
        int[] l = levels[level];
        // Only types 2 and 3 name an element, the game's goalElement; for the others $ELEM$
        // becomes empty. The template is picked by type, and $PTS$ and $NUM$ both take the goal.
        String element = l[0] == 2 || l[0] == 3 ? game.texts[125 + game.goalElement] : "";
        return game.texts[117 + l[0]].replace("$PTS$", "" + l[2]).replace("$NUM$", "" + l[2])
                .replace("$TIM$", "" + l[3]).replace("$ELEM$", element);
    }

    /** Sets a low goal and makes the line that reaches it. */
    static void win() {
        boolean element = game.levelType == 2 || game.levelType == 3;
        // Types below 2 get 30, the score of one line of three; the others get 3, the gems of that
        // line, so either goal is met by one line.
        game.goal = game.levelType < 2 ? 30 : 3;
        // On types 2 and 3 the line is made of the goal element so that its gems count.
        lineOfThree(game, element ? game.goalElement : 0);
        // Swapping the gem at (2, 0) down brings kind a from (2, 1) into the top row and completes
        // the line; state 7 is the level's end.
        swap(game, 2, 0, DOWN);
        waitFor(() -> game.state == 7);
    }

    @Test
    public void step1QuickGamePlaysARandomLevelAndEndsInThePlayMenu() {
        // Item 1 of the main menu opens state 15, whose first item starts a quick game; its random
        // level is shown in state 17 with its hint as message.
        select(game, 1);
        keys(game, FIRE);
        assertEquals(15, game.state);
        keys(game, FIRE);
        assertEquals(17, game.state);
        int level = game.selected;
        assertEquals(hint(level), game.message);
        keys(game, RIGHT, FIRE); // left and right keep the level shown
        waitFor(() -> game.state == 6);
        assertEquals(0, game.mode);
        assertEquals(level, game.levelIndex);
        // The table gives seconds; the game keeps the limit in milliseconds.
        assertEquals(levels[level][3] * 1000, game.timeLimit);
        win();
        // From the end screen the left soft key goes back to state 15, where step 2 begins.
        keys(game, LEFT_SOFT);
        waitFor(() -> game.state == 15);
    }

    @Test
    public void step2PlayShowsTheBoardAndMovesTheCursor() throws Exception {
        // The second item opens the level list, state 16, at the first level; mode 1 marks a level
        // played from the list, mode 0 the quick game.
        select(game, 1);
        keys(game, FIRE);
        assertEquals(16, game.state);
        assertEquals(0, game.selected);
        keys(game, FIRE);
        waitFor(() -> game.state == 6);
        assertEquals(1, game.mode);
        // The board is 8 columns by 7 rows of 22-pixel cells starting 37 pixels down; a new board
        // holds kinds 0 to 3 and no line of three, as each gem differs from one of the two before
        // it in its row and in its column.
        for (int i = 0; i < 56; i++) {
            Jewel gem = game.grid[i];
            assertEquals(i % 8 * 22, gem.pixelX);
            assertEquals(37 + i / 8 * 22, gem.pixelY);
            assertTrue(gem.kind >= 0 && gem.kind < 4);
            if (i % 8 >= 2)
                assertTrue(gem.kind != game.grid[i - 1].kind || gem.kind != game.grid[i - 2].kind);
            if (i >= 16)
                assertTrue(gem.kind != game.grid[i - 8].kind || gem.kind != game.grid[i - 16].kind);
        }
        // Right moves the cursor one column and the 8 key one row down; 5 then picks the gem under
        // it, grid[9], and sets subState 1 until FIRE drops it.
        keys(game, RIGHT, '8');
        assertEquals(1, game.cursorCol);
        assertEquals(1, game.cursorRow);
        keys(game, '5');
        assertEquals(1, game.subState);
        assertEquals(game.grid[9], game.swapGem);
        Graphics screen = Image.createImage(176, 220).getGraphics();
        for (int i = 0; i < 3; i++) { // the picked gem blinks from the time it was picked
            Thread.sleep(150);
            game.paint(screen);
        }
        keys(game, FIRE);
        assertEquals(0, game.subState);
    }

    @Test
    public void step3LevelEndOpensTheNextLevelAndTheNextStartKeepsIt() {
        // After the win, text 123 is the message; back in the list, the next level is selected and
        // its hint shown.
        win();
        assertEquals(game.texts[123], game.message);
        keys(game, LEFT_SOFT);
        waitFor(() -> game.state == 16);
        assertEquals(1, game.selected);
        assertEquals(hint(1), game.message);

        // Two right soft keys and one more press end the game, seen by the emulator's current
        // MIDlet changing. The restarted game must still open the second level, so it has to come
        // from what the game stored in the emulator's memory record store.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        keys(game, RIGHT_SOFT, RIGHT_SOFT);
        game.keyPressed(RIGHT_SOFT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        game = Phone.restart();
        toMainMenu(game, RIGHT_SOFT);
        select(game, 1);
        keys(game, FIRE);
        select(game, 1);
        // FIRE opens the list and right moves to the second level, whose hint shows it is open.
        keys(game, FIRE, RIGHT);
        assertEquals(16, game.state);
        assertEquals(hint(1), game.message);
    }

    @Test
    public void step4QuestListsTheLevelsOfTheTableLockedTillTheCode() {
        // Right onto a level not yet opened shows text 116 instead of a hint, and FIRE there keeps
        // the list.
        keys(game, RIGHT);
        assertEquals(game.texts[116], game.message);
        keys(game, FIRE);
        assertEquals(16, game.state);
        // The eight number keys typed in the list open all six levels of the table, each named by
        // its number.
        keys(game, '2', '3', '8', '6', '5', '6', '2', '5');
        assertEquals(16, game.state);
        assertEquals(6, game.itemCount);
        for (int level = 0; level < 6; level++) {
            select(game, level);
            assertEquals("LEVEL " + (level + 1), game.menuItems[level]);
            assertEquals(hint(level), game.message);
        }
    }

    @Test
    public void step5LeavingALevelAsksAndKeepsItsTime() throws Exception {
        select(game, 1);
        keys(game, FIRE);
        waitFor(() -> game.state == 6);
        // The time still left at the start of the level; leaving and coming back must not use it
        // up.
        long left = game.timeLimit - (game.now - game.levelStartTime);
        // The right soft key asks in state 19; a second one answers no and returns to the level,
        // and the second spent asking must not count, within 400 ms.
        keys(game, RIGHT_SOFT);
        assertEquals(19, game.state);
        Thread.sleep(1000);
        keys(game, RIGHT_SOFT);
        assertEquals(6, game.state);
        assertTrue(Math.abs(left - (game.timeLimit - (game.now - game.levelStartTime))) < 400);
        // Right soft then FIRE confirms leaving and returns to the list.
        keys(game, RIGHT_SOFT, FIRE);
        waitFor(() -> game.state == 16);
    }

    @Test
    public void step6PausedByThePhoneReturnsToTheMainMenu() throws Exception {
        keys(game, FIRE);
        waitFor(() -> game.state == 6);
        // Pausing a running level moves it to state 10, as pauseApp does, and starting again shows
        // the same canvas.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        frames(game, 2);
        assertEquals(10, game.state);
        assertEquals(game, canvas());
        // FIRE does nothing on that screen; only the left soft key leaves it, to the main menu,
        // state 2.
        keys(game, FIRE);
        assertEquals(10, game.state);
        keys(game, LEFT_SOFT);
        waitFor(() -> game.state == 2);
    }
}
