/*
 * Runs a MIDP full-screen game canvas. A fixed-rate loop in runLoop stamps `now` and calls
 * updateScreen, which picks work by the integer `state`. It then repaints through the GameView,
 * which uses the same `state` to choose what to draw. Key events go into a KeyInput queue and are
 * drained by the handler for the current state, which moves between the intro, sound prompt,
 * title, menus, topic pages and play. During play, `subState` steps through cursor movement, a
 * sliding two-gem swap, a hold on matched gems and a falling refill that rescans for chains, all
 * on a shared 8-column by 7-row Jewel grid and match buffer. Level rules come from a level table
 * resource, and per-level unlock flags are saved to and loaded from a record store.
 */
package unnamed;

import com.lemonquest.angelsdemons.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Implements CommandListener so soft commands feed the same key queue as pressed keys.
 */
public final class AngelsDemonsCanvas extends Canvas
implements CommandListener {
    private boolean running;
    private GameMIDlet midlet;
    /**
     * Screen selector read by updateScreen and paint. 0 logo intro, 1 title, 2 main menu, 3 topic
     * title, 4 topic text, 5 topic picture, 6 play, 7 level end, 10 pause keys, 11 and 12
     * scrolling texts, 13 and 14 message boxes, 15 mode menu, 16 level list, 17 random-level hint,
     * 18 sound prompt, 19 leave confirmation, 20 progress.
     */
    public int state;
    /**
     * Play phase within state 6: 0 moving the cursor, 1 a gem selected and awaiting a direction, 2
     * swap sliding, 3 matched gems held for 500 ms, 4 refill falling.
     */
    public int subState;
    public boolean soundOn = true;
    private KeyInput keyInput;
    private GameView renderer;
    public long now;
    private long startTime;
    private Random random;
    /**
     * Soft-key icon ids passed to the renderer; -1 shows no icon in that slot.
     */
    public int leftIconId = -1;
    public int rightIconId = -1;
    public int middleIconId = -1;
    public String[] menuItems;
    public int itemCount;
    public int selected = 0;
    /**
     * Largest scrollPos for the text currently laid out, taken from the font's line count.
     */
    public int scrollMax = 0;
    public int scrollPos;
    public int animTick = 0;
    public long levelStartTime;
    /**
     * Time, on the same base as `now`, at which the current timed step fires: logo end, title
     * blink, menu animation tick or end of the matched-gem hold. While the leave confirmation is
     * open it holds the moment play was interrupted.
     */
    public long deadline = 0L;
    public int musicId;
    /**
     * Indexed by topic number 0 to 44, matching the itemCount of 45 used for topics; null means
     * the topic has no picture, which disables the picture key in state 4.
     */
    public final String[] imageNames = {
            null, null, null, "path-of-illumination.png", null, "saint-peters-square.png", null, null, "saint-peters-square.png", null, "knights-templar.png", null, null, null, null, "science.png", "giordano-bruno.png", "galileo-galilei.png", null, null, null, null, null, "obelisk-saint-peters-square.png", null, null, "freemasons.png", null, null, null, null, null, null, null, "john-paul-ii-assassination-.png", "dollar_bill_great_seal.png", "freemasons.png", null, null, null, "path-of-illumination.png", "chigi-chapel.png", "four-rivers-fountain.png", "ecstasy-of-st-theresa.png", "west-ponente.png"
    };
    /**
     * Same indexing as imageNames; the constructor replaces every non-null entry with localized
     * text.
     */
    public final String[] titleNames = {
            null, null, null, "PATH OF  ILUMINATION", null, "SAINT PETER'S SQUARE", null, null, "SAINT PETER'S SQUARE", null, "KNIGHTS TEMPLAR", null, null, null, null, "SCIENCE", "GIORDANO BRUNO", "GALILEO GALILEI", null, null, null, null, null, "OBELISK OF THE SAINT PETER'S SQUARE", null, null, "FREEMASONS", null, null, null, null, null, null, null, "JOHN PAUL II: ASSASSINATION ATTEMPT", "DOLLAR BILL", "FREEMASONS", null, null, null, "PATH OF  ILUMINATION", "CHIGI CHAPEL", "FOUR RIVERS FOUNTAIN", "ECSTASY OF ST THERESA", "WEST PONENTE"
    };
    /**
     * Up and down held flags drive the 200 ms auto-scroll in updateFrame; any non-press key event
     * clears both.
     */
    private boolean keyDownHeld = false;
    private boolean keyUpHeld = false;
    private long nextRepeatTime;
    /**
     * Board cells indexed row * 8 + col, 8 columns by 7 rows; swaps move references between cells,
     * so each Jewel object travels with its gem.
     */
    public Jewel[] grid;
    public int cursorCol;
    public int cursorRow;
    public Jewel cursorGem;
    public Jewel swapGem;
    private int gemTypeCount;
    /**
     * Direction the cursor moved to start a swap: 0 down, 1 left, 2 up, 3 right. animateSwap
     * reverses it for the slide back.
     */
    public int swapDirection;
    public long swapStartTime;
    public String topicLabel;
    public long lastMatchTime;
    public int slideStep;
    /**
     * Every gem found in the current scan; countRun appends speculatively and findMatches rolls
     * back entries for runs shorter than three.
     */
    private Jewel[] matchBuffer;
    private int matchCount;
    /**
     * Scratch list of allowed kinds for pickRandomGemType; 6 slots cover the largest gemTypeCount.
     */
    private byte[] gemTypes;
    /**
     * False on the forward slide of a swap, true on the slide back after a swap that matched
     * nothing.
     */
    private boolean slideFinished = false;
    /**
     * Chain multiplier: startSwap resets it to 1 and each cascade that yields new matches raises
     * it before scoring.
     */
    private int cascadeLevel;
    public int levelType;
    /**
     * One byte per level, with the level type in the high nibble and the difficulty in the low
     * nibble.
     */
    private byte[] levelInfo;
    private int[] levelScores;
    private short[] levelTimes;
    /**
     * Per-level unlock flags, sized from the loaded level count and persisted by saveGame.
     */
    private boolean[] unlocked;
    public boolean won;
    public int difficulty;
    /**
     * 0 when the level was picked at random from the mode menu, 1 when chosen from the level list;
     * only mode 1 unlocks the next level and saves.
     */
    public int mode;
    public String message;
    public short[][] textLines;
    public int score;
    /**
     * Gem kind whose matches reduce goal in level types 2 and 3. It is chosen in showHint, so the
     * hint must be built before enterLevel.
     */
    public int goalElement;
    /**
     * Milliseconds allowed for the timed level types 1, 3 and 5; each chain cascade extends it by
     * 5000.
     */
    public int timeLimit;
    /**
     * Target score for types 0 and 1, or the number of gems still to clear for types 2 to 5.
     */
    public int goal;
    public int levelIndex;
    public SoundPlayer sound;
    private Command okCommand;
    private Command backCommand;
    private boolean hasSave;
    /**
     * Position in the unlock key sequence that is expected next; a wrong key resets it to 0.
     */
    private int cheatIndex = 1;
    /**
     * Default before the level table is read; loadLevelData overwrites it with the table's first
     * byte.
     */
    public int levelCount = 6;
    /**
     * Read cursor into the saved string, moved past each '#' by readToken.
     */
    public int parsePos;
    public String[] texts;

    /**
     * Sets up the logo screen (state 0) and everything the later screens share. The build order
     * matters because later steps read fields set by earlier ones.
     */
    public AngelsDemonsCanvas(GameMIDlet gameMIDlet) {
        this.setFullScreenMode(true);
        this.midlet = gameMIDlet;
        this.renderer = new GameView(this);
        this.keyInput = new KeyInput();
        this.random = new Random(System.currentTimeMillis());

        // Initialise SoundPlayer
        this.sound = new SoundPlayer();

        // allocate memory
        this.grid = new Jewel[56];
        this.gemTypes = new byte[6];

        // Needs this.renderer, created above, for its resource loader, and fixes levelCount before
        // unlocked is sized.
        this.loadLevelData();
        // create the 8x7 board of gems
        this.initGems();

        // Allocated after loadLevelData so it matches the level count read from the table.
        unlocked = new boolean[levelCount];

        this.renderer.loadStep(4);
        this.renderer.loadStep(3);

        // The language table holds 151 strings; indexes 137 to 150 are the localized topic titles
        // copied below.
        texts = DataUtil.readStrings(DataUtil.readResource("/lang.dat"), 151);

        titleNames[3] = texts[137];
        titleNames[5] = texts[138];
        titleNames[8] = texts[138];
        titleNames[10] = texts[139];
        titleNames[15] = texts[140];
        titleNames[16] = texts[141];
        titleNames[17] = texts[142];
        titleNames[23] = texts[143];
        titleNames[26] = texts[144];
        titleNames[34] = texts[145];
        titleNames[35] = texts[146];
        titleNames[36] = texts[144];
        titleNames[40] = texts[137];
        titleNames[41] = texts[147];
        titleNames[42] = texts[148];
        titleNames[43] = texts[149];
        titleNames[44] = texts[150];

        // Fills a placeholder in text 110, which the main menu's fifth item shows, with a fixed
        // string.
        texts[110] = DataUtil.replace(texts[110], "$SRL$", "LQSEK7001");

        // Logo display time; updateIntro leaves state 0 once now passes this.
        this.deadline = System.currentTimeMillis() + 3000;

        this.state = 0;
    }

    /**
     * Routes soft commands into the key queue as codes -6 and -7, so the per-state key handlers
     * treat them like pressed keys.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if(command.equals(okCommand))
            this.keyPressed(-6);
        else if(command.equals(backCommand))
            this.keyPressed(-7);
    }

    /**
     * Reads the level table: one unsigned count byte, then for each level a type byte, a
     * difficulty byte, an int target and a short time in seconds. A read error is printed and the
     * arrays keep whatever was filled.
     */
    private void loadLevelData() {
        try {

            DataInputStream stream = this.renderer.resources.openDataStream("q.qst");
            levelCount = stream.readUnsignedByte();
            levelInfo = new byte[levelCount];
            levelScores = new int[levelCount];
            levelTimes = new short[levelCount];

            for (int i = 0; i < levelCount; i++) {
                byte type = stream.readByte();
                byte difficulty = stream.readByte();
                // Packs type and difficulty into one byte, e.g. type 3 with difficulty 1 gives
                // 0x31. Readers unpack with & 240 >> 4 and & 15.
                levelInfo[i] = (byte) (((type & 0xf) << 4) | difficulty);
                levelScores[i] = stream.readInt();
                levelTimes[i] = stream.readShort();
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Serializes the unlock flags as one '1' or '0' per level, each followed by '#', e.g. "1#1#0#"
     * for three levels, written as a single UTF string.
     */
    private void saveGame() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream record = new DataOutputStream(bos);
            StringBuffer data = new StringBuffer();

            for (int i = 0; i < levelCount; i++) {
                data.append(unlocked[i] ? 1 : 0);
                data.append("#");
            }

            record.writeUTF(data.toString());

            DataUtil.writeRecord("AngelsDemonsGame", bos);
            record.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the characters from parsePos up to the next '#', then moves parsePos past it. A null
     * input yields "0" without moving. A string that ends before a '#' throws, and loadGame
     * catches that.
     */
    private String readToken(String data) {
        if (data == null)
            return "0";

        String token = "";

        while (data.charAt(parsePos) != '#') {
            token += data.charAt(parsePos);
            parsePos++;
        }

        parsePos++;
        return token;
    }

    /**
     * Only checks whether the record opens, closing the stream at once; hasSave decides whether
     * loadGame runs.
     */
    private void checkSaveExists() {
        DataInputStream is;

        if ((is = DataUtil.openRecord("AngelsDemonsGame")) != null) {
            hasSave = true;

            try {
                is.close();
            } catch (IOException e) {
            }

            return;
        }

        this.hasSave = false;
    }

    /**
     * Restores each unlock flag from the saved tokens in level order, so parsePos must be reset
     * first. If the record has fewer tokens than levelCount, the exception is caught and the later
     * flags keep their values.
     */
    private void loadGame() {
        try {
            DataInputStream stream = DataUtil.openRecord("AngelsDemonsGame");
            String data = stream.readUTF();
            stream.close();
            parsePos = 0;

            for (int i = 0; i < levelCount; i++)
                unlocked[i] = Integer.parseInt(readToken(data)) == 1;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales the remaining play time to a pixel width. With timeLimit 60000, 15000 ms elapsed and
     * barWidth 100 it returns 45000 * 100 / 60000 = 75, and it reaches 0 and below as time runs
     * out.
     */
    public final int getTimeBarWidth(int barWidth) {
        int timeLeft = timeLimit - (int) (now - levelStartTime);
        return timeLeft * barWidth / timeLimit;
    }

    /**
     * Creates the 56 Jewel objects once, and startLevel reuses them; matchBuffer holds up to 25
     * scanned gems.
     */
    private void initGems() {
        this.matchBuffer = new Jewel[25];
        for (int row = 0; row < 7; row++)
           for (int x = 0; x < 8; x++)
                this.grid[row * 8 + x] = new Jewel(0, 0, 0);
    }

    /**
     * Difficulty 0 deals kinds 0 to 3, difficulty 1 deals 0 to 4, and any other value deals 0 to
     * 5.
     */
    private void setGemTypeCount(int difficulty) {
        switch (difficulty) {
            case 0:
                gemTypeCount = 4;
                break;
            case 1:
                gemTypeCount = 5;
                break;
            default:
                gemTypeCount = 6;
        }
    }

    /**
     * Fills the board row by row, left to right, at 22-pixel spacing from y 37, so the left pair
     * and the upper pair of each cell are already set when its kind is chosen.
     */
    private void startLevel(int difficulty) {
        this.setGemTypeCount(difficulty);
        int startX = 0;

        int startY = 37;

        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 8; col++) {
                int x = startX + col * 22;
                int y = startY + row * 22;
                Jewel gem = grid[row * 8 + col];
                // Excludes any kind that would complete a run of three with the two gems to the
                // left or the two above, so a new board starts without matches.
                int type = pickRandomGemType(this.getNeighbourType(col, row, 3), this.getNeighbourType(col, row, 0));

                gem.setPixelX(x);
                gem.setPixelY(y);
                gem.setKind(type);
                gem.setState(0);
            }
        }

        cursorCol = 0;
        cursorRow = 0;

        swapGem = null;

        renderer.redrawBuffer();
        renderer.drawJewelLayer();
        // Uses the same time base as `now`, so now - levelStartTime is the elapsed play time.
        levelStartTime = System.currentTimeMillis() - startTime;
        renderer.selectionVisible = true;
        subState = 0;
    }

    /**
     * Collects the kinds below gemTypeCount except the two exclusions (-1 excludes nothing) and
     * picks one of them. With 4 kinds and exclusions 1 and 3 the choices are 0 and 2. At most two
     * kinds are removed, so at least two remain.
     */
    private int pickRandomGemType(int exclude1, int exclude2) {
        byte count = 0;
        for (int i = 0; i < gemTypeCount; i++)
            if (i != exclude1 && i != exclude2)
                gemTypes[count++] = (byte) i;

        return gemTypes[Math.abs(random.nextInt()) % count];
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Rebuilds menuItems for menu 0 (main menu, whose third item shows the sound setting), 1 (two
     * play modes) or 2 (one entry per level), then resets the selection to the first item.
     */
    private void loadMenu(int menuId) {
        switch (menuId) {
            case 0:
                this.menuItems = new String[6];
                this.menuItems[0] = this.texts[1];
                this.menuItems[1] = this.texts[2];
                this.menuItems[2] = new StringBuffer().append(this.texts[132]).append(this.soundOn ? this.texts[133] : this.texts[134]).toString();
                this.menuItems[3] = this.texts[107];
                this.menuItems[4] = this.texts[108];
                this.menuItems[5] = this.texts[97];
                break;
            case 1:
                this.menuItems = new String[2];
                this.menuItems[0] = this.texts[113];
                this.menuItems[1] = this.texts[114];
                break;
            case 2:
                this.menuItems = new String[levelCount];
                for (int levelId = 0; levelId < levelCount; levelId++)
                    this.menuItems[levelId] = new StringBuffer().append(this.texts[115]).append(" ").append(String.valueOf(levelId + 1)).toString();
        }

        this.selected = 0;
        this.itemCount = this.menuItems.length;
    }

    /**
     * Reverses enterLevel: shows the progress screen, swaps the play resources for the menu ones,
     * restores music and lands on the main menu with item 1 selected. Callers that want another
     * screen set state afterwards.
     */
    private void leaveLevel() {
        this.setBusy(true);
        this.renderer.setTotalSteps(1);
        this.renderer.unloadStep(1);
        this.renderer.unloadStep(2);
        this.renderer.unloadStep(10);
        this.renderer.unloadStep(11);
        this.renderer.unloadStep(12);
        this.renderer.unloadStep(13);

        this.renderer.loadStep(0);
        this.loadMenu(0);

        this.setBusy(false);

        if (soundOn)
            this.sound.playMusic(this.musicId);

        this.leftIconId = 3;
        this.rightIconId = 4;
        this.middleIconId = -1;
        this.selected = 1;
        this.state = 2;
    }

    /**
     * Drains queued keys during play. Key 1 on a press opens the leave confirmation and records
     * the pause start in deadline. Cursor keys act only in subStates 0 and 1, so keys pressed
     * during animations are consumed and dropped.
     */
    private void handleGameKeys() {
        while (this.keyInput.pending) {
            char key = this.keyInput.nextKey();

            switch (this.state) {
                case 6:
                    if (key == 1 && this.keyInput.kind == 0) {
                        this.deadline = now;
                        this.state = 19;
                    } else if (subState == 0 || subState == 1) {
                        this.handleCursorKey(key, this.keyInput.kind);
                    }
                    break;
            }
        }
    }

    /**
     * Takes the gem now under the cursor as the partner of the selected swapGem and starts the
     * slide in subState 2.
     */
    private void startSwap() {
        cursorGem = grid[cursorRow * 8 + cursorCol];
        slideStep = 0;
        slideFinished = false;
        cascadeLevel = 1;
        renderer.drawBoard();
        subState = 2;
    }

    /**
     * Codes 3 to 6 and digits 4, 6, 2 and 8 move the cursor within the 8x7 board, and code 2 or
     * '5' selects or deselects. With a gem selected, a move starts a swap with the neighbour in
     * that direction instead. At an edge the cursor does not move, so the partner is the selected
     * gem itself.
     */
    private void handleCursorKey(char key, int keyKind) {
        if (keyKind == 0) {
            switch (key) {
                case '4':
                case 3:
                    if (cursorCol > 0)
                        cursorCol--;

                    if (subState == 1) {
                        swapDirection = 1;
                        this.startSwap();
                        return;
                    }
                    break;
                case 4:
                case '6':
                    if (cursorCol < 7)
                        cursorCol++;

                    if (subState == 1) {
                        swapDirection = 3;
                        this.startSwap();
                        return;
                    }
                    break;
                case '2':
                case 5:
                    if (cursorRow > 0)
                        cursorRow--;

                    if (subState == 1) {
                        swapDirection = 2;
                        this.startSwap();
                        return;
                    }
                    break;
                case '8':
                case 6:
                    if (cursorRow < 6)
                        cursorRow++;

                    if (subState == 1) {
                        swapDirection = 0;
                        this.startSwap();
                        return;
                    }
                    break;
                case 2:
                case '5':
                    // The first press marks the gem under the cursor and hides the cursor
                    // highlight until the selection ends.
                    if (subState == 0) {
                        swapGem = grid[cursorRow * 8 + cursorCol];
                        swapStartTime = now;
                        renderer.drawBoard();
                        renderer.selectionVisible = false;
                        subState = 1;
                        return;
                    }

                    if (subState == 1) {
                        swapGem = null;
                        renderer.drawJewelLayer();
                        renderer.selectionVisible = true;
                        subState = 0;
                        return;
                    }
            }
        }

    }

    /**
     * Reads the selected level's type, target, time and difficulty from the tables, so `selected`
     * must be a level index here. Loads the play resources, hides the left icon, stops music and
     * starts play in state 6.
     */
    private void enterLevel(int mode) {
        this.setBusy(true);
        this.renderer.setTotalSteps(6);
        this.renderer.unloadStep(0);
        this.renderer.loadStep(1);
        this.renderer.loadStep(2);
        this.renderer.loadStep(10);
        this.renderer.loadStep(11);
        this.renderer.loadStep(12);
        this.renderer.loadStep(13);
        this.score = 0;
        this.mode = mode;
        this.levelType = (this.levelInfo[this.selected] & 240) >> 4;
        this.goal = this.levelScores[this.selected];
        // The table time is in seconds, e.g. 90 becomes 90000 ms.
        this.timeLimit = this.levelTimes[this.selected] * 1000;
        this.difficulty = this.levelInfo[this.selected] & 15;
        this.levelIndex = this.selected;
        // Types 1, 3 and 5 are the timed ones; checkTimeout tests the same set.
        this.renderer.timeBarVisible = this.levelType == 3 || this.levelType == 1 || this.levelType == 5;
        this.startLevel(this.difficulty);
        this.leftIconId = -1;
        this.rightIconId = 8;
        this.middleIconId = -1;
        this.sound.stopMusic(this.musicId);
        this.setBusy(false);
        this.state = 6;
    }

    /**
     * true switches to the progress screen; false does nothing, so every caller assigns the next
     * state itself.
     */
    private void setBusy(boolean flag) {
        if (flag)
            state = 20;
    }

    /**
     * Exchanges only the grid references; pixel positions stay with each Jewel.
     */
    private void swapGems(int x1, int y1, int x2, int y2) {
        Jewel tmp = grid[y1 * 8 + x1];
        grid[y1 * 8 + x1] = grid[y2 * 8 + x2];
        grid[y2 * 8 + x2] = tmp;
    }

    private void swapGemsByIndex(int index1, int index2) {
        Jewel existing = grid[index1];
        grid[index1] = grid[index2];
        grid[index2] = existing;
    }

    /**
     * Returns the shared kind of the two cells to the left (direction 3) or the two above (any
     * other direction) when they match, else -1. Cells in the first two columns or rows have no
     * such pair.
     */
    private int getNeighbourType(int x, int y, int direction) {
        if ((x <= 1 && direction == 3) || (y <= 1 && direction == 0))
            return -1;

        Jewel first;
        Jewel second;
        if (direction == 3) {
            first = grid[y * 8 + x - 1];
            second = grid[y * 8 + x - 2];
        } else {
            first = grid[(y - 1) * 8 + x];
            second = grid[(y - 2) * 8 + x];
        }
        return first.kind == second.kind ? first.kind : -1;
    }

    /**
     * Walks from (x, y) in the given direction (0 up, 1 right, 3 left, otherwise down) while the
     * gems have the given kind and state 0, appending each to matchBuffer, and stops at the board
     * edge. The start cell is itself checked, so an off-board start returns 0.
     */
    private int countRun(int x, int y, int type, int direction) {
        int count = 0;

        while (x >= 0 && x < 8) {
            if (y < 0 || y >= 7)
                break;

            Jewel gem = grid[y * 8 + x];

            if (type != gem.kind || gem.state != 0) {
                break;
            }

            matchBuffer[matchCount] = gem;
            matchCount++;
            count++;

            switch (direction) {
                case 0:
                    y--;
                    break;
                case 1:
                    x++;
                    break;
                case 3:
                    x--;
                    break;
                default:
                    y++;
                    break;
            }
        }

        return count;
    }

    /**
     * Counts horizontal then vertical runs through the gem. Each direction totalling three or
     * more, the gem included, is added to the buffer, applied to the goal and marked; shorter runs
     * are removed again. E.g. two matching gems to the right and none to the left give 2 + 0 + 1 =
     * 3 entries. The gem is appended once per matching direction. Returns how many entries this
     * call added.
     */
    private int findMatches(Jewel gem) {
        final int countBeforeScan = matchCount;
        final int x = gem.getColumn();
        final int y = gem.getRow();
        final int type = grid[y * 8 + x].kind;
        final int right = countRun(x + 1, y, type, 1);
        final int left = countRun(x - 1, y, type, 3);

        // The gem itself completes the run, so two matching neighbours are enough.
        if ((right + left + 1) >= 3) {
            matchBuffer[matchCount] = grid[y * 8 + x];
            matchCount++;
            this.reduceGoal(type, right + left + 1);
            // Marks the whole buffer as matched, entries from earlier calls included; marked gems
            // have state 1, so later countRun calls stop at them.
            markMatched();
        } else {
            matchCount -= right + left;
        }

        final int down = countRun(x, y + 1, type, 2);
        final int up = countRun(x, y - 1, type, 0);

        if ((down + up + 1) >= 3) {
            matchBuffer[matchCount] = grid[y * 8 + x];
            matchCount++;
            this.reduceGoal(type, down + up + 1);
            markMatched();
        } else {
            matchCount -= down + up;
        }

        return matchCount - countBeforeScan;
    }

    /**
     * Types 2 and 3 count only matches of goalElement, types 4 and 5 count every match, and types
     * 0 and 1 leave goal alone. goal is clamped at 0.
     */
    private void reduceGoal(int type, int scored) {
        if (levelType == 2 || levelType == 3) {
            if (type != goalElement)
                return;

            goal -= scored;

            if (goal < 0)
                goal = 0;
        } else if (levelType == 4 || levelType == 5) {
            goal -= scored;

            if (goal < 0)
                goal = 0;
        }
    }

    /**
     * Scans around both swapped gems into one shared buffer and scores each scan separately; the
     * resulting matchCount tells animateSwap whether the swap matched.
     */
    private void scoreSwap() {
        matchCount = 0;
        this.addScore(this.findMatches(this.swapGem));
        this.addScore(this.findMatches(this.cursorGem));
    }

    /**
     * Fewer than five gems score 10 each, so 3 gives 30. From five on it is 50 plus 10 + 5 * n for
     * n from 1 to count - 4: 5 gives 65 and 6 gives 50 + 15 + 20 = 85.
     */
    private void addScore(int count) {
        if (count < 5) {
            score += 10 * count;
        } else {
            score += 50;
            for (int add = 0; add <= count - 5; add++)
                score += 10 + 5 * (add + 1);
        }
    }

    /**
     * Rescans the whole board after a refill, column by column from the bottom row up, gathering
     * every new run into the buffer.
     */
    private void scanAllMatches() {
        matchCount = 0;
        for (int x = 0; x < 8; x++)
            for (int y = 6; y >= 0; y--)
                this.findMatches(grid[y * 8 + x]);
    }

    private void markMatched() {
        for (int i = 0; i < matchCount; i++)
            matchBuffer[i].setState(1);
    }

    /**
     * Once the logo time is over, loads the next screens' resources, restores the unlock flags
     * from any save, unlocks the first level every time, loads the music and asks about sound in
     * state 18.
     */
    private void updateIntro() {
        if (this.deadline < this.now) {
            this.setBusy(true);
            this.renderer.setTotalSteps(3);
            this.renderer.unloadStep(4);
            this.renderer.loadStep(5);
            this.renderer.loadStep(6);
            this.renderer.loadStep(9);
            this.checkSaveExists();

            if (this.hasSave)
                this.loadGame();

            this.unlocked[0] = true;
            this.musicId = this.sound.loadMusic(this.renderer.resources.readBytes("mainMusic.mid"), 0);

            this.leftIconId = 3;
            this.rightIconId = 2;
            this.state = 18;
        }
    }

    /**
     * Answers the leave confirmation. Confirm leaves play and shows the hint for the same level on
     * the screen for the current mode; key 1 resumes play.
     */
    private void handleLeaveKeys() {
        while (this.keyInput.pending) {
            char key = this.keyInput.nextKey();

            if (this.keyInput.kind == 1)
                continue;

            switch (key) {
                case 0:
                case 2:
                case '5':
                    this.leaveLevel();
                    if (this.mode == 0) {
                        this.state = 17;
                        this.selected = this.levelIndex;
                        this.showHint();
                    } else {
                        this.state = 16;
                        this.loadMenu(2);
                        this.selected = this.levelIndex;
                        this.showHint();
                    }
                    break;
                case 1:
                    // Moves the start time forward by the time spent in the confirmation so that
                    // it is not counted. Opened at 10000 and resumed at 14000, the start shifts by
                    // 4000.
                    this.levelStartTime += this.now - this.deadline;
                    this.state = 6;
                    break;
            }
        }
    }

    /**
     * Confirm turns sound on and key 1 turns it off; either way the title screen follows.
     */
    private void handleSoundKeys() {
        while (this.keyInput.pending) {
            char key = this.keyInput.nextKey();

            if (this.keyInput.kind == 1)
                continue;

            switch (key) {
                case 0:
                case 2:
                case '5':
                    this.soundOn = true;
                    this.enterTitle();
                    break;
                case 1:
                    this.soundOn = false;
                    this.enterTitle();
                    break;
            }
        }
    }

    /**
     * Shows the title with the blinking hint starting visible. Clearing the queue keeps the
     * answering key from also leaving the title.
     */
    private void enterTitle() {
        if (this.soundOn)
            this.sound.playMusic(this.musicId);

        this.renderer.hintVisible = true;
        this.leftIconId = 3;
        this.rightIconId = 4;
        this.deadline = this.now + 500L;
        this.keyInput.clear();
        this.state = 1;
    }

    /**
     * Moves both gems toward each other, the last step trimmed so the total is one 22-pixel cell.
     * Steps at slideStep 0, 6 and 12 are 6 pixels, and at 18 the step is 4 because 18 + 6 > 22,
     * totalling 22. The grid cells are then exchanged and the swap is scored once.
     */
    private void animateSwap() {
        if (slideStep < 22) {
            int stepSize = slideStep + 6 > 22 ? 4 : 6;
            switch (swapDirection) {
                case 0:
                    cursorGem.setPixelY(cursorGem.pixelY - stepSize);
                    swapGem.setPixelY(swapGem.pixelY + stepSize);
                    break;
                case 1:
                    cursorGem.setPixelX(cursorGem.pixelX + stepSize);
                    swapGem.setPixelX(swapGem.pixelX - stepSize);
                    break;
                case 2:
                    cursorGem.setPixelY(cursorGem.pixelY + stepSize);
                    swapGem.setPixelY(swapGem.pixelY - stepSize);
                    break;
                case 3:
                    cursorGem.setPixelX(cursorGem.pixelX - stepSize);
                    swapGem.setPixelX(swapGem.pixelX + stepSize);
                    break;
            }
            slideStep += 6;
        } else {
            // Cells are exchanged at the end of every slide, so a slide back restores the original
            // layout.
            swapGems(swapGem.getColumn(), swapGem.getRow(), cursorGem.getColumn(), cursorGem.getRow());

            if (!slideFinished)
                scoreSwap();

            // Any match holds the marked gems for 500 ms in subState 3 before they are cleared.
            if (matchCount > 0) {
                renderer.drawHud();
                swapGem = null;
                deadline = now + 500L;
                lastMatchTime = now;
                subState = 3;
            } else if (!slideFinished) {
                // no match: slide the gems back
                switch (swapDirection) {
                    case 0:
                        swapDirection = 2;
                        break;
                    case 1:
                        swapDirection = 3;
                        break;
                    case 2:
                        swapDirection = 0;
                        break;
                    case 3:
                        swapDirection = 1;
                        break;
                }
                // Restarts the slide in the reversed direction; slideFinished keeps the return
                // slide from being scored.
                slideStep = 0;
                slideFinished = true;
            } else {
                // Return slide done: the cursor goes back to the cell of the originally selected
                // gem and cursor mode resumes.
                if (!slideFinished)
                    cursorCol = cursorGem.getColumn();
                else
                    cursorCol = swapGem.getColumn();

                if (!slideFinished)
                    cursorRow = cursorGem.getRow();
                else
                    cursorRow = swapGem.getRow();

                swapGem = null;
                slideFinished = false;
                renderer.drawJewelLayer();
                renderer.selectionVisible = true;
                subState = 0;
            }
        }
    }

    /**
     * Each frame, every settled gem with more than one cell of space below it drops by growing
     * fallOffset by 6. Once within a cell it snaps exactly 22 pixels above its lower neighbour.
     * The bottom row settles at y 169, one cell above 191.
     */
    private void animateCascade() {
        boolean canDrop = true;
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 6; y++) {
                Jewel a = grid[y * 8 + x];
                Jewel b = grid[(y + 1) * 8 + x];

                if (a.state != 0)
                    continue;

                int dist = b.pixelY - a.pixelY;
                if (dist > 22) {
                    a.fallOffset += 6;
                    if (dist - a.fallOffset < 22) {
                        a.setState(0);
                        a.setPixelY(b.pixelY - 22);
                    } else {
                        a.fall();
                    }
                    // Any gem still moving keeps the board from being rescanned this frame.
                    canDrop = false;
                }
            }

        for (int x = 0; x < 8; x++) {
            Jewel gem = grid[48 + x];

            if (gem.state != 0)
                continue;

            int dist = 191 - gem.pixelY;

            if (dist <= 22)
                continue;

            gem.fallOffset += 6;

            if (dist - gem.fallOffset > 22)
                gem.fall();
            else {
                gem.setState(0);
                gem.setPixelY(169);
            }

            canDrop = false;
        }

        // Board at rest: new runs from the refill count as a chain; otherwise play returns to the
        // cursor and the win check runs.
        if (canDrop) {
            scanAllMatches();

            if (matchCount > 0) {
                cascadeLevel++;
                // Chain scoring: cascadeLevel starts at 1 for the swap, so the first chain uses 2,
                // and 4 gems score 4 * 10 * 2 = 80.
                score += (matchCount * 10 * cascadeLevel);
                // Each chain also adds five seconds to a timed level.
                timeLimit += 5000;

                renderer.drawHud();
                deadline = now + 500L;
                lastMatchTime = now;
                subState = 3;
            } else {
                renderer.drawJewelLayer();
                renderer.selectionVisible = true;
                subState = 0;
                updateMessage();
            }
        }
    }

    /**
     * For each column, seven bubbling passes move every cleared (state 2) gem up past the others,
     * enough to lift one from any of the seven rows to the top. Survivors end up lower and keep
     * their pixel positions, so they fall from there. The cleared gems are then reused as new
     * random gems placed above the board.
     */
    private void dropGems() {
        for (int col = 0; col < 8; col++) {
            for (int diff = 0; diff < 7; diff++) {
                for (int i = 1; i < 7; i++) {
                    Jewel dropped = grid[i * 8 + col];

                    if (dropped.state == 2)
                        swapGemsByIndex((i - 1) * 8 + col, i * 8 + col);
                }

            }

            for (int b = 6; b >= 0; b--) {
                Jewel dropped;

                if ((dropped = grid[b * 8 + col]).state != 2)
                    continue;

                // Places a refilled gem above the board's top edge at 37; row 0 goes to 37 - 22 =
                // 15.
                dropped.setPixelY(37 - 22 * (b + 1));
                dropped.setKind(Math.abs(this.random.nextInt()) % gemTypeCount);
                dropped.setState(0);
                dropped.fallOffset = 0;
            }
        }

    }

    /**
     * For timed levels, ends play as a loss once elapsed time reaches timeLimit. updateMessage
     * still records a win if the goal was already met.
     */
    private void checkTimeout() {
        if (this.levelType == 3 || this.levelType == 1 || this.levelType == 5) {
            int remaining = this.timeLimit - (int) (this.now - this.levelStartTime);
            if (remaining <= 0) {
                this.won = false;
                this.leftIconId = 3;
                this.rightIconId = -1;
                this.state = 7;
                this.updateMessage();
            }
        }
    }

    /**
     * Ends play with a win when the goal is met: score at least goal for types 0 and 1, goal at 0
     * for types 2 to 5. In mode 1 a finished level also sets message, either a loss text or an
     * unlock text that unlocks the next level and moves levelIndex onto it. A win with nothing to
     * unlock clears won and leaves message empty.
     */
    private void updateMessage() {
        switch (levelType) {
            case 0:
            case 1:
                if (score >= goal) {
                    leftIconId = 3;
                    rightIconId = -1;
                    won = true;
                    state = 7;
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                if (goal <= 0) {
                    leftIconId = 3;
                    rightIconId = -1;
                    won = true;
                    state = 7;
                }
                break;
        }

        message = "";

        if (mode == 1 && state == 7) {
            if (!won) {
                message = texts[124];
            } else if (levelIndex < levelCount - 1 && !unlocked[levelIndex + 1]) {
                message = texts[123];
                unlocked[levelIndex + 1] = true;
                levelIndex++;
                return;
            } else {
                won = false;
            }
        }
    }

    /**
     * After the 500 ms hold, turns every buffered gem into an empty cell (kind -1, state 2),
     * resets the fall offsets and refills.
     */
    private void updateDrop() {
        if (deadline <= now) {
            for (int i = 0; i < matchCount; i++) {
                matchBuffer[i].setKind(-1);
                matchBuffer[i].setState(2);
            }

            for (int i = 0; i < 56; i++)
                grid[i].fallOffset = 0;

            dropGems();
            subState = 4;
        }
    }

    /**
     * Runs one play frame: the time check first, then the step for subState. The swap animation
     * takes no input.
     */
    private void updateState() {
        this.checkTimeout();

        switch (subState) {
            case 0:
            case 1:
                this.handleGameKeys();
                break;
            case 2:
                this.animateSwap();
                break;
            case 3:
                this.updateDrop();
                this.handleGameKeys();
                break;
            case 4:
                this.animateCascade();
                this.handleGameKeys();
                break;
            default:
                return;
        }
    }

    /**
     * Zero-pads score to six digits, so 1234 becomes "001234"; longer scores are shown unpadded.
     */
    public final String getScoreText() {
        StringBuffer buffer = new StringBuffer();
        String scoreStr = String.valueOf(score);

        for (int i = 0; i < 6 - scoreStr.length(); i++)
            buffer.append(0);

        buffer.append(scoreStr);
        return buffer.toString();
    }

    /**
     * Maps gem kinds 0 to 5 to their localized names in texts 125 to 130.
     */
    private String getElementName(int type) {
        switch (type) {
            case 0:
                return texts[125];
            case 1:
                return texts[126];
            case 2:
                return texts[127];
            case 3:
                return texts[128];
            case 4:
                return texts[129];
            case 5:
                return texts[130];
        }
        return "ERROR";
    }

    /**
     * Builds the description for the level at selected from text 117 plus its type. It fills
     * $PTS$, $TIM$ and $NUM$ from the table, and $ELEM$ from a newly chosen random goal element.
     * Locked levels show text 116 instead, except in state 17, where a random level is played
     * whether locked or not.
     */
    private void showHint() {
        int type = (levelInfo[selected] & 0xf0) >> 4;
        int difficulty = (levelInfo[selected] & 0xf);
        int score = levelScores[selected];
        int time = levelTimes[selected];

        if (!unlocked[selected] && state != 17) {
            message = texts[116];
            return;
        }

        message = texts[117 + type];
        // Limits the random goal element to the kinds this level's difficulty will deal.
        setGemTypeCount(difficulty);

        switch (type) {
            case 0:
                message = DataUtil.replace(message, "$PTS$", String.valueOf(score));
                break;
            case 1:
                message = DataUtil.replace(message, "$PTS$", String.valueOf(score));
                message = DataUtil.replace(message, "$TIM$", String.valueOf(time));
                break;
            case 5:
                // Falls through to also fill the count, as type 3 does into type 2.
                message = DataUtil.replace(message, "$TIM$", String.valueOf(time));
            case 4:
                message = DataUtil.replace(message, "$NUM$", String.valueOf(score));
                // goalElement does not affect types 4 and 5, since reduceGoal counts every match
                // for them.
                goalElement = 12;
                break;
            case 3:
                message = DataUtil.replace(message, "$TIM$", String.valueOf(time));
            case 2:
                message = DataUtil.replace(message, "$NUM$", String.valueOf(score));
                goalElement = Math.abs(random.nextInt()) % gemTypeCount;
                message = DataUtil.replace(message, "$ELEM$", getElementName(goalElement));
                break;

        }
    }

    /**
     * Compares each pressed key with the character at cheatIndex of a fixed digit string. A
     * complete sequence unlocks every level and refreshes the hint.
     */
    private void checkCheatCode(char key) {
        final String cheatCode = "23865625";

        cheatIndex = (key == cheatCode.charAt(cheatIndex)) ? cheatIndex + 1 : 0;

        if (cheatIndex == cheatCode.length()) {
            cheatIndex = 0;
            for (int i = 0; i < levelCount; i++)
                unlocked[i] = true;

            this.showHint();
        }
    }

    /**
     * Drains the key queue for every non-play screen. Each press goes through navigation first,
     * which is skipped in states 5 and 17. Key 1 then acts as back and keys 0, 2 or '5' as confirm
     * for the current state, followed by a refresh for states 1, 3 and 4. The unlock sequence
     * check runs last.
     */
    private void handleMenuInput() {
        while (this.keyInput.pending) {
            char key = this.keyInput.nextKey();

            if (this.keyInput.kind != 0) {
                this.keyUpHeld = false;
                this.keyDownHeld = false;
                continue;
            }

            if (this.state != 5 && this.state != 17) {
                switch (key) {
                    case '4':
                    case 3:
                        this.scrollPos = 0;
                        this.selected--;
                        if (this.selected < 0)
                            this.selected = this.itemCount - 1;

                        if (this.state == 16)
                            this.showHint();
                        break;
                    case '6':
                    case 4:
                        this.scrollPos = 0;
                        this.selected++;
                        if (this.selected >= this.itemCount)
                            this.selected = 0;

                        if (this.state == 16)
                            this.showHint();
                        break;
                    case '2':
                    case 5:
                        // Only the two list menus move the selection with up; every screen also
                        // scrolls and starts the auto-repeat.
                        if (this.state == 2 || this.state == 15) {
                            this.selected--;
                            if (this.selected < 0)
                                this.selected = this.itemCount - 1;
                        }

                        if (this.scrollPos > 0)
                            this.scrollPos--;

                        this.keyDownHeld = false;
                        this.keyUpHeld = true;
                        this.nextRepeatTime = this.now + 200L;
                        break;
                    case '8':
                    case 6:
                        if (this.state == 2 || this.state == 15) {
                            this.selected++;
                            if (this.selected >= this.itemCount)
                                this.selected = 0;
                        }

                        if (this.scrollPos < this.scrollMax)
                            this.scrollPos++;

                        this.keyDownHeld = true;
                        this.keyUpHeld = false;
                        this.nextRepeatTime = this.now + 200L;
                        break;
                }
            }

            switch (key) {
                case 1:
                    // Back from the topic pages and text screens returns to the main menu with the
                    // item that opened them selected.
                    if (this.state == 3 || this.state == 11 || this.state == 12 || this.state == 13 || this.state == 14) {
                        this.loadMenu(0);
                        this.leftIconId = 3;
                        this.rightIconId = 4;
                        this.middleIconId = -1;

                        if (this.state == 13 || this.state == 3)
                            this.selected = 0;
                        else if (this.state == 14)
                            this.selected = 1;
                        else if (this.state == 11)
                            this.selected = 3;
                        else if (this.state == 12)
                            this.selected = 4;

                        this.state = 2;
                        break;
                    }

                    // Back on the main menu stops both this loop and the MIDlet's.
                    if (this.state == 2) {
                        this.midlet.running = false;
                        this.running = false;
                        break;
                    }

                    if (this.state == 15) {
                        this.loadMenu(0);
                        this.selected = 1;
                        this.state = 2;
                        break;
                    }

                    if (this.state == 16) {
                        this.middleIconId = -1;
                        this.loadMenu(1);
                        this.selected = 1;
                        this.state = 15;
                        break;
                    }

                    if (this.state == 17) {
                        this.loadMenu(1);
                        this.selected = 0;
                        this.state = 15;
                        break;
                    }

                    if (this.state == 4) {
                        this.leftIconId = 3;
                        this.rightIconId = 4;
                        this.middleIconId = 10;
                        this.state = 3;
                        break;
                    }

                    // Leaving the picture frees its resource and returns to the topic text.
                    if (this.state == 5) {
                        this.setBusy(true);
                        this.renderer.unloadStep(8);
                        this.setBusy(false);
                        this.leftIconId = 3;
                        this.rightIconId = 4;
                        this.middleIconId = 9;
                        this.state = 4;
                    }
                    break;

                case 0:
                case 2:
                case '5':
                    if (this.state == 2) {
                        this.setBusy(true);

                        // Main menu items: 0 opens the topics intro, 1 the play modes, 2 toggles
                        // sound, 3 and 4 open scrolling texts, and 5 stops running.
                        if (this.selected == 0) {
                            this.leftIconId = 3;
                            this.rightIconId = 4;
                            this.middleIconId = -1;
                            this.state = 13;
                        } else if (this.selected == 1) {
                            this.loadMenu(1);
                            this.state = 15;
                        } else if (this.selected == 2) {
                            this.soundOn = !this.soundOn;

                            if (this.soundOn && !this.sound.isPlaying(this.musicId))
                                this.sound.playMusic(this.musicId);
                            else if (!this.soundOn)
                                this.sound.stopMusic(this.musicId);

                            this.loadMenu(0);
                            this.selected = 2;
                            this.state = 2;
                        } else if (this.selected == 3) {
                            // Lays the text out at width 136; scrollMax comes from the font's
                            // countLines with 160.
                            this.textLines = this.renderer.textFont.layoutText(this.texts[109].toCharArray(), 136);
                            this.scrollMax = this.renderer.textFont.countLines(160);
                            this.scrollPos = 0;
                            this.leftIconId = -1;
                            this.rightIconId = 4;
                            this.middleIconId = 11;
                            this.state = 11;
                        } else if (this.selected == 4) {
                            this.textLines = this.renderer.textFont.layoutText(this.texts[110].toCharArray(), 136);
                            this.scrollMax = this.renderer.textFont.countLines(160);
                            this.scrollPos = 0;
                            this.leftIconId = -1;
                            this.rightIconId = 4;
                            this.middleIconId = 11;
                            this.state = 12;
                        } else {
                            this.midlet.running = false;
                            this.running = false;
                        }

                        this.setBusy(false);
                        break;
                    }

                    if (this.state == 15) {
                        if (this.selected == 0) {
                            // Mode menu item 0 picks a random level, which is played even if it is
                            // locked.
                            this.selected = Math.abs(random.nextInt()) % levelCount;
                            this.state = 17;
                            this.leftIconId = 3;
                            this.rightIconId = 4;
                            this.middleIconId = -1;
                            this.showHint();
                        } else {
                            this.setBusy(true);
                            this.loadMenu(2);
                            this.showHint();
                            this.leftIconId = 3;
                            this.rightIconId = 4;
                            this.middleIconId = 10;
                            this.state = 16;
                        }
                        break;
                    }

                    if (this.state == 16) {
                        // Locked levels ignore the confirm key.
                        if (this.unlocked[this.selected])
                            this.enterLevel(1);
                        break;
                    }

                    if (this.state == 17) {
                        this.enterLevel(0);
                        break;
                    }

                    if (this.state == 3) {
                        this.scrollPos = 0;
                        this.middleIconId = 9;
                        this.state = 4;
                        break;
                    }

                    // Opens the picture only for topics that have one; otherwise the key is
                    // dropped.
                    if (this.state == 4)
                        if (this.imageNames[this.selected] != null) {
                            this.setBusy(true);
                            this.renderer.setTotalSteps(1);
                            this.renderer.loadStep(8);
                            this.setBusy(false);
                            this.leftIconId = -1;
                            this.middleIconId = -1;
                            this.rightIconId = 4;
                            this.state = 5;
                        } else {
                            break;
                        }

                    // The intro message leads into topic browsing, starting at topic 1 of 45.
                    if (this.state == 13) {
                        this.leftIconId = 3;
                        this.rightIconId = 4;
                        this.middleIconId = 10;
                        this.selected = 0;
                        // one page per topic
                        this.itemCount = 45;
                        this.topicLabel = new StringBuffer().append(this.texts[3]).append(" ").append(this.selected + 1).append("/").append(this.itemCount).toString();
                        this.state = 3;
                        break;
                    }
                    break;
            }

            switch (this.state) {
                // Any key press on the title loads the menu resources and opens the main menu.
                case 1:
                    this.keyInput.clear();
                    this.setBusy(true);
                    this.renderer.setTotalSteps(2);
                    this.renderer.unloadStep(5);
                    this.renderer.loadStep(0);
                    this.renderer.loadStep(14);
                    this.loadMenu(0);
                    this.state = 2;
                    break;
                case 3:
                    this.topicLabel = new StringBuffer().append(this.texts[3]).append(" ").append(this.selected + 1).append("/").append(this.itemCount).toString();
                    break;
                case 4:
                    if (this.imageNames[this.selected] != null)
                        this.leftIconId = 7;
                    else
                        this.leftIconId = -1;

                    this.rightIconId = 4;
                    this.topicLabel = new StringBuffer().append(this.texts[3]).append(" ").append(this.selected + 1).append("/").append(this.itemCount).toString();
                    // Topic texts start at text 49, one per topic.
                    this.textLines = this.renderer.textFont.layoutText(this.texts[49 + this.selected].toCharArray(), 136);
                    break;
            }

            // Every press in any menu screen feeds the unlock sequence.
            this.checkCheatCode(key);
        }
    }

    /**
     * Frame work for the menu screens: keeps the music looping while sound is on, handles input,
     * then runs the timed step for the screen.
     */
    private void updateFrame() {
        if (!this.sound.isPlaying(this.musicId) && this.soundOn)
            this.sound.playMusic(this.musicId);

        this.handleMenuInput();

        switch (this.state) {
            case 1:
                if (this.now >= this.deadline) {
                    this.deadline = this.now + 500L;
                    this.renderer.hintVisible = !this.renderer.hintVisible;
                }
                break;
            case 2:
            case 15:
            case 16:
            case 17:
                if (this.now >= this.deadline) {
                    this.deadline = this.now + 40L;
                    // Advances the menu animation by 36 every 40 ms.
                    this.animTick += 36;
                }
                break;
            case 4:
            case 11:
            case 12:
                // Auto-repeat: while up or down stays held, scroll one line every 200 ms.
                if (this.nextRepeatTime <= this.now) {
                    if (this.keyUpHeld) {
                        if (this.scrollPos > 0)
                            this.scrollPos--;
                    } else if (this.keyDownHeld && this.scrollPos < this.scrollMax)
                        this.scrollPos++;

                    this.nextRepeatTime = this.now + 200L;
                }
                break;
        }
    }

    /**
     * Confirm returns to the main menu; the queue is cleared so the same key does not act again
     * there.
     */
    private void handlePauseKeys() {
        while (this.keyInput.pending) {
            char key = this.keyInput.nextKey();

            if (this.keyInput.kind != 0)
                continue;

            switch (key) {
                case 0:
                case '5':
                    this.keyInput.clear();
                    this.leaveLevel();
                    break;
            }
        }
    }

    /**
     * Confirm after a level. Mode 0 returns to the mode menu. Mode 1 returns to the level list on
     * levelIndex, which is the next level if one was just unlocked, and saves the unlock flags.
     */
    private void handleGameOverKeys() {
        while (this.keyInput.pending) {
            char key = this.keyInput.nextKey();

            if (this.keyInput.kind != 0)
                continue;

            switch (key) {
                case 0:
                case '5':
                    this.keyInput.clear();
                    if (this.mode == 0) {
                        this.setBusy(true);
                        this.leaveLevel();
                        this.loadMenu(1);
                        this.selected = 0;
                        this.state = 15;
                    } else {
                        this.setBusy(true);
                        this.leaveLevel();
                        this.loadMenu(2);
                        this.selected = this.levelIndex;
                        this.showHint();
                        this.saveGame();
                        this.state = 16;
                    }
                    break;
            }
        }
    }

    /**
     * Per-frame dispatch on state; state 20 (progress) has no update work.
     */
    private void updateScreen() {
        switch (this.state) {
            case 0:
                this.updateIntro();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                this.updateFrame();
                break;
            case 6:
                this.updateState();
                break;
            case 7:
                this.handleGameOverKeys();
                break;
            case 10:
                this.handlePauseKeys();
                break;
            case 18:
                this.handleSoundKeys();
                break;
            case 19:
                this.handleLeaveKeys();
                break;
        }
    }

    /**
     * Only queues the key; updateScreen's handlers drain the queue.
     */
    public final void keyPressed(int keyCode) {
        keyInput.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        this.keyInput.release(keyCode);
    }

    /**
     * Draws the screen for the current state; the list, topic and text screens also draw the
     * soft-key icons.
     */
    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
                this.renderer.drawLogo(g);
                break;
            case 6:
                this.renderer.paintGame(g);
                break;
            case 1:
                this.renderer.drawCover(g);
                break;
            case 2:
            case 15:
                this.renderer.drawMenuPage(g);
                renderer.drawStatusIcons(g);
                break;
            case 7:
                this.renderer.drawGameOver(g);
                break;
            case 10:
                this.renderer.drawPaused(g);
                break;
            case 3:
                this.renderer.drawTopicTitle(g);
                renderer.drawStatusIcons(g);
                break;
            case 4:
                this.renderer.drawScrollText(g);
                renderer.drawStatusIcons(g);
                break;
            case 5:
                this.renderer.drawTopicPicture(g);
                renderer.drawStatusIcons(g);
                break;
            case 11:
                this.renderer.drawHelpText(g);
                renderer.drawStatusIcons(g);
                break;
            case 12:
                this.renderer.drawAboutText(g);
                renderer.drawStatusIcons(g);
                break;
            case 16:
            case 17:
                this.renderer.drawMessage(g);
                renderer.drawStatusIcons(g);
                break;
            case 13:
            case 14:
                this.renderer.drawMessageBox(g);
                renderer.drawStatusIcons(g);
                break;
            case 18:
                this.renderer.drawSoundQuestion(g);
                break;
            case 19:
                this.renderer.drawConfirm(g);
                break;
            case 20:
                this.renderer.drawProgress(g);
                break;
        }
    }

    /**
     * Runs until running is cleared: stamps now, updates, paints synchronously, then sleeps out
     * the rest of a 40 ms frame.
     */
    public final void runLoop() {

        for (this.running = true; this.running;) {
            this.now = System.currentTimeMillis() - this.startTime;
            this.updateScreen();
            this.repaint();
            this.serviceRepaints();
            long currTime = System.currentTimeMillis() - this.startTime;

            // E.g. 15 ms of work sleeps 25 ms, while 40 ms or more still sleeps 5 ms.
            if (currTime - this.now < 40L) {
                sleep(40 - (int) (currTime - this.now));
            } else {
                sleep(5);
            }
        }
    }


}
