/*
 * Runs a frame thread that calls frame() about every 66 ms; frame draws the current screen into
 * the kept back buffer through drawScreen, and paint only copies that buffer to the display. Key
 * events arrive on the UI thread and go into a 16-slot ring buffer under its own lock; the menu
 * screens take at most one key per frame through pollKey, mostly inside navigateMenu. A menu
 * choice travels in menuResult, which navigateMenu sets and the drawScreen case reads and resets.
 * All state is static and shared with StripGame, and progress and a saved game go to a record
 * store, where each read must follow its write's order exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 * MainCanvas: the program's canvas. A frame thread draws about 15 frames a second into a back buffer that
 * is kept from frame to frame (StripGame.paintFrame redraws only what changed); keyPressed turns the phone's
 * keys into game key codes and queues them for pollKey.
 *
 * Game key codes: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 right soft key, 6 left soft key, 7 '*',
 * 8 '#' (the paytable), 10..19 the digit keys 0..9.
 *
 * Screens: 0 main menu, 1 machine choice, 2 stage choice, 8 loading (StripGame.setupStep, a step a frame;
 * with no game to load it goes back to the main menu, or to the stage choice after retryRequested),
 * 9 the machine's paytable before play, 10 the game (StripGame.paintFrame), 23 the quit question.
 *
 * Menus (text indices of their items): 0 No / Yes (left and right), 1 and 5 the pause menu (Continue, Save
 * and exit, Exit: the game's screens 95, 127 and 129), 6 the gallery's pause menu (Continue, Exit),
 * 2 the main menu, 3 the machines, 4 the stages (up and down).
 *
 * Texts: /texts.txt, one line an index, '%' where formatText puts its arguments.
 * Sprites: /07.dd, entries 0 uiSprite, 1 cursorSprite, 2 digitSprite, 3 splashSprite, 4 iconSprite, 5 titleSprite.
 * Record store "stripgame": record 1 the progress, record 2 the saved game.
 * gameCount starts at 1; one language is shipped (languageIndex 0); finished stays 0; cheatActive stays off.
 */
final class MainCanvas extends Canvas implements Runnable {

    /**
     * Values of screen that drawScreen switches on; StripGame keeps its own screen numbers (95,
     * 127, 129), set through game.setScreen.
     */
    static final int MENU = 0;
    static final int MACHINES = 1;
    static final int STAGES = 2;
    static final int LOADING = 8;
    static final int PAYTABLE = 9;
    static final int GAME = 10;
    static final int QUIT = 23;

    static StripMIDlet midlet;
    static StripGame game;
    static int screen;
    static SoundManager soundManager = new SoundManager();
    static Sprite uiSprite;
    static Sprite cursorSprite;
    static Sprite digitSprite;
    static Sprite splashSprite;
    static Sprite iconSprite;
    static Sprite titleSprite;
    static byte[][] textData;
    static byte[] textBuffer = new byte[512];
    /**
     * Two buffers, so that two encoded numbers can be passed to formatText at once; a second
     * encodeNumber call with the same buf overwrites the first one's digits.
     */
    private static final byte[][] numberBuffers = new byte[2][16];
    /**
     * Reset to 0 by setScreen and raised at the start of each frame, so the first frame drawn on a
     * new screen sees 1.
     */
    static int frameTick;
    static long frameStartMs;
    /**
     * The key taken in the current frame, or -1; screens test it after navigateMenu has polled.
     */
    static int lastKey = -1;
    private static final int[] keyQueue = new int[16];
    /**
     * keyHead is the slot of the oldest queued key and keyCount the number queued; the next free
     * slot is (keyHead + keyCount) % 16.
     */
    private static int keyHead;
    private static int keyCount;
    static int menuCursor;
    /**
     * -1 while no item has been chosen; set by navigateMenu, read and reset by the drawScreen
     * case.
     */
    static int menuResult = -1;
    /**
     * Text indices of each menu's items; entry 2 is rebuilt by openMainMenu each time the main
     * menu opens.
     */
    static int[][] menus = {{11, 12}, {1, 9, 4}, {0, 4}, {17, 18, 19}, {29, 30, 31, 32}, {1, 9, 4}, {1, 4}};
    static boolean challengeMode;
    static boolean levelSelected;
    static boolean levelLoaded;
    static boolean hasSavedGame;
    static boolean transitioning;
    static boolean retryRequested;
    static boolean cheatActive;
    private static boolean loading;
    static int finished;
    static int gameCount;
    static int languageIndex;
    static int selectedStage;
    static int selectedLevel;
    static int savedStage;
    static int savedLevel;
    static boolean[] levelUnlocked;
    static boolean[] stageUnlocked;
    static int[][] levelProgress;
    static int[][] levelStars;
    static int[][] highScores;

