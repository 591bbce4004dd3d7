/*
 * Checks the board's rules on one game kept in the level list with all six levels opened by the
 * code. Each board test plays a level, sets gems straight in the grid through Phone's helpers,
 * swaps with keys and waits on subState for the board to settle, and @After leaves the level so
 * the next test starts in the list. The last four tests load texts, a font and sprites directly,
 * without the running game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: the board's, on boards set through the grid and played with keys, and the texts' and sprites'. */
public class RulesTest {
    static AngelsDemonsCanvas game;

    @BeforeClass
    public static void start() {
        game = Phone.start();
        toMainMenu(game, RIGHT_SOFT);
        select(game, 1);
        // FIRE opens the play menu, DOWN and FIRE its level list, and the code opens every level.
        keys(game, FIRE, DOWN, FIRE, '2', '3', '8', '6', '5', '6', '2', '5');
        assertEquals(16, game.state);
    }

    static void play(int level) {
        select(game, level);
        keys(game, FIRE);
        // Waits until the level runs with no move under way, so the board is at rest before the
        // test sets gems.
        waitFor(() -> game.state == 6 && game.subState == 0);
    }

    @After
    public void backToTheLevelList() {
        // A running level is left through the question, an ended one with the left soft key;
        // either way the list must be back before the next test.
        if (game.state == 6)
            keys(game, RIGHT_SOFT, FIRE);
        else if (game.state == 7)
            keys(game, LEFT_SOFT);
        waitFor(() -> game.state == 16);
    }

    @Test
    public void lineOfThreeScores30AndIsRefilled() {
        play(0);
        lineOfThree(game, 0);
        swap(game, 2, 0, DOWN);
        // The score is read at subState 3; back at 0, every gem must be at rest, of kind 0 to 3
        // and in its own cell.
        waitFor(() -> game.subState == 3);
        assertEquals(30, game.score);
        waitFor(() -> game.subState == 0);
        for (int i = 0; i < 56; i++) {
            assertEquals(0, game.grid[i].state);
            assertTrue(game.grid[i].kind >= 0 && game.grid[i].kind < 4);
            assertEquals(i % 8 * 22, game.grid[i].pixelX);
            assertEquals(37 + i / 8 * 22, game.grid[i].pixelY);
        }
    }

    @Test
    public void swapWithoutLineSlidesBack() {
        play(0);
        // On a checkerboard of 0 and 1 swapping the first two gems makes no line, so they slide
        // back: same objects, same cells and pixels, score 0 and the cursor where it was.
        checkerboard(game, 0, 1);
        Jewel first = game.grid[0];
        Jewel second = game.grid[1];
        swap(game, 0, 0, RIGHT);
        waitFor(() -> game.subState == 0);
        assertEquals(0, game.score);
        assertSame(first, game.grid[0]);
        assertSame(second, game.grid[1]);
        assertEquals(0, first.pixelX);
        assertEquals(22, second.pixelX);
        assertEquals(0, game.cursorCol);
    }

    @Test
    public void lineOfFiveScores65() {
        play(0);
        lineOfThree(game, 0);
        // Kind 0 at (3, 0) and (4, 0) makes the top row's line five long, scoring 65 against 30
        // for three.
        kind(game, 3, 0, 0);
        kind(game, 4, 0, 0);
        swap(game, 2, 0, DOWN);
        waitFor(() -> game.subState == 3);
        assertEquals(65, game.score);
    }

    @Test
    public void cascadeScoresByItsLevelAndAddsFiveSeconds() {
        play(0);
        // the line of kind 0 in row 1 drops the kind 4 at (0, 0) onto two more
        checkerboard(game, 1, 2);
        // Swapping (2, 1) down makes a line of kind 0 in row 1; the gems above fall, so the kind 4
        // from (0, 0) lands on (0, 1) above the kind 4 at (0, 2) and (0, 3).
        kind(game, 0, 1, 0);
        kind(game, 1, 1, 0);
        kind(game, 2, 1, 3);
        kind(game, 2, 2, 0);
        kind(game, 0, 0, 4);
        kind(game, 0, 2, 4);
        kind(game, 0, 3, 4);
        int time = game.timeLimit;
        swap(game, 2, 1, DOWN);
        // At subState 4 the new top row is in place, and the test overwrites it before it settles.
        waitFor(() -> game.subState == 4);
        // the new gems: no line of their own
        kind(game, 0, 0, 0);
        kind(game, 1, 0, 3);
        kind(game, 2, 0, 0);
        waitFor(() -> game.subState == 3 && game.score > 30);
        // The first line scores 30 and the cascade's three gems 3 × 10 × 2 = 60, doubled as the
        // second level of the cascade; the cascade also adds 5000 ms to the limit.
        assertEquals(30 + 3 * 10 * 2, game.score);
        assertEquals(time + 5000, game.timeLimit);
    }

