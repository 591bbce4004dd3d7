/*
 * Loads and releases the game's images, fonts and sprite sheet one numbered step at a time, and
 * draws every screen onto a 176x220 surface from state read off the canvas. Each loadStep call
 * counts toward a progress bar that drawProgress sizes from loadedSteps over totalSteps, and it
 * repaints the canvas at once so the bar moves between steps. The board is built in an offscreen
 * buffer: redrawBuffer paints the HUD strip and tile grid into it, and paintGame copies it to the
 * screen and then adds jewels, cursor, time bar and status icons on top. Every draw method needs
 * the load steps behind the fields it uses to have run, and setTotalSteps must set a nonzero total
 * before drawProgress runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {

    /**
     * Canvas whose fields drive every draw call here; it is also repainted after each load or
     * unload step.
     */
    private AngelsDemonsCanvas game;

    /**
     * Read by paintGame to decide whether the cursor sprite is drawn over the board.
     */
    public boolean selectionVisible;
    public boolean timeBarVisible;
    private Image background   = null;
    private Image menuTop      = null;
    private Image logo         = null;
    private Image cover        = null;
    private Image icons        = null;
    private Image icons2       = null;
    private Image topicImage   = null;
    private Image alphaOverlay = null;
    private Image tile         = null;
    /**
     * Offscreen 176x220 board image created in step 1; redrawBuffer, drawBoard, drawJewelLayer and
     * drawHud all draw into it through bufferGraphics.
     */
    private Image buffer       = null;
    private Image sand         = null;
    private Graphics bufferGraphics = null;
    private SpriteSheet jewelSprites = null;

    public Font menuFont  = null;
    public Font scoreFont = null;
    public Font textFont  = null;

    /**
     * Counts loadStep calls since the last setTotalSteps, and drawProgress turns it into the
     * filled width of the bar.
     */
    private int loadedSteps = 0;
    private int totalSteps  = 0;
    /**
     * When set, drawCover adds the first text entry over the cover image.
     */
    public boolean hintVisible = false;
    public ResourceLoader resources;

    public GameView(AngelsDemonsCanvas game) {
        this.game = game;
        this.resources = new ResourceLoader();
    }

    /**
     * Call before a loading sequence, because it both sets the denominator of the progress bar and
     * restarts the count at zero.
     */
    public final void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
        this.loadedSteps = 0;
    }

    /**
     * Loads the resource group for one step number; a number with no case loads nothing but still
     * counts as a finished step. Step 8 reads game.selected when it runs, so the topic image
     * follows the selection at that moment. The synchronous repaint lets the progress screen show
     * the new count before the caller starts the next step.
     */
    public final void loadStep(int i) {
        switch (i) {
            case 0:
                background = resources.loadImage("bg0.png");
                break;
            case 1:
                buffer = Image.createImage(176, 220);
                bufferGraphics = buffer.getGraphics();
                break;
            case 2:
                scoreFont = new Font(resources.loadFontData("fontScore.ssf"));
                break;
            case 3:
                menuFont = new Font(resources.loadFontData("fontMenu.ssf"));
                textFont = new Font(resources.loadFontData("fontText.ssf"));
                break;
            case 4:
                logo = resources.loadImage("logo.png");
                break;
            case 5:
                cover = resources.loadImage("cover.png");
                break;
            case 6:
                icons = resources.loadImage("icons.png");
                break;
            case 7:
                resources.loadImage("camera.png");
                break;
            case 8:
                topicImage = resources.loadImage(game.imageNames[game.selected]);
                break;
            case 9:
                icons2 = resources.loadImage("icons2.png");
                break;
            case 10:
                alphaOverlay = resources.loadImage("alpha.png");
                break;
            case 11:
                jewelSprites = new SpriteSheet(resources.loadSpriteData("jewels.lqa"));
                break;
            case 12:
                tile = resources.loadImage("tile.png");
                break;
            case 13:
                sand = resources.loadImage("sand.png");
                break;
            case 14:
                menuTop = resources.loadImage("menuTop.png");
                break;
        }
        loadedSteps++;
        game.repaint();
        game.serviceRepaints();
    }

    /**
     * Drops the references loaded by the matching step so they can be collected; step 7 has no
     * case here. loadedSteps is left unchanged.
     */
    public final void unloadStep(int i) {
        switch (i) {
            case 0:
                background = null;
                break;
            case 1:
                buffer = null;
                bufferGraphics = null;
                break;
            case 2:
                scoreFont = null;
                break;
            case 3:
                menuFont = null;
                textFont = null;
                break;
            case 4:
                logo = null;
                break;
            case 5:
                cover = null;
                break;
            case 6:
                icons = null;
                break;
            case 8:
                topicImage = null;
                break;
            case 9:
                icons2 = null;
                break;
            case 10:
                alphaOverlay = null;
                break;
            case 11:
                jewelSprites = null;
                break;
            case 12:
                tile = null;
                break;
            case 13:
                sand = null;
                break;
            case 14:
                menuTop = null;
                break;
        }
        // Asks the VM to reclaim the dropped images and fonts now.
        System.gc();
        game.repaint();
        game.serviceRepaints();
    }

    // -----------------------------------------------------------------------
    // Cover
    // -----------------------------------------------------------------------

    public final void drawCover(Graphics draw) {
        draw.drawImage(cover, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (hintVisible) {
            // 88 is half of the 176-pixel screen width.
            menuFont.drawText(draw, game.texts[0].toCharArray(), 88, 165, 17);
        }
    }

    // -----------------------------------------------------------------------
    // Game board
    // -----------------------------------------------------------------------

    public final void redrawBuffer() {
        // Clears the whole buffer to black, then rebuilds the HUD and the empty tile grid; jewels
        // are not part of this and come from drawJewelLayer or paintGame.
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        drawHud();
        drawTiles(bufferGraphics);
    }

    /**
     * Repaints only the tiles, from y 37 down, leaving the HUD strip in the buffer as it was.
     */
    public final void drawBoard() {
        drawTiles(bufferGraphics);
    }

    public final void drawJewelLayer() {
        drawJewels(bufferGraphics);
    }

    /**
     * Clears a 21x21 square in the top-right corner and draws sprite 12 animated by game.now; the
     * clip is left on that square.
     */
    private void drawLevelBadge(Graphics draw) {
        draw.setClip(153, 8, 21, 21);
        draw.setColor(0);
        draw.fillRect(153, 8, 21, 21);
        jewelSprites.drawSprite(draw, 12, game.now, 153, 8, 0, true);
    }

    /**
     * Copies the prepared buffer first so every overlay sits above it. When subState is 0 the
     * jewels appear only if drawJewelLayer put them into the buffer; otherwise they are drawn live
     * here. Selection follows jewels so the cursor is on top, and status icons come last.
     */
    public final void paintGame(Graphics draw) {
        clipToScreen(draw);
        draw.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (game.levelType >= 4) {
            drawLevelBadge(draw);
        }
        if (game.subState != 0) {
            drawJewels(draw);
        }
        if (selectionVisible) {
            drawSelection(draw, game.cursorCol, game.cursorRow);
        }
        if (timeBarVisible) {
            drawTimeBar(draw);
        }
        drawStatusIcons(draw);
    }

    /**
     * Draws a gold outline 162 pixels wide, then clips the red fill to getTimeBarWidth(162). For
     * example, a result of 81 clips x 12 to 92, so the fill shows from 14 up to 92.
     */
    private void drawTimeBar(Graphics draw) {
        clipToScreen(draw);
        draw.setColor(0);
        draw.fillRect(0, 192, 176, 338);

        draw.drawImage(sand, 2, 194, Graphics.TOP | Graphics.LEFT);

        draw.setColor(0xddc500);
        draw.drawRect(12, 196, 161, 6);

        draw.setClip(12, 196, game.getTimeBarWidth(162), 7);
        draw.setColor(0x9d0c15);
        draw.fillRect(14, 198, 158, 3);

        draw.setColor(0xff0000);
        draw.drawLine(14, 199, 171, 199);
    }

    // -----------------------------------------------------------------------
    // HUD
    // -----------------------------------------------------------------------

    public final void drawHud() {
        // Clears the top 37 pixels of the buffer, the same height as the board's y offset, then
        // writes score and goal there.
        clipToScreen(bufferGraphics);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 176, 37);

        scoreFont.drawText(bufferGraphics, game.getScoreText().toCharArray(),
                0, 0, 176, 37,
                6);

        // From level type 2 up, the goal is shown as a jewel sprite at x 153 with "goal x " placed
        // at x 152 beside it; the return skips the plain number drawn at x 176 for lower types.
        if (game.levelType >= 2) {
            jewelSprites.drawSprite(bufferGraphics, game.goalElement, 0L, 153, 9, 0, false);
            scoreFont.drawText(bufferGraphics,
                    (game.goal + " x ").toCharArray(), 152, 18, 10);
            return;
        }
        scoreFont.drawText(bufferGraphics,
                String.valueOf(game.goal).toCharArray(), 176, 18, 10);
    }

    // -----------------------------------------------------------------------
    // Game elements
    // -----------------------------------------------------------------------

    private void drawSelection(Graphics draw, int col, int row) {
        // Cells are 22 pixels square and the board starts at y 37, so column 2, row 3 puts the
        // cursor at (44, 103).
        jewelSprites.drawSprite(draw, 13, game.now,
                0 + col * 22,
                37 + row * 22, true);
    }

    /**
     * The grid is stored row-major with 8 columns, so column 3, row 2 is index 19. The swap gem
     * and the cursor gem are skipped in the loop and drawn afterwards so they cover their
     * neighbours.
     */
    private void drawJewels(Graphics draw) {
        Jewel jewel;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 8; col++) {
                jewel = game.grid[col + row * 8];
                if ((jewel != game.swapGem) && (jewel != game.cursorGem)) {
                    drawJewel(draw, jewel);
                }
            }
        }
        if (game.swapGem != null) {
            drawJewel(draw, game.swapGem);
        }
        if (game.cursorGem != null) {
            drawJewel(draw, game.cursorGem);
        }
    }

    /**
     * Draws the 8x7 tile grid starting at (x0, y0) below the HUD and ends with
     * a horizontal rule under it.
     */
    private void drawTiles(Graphics draw) {
        // After the loop y is 37 + 7 * 22 = 191, so the closing rule lies just above the time bar
        // area that starts at 192.
        int x0 = 0;
        int y0 = 37;

        clipToScreen(draw);
        int y = y0;
        for (int row = 0; row < 7; row++) {
            int x = x0;
            for (int col = 0; col < 8; col++) {
                draw.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
                x += 22;
            }
            y += 22;
        }

        clipToScreen(draw);
        draw.setColor(0x2b2e68);
        draw.drawLine(0, y, 176, y);
    }

    /**
     * Only the swap gem animates by the time since swapStartTime; every other gem in state 0 draws
     * at frame time 0. The sprite is drawn 2 pixels right of and below the gem's pixel position.
     * State 0 uses sprite index kind, state 1 uses kind + 6 timed from lastMatchTime (kind 2 gives
     * sprite 8), and any other state draws nothing.
     */
    private void drawJewel(Graphics draw, Jewel jewel) {
        long time = (jewel == game.swapGem) ? (game.now - game.swapStartTime) : 0L;

        int dx = jewel.pixelX + 1;
        int dy = jewel.pixelY + 1;
        int type = jewel.kind;
        int color;

        switch (jewel.state) {
            case 0:
                color = 0;
                jewelSprites.drawSprite(draw, color + type, time,
                        dx + 1, dy + 1, 37, true);
                return;
            case 1:
                color = 6;
                jewelSprites.drawSprite(draw, color + type,
                        game.now - game.lastMatchTime,
                        dx + 1, dy + 1, 37, false);
                return;
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private void drawBackground(Graphics draw) {
        // Tiles the overlay in 6 columns and 7 rows of 32 pixels, covering 192x224, a little more
        // than the screen; no clip is set, so the caller's clip applies.
        for (int i = 0; i <= 6; i++) {
            for (int j = 0; j <= 5; j++) {
                draw.drawImage(alphaOverlay, j * 32, i * 32, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static void clipToScreen(Graphics g) {
        g.setClip(0, 0, 176, 220);
    }

    // -----------------------------------------------------------------------
    // Menu / screens
    // -----------------------------------------------------------------------

    public final void drawLogo(Graphics draw) {
        draw.setColor(0xffffff);
        draw.fillRect(0, 0, 176, 220);
        draw.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lays the background, then black bands for the top 30 and bottom 20 pixels with red rules at
     * y 30 and y 200, leaving y 31 to 199 for content.
     */
    private void drawMenuFrame(Graphics draw) {
        clipToScreen(draw);
        draw.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        draw.setColor(0);
        draw.fillRect(0, 0, 176, 30);
        draw.drawImage(menuTop, 0, 0, Graphics.TOP | Graphics.LEFT);
        draw.fillRect(0, 200, 176, 200);

        draw.setColor(0xff0000);
        draw.drawLine(0, 30, 176, 30);
        draw.drawLine(0, 200, 176, 200);
    }

    public final void drawMenuPage(Graphics draw) {
        drawMenuFrame(draw);
        drawMenuItems(draw);
    }

    public final void drawMessage(Graphics draw) {
        drawMenuFrame(draw);

        String[] strings;
        int index;
        // State 17 takes its title from texts entry 113; any other state uses the selected menu
        // item's label.
        if (game.state == 17) {
            strings = game.texts;
            index = 113;
        } else {
            strings = game.menuItems;
            index = game.selected;
        }
        String title = strings[index];
        menuFont.drawText(draw, title.toCharArray(), 88, 70, game.animTick, 10, 3, 33);

        // Body text starts one menu-font line plus 6 below the title and runs to 20 pixels above
        // the bottom; with height 12 and spacing 2 that gives y 90 and h 110.
        int y = 70 + (menuFont.height + menuFont.spacing) + 6;
        int h = 220 - y - 20;
        textFont.drawText(draw, game.message.toCharArray(), 20, y, 136, h, 17);
    }

    public final void drawTopicTitle(Graphics draw) {
        drawMenuFrame(draw);
        menuFont.drawText(draw, game.topicLabel.toCharArray(), 88, 70, 33);
        menuFont.drawText(draw, game.texts[4 + game.selected].toCharArray(),
                20, 85, 136, 220, 17);
    }

    /**
     * An id of -1 hides a slot. Middle ids 10 and 11 each draw a pair of icons at x 74 and 89, id
     * 9 draws one icon at x 81, and any other id draws nothing.
     */
    public final void drawStatusIcons(Graphics draw) {
        if (game.leftIconId != -1) {
            drawIcon(draw, 3, 204, game.leftIconId);
        }
        if (game.rightIconId != -1) {
            drawIcon(draw, 159, 204, game.rightIconId);
        }
        if (game.middleIconId != -1) {
            if (game.middleIconId == 11) {
                drawIcon(draw, 74, 204, 6);
                drawIcon(draw, 89, 204, 5);
            } else if (game.middleIconId == 10) {
                drawIcon(draw, 74, 204, 0);
                drawIcon(draw, 89, 204, 1);
            } else if (game.middleIconId == 9) {
                drawIcon(draw, 81, 204, 9);
            }
        }
    }

    /**
     * icons2 is a horizontal strip of 14-pixel cells; shifting it left by 14 * id and clipping to
     * 14x15 shows cell id. For id 3 at x 18 the strip starts at x -24, so strip columns 42 to 55
     * appear. The clip stays set afterwards.
     */
    private void drawIcon(Graphics draw, int x, int y, int id) {
        draw.setClip(x, y, 14, 15);
        draw.drawImage(icons2, x - 14 * id, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws four one-pixel rectangles, each inset one pixel more, then fills the inside inset 4; a
     * 150x74 frame gets a 142x66 fill.
     */
    private static void drawFrame(Graphics draw, int x, int y, int width, int height) {
        draw.setClip(x, y, width, height);
        draw.setColor(0xffffff);
        draw.drawRect(x, y, width - 1, height - 1);
        draw.setColor(0x416dbb);
        draw.drawRect(x + 1, y + 1, width - 3, height - 3);
        draw.setColor(0x2955a2);
        draw.drawRect(x + 2, y + 2, width - 5, height - 5);
        draw.setColor(0x29448a);
        draw.drawRect(x + 3, y + 3, width - 7, height - 7);
        draw.setColor(0x2b2e68);
        draw.fillRect(x + 4, y + 4, width - 8, height - 8);
    }

    /**
     * The filled width is loadedSteps * 152 / totalSteps, so 5 of 15 steps gives 50 pixels. The
     * caption needs menuFont, which exists only after step 3.
     */
    public final void drawProgress(Graphics draw) {
        clipToScreen(draw);
        draw.setColor(0);
        draw.fillRect(0, 0, 176, 220);

        draw.setColor(0xddc500);
        draw.drawRect(12, 196, 151, 6);

        draw.setClip(12, 196, loadedSteps * 152 / totalSteps, 7);
        draw.setColor(0x9d0c15);
        draw.fillRect(14, 198, 148, 3);

        draw.setColor(0xff0000);
        draw.drawLine(14, 199, 161, 199);

        // Places the caption one menu-font line above the bar's top edge at 196.
        menuFont.drawText(draw,
                ("... " + game.texts[99] + " ...").toCharArray(),
                88, 196 - menuFont.height - menuFont.spacing,
                33);
    }

    /**
     * The heading's wrapped line count, text.length, pushes the body down. With a 14-pixel menu
     * line and 2 heading lines the body starts at 55 + 28 + 6 = 89 and gets h = 111; a 12-pixel
     * text line then shows 9 lines. scrollMax is the total wrapped lines minus those visible and
     * is negative when everything fits.
     */
    public final void drawScrollText(Graphics draw) {
        drawMenuFrame(draw);
        menuFont.drawText(draw, game.topicLabel.toCharArray(), 88, 50, 33);

        int y = 50 + 5;
        short[][] text = menuFont.drawText(draw, game.texts[4 + game.selected].toCharArray(),
                20, y, 136, 220, 17);

        int h = 220 - (y + (menuFont.spacing + menuFont.height) * text.length + 6) - 20;
        game.scrollMax = game.textLines.length - h / (textFont.spacing + textFont.height);
        int lines = h / (textFont.spacing + textFont.height);

        textFont.drawScrolled(draw, game.texts[49 + game.selected].toCharArray(),
                game.textLines, 20, y + (menuFont.spacing + menuFont.height) * text.length + 6,
                136, 17, game.scrollPos, lines);
    }

    public final void drawTopicPicture(Graphics draw) {
        drawMenuFrame(draw);
        // Anchor 3 is horizontal plus vertical centre, so the image is centred on (88, 125).
        draw.drawImage(topicImage, 88, 6 + 84 + 35, 3);
        textFont.drawText(draw, game.titleNames[game.selected].toCharArray(),
                0, 35, 172, 50, 17);
    }

    public final void drawGameOver(Graphics draw) {
        drawBackground(draw);

        // The number shown is levelIndex + 1 after a loss or in mode 0, and levelIndex after a win
        // in any other mode; a win in mode 1 at index 4 shows 4.
        int level = !game.won || game.mode == 0 ? (game.levelIndex + 1) : game.levelIndex;

        scoreFont.drawText(draw,
                (game.texts[115] + " " + String.valueOf(level)).toCharArray(),
                88, 20, 17);

        short[][] lines = menuFont.drawText(draw, game.message.toCharArray(), 0, 50,
                176, 220, 17);

        // Both texts are measured, but the results are not used
        menuFont.measureText(game.texts[105].toCharArray());
        scoreFont.measureText(String.valueOf(game.score).toCharArray());

        // The score line starts 80 pixels down plus one menu-font line per wrapped line of the
        // message.
        int y = 80 + lines.length * (menuFont.height + menuFont.spacing);
        menuFont.drawText(draw,
                (game.texts[105] + " " + String.valueOf(game.score)).toCharArray(),
                88, y, 17);
        drawStatusIcons(draw);
    }

    public final void drawPaused(Graphics draw) {
        drawBackground(draw);
        drawStatusIcons(draw);
    }

    /**
     * A 160-pixel body at 16 pixels per line shows 10 lines, so a 25-line text gives scrollMax 15.
     */
    public final void drawHelpText(Graphics draw) {
        drawMenuFrame(draw);
        game.scrollMax = game.textLines.length - 160 / (textFont.spacing + textFont.height);
        textFont.drawScrolled(draw, game.texts[109].toCharArray(),
                game.textLines, 20, 35, 136, 17, game.scrollPos,
                160 / (textFont.spacing + textFont.height));
    }

    /**
     * Same layout and scroll arithmetic as drawHelpText, applied to texts entry 110.
     */
    public final void drawAboutText(Graphics draw) {
        drawMenuFrame(draw);
        game.scrollMax = game.textLines.length - 160 / (textFont.spacing + textFont.height);
        textFont.drawScrolled(draw, game.texts[110].toCharArray(),
                game.textLines, 20, 35, 136, 17, game.scrollPos,
                160 / (textFont.spacing + textFont.height));
    }

    public final void drawMessageBox(Graphics draw) {
        drawMenuFrame(draw);

        String label;
        // State 13 selects texts entry 111; every other state selects entry 112.
        if (game.state == 13) {
            label = game.texts[111];
        } else {
            label = game.texts[112];
        }
        textFont.drawText(draw, label.toCharArray(), 20, 35, 136, 160, 3);
    }

    public final void drawSoundQuestion(Graphics draw) {
        clipToScreen(draw);
        draw.setColor(0);
        draw.fillRect(0, 0, 176, 220);

        menuFont.drawText(draw, game.texts[135].toCharArray(), 15, 15,
                146, 190, 3);

        drawStatusIcons(draw);
    }

    /**
     * Draws over whatever is already on screen without clearing it. The 150x74 frame at (13, 73)
     * leaves equal margins, 13 on each side and 73 above and below, and the two icons sit in its
     * lower corners.
     */
    public final void drawConfirm(Graphics draw) {
        clipToScreen(draw);
        drawFrame(draw, 13, 73, 150, 74);
        menuFont.drawText(draw, game.texts[136].toCharArray(), 23, 83, 130, 54, 17);
        drawIcon(draw, 18, 127, 3);
        drawIcon(draw, 144, 127, 4);
    }

    private void drawMenuItems(Graphics draw) {
        int x = 40;
        // Rows are 28 pixels apart and the block is centred in 170 pixels below the 36-pixel
        // header: 4 items start at 36 + 29 = 65.
        int y = 30 + 6 + ((170 - 28 * game.itemCount) / 2);
        for (int i = 0; i < game.itemCount; i++) {
            // Item 2 draws the strip at -40, so clipped x 40 to 55 shows cell 5. Items 0 and 1 use
            // cells 0 and 1, and items from 3 up use cell i - 1.
            if (i == 2) {
                draw.setClip(x, y, 16, 16);
                draw.drawImage(icons, -x, y, Graphics.TOP | Graphics.LEFT);
            } else if (i < 2) {
                draw.setClip(x, y, 16, 16);
                draw.drawImage(icons, x - 16 * i, y, Graphics.TOP | Graphics.LEFT);
            } else {
                draw.setClip(x, y, 16, 16);
                draw.drawImage(icons, x - 16 * (i - 1), y, Graphics.TOP | Graphics.LEFT);
            }

            if (game.selected == i) {
                // The selected item uses the animated drawText with animTick. The y offset centres
                // one text line inside the 16-pixel icon row.
                menuFont.drawText(draw, game.menuItems[i].toCharArray(), 61, y + (16 - menuFont.height) / 2,
                        game.animTick, 10, 3, 20);
            } else {
                menuFont.drawText(draw, game.menuItems[i].toCharArray(), 61, y + (16 - menuFont.height) / 2,
                        20);
            }
            y += 28;
        }
    }
}