    /**
     * Drawing code throughout uses these literal dimensions (176 wide, 220 high, centre x 88).
     */
    private final Image buffer = Image.createImage(176, 220);
    private final Graphics bufferGraphics = buffer.getGraphics();
    private Thread thread;
    /**
     * Written by stop on another thread and read by the frame loop, hence volatile.
     */
    private volatile boolean running;

    /**
     * The order matters: the arrays must exist before loadOrSaveProgress fills them in place, and
     * the main menu is built afterwards because its items depend on hasSavedGame and
     * levelProgress.
     */
    MainCanvas(StripMIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
        uiSprite = loadSprite(0);
        // uiSprite also cuts palette 1 (the highlighted menu text) before finishLoading drops its
        // PNG bytes; the other sprites keep theirs.
        uiSprite.loadImages(1, 0, -1, -1);
        cursorSprite = loadSprite(1);
        digitSprite = loadSprite(2);
        splashSprite = loadSprite(3);
        iconSprite = loadSprite(4);
        titleSprite = loadSprite(5);
        uiSprite.finishLoading();
        textData = loadTexts();
        gameCount = 1;
        levelUnlocked = new boolean[] {true, false, false, false};
        stageUnlocked = new boolean[] {true, false, false};
        levelProgress = new int[4][8];
        levelStars = new int[4][8];
        highScores = new int[3][4];
        hasSavedGame = false;
        loadOrSaveProgress(false);
        openMainMenu();
    }

    private static Sprite loadSprite(int entry) {
        Sprite sprite = new Sprite();
        sprite.load(loadResource("/07.dd", entry), 0);
        sprite.loadImages(0, 0, -1, -1);
        return sprite;
    }

    /**
     * Two passes: the first counts newline bytes, the second copies each line and puts 125 where
     * the newline was. Bytes after the last newline are dropped. Example: "Yes\nNo\n" gives
     * {Y,e,s,125} and {N,o,125}.
     */
    private static byte[][] loadTexts() {
        byte[] all = readAll(MainCanvas.class.getResourceAsStream("/texts.txt"));
        int lines = 0;
        for (int i = 0; i < all.length; i++) {
            if (all[i] == 10) {
                lines++;
            }
        }
        byte[][] texts = new byte[lines][];
        int start = 0;
        for (int line = 0, i = 0; line < lines; i++) {
            if (all[i] == 10) {
                texts[line] = new byte[i - start + 1];
                System.arraycopy(all, start, texts[line], 0, i - start);
                texts[line][i - start] = 125;
                line++;
                start = i + 1;
            }
        }
        return texts;
    }

    /**
     * Reads byte by byte until end of stream; an IOException becomes a RuntimeException carrying
     * its text.
     */
    static byte[] readAll(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int b = in.read(); b >= 0; b = in.read()) {
                out.write(b);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        return out.toByteArray();
    }