    @Test
    public void elementLevelsCountTheirElementOthersEveryGem() {
        // Level 2 counts only its goal element: a line of another kind leaves the goal as it was,
        // one of the element lowers it by 3.
        play(2);
        int goal = game.goal;
        lineOfThree(game, (game.goalElement + 1) % 6);
        swap(game, 2, 0, DOWN);
        waitFor(() -> game.subState == 3);
        assertEquals(goal, game.goal);
        waitFor(() -> game.subState == 0);
        goal = game.goal;
        lineOfThree(game, game.goalElement);
        swap(game, 2, 0, DOWN);
        waitFor(() -> game.subState == 3);
        assertEquals(goal - 3, game.goal);
        // Called by hand here, since @After runs only once the whole test is over.
        backToTheLevelList();

        // Level 4 counts any gem, so a line of kind 5 lowers its goal by 3 too.
        play(4);
        goal = game.goal;
        lineOfThree(game, 5);
        swap(game, 2, 0, DOWN);
        waitFor(() -> game.subState == 3);
        assertEquals(goal - 3, game.goal);
    }

    @Test
    public void goalReachedOrTimeOutEndsTheLevel() {
        play(0);
        // A goal of 30 is met by one line of three; then level 1 with a 1 ms limit runs out and
        // ends with text 124.
        game.goal = 30;
        lineOfThree(game, 0);
        swap(game, 2, 0, DOWN);
        waitFor(() -> game.state == 7);
        backToTheLevelList();

        play(1);
        game.timeLimit = 1;
        waitFor(() -> game.state == 7);
        assertEquals(game.texts[124], game.message);
    }

    @Test
    public void cursorStopsAtTheEdges() {
        play(0);
        // Left and up at (0, 0) stay put; eight rights and downs stop at column 7 and row 6, the
        // board's last.
        keys(game, LEFT, UP);
        assertEquals(0, game.cursorCol);
        assertEquals(0, game.cursorRow);
        for (int i = 0; i < 8; i++)
            keys(game, RIGHT, DOWN);
        assertEquals(7, game.cursorCol);
        assertEquals(6, game.cursorRow);
    }

    @Test
    public void stringsAreLinesAndMarkersAreReplaced() {
        byte[] data = "a $X$ b $X$\n\nlast".getBytes(StandardCharsets.UTF_8);
        // readStrings splits only at '\n': the empty line stays, and a fourth string asked past
        // the text's end is empty; replace changes both markers.
        assertArrayEquals(new String[] {"a $X$ b $X$", "", "last", ""}, DataUtil.readStrings(data, 4));
        assertEquals("a 1 b 1", DataUtil.replace("a $X$ b $X$", "$X$", "1"));
    }

    @Test
    public void textIsWrappedAtSpacesIntoTheWidth() {
        Font font = new Font(new ResourceLoader().loadFontData("fontText.ssf"));
        char[] text = "Angels and demons meet at the altars of science in Rome antimatterexplodesatmidnight end".toCharArray();
        int width = 60;
        // Each line must start after the spaces that end the one before and fit 60 pixels unless
        // it is one word, and the lines together must reach the text's end; the long run with no
        // space is that one wide word.
        short[][] lines = font.layoutText(text, width);
        int end = 0;
        for (short[] line : lines) {
            for (int i = end; i < line[0]; i++)
                assertEquals(' ', text[i]);
            char[] chars = Arrays.copyOfRange(text, line[0], line[1]);
            boolean oneWord = new String(chars).indexOf(' ') < 0;
            assertTrue(oneWord || font.measureText(chars) <= width);
            end = line[1];
        }
        assertEquals(text.length, end);
        assertTrue(font.measureText("antimatterexplodesatmidnight".toCharArray()) > width);
    }

    @Test
    public void framesLoopOrHoldTheirLast() {
        SpriteSheet sprites = new SpriteSheet(new ResourceLoader().loadSpriteData("jewels.lqa"));
        Image image = Image.createImage(18, 18);
        // Animation 0 loops: the centre pixel differs at 0 and 200 ms and matches again at 400.
        // Animation 6, not looping, holds its last frame, so 300 ms and 100000 ms draw the same,
        // unlike its first frame.
        int[] rest = {pixel(sprites, image, 0, 0, true), pixel(sprites, image, 0, 200, true)};
        assertNotEquals(rest[0], rest[1]);
        assertEquals(rest[0], pixel(sprites, image, 0, 400, true));
        int blank = pixel(sprites, image, 6, 300, false);
        assertNotEquals(blank, pixel(sprites, image, 6, 0, false));
        assertEquals(blank, pixel(sprites, image, 6, 100000, false));
    }

    static int pixel(SpriteSheet sprites, Image image, int anim, long time, boolean loop) {
        int[] rgb = new int[1];
        // Fills the 18 by 18 image, draws the frame at its corner and returns the colour of pixel
        // (9, 9).
        image.getGraphics().fillRect(0, 0, 18, 18);
        sprites.drawSprite(image.getGraphics(), anim, time, 0, 0, loop);
        image.getRGB(rgb, 0, 1, 9, 9, 1, 1);
        return rgb[0];
    }
}