    // the bytes of entry index of a resource pack (the format is described in Sprite)
    static byte[] loadResource(String name, int index) {
        // Skips the entry count, then each earlier entry by its length prefix; for entry 3, three
        // lengths are read and their bytes skipped before the wanted entry's length.
        DataInputStream in = new DataInputStream(MainCanvas.class.getResourceAsStream(name));
        try {
            in.readUnsignedShort();
            for (int i = 0; i < index; i++) {
                in.skipBytes(in.readInt());
            }
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            in.close();
            return data;
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    /**
     * running is set before the thread starts, so its loop runs at least once.
     */
    final void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    final void stop() {
        running = false;
        // Not joined when stop runs on the frame thread itself (for example through midlet.exit
        // inside drawScreen), since a thread joining itself would never return.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // stopping anyway
            }
        }
        soundManager.stopSound();
        soundManager.stopMusic();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            // A 66 ms budget, about 15 frames a second: a 50 ms frame sleeps 16 ms, and a 70 ms
            // frame still sleeps the 5 ms minimum.
            long wait = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // next frame
            }
        }
    }

    // one frame: draws the current screen into the back buffer and shows it
    final void frame() {
        frameStartMs = System.currentTimeMillis();
        frameTick++;
        drawScreen(bufferGraphics);
        repaint();
        if (running) {              // not once the MIDlet has ended
            serviceRepaints();
        }
    }

    /**
     * Only copies the back buffer; all drawing happens in drawScreen on the frame thread.
     */
    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // the phone hides the canvas (a call, a system screen): the running game opens its pause menu
    protected void hideNotify() {
        if (game != null) {
            game.exitRequested = true;
        }
    }

    protected void keyPressed(int keyCode) {
        int key = -1;
        // Digits are tested before getGameAction, so a digit key always yields 10..19 (key 2 gives
        // 12, not up); navigateMenu accepts those digit codes for moving as well.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            key = 10 + keyCode - KEY_NUM0;
        } else if (keyCode == KEY_STAR) {
            key = 7;
        } else if (keyCode == KEY_POUND) {
            key = 8;
        } else if (keyCode == -6) {
            key = 6;
        } else if (keyCode == -7) {
            key = 5;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    key = 0;
                    break;
                case DOWN:
                    key = 1;
                    break;
                case LEFT:
                    key = 2;
                    break;
                case RIGHT:
                    key = 3;
                    break;
                case FIRE:
                    key = 4;
                    break;
                default:
                    break;
            }
        }
        // A key arriving with 16 already queued is dropped. Example: keyHead 14 and keyCount 3 put
        // the new key into slot (14 + 3) % 16 = 1.
        if (key >= 0) {
            synchronized (keyQueue) {
                if (keyCount < keyQueue.length) {
                    keyQueue[(keyHead + keyCount++) % keyQueue.length] = key;
                }
            }
        }
    }

    /**
     * Returns the oldest queued key and frees its slot, or -1 when the queue is empty.
     */
    static int pollKey() {
        synchronized (keyQueue) {
            if (keyCount == 0) {
                return -1;
            }
            int key = keyQueue[keyHead];
            keyHead = (keyHead + 1) % keyQueue.length;
            keyCount--;
            return key;
        }
    }

    static void clearKeyQueue() {
        synchronized (keyQueue) {
            // keyHead can stay where it is, since with a count of 0 the next key goes into
            // keyHead's slot.
            keyCount = 0;
        }
    }

    /**
     * Resetting frameTick makes the new screen's first frame tick 1, which LOADING relies on.
     */
    static void setScreen(int next) {
        screen = next;
        frameTick = 0;
    }

    /**
     * Item codes double as text indices: 0 always, 1 only with a saved game, 3 only when some
     * layer is revealed, 4 always. drawScreen switches on the code, not the position; with no save
     * but some progress the menu is {0, 3, 4}, and the second item gives code 3.
     */
    private static void openMainMenu() {
        int[] items = new int[4];
        int count = 0;
        items[count++] = 0;
        if (hasSavedGame) {
            items[count++] = 1;
        }
        if (hasProgress(-1)) {
            items[count++] = 3;
        }
        items[count++] = 4;
        menus[2] = new int[count];
        System.arraycopy(items, 0, menus[2], 0, count);
        challengeMode = false;
        menuCursor = 0;
        menuResult = -1;
        setScreen(MENU);
    }

    // whether some layer of the stage (of any stage for -1) has been revealed
    private static boolean hasProgress(int stage) {
        // Only a value of exactly 1 in levelProgress counts as revealed.
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < levelProgress[t].length; i++) {
                if ((stage < 0 || stage == t) && levelProgress[t][i] == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void openStages() {
        menuCursor = 0;
        menuResult = -1;
        setScreen(STAGES);
    }

    /**
     * The loading flag tells the LOADING screen to build a game; entering LOADING without it, as
     * the quit question's Yes does, discards the game.
     */
    private static void load() {
        loading = true;
        setScreen(LOADING);
    }

    /**
     * Each menu case draws, lets navigateMenu move the cursor and take a key, and then acts on
     * menuResult.
     */
    private void drawScreen(Graphics g) {
        switch (screen) {
            case MENU:
                drawTitle(g, 13);
                menuCursor = navigateMenu(2, menuCursor, 0, frameTick);
                drawOption(g, 2, menuCursor, 88, 90, uiSprite, 127, 0);
                if (menuResult >= 0) {
                    switch (menus[2][menuResult]) {
                        case 0:
                            setScreen(MACHINES);
                            menuCursor = 0;
                            break;
                        case 1:
                            selectedStage = savedStage;
                            selectedLevel = savedLevel;
                            levelSelected = true;
                            levelLoaded = false;
                            load();
                            break;
                        case 3:
                            challengeMode = true;
                            selectedStage = 0;
                            openStages();
                            break;
                        // Code 4, the last item.
                        default:
                            midlet.exit();
                            break;
                    }
                    // Cleared so the choice is handled only once.
                    menuResult = -1;
                }
                break;
            case MACHINES:
                drawTitle(g, 5);
                menuCursor = navigateMenu(3, menuCursor, 0, frameTick);
                drawOption(g, 3, menuCursor, 88, 80, uiSprite, mask(stageUnlocked), 0);
                // A locked machine can be highlighted but choosing it does nothing; the result is
                // cleared below either way.
                if (menuResult >= 0 && stageUnlocked[menuResult]) {
                    selectedStage = menuResult;
                    openStages();
                } else if (lastKey == 5) {
                    openMainMenu();
                }
                menuResult = -1;
                break;
            case STAGES:
                drawTitle(g, 6);
                int open = mask(levelUnlocked);
                // In challenge mode a stage opens when any of its layers has been revealed,
                // whatever levelUnlocked says. Example: progress in stages 0 and 2 gives open =
                // 0b101 = 5.
                if (challengeMode) {
                    open = 0;
                    for (int t = 0; t < 4; t++) {
                        open |= hasProgress(t) ? 1 << t : 0;
                    }
                }
                menuCursor = navigateMenu(4, menuCursor, 0, frameTick);
                drawOption(g, 4, menuCursor, 88, 80, uiSprite, open, 0);
                // The shift binds tighter than &, so this tests bit menuResult of open.
                if (menuResult >= 0 && (open & 1 << menuResult) != 0) {
                    selectedLevel = menuResult;
                    levelSelected = false;
                    // Both flags are read by StripGame; continuing a saved game sets levelSelected
                    // true and levelLoaded false instead.
                    levelLoaded = !challengeMode;
                    load();
                } else if (lastKey == 5) {
                    if (challengeMode) {
                        openMainMenu();
                    } else {
                        setScreen(MACHINES);
                        // Returns to the machine list with the cursor on the machine just left.
                        menuCursor = selectedStage;
                    }
                }
                menuResult = -1;
                break;
            case LOADING:
                // Decided once, on the screen's first frame: a level transition advances to the
                // next level and forces a load, and without a load pending the game is dropped and
                // control returns to a menu without drawing.
                if (frameTick == 1) {
                    if (transitioning) {
                        transitioning = false;
                        selectedLevel++;
                        loading = true;
                    }
                    if (!loading) {
                        game = null;
                        soundManager.stopMusic();
                        if (retryRequested) {
                            retryRequested = false;
                            openStages();
                        } else {
                            openMainMenu();
                        }
                        return;
                    }
                    // Built only on the first frame; the later frames go on with the same object.
                    game = new StripGame();
                }
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                uiSprite.drawText(g, textData[7], 88, 170, Graphics.HCENTER | Graphics.BOTTOM);
                game.setupStep(challengeMode ? -1 : selectedStage, selectedLevel, frameTick);
                // The percent for each of the nine steps: tick 1 gives 11 (100 / 9 truncated), so
                // a bar 13 px wide; tick 9 gives 100, the full 120 px.
                drawLoadingBar(g, frameTick * 100 / 9, 185);
                if (frameTick == 9) {
                    loading = false;
                    // Keys pressed while loading are dropped so they do not act on the new game; a
                    // challenge skips the paytable.
                    clearKeyQueue();
                    setScreen(challengeMode ? GAME : PAYTABLE);
                }
                break;
            case PAYTABLE:
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                game.drawPaytableScreen(g);
                cursorSprite.drawText(g, textData[220], 88, 218, Graphics.HCENTER | Graphics.BOTTOM);
                lastKey = pollKey();
                // Fire or the 5 key starts play.
                if (lastKey == 4 || lastKey == 15) {
                    setScreen(GAME);
                }
                break;
            case GAME:
                game.paintFrame(g);
                break;
            case QUIT:
                // Menu 0 is laid out left and right. Yes (1) enters LOADING without a load
                // pending, which drops the game; No (0) returns to the game on its screen 95.
                drawBox(g, 28, 80, 120, 50, 0);
                uiSprite.drawText(g, textData[10], 88, 90, Graphics.HCENTER | Graphics.TOP);
                menuCursor = navigateMenu(0, menuCursor, 1, frameTick);
                drawConfirm(g, 0, menuCursor, 68, 108, 110, uiSprite, true);
                if (menuResult == 1) {
                    setScreen(LOADING);
                } else if (menuResult == 0) {
                    menuResult = -1;
                    game.setScreen(95);
                    setScreen(GAME);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Bit i is set for each true entry: {true, false, true} gives 5.
     */
    private static int mask(boolean[] open) {
        int mask = 0;
        for (int i = 0; i < open.length; i++) {
            mask |= open[i] ? 1 << i : 0;
        }
        return mask;
    }

    private static void drawTitle(Graphics g, int text) {
        // Fills the whole screen, so the menu screens redraw completely each frame even though the
        // back buffer is kept.
        g.setColor(0x9090c0);
        g.fillRect(0, 0, 176, 220);
        titleSprite.drawFrame(g, 0, 41, 20, 0, 0, 0);
        uiSprite.drawText(g, textData[text], 88, 50, Graphics.HCENTER | Graphics.TOP);
    }

    // moves the cursor of a menu (kind 0: up and down, 1: left and right); fire or 5 chooses (menuResult),
    // or in the pause menus leads to the game's screen of the item, leaving no result. frame is not used.
    static int navigateMenu(int menu, int cursor, int kind, int frame) {
        int items = menus[menu].length;
        lastKey = pollKey();
        if (game != null) {                        // the left soft key, until the next call: a challenge question pauses
            game.menuRequested = lastKey == 6;
        }
        // 12 and 14 are the digits 2 and 4, 18 and 16 the digits 8 and 6. Moving wraps around:
        // with 3 items, up from 0 gives (0 + 3 - 1) % 3 = 2.
        if (kind == 0 && (lastKey == 0 || lastKey == 12) || kind == 1 && (lastKey == 2 || lastKey == 14)) {
            cursor = (cursor + items - 1) % items;
        } else if (kind == 0 && (lastKey == 1 || lastKey == 18) || kind == 1 && (lastKey == 3 || lastKey == 16)) {
            cursor = (cursor + 1) % items;
        } else if (lastKey == 4 || lastKey == 15) {
            // These pause menus never set menuResult: item code 1 leads to the game's screen 95, 9
            // to 127 and any other to 129.
            if (menu == 1 || menu == 5 || menu == 6) {
                switch (menus[menu][cursor]) {
                    case 1:
                        game.setScreen(95);
                        break;
                    case 9:
                        game.setScreen(127);
                        break;
                    default:
                        game.setScreen(129);
                        break;
                }
            } else {
                menuResult = cursor;
            }
        }
        return cursor;
    }

    // a box with its style: 0 light, 1 pale yellow
    static void drawBox(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(style == 0 ? 0xf0f0ff : 0xffffc0);
        g.fillRect(x, y, w, h);
        g.setColor(0x000040);
        // drawRect covers w + 1 by h + 1 pixels, so w - 1 and h - 1 keep the border inside the
        // filled area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    // the two items of a menu side by side, centred on x0 and x1, the chosen one in palette 1
    static void drawConfirm(Graphics g, int menu, int cursor, int x0, int x1, int y, Sprite font, boolean boxed) {
        for (int i = 0; i < 2; i++) {
            int x = i == 0 ? x0 : x1;
            if (boxed) {
                // A 34 by 16 box centred on the item, starting 3 px above its text.
                drawBox(g, x - 17, y - 3, 34, 16, i == cursor ? 1 : 0);
            }
            font.setPalette(i == cursor ? 1 : 0);
            font.drawText(g, textData[menus[menu][i]], x, y, Graphics.HCENTER | Graphics.TOP);
        }
        // Back to palette 0 so that later text on this font is not drawn highlighted.
        font.setPalette(0);
    }

    // the items of a menu one under the other in a box; items whose bit of mask is clear are greyed out.
    // The last argument is always 0 and not used.
    static void drawOption(Graphics g, int menu, int cursor, int x, int y, Sprite font, int mask, int unused) {
        int items = menus[menu].length;
        // The box grows 16 px per item plus 8: three items give 56 px, starting 6 px above the
        // first row.
        drawBox(g, x - 60, y - 6, 120, items * 16 + 8, 0);
        for (int i = 0; i < items; i++) {
            // Items whose bit is clear are drawn with cursorSprite in palette 0, so only enabled
            // items can show the highlight palette.
            Sprite itemFont = (mask & 1 << i) != 0 ? font : cursorSprite;
            itemFont.setPalette(i == cursor && itemFont == font ? 1 : 0);
            itemFont.drawText(g, textData[menus[menu][i]], x, y + i * 16, Graphics.HCENTER | Graphics.TOP);
            if (i == cursor) {
                // The cursor tile, module 30 of uiSprite, marks the row 52 px left of centre, on
                // disabled rows as well.
                uiSprite.drawTile(g, 0, 30, x - 52, y + i * 16, 0);
            }
        }
        font.setPalette(0);
    }

    // the loading bar: progress in percent, at y
    static void drawLoadingBar(Graphics g, int progress, int y) {
        g.setColor(0x404040);
        g.fillRect(28, y, 120, 8);
        g.setColor(0xffd000);
        // The filled width scales with progress: 50 gives 60 of the 120 px.
        g.fillRect(28, y, 120 * progress / 100, 8);
    }

    // writes fmt into textBuffer with each '%' replaced by the next of a, b, c
    static void formatText(byte[] fmt, byte[] a, byte[] b, byte[] c) {
        int length = 0;
        // Measures fmt up to its 125 terminator and works on a copy of that part.
        while (fmt[length] != 125) {
            length++;
        }
        byte[] format = new byte[length];
        System.arraycopy(fmt, 0, format, 0, length);
        byte[][] args = {a, b, c};
        int out = 0;
        int arg = 0;
        for (int i = 0; i < length; i++) {
            // A '%' (37) takes the next argument until three have been used or a null one is
            // reached; after that, any '%' is copied as it is. Example: "Bet %}" with a = "25}"
            // gives "Bet 25}".
            if (format[i] == 37 && arg < 3 && args[arg] != null) {
                for (int j = 0; args[arg][j] != 125; j++) {
                    textBuffer[out++] = args[arg][j];
                }
                arg++;
            } else {
                textBuffer[out++] = format[i];
            }
        }
        // The result carries the same 125 terminator that drawText stops at.
        textBuffer[out] = 125;
    }

    // the digits of value, zero-padded to width when width > 0, in one of two buffers
    static byte[] encodeNumber(int value, int radix, int width, int buf) {
        byte[] out = numberBuffers[buf];
        String digits = Integer.toString(value, radix);
        // Pads only when the digits are shorter than width: 7 with width 3 gives "007}", while
        // 1234 with width 2 gives "1234}".
        int pad = width > digits.length() ? width - digits.length() : 0;
        for (int i = 0; i < pad; i++) {
            out[i] = 48;
        }
        for (int i = 0; i < digits.length(); i++) {
            out[pad + i] = (byte) digits.charAt(i);
        }
        out[pad + digits.length()] = 125;
        return out;
    }

    private static void writeRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("stripgame", true);
        // Record ids start at 1 and setRecord needs the id to exist, so empty records are added
        // first: writing id 2 to an empty store adds records 1 and 2.
        while (store.getNumRecords() < id) {
            store.addRecord(new byte[0], 0, 0);
        }
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }

    private static DataInputStream readRecord(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("stripgame", true);
        // The store is created if missing; null when it holds no record of that id yet.
        byte[] data = store.getNumRecords() >= id ? store.getRecord(id) : null;
        store.closeRecordStore();
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    // writes (true) or reads back (false) the running game's state
    static void persistState(boolean save) {
        try {
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Written as 16 ints, two booleans, then a matched and revealed pair per index;
                // the read below must keep exactly this order.
                int[] values = {game.movesLeft, game.coinsSnapshot, game.roundPayout, game.flippedCount, game.stepCount,
                        game.bestScore, game.jackpotValue, game.spinCount, game.totalWagered, game.challengesAccepted,
                        game.challengesOffered, game.chipCount, game.holdCount, game.betAmount, game.roundKind, game.resultState};
                for (int i = 0; i < values.length; i++) {
                    out.writeInt(values[i]);
                }
                out.writeBoolean(game.dealDone);
                out.writeBoolean(game.firstRound);
                for (int i = 0; i < game.matched.length; i++) {
                    out.writeBoolean(game.matched[i]);
                    out.writeBoolean(game.revealed[i]);
                }
                writeRecord(2, bytes.toByteArray());
                return;
            }
            DataInputStream in = readRecord(2);
            // No saved game leaves the new game's fields as they are.
            if (in == null) {
                return;
            }
            game.movesLeft = in.readInt();
            game.coinsSnapshot = in.readInt();
            game.roundPayout = in.readInt();
            game.flippedCount = in.readInt();
            game.stepCount = in.readInt();
            game.bestScore = in.readInt();
            game.jackpotValue = in.readInt();
            game.spinCount = in.readInt();
            game.totalWagered = in.readInt();
            game.challengesAccepted = in.readInt();
            game.challengesOffered = in.readInt();
            game.chipCount = in.readInt();
            game.holdCount = in.readInt();
            game.betAmount = in.readInt();
            game.roundKind = in.readInt();
            game.resultState = in.readInt();
            game.dealDone = in.readBoolean();
            game.firstRound = in.readBoolean();
            for (int i = 0; i < game.matched.length; i++) {
                game.matched[i] = in.readBoolean();
                game.revealed[i] = in.readBoolean();
            }
        } catch (Exception e) {
            // A failed read is only printed; fields read before the failure keep their new values.
            e.printStackTrace();
        }
    }

    // writes (true) or reads (false) the progress: unlocks, revealed layers, high scores and the saved game's place
    static void loadOrSaveProgress(boolean save) {
        try {
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // Layout: per stage, its unlock flag and eight progress and star byte pairs; per
                // machine, its flag and four int high scores; then the saved-game flag, stage and
                // level. That is 68 + 51 + 3 = 122 bytes. Each byte holds -128..127, and values
                // read back signed.
                for (int t = 0; t < 4; t++) {
                    out.writeBoolean(levelUnlocked[t]);
                    for (int i = 0; i < levelProgress[t].length; i++) {
                        out.writeByte(levelProgress[t][i]);
                        out.writeByte(levelStars[t][i]);
                    }
                }
                for (int n = 0; n < 3; n++) {
                    out.writeBoolean(stageUnlocked[n]);
                    for (int t = 0; t < 4; t++) {
                        out.writeInt(highScores[n][t]);
                    }
                }
                out.writeBoolean(hasSavedGame);
                out.writeByte(savedStage);
                out.writeByte(savedLevel);
                writeRecord(1, bytes.toByteArray());
                return;
            }
            DataInputStream in = readRecord(1);
            // No record yet: the defaults set in the constructor stay.
            if (in == null) {
                return;
            }
            // An empty record 1, left by writing record 2 first, fails on this first read; the
            // exception is caught below and nothing changes.
            for (int t = 0; t < 4; t++) {
                levelUnlocked[t] = in.readBoolean();
                for (int i = 0; i < levelProgress[t].length; i++) {
                    levelProgress[t][i] = in.readByte();
                    levelStars[t][i] = in.readByte();
                }
            }
            for (int n = 0; n < 3; n++) {
                stageUnlocked[n] = in.readBoolean();
                for (int t = 0; t < 4; t++) {
                    highScores[n][t] = in.readInt();
                }
            }
            hasSavedGame = in.readBoolean();
            savedStage = in.readByte();
            savedLevel = in.readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
