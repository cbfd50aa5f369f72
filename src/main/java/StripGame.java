/*
 * Runs one level of a three-column, three-row reel game, and the paid reveal of a series of stage
 * pictures. setupStep must be called with steps 1 to 9 in order: step 1 parses the level tables
 * through loadLevelData, later steps load sprites, and step 9 resets the round and picks the first
 * screen. From then on paintFrame runs once per frame and dispatches on screenId, a state machine
 * switched by setScreen and timed by frameCount; the pause menu, paytable and challenge dialogs
 * are further screens of it. A round flows from applyAction (bets, holds, spin) through spinReels
 * and the stop animation in drawAnimated to scoreRound, which relies on findComboValue and
 * calcPayout, and then to a timed count-up bounded by roundStart and roundEnd. Nearly all state
 * lives in instance fields and MainCanvas statics, so the order of calls within a frame matters.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Holds a whole level's state. Several fields are static (random, sprites, the animation holders,
 * the round timing, swappedCard, lastCard, stoppedColumns), so they are shared by all instances
 * and keep their values until reassigned.
 */
final class StripGame {

    /**
     * Highest coin count seen when screen 100 redraws in phase 0. Screens 116 and 127 copy it into
     * MainCanvas.highScores for the selected stage and level when it is larger.
     */
    int bestScore = 0;
    /**
     * True until the first confirm key in phase 1 on screen 100. While it is true that screen
     * shows the opening prompt bubble instead of the stage cost, and the first confirm only clears
     * it.
     */
    boolean firstRound = true;
    static int swappedCard;                 // card rotated out of the bottom of the last column
    static int lastCard;                    // card just above the last column after a spin
    /**
     * Set in setup step 9 from the girl index: -1 gives 4, 0 and 2 give 11, 1 and 3 give 12, 4
     * gives 6. It is played as music on screen 100 and also passed to playSound when a spin
     * begins.
     */
    int musicTrack;
    /**
     * Chips still to be added by the max-bet action. While it is positive, screen 100 adds one
     * chip per frame through applyAction(0) instead of polling keys. Example: maxChips 5 and
     * chipCount 2 give three frames of automatic chips.
     */
    int waitTurns = 0;
    /**
     * One flag per payline, in the order middle row, top row, bottom row, falling diagonal, rising
     * diagonal. Betting sets the first activeLines flags, scoreRound then keeps only the lines
     * that paid, and drawAnimated draws overlay frame overlayBase + index for each set flag.
     */
    boolean[] paidLines = {false, false, false, false, false};
    int previousCursor = 0;
    boolean finished = false;
    boolean menuOpen = false;
    int textWidth = 0;
    /**
     * Number of stages already marked 1 in MainCanvas.levelProgress for this level, counted in
     * setup step 9 when no girl is loaded. In challenge mode a stage can be turned only while
     * flippedCount is below it.
     */
    int unlockedCount = 0;
    /**
     * Strength of the win effect: 0 to 3 from the current girl's levelThresholds, or 7 when three
     * or more wild cards were counted. It sets how far frame 2 of sprites[10] rises and which
     * banner text drawPanel shows.
     */
    int winLevel = 0;
    /**
     * When the last stage is bought, set to the lowest index in MainCanvas.stageUnlocked that was
     * still false, or to 0. A value above 0 gets unlocked and is named on page 4 of screen 116.
     */
    int freeSlot = 0;
    boolean unlockedNext = false;
    boolean bonusFlag = false;
    int selectedOption = 0;
    /**
     * Payout that the count-up on screens 107 and 114 runs toward. It is copied from totalPayout
     * when the reels stop, so drawPanel can interpolate from 0 up to it.
     */
    static int countedTotal = 0;
    /**
     * Set when coins run out after a lost spin or a settled challenge. Screen 100 then stops
     * polling keys and moves to screen 126.
     */
    boolean gameOver = false;
    /**
     * Marks that a spin was dealt. On resume, step 9 uses it to go straight to screen 106 instead
     * of 100. It is cleared when the round ends, whether by a win paid out, a loss, or a key
     * pressed during the count.
     */
    boolean dealDone = false;
    /**
     * Set by calcPayout when a line hits code 100 and cleared by any paying spin. Screen 115 then
     * respins without a new bet instead of ending the round.
     */
    boolean freeSpin = false;
    /**
     * Stages bought or turned since the level started. It is compared with lastIndex to spot the
     * last remaining stage and, in challenge mode, with unlockedCount.
     */
    int flippedCount = 0;
    /**
     * Index into the per-girl tables girlOffsets, girlPos, reelOffsetX/Y and levelThresholds. It
     * stays -1 until setup step 7 loads the girl sprites.
     */
    int girlIndex = -1;
    /**
     * Stage set passed to setupStep. It indexes dialogPos, MainCanvas.levelProgress and the unlock
     * text of screen 116.
     */
    int stageIndex = -1;
    /**
     * Step added to panelFrame on each HUD draw: 1 opens the top panel, -1 closes it, 0 holds it
     * in place. See drawHud.
     */
    int animState = 0;
    /**
     * Nonzero while a challenge is active in phase 1; it is set when the notice about the
     * challenge is drawn. The confirm key then switches back to the play view instead of offering
     * a purchase.
     */
    int holdFlag = 0;
    /**
     * Extra height in pixels of the coins box drawn by drawCoinsHud. It is 12 while a challenge
     * runs, so the bonus line fits. The values 6 and 12 also make screen 100 and drawAnimated(2)
     * force one full redraw before the value drops back.
     */
    int shakeTimer = 0;
    boolean exitRequested;
    int savedChoice;
    boolean menuRequested = false;
    byte[] fillerText = {50};
    /**
     * Base frame of the button panel in sprites[10]. Frame clothFrame + 1 + n is the pressed or
     * greyed look of button n, and frames clothFrame + 1 to + 3 also animate the panel during a
     * win.
     */
    public static short clothFrame;
    /**
     * First frame in the girl sprite of the payline overlays, one frame per line. Frame
     * overlayBase - 1 is the marker drawn over a held column.
     */
    public static short overlayBase;
    int[] textArgs = {0, 0, 0};
    /**
     * Random value from 0 to 98, reused by many screens. roll % 5 picks one of five text variants,
     * and thresholds such as below 90, 60 or 50 gate counters, messages and the last-column drop.
     */
    int roll = 0;
    /**
     * Smallest index in payouts that is still above 0, or -1 when there is none. After the
     * count-up ends, screen 107 zeroes one slot per frame and settles the round once this reaches
     * -1.
     */
    int lastSlot = -1;
    /**
     * Payout per line. Slots 0 to 4 follow the paidLines order and slot 5 holds the prize for
     * three or more wild cards. All slots are cleared at the start of each scoreRound.
     */
    int[] payouts = {0, 0, 0, 0, 0, 0};
    byte[] plusText = {43};
    /**
     * Horizontal offset of the button panel sprite from the girl sprite, indexed by
     * MainCanvas.selectedStage.
     */
    int[] clothOffsetX = {2, 5, 5};
    /**
     * Vertical offsets for the eleven frames of the last-column drop on screen 128; the array
     * length also decides when that screen ends. Frame 1 draws 25 px above the rest position and
     * frame 10 overshoots by 2.
     */
    int[] bounceOffsets = {-25, -25, -20, -16, -12, -9, -6, -3, -1, 2, 0};
    /**
     * Per stageIndex, the x of the speech bubble's right edge and the y its tail points at.
     * drawText sizes its bubbles to end at this x.
     */
    int[][] dialogPos = {{90, 67}, {88, 58}, {100, 66}, {88, 68}};
    /**
     * Per girl, the payouts at which winLevel steps from 0 to 1, from 1 to 2 and from 2 to 3.
     * Example for girl 0: a payout of 49 gives 0, 50 gives 1, 474 gives 2 and 475 gives 3.
     */
    int[][] levelThresholds = {{50, 200, 475}, {299, 450, 1000}, {200, 500, 1200}};
    /**
     * Per girl: the x and y of the sprites[0] layer relative to the girl sprite, drawn only when x
     * is above 0, and the position of that layer on the paytable screen.
     */
    int[][] girlOffsets = {{0, 0, 88, 16}, {0, 0, 88, 18}, {60, -30, 88, 16}};
    /**
     * Per girl, the anchor of the chip-count number and its two arrows on the paytable screen.
     */
    int[][] girlPos = {{88, 49}, {87, 47}, {99, 51}};
    /**
     * Payout multiplier indexed by MainCanvas.selectedStage and selectedLevel. It is used in
     * calcPayout, in the jackpot value and in the paytable, and every entry here is 3.
     */
    int[][] multipliers = {{3, 3, 3, 3, 3}, {3, 3, 3, 3, 3}, {3, 3, 3, 3, 3}, {3, 3, 3, 3, 3}, {3, 3, 3, 3, 3}};
    /**
     * 2 on even frames of screen 107 while the wild-card prize is showing, else 0. It is added to
     * the y of wild cards so they bob.
     */
    int bobOffset = 0;
    /**
     * Offset of the reel window sprite from the girl sprite, indexed by girlIndex; reelOffsetY on
     * the next line is its vertical pair.
     */
    int[] reelOffsetX = {20, 24, 24};
    int[] reelOffsetY = {26, 10, -9};
    /**
     * Counts consecutive combo hits that returned code 0 in calcPayout and resets on any other
     * code. Once above 1 it triggers hint message 10.
     */
    int idleCount = 0;
    /**
     * Stages bought since the last switchView. When screen 102 ends, the first purchase leaves
     * message 13 and later purchases leave message 14.
     */
    int stepCount = 0;
    /**
     * Challenges declined without an acceptance between them; above 1 it triggers hint 6 in
     * checkHints. winStreak, two lines down, counts accepted challenges the same way and triggers
     * hint 7.
     */
    int failCount = 0;
    int winStreak = 0;
    /**
     * Consecutive spins bet at exactly one chip, counted only when roll is below 90. Above 4 it
     * triggers hint 5.
     */
    int lowStreak = 0;
    /**
     * Consecutive spins bet at maxChips, counted only when roll is below 90. Above 5 it triggers
     * hint 3.
     */
    int highStreak = 0;
    /**
     * Consecutive losing spins, counted only when roll is below 90. Above 4 it triggers hint 4.
     */
    int noWinStreak = 0;
    /**
     * Spins since the last jackpot, starting at 0 here and set back to 1 by a jackpot. Jackpot
     * growth on screen 106 divides by it, and once it reaches 250 the forced-win path in spinReels
     * picks the jackpot line at full chips.
     */
    int spinCount = 0;
    /**
     * Chips wagered since the last jackpot. Larger values make the jackpot grow faster on screen
     * 106.
     */
    int totalWagered = 0;
    /**
     * Jackpot prize. It is loaded from the level data, recomputed in setup step 9 from the jackpot
     * line's base, grown on each spin, and paid by calcPayout at full bet.
     */
    int jackpotValue = 0;
    /**
     * Value currently shown by the count-up and the win display. drawPanel sets it from the
     * elapsed time.
     */
    int countedWin = 0;
    /**
     * Count-up window in milliseconds. drawPanel moves countedWin linearly from 0 at roundStart to
     * countedTotal at roundEnd minus 500, and screen 107 pays out once the frame time reaches
     * roundEnd.
     */
    static long roundStart;
    static long roundEnd;
    int savedX;
    /**
     * Selects the speech-bubble text drawn by drawMessage; 0 means no bubble. Values 13 and 14
     * belong to the reveal view, the others to the play view.
     */
    int messageId = 0;
    /**
     * Requests a full background redraw on the next frame of screens that otherwise redraw only
     * parts of the view.
     */
    boolean needsRedraw = false;
    /**
     * HUD frames spent with the panel closed. At 100, drawHud swaps a running challenge's display
     * between progress and description.
     */
    int idleTimer = 0;
    /**
     * How far open the top panel is, from 0 (closed, content shown) to 6 (fully open). While it
     * moves, drawHud draws frame panelFrame * 2 of sprites[2].
     */
    int panelFrame = 0;
    /**
     * What the closed panel shows: 0 stage cost hints, 1 challenge progress, 2 challenge
     * description. nextState is the value it takes once the panel has fully opened.
     */
    int lineState = 0;
    int nextState = 0;
    /**
     * One row per paytable code from the level data: base value, minimum chips for the line to
     * pay, and a cumulative chance out of 100 used when spinReels forces a win.
     */
    int[][] cardTable;
    int rowCount;
    /**
     * Challenge offers and acceptances since the last jackpot, both starting at 1. Their ratio
     * scales jackpot growth on screen 106.
     */
    int challengesOffered = 1;
    int challengesAccepted = 1;
    /**
     * Spins scored with no challenge running. A challenge can be rolled only once this reaches 15,
     * and it resets to 0 when one is rolled.
     */
    int sinceRollCount = 0;
    /**
     * Challenge kind: 0 for none, 1 to 8 for one of the rules handled by setupRound, scoreRound
     * and checkSpecialOutcome.
     */
    int roundKind = 0;
    /**
     * Challenge result: 0 none, 1 running, 2 won, 3 lost. A value above 1 sends screen 100 on to
     * the result screen 112.
     */
    int resultState = 0;
    /**
     * Losing spins in a row, reset when a win is paid. Drives assistChance on screen 115.
     */
    int lossStreak = 0;
    /**
     * Percent chance that spinReels overrides the random stops with a winning combination. It is
     * compared with roll, so 50 means rolls 0 to 49.
     */
    int assistChance = 0;
    /**
     * Spins allowed in a challenge. remaining counts down from it, or up from 0 for kinds 6 and 7.
     */
    int cardTarget;
    int remaining;
    int targetCard;
    /**
     * targetTotal and remainingTarget hold the cards to collect in kinds 1 and 2, or the target
     * cards to see on the middle row in kind 5.
     */
    int targetTotal;
    int remainingTarget;
    /**
     * Entry fee of challenge kinds 5 to 8, taken from coins when the challenge is accepted. Kind 8
     * is won when bonusPool passes half of it.
     */
    int limit;
    /**
     * Coins at stake in a challenge: the accumulated spin payouts for kinds below 5 and for kind
     * 8, or betValue times remaining for kinds 6 and 7.
     */
    int bonusPool;
    /**
     * maxCount is the number of paying lines needed (kind 3) or to avoid (kind 4); countHit is the
     * number of paying lines seen since setupRound last reset it.
     */
    int maxCount;
    int countHit;
    /**
     * Fixed prize of challenge kinds 3 to 7, a multiple of 50 capped at 9999.
     */
    int betValue;
    int targetCard2;
    int targetCard3;
    /**
     * Set by scoreRound when any counted line shows targetCard. Kinds 6 and 7 end on this flag.
     */
    boolean cardMatched;
    /**
     * Makes the next spinReels leave a fixed top row and middle row. Set only by key 17.
     */
    boolean resetGrid = false;
    /**
     * True once every stage is bought; it stops the purchase prompts and ends the level.
     */
    boolean allRevealed = false;
    /**
     * Set by calcPayout when the jackpot pays. It routes the result to the shaking screen 114 and
     * changes the win banner.
     */
    boolean jackpot = false;
    /**
     * 1 only in the frame an add-chip action ran; paintFrame resets it every frame.
     * drawButtonCursor then draws the pressed button and lowers the cursor 4 px.
     */
    short pressed = 0;
    /**
     * Lines in play, from 1 to maxLines. applyAction(0) adds one line for each chip after the
     * first.
     */
    short activeLines = 1;
    /**
     * Selected button. Values below 20 are panel buttons (0 add chip, 1 max bet, 2 spin, 3 to 5
     * hold a column), moved through transitionTable; 20 and 30 are two targets outside the panel.
     */
    short poseIndex = 1;
    boolean showDebug = false;
    /**
     * Held columns for the next spin, 0 to 2. It becomes -1 after a spin with holds, or after a
     * paid win in hold mode, so the next spin cannot hold; drawAnimated turns -1 back to 0 at the
     * following stop.
     */
    int holdCount = 0;
    /**
     * coins is the current balance with bets already deducted. coinsSnapshot is the balance saved
     * before the current bet and reused on resume.
     */
    int coins;
    int coinsSnapshot;
    /**
     * 0 for the play view, 1 for the reveal view. slideGirl flips it when a slide ends.
     */
    int phase;
    int savedScreen;
    int lastIndex;
    /**
     * Stages not bought yet. lastIndex - movesLeft is the index of the current stage picture and
     * of its cost in clothCost.
     */
    int movesLeft;
    /**
     * 1 while the view slides between phases; slideGirl sets it back to 0.
     */
    int transition;
    /**
     * Wild cards counted on the active horizontal lines. Three or more add the slot 5 prize and
     * set winLevel 7.
     */
    int matchCount = 0;
    String statusText = "";
    /**
     * Page counter of the level-complete screen 116 and of the challenge dialogs on screen 111.
     */
    int subPhase = 1;
    /**
     * Coins at stake on the spin: chipCount, or chipCount times 2 * holdCount when columns are
     * held. Example: 3 chips with 2 holds give 12.
     */
    int betAmount = 0;
    /**
     * Payout of the last scored spin. totalPayout is what the count-up pays, and on resume it is
     * restored from roundPayout.
     */
    int roundPayout;
    int totalPayout;
    int chipCount;
    /**
     * Card index that counts as wild, both for the three-wild prize and for the bobbing during the
     * win display.
     */
    int wildCard;
    /**
     * Top-left of the first card and the step between rows and between columns, all relative to
     * the girl sprite.
     */
    int cardX;
    int cardY;
    int cardStepY;
    int cardStepX;
    /**
     * A value of 1 enables column holds, with their buttons, markers and stop skipping.
     */
    short specialMode;
    /**
     * Highest chip count per spin, and on the next line the highest line count, both from the
     * level data.
     */
    short maxChips;
    short maxLines;
    int girlDrawX;
    int girlDrawY;
    int spriteX;
    int spriteY;
    /**
     * Per panel button, the button reached with each direction: entry 0 for keys 0 and 12, entry 1
     * for keys 3 and 16, entry 2 for keys 1 and 18, entry 3 for keys 2 and 14. A negative entry
     * means no move.
     */
    short[][] transitionTable;
    /**
     * Positions of the five number displays relative to the girl sprite; they are moved up 50 px
     * when assigned to coinIcons.
     */
    short[][] slotPositions;
    /**
     * Reel strips as rows of three: reelStrips[r][c] is the card at row r of column c's strip, so
     * the three strips share one length.
     */
    short[][] reelStrips;
    /**
     * Combination rows of four entries: the cards for the three columns (a negative entry matches
     * any card) and the paytable code that row pays.
     */
    short[][] comboTable;
    /**
     * Visible cards as grid[row][column], rows from top to bottom.
     */
    int[][] grid;
    /**
     * Enable flag per action: 0 add chip, 1 max bet, 2 spin, 3 to 5 hold a column. Recomputed by
     * updateButtons.
     */
    boolean[] enabledActions = {true, true, true, true, true, true, true, true, true};
    static Random random = null;
    /**
     * False for a held column. Held columns keep their cards through spinReels and count as
     * already stopped.
     */
    boolean[] columnSpins = {true, true, true};
    int[] poseOffsetX = {0, 0, 0, 0, 0};
    int[] poseOffsetY = {0, 0, 0, 0, 0};
    /**
     * matched marks the stages bought. revealed, on the next line, marks stages whose
     * prerequisites are met and is recomputed after each purchase.
     */
    boolean[] matched;
    boolean[] revealed;
    /**
     * Thirteen sprite slots whose roles are fixed by setupStep; for example slot 1 holds the stage
     * pictures, 4 the backdrop, 6 the cards, 10 the button panel and 11 the reel window.
     */
    static Sprite[] sprites;
    static Menu girlSprite;
    static Menu blinkAnim;
    static Menu hintAnim;
    static Menu flashAnim;
    /**
     * The five number displays drawn by drawCoins.
     */
    static Menu[] coinIcons;
    /**
     * Paytable code of the jackpot line.
     */
    int specialIndex;
    int girlXPos;
    int girlYPos;
    /**
     * Number of stages in the selected set, read from the stage header. Every per-stage array is
     * sized from it.
     */
    int maxCloth;
    /**
     * Per stage, two prerequisite stage indices: -1 for none, and -2 in the first entry for a
     * stage that purchases never open.
     */
    short[][] clothLinks;
    /**
     * Purchase cost of each stage, a 16-bit value from the stage data.
     */
    int[] clothCost;
    /**
     * Stage order from the data. clothIndex is its inverse and is built in setup step 1.
     */
    int[] clothOrder;
    int[] clothIndex;
    int[] clothFlag;
    int[] clothX;
    int[] clothY;
    int[] clothRightOf;
    /**
     * Screen the pause menu returns to through screen 95. savedScreen is the screen the paytable
     * returns to, and savedFrame is the frame count restored with either.
     */
    int savedScreenId;
    int savedFrame;
    /**
     * Frames since the last setScreen. setScreen sets 0 and paintFrame adds 1 before dispatch, so
     * the first frame of a screen sees 1.
     */
    int frameCount;
    /**
     * Current screen, dispatched on by paintFrame.
     */
    int screenId;
    public static int stoppedColumns = 0;       // bit per reel column that has stopped

    StripGame() {
        // The shared Random is seeded with the current time here. randomRange uses it, so a
        // StripGame must exist before any randomRange call.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Loads a level in nine calls, one per step, so the work can be spread over frames. Each step
     * relies on the earlier ones: step 8 reads maxLines from step 1, and step 9 uses sprites[5]
     * and sprites[10] and the animation holders from steps 4, 5 and 7. A negative girl loads only
     * the stage and panel parts, and step 9 then skips everything tied to the reels.
     */
    public final void setupStep(int girl, int stage, int step) {
        System.out.println("STEP " + step);
        switch (step) {
            case 1:
                sprites = new Sprite[13];
                try {
                    // A negative girl still needs the stage data, so the tables of girl 0 are read
                    // in that case.
                    if (girl >= 0) {
                        loadLevelData(girl, stage);
                    } else {
                        loadLevelData(0, stage);
                    }
                } catch (Exception ignored) {}
                matched = new boolean[maxCloth];
                revealed = new boolean[maxCloth];
                stageIndex = stage;
                clothIndex = new int[maxCloth];
                for (int i = 0; i < maxCloth; i++) {
                    // Builds the inverse of clothOrder. Example: clothOrder {2, 0, 1} gives
                    // clothIndex {1, 2, 0}.
                    clothIndex[clothOrder[i]] = i;
                }
                lastIndex = maxCloth - 1;
                // On a fresh level movesLeft equals lastIndex, so lastIndex - movesLeft is 0, the
                // first stage. When a level is selected for resume, movesLeft is not set here and
                // MainCanvas.persistState(false) is called instead.
                if (!MainCanvas.levelSelected) {
                    movesLeft = lastIndex;
                } else {
                    MainCanvas.persistState(false);
                }
                grid = new int[3][3];
                break;
            case 2:
                // sprites[8] and sprites[0] come from the girl's resource file; the second
                // argument of loadResource selects the entry within that file.
                sprites[8] = new Sprite();
                if (girl >= 0) {
                    sprites[8].load(MainCanvas.loadResource("/1" + girl + ".dd", 1), 0);
                    sprites[8].loadImages(0, 0, -1, -1);
                    sprites[8].finishLoading();
                    sprites[0] = new Sprite();
                    sprites[0].load(MainCanvas.loadResource("/1" + girl + ".dd", 3), 0);
                }
                break;
            case 3:
                sprites[1] = new Sprite();
                if (stage == 0) {
                    sprites[1].load(MainCanvas.loadResource("/0" + stage + ".dd", 0), 0);
                } else {
                    sprites[1].load(MainCanvas.loadResource("/0" + stage + ".dd", 1), 0);
                }
                // Only the three image sets of the current stage are loaded, from (lastIndex -
                // movesLeft) * 3 up to that value plus 2; for stage 2 that is sets 6 to 8. Screen
                // 102 releases them and loads the next three after each purchase.
                sprites[1].loadImages(0, (lastIndex - movesLeft) * 3, (lastIndex - movesLeft) * 3 + 2, -1);
                break;
            case 4:
                sprites[2] = new Sprite();
                sprites[2].load(MainCanvas.loadResource("/06.dd", 0), 0);
                sprites[2].loadImages(0, 0, -1, -1);
                sprites[2].loadImages(1, 0, -1, -1);
                sprites[2].finishLoading();
                // Both holders share sprites[2]. They are started at the end of step 9 and
                // restarted at random while the game is idle.
                blinkAnim = new Menu(sprites[2], 54, 3, null);
                hintAnim = new Menu(sprites[2], 0, 1, null);
                break;
            case 5:
                sprites[3] = new Sprite();
                sprites[3].load(MainCanvas.loadResource("/06.dd", 2), 0);
                sprites[3].loadImages(0, 0, -1, -1);
                sprites[3].finishLoading();
                flashAnim = new Menu();
                flashAnim.sprite = sprites[3];
                break;
            case 6:
                sprites[4] = new Sprite();
                if (stage == 0) {
                    sprites[4].load(MainCanvas.loadResource("/01.dd", 0), 0);
                } else {
                    sprites[4].load(MainCanvas.loadResource("/0" + stage + ".dd", 0), 0);
                }
                sprites[4].loadImages(0, 0, -1, -1);
                sprites[4].finishLoading();
                break;
            case 7:
                if (girl >= 0) {
                    sprites[5] = new Sprite();
                    sprites[5].load(MainCanvas.loadResource("/1" + girl + ".dd", 0), 0);
                    sprites[5].loadImages(0, 0, -1, -1);
                    sprites[5].finishLoading();
                    sprites[10] = new Sprite();
                    sprites[10].load(MainCanvas.loadResource("/06.dd", 6), 0);
                    sprites[10].loadImages(0, 0, -1, -1);
                    sprites[10].finishLoading();
                    girlIndex = girl;
                    sprites[7] = new Sprite();
                    sprites[7].load(MainCanvas.loadResource("/06.dd", 4), 0);
                    sprites[7].loadImages(0, 0, -1, -1);
                    sprites[7].finishLoading();
                    sprites[12] = new Sprite();
                    sprites[12].load(MainCanvas.loadResource("/06.dd", 1), 0);
                    sprites[12].loadImages(0, 0, -1, -1);
                    sprites[12].finishLoading();
                }
                break;
            case 8:
                if (girl >= 0) {
                    sprites[6] = new Sprite();
                    sprites[6].load(MainCanvas.loadResource("/1" + girl + ".dd", 2), 0);
                    sprites[6].loadImages(0, 0, -1, -1);
                    sprites[6].finishLoading();
                    sprites[11] = new Sprite();
                    // Single-line and multi-line machines use different entries for the reel
                    // window graphic.
                    if (maxLines > 1) {
                        sprites[11].load(MainCanvas.loadResource("/06.dd", 7), 0);
                    } else {
                        sprites[11].load(MainCanvas.loadResource("/06.dd", 8), 0);
                    }
                    sprites[11].loadImages(0, 0, -1, -1);
                    sprites[11].finishLoading();
                }
                break;
            case 9:
                // Step 9 resets the round state and needs every sprite loaded by the earlier
                // steps.
                MainCanvas.soundManager.stopMusic();
                MainCanvas.soundManager.setMode(1);
                if (girl >= 0) {
                    MainCanvas.soundManager.playMusic(6);
                    sprites[7] = new Sprite();
                    sprites[7].load(MainCanvas.loadResource("/06.dd", 4), 0);
                    sprites[7].loadImages(0, 0, -1, -1);
                    sprites[7].finishLoading();
                    sprites[12] = new Sprite();
                    sprites[12].load(MainCanvas.loadResource("/06.dd", 1), 0);
                    sprites[12].loadImages(0, 0, -1, -1);
                    sprites[12].finishLoading();
                    girlSprite = new Menu();
                    girlSprite.sprite = sprites[5];
                    // Places the girl sprite so that frame 0 sits above the panel: 220 minus the
                    // sprite height, plus 50, minus the panel height. Example: heights 180 and 40
                    // give y = 50.
                    girlSprite.y = 220 - sprites[5].frameHeight(0) + 50 - sprites[10].frameHeight(5);
                    // flashAnim follows the girl sprite through the girlDrawX/girlDrawY offset and
                    // is started on each spin by applyAction(20).
                    flashAnim.setPosition(girlSprite.x + girlDrawX, girlSprite.y + girlDrawY);
                } else {
                    MainCanvas.soundManager.playMusic(4);
                }
                switch (girl) {
                    case -1:
                        musicTrack = 4;
                        break;
                    case 0:
                    case 2:
                        musicTrack = 11;
                        break;
                    case 1:
                    case 3:
                        musicTrack = 12;
                        break;
                    case 4:
                        musicTrack = 6;
                        break;
                    default:
                        break;
                }
                // A new level starts with 50 coins, one line and no chips.
                activeLines = 1;
                coins = 50;
                coinsSnapshot = coins;
                sinceRollCount = 0;
                chipCount = 0;
                // Fills the grid before the first paint. Every column spins, because columnSpins
                // starts all true.
                spinReels();
                coinIcons = new Menu[5];
                for (int i = 0; i < 5; i++) {
                    if (coinIcons[i] == null) {
                        coinIcons[i] = new Menu();
                    }
                    // Each display sits at its slotPositions entry moved up 50 px and draws its
                    // digits with sprites[7].
                    coinIcons[i].setPosition(slotPositions[i][0], slotPositions[i][1] - 50);
                    coinIcons[i].sprite = sprites[7];
                }
                blinkAnim.start(0);
                hintAnim.start(1);
                // Stages with no prerequisites start revealed, and no stage is bought yet.
                for (int i = 0; i <= lastIndex; i++) {
                    if (clothLinks[i][0] == -1 && clothLinks[i][1] == -1) {
                        revealed[i] = true;
                    } else {
                        revealed[i] = false;
                    }
                    matched[i] = false;
                }
                phase = 1;
                lineState = 0;
                nextState = 0;
                if (!MainCanvas.challengeMode) {
                    MainCanvas.soundManager.playMusic(musicTrack);
                }
                if (girl >= 0) {
                    // The jackpot prize uses the calcPayout formula at full chips: base times
                    // maxChips, squared, times the multiplier. Example: base 10, maxChips 5 and
                    // multiplier 3 give 50 * 50 * 3 = 7500. This replaces the value read by
                    // loadLevelData.
                    jackpotValue = cardTable[specialIndex][0] * maxChips * (cardTable[specialIndex][0] * maxChips)
                            * multipliers[MainCanvas.selectedStage][MainCanvas.selectedLevel];
                    // The girl starts 150 px to the left. With panelFrame 6 and animState -1, the
                    // top panel closes over the next HUD draws.
                    girlSprite.x -= 150;
                    panelFrame = 6;
                    animState = -1;
                    allRevealed = true;
                    // allRevealed is true only if every stage before the last is already matched,
                    // which is not so on a fresh level.
                    for (int i = lastIndex - 1; i >= 0; i--) {
                        if (!matched[i]) {
                            allRevealed = false;
                        }
                    }
                    gameOver = false;
                    idleCount = 0;
                    // The first two games show message 15 and then message 8. Later games pick 15
                    // when roll is below 50, 8 for 50 to 89, and keep the current message
                    // otherwise.
                    if (MainCanvas.gameCount == 1) {
                        messageId = 15;
                        MainCanvas.gameCount++;
                    } else if (MainCanvas.gameCount == 2) {
                        messageId = 8;
                        MainCanvas.gameCount++;
                    } else {
                        roll = randomRange(0, 99);
                        if (roll < 50) {
                            messageId = 15;
                        } else if (roll < 90) {
                            messageId = 8;
                        }
                    }
                    // Resume path. With a saved game the round restarts cleanly through the
                    // slide-in screen 124; otherwise the interrupted bet is charged again and play
                    // resumes where it stopped.
                    if (MainCanvas.levelSelected) {
                        MainCanvas.persistState(false);
                        girlSprite.x = 0;
                        // coinsSnapshot holds the balance before the interrupted bet, because
                        // screen 100 saves coins + betAmount. Subtracting betAmount below
                        // therefore restores the balance as it was during that bet.
                        coins = coinsSnapshot;
                        totalPayout = roundPayout;
                        phase = 0;
                        transition = 0;
                        if (MainCanvas.hasSavedGame) {
                            girlSprite.x -= 150;
                            phase = 1;
                            transition = 1;
                            dealDone = false;
                            roundKind = 0;
                            resultState = 0;
                            holdCount = 0;
                            totalPayout = 0;
                            chipCount = 0;
                            activeLines = 1;
                            for (int i = 0; i < 3; i++) {
                                columnSpins[i] = true;
                            }
                            spinReels();
                            setScreen(124);
                        } else {
                            if (holdCount > 0) {
                                // Same bet rule as in applyAction: twice the hold count per chip
                                // while holding. Example: 3 chips and 1 hold give 6.
                                betAmount = chipCount * (holdCount * 2);
                            } else {
                                betAmount = chipCount;
                            }
                            coins -= betAmount;
                            // A running challenge reopens its progress display.
                            if (roundKind > 0 && resultState > 0) {
                                lineState = 1;
                                nextState = 1;
                            }
                            if (dealDone) {
                                setScreen(106);
                                // setScreen zeroes frameCount and this line sets it to 1, so the
                                // first paint of screen 106 sees 2. The deal branch is skipped,
                                // and the grid restored from the save is shown stopping instead of
                                // being respun.
                                frameCount = 1;
                                dealDone = false;
                            } else {
                                setScreen(100);
                            }
                        }
                    }
                    // levelLoaded forces the slide-in screen 124, even after the branches above.
                    if (MainCanvas.levelLoaded) {
                        transition = 1;
                        setScreen(124);
                    }
                } else {
                    flippedCount = 0;
                    allRevealed = false;
                    // Without a girl no reels run; the stages marked 1 in levelProgress are
                    // counted and play starts on screen 100.
                    for (int i = 0; i < lastIndex; i++) {
                        if (MainCanvas.levelProgress[stageIndex][i] == 1) {
                            unlockedCount++;
                        }
                    }
                    setScreen(100);
                }
                exitRequested = false;
                break;
            default:
                break;
        }
        // Frees what the step replaced before the next step loads more.
        System.gc();
    }

    /**
     * Parses /out.bin. A header holds the girl and stage counts, followed by tables of 16-bit
     * little-endian offsets for each girl block and each stage block, measured from the end of
     * those tables. A girl block holds machine settings, display positions, reel strips,
     * combinations, button moves and the paytable; a stage block holds the stage list. Coordinates
     * are stored as signed bytes plus 126, which covers -2 to 253.
     */
    private void loadLevelData(int girl, int stage) throws Exception {
        InputStream in = new ByteArrayInputStream(MainCanvas.readAll(getClass().getResourceAsStream("/out.bin")));
        byte[] header = new byte[2];
        in.read(header);
        byte girlCount = header[0];
        byte stageCount = header[1];
        int[] girlStart = new int[girlCount];
        int[] stageStart = new int[stageCount];
        for (int i = 0; i < girlCount; i++) {
            byte[] pair = new byte[2];
            in.read(pair);
            // Little-endian 16 bits: the low byte is masked to 0..255, and the high byte is
            // shifted and masked so its sign extension is dropped. Example: bytes 0x34 and 0x12
            // give 0x1234, which is 4660.
            girlStart[i] = pair[0] & 0xff | pair[1] << 8 & 0xff00;
        }
        for (int i = 0; i < stageCount; i++) {
            byte[] pair = new byte[2];
            in.read(pair);
            stageStart[i] = pair[0] & 0xff | pair[1] << 8 & 0xff00;
        }
        // The skip counts from just after the offset tables, so the offsets are relative to that
        // point.
        in.skip(girlStart[girl]);
        byte[] info = new byte[17];
        in.read(info);
        // Settings block: hold mode, max chips, max lines, wild card, card layout, two positions
        // stored plus 126, the 16-bit jackpot, and the base frames of the panel and the overlays.
        specialMode = info[0];
        maxChips = info[1];
        maxLines = info[2];
        wildCard = info[3];
        cardX = info[4];
        cardY = info[5];
        cardStepY = info[6];
        cardStepX = info[7];
        girlDrawX = info[8] + 126;
        girlDrawY = info[9] + 126;
        spriteX = info[10] + 126;
        spriteY = info[11] + 126;
        jackpotValue = info[12] & 0xff;
        jackpotValue |= info[13] << 8 & 0xff00;
        clothFrame = info[14];
        overlayBase = info[15];
        System.out.println("##DADES:" + info[0] + ":" + info[1] + ":" + info[2] + ":" + info[3]);
        slotPositions = new short[5][2];
        byte[] coinData = new byte[10];
        in.read(coinData);
        for (int i = 0; i < 5; i++) {
            // Each display position is a byte pair, x then y, each plus 126. Example: bytes -100
            // and 10 give (26, 136).
            slotPositions[i][0] = (short) (coinData[i * 2] + 126);
            slotPositions[i][1] = (short) (coinData[i * 2 + 1] + 126);
        }
        byte[] reelCount = new byte[1];
        in.read(reelCount);
        byte n_reels = reelCount[0];
        System.out.println("!!!!!!!->n_reels:" + n_reels);
        // Three cards per strip row, one per column, stored row by row.
        byte[] reelData = new byte[n_reels * 3];
        reelStrips = new short[n_reels][3];
        in.read(reelData);
        int t = 0;
        for (int i = 0; i < n_reels; i++) {
            for (int j = 0; j < 3; j++) {
                reelStrips[i][j] = reelData[t++];
            }
        }
        byte[] comboCountData = new byte[1];
        in.read(comboCountData);
        rowCount = comboCountData[0];
        // Four bytes per combination row: three cards and a paytable code.
        byte[] comboData = new byte[rowCount * 4];
        comboTable = new short[rowCount][4];
        in.read(comboData);
        t = 0;
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < 4; j++) {
                comboTable[i][j] = comboData[t++];
            }
        }
        byte[] transCount = new byte[1];
        in.read(transCount);
        byte n_trans = transCount[0];
        // Four bytes per button: the buttons reached with the four directions.
        byte[] transData = new byte[n_trans * 4];
        transitionTable = new short[n_trans][4];
        in.read(transData);
        t = 0;
        for (int i = 0; i < n_trans; i++) {
            for (int j = 0; j < 4; j++) {
                transitionTable[i][j] = transData[t++];
            }
        }
        byte[] lineCount = new byte[1];
        in.read(lineCount);
        short nlines = lineCount[0];
        // Six bytes per paytable code: three 16-bit little-endian values for base, minimum chips
        // and cumulative chance.
        byte[] lineData = new byte[nlines * 6];
        in.read(lineData);
        cardTable = new int[nlines][3];
        t = 0;
        for (int i = 0; i < nlines; i++) {
            cardTable[i][0] = lineData[t++] & 0xff;
            cardTable[i][0] |= lineData[t++] << 8 & 0xff00;
            cardTable[i][1] = lineData[t++] & 0xff;
            cardTable[i][1] |= lineData[t++] << 8 & 0xff00;
            cardTable[i][2] = lineData[t++] & 0xff;
            cardTable[i][2] |= lineData[t++] << 8 & 0xff00;
        }
        byte[] specialData = new byte[1];
        in.read(specialData);
        specialIndex = specialData[0];
        int skip;
        // The stream now sits at the end of this girl's block, which is the next girl's offset or,
        // for the last girl, the first stage offset. The skip to the wanted stage is measured from
        // there.
        if (girl == girlCount - 1) {
            skip = stageStart[stage] - stageStart[0];
        } else {
            skip = stageStart[stage] - girlStart[girl + 1];
        }
        in.skip(skip);
        // cloth data of the selected stage
        byte[] clothHeader = new byte[6];
        in.read(clothHeader);
        // The header gives the stage count and a base position; girlYPos is the y at which
        // drawBackground places the stage picture.
        maxCloth = clothHeader[0];
        girlXPos = clothHeader[1];
        girlYPos = clothHeader[2];
        System.out.println("maxCloth:" + maxCloth + "girlX" + girlXPos + "girlY" + girlYPos);
        clothLinks = new short[maxCloth][2];
        clothX = new int[maxCloth];
        clothY = new int[maxCloth];
        clothRightOf = new int[maxCloth];
        clothOrder = new int[maxCloth];
        clothCost = new int[maxCloth];
        clothFlag = new int[maxCloth];
        byte[] clothData = new byte[maxCloth * 9];
        in.read(clothData);
        t = 0;
        // Nine bytes per stage: two prerequisites, x and y plus 126, a neighbour index, the order
        // entry, a 16-bit little-endian cost and a flag. Example: cost bytes -12 and 1 give 244 |
        // 256 = 500.
        for (int i = 0; i < maxCloth; i++) {
            clothLinks[i][0] = clothData[t++];
            clothLinks[i][1] = clothData[t++];
            clothX[i] = clothData[t++] + 126;
            clothY[i] = clothData[t++] + 126;
            clothRightOf[i] = clothData[t++];
            clothOrder[i] = clothData[t++];
            clothCost[i] = clothData[t++] & 0xff;
            clothCost[i] |= clothData[t++] << 8 & 0xff00;
            clothFlag[i] = clothData[t++];
        }
        System.gc();
    }

    // slides the girl out of or into the screen while switching phase
    private void slideGirl() {
        // In phase 0 the girl moves 50 px left per call; after 5 calls from 0 she is clamped at
        // -200 and phase 1 starts with music 3. In phase 1 she moves right and, after 5 calls from
        // -200, is clamped at 0 and phase 0 starts. Callers stop calling once transition drops to
        // 0, and keys queued during the slide are discarded.
        switch (phase) {
            case 0:
                girlSprite.x -= 50;
                if (girlSprite.x < -200) {
                    girlSprite.x = -200;
                    MainCanvas.soundManager.playMusic(3);
                    transition = 0;
                    MainCanvas.clearKeyQueue();
                    phase = 1;
                    return;
                }
                break;
            case 1:
                girlSprite.x += 50;
                if (girlSprite.x > 0) {
                    girlSprite.x = 0;
                    transition = 0;
                    phase = 0;
                    MainCanvas.clearKeyQueue();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Updates and draws one frame. frameCount is advanced first; then the screen switch runs the
     * current screen's input, logic and drawing; afterwards the top HUD is drawn for game screens
     * and a pending exit request is handled. A screen change made during the switch takes effect
     * on the next call.
     */
    final void paintFrame(Graphics g) {
        frameCount++;
        // pressed lasts one frame, so the pressed look of a button shows only in the frame of the
        // action.
        pressed = 0;
        // The resume flag is needed only by setupStep, so it is cleared on the first frame.
        if (MainCanvas.levelSelected) {
            MainCanvas.levelSelected = false;
        }
        // The screen at the start of the frame decides whether the HUD is drawn at the end, even
        // if the switch below changes screens.
        int prevState = screenId;
        // Button enable flags are refreshed in the play view and while the reveal view slides
        // back.
        if (phase == 0 || phase == 1 && transition == 1) {
            updateButtons();
        }
        switch (screenId) {
            // Pause menu. The variant depends on where it came from: from the paytable
            // (savedScreenId 97), and from the reveal view outside challenge mode, it uses variant
            // 5; otherwise challenge mode uses variant 6 and normal play variant 1.
            case 90:
                MainCanvas.soundManager.stopSound();
                // The play view behind the menu is redrawn once per request, not every frame.
                if (savedScreenId != 97 && !MainCanvas.challengeMode && needsRedraw) {
                    g.setClip(0, 0, 176, 220);
                    drawBackground(g);
                    drawAnimated(g, 0, frameCount);
                }
                g.setColor(0);
                if (savedScreenId != 97 && (phase != 1 || MainCanvas.challengeMode)) {
                    if (!MainCanvas.challengeMode) {
                        MainCanvas.menuCursor = MainCanvas.navigateMenu(1, MainCanvas.menuCursor, 0, frameCount);
                        MainCanvas.drawOption(g, 1, MainCanvas.menuCursor, 88, 114, MainCanvas.uiSprite, 127, 0);
                    } else {
                        MainCanvas.menuCursor = MainCanvas.navigateMenu(6, MainCanvas.menuCursor, 0, frameCount);
                        MainCanvas.drawOption(g, 6, MainCanvas.menuCursor, 88, 114, MainCanvas.uiSprite, 127, 0);
                    }
                } else {
                    MainCanvas.menuCursor = MainCanvas.navigateMenu(5, MainCanvas.menuCursor, 0, frameCount);
                    MainCanvas.drawOption(g, 5, MainCanvas.menuCursor, 88, 118, MainCanvas.uiSprite, 127, 0);
                }
                // While MainCanvas.finished is 3, the cursor is held on item 1.
                if (MainCanvas.finished == 3) {
                    MainCanvas.menuCursor = 1;
                }
                // Repaints the bottom-left corner so the soft key icon of the screen underneath is
                // covered.
                if (savedScreenId != 97) {
                    g.setClip(0, 206, 15, 14);
                    drawBackground(g);
                    drawAnimated(g, 0, frameCount);
                }
                g.setClip(0, 0, 176, 220);
                MainCanvas.iconSprite.drawFrame(g, 19, 2, 206, 0, 0, 0);
                break;
            // Closes the pause menu. The challenge yes/no screens get their cursor back from
            // savedChoice, then the saved screen resumes with its saved frame count, which is set
            // after setScreen because setScreen zeroes it.
            case 95:
                menuOpen = false;
                needsRedraw = true;
                switch (savedScreenId) {
                    case 110:
                    case 112:
                        MainCanvas.menuCursor = savedChoice;
                        break;
                    default:
                        break;
                }
                setScreen(savedScreenId);
                frameCount = savedFrame;
                break;
            // Paytable screen. It shows the jackpot and each line's prize for selectedOption
            // chips, and the left and right keys change that chip count; messageId 8 is dropped on
            // entry.
            case 97:
                if (messageId == 8) {
                    messageId = 0;
                }
                // Capped at five digits for display.
                if (jackpotValue > 99999) {
                    jackpotValue = 99999;
                }
                sprites[8].drawFrame(g, 0, 89, 107, 0, 0, 0);
                sprites[0].drawFrame(g, 0, girlOffsets[girlIndex][2], girlOffsets[girlIndex][3], 0, 0, 0);
                switch (MainCanvas.selectedStage) {
                    case 0:
                        sprites[7].drawText(g, MainCanvas.encodeNumber(jackpotValue, 10, -1, 0), spriteX - 4, spriteY + 7, 8);
                        break;
                    case 1:
                        sprites[7].drawText(g, MainCanvas.encodeNumber(jackpotValue, 10, -1, 0), spriteX - 1, spriteY + 7, 8);
                        break;
                    case 2:
                        sprites[7].drawText(g, MainCanvas.encodeNumber(jackpotValue, 10, -1, 0), spriteX - 4, spriteY + 7, 8);
                        break;
                    case 3:
                        sprites[7].drawText(g, MainCanvas.encodeNumber(jackpotValue, 10, -1, 0), spriteX - 5, spriteY - 4, 8);
                        break;
                    case 4:
                        sprites[7].drawText(g, MainCanvas.encodeNumber(jackpotValue, 10, -1, 0), spriteX - 1, spriteY + 7, 8);
                        break;
                    default:
                        break;
                }
                drawPaytable(g, MainCanvas.selectedStage);
                switch (MainCanvas.selectedStage) {
                    case 0:
                        MainCanvas.titleSprite.drawFrame(g, 0, spriteX - 47, spriteY - 19, 0, 0, 0);
                        break;
                    case 1:
                        MainCanvas.titleSprite.drawFrame(g, 0, spriteX - 47, spriteY - 16, 0, 0, 0);
                        break;
                    case 2:
                        MainCanvas.titleSprite.drawFrame(g, 0, spriteX - 47, spriteY - 15, 0, 0, 0);
                        break;
                    case 3:
                        MainCanvas.titleSprite.drawFrame(g, 0, spriteX - 47, spriteY - 23, 0, 0, 0);
                        break;
                    case 4:
                        MainCanvas.titleSprite.drawFrame(g, 0, spriteX - 47, spriteY - 19, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                switch (MainCanvas.selectedStage) {
                    case 0:
                        MainCanvas.uiSprite.drawTile(g, 0, 28, girlPos[girlIndex][0] - 22 - frameCount % 2, girlPos[girlIndex][1] - 5 + 8, 0);
                        MainCanvas.uiSprite.drawTile(g, 0, 30, girlPos[girlIndex][0] + 13 + frameCount % 2, girlPos[girlIndex][1] - 5 + 8, 0);
                        break;
                    case 1:
                        MainCanvas.uiSprite.drawTile(g, 0, 28, girlPos[girlIndex][0] - 10 - frameCount % 2, girlPos[girlIndex][1] + 8, 0);
                        MainCanvas.uiSprite.drawTile(g, 0, 30, girlPos[girlIndex][0] + 23 + frameCount % 2, girlPos[girlIndex][1] + 8, 0);
                        break;
                    case 2:
                        MainCanvas.uiSprite.drawTile(g, 0, 28, girlPos[girlIndex][0] - 33 - frameCount % 2, girlPos[girlIndex][1] - 9 + 8, 0);
                        MainCanvas.uiSprite.drawTile(g, 0, 30, girlPos[girlIndex][0] + 1 + frameCount % 2, girlPos[girlIndex][1] - 9 + 8, 0);
                        break;
                    case 3:
                        MainCanvas.uiSprite.drawTile(g, 0, 28, girlPos[girlIndex][0] - 22 - frameCount % 2, girlPos[girlIndex][1] - 4 + 8, 0);
                        MainCanvas.uiSprite.drawTile(g, 0, 30, girlPos[girlIndex][0] + 9 + frameCount % 2, girlPos[girlIndex][1] - 4 + 8, 0);
                        break;
                    case 4:
                        MainCanvas.uiSprite.drawTile(g, 0, 28, girlPos[girlIndex][0] - 21 - frameCount % 2, girlPos[girlIndex][1] - 4 + 8, 0);
                        MainCanvas.uiSprite.drawTile(g, 0, 30, girlPos[girlIndex][0] + 11 + frameCount % 2, girlPos[girlIndex][1] - 4 + 8, 0);
                        break;
                    default:
                        break;
                }
                // The value is discarded; the call only advances the shared Random on each frame
                // the paytable is shown.
                randomRange(0, 99);
                MainCanvas.lastKey = MainCanvas.pollKey();
                switch (MainCanvas.lastKey) {
                    case 2:
                    case 14:
                        // Left keys step selectedOption down and wrap from 1 to maxChips; right
                        // keys step it up and wrap from maxChips to 1. Example with maxChips 5: 1
                        // goes to 5 and 5 goes to 1. frameCount restarts, so the arrows restart
                        // their two-frame wobble.
                        if (selectedOption > 1) {
                            selectedOption--;
                        } else {
                            selectedOption = maxChips;
                        }
                        frameCount = 0;
                        break;
                    case 3:
                    case 16:
                        if (selectedOption < maxChips) {
                            selectedOption++;
                        } else {
                            selectedOption = 1;
                        }
                        frameCount = 0;
                        break;
                    case 4:
                    case 5:
                    case 8:
                    case 15:
                        // Leaves the paytable for savedScreen with its saved frame count and a
                        // full redraw.
                        needsRedraw = true;
                        frameCount = savedFrame;
                        setScreen(savedScreen);
                        break;
                    case 6:
                        menuOpen = true;
                        savedScreenId = screenId;
                        MainCanvas.menuCursor = 0;
                        setScreen(90);
                        break;
                    default:
                        break;
                }
                // Soft key icons are drawn only when no menu or exit is pending.
                if (!menuOpen && !exitRequested) {
                    MainCanvas.iconSprite.drawFrame(g, 15, 159, 206, 0, 0, 0);
                    MainCanvas.iconSprite.drawFrame(g, 0, 1, 206, 0, 0, 0);
                }
                break;
            // Main play screen, and also the reveal view when phase is 1. It reads keys unless
            // chips are being added automatically or the game is over, draws the view, shows hints
            // and messages, and hands off to the challenge, result and game-over screens.
            case 100:
                if (frameCount == 1) {
                    // A fresh roll each time the screen is entered picks the message variants for
                    // this visit.
                    roll = randomRange(0, 99);
                }
                // Balance before the chips placed so far, saved so that a resume can rebuild the
                // bet.
                coinsSnapshot = coins + betAmount;
                if (waitTurns == 0) {
                    if (!gameOver) {
                        // After game over no key is read, so only the switch to screen 126 below
                        // happens.
                        MainCanvas.lastKey = MainCanvas.pollKey();
                    } else {
                        MainCanvas.lastKey = 0;
                    }
                    switch (MainCanvas.lastKey) {
                        case 0:
                        case 12:
                            // Directional keys follow transitionTable only in the play view and
                            // only between panel buttons, that is for poseIndex below 20.
                            if (phase == 0 && poseIndex < 20 && transitionTable[poseIndex][0] >= 0) {
                                poseIndex = transitionTable[poseIndex][0];
                            }
                            break;
                        case 1:
                        case 18:
                            if (phase == 0 && poseIndex < 20 && transitionTable[poseIndex][2] >= 0) {
                                poseIndex = transitionTable[poseIndex][2];
                            }
                            break;
                        case 2:
                        case 14:
                            // Up-type keys in the play view: from target 30 back to the panel
                            // (button 2 if spin is disabled, else 1); from button 0, or from
                            // button 3 in hold mode, out to target 30; otherwise along
                            // transitionTable entry 3. In the reveal view they dismiss the message
                            // and, when no challenge notice is up, restart the screen timer.
                            if (phase == 0) {
                                if (poseIndex == 30) {
                                    if (!enabledActions[2]) {
                                        poseIndex = 2;
                                    } else {
                                        poseIndex = 1;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                if (poseIndex != 0 && (poseIndex != 3 || specialMode != 1)) {
                                    if (transitionTable[poseIndex][3] >= 0) {
                                        poseIndex = transitionTable[poseIndex][3];
                                    }
                                    break;
                                }
                                poseIndex = 30;
                                needsRedraw = true;
                                break;
                            }
                            messageId = 0;
                            if (holdFlag == 0 && !MainCanvas.challengeMode) {
                                frameCount = 1;
                            }
                            break;
                        case 3:
                        case 16:
                            // Down-type keys in the play view: buttons 2 and 5 lead out of the
                            // panel (to 30 when spin is disabled, else to 1), 20 leads to 30, 30
                            // leads to button 0, and other buttons follow transitionTable entry 1.
                            // In the reveal view they also clear the challenge notice when no
                            // challenge is running.
                            if (phase == 0) {
                                if (poseIndex != 2 && poseIndex != 5) {
                                    if (poseIndex == 20) {
                                        poseIndex = 30;
                                        needsRedraw = true;
                                        break;
                                    }
                                    if (poseIndex == 30) {
                                        poseIndex = 0;
                                        needsRedraw = true;
                                        break;
                                    }
                                    if (transitionTable[poseIndex][1] >= 0) {
                                        poseIndex = transitionTable[poseIndex][1];
                                    }
                                    break;
                                }
                                if (!enabledActions[2]) {
                                    poseIndex = 30;
                                } else {
                                    poseIndex = 1;
                                }
                                needsRedraw = true;
                                break;
                            }
                            messageId = 0;
                            if (holdFlag > 0 && resultState == 0) {
                                holdFlag = 0;
                                frameCount = 1;
                            }
                            break;
                        case 4:
                        case 15:
                            // In the reveal view, confirm tries to buy the current stage; in the
                            // play view it runs the selected button through applyAction.
                            if (phase == 1) {
                                if (holdFlag == 0) {
                                    if (!allRevealed && frameCount > 1) {
                                        if (!MainCanvas.challengeMode && !firstRound) {
                                            messageId = 0;
                                            // Except for the last stage, the player must keep 100
                                            // coins after paying; the last remaining stage can be
                                            // bought for exactly its cost. Example with cost 300:
                                            // 399 coins go to the refusal screen 109 unless it is
                                            // the last stage, and 400 coins open the confirmation
                                            // screen 108.
                                            if (coins < clothCost[lastIndex - movesLeft] + 100
                                                    && (coins < clothCost[lastIndex - movesLeft] || flippedCount != lastIndex - 1)) {
                                                MainCanvas.soundManager.playSound(16);
                                                MainCanvas.clearKeyQueue();
                                                setScreen(109);
                                                break;
                                            }
                                            setScreen(108);
                                            MainCanvas.menuResult = -1;
                                            MainCanvas.menuCursor = 0;
                                            break;
                                        }
                                        // In the first round, the first confirm only removes the
                                        // opening prompt.
                                        if (firstRound) {
                                            firstRound = false;
                                            frameCount = 1;
                                            break;
                                        }
                                        // After 30 frames the messages have timed out; confirm
                                        // restarts the timer so they show again.
                                        if (frameCount > 30) {
                                            frameCount = 1;
                                            break;
                                        }
                                        if (unlockedCount <= flippedCount && MainCanvas.challengeMode && !finished) {
                                            finished = true;
                                        }
                                        // This reduces to: continue only in challenge mode, when
                                        // levelProgress marks the current stage 1 and fewer stages
                                        // have been turned than were counted unlocked. Otherwise
                                        // nothing happens.
                                        if (MainCanvas.levelProgress[stageIndex][lastIndex - movesLeft] != 1
                                                && (MainCanvas.levelProgress[stageIndex][lastIndex - movesLeft] != 1
                                                        || flippedCount != lastIndex - 1)
                                                || !MainCanvas.challengeMode || unlockedCount <= flippedCount) {
                                            break;
                                        }
                                        flippedCount++;
                                        setScreen(102);
                                    }
                                    break;
                                }
                                // A challenge notice is up, so confirm returns to the play view.
                                if (!MainCanvas.challengeMode) {
                                    switchView();
                                }
                                break;
                            }
                            applyAction(poseIndex, true);
                            break;
                        case 5:
                            // Outside challenge mode this key switches views; in challenge mode it
                            // leaves the level through the loading screen.
                            if (!MainCanvas.challengeMode) {
                                switchView();
                                break;
                            }
                            MainCanvas.frameTick = 0;
                            MainCanvas.drawLoadingBar(g, 0, 185);
                            MainCanvas.setScreen(MainCanvas.LOADING);
                            break;
                        case 6:
                            if (!MainCanvas.challengeMode) {
                                savedScreen = screenId;
                                savedFrame = frameCount;
                                savedScreenId = screenId;
                                MainCanvas.menuCursor = 0;
                                menuOpen = true;
                                setScreen(90);
                            }
                            break;
                        case 8:
                            // Opens the paytable at the current chip count, or at 1 when no chip
                            // is placed.
                            if (phase == 0) {
                                savedScreen = screenId;
                                savedFrame = frameCount;
                                MainCanvas.clearKeyQueue();
                                selectedOption = chipCount;
                                if (selectedOption == 0) {
                                    selectedOption = 1;
                                }
                                setScreen(97);
                            }
                            break;
                        case 11:
                            // Quick spin: places one chip if none is placed, then spins with the
                            // flash through action 20.
                            if (!MainCanvas.challengeMode && phase == 0) {
                                if (chipCount == 0 && enabledActions[0]) {
                                    applyAction(0, true);
                                }
                                poseIndex = 0;
                                updateButtons();
                                if (enabledActions[2]) {
                                    applyAction(20, false);
                                }
                            }
                            break;
                        case 13:
                            if (!MainCanvas.challengeMode && phase == 0) {
                                // Max bet and spin: action 1 queues the missing chips in
                                // waitTurns. If none are queued the spin starts at once; otherwise
                                // the else branch below starts it when the queue empties.
                                if (chipCount < maxChips && enabledActions[1]) {
                                    applyAction(1, true);
                                }
                                updateButtons();
                                poseIndex = 1;
                                if (enabledActions[2] && waitTurns == 0) {
                                    applyAction(20, false);
                                }
                            }
                            break;
                        case 17:
                            // Test keys, active only while MainCanvas.cheatActive is set: 17 spins
                            // into a fixed grid, and 19 sets coins to 1.
                            if (phase == 0 && MainCanvas.cheatActive) {
                                resetGrid = true;
                                applyAction(2, false);
                            }
                            break;
                        case 19:
                            if (MainCanvas.cheatActive) {
                                coins = 1;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Adds one automatic chip per frame; if chips can no longer be added, the
                    // queue is dropped.
                    applyAction(0, false);
                    waitTurns--;
                    if (!enabledActions[0]) {
                        waitTurns = 0;
                    }
                    // No key is polled while waitTurns is positive, so lastKey still holds the key
                    // read when the max bet was requested. A max-bet-and-spin therefore spins here
                    // once the chips are in.
                    if (MainCanvas.lastKey == 13 && waitTurns == 0) {
                        applyAction(20, false);
                    }
                }
                if (phase == 0) {
                    // The play view is static, so its background is redrawn only on the first
                    // frame or on request; the reveal view redraws every frame.
                    if (frameCount == 1 || needsRedraw) {
                        if (coins > bestScore) {
                            bestScore = coins;
                        }
                        drawBackground(g);
                        needsRedraw = false;
                    }
                } else {
                    drawBackground(g);
                }
                if (phase == 1 && (movesLeft > 0 || MainCanvas.challengeMode)) {
                    // First-round prompt in the reveal view: shown in challenge mode when stages
                    // are unlocked, or outside it when no challenge is running.
                    if (MainCanvas.challengeMode && firstRound && unlockedCount > 0
                            || !MainCanvas.challengeMode && firstRound && resultState == 0) {
                        if (!allRevealed) {
                            MainCanvas.uiSprite.setPalette(1);
                            drawText(g, MainCanvas.textData[254], 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                            MainCanvas.uiSprite.setPalette(0);
                        }
                    } else {
                        // Messages expire at frame 30.
                        if (frameCount == 30 && messageId > 0) {
                            messageId = 0;
                        }
                        // A running challenge blocks buying: the notice is drawn, and holdFlag
                        // makes confirm switch views.
                        if (resultState != 0) {
                            MainCanvas.drawBox(g, 8, 188, 160, 18, 0);
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[169], 88, 196, 3);
                            holdFlag = 1;
                        }
                        if (holdFlag == 0) {
                            // Challenge mode once all unlocked stages are turned, until finished
                            // is set: a completion text for frames below 30, with sound 4 on frame
                            // 1 when everything is revealed.
                            if (unlockedCount <= flippedCount && MainCanvas.challengeMode) {
                                if (!finished) {
                                    if (allRevealed) {
                                        if (frameCount < 30) {
                                            MainCanvas.uiSprite.setPalette(1);
                                            drawText(g, MainCanvas.textData[162], 1, 30, MainCanvas.uiSprite, null, textArgs, false);
                                            MainCanvas.uiSprite.setPalette(0);
                                        }
                                        if (frameCount == 1) {
                                            MainCanvas.soundManager.playSound(4);
                                        }
                                    } else if (frameCount < 30) {
                                        MainCanvas.uiSprite.setPalette(1);
                                        if (MainCanvas.levelProgress[stageIndex][lastIndex - 1] != 1) {
                                            drawText(g, MainCanvas.textData[163], 1, 30, MainCanvas.uiSprite, null, textArgs, false);
                                        }
                                        System.out.println("m=" + textArgs);
                                        MainCanvas.uiSprite.setPalette(0);
                                    }
                                }
                            } else if (frameCount > 1 && !MainCanvas.challengeMode && !allRevealed) {
                                // Outside challenge mode, the cost of the current stage is shown
                                // from frame 2.
                                MainCanvas.drawBox(g, 28, 202, 120, 17, 1);
                                MainCanvas.formatText(MainCanvas.textData[257],
                                        MainCanvas.encodeNumber(clothCost[lastIndex - movesLeft], 10, -1, 0),
                                        MainCanvas.textBuffer, MainCanvas.textBuffer);
                                MainCanvas.cursorSprite.drawText(g, MainCanvas.textBuffer, 88, 210, 3);
                            } else if (MainCanvas.challengeMode && frameCount > 1 && frameCount < 30) {
                                MainCanvas.drawBox(g, 28, 202, 120, 17, 1);
                                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[220], 88, 210, 3);
                            }
                        }
                    }
                }
                if (!MainCanvas.challengeMode && !gameOver) {
                    if (menuOpen) {
                        g.setClip(0, 206, 176, 16);
                        drawBackground(g);
                        g.setClip(0, 0, 176, 220);
                    } else {
                        MainCanvas.iconSprite.drawFrame(g, 0, 1, 206, 0, 0, 0);
                    }
                }
                // Once the blink has finished, each frame has a 1 in 99 chance to restart it (roll
                // 0) and the same chance to restart the hint animation (roll 1).
                if (blinkAnim.isFinished()) {
                    int blinkRoll = randomRange(0, 99);
                    if (blinkRoll == 0) {
                        blinkAnim.start(0);
                    }
                    if (hintAnim.isFinished() && blinkRoll == 1) {
                        hintAnim.start(1);
                    }
                }
                if (!MainCanvas.challengeMode) {
                    // The key handling above may have moved to screen 125 or 105 during this
                    // frame; the bottom-left icon area is cleared so that icon does not linger.
                    if (screenId == 125 || screenId == 105) {
                        g.setClip(0, 210, 20, 10);
                        drawBackground(g);
                        g.setClip(0, 0, 176, 220);
                    }
                    drawAnimated(g, 0, frameCount);
                    sprites[3].drawFrame(g, 1, girlSprite.x + girlDrawX, girlSprite.y + girlDrawY, 0, 0, 0);
                    if (frameCount > 1) {
                        drawButtonCursor(g);
                    }
                    drawCoins(g);
                }
                if (frameCount == 5 && phase == 0) {
                    MainCanvas.soundManager.playMusic(musicTrack);
                }
                if (!MainCanvas.challengeMode) {
                    drawCoinsHud(g, 0);
                }
                // A shakeTimer of 6 asks for one full redraw and is consumed here.
                if (shakeTimer == 6) {
                    shakeTimer = 0;
                    needsRedraw = true;
                }
                if (!exitRequested && !menuOpen && screenId != 125 && screenId != 105 && !gameOver) {
                    if (!MainCanvas.challengeMode) {
                        MainCanvas.iconSprite.drawFrame(g, 27 + phase, 158, 208, 0, 0, 0);
                    } else {
                        MainCanvas.iconSprite.drawFrame(g, 15, 159, 206, 0, 0, 0);
                    }
                }
                if (phase == 0) {
                    if (!gameOver) {
                        MainCanvas.iconSprite.drawFrame(g, 0, 1, 206, 0, 0, 0);
                    }
                    // A challenge rolled at the last reel stop is offered once no challenge is
                    // running, and the offer counts toward challengesOffered.
                    if (roundKind >= 1 && roundKind <= 8 && resultState == 0) {
                        MainCanvas.menuResult = -1;
                        MainCanvas.menuCursor = 1;
                        challengesOffered++;
                        setScreen(110);
                    } else if (!hintAnim.isFinished()) {
                        sprites[2].setPalette(0);
                        hintAnim.draw(g);
                        hintAnim.advance();
                    }
                    // A decided challenge goes to the result screen, with sound 9 when won (2) and
                    // sound 8 otherwise.
                    if (resultState > 1) {
                        if (resultState == 2) {
                            MainCanvas.soundManager.playSound(9);
                        } else {
                            MainCanvas.soundManager.playSound(8);
                        }
                        setScreen(112);
                    }
                } else if (menuOpen) {
                    g.setClip(0, 208, 20, 12);
                    drawBackground(g);
                    g.setClip(0, 0, 176, 220);
                    g.setClip(156, 206, 20, 14);
                    drawBackground(g);
                    g.setClip(0, 0, 176, 220);
                }
                // Hints are picked on frame 5, and only when no message is showing.
                if (frameCount == 5 && messageId == 0) {
                    checkHints();
                }
                // The reveal view shows only messages 13 and above. The play view shows the others
                // except 13 and 14, and right after a spin starts (screens 105 and 125) it also
                // shows them on frame 0.
                if (phase == 1) {
                    if (frameCount >= 5 && (messageId == 13 || messageId >= 14) && !MainCanvas.challengeMode) {
                        drawMessage(g);
                    }
                } else if ((frameCount >= 5 || frameCount == 0 && (screenId == 105 || screenId == 125))
                        && (messageId < 13 || messageId > 14) && messageId > 0) {
                    drawMessage(g);
                }
                if (menuOpen && !MainCanvas.challengeMode && phase == 0) {
                    drawMessage(g);
                }
                // Messages are cleared at frame 40, with a redraw to remove the bubble.
                if (frameCount == 40) {
                    messageId = 0;
                    needsRedraw = true;
                }
                if (gameOver) {
                    MainCanvas.soundManager.playSound(5);
                    setScreen(126);
                }
                break;
            // Slides between the views. The cursor lands on add chip when no chip is placed and on
            // spin otherwise. When the slide ends in the play view the idle animations restart,
            // and then screen 100 resumes.
            case 101:
                needsRedraw = false;
                drawBackground(g);
                drawAnimated(g, 0, frameCount);
                if (chipCount == 0) {
                    poseIndex = 0;
                } else {
                    poseIndex = 2;
                }
                sprites[3].drawFrame(g, 1, girlSprite.x + girlDrawX, girlSprite.y + girlDrawY, 0, 0, 0);
                drawCoins(g);
                if (!menuOpen) {
                    MainCanvas.iconSprite.drawFrame(g, 28 - phase, 158, 208, 0, 0, 0);
                }
                slideGirl();
                if (transition == 0) {
                    if (phase == 0) {
                        hintAnim.start(1);
                        blinkAnim.start(0);
                    }
                    setScreen(100);
                }
                drawCoinsHud(g, 0);
                break;
            case 102:
                // Buys the current stage, on the first frame only, provided coins cover the cost
                // or challenge mode is on; in challenge mode nothing is charged.
                if (movesLeft > 0 && phase == 1 && frameCount == 1
                        && (coins >= clothCost[lastIndex - movesLeft] && !MainCanvas.challengeMode || MainCanvas.challengeMode)) {
                    MainCanvas.levelProgress[MainCanvas.selectedLevel][lastIndex - movesLeft] = 1;
                    if (!MainCanvas.challengeMode) {
                        coins -= clothCost[lastIndex - movesLeft];
                        coinsSnapshot = coins;
                    }
                    matched[lastIndex - movesLeft] = true;
                    // Recomputes which stages are open. A stage opens when it is not bought, its
                    // first prerequisite is bought or -1, and its second prerequisite is bought or
                    // -1; -2 as the first prerequisite keeps it closed. Example: links {1, 2} open
                    // the stage once stages 1 and 2 are both matched.
                    for (int cloth = lastIndex; cloth >= 0; cloth--) {
                        int open = 0;
                        if (!matched[cloth]) {
                            if (clothLinks[cloth][0] >= 0) {
                                if (matched[clothLinks[cloth][0]]) {
                                    open = 1;
                                }
                            } else {
                                open = 1;
                            }
                            if (clothLinks[cloth][1] >= 0 && !matched[clothLinks[cloth][1]]) {
                                open = 0;
                            }
                        }
                        if (clothLinks[cloth][0] == -2) {
                            open = 0;
                        }
                        if (open != 0) {
                            revealed[cloth] = true;
                            MainCanvas.levelStars[MainCanvas.selectedLevel][lastIndex - movesLeft] = 1;
                        }
                    }
                    // The images of the bought stage are dropped and the three sets of the next
                    // stage are loaded.
                    sprites[1].releaseImages(0, 0, -1, -1);
                    movesLeft--;
                    sprites[1].loadImages(0, (lastIndex - movesLeft) * 3, (lastIndex - movesLeft) * 3 + 2, -1);
                    System.gc();
                    stepCount++;
                    if (movesLeft == 0) {
                        allRevealed = true;
                    }
                    if (allRevealed) {
                        // Level finished outside challenge mode. The next level is unlocked if it
                        // exists and is still locked. Then the loop from 2 down to 0 leaves
                        // freeSlot at the lowest locked index in stageUnlocked, and a value above
                        // 0 is unlocked as a bonus. Example: {true, false, false} gives freeSlot
                        // 1.
                        if (!MainCanvas.challengeMode) {
                            MainCanvas.menuResult = -1;
                            MainCanvas.soundManager.playMusic(4);
                            if (stageIndex < 3 && !MainCanvas.levelUnlocked[stageIndex + 1]) {
                                MainCanvas.levelUnlocked[stageIndex + 1] = true;
                                unlockedNext = true;
                            }
                            freeSlot = 0;
                            for (int slot = 2; slot >= 0; slot--) {
                                if (!MainCanvas.stageUnlocked[slot]) {
                                    freeSlot = slot;
                                }
                            }
                            if (freeSlot > 0) {
                                MainCanvas.stageUnlocked[freeSlot] = true;
                                bonusFlag = true;
                            } else {
                                bonusFlag = false;
                            }
                            subPhase = 1;
                            messageId = 0;
                            setScreen(116);
                        }
                    } else {
                        MainCanvas.soundManager.playSound(3);
                    }
                }
                drawBackground(g);
                if (!MainCanvas.challengeMode && !menuOpen) {
                    MainCanvas.iconSprite.drawFrame(g, 0, 1, 206, 0, 0, 0);
                }
                if (!menuOpen) {
                    if (!MainCanvas.challengeMode) {
                        MainCanvas.iconSprite.drawFrame(g, 27 + phase, 158, 208, 0, 0, 0);
                    } else {
                        MainCanvas.iconSprite.drawFrame(g, 15, 159, 206, 0, 0, 0);
                    }
                }
                if (!MainCanvas.challengeMode) {
                    drawCoinsHud(g, 0);
                }
                // After 12 frames the reveal view resumes. When roll is below 90, the first
                // purchase since switching views leaves message 13 and later purchases leave
                // message 14.
                if (frameCount > 12) {
                    if (stepCount == 1 && roll < 90) {
                        messageId = 13;
                    } else if (stepCount > 1 && roll < 90) {
                        messageId = 14;
                    }
                    setScreen(100);
                }
                break;
            // The reels spin for 15 frames. freeSpin is cleared at the start of each spin, so only
            // scoring can set it again.
            case 105:
                freeSpin = false;
                drawAnimated(g, 2, frameCount);
                if (frameCount > 15) {
                    setScreen(106);
                }
                break;
            case 106:
                // First frame of the stop: held columns are marked stopped at once, the grid is
                // dealt, the jackpot grows, the bet is recomputed and the betting streaks are
                // updated.
                if (frameCount == 1) {
                    stoppedColumns = 0;
                    for (int column = 0; column < 3; column++) {
                        if (!columnSpins[column]) {
                            stoppedColumns |= 1 << column;
                        }
                    }
                    dealDone = true;
                    spinReels();
                    // Growth is jackpot * 5 * wagered * accepted / (100 * spins * maxChips *
                    // maxLines * offered), evaluated left to right in int arithmetic. Example:
                    // jackpot 1000, wagered 20, accepted 1, spins 10, maxChips 5, maxLines 5 and
                    // offered 1 give 100000 / 25000 = 4, so the jackpot becomes 1004.
                    jackpotValue += jackpotValue * 5 * totalWagered * challengesAccepted / (100 * spinCount * maxChips * maxLines * challengesOffered);
                    if (holdCount > 0) {
                        betAmount = chipCount * (holdCount * 2);
                    } else {
                        betAmount = chipCount;
                    }
                    if (betAmount == 1) {
                        if (roll < 90) {
                            lowStreak++;
                        }
                    } else {
                        lowStreak = 0;
                    }
                    if (betAmount == maxChips) {
                        if (roll < 90) {
                            highStreak++;
                        }
                    } else {
                        highStreak = 0;
                    }
                    // New roll for the result messages and the last-column drop.
                    roll = randomRange(0, 99);
                } else if (frameCount == 2 && !dealDone) {
                    drawBackground(g);
                    dealDone = true;
                }
                drawAnimated(g, 3, frameCount);
                // All of bits 0 to 2 set means every column has landed.
                if (stoppedColumns == 7) {
                    MainCanvas.soundManager.stopSound();
                }
                swappedCard = -1;
                if (frameCount == 25) {
                    // Last-column drop, only for girl 0: when the top-right card is 0, the middle
                    // line pays nothing and roll is below 50, column 2 moves down one row; its
                    // bottom card leaves and lastCard enters at the top. Scoring below uses the
                    // moved grid.
                    if (girlIndex == 0 && grid[0][2] == 0 && roll < 50
                            && findComboValue(grid[1][0], grid[1][1], grid[1][2]) == -1) {
                        swappedCard = grid[2][2];
                        grid[2][2] = grid[1][2];
                        grid[1][2] = grid[0][2];
                        grid[0][2] = lastCard;
                    }
                    scoreRound();
                    if (resultState == 1) {
                        checkSpecialOutcome();
                    }
                    // Zeroed here and again by the setScreen calls below.
                    frameCount = 0;
                    countedTotal = totalPayout;
                    // Example with girl 1's thresholds {299, 450, 1000}: a payout of 300 gives
                    // winLevel 1 and a payout of 1000 gives 3.
                    if (countedTotal < levelThresholds[girlIndex][0]) {
                        winLevel = 0;
                    } else if (countedTotal < levelThresholds[girlIndex][1]) {
                        winLevel = 1;
                    } else if (countedTotal < levelThresholds[girlIndex][2]) {
                        winLevel = 2;
                    } else {
                        winLevel = 3;
                    }
                    if (matchCount >= 3) {
                        winLevel = 7;
                    }
                    // The count starts now, or one second later when there is a win effect to show
                    // first.
                    roundStart = System.currentTimeMillis();
                    if (winLevel > 0) {
                        roundStart += 1000L;
                    }
                    if (totalPayout > 0) {
                        noWinStreak = 0;
                        // Count duration by payout: up to 27 it takes 148 ms per coin, plus 1 s
                        // when that comes to under 1 s; 28 to 100 take 4 s plus 54 ms per coin
                        // over 27; 101 to 1000 take 8 s plus 7 ms per coin over 100; above that 15
                        // s plus 7 ms per coin over 1000. The total is capped at 20 s. Examples: 5
                        // gives 1740 ms, 100 gives 7942 ms, 1000 gives 14300 ms.
                        if (totalPayout <= 27) {
                            roundEnd = roundStart + 148 * totalPayout;
                            if (roundEnd - roundStart < 1000L) {
                                roundEnd += 1000L;
                            }
                        } else if (totalPayout <= 100) {
                            roundEnd = roundStart + 4000L + 54 * (totalPayout - 27);
                        } else if (totalPayout <= 1000) {
                            roundEnd = roundStart + 8000L + 7 * (totalPayout - 100);
                        } else {
                            roundEnd = roundStart + 15000L + 7 * (totalPayout - 1000);
                        }
                        if (roundEnd - roundStart > 20000L) {
                            roundEnd = roundStart + 20000L;
                        }
                        savedX = girlSprite.x;
                        countedWin = 0;
                        lastSlot = -1;
                        // Counting down from 5 leaves lastSlot at the lowest positive slot.
                        for (int slot = 5; slot >= 0; slot--) {
                            if (payouts[slot] > 0) {
                                lastSlot = slot;
                            }
                        }
                        MainCanvas.soundManager.stopSound();
                        // Jackpot wins shake first, a drop in the last column is animated first,
                        // and other wins go straight to the count.
                        if (jackpot) {
                            setScreen(114);
                        } else if (swappedCard >= 0) {
                            setScreen(128);
                            messageId = 16;
                        } else {
                            setScreen(107);
                            MainCanvas.soundManager.playSound(18);
                        }
                    } else {
                        // A loss. The streak counts only when roll is below 90, and sound 15 is
                        // skipped for a free spin.
                        if (roll < 90) {
                            noWinStreak++;
                        }
                        if (!freeSpin) {
                            MainCanvas.soundManager.playSound(15);
                        }
                        setScreen(115);
                    }
                    MainCanvas.clearKeyQueue();
                }
                // The girl layers are drawn after the reels so they frame the reel windows.
                girlSprite.sprite.drawFrame(g, 0, girlSprite.x, girlSprite.y, 0, 0, 0);
                if (girlOffsets[girlIndex][0] > 0) {
                    sprites[0].drawFrame(g, 0, girlSprite.x + girlOffsets[girlIndex][0], girlSprite.y + girlOffsets[girlIndex][1], 0, 0, 0);
                }
                girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                sprites[10].drawFrame(g, 0, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                drawCoinsHud(g, 0);
                sprites[10].drawFrame(g, clothFrame, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                sprites[3].drawFrame(g, 1, girlSprite.x + girlDrawX, girlSprite.y + girlDrawY, 0, 0, 0);
                drawDisabledButtons(g);
                // One overlay per active line.
                for (int line = 1; line <= activeLines; line++) {
                    girlSprite.sprite.drawFrame(g, overlayBase + line - 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                }
                for (int column = 0; column < 3; column++) {
                    if (!columnSpins[column] && specialMode == 1) {
                        girlSprite.sprite.drawFrame(g, overlayBase - 1, girlSprite.x + cardStepX * column, girlSprite.y, 0, 0, 0);
                    }
                }
                drawCoins(g);
                break;
            case 107:
                // Full redraws happen on the first frame, throughout win level 3, on request, and
                // once the count has finished.
                if (frameCount == 1 || winLevel == 3 || needsRedraw || MainCanvas.frameStartMs >= roundEnd) {
                    drawBackground(g);
                }
                if (coins > 99999) {
                    coins = 99999;
                }
                shakeTimer = 0;
                // Count finished: the lowest positive slot is zeroed and the next one found, one
                // slot per frame.
                if (MainCanvas.frameStartMs >= roundEnd) {
                    if (specialMode == 1) {
                        holdCount = -1;
                    }
                    MainCanvas.clearKeyQueue();
                    payouts[lastSlot] = 0;
                    lastSlot = -1;
                    for (int slot = 5; slot >= 0; slot--) {
                        if (payouts[slot] > 0) {
                            lastSlot = slot;
                        }
                    }
                }
                for (int column = 0; column < 3; column++) {
                    sprites[11].drawFrame(g, 0, girlSprite.x + cardStepX * column + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                }
                if (maxLines > 1) {
                    girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                }
                // Cards are redrawn column by column; while a wild prize is showing, wild cards
                // get the bob offset.
                for (int row = 0; row < 3; row++) {
                    if (payouts[5] > 0 && grid[row][0] == wildCard) {
                        sprites[6].drawFrame(g, grid[row][0], girlSprite.x + cardX, girlSprite.y + cardY + row * cardStepY + bobOffset, 0, 0, 0);
                    } else {
                        sprites[6].drawFrame(g, grid[row][0], girlSprite.x + cardX, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                    }
                }
                for (int row = 0; row < 3; row++) {
                    if (payouts[5] > 0 && grid[row][1] == wildCard) {
                        sprites[6].drawFrame(g, grid[row][1], girlSprite.x + cardX + cardStepX, girlSprite.y + cardY + row * cardStepY + bobOffset, 0, 0, 0);
                    } else {
                        sprites[6].drawFrame(g, grid[row][1], girlSprite.x + cardX + cardStepX, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                    }
                }
                for (int row = 0; row < 3; row++) {
                    if (payouts[5] > 0 && grid[row][2] == wildCard) {
                        sprites[6].drawFrame(g, grid[row][2], girlSprite.x + cardX + cardStepX * 2, girlSprite.y + cardY + row * cardStepY + bobOffset, 0, 0, 0);
                    } else {
                        sprites[6].drawFrame(g, grid[row][2], girlSprite.x + cardX + cardStepX * 2, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                    }
                }
                drawAnimated(g, 1, frameCount);
                // Sound 18 is requested every frame while countedTotal is above 10.
                if (countedTotal > 10) {
                    MainCanvas.soundManager.playSound(18);
                }
                drawPanel(g, winLevel, frameCount);
                drawCoinsHud(g, 0);
                // All slots cleared: the payout is credited, the bet resets to one line and no
                // chips, the loss streak and the forced-win chance drop to 0, and a hold-mode
                // machine locks holds for the next spin.
                if (MainCanvas.frameStartMs >= roundEnd) {
                    if (lastSlot == -1) {
                        MainCanvas.soundManager.stopSound();
                        jackpot = false;
                        coins += totalPayout;
                        totalPayout = 0;
                        coinsSnapshot = coins;
                        activeLines = 1;
                        lossStreak = 0;
                        assistChance = 0;
                        if (specialMode == 1) {
                            holdCount = -1;
                        }
                        setScreen(100);
                        dealDone = false;
                        shakeTimer = 0;
                        chipCount = 0;
                        poseIndex = 1;
                        betAmount = chipCount;
                    }
                    break;
                }
                // While counting, any key cuts the remaining count to 500 ms and moves roundStart
                // back 2 s, so the shown value jumps closer to the total.
                MainCanvas.lastKey = MainCanvas.pollKey();
                switch (MainCanvas.lastKey) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        // any key speeds up the payout count
                        dealDone = false;
                        if (MainCanvas.frameStartMs < roundEnd - 500L) {
                            roundEnd = MainCanvas.frameStartMs + 500L;
                            roundStart -= 2000L;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Purchase confirmation: yes counts the stage as turned and buys it on screen 102, no
            // returns to screen 100.
            case 108:
                MainCanvas.formatText(MainCanvas.textData[227], MainCanvas.textData[232], MainCanvas.textBuffer, MainCanvas.textBuffer);
                textWidth = MainCanvas.uiSprite.textWidth(MainCanvas.textBuffer, -1) + 18;
                drawBackground(g);
                drawCoinsHud(g, 0);
                MainCanvas.drawBox(g, 88 - textWidth / 2, 80, textWidth, 49, 0);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textBuffer, 88, 93, 3);
                MainCanvas.formatText(MainCanvas.textData[228], MainCanvas.encodeNumber(clothCost[lastIndex - movesLeft], 10, -1, 0),
                        MainCanvas.textBuffer, MainCanvas.textBuffer);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textBuffer, 88, 105, 3);
                MainCanvas.menuCursor = MainCanvas.navigateMenu(0, MainCanvas.menuCursor, 1, frameCount);
                MainCanvas.drawConfirm(g, 0, MainCanvas.menuCursor, 68, 108, 128, MainCanvas.uiSprite, false);
                if (MainCanvas.menuCursor == 0) {
                    sprites[3].drawFrame(g, 0, 60, 132, 0, 0, 0);
                } else if (MainCanvas.menuCursor == 1) {
                    sprites[3].drawFrame(g, 0, 100, 132, 0, 0, 0);
                }
                if (MainCanvas.menuResult != -1) {
                    if (MainCanvas.menuResult == 1) {
                        flippedCount++;
                        MainCanvas.soundManager.playMusic(3);
                        setScreen(102);
                        break;
                    }
                    setScreen(100);
                }
                break;
            // Shown when the purchase check on screen 100 fails. The text depends on whether coins
            // cover the bare cost, in which case only the 100-coin reserve was missing.
            case 109:
                drawBackground(g);
                drawCoinsHud(g, 0);
                if (coins >= clothCost[lastIndex - movesLeft]) {
                    textWidth = MainCanvas.uiSprite.textWidth(MainCanvas.textData[93], -1) + 18;
                    MainCanvas.drawBox(g, 88 - textWidth / 2, 75, textWidth, 57, 0);
                    MainCanvas.uiSprite.drawText(g, MainCanvas.textData[93], 88, 86, 3);
                } else {
                    textWidth = MainCanvas.uiSprite.textWidth(MainCanvas.textData[92], -1) + 18;
                    MainCanvas.drawBox(g, 88 - textWidth / 2, 75, textWidth, 57, 0);
                    MainCanvas.uiSprite.drawText(g, MainCanvas.textData[92], 88, 91, 3);
                }
                MainCanvas.drawBox(g, 73, 119, 30, 20, 0);
                MainCanvas.uiSprite.setPalette(0);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[2], 88, 129, 3);
                sprites[3].drawFrame(g, 0, 76, 134, 0, 0, 0);
                MainCanvas.lastKey = MainCanvas.pollKey();
                if (MainCanvas.lastKey == 4 || MainCanvas.lastKey == 15) {
                    setScreen(100);
                }
                if (MainCanvas.lastKey == 6) {
                    menuOpen = true;
                    savedScreen = screenId;
                    savedFrame = frameCount;
                    savedScreenId = screenId;
                    MainCanvas.menuCursor = 0;
                    setScreen(90);
                }
                if (!menuOpen) {
                    MainCanvas.iconSprite.drawFrame(g, 0, 2, 206, 0, 0, 0);
                }
                break;
            case 110:
            case 111:
            case 112:
                drawChallenge(g);
                break;
            case 114:
                // shake the machine before a jackpot payout
                if (frameCount < 3) {
                    // Frames 1 and 2 offset the machine by -4 and 4 px; later frames by -2 and 2,
                    // alternating on odd and even frames.
                    girlSprite.x = 4 - 2 * (frameCount % 2) * 4;
                } else {
                    girlSprite.x = 2 - 2 * (frameCount % 2) * 2;
                }
                drawBackground(g);
                for (int column = 0; column < 3; column++) {
                    sprites[11].drawFrame(g, 0, girlSprite.x + reelOffsetX[girlIndex] + cardStepX * column, girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                }
                if (maxLines > 1) {
                    girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                }
                for (int row = 0; row < 3; row++) {
                    sprites[6].drawFrame(g, grid[row][0], girlSprite.x + cardX, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                }
                for (int row = 0; row < 3; row++) {
                    sprites[6].drawFrame(g, grid[row][1], girlSprite.x + cardX + cardStepX, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                }
                for (int row = 0; row < 3; row++) {
                    sprites[6].drawFrame(g, grid[row][2], girlSprite.x + cardX + cardStepX * 2, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                }
                drawAnimated(g, 1, frameCount);
                drawCoinsHud(g, 0);
                // After 5 shaking frames the position is restored and the count window is set with
                // the over-1000 rule, starting after a one-second delay and capped at 20 s.
                if (frameCount > 5) {
                    girlSprite.x = savedX;
                    roundStart = System.currentTimeMillis();
                    roundStart += 1000L;
                    roundEnd = roundStart + 15000L + 7 * (totalPayout - 1000);
                    if (roundEnd - roundStart > 20000L) {
                        roundEnd = roundStart + 20000L;
                    }
                    setScreen(107);
                }
                break;
            // After a losing spin. A free spin shows its banner and respins after 10 frames with
            // the same bet; otherwise the bet resets and the forced-win chance grows.
            case 115:
                checkPauseKey();
                shakeTimer = 0;
                poseIndex = 1;
                betAmount = chipCount;
                if (freeSpin) {
                    drawPanel(g, 8, frameCount);
                    if (frameCount > 10) {
                        MainCanvas.soundManager.playSound(musicTrack);
                        drawWindow(g);
                        setScreen(105);
                    }
                    break;
                }
                lossStreak++;
                // The 5th to 7th losses in a row add 12 each (12, 24, 36), and the 8th and later
                // set 50. It returns to 0 when a win is paid.
                if (lossStreak > 4) {
                    if (lossStreak < 8) {
                        assistChance += 12;
                    } else {
                        assistChance = 50;
                    }
                }
                activeLines = 1;
                dealDone = false;
                chipCount = 0;
                betAmount = chipCount;
                if (coins == 0) {
                    gameOver = true;
                }
                setScreen(100);
                break;
            // Level-complete pages: confirm after frame 8 moves to the next page, skipping page 3
            // when no next level was unlocked and page 4 when no bonus slot was.
            case 116:
                if (frameCount > 8 && subPhase < 5) {
                    MainCanvas.lastKey = MainCanvas.pollKey();
                    switch (MainCanvas.lastKey) {
                        case 4:
                        case 15:
                            subPhase++;
                            frameCount = 1;
                            if (subPhase == 3 && !unlockedNext) {
                                subPhase++;
                            }
                            if (subPhase == 4 && !bonusFlag) {
                                subPhase++;
                            }
                            break;
                        default:
                            break;
                    }
                }
                switch (subPhase) {
                    case 1:
                        drawBackground(g);
                        if (frameCount == 3 || MainCanvas.challengeMode) {
                            MainCanvas.soundManager.playSound(4);
                        }
                        if (frameCount < 8) {
                            // The coins box slides left 10 px per frame for the first 7 frames.
                            drawCoinsHud(g, -frameCount * 10);
                        }
                        if (frameCount % 4 < 3) {
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[220], 88, 216, 33);
                        }
                        break;
                    case 2:
                        drawBackground(g);
                        MainCanvas.drawBox(g, 13, 80, 150, 60, 0);
                        MainCanvas.uiSprite.drawText(g, MainCanvas.textData[148], 88, 98, 3);
                        MainCanvas.formatText(MainCanvas.textData[149], MainCanvas.textData[29 + stageIndex], MainCanvas.textBuffer, MainCanvas.textBuffer);
                        MainCanvas.uiSprite.drawText(g, MainCanvas.textBuffer, 88, 117, 3);
                        if (frameCount % 4 < 3) {
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[220], 88, 218, 33);
                        }
                        break;
                    case 3:
                        drawBackground(g);
                        MainCanvas.drawBox(g, 13, 80, 150, 60, 0);
                        MainCanvas.uiSprite.drawText(g, MainCanvas.textData[150], 88, 93, 3);
                        MainCanvas.uiSprite.drawText(g, MainCanvas.textData[29 + stageIndex + 1], 88, 108, 3);
                        MainCanvas.uiSprite.drawText(g, MainCanvas.textData[152], 88, 122, 3);
                        if (frameCount % 4 < 3) {
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[220], 88, 218, 33);
                        }
                        break;
                    case 4:
                        drawBackground(g);
                        MainCanvas.drawBox(g, 13, 80, 150, 70, 0);
                        MainCanvas.uiSprite.drawText(g, MainCanvas.textData[151], 88, 98, 3);
                        MainCanvas.uiSprite.drawText(g, MainCanvas.textData[17 + freeSlot], 91, 110, 3);
                        MainCanvas.uiSprite.drawText(g, MainCanvas.textData[152], 88, 127, 3);
                        if (frameCount % 4 < 3) {
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[220], 88, 218, 33);
                        }
                        break;
                    // Saves progress on entry, then shows a yes/no choice. Answer 0 without a new
                    // unlock, or answer 1 with one, leaves the level through the loading screen;
                    // other answers return to play.
                    case 5:
                        drawBackground(g);
                        if (frameCount == 1) {
                            MainCanvas.loadOrSaveProgress(true);
                        }
                        MainCanvas.drawBox(g, 13, 80, 150, 60, 0);
                        if (!unlockedNext) {
                            MainCanvas.uiSprite.drawText(g, MainCanvas.textData[99], 88, 98, 3);
                        } else {
                            if (bonusFlag) {
                                MainCanvas.formatText(MainCanvas.textData[98], MainCanvas.textData[101], MainCanvas.textBuffer, MainCanvas.textBuffer);
                            } else {
                                MainCanvas.formatText(MainCanvas.textData[98], MainCanvas.textData[100], MainCanvas.textBuffer, MainCanvas.textBuffer);
                            }
                            MainCanvas.uiSprite.drawText(g, MainCanvas.textBuffer, 88, 95, 3);
                        }
                        MainCanvas.menuCursor = MainCanvas.navigateMenu(0, MainCanvas.menuCursor, 1, frameCount);
                        MainCanvas.drawConfirm(g, 0, MainCanvas.menuCursor, 68, 108, 139, MainCanvas.uiSprite, false);
                        if (MainCanvas.menuCursor == 0) {
                            sprites[3].drawFrame(g, 0, 60, 142, 0, 0, 0);
                        } else if (MainCanvas.menuCursor == 1) {
                            sprites[3].drawFrame(g, 0, 100, 142, 0, 0, 0);
                        }
                        MainCanvas.iconSprite.drawFrame(g, 19, 2, 206, 0, 0, 0);
                        if (MainCanvas.menuResult != -1) {
                            if (MainCanvas.menuResult == 0 && !unlockedNext || MainCanvas.menuResult == 1 && unlockedNext) {
                                drawBackground(g);
                                // Keeps the best score, frees every sprite slot, and tells
                                // MainCanvas whether to load the next level or retry.
                                if (bestScore > MainCanvas.highScores[MainCanvas.selectedStage][MainCanvas.selectedLevel]) {
                                    MainCanvas.highScores[MainCanvas.selectedStage][MainCanvas.selectedLevel] = bestScore;
                                }
                                MainCanvas.hasSavedGame = false;
                                for (int i = 0; i < 13; i++) {
                                    sprites[i] = null;
                                }
                                System.gc();
                                MainCanvas.frameTick = 0;
                                if (unlockedNext) {
                                    MainCanvas.transitioning = true;
                                    MainCanvas.levelLoaded = true;
                                } else {
                                    MainCanvas.retryRequested = true;
                                }
                                MainCanvas.drawLoadingBar(g, 0, 185);
                                MainCanvas.setScreen(MainCanvas.LOADING);
                            } else {
                                setScreen(100);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Slide-in after a resume. The coins box enters from the left at frameCount * 10 -
            // 110, so frame 1 is at -100 and frame 11 at 0. When the slide ends the challenge
            // state is cleared and, unless a level was just loaded, message 8 is set for roll up
            // to 60.
            case 124:
                drawBackground(g);
                drawAnimated(g, 0, frameCount);
                sprites[3].drawFrame(g, 1, girlSprite.x + girlDrawX, girlSprite.y + girlDrawY, 0, 0, 0);
                drawCoins(g);
                drawCoinsHud(g, frameCount * 10 - 110);
                slideGirl();
                if (transition == 0) {
                    if (phase == 0) {
                        hintAnim.start(1);
                        blinkAnim.start(0);
                    }
                    MainCanvas.menuCursor = 0;
                    MainCanvas.menuResult = -1;
                    resultState = 0;
                    lineState = 0;
                    roundKind = 0;
                    remaining = 0;
                    cardTarget = 0;
                    remainingTarget = 0;
                    targetTotal = 0;
                    roll = randomRange(0, 99);
                    if (!MainCanvas.levelLoaded && roll <= 60) {
                        messageId = 8;
                    } else {
                        MainCanvas.levelLoaded = false;
                    }
                    MainCanvas.clearKeyQueue();
                    setScreen(100);
                }
                checkPauseKey();
                break;
            // Flash before a spin. Each frame only the soft key area and the area around the flash
            // are cleared. When the flash ends, the spin counts toward jackpot growth with chips
            // times lines wagered, and the reels start on screen 105.
            case 125:
                if (needsRedraw) {
                    drawWindow(g);
                }
                g.setClip(0, 206, 176, 14);
                drawBackground(g);
                g.setClip(girlSprite.x + girlDrawX - 5, girlSprite.y + girlDrawY - 5, 40, 100);
                drawBackground(g);
                g.setClip(0, 0, 176, 220);
                if (frameCount < 5) {
                    drawAnimated(g, 0, frameCount);
                    if (frameCount == 4) {
                        MainCanvas.soundManager.playSound(musicTrack);
                    }
                } else {
                    girlSprite.sprite.drawFrame(g, 0, girlSprite.x, girlSprite.y, 0, 0, 0);
                    if (girlOffsets[girlIndex][0] > 0) {
                        sprites[0].drawFrame(g, 0, girlSprite.x + girlOffsets[girlIndex][0], girlSprite.y + girlOffsets[girlIndex][1], 0, 0, 0);
                    }
                    sprites[10].drawFrame(g, clothFrame, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                    drawAnimated(g, 2, frameCount - 4);
                    sprites[10].drawFrame(g, 0, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                }
                drawCoins(g);
                // A nonzero countedWin sets shakeTimer to 6, which makes drawAnimated(2) redraw
                // once; otherwise shakeTimer is 0.
                if (countedWin > 0) {
                    countedWin = 0;
                    shakeTimer = 6;
                } else {
                    shakeTimer = 0;
                }
                drawCoinsHud(g, 0);
                if (!flashAnim.isFinished()) {
                    flashAnim.advance();
                    flashAnim.draw(g);
                } else {
                    flashAnim.draw(g);
                    spinCount++;
                    totalWagered += chipCount * activeLines;
                    messageId = 0;
                    setScreen(105);
                }
                drawMessage(g);
                break;
            // Reached when gameOver is set. The first banner shows for 19 frames and then the
            // second; confirm leaves through the loading screen.
            case 126:
                if (exitRequested || frameCount == 1) {
                    drawWindow(g);
                }
                g.setClip(0, 206, 176, 14);
                drawBackground(g);
                drawAnimated(g, 0, frameCount);
                g.setClip(0, 0, 176, 220);
                if (frameCount < 20) {
                    drawPanel(g, 5, frameCount);
                } else {
                    drawPanel(g, 6, frameCount);
                }
                MainCanvas.drawBox(g, 8, 138, 160, 18, 0);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[220], 88, 146, 3);
                MainCanvas.lastKey = MainCanvas.pollKey();
                switch (MainCanvas.lastKey) {
                    case 4:
                    case 15:
                        MainCanvas.frameTick = 0;
                        MainCanvas.drawLoadingBar(g, 0, 185);
                        MainCanvas.setScreen(MainCanvas.LOADING);
                        break;
                    default:
                        break;
                }
                break;
            // Confirm stores the best score, the stage and girl indices in MainCanvas.savedLevel
            // and savedStage, marks a saved game, and calls both save methods before loading.
            case 127:
                drawBackground(g);
                drawAnimated(g, 0, frameCount);
                drawCoins(g);
                MainCanvas.menuResult = -1;
                MainCanvas.menuCursor = 1;
                textWidth = MainCanvas.uiSprite.textWidth(MainCanvas.textData[243], -1) + 18;
                MainCanvas.drawBox(g, 88 - textWidth / 2, 75, textWidth, 57, 0);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[243], 88, 92, 3);
                MainCanvas.drawBox(g, 73, 119, 30, 20, 0);
                MainCanvas.uiSprite.setPalette(0);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[2], 88, 127, 3);
                sprites[3].drawFrame(g, 0, 76, 134, 0, 0, 0);
                MainCanvas.lastKey = MainCanvas.pollKey();
                if (MainCanvas.lastKey != 4 && MainCanvas.lastKey != 15) {
                    break;
                }
                if (bestScore > MainCanvas.highScores[MainCanvas.selectedStage][MainCanvas.selectedLevel]) {
                    MainCanvas.highScores[MainCanvas.selectedStage][MainCanvas.selectedLevel] = bestScore;
                }
                MainCanvas.savedLevel = stageIndex;
                MainCanvas.savedStage = girlIndex;
                MainCanvas.hasSavedGame = true;
                MainCanvas.persistState(true);
                MainCanvas.loadOrSaveProgress(true);
                MainCanvas.setScreen(MainCanvas.LOADING);
                break;
            case 128:
                // the last column drops one more card
                sprites[11].drawFrame(g, 0, girlSprite.x + cardStepX * 2 + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                // Clipped to the last reel window, so the card pushed below row 3 disappears as it
                // moves.
                g.setClip(girlSprite.x + cardStepX * 2 + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], cardStepX, sprites[11].frameHeight(0));
                girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                for (int row = 0; row < 3; row++) {
                    sprites[6].drawFrame(g, grid[row][2], girlSprite.x + cardX + cardStepX * 2, girlSprite.y + cardY + row * cardStepY + bounceOffsets[frameCount - 1], 0, 0, 0);
                }
                // The card leaving the column is drawn one row below the bottom row.
                sprites[6].drawFrame(g, swappedCard, girlSprite.x + cardX + cardStepX * 2, girlSprite.y + cardY + 3 * cardStepY + bounceOffsets[frameCount - 1], 0, 0, 0);
                g.setClip(0, 0, 176, 220);
                // After 11 frames the count starts. For payouts up to 27 the window is reset to
                // start now, since the one set on screen 106 has been used up during the drop.
                if (frameCount >= bounceOffsets.length) {
                    MainCanvas.clearKeyQueue();
                    setScreen(107);
                    if (totalPayout <= 27) {
                        roundStart = System.currentTimeMillis();
                        roundEnd = roundStart + 148 * totalPayout;
                        if (roundEnd - roundStart < 1000L) {
                            roundEnd += 1000L;
                        }
                    }
                    MainCanvas.soundManager.playSound(18);
                }
                break;
            // Hands over to the MainCanvas quit screen after one frame.
            case 129:
                drawWindow(g);
                MainCanvas.menuResult = -1;
                MainCanvas.menuCursor = 1;
                MainCanvas.setScreen(MainCanvas.QUIT);
                break;
            default:
                break;
        }
        // The HUD is drawn for game screens, 100 and above, outside challenge mode.
        if (prevState >= 100 && !MainCanvas.challengeMode) {
            drawHud(g);
        }
        // On most screens an exit request opens the pause menu and saves the current screen. On
        // screen 107 it shortens the count like a key press instead, and screens 116 and 126 and
        // challenge mode only clear the request.
        if (exitRequested) {
            if (screenId != 107) {
                if (!MainCanvas.challengeMode && screenId != 116 && screenId != 126) {
                    // From the paytable only savedScreenId is set, so savedScreen keeps the screen
                    // the paytable will return to.
                    if (screenId == 97) {
                        savedScreenId = screenId;
                    } else {
                        savedScreen = screenId;
                        savedFrame = frameCount;
                    }
                    savedScreenId = screenId;
                    setScreen(90);
                }
                exitRequested = false;
            } else if (MainCanvas.frameStartMs < roundEnd - 500L) {
                roundEnd = MainCanvas.frameStartMs + 500L;
                roundStart -= 2000L;
            }
        }
        if (showDebug) {
            Effects.draw(g);
        }
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Returns the paytable code of the first combination row that matches the three cards, or -1.
     * A negative card in a row matches anything, so row order decides ties. Example: row {3, -1,
     * 3, 5} matches (3, 7, 3) and returns 5.
     */
    private short findComboValue(int a, int b, int c) {
        for (int row = 0; row < rowCount; row++) {
            if ((a == comboTable[row][0] || comboTable[row][0] < 0) && (b == comboTable[row][1] || comboTable[row][1] < 0)
                    && (c == comboTable[row][2] || comboTable[row][2] < 0)) {
                return comboTable[row][3];
            }
        }
        return -1;
    }

    /**
     * Speech bubble: a filled body, corner frames 5 to 8, edges drawn 3 px in from each corner,
     * and a tail on the left (side 4) or on the right (side 6) at tailY from the top.
     */
    private static void drawBubble(Graphics g, int x, int y, int w, int h, int side, int tailY) {
        g.setColor(0xe9f6ff);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        MainCanvas.iconSprite.drawFrame(g, 5, x, y, 0, 0, 0);
        MainCanvas.iconSprite.drawFrame(g, 6, x + w - 5, y, 0, 0, 0);
        MainCanvas.iconSprite.drawFrame(g, 7, x, y + h - 5, 0, 0, 0);
        MainCanvas.iconSprite.drawFrame(g, 8, x + w - 5, y + h - 5, 0, 0, 0);
        g.setColor(0);
        g.drawLine(x, y + 3, x, y + h - 3);
        g.drawLine(x + w - 1, y + 3, x + w - 1, y + h - 3);
        g.drawLine(x + 3, y, x + w - 3, y);
        g.drawLine(x + 3, y + h - 1, x + w - 3, y + h - 1);
        switch (side) {
            case 4:
                MainCanvas.iconSprite.drawFrame(g, 10, x - 13, y + tailY - 2, 0, 0, 0);
                return;
            case 6:
                MainCanvas.iconSprite.drawFrame(g, 9, x + w - 1, y + tailY - 2, 0, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the parameters of challenge kind kind. randomRange excludes its upper bound, so
     * randomRange(5, 9) gives 5 to 8.
     */
    private void setupRound(int kind) {
        switch (kind) {
            case 1:
            case 2:
                // Kinds 1 and 2: within 5 to 8 spins, targetTotal (3 to 5) copies of a random card
                // from column 0's strip must be collected (kind 1) or must not all be collected
                // (kind 2).
                cardTarget = randomRange(5, 9);
                targetCard = reelStrips[randomRange(0, reelStrips.length)][0];
                targetTotal = randomRange(3, 6);
                remaining = cardTarget;
                remainingTarget = targetTotal;
                break;
            case 3:
                // Kind 3: at least maxCount (3 to 8) paying lines within 5 to 8 spins, for a prize
                // of 100 to 500 in steps of 50. On a single-line machine, a maxCount larger than
                // cardTarget is lowered to cardTarget - 1.
                maxCount = randomRange(3, 9);
                countHit = 0;
                betValue = randomRange(2, 11);
                betValue *= 50;
                cardTarget = randomRange(5, 9);
                if (maxCount > cardTarget && maxLines == 1) {
                    maxCount = cardTarget - 1;
                }
                remaining = cardTarget;
                remainingTarget = targetTotal;
                break;
            case 4:
                // Kind 4: avoid any paying line for 3 to 8 spins, for a prize of 100 to 500.
                countHit = 0;
                maxCount = 1;
                betValue = randomRange(2, 11);
                betValue *= 50;
                cardTarget = randomRange(3, 9);
                remaining = cardTarget;
                remainingTarget = targetTotal;
                break;
            case 5:
                // Entry fee 30 + 10 * k, with k from 2 to 10, so 50 to 130; the prize is 200 to
                // 500 in steps of 50.
                limit = randomRange(2, 11);
                limit = 30 + limit * 10;
                betValue = randomRange(4, 11);
                betValue *= 50;
                // Kind 5 lasts one spin: the current middle row becomes the three target cards,
                // and 1 or 2 of them must land on the middle row again.
                targetCard = grid[1][0];
                targetCard2 = grid[1][1];
                targetCard3 = grid[1][2];
                cardTarget = 1;
                remainingTarget = 0;
                targetTotal = randomRange(1, 3);
                break;
            // Kinds 6 and 7 count spins in a row on which a random card shows (kind 6) or does not
            // show (kind 7); remaining counts up from 0.
            case 6:
            case 7:
                limit = randomRange(2, 11);
                limit = 30 + limit * 10;
                betValue = randomRange(4, 11);
                betValue *= 50;
                targetCard = reelStrips[randomRange(0, reelStrips.length)][0];
                remaining = 0;
                break;
            // Kind 8: a fee, then 3 to 8 spins whose payouts build bonusPool.
            case 8:
                limit = randomRange(2, 11);
                limit = 30 + limit * 10;
                cardTarget = randomRange(3, 9);
                remaining = cardTarget;
                break;
            default:
                break;
        }
        if (betValue > 9999) {
            betValue = 9999;
        }
    }

    /**
     * Prize for one paytable code at the current bet. Code 50 returns the chips, code 100 grants a
     * free spin, and the jackpot line at full chips and lines pays jackpotValue. Other codes pay
     * (base * chips) squared times the multiplier, or 0 below the code's minimum chips. Example:
     * base 4, 3 chips and multiplier 3 give 12 * 12 * 3 = 432.
     */
    private int calcPayout(short code) {
        if (code == 50) {
            return chipCount;
        }
        if (code == 100) {
            freeSpin = true;
            return 0;
        }
        if (code >= 0) {
            // Code 0 lengthens idleCount; any other ordinary code resets it.
            if (code >= 1 && code != 50 && code != 100) {
                idleCount = 0;
            } else {
                idleCount++;
            }
        }
        // A jackpot sets the growth counters used on screen 106 back to 1.
        if (code == specialIndex && chipCount == maxChips && activeLines == maxLines) {
            jackpot = true;
            totalWagered = 1;
            challengesAccepted = 1;
            spinCount = 1;
            challengesOffered = 1;
            return jackpotValue;
        }
        // Hits on the jackpot line, or on the line just below it, set a message when roll is below
        // 60.
        if (code == specialIndex && roll < 60) {
            messageId = 11;
        }
        if (code == specialIndex - 1 && roll < 60) {
            messageId = 12;
        }
        int result = cardTable[code][0] * chipCount * (cardTable[code][0] * chipCount)
                * multipliers[MainCanvas.selectedStage][MainCanvas.selectedLevel];
        if (chipCount < cardTable[code][1]) {
            result = 0;
        }
        return result;
    }

    /**
     * Deals the grid. Each spinning column takes three consecutive strip rows from a random stop,
     * wrapping; example: with strip length 20 and stop 19, rows 19, 0 and 1. Held columns keep
     * their cards. The grid may then be replaced by a forced win, and finally by the fixed test
     * grid.
     */
    private void spinReels() {
        int stop0 = randomRange(0, reelStrips.length);
        int stop1 = randomRange(0, reelStrips.length);
        int stop2 = randomRange(0, reelStrips.length);
        if (columnSpins[0]) {
            for (int i = 0; i < 3; i++) {
                grid[i][0] = reelStrips[(stop0 + i) % reelStrips.length][0];
            }
        }
        if (columnSpins[1]) {
            for (int i = 0; i < 3; i++) {
                grid[i][1] = reelStrips[(stop1 + i) % reelStrips.length][1];
            }
        }
        if (columnSpins[2]) {
            for (int i = 0; i < 3; i++) {
                grid[i][2] = reelStrips[(stop2 + i) % reelStrips.length][2];
            }
        }
        // The strip row just above column 2's top card, wrapping; example: stop 0 with length 20
        // gives row 19. This is the card that enters on a last-column drop.
        lastCard = reelStrips[(stop2 + reelStrips.length - 1) % reelStrips.length][2];
        // sometimes force a winning combination
        if (roll < assistChance && holdCount < 1) {
            // Runs only when roll is below assistChance and no column is held (holdCount below 1).
            int line = 0;
            int firstRow = -1;
            int endRow = rowCount;
            short lines = activeLines > 3 ? 3 : activeLines;
            // Picks a paytable code by weighted chance: first the code whose cumulative threshold
            // exceeds a draw in 0..99, then the first code from there on that pays at the current
            // chips and has a nonzero threshold. Example: thresholds {10, 30, 60, 100} and a draw
            // of 45 give code 2, if it pays at the current chips.
            int chance = randomRange(0, 100);
            for (; chance >= cardTable[line][2]; line++) {}
            for (; cardTable[line][1] > chipCount || cardTable[line][2] == 0; line++) {}
            // After 250 spins since the last jackpot, at full chips, the jackpot line is forced.
            if (spinCount >= 250 && chipCount == maxChips) {
                line = specialIndex;
            }
            // Finds the run of combination rows that pay the chosen code: firstRow is the first
            // such row and endRow the first row after it with another code. This relies on the
            // rows for one code being adjacent.
            for (int row = 0; row < rowCount; row++) {
                if (firstRow < 0) {
                    if (comboTable[row][3] == line) {
                        firstRow = row;
                    }
                } else if (endRow == rowCount && comboTable[row][3] != line) {
                    endRow = row;
                }
            }
            int combo = randomRange(firstRow, endRow);
            // Chooses which active horizontal line gets the win: shift 0 puts the combination on
            // the middle row, 1 on the top row, and 2 (turned into -1) on the bottom row. lines is
            // capped at 3, so only those three lines are used.
            int shift = randomRange(0, lines);
            if (shift == 2) {
                shift = -1;
            }
            for (int column = 0; column < 3; column++) {
                int pos = randomRange(0, reelStrips.length);
                // Scans forward, wrapping, to a strip row that holds the needed card; a negative
                // entry accepts the random start as it is.
                while (comboTable[combo][column] != reelStrips[pos][column] && comboTable[combo][column] >= 0) {
                    pos++;
                    if (pos == reelStrips.length) {
                        pos = 0;
                    }
                }
                for (int row = 0; row < 3; row++) {
                    // Java's % keeps the sign, so near the strip start index can be -1 or -2; it
                    // is wrapped by adding the length. Example: pos 0 and shift -1 give -2, then
                    // length - 2.
                    int index = (pos - 1 + shift + row) % reelStrips.length;
                    if (index < 0) {
                        index += reelStrips.length;
                    }
                    grid[row][column] = reelStrips[index][column];
                }
            }
        }
        if (resetGrid) {
            grid[0][0] = 0;
            grid[0][1] = 0;
            grid[0][2] = 0;
            grid[1][0] = 5;
            grid[1][1] = 5;
            grid[1][2] = 5;
            resetGrid = false;
        }
    }

    /**
     * Draws the reel machine in one of four modes: 0 the idle machine with line and hold hints, 1
     * the win display, 2 spinning reels, 3 reels stopping in turn. Mode 3 also sets the
     * stoppedColumns bits and, once all columns are done, resets holds and rolls the next
     * challenge.
     */
    final void drawAnimated(Graphics g, int option, int frame) {
        switch (option) {
            case 0:
                for (int column = 0; column < 3; column++) {
                    sprites[11].drawFrame(g, 0, girlSprite.x + cardStepX * column + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                }
                if (maxLines > 1) {
                    girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                }
                for (int row = 0; row < 3; row++) {
                    sprites[6].drawFrame(g, grid[row][0], girlSprite.x + cardX, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                }
                for (int row = 0; row < 3; row++) {
                    sprites[6].drawFrame(g, grid[row][1], girlSprite.x + cardX + cardStepX, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                }
                for (int row = 0; row < 3; row++) {
                    sprites[6].drawFrame(g, grid[row][2], girlSprite.x + cardX + cardStepX * 2, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                }
                sprites[10].drawFrame(g, 0, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                girlSprite.sprite.drawFrame(g, 0, girlSprite.x, girlSprite.y, 0, 0, 0);
                if (girlOffsets[girlIndex][0] > 0) {
                    sprites[0].drawFrame(g, 0, girlSprite.x + girlOffsets[girlIndex][0], girlSprite.y + girlOffsets[girlIndex][1], 0, 0, 0);
                }
                if (maxLines > 1) {
                    girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                }
                if (maxLines == 1) {
                    girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                }
                sprites[10].drawFrame(g, clothFrame, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                // Line overlays blink every other frame before the first chip and stay lit once
                // chips are placed.
                if (chipCount == 0 && frameCount % 2 == 0 || chipCount > 0) {
                    for (int i = 1; i <= 5; i++) {
                        if (paidLines[i - 1]) {
                            girlSprite.sprite.drawFrame(g, overlayBase + i - 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                        }
                    }
                }
                for (int i = 0; i < 3; i++) {
                    if (!columnSpins[i] && specialMode == 1) {
                        girlSprite.sprite.drawFrame(g, overlayBase - 1, girlSprite.x + cardStepX * i, girlSprite.y, 0, 0, 0);
                    }
                }
                // In hold mode, on two of every four frames, markers flash on a matching pair of
                // middle-row cards while holds are allowed, pointing at columns worth holding.
                if (frame % 4 < 2 && specialMode == 1) {
                    if (grid[1][0] == grid[1][1] && columnSpins[2] && holdCount >= 0) {
                        girlSprite.sprite.drawFrame(g, overlayBase - 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                        girlSprite.sprite.drawFrame(g, overlayBase - 1, girlSprite.x + cardStepX, girlSprite.y, 0, 0, 0);
                    } else if (grid[1][0] == grid[1][2] && columnSpins[1] && holdCount >= 0) {
                        girlSprite.sprite.drawFrame(g, overlayBase - 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                        girlSprite.sprite.drawFrame(g, overlayBase - 1, girlSprite.x + cardStepX * 2, girlSprite.y, 0, 0, 0);
                    } else if (grid[1][1] == grid[1][2] && columnSpins[1] && holdCount >= 0) {
                        girlSprite.sprite.drawFrame(g, overlayBase - 1, girlSprite.x + cardStepX, girlSprite.y, 0, 0, 0);
                        girlSprite.sprite.drawFrame(g, overlayBase - 1, girlSprite.x + cardStepX * 2, girlSprite.y, 0, 0, 0);
                    }
                }
                // On those same two frames the add-chip and max-bet flags are cleared, so the
                // drawDisabledButtons call below shows them greyed; updateButtons recomputes them
                // before the next action.
                if (frameCount % 4 < 2) {
                    enabledActions[0] = false;
                    enabledActions[1] = false;
                }
                drawDisabledButtons(g);
                return;
            case 1:
                // Win display. The panel alternates frames 1 and 0, and for win levels 1, 2, and 3
                // or 7, frame 2 of sprites[10] rises half a pixel per frame up to 4, 8 or 15 px.
                if (frameCount % 2 == 0) {
                    sprites[10].drawFrame(g, 1, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                } else {
                    sprites[10].drawFrame(g, 0, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                }
                if (screenId == 107) {
                    switch (winLevel) {
                        case 1:
                            if (frameCount < 8) {
                                sprites[10].drawFrame(g, 2, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5) - frameCount / 2, 0, 0, 0);
                                break;
                            }
                            sprites[10].drawFrame(g, 2, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5) - 4, 0, 0, 0);
                            break;
                        case 2:
                            if (frameCount < 16) {
                                sprites[10].drawFrame(g, 2, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5) - frameCount / 2, 0, 0, 0);
                                break;
                            }
                            sprites[10].drawFrame(g, 2, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5) - 8, 0, 0, 0);
                            break;
                        case 3:
                        case 7:
                            if (frameCount < 30) {
                                sprites[10].drawFrame(g, 2, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5) - frameCount / 2, 0, 0, 0);
                                break;
                            }
                            sprites[10].drawFrame(g, 2, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5) - 15, 0, 0, 0);
                            break;
                        default:
                            break;
                    }
                    // Frames 3 and 4 of sprites[10] at random spots: for smaller wins, one of them
                    // per frame while the payout is above 10 or the frame count is below it; for
                    // win level 3, both every frame.
                    if (winLevel < 3) {
                        if (totalPayout > 10 || frameCount < totalPayout) {
                            if (frameCount % 2 == 0) {
                                sprites[10].drawFrame(g, 3, girlSprite.x + clothOffsetX[MainCanvas.selectedStage] + 30 + randomRange(0, 40), 200 + randomRange(0, 5), 0, 0, 0);
                            } else {
                                sprites[10].drawFrame(g, 4, girlSprite.x + clothOffsetX[MainCanvas.selectedStage] + 20 + randomRange(0, 60), 200 + randomRange(0, 5), 0, 0, 0);
                            }
                        }
                    } else if (winLevel == 3) {
                        sprites[10].drawFrame(g, 3, girlSprite.x + clothOffsetX[MainCanvas.selectedStage] + 30 + randomRange(0, 40), 200 + randomRange(0, 5), 0, 0, 0);
                        sprites[10].drawFrame(g, 4, girlSprite.x + clothOffsetX[MainCanvas.selectedStage] + 20 + randomRange(0, 60), 200 + randomRange(0, 5), 0, 0, 0);
                    }
                }
                girlSprite.sprite.drawFrame(g, 0, girlSprite.x, girlSprite.y, 0, 0, 0);
                if (girlOffsets[girlIndex][0] > 0) {
                    sprites[0].drawFrame(g, 0, girlSprite.x + girlOffsets[girlIndex][0], girlSprite.y + girlOffsets[girlIndex][1], 0, 0, 0);
                }
                if (maxLines > 1) {
                    girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                }
                if (maxLines == 1) {
                    girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                }
                sprites[10].drawFrame(g, clothFrame, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                if (payouts[5] != 0 || frameCount == 1 || winLevel == 3 || MainCanvas.frameStartMs >= roundEnd) {
                    sprites[3].drawFrame(g, 1, girlSprite.x + girlDrawX, girlSprite.y + girlDrawY, 0, 0, 0);
                }
                // bobOffset is set here and used by screen 107 on the next frame.
                bobOffset = 0;
                if (frameCount % 2 == 0) {
                    if (payouts[5] != 0) {
                        bobOffset = 2;
                    }
                    for (int i = 0; i <= 4; i++) {
                        if (paidLines[i]) {
                            girlSprite.sprite.drawFrame(g, overlayBase + i, girlSprite.x, girlSprite.y, 0, 0, 0);
                        }
                    }
                }
                drawCoins(g);
                // The panel lights alternate between frame clothFrame + 2 and the pair clothFrame
                // + 1 and + 3.
                if (frameCount % 2 == 0) {
                    sprites[10].drawFrame(g, clothFrame + 2, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                } else {
                    sprites[10].drawFrame(g, clothFrame + 1, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                    sprites[10].drawFrame(g, clothFrame + 3, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                }
                if (frameCount % 4 < 2) {
                    girlSprite.sprite.drawFrame(g, 2, girlSprite.x, girlSprite.y, 0, 0, 0);
                    return;
                }
                break;
            // Spinning reels. shakeTimer 6 or 12 forces one redraw. The static parts, held columns
            // included, are redrawn on frames 1, 5 and 10 or on request, and each spinning column
            // cycles sprite frames 1 to 3, offset by its column so the columns are out of step.
            case 2:
                if (shakeTimer == 6) {
                    shakeTimer = 0;
                    needsRedraw = true;
                }
                if (shakeTimer == 12) {
                    countedWin = 0;
                    shakeTimer = 6;
                    needsRedraw = true;
                }
                if (frameCount == 10 || needsRedraw) {
                    drawBackground(g);
                    messageId = 0;
                }
                if (frameCount == 1 || frameCount == 5 || frameCount == 10 || needsRedraw) {
                    drawBackground(g);
                    if (!columnSpins[0]) {
                        sprites[11].drawFrame(g, 0, girlSprite.x + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                    }
                    if (!columnSpins[1]) {
                        sprites[11].drawFrame(g, 0, girlSprite.x + cardStepX + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                    }
                    if (!columnSpins[2]) {
                        sprites[11].drawFrame(g, 0, girlSprite.x + cardStepX * 2 + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                    }
                    if (maxLines > 1) {
                        girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                    }
                    if (maxLines == 1) {
                        girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                    }
                    if (!columnSpins[0]) {
                        for (int row = 0; row < 3; row++) {
                            sprites[6].drawFrame(g, grid[row][0], girlSprite.x + cardX, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                        }
                    }
                    if (!columnSpins[1]) {
                        for (int row = 0; row < 3; row++) {
                            sprites[6].drawFrame(g, grid[row][1], girlSprite.x + cardX + cardStepX, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                        }
                    }
                    if (!columnSpins[2]) {
                        for (int row = 0; row < 3; row++) {
                            sprites[6].drawFrame(g, grid[row][2], girlSprite.x + cardX + cardStepX * 2, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                        }
                    }
                    girlSprite.sprite.drawFrame(g, 0, girlSprite.x, girlSprite.y, 0, 0, 0);
                    if (girlOffsets[girlIndex][0] > 0) {
                        sprites[0].drawFrame(g, 0, girlSprite.x + girlOffsets[girlIndex][0], girlSprite.y + girlOffsets[girlIndex][1], 0, 0, 0);
                    }
                    sprites[10].drawFrame(g, clothFrame, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                    sprites[10].drawFrame(g, 0, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                    if (screenId == 105) {
                        sprites[3].drawFrame(g, 1, girlSprite.x + girlDrawX, girlSprite.y + girlDrawY, 0, 0, 0);
                    }
                    drawCoins(g);
                    needsRedraw = false;
                }
                drawDisabledButtons(g);
                drawCoinsHud(g, 0);
                for (int i = 0; i < 3; i++) {
                    if (columnSpins[i]) {
                        sprites[11].drawFrame(g, (frame + i) % 3 + 1, girlSprite.x + cardStepX * i + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                        // Clipping to the column window limits the girl overlay redraw to that
                        // column.
                        g.setClip(girlSprite.x + cardStepX * i + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], cardStepX, 80);
                        girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                        g.setClip(0, 0, 176, 220);
                    }
                }
                girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                for (int line = 1; line <= activeLines; line++) {
                    girlSprite.sprite.drawFrame(g, overlayBase + line - 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                }
                for (int column = 0; column < 3; column++) {
                    if (!columnSpins[column] && specialMode == 1) {
                        girlSprite.sprite.drawFrame(g, overlayBase - 1, girlSprite.x + cardStepX * column, girlSprite.y, 0, 0, 0);
                    }
                }
                drawMessage(g);
                return;
            // Stop sequence over frames 1 to 24: column 0 lands during 1 to 9, column 1 during 10
            // to 19 and column 2 during 20 to 24, each with offsets -6, -3, -1, 2, 0 over its
            // first five frames. In hold mode a held column's period is skipped by jumping frame
            // and frameCount ahead.
            case 3: {
                if (needsRedraw) {
                    drawBackground(g);
                    sprites[11].drawFrame(g, 0, girlSprite.x + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                    sprites[11].drawFrame(g, 0, girlSprite.x + cardStepX + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                    sprites[11].drawFrame(g, 0, girlSprite.x + cardStepX * 2 + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                    if (maxLines > 1) {
                        girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                    }
                    for (int row = 0; row < 3; row++) {
                        sprites[6].drawFrame(g, grid[row][0], girlSprite.x + cardX, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                    }
                    for (int row = 0; row < 3; row++) {
                        sprites[6].drawFrame(g, grid[row][1], girlSprite.x + cardX + cardStepX, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                    }
                    for (int row = 0; row < 3; row++) {
                        sprites[6].drawFrame(g, grid[row][2], girlSprite.x + cardX + cardStepX * 2, girlSprite.y + cardY + row * cardStepY, 0, 0, 0);
                    }
                    messageId = 0;
                    sprites[10].drawFrame(g, clothFrame, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                    drawDisabledButtons(g);
                    needsRedraw = false;
                }
                int offset = 0;
                // each column stops in turn with a small bounce
                if (frame < 10) {
                    if (specialMode == 1 && !columnSpins[0]) {
                        frameCount = 10;
                        frame = 10;
                    }
                    if (columnSpins[1]) {
                        sprites[11].drawFrame(g, (frameCount + 1) % 3 + 1, girlSprite.x + cardStepX + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                        g.setClip(girlSprite.x + cardStepX + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], cardStepX, 80);
                        girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                        g.setClip(0, 0, 176, 220);
                    }
                    if (columnSpins[2]) {
                        sprites[11].drawFrame(g, (frameCount + 2) % 3 + 1, girlSprite.x + cardStepX * 2 + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                        g.setClip(girlSprite.x + cardStepX * 2 + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], cardStepX, 80);
                        girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                        g.setClip(0, 0, 176, 220);
                    }
                    sprites[11].drawFrame(g, 0, girlSprite.x + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                    switch (frame) {
                        case 1:
                            offset = -6;
                            break;
                        case 2:
                            offset = -3;
                            break;
                        case 3:
                            offset = -1;
                            break;
                        case 4:
                            offset = 2;
                            break;
                        case 5:
                            offset = 0;
                            break;
                        default:
                            break;
                    }
                    g.setClip(girlSprite.x + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], cardStepX, 80);
                    if (maxLines == 1) {
                        girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                    }
                    g.setClip(0, 0, 176, 220);
                    for (int row = 0; row < 3; row++) {
                        sprites[6].drawFrame(g, grid[row][0], girlSprite.x + cardX, girlSprite.y + cardY + row * cardStepY + offset, 0, 0, 0);
                    }
                } else if (frame < 20) {
                    if (specialMode == 1 && !columnSpins[1]) {
                        frameCount = 19;
                        frame = 19;
                    }
                    sprites[11].drawFrame(g, 0, girlSprite.x + cardStepX + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                    if (columnSpins[2]) {
                        sprites[11].drawFrame(g, (frameCount + 2) % 3 + 1, girlSprite.x + cardStepX * 2 + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                        g.setClip(girlSprite.x + cardStepX * 2 + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], cardStepX, 80);
                        girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                        g.setClip(0, 0, 176, 220);
                    }
                    switch (frame) {
                        case 10:
                            offset = -6;
                            break;
                        case 11:
                            offset = -3;
                            break;
                        case 12:
                            offset = -1;
                            break;
                        case 13:
                            offset = 2;
                            break;
                        case 14:
                            offset = 0;
                            break;
                        default:
                            break;
                    }
                    g.setClip(girlSprite.x + cardStepX + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], cardStepX, 80);
                    girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                    g.setClip(0, 0, 176, 220);
                    for (int row = 0; row < 3; row++) {
                        sprites[6].drawFrame(g, grid[row][1], girlSprite.x + cardX + cardStepX, girlSprite.y + cardY + row * cardStepY + offset, 0, 0, 0);
                    }
                } else if (frame < 25) {
                    sprites[11].drawFrame(g, 0, girlSprite.x + cardStepX * 2 + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], 0, 0, 0);
                    if (specialMode == 1 && !columnSpins[2]) {
                        frameCount = 24;
                        frame = 24;
                    }
                    switch (frame) {
                        case 20:
                            offset = -6;
                            break;
                        case 21:
                            offset = -3;
                            break;
                        case 22:
                            offset = -1;
                            break;
                        case 23:
                            offset = 2;
                            break;
                        case 24:
                            offset = 0;
                            break;
                        default:
                            break;
                    }
                    g.setClip(girlSprite.x + cardStepX * 2 + reelOffsetX[girlIndex], girlSprite.y + reelOffsetY[girlIndex], cardStepX, 80);
                    girlSprite.sprite.drawFrame(g, 1, girlSprite.x, girlSprite.y, 0, 0, 0);
                    g.setClip(0, 0, 176, 220);
                    for (int row = 0; row < 3; row++) {
                        sprites[6].drawFrame(g, grid[row][2], girlSprite.x + cardX + cardStepX * 2, girlSprite.y + cardY + row * cardStepY + offset, 0, 0, 0);
                    }
                } else {
                    // From frame 25 on: every column spins again, a hold state of -1 becomes 0 and
                    // any holds become -1 so the next spin cannot hold, and, if no challenge is
                    // running, the next challenge is rolled.
                    MainCanvas.soundManager.stopSound();
                    columnSpins[0] = true;
                    columnSpins[1] = true;
                    columnSpins[2] = true;
                    if (holdCount == -1) {
                        holdCount = 0;
                    }
                    if (holdCount > 0) {
                        holdCount = -1;
                    }
                    if (resultState == 0) {
                        // A challenge kind 1 to 8 survives only after 15 spins without one, with
                        // at least 200 coins for the fee kinds 5 to 8, and when a draw in 0..99 is
                        // at most 20, so 21 in 100 eligible stops keep it.
                        roundKind = randomRange(0, 9);
                        if (sinceRollCount < 15) {
                            roundKind = 0;
                        }
                        if (coins < 200 && roundKind >= 5) {
                            roundKind = 0;
                        }
                        if (randomRange(0, 100) > 20) {
                            roundKind = 0;
                        }
                        if (roundKind > 0 && roundKind <= 8) {
                            sinceRollCount = 0;
                        }
                    }
                }
                // Offset 2 marks the landing frame (4, 13 or 23), so frame / 10 names the column.
                // Example: frame 13 sets bit 1, which has value 2.
                if (offset == 2) {
                    stoppedColumns |= 1 << frame / 10;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts the slide between the play and reveal views on screen 101 and sets the HUD panel
     * moving. holdFlag follows whether a challenge is running, and stepCount restarts for the
     * reveal messages.
     */
    final void switchView() {
        transition = 1;
        if (phase == 0) {
            nextState = 7;
            animState = 1;
        } else {
            panelFrame = 6;
            animState = -1;
            if (resultState == 0) {
                lineState = 0;
                nextState = 0;
            } else {
                nextState = 1;
                lineState = 1;
            }
        }
        if (resultState == 0) {
            holdFlag = 0;
        } else {
            holdFlag = 1;
        }
        // Both branches end with nextState 7. When the panel opens from the play view, drawHud
        // then sets lineState 7 and leaves the panel fully open.
        nextState = 7;
        messageId = 0;
        stepCount = 0;
        setScreen(101);
    }

    private static int randomRange(int min, int max) {
        // Returns a value from min up to max - 1. Example: randomRange(0, 99) gives 0 to 98.
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    final void setScreen(int screen) {
        // paintFrame adds 1 before dispatching, so the new screen sees frameCount 1 on its first
        // frame.
        screenId = screen;
        frameCount = 0;
    }

    /**
     * Draws the five number displays: chips, lines, the counted win (0 while the reels stop), the
     * bet, and holds (negative values shown as 0). A display whose x is below 0 is not drawn; the
     * third argument of encodeNumber differs per display.
     */
    private void drawCoins(Graphics g) {
        int align = 0;
        for (int i = 0; i < 5; i++) {
            int value = -1;
            if (coinIcons[i].sprite != null) {
                switch (i) {
                    case 0:
                        value = chipCount;
                        align = 2;
                        break;
                    case 1:
                        align = 1;
                        value = activeLines;
                        break;
                    case 2:
                        value = countedWin;
                        if (screenId == 106) {
                            value = 0;
                        }
                        align = 4;
                        break;
                    case 3:
                        align = 3;
                        value = betAmount;
                        break;
                    case 4:
                        value = holdCount;
                        align = 1;
                        if (holdCount < 0) {
                            value = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (value != -1 && coinIcons[i].x > -1) {
                    coinIcons[i].sprite.drawText(g, MainCanvas.encodeNumber(value, 10, align, 0), girlSprite.x + coinIcons[i].x, girlSprite.y + coinIcons[i].y, 4);
                }
            }
        }
    }

    /**
     * Draws the top panel and runs its animation, driven by panelFrame, animState, lineState and
     * nextState.
     */
    private void drawHud(Graphics g) {
        // Panel fully open while opening: the new content in nextState is committed. When
        // nextState is 7 the panel stays open (animState 0); otherwise animState becomes -1 and
        // the panel closes to show the new content.
        if (panelFrame == 6 && animState > 0) {
            sprites[4].drawTile(g, 0, 4, 72, 0, 0);
            if (animState == 1) {
                sprites[2].setPalette(0);
                sprites[2].drawFrame(g, panelFrame * 2, 54, 3, 0, 0, 0);
            }
            lineState = nextState;
            if (nextState != 7) {
                animState = -1;
                return;
            }
            animState = 0;
            return;
        }
        if (panelFrame > 0) {
            if (phase == 0 && transition == 0) {
                sprites[4].drawTile(g, 0, 4, 72, 0, 0);
            }
            idleTimer = 0;
            switch (lineState) {
                case 0:
                    sprites[2].setPalette(0);
                    sprites[2].drawFrame(g, panelFrame * 2, 54, 3, 0, 0, 0);
                    break;
                case 1:
                case 2:
                    sprites[2].setPalette(1);
                    sprites[2].drawFrame(g, panelFrame * 2, 54, 3, 0, 0, 0);
                    break;
                default:
                    break;
            }
            panelFrame += animState;
            if (!blinkAnim.isFinished()) {
                blinkAnim.advance();
                return;
            }
        } else {
            if (animState == -1) {
                animState = 0;
            }
            if (screenId >= 100 && !MainCanvas.challengeMode) {
                idleTimer++;
            }
            switch (lineState) {
                case 0:
                    sprites[2].setPalette(0);
                    sprites[2].drawFrame(g, 0, 54, 3, 0, 0, 0);
                    if (!blinkAnim.isFinished()) {
                        blinkAnim.draw(g);
                        blinkAnim.advance();
                    }
                    // Stage hints, using the same 100-coin reserve as the purchase check: text 104
                    // when enough is spare, text 103 when only the bare cost is covered, text 105
                    // for the last stage, and text 231 with the cost when even that is short. Text
                    // 165 shows once nothing is left to buy.
                    if (lastIndex - flippedCount > 0 && !allRevealed) {
                        if (coins >= clothCost[lastIndex - movesLeft]) {
                            if (coins >= clothCost[lastIndex - movesLeft] + 100) {
                                if (lastIndex - flippedCount == 1) {
                                    MainCanvas.uiSprite.drawText(g, MainCanvas.textData[105], 63, 7, 20);
                                    break;
                                }
                                // Text 104 is placed 8 px further left for language indices 4 and
                                // 5.
                                if (MainCanvas.languageIndex != 5 && MainCanvas.languageIndex != 4) {
                                    MainCanvas.uiSprite.drawText(g, MainCanvas.textData[104], 68, 7, 20);
                                    break;
                                }
                                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[104], 60, 7, 20);
                                break;
                            }
                            if (lastIndex - flippedCount == 1) {
                                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[105], 63, 7, 20);
                                break;
                            }
                            MainCanvas.uiSprite.drawText(g, MainCanvas.textData[103], 68, 7, 20);
                            break;
                        }
                        MainCanvas.formatText(MainCanvas.textData[231], MainCanvas.textData[232],
                                MainCanvas.encodeNumber(clothCost[lastIndex - movesLeft], 10, -1, 0), MainCanvas.textBuffer);
                        MainCanvas.uiSprite.drawText(g, MainCanvas.textBuffer, 166, 7, 24);
                        break;
                    }
                    MainCanvas.uiSprite.drawText(g, MainCanvas.textData[165], 113, 7, 17);
                    break;
                case 1:
                    sprites[2].setPalette(1);
                    sprites[2].drawFrame(g, 0, 54, 3, 0, 0, 0);
                    if (!blinkAnim.isFinished()) {
                        blinkAnim.draw(g);
                        blinkAnim.advance();
                    }
                    // Challenge progress per kind: spins left with collected target cards, paying
                    // lines so far, spins left with the prize, the three target cards, the running
                    // prize betValue * remaining, or spins left with the pool.
                    switch (roundKind) {
                        case 1:
                        case 2:
                            MainCanvas.digitSprite.drawText(g, MainCanvas.encodeNumber(remaining, 10, -1, 0), 59, 1, 20);
                            MainCanvas.digitSprite.drawString(g, String.valueOf(targetTotal - remainingTarget), 123, 4, 20);
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[193], 74, 8, 20);
                            MainCanvas.uiSprite.drawString(g, "/ " + targetTotal, 135, 7, 20);
                            sprites[8].drawFrame(g, targetCard + 1, 154, 5, 0, 0, 0);
                            break;
                        case 3:
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[198], 173, 8, 24);
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[193], 74, 8, 20);
                            MainCanvas.digitSprite.drawString(g, String.valueOf(remaining), 62, 1, 20);
                            MainCanvas.digitSprite.drawString(g, String.valueOf(countHit), 121, 1, 20);
                            MainCanvas.uiSprite.drawString(g, "/ " + maxCount, 132, 7, 20);
                            break;
                        case 4:
                            MainCanvas.digitSprite.drawString(g, String.valueOf(remaining), 62, 4, 20);
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[196], 74, 8, 20);
                            MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(betValue, 10, -1, 0), 163, 7, 24);
                            break;
                        case 5:
                            MainCanvas.formatText(MainCanvas.textData[195], MainCanvas.encodeNumber(targetTotal, 10, -1, 0), MainCanvas.textBuffer, MainCanvas.textBuffer);
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textBuffer, 65, 7, 20);
                            sprites[8].drawFrame(g, targetCard + 1, 124, 5, 0, 0, 0);
                            sprites[8].drawFrame(g, targetCard2 + 1, 140, 5, 0, 0, 0);
                            sprites[8].drawFrame(g, targetCard3 + 1, 156, 5, 0, 0, 0);
                            break;
                        case 6:
                        case 7:
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[194], 76, 8, 20);
                            MainCanvas.digitSprite.drawText(g, MainCanvas.encodeNumber(remaining, 10, -1, 0), 59, 1, 20);
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[199], 101 + (MainCanvas.languageIndex == 3 ? 5 : 0), 8, 20);
                            MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(betValue * remaining, 10, -1, 0), 168, 7, 24);
                            break;
                        case 8:
                            MainCanvas.digitSprite.drawString(g, String.valueOf(remaining), 62, 4, 20);
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[193], 74, 8, 20);
                            MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(bonusPool, 10, -1, 0), 125, 7, 20);
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[200], 145, 8, 20);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    sprites[2].setPalette(1);
                    sprites[2].drawFrame(g, 0, 54, 3, 0, 0, 0);
                    if (!blinkAnim.isFinished()) {
                        blinkAnim.draw(g);
                        blinkAnim.advance();
                    }
                    // Challenge description per kind, from text 153 + kind - 1, with the target
                    // card shown as an inline icon where the kind has one.
                    switch (roundKind) {
                        case 1:
                        case 2:
                            MainCanvas.formatText(MainCanvas.textData[153 + roundKind - 1], MainCanvas.encodeNumber(targetTotal, 10, -1, 0),
                                    MainCanvas.encodeNumber(cardTarget, 10, -1, 0), MainCanvas.textBuffer);
                            textArgs[0] = targetCard + 1;
                            MainCanvas.cursorSprite.drawTextWithIcons(g, MainCanvas.textBuffer, 63, 8, 20, sprites[8], textArgs);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            MainCanvas.formatText(MainCanvas.textData[153 + roundKind - 1], MainCanvas.encodeNumber(betValue, 10, -1, 0),
                                    MainCanvas.textBuffer, MainCanvas.textBuffer);
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textBuffer, 73, 8, 20);
                            break;
                        case 6:
                        case 7:
                            MainCanvas.formatText(MainCanvas.textData[153 + roundKind - 1], MainCanvas.encodeNumber(targetTotal, 10, -1, 0),
                                    MainCanvas.encodeNumber(cardTarget, 10, -1, 0), MainCanvas.textBuffer);
                            textArgs[0] = targetCard + 1;
                            MainCanvas.cursorSprite.drawTextWithIcons(g, MainCanvas.textBuffer, 73, 8, 20, sprites[8], textArgs);
                            break;
                        case 8:
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[153 + roundKind - 1], 63, 8, 20);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // An opening request keeps moving the panel up from 0.
            if (animState > 0) {
                panelFrame += animState;
                return;
            }
            if (idleTimer >= 100) {
                if (lineState == 1) {
                    nextState = 2;
                    animState = 1;
                } else if (lineState == 2) {
                    nextState = 1;
                    animState = 1;
                }
                idleTimer = 0;
            }
        }
    }

    /**
     * Scores the grid. Active lines are checked in the order middle, top, bottom, falling
     * diagonal, rising diagonal; each paying line fills its payouts slot and adds to totalPayout
     * and to countHit. Wild cards on the active horizontal lines add the slot 5 prize when there
     * are three or more. With a challenge running, its counters are then updated.
     */
    private void scoreRound() {
        if (resultState == 0) {
            sinceRollCount++;
        }
        roundPayout = 0;
        totalPayout = 0;
        matchCount = 0;
        for (int j = 0; j < 6; j++) {
            payouts[j] = 0;
        }
        if (activeLines >= 1) {
            if (grid[1][0] == wildCard) {
                matchCount++;
            }
            if (grid[1][1] == wildCard) {
                matchCount++;
            }
            if (grid[1][2] == wildCard) {
                matchCount++;
            }
            if (findComboValue(grid[1][0], grid[1][1], grid[1][2]) >= 0) {
                payouts[0] = calcPayout(findComboValue(grid[1][0], grid[1][1], grid[1][2]));
                totalPayout += payouts[0];
                if (payouts[0] > 0) {
                    countHit++;
                }
            }
        }
        if (activeLines >= 2) {
            if (grid[0][0] == wildCard) {
                matchCount++;
            }
            if (grid[0][1] == wildCard) {
                matchCount++;
            }
            if (grid[0][2] == wildCard) {
                matchCount++;
            }
            if (findComboValue(grid[0][0], grid[0][1], grid[0][2]) >= 0) {
                payouts[1] = calcPayout(findComboValue(grid[0][0], grid[0][1], grid[0][2]));
                totalPayout += payouts[1];
                if (payouts[1] > 0) {
                    countHit++;
                }
            }
        }
        if (activeLines >= 3) {
            if (grid[2][0] == wildCard) {
                matchCount++;
            }
            if (grid[2][1] == wildCard) {
                matchCount++;
            }
            if (grid[2][2] == wildCard) {
                matchCount++;
            }
            if (findComboValue(grid[2][0], grid[2][1], grid[2][2]) >= 0) {
                payouts[2] = calcPayout(findComboValue(grid[2][0], grid[2][1], grid[2][2]));
                totalPayout += payouts[2];
                if (payouts[2] > 0) {
                    countHit++;
                }
            }
        }
        if (activeLines >= 4 && findComboValue(grid[0][0], grid[1][1], grid[2][2]) >= 0) {
            payouts[3] = calcPayout(findComboValue(grid[0][0], grid[1][1], grid[2][2]));
            totalPayout += payouts[3];
            if (payouts[3] > 0) {
                countHit++;
            }
        }
        if (activeLines >= 5 && findComboValue(grid[2][0], grid[1][1], grid[0][2]) >= 0) {
            payouts[4] = calcPayout(findComboValue(grid[2][0], grid[1][1], grid[0][2]));
            totalPayout += payouts[4];
            if (payouts[4] > 0) {
                countHit++;
            }
        }
        // Only paying lines keep their overlay flag.
        for (int j = 0; j <= 4; j++) {
            if (payouts[j] > 0) {
                paidLines[j] = true;
            } else {
                paidLines[j] = false;
            }
        }
        if (matchCount >= 3) {
            // The three-wild prize uses the paytable code one above the wild card index.
            payouts[5] = calcPayout((short) (wildCard + 1));
            totalPayout += payouts[5];
            if (payouts[5] > 0) {
                countHit++;
            }
        }
        if (totalPayout > 0) {
            freeSpin = false;
        }
        cardMatched = false;
        if (totalPayout > 99999) {
            totalPayout = 99999;
        }
        roundPayout = totalPayout;
        coinsSnapshot = coins;
        // Challenge kinds below 5, and kind 8, collect every spin's payout in bonusPool.
        if (resultState == 1 && (roundKind < 5 || roundKind == 8)) {
            bonusPool += totalPayout;
        }
        // Each occurrence of targetCard on an active horizontal line lowers remainingTarget,
        // floored at 0.
        if (!freeSpin && resultState == 1) {
            if (activeLines >= 1) {
                if (grid[1][0] == targetCard) {
                    remainingTarget--;
                    cardMatched = true;
                }
                if (grid[1][1] == targetCard) {
                    remainingTarget--;
                    cardMatched = true;
                }
                if (grid[1][2] == targetCard) {
                    remainingTarget--;
                    cardMatched = true;
                }
            }
            if (activeLines >= 2) {
                if (grid[0][0] == targetCard) {
                    remainingTarget--;
                    cardMatched = true;
                }
                if (grid[0][1] == targetCard) {
                    remainingTarget--;
                    cardMatched = true;
                }
                if (grid[0][2] == targetCard) {
                    remainingTarget--;
                    cardMatched = true;
                }
            }
            if (activeLines >= 3) {
                if (grid[2][0] == targetCard) {
                    remainingTarget--;
                    cardMatched = true;
                }
                if (grid[2][1] == targetCard) {
                    remainingTarget--;
                    cardMatched = true;
                }
                if (grid[2][2] == targetCard) {
                    remainingTarget--;
                    cardMatched = true;
                }
            }
            if (remainingTarget < 0) {
                remainingTarget = 0;
            }
            // Kind 5 starts from 0, so after the floor remainingTarget counts how many of the
            // three target cards are on the middle row, from 0 to 3.
            if (roundKind == 5) {
                if (grid[1][0] == targetCard || grid[1][1] == targetCard || grid[1][2] == targetCard) {
                    remainingTarget++;
                }
                if (grid[1][0] == targetCard2 || grid[1][1] == targetCard2 || grid[1][2] == targetCard2) {
                    remainingTarget++;
                }
                if (grid[1][0] == targetCard3 || grid[1][1] == targetCard3 || grid[1][2] == targetCard3) {
                    remainingTarget++;
                }
            }
            // Kind 6 counts spins that show the card and kind 7 spins without it; other kinds
            // count down their spins.
            if (roundKind == 6) {
                if (cardMatched) {
                    remaining++;
                }
            } else if (roundKind == 7) {
                if (!cardMatched) {
                    remaining++;
                }
            } else {
                remaining--;
            }
            // During a challenge, a jackpot paid on this spin resets the prize to the base formula
            // used in setup step 9.
            if (jackpot) {
                jackpotValue = cardTable[specialIndex][0] * maxChips * (cardTable[specialIndex][0] * maxChips)
                        * multipliers[MainCanvas.selectedStage][MainCanvas.selectedLevel];
            }
        }
    }

    /**
     * Runs a panel action: 0 add chip, 1 max bet, 2 spin at once, 3 to 5 hold or release a column,
     * 20 spin with the flash, 30 switch views. updateButtons runs first so the enable flags match
     * the current coins.
     */
    private void applyAction(int idx, boolean playAudio) {
        updateButtons();
        switch (idx) {
            case 0:
                pressed = 1;
                if (enabledActions[0]) {
                    // A chip costs 2 * holdCount coins while holding, else 1.
                    if (holdCount > 0) {
                        coins -= holdCount * 2;
                    } else {
                        coins--;
                    }
                    if (playAudio) {
                        MainCanvas.soundManager.playSound(10);
                    }
                    if (chipCount < maxChips) {
                        chipCount++;
                    }
                    // Lines grow with each chip after the first: 1 chip gives 1 line, and 3 chips
                    // give 3 lines on a machine with 3 or more.
                    if (activeLines < maxLines && chipCount > 1) {
                        activeLines++;
                    }
                    if (holdCount > 0) {
                        betAmount = chipCount * (holdCount * 2);
                    } else {
                        betAmount = chipCount;
                    }
                    for (int i = 1; i <= 5; i++) {
                        if (i <= activeLines) {
                            paidLines[i - 1] = true;
                        } else {
                            paidLines[i - 1] = false;
                        }
                    }
                    // At full chips the cursor moves to spin.
                    if (chipCount == maxChips) {
                        poseIndex = 2;
                        return;
                    }
                }
                break;
            case 1:
                if (enabledActions[1]) {
                    if (playAudio) {
                        MainCanvas.soundManager.playSound(19);
                    }
                    poseIndex = 2;
                    // Screen 100 adds the missing chips one per frame.
                    waitTurns = maxChips - chipCount;
                    if (holdCount > 0) {
                        betAmount = chipCount * (holdCount * 2);
                    } else {
                        betAmount = chipCount;
                    }
                    for (int i = 1; i <= 5; i++) {
                        if (i <= activeLines) {
                            paidLines[i - 1] = true;
                        } else {
                            paidLines[i - 1] = false;
                        }
                    }
                }
                break;
            case 2:
                if (enabledActions[2]) {
                    if (holdCount > 0) {
                        betAmount = chipCount * (holdCount * 2);
                    } else {
                        betAmount = chipCount;
                    }
                    spinCount++;
                    totalWagered += chipCount;
                    totalPayout = 0;
                    countedWin = 0;
                    MainCanvas.soundManager.playSound(musicTrack);
                    setScreen(105);
                    return;
                }
                break;
            case 3:
                // Holding a spinning column costs the current betAmount and raises holdCount, up
                // to 2; releasing a held column refunds half of betAmount. Example: with 2 chips
                // and bet 2, the first hold costs 2 and the bet becomes 4; a second costs 4 and
                // the bet becomes 8. Only column 0 also checks hold mode here.
                if (specialMode == 1 && holdCount >= 0 && holdCount < 2 && columnSpins[0] && enabledActions[3]) {
                    if (playAudio) {
                        MainCanvas.soundManager.playSound(13);
                    }
                    coins -= betAmount;
                    columnSpins[0] = false;
                    holdCount++;
                } else if (holdCount >= 0 && !columnSpins[0] && !enabledActions[3]) {
                    if (playAudio) {
                        MainCanvas.soundManager.playSound(13);
                    }
                    coins += betAmount / 2;
                    columnSpins[0] = true;
                    holdCount--;
                }
                if (holdCount > 0) {
                    betAmount = chipCount * (holdCount * 2);
                    return;
                }
                betAmount = chipCount;
                return;
            case 4:
                if (holdCount >= 0 && holdCount < 2 && columnSpins[1] && enabledActions[4]) {
                    if (playAudio) {
                        MainCanvas.soundManager.playSound(13);
                    }
                    coins -= betAmount;
                    columnSpins[1] = false;
                    holdCount++;
                } else if (holdCount >= 0 && !columnSpins[1] && !enabledActions[4]) {
                    if (playAudio) {
                        MainCanvas.soundManager.playSound(13);
                    }
                    coins += betAmount / 2;
                    columnSpins[1] = true;
                    holdCount--;
                }
                if (holdCount > 0) {
                    betAmount = chipCount * (holdCount * 2);
                    return;
                }
                betAmount = chipCount;
                return;
            case 5:
                if (holdCount >= 0 && holdCount < 2 && columnSpins[2] && enabledActions[5]) {
                    if (playAudio) {
                        MainCanvas.soundManager.playSound(13);
                    }
                    coins -= betAmount;
                    columnSpins[2] = false;
                    holdCount++;
                } else if (holdCount >= 0 && !columnSpins[2] && !enabledActions[5]) {
                    if (playAudio) {
                        MainCanvas.soundManager.playSound(13);
                    }
                    coins += betAmount / 2;
                    columnSpins[2] = true;
                    holdCount--;
                }
                if (holdCount > 0) {
                    betAmount = chipCount * (holdCount * 2);
                    return;
                }
                betAmount = chipCount;
                return;
            case 20:
                // Like action 2, but through the flash screen 125; the spin is counted there when
                // the flash ends.
                if (enabledActions[2]) {
                    if (holdCount > 0) {
                        betAmount = chipCount * (holdCount * 2);
                    } else {
                        betAmount = chipCount;
                    }
                    flashAnim.start(0);
                    totalPayout = 0;
                    countedWin = 0;
                    setScreen(125);
                    return;
                }
                break;
            case 30:
                if (!MainCanvas.challengeMode) {
                    poseIndex = 2;
                    switchView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called after scoring while a challenge runs; sets resultState to 2 (won) or 3 (lost) when
     * the kind's end condition is met. When both checks hit on the same spin, the second
     * assignment decides.
     */
    private void checkSpecialOutcome() {
        switch (roundKind) {
            // Kind 1: collecting all targets wins; running out of spins first loses.
            case 1:
                if (remaining == 0) {
                    resultState = 3;
                }
                if (remainingTarget == 0) {
                    resultState = 2;
                    return;
                }
                break;
            // Kind 2: surviving all spins wins; collecting all targets loses.
            case 2:
                if (remaining == 0) {
                    resultState = 2;
                }
                if (remainingTarget == 0) {
                    resultState = 3;
                    return;
                }
                break;
            // Kind 3: enough paying lines win; running out of spins loses.
            case 3:
                if (remaining == 0) {
                    resultState = 3;
                }
                if (countHit >= maxCount) {
                    resultState = 2;
                    return;
                }
                break;
            // Kind 4: a paying line loses; surviving all spins wins the prize.
            case 4:
                if (remaining == 0) {
                    resultState = 2;
                }
                if (countHit >= maxCount) {
                    resultState = 3;
                    return;
                }
                break;
            case 5:
                // Kind 5 ends after one spin: enough target cards on the middle row win betValue;
                // otherwise the pool is emptied.
                if (remainingTarget < targetTotal) {
                    resultState = 3;
                    bonusPool = 0;
                    return;
                }
                resultState = 2;
                bonusPool = betValue;
                return;
            case 6:
                // Kind 6 ends on the first spin without the card, kind 7 on the first spin with
                // it. The run counted so far times betValue is the prize, and a run of 0 loses.
                bonusPool = betValue * remaining;
                if (!cardMatched) {
                    if (betValue * remaining > 0) {
                        resultState = 2;
                        return;
                    }
                    resultState = 3;
                    return;
                }
                break;
            case 7:
                bonusPool = betValue * remaining;
                if (cardMatched) {
                    if (betValue * remaining > 0) {
                        resultState = 2;
                        return;
                    }
                    resultState = 3;
                    return;
                }
                break;
            case 8:
                // Kind 8 ends when the spins run out and is won when the pool is above half the
                // fee. Example: with a fee of 80, a pool of 41 wins and 40 loses.
                if (remaining == 0) {
                    resultState = 3;
                    if (bonusPool > limit / 2) {
                        resultState = 2;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes the enable flags. coins already has the bet deducted, so each check compares the
     * full cost of the new bet with coins + betAmount.
     */
    private void updateButtons() {
        int chips = chipCount > 0 ? chipCount : 1;
        int betFactor = holdCount > 0 ? holdCount << 1 : 1;
        if (chipCount == 0) {
            enabledActions[2] = false;
        } else {
            enabledActions[2] = true;
        }
        // Example: 2 chips placed (bet 2), no holds, 3 coins left: a third chip needs 3 - 2 = 1,
        // so it is enabled.
        if (chipCount != maxChips && coins >= (chipCount + 1) * betFactor - betAmount) {
            enabledActions[0] = true;
        } else {
            enabledActions[0] = false;
        }
        if (chipCount != maxChips && coins >= maxChips * betFactor - betAmount) {
            enabledActions[1] = true;
        } else {
            enabledActions[1] = false;
        }
        if (specialMode == 1) {
            for (int idx = 0; idx < 3; idx++) {
                // Holding needs chips * 2 * (holdCount + 1) in total, since the shift binds looser
                // than the addition. Example: 2 chips, no holds and bet 2 need 4 - 2 = 2 coins.
                if (columnSpins[idx] && holdCount >= 0 && holdCount != 2 && coins >= chips * (holdCount + 1 << 1) - betAmount) {
                    enabledActions[3 + idx] = true;
                } else {
                    enabledActions[3 + idx] = false;
                }
            }
        }
    }

    // draws the selection cursor for the current button
    private void drawButtonCursor(Graphics g) {
        // For panel buttons the cursor sits at module 0 of the button's frame, 4 px lower while
        // pressed; target 20 is next to the flash, and target 30 is at a fixed spot offset per
        // level.
        if (poseIndex < 20) {
            if (pressed > 0) {
                sprites[10].drawFrame(g, clothFrame + 1 + poseIndex, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
            }
            sprites[3].drawFrame(g, 0, girlSprite.x + sprites[10].moduleX(clothFrame + 1 + poseIndex, 0) + 1 + clothOffsetX[MainCanvas.selectedStage],
                    220 - sprites[10].frameHeight(5) + sprites[10].moduleY(clothFrame + 1 + poseIndex, 0) + pressed * 4 + 6, 0, 0, 0);
            return;
        }
        if (poseIndex == 20) {
            sprites[3].drawFrame(g, 0, girlSprite.x + girlDrawX - 4, girlSprite.y + girlDrawY + 15, 0, 0, 0);
            return;
        }
        sprites[3].drawFrame(g, 0, 130 + poseOffsetX[MainCanvas.selectedLevel], 100 + poseOffsetY[MainCanvas.selectedLevel], 0, 0, 0);
    }

    // greys out the buttons that cannot be used
    private void drawDisabledButtons(Graphics g) {
        // Buttons 0 to 2 are checked always, hold buttons 3 to 5 only in hold mode; the overlay is
        // the button's frame clothFrame + 1 + n.
        for (int select = 0; select < 6; select++) {
            switch (select) {
                case 0:
                case 1:
                case 2:
                    if (!enabledActions[select]) {
                        sprites[10].drawFrame(g, clothFrame + 1 + select, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if (specialMode == 1 && !enabledActions[select]) {
                        sprites[10].drawFrame(g, clothFrame + 1 + select, girlSprite.x + clothOffsetX[MainCanvas.selectedStage], 220 - sprites[10].frameHeight(5), 0, 0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Picks one hint when no message above 2 is showing, in priority order: accepted challenges,
     * declined challenges, losses, one-chip bets, max bets, code-0 wins, and finally coins below
     * 25. Each chosen counter is reset.
     */
    private void checkHints() {
        if (messageId <= 2) {
            if (winStreak > 1) {
                winStreak = 0;
                messageId = 7;
                return;
            }
            if (failCount > 1) {
                failCount = 0;
                messageId = 6;
                return;
            }
            if (noWinStreak > 4) {
                noWinStreak = 0;
                messageId = 4;
                return;
            }
            if (lowStreak > 4) {
                lowStreak = 0;
                messageId = 5;
                return;
            }
            if (highStreak > 5) {
                highStreak = 0;
                messageId = 3;
                return;
            }
            if (idleCount > 1) {
                idleCount = 0;
                messageId = 10;
                return;
            }
            if (coins < 25) {
                messageId = 9;
            }
        }
    }

    /**
     * Draws text in a speech bubble whose right edge is the stage's dialogPos. The text is wrapped
     * to the space between x and that edge, and the bubble is 14 px wider than the text but not
     * past x. When the tail lies below the text, the bubble is centred on the tail. Example:
     * dialogPos {90, 67}, y 30 and text height 20: 67 > 55, so y becomes 52.
     */
    private void drawText(Graphics g, byte[] text, int x, int y, Sprite font, Sprite icons, int[] iconFrames, boolean prompt) {
        byte[] wrapped = wrapText(text, dialogPos[stageIndex][0] - x, font, icons, iconFrames);
        int width = font.textWidth(wrapped, -1) + 14;
        int height = font.textHeight(wrapped);
        if (dialogPos[stageIndex][0] - width < x) {
            width = dialogPos[stageIndex][0] - x;
        }
        if (dialogPos[stageIndex][1] > y + height + 5) {
            y = dialogPos[stageIndex][1] - height / 2 - 5;
        }
        drawBubble(g, dialogPos[stageIndex][0] - width, y, width, height + 9, 6, dialogPos[stageIndex][1] - y);
        if (prompt) {
            MainCanvas.iconSprite.drawFrame(g, 41, dialogPos[stageIndex][0] - 15, y + height + 4, 0, 0, 0);
        }
        if (icons == null) {
            font.drawText(g, wrapped, dialogPos[stageIndex][0] - (width >> 1) - 1, y + 11, 3);
            return;
        }
        font.drawTextWithIcons(g, wrapped, dialogPos[stageIndex][0] - (width >> 1) - 4, y + 8, 3, icons, iconFrames);
    }

    // inserts line breaks so the text fits into the given width
    private static byte[] wrapText(byte[] text, int width, Sprite font, Sprite icons, int[] iconFrames) {
        // The text goes through MainCanvas.formatText into MainCanvas.textBuffer, which is edited
        // in place and returned, so the result is overwritten by the next formatting call. Widths
        // add each glyph's module width minus its offset plus the font spacing; byte 124 instead
        // adds the width of the next inline icon.
        int pos = 0;
        int lineWidth = 0;
        int lastSpace = 0;
        int icon = 0;
        MainCanvas.formatText(text, null, null, null);
        // The buffer ends at byte 125.
        for (; MainCanvas.textBuffer[pos] != 125; pos++) {
            int c = MainCanvas.textBuffer[pos];
            if (c < 0) {
                c += 256;
            }
            if (c > 32) {
                if (c > 255) {
                    c = 0;
                }
                if (c == 124) {
                    lineWidth += icons.frameWidth(iconFrames[icon]) + font.frameModules[1];
                    icon++;
                } else {
                    int glyph = Sprite.charMap[c] & 0xff;
                    int sizeIndex = (font.frameModules[glyph << 2] & 0xff) << 1;
                    lineWidth += (font.moduleSizes[sizeIndex] & 0xff) - font.frameModules[(glyph << 2) + 1] + font.frameModules[1];
                }
            } else if (c == 32) {
                lastSpace = pos;
                lineWidth += (font.moduleSizes[0] & 0xff) + font.frameModules[1];
            } else if (c == 10) {
                lastSpace = 0;
                lineWidth = 0;
            }
            // A line wider than width - 10 px breaks at the last recorded break point: that byte
            // becomes 10 and scanning resumes after it. The icon counter steps back when the
            // current byte is an icon, since that icon will be measured again.
            if (lineWidth > width - 10 && lastSpace > 0) {
                if (MainCanvas.textBuffer[pos] == 124) {
                    icon--;
                }
                MainCanvas.textBuffer[lastSpace] = 10;
                pos = lastSpace;
                lastSpace = 0;
                lineWidth = 0;
            }
        }
        return MainCanvas.textBuffer;
    }

    /**
     * Maps messageId to a text. Messages 4 and 9 to 14 have five variants each, chosen by roll %
     * 5. Example: message 11 with roll 37 uses text 118 + 10 + 2 = 130.
     */
    private void drawMessage(Graphics g) {
        if (messageId > 0) {
            MainCanvas.uiSprite.setPalette(1);
            switch (messageId) {
                case 1:
                case 2:
                case 3:
                    drawText(g, MainCanvas.textData[105 + messageId], 1, 30, MainCanvas.uiSprite, null, textArgs, false);
                    break;
                case 4:
                    drawText(g, MainCanvas.textData[109 + roll % 5], 1, 30, MainCanvas.uiSprite, null, textArgs, false);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    drawText(g, MainCanvas.textData[109 + messageId], 1, 30, MainCanvas.uiSprite, null, textArgs, false);
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    drawText(g, MainCanvas.textData[118 + (messageId - 9) * 5 + roll % 5], 1, 30, MainCanvas.uiSprite, null, textArgs, false);
                    break;
                case 15:
                    drawText(g, MainCanvas.textData[252], 1, 30, MainCanvas.uiSprite, null, textArgs, false);
                    break;
                case 16:
                    drawText(g, MainCanvas.textData[255], 1, 30, MainCanvas.uiSprite, null, textArgs, false);
                    break;
                default:
                    break;
            }
            MainCanvas.uiSprite.setPalette(0);
        }
    }

    /**
     * Draws the backdrop, then the current stage picture at girlYPos.
     */
    final void drawBackground(Graphics g) {
        sprites[4].drawFrame(g, 0, 72, 0, 0, 0, 0);
        sprites[1].drawFrame(g, lastIndex - movesLeft, 72, girlYPos, 0, 0, 0);
    }

    /**
     * Full repaint of the play view, which also gives the idle animations their random restart.
     */
    final void drawWindow(Graphics g) {
        drawBackground(g);
        if (blinkAnim.isFinished()) {
            int blinkRoll = randomRange(0, 99);
            if (blinkRoll == 0) {
                blinkAnim.start(0);
            }
            if (hintAnim.isFinished() && blinkRoll == 1) {
                hintAnim.start(1);
            }
        }
        sprites[3].drawFrame(g, 1, girlSprite.x + girlDrawX, girlSprite.y + girlDrawY, 0, 0, 0);
        drawAnimated(g, 0, frameCount);
        MainCanvas.iconSprite.drawFrame(g, 0, 1, 206, 0, 0, 0);
        drawCoins(g);
        drawCoinsHud(g, 0);
    }

    /**
     * Draws the coins box at x. Capping keeps the balance to five digits. While a challenge runs
     * the box grows by 12 px and shows the pool below the balance.
     */
    private void drawCoinsHud(Graphics g, int x) {
        if (coins > 99999) {
            coins = 99999;
        }
        if (resultState > 0) {
            shakeTimer = 12;
        }
        MainCanvas.drawBox(g, x + 5, 3, 45, 17 + shakeTimer, 0);
        MainCanvas.iconSprite.drawFrame(g, 29, x, 0, 0, 0, 0);
        MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(coins, 10, -1, 0), 45 + x, 11, 10);
        if (shakeTimer == 12) {
            if (bonusPool > 99999) {
                bonusPool = 99999;
            }
            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[175], 10 + x, 23, 6);
            MainCanvas.cursorSprite.drawText(g, MainCanvas.encodeNumber(bonusPool, 10, -1, 0), 45 + x, 23, 10);
        }
    }

    // opens the pause menu when the menu key is pressed
    private void checkPauseKey() {
        MainCanvas.lastKey = MainCanvas.pollKey();
        switch (MainCanvas.lastKey) {
            case 6:
                menuOpen = true;
                savedScreen = screenId;
                savedFrame = frameCount;
                savedScreenId = screenId;
                MainCanvas.menuCursor = 0;
                setScreen(90);
                break;
            default:
                break;
        }
    }

    /**
     * Paytable text for one girl's layout. Each line shows (base * k) squared times the
     * multiplier, with k = selectedOption chips; text 224 replaces it below the line's minimum
     * chips, and text 226 replaces the jackpot line at full chips. Example: base 5, 2 chips and
     * multiplier 3 give 300.
     */
    private void drawPaytable(Graphics g, int girl) {
        switch (girl) {
            case 0:
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[221], 88, 45, 3);
                break;
            case 1:
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[221], 99, 49, 3);
                break;
            case 2:
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[221], 89, 45, 3);
                break;
            case 3:
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[221], 131, 51, 3);
                break;
            default:
                break;
        }
        switch (girl) {
            case 0:
                sprites[7].drawText(g, MainCanvas.encodeNumber(selectedOption, 10, 2, 0), girlPos[girl][0] - 1, girlPos[girl][1] + 8 - 2, 3);
                break;
            case 1:
                sprites[7].drawText(g, MainCanvas.encodeNumber(selectedOption, 10, 2, 0), girlPos[girl][0] + 11, girlPos[girl][1] + 8 + 3, 3);
                break;
            case 2:
                sprites[7].drawText(g, MainCanvas.encodeNumber(selectedOption, 10, 2, 0), girlPos[girl][0] - 12, girlPos[girl][1] + 8 - 5, 3);
                break;
            case 3:
                sprites[7].drawText(g, MainCanvas.encodeNumber(selectedOption, 10, 2, 0), girlPos[girl][0] - 2, girlPos[girl][1] + 8, 3);
                break;
            case 4:
                sprites[7].drawText(g, MainCanvas.encodeNumber(selectedOption, 10, 2, 0), girlPos[girl][0] - 1, girlPos[girl][1] + 8 - 1, 3);
                break;
            default:
                break;
        }
        int k = selectedOption;
        int multiplier = multipliers[MainCanvas.selectedStage][MainCanvas.selectedLevel];
        switch (girl) {
            case 0:
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[184], 165, 152, 10);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[183], 158, 165, 10);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[183], 33, 165, 10);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[182], 33, 181, 10);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[182], 158, 181, 10);
                MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(k, 10, -1, 0), 95, 182, 10);
                // Layout 0 lists codes 7 down to 2 on rows 0 to 5 and code 0 on the next row; code
                // 1 does not appear.
                for (int row = 0; row < 8; row++) {
                    if (row == 7) {
                        if (k >= cardTable[7 - row][1]) {
                            MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[7 - row][0] * k * (cardTable[7 - row][0] * k) * multiplier, 10, -1, 0),
                                    95, 73 + 16 * (row - 1), 10);
                        } else {
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 95, 70 + 16 * (row - 1), 10);
                        }
                    } else if (row < 6) {
                        if (specialIndex == 7 - row && k == maxChips) {
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[226], 95, 74 + 15 * row, 10);
                        } else if (k >= cardTable[7 - row][1]) {
                            MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[7 - row][0] * k * (cardTable[7 - row][0] * k) * multiplier, 10, -1, 0),
                                    95, 73 + 16 * row, 10);
                        } else {
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 95, 74 + 16 * row, 10);
                        }
                    }
                }
                break;
            case 1:
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[183], 41, 184, 10);
                for (int row = 0; row < 8; row++) {
                    if (specialIndex == 7 - row && k == maxChips) {
                        MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[226], 103, 74 + 16 * row, 10);
                    } else if (k >= cardTable[7 - row][1]) {
                        MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[7 - row][0] * k * (cardTable[7 - row][0] * k) * multiplier, 10, -1, 0),
                                104, 69 + 16 * row + 8, 10);
                    } else {
                        MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 104, 69 + 16 * row + 8, 10);
                    }
                }
                break;
            case 2:
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[188], 149, 45, 10);
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[188], 175, 45, 10);
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[190], 149, 55, 10);
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[191], 175, 55, 10);
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[192], 170, 120, 10);
                MainCanvas.cursorSprite.drawText(g, plusText, 155, 47, 10);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[183], 32, 181, 10);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[183], 159, 181, 10);
                // Layout 2 lists codes 8 down to 2, then code 0.
                for (int row = 0; row < 9; row++) {
                    if (row == 8) {
                        if (k >= cardTable[8 - row][1]) {
                            MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[8 - row][0] * k * (cardTable[8 - row][0] * k) * multiplier, 10, -1, 0),
                                    97, 72 + 15 * (row - 1), 10);
                        } else {
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 97, 72 + 15 * (row - 1), 10);
                        }
                    } else if (row < 7) {
                        if (specialIndex == 8 - row && k == maxChips) {
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[226], 97, 75 + 16 * row, 10);
                        } else if (k >= cardTable[8 - row][1]) {
                            MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[8 - row][0] * k * (cardTable[8 - row][0] * k) * multiplier, 10, -1, 0),
                                    97, 72 + 15 * row, 10);
                        } else {
                            MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 97, 72 + 15 * row, 10);
                        }
                    }
                }
                break;
            case 3:
                for (int row = 0; row < 7; row++) {
                    if (specialIndex == 6 - row && k == maxChips) {
                        MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[226], 103, 74 + 16 * row, 10);
                    } else if (k >= cardTable[6 - row][1]) {
                        MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[6 - row][0] * k * (cardTable[6 - row][0] * k) * multiplier, 10, -1, 0),
                                103, 65 + 15 * row + 8, 10);
                    } else {
                        MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 103, 65 + 15 * row + 8, 10);
                    }
                }
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[183], 51, 162, 10);
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[201], 117, 180, 3);
                return;
            case 4:
                MainCanvas.cursorSprite.drawString(g, "HOLD", 167, 83, 10);
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[221], 107, 38, 3);
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[178], 53, 106, 10);
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[179], 57, 78, 10);
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[186], 60, 50, 10);
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[185], 140, 101, 10);
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[180], 158, 97, 3);
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[181], 158, 141, 3);
                // Layout 4 shows only codes 8, 6, 4, 3, 2, 1 and 0, at fixed rows.
                if (k >= cardTable[8][1]) {
                    MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[8][0] * k * (cardTable[8][0] * k) * multiplier, 10, -1, 0), 100, 63, 10);
                } else {
                    MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 100, 63, 10);
                }
                if (k >= cardTable[6][1]) {
                    MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[6][0] * k * (cardTable[6][0] * k) * multiplier, 10, -1, 0), 100, 84, 10);
                } else {
                    MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 100, 84, 10);
                }
                if (k >= cardTable[4][1]) {
                    MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[4][0] * k * (cardTable[4][0] * k) * multiplier, 10, -1, 0), 100, 118, 10);
                } else {
                    MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 100, 118, 10);
                }
                if (k >= cardTable[3][1]) {
                    MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[3][0] * k * (cardTable[3][0] * k) * multiplier, 10, -1, 0), 100, 137, 10);
                } else {
                    MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 100, 137, 10);
                }
                if (k >= cardTable[2][1]) {
                    MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[2][0] * k * (cardTable[2][0] * k) * multiplier, 10, -1, 0), 100, 153, 10);
                } else {
                    MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 100, 153, 10);
                }
                if (k >= cardTable[1][1]) {
                    MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[1][0] * k * (cardTable[1][0] * k) * multiplier, 10, -1, 0), 100, 167, 10);
                } else {
                    MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 100, 167, 10);
                }
                if (k >= cardTable[0][1]) {
                    MainCanvas.uiSprite.drawText(g, MainCanvas.encodeNumber(cardTable[0][0] * k * (cardTable[0][0] * k) * multiplier, 10, -1, 0), 100, 180, 10);
                    return;
                }
                MainCanvas.cursorSprite.drawText(g, MainCanvas.textData[224], 100, 180, 10);
                return;
            default:
                break;
        }
    }

    /**
     * The three challenge screens. 110 offers the challenge, 111 explains it page by page and asks
     * for final acceptance, and 112 shows the result and settles coins on confirm. Accepting sets
     * resultState 1 and opens the HUD to the progress display; declining clears the challenge.
     */
    private void drawChallenge(Graphics g) {
        switch (screenId) {
            case 110:
                if (frameCount == 1 || needsRedraw) {
                    drawWindow(g);
                    needsRedraw = false;
                }
                MainCanvas.uiSprite.setPalette(1);
                drawBubble(g, 1, 25, 116, 54, 6, 35);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[166], 58, 34, 3);
                MainCanvas.uiSprite.setPalette(0);
                // savedChoice keeps the cursor for the pause menu to restore.
                savedChoice = MainCanvas.menuCursor;
                previousCursor = MainCanvas.menuCursor;
                MainCanvas.menuCursor = MainCanvas.navigateMenu(0, MainCanvas.menuCursor, 1, frameCount);
                // Only the button area is repainted when the cursor moves.
                if (previousCursor != MainCanvas.menuCursor) {
                    g.setClip(25, 79, 70, 20);
                    drawWindow(g);
                    g.setClip(0, 0, 176, 220);
                }
                MainCanvas.drawConfirm(g, 0, MainCanvas.menuCursor, 37, 77, 66, MainCanvas.uiSprite, true);
                MainCanvas.iconSprite.drawFrame(g, 0, 1, 206, 0, 0, 0);
                previousCursor = MainCanvas.menuCursor;
                if (MainCanvas.menuCursor == 0) {
                    sprites[3].drawFrame(g, 0, 28, 73, 0, 0, 0);
                } else if (MainCanvas.menuCursor == 1) {
                    sprites[3].drawFrame(g, 0, 68, 73, 0, 0, 0);
                }
                if (menuRequested) {
                    menuOpen = true;
                    menuRequested = false;
                    savedScreen = screenId;
                    savedFrame = frameCount;
                    savedScreenId = screenId;
                    MainCanvas.menuCursor = 0;
                    setScreen(90);
                }
                if (MainCanvas.menuResult != -1) {
                    // Yes starts music 7 and sound 7 and draws the challenge parameters. No clears
                    // everything, counts a decline, and may set message 1.
                    if (MainCanvas.menuResult == 1) {
                        MainCanvas.soundManager.playMusic(7);
                        MainCanvas.soundManager.playSound(7);
                        subPhase = 1;
                        setupRound(roundKind);
                        setScreen(111);
                    }
                    if (MainCanvas.menuResult == 0) {
                        resultState = 0;
                        lineState = 0;
                        roundKind = 0;
                        remaining = 0;
                        cardTarget = 0;
                        remainingTarget = 0;
                        targetTotal = 0;
                        roll = randomRange(0, 99);
                        if (roll < 60) {
                            messageId = 1;
                        }
                        if (roll < 90) {
                            failCount++;
                        }
                        winStreak = 0;
                        subPhase = 1;
                        setScreen(100);
                    }
                }
                break;
            case 111:
                if (frameCount == 1 || needsRedraw) {
                    drawWindow(g);
                    needsRedraw = false;
                }
                MainCanvas.uiSprite.setPalette(1);
                // Kinds 1 and 2 have three explanation pages and the others two, before the final
                // question on page 4.
                switch (subPhase) {
                    case 1:
                        switch (roundKind) {
                            case 1:
                                textArgs[0] = targetCard + 1;
                                MainCanvas.formatText(MainCanvas.textData[73], MainCanvas.encodeNumber(targetTotal, 10, -1, 0),
                                        MainCanvas.encodeNumber(cardTarget, 10, -1, 1), MainCanvas.textBuffer);
                                drawText(g, MainCanvas.textBuffer, 1, 30, MainCanvas.uiSprite, sprites[8], textArgs, true);
                                break;
                            case 2:
                                MainCanvas.formatText(MainCanvas.textData[76], MainCanvas.encodeNumber(targetTotal, 10, -1, 0),
                                        MainCanvas.encodeNumber(cardTarget, 10, -1, 1), MainCanvas.textBuffer);
                                textArgs[0] = targetCard + 1;
                                drawText(g, MainCanvas.textBuffer, 1, 30, MainCanvas.uiSprite, sprites[8], textArgs, true);
                                break;
                            case 3:
                                MainCanvas.formatText(MainCanvas.textData[79], MainCanvas.encodeNumber(maxCount, 10, -1, 0),
                                        MainCanvas.encodeNumber(cardTarget, 10, -1, 1), MainCanvas.textBuffer);
                                drawText(g, MainCanvas.textBuffer, 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                                break;
                            case 4:
                                MainCanvas.formatText(MainCanvas.textData[81], MainCanvas.encodeNumber(cardTarget, 10, -1, 0),
                                        MainCanvas.encodeNumber(betValue, 10, -1, 1), MainCanvas.textBuffer);
                                drawText(g, MainCanvas.textBuffer, 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                                break;
                            case 5:
                                MainCanvas.formatText(MainCanvas.textData[83], MainCanvas.encodeNumber(limit, 10, -1, 0),
                                        MainCanvas.encodeNumber(betValue, 10, -1, 1), MainCanvas.textBuffer);
                                drawText(g, MainCanvas.textBuffer, 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                                break;
                            case 6:
                                MainCanvas.formatText(MainCanvas.textData[85], MainCanvas.encodeNumber(limit, 10, -1, 0),
                                        MainCanvas.encodeNumber(betValue, 10, -1, 1), MainCanvas.textBuffer);
                                drawText(g, MainCanvas.textBuffer, 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                                break;
                            case 7:
                                MainCanvas.formatText(MainCanvas.textData[87], MainCanvas.encodeNumber(limit, 10, -1, 0),
                                        MainCanvas.encodeNumber(betValue, 10, -1, 1), MainCanvas.textBuffer);
                                drawText(g, MainCanvas.textBuffer, 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                                break;
                            case 8:
                                drawText(g, MainCanvas.textData[89], 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                                break;
                            default:
                                break;
                        }
                        MainCanvas.lastKey = MainCanvas.pollKey();
                        if (MainCanvas.lastKey != 4 && MainCanvas.lastKey != 15) {
                            if (MainCanvas.lastKey == 6) {
                                menuOpen = true;
                                savedScreen = screenId;
                                savedFrame = frameCount;
                                savedScreenId = screenId;
                                MainCanvas.menuCursor = 0;
                                setScreen(90);
                            }
                            break;
                        }
                        subPhase = 2;
                        frameCount = 0;
                        break;
                    case 2:
                        switch (roundKind) {
                            case 1:
                                drawText(g, MainCanvas.textData[74], 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                                break;
                            case 2:
                                drawText(g, MainCanvas.textData[77], 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                                break;
                            case 3:
                                drawText(g, MainCanvas.textData[80], 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                                break;
                            case 4:
                                drawText(g, MainCanvas.textData[82], 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                                break;
                            case 5:
                                textArgs[0] = targetCard + 1;
                                textArgs[1] = targetCard2 + 1;
                                textArgs[2] = targetCard3 + 1;
                                MainCanvas.formatText(MainCanvas.textData[84], MainCanvas.encodeNumber(targetTotal, 10, -1, 0),
                                        MainCanvas.textBuffer, MainCanvas.textBuffer);
                                drawText(g, MainCanvas.textBuffer, 1, 30, MainCanvas.uiSprite, sprites[8], textArgs, true);
                                break;
                            case 6:
                                textArgs[0] = targetCard + 1;
                                drawText(g, MainCanvas.textData[86], 1, 30, MainCanvas.uiSprite, sprites[8], textArgs, true);
                                break;
                            case 7:
                                textArgs[0] = targetCard + 1;
                                drawText(g, MainCanvas.textData[88], 1, 30, MainCanvas.uiSprite, sprites[8], textArgs, true);
                                break;
                            case 8:
                                MainCanvas.formatText(MainCanvas.textData[90], MainCanvas.encodeNumber(limit, 10, -1, 0),
                                        MainCanvas.encodeNumber(cardTarget, 10, -1, 1), MainCanvas.textBuffer);
                                drawText(g, MainCanvas.textBuffer, 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                                break;
                            default:
                                break;
                        }
                        MainCanvas.lastKey = MainCanvas.pollKey();
                        if (MainCanvas.lastKey != 4 && MainCanvas.lastKey != 15) {
                            if (MainCanvas.lastKey == 6) {
                                savedScreen = screenId;
                                savedFrame = frameCount;
                                savedScreenId = screenId;
                                MainCanvas.menuCursor = 0;
                                setScreen(90);
                            }
                            break;
                        }
                        if (roundKind <= 2) {
                            subPhase = 3;
                        } else {
                            subPhase = 4;
                            MainCanvas.clearKeyQueue();
                            MainCanvas.menuResult = -1;
                        }
                        frameCount = 0;
                        break;
                    case 3:
                        if (roundKind == 1) {
                            drawText(g, MainCanvas.textData[75], 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                        } else {
                            drawText(g, MainCanvas.textData[78], 1, 30, MainCanvas.uiSprite, null, textArgs, true);
                        }
                        MainCanvas.lastKey = MainCanvas.pollKey();
                        if (MainCanvas.lastKey != 4 && MainCanvas.lastKey != 15) {
                            if (MainCanvas.lastKey == 6) {
                                savedScreen = screenId;
                                savedFrame = frameCount;
                                savedScreenId = screenId;
                                MainCanvas.menuCursor = 0;
                                setScreen(90);
                            }
                            break;
                        }
                        subPhase = 4;
                        frameCount = 0;
                        MainCanvas.clearKeyQueue();
                        MainCanvas.menuCursor = 1;
                        MainCanvas.menuResult = -1;
                        break;
                    case 4:
                        drawBubble(g, 1, 25, 116, 44, 6, 35);
                        MainCanvas.uiSprite.drawText(g, MainCanvas.textData[91], 57, 34, 3);
                        MainCanvas.uiSprite.setPalette(0);
                        savedChoice = MainCanvas.menuCursor;
                        previousCursor = MainCanvas.menuCursor;
                        MainCanvas.menuCursor = MainCanvas.navigateMenu(0, MainCanvas.menuCursor, 1, frameCount);
                        if (previousCursor != MainCanvas.menuCursor) {
                            g.setClip(30, 68, 70, 20);
                            drawWindow(g);
                            g.setClip(0, 0, 176, 220);
                        }
                        MainCanvas.drawConfirm(g, 0, MainCanvas.menuCursor, 40, 80, 53, MainCanvas.uiSprite, true);
                        MainCanvas.iconSprite.drawFrame(g, 0, 1, 206, 0, 0, 0);
                        if (MainCanvas.menuCursor == 0) {
                            sprites[3].drawFrame(g, 0, 29, 60, 0, 0, 0);
                        } else if (MainCanvas.menuCursor == 1) {
                            sprites[3].drawFrame(g, 0, 71, 60, 0, 0, 0);
                        }
                        if (menuRequested) {
                            menuRequested = false;
                            savedScreen = screenId;
                            savedFrame = frameCount;
                            savedScreenId = screenId;
                            MainCanvas.menuCursor = 0;
                            setScreen(90);
                        }
                        // Final answer. Yes charges the fee for kinds 5 and above, opens the
                        // progress display, counts an acceptance and may set message 2. No clears
                        // the challenge and counts a decline.
                        if (MainCanvas.menuResult != -1) {
                            if (MainCanvas.menuResult == 1) {
                                challengesAccepted++;
                                shakeTimer = 6;
                                drawCoinsHud(g, 0);
                                resultState = 1;
                                if (roundKind >= 5) {
                                    coins -= limit;
                                    coinsSnapshot = coins;
                                }
                                nextState = 1;
                                animState = 1;
                                if (roll < 90) {
                                    winStreak++;
                                }
                                failCount = 0;
                                roll = randomRange(0, 99);
                                if (roll < 60) {
                                    messageId = 2;
                                }
                            }
                            if (MainCanvas.menuResult == 0) {
                                resultState = 0;
                                lineState = 0;
                                roundKind = 0;
                                roll = randomRange(0, 99);
                                if (roll < 60) {
                                    messageId = 1;
                                }
                                failCount++;
                                winStreak = 0;
                            }
                            subPhase = 1;
                            setScreen(100);
                        }
                        break;
                    default:
                        break;
                }
                MainCanvas.uiSprite.setPalette(0);
                break;
            case 112:
                if (frameCount == 1 || needsRedraw) {
                    drawWindow(g);
                    needsRedraw = false;
                }
                MainCanvas.lastKey = MainCanvas.pollKey();
                if (MainCanvas.lastKey != 4 && MainCanvas.lastKey != 15) {
                    if (MainCanvas.lastKey == 6) {
                        menuOpen = true;
                        savedScreen = screenId;
                        savedFrame = frameCount;
                        savedScreenId = screenId;
                        MainCanvas.menuCursor = 0;
                        setScreen(90);
                    }
                } else {
                    // Settlement on confirm: kinds 1 to 3 won add the pool; kinds 1 to 4 lost
                    // subtract it; kinds 4 and 5 won add betValue; kind 8 adds the pool either
                    // way; kinds 6 and 7 won add betValue * remaining. Example: kind 3 lost with a
                    // pool of 80 costs 80. Coins at or below 0 end the game.
                    shakeTimer = 6;
                    sprites[3].drawFrame(g, 1, girlSprite.x + girlDrawX, girlSprite.y + girlDrawY, 0, 0, 0);
                    MainCanvas.iconSprite.drawFrame(g, 0, 1, 206, 0, 0, 0);
                    setScreen(100);
                    if (roundKind <= 3 && resultState == 2) {
                        coins += bonusPool;
                    }
                    if (roundKind <= 4 && resultState == 3) {
                        coins -= bonusPool;
                    }
                    if ((roundKind == 4 || roundKind == 5) && resultState == 2) {
                        coins += betValue;
                    }
                    if (roundKind == 8) {
                        coins += bonusPool;
                    }
                    if ((roundKind == 6 || roundKind == 7) && resultState == 2) {
                        coins += betValue * remaining;
                    }
                    roundKind = 0;
                    resultState = 0;
                    drawCoinsHud(g, 0);
                    if (coins <= 0) {
                        gameOver = true;
                    }
                    nextState = 0;
                    animState = 1;
                    frameCount = 0;
                    remaining = 0;
                    cardTarget = 0;
                    remainingTarget = 0;
                    targetTotal = 0;
                    bonusPool = 0;
                    targetCard = 0;
                }
                MainCanvas.uiSprite.setPalette(1);
                drawBubble(g, 1, 25, 116, 50, 6, 35);
                // Text 94 when won. Otherwise text 95 with the pool for kinds below 5 that have a
                // pool, text 96 for kinds 5 and up with an empty pool, and text 97 in other cases.
                if (resultState == 2) {
                    MainCanvas.uiSprite.drawText(g, MainCanvas.textData[94], 58, 37, 3);
                } else {
                    if (bonusPool > 0 && roundKind < 5) {
                        MainCanvas.formatText(MainCanvas.textData[95], MainCanvas.encodeNumber(bonusPool, 10, -1, 0), fillerText, fillerText);
                    } else if (bonusPool == 0 && roundKind >= 5) {
                        MainCanvas.formatText(MainCanvas.textData[96], fillerText, fillerText, fillerText);
                    } else {
                        MainCanvas.formatText(MainCanvas.textData[97], fillerText, fillerText, fillerText);
                    }
                    MainCanvas.uiSprite.drawText(g, MainCanvas.textBuffer, 58, 37, 3);
                }
                MainCanvas.drawBox(g, 39, 60, 30, 18, 1);
                MainCanvas.uiSprite.setPalette(0);
                MainCanvas.uiSprite.drawText(g, MainCanvas.textData[2], 56, 68, 3);
                sprites[3].drawFrame(g, 0, 47, 72, 0, 0, 0);
                coinsSnapshot = coins;
                break;
            default:
                break;
        }
        if (menuOpen) {
            g.setClip(156, 206, 20, 14);
            drawBackground(g);
            g.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Draws a banner. Kinds 5 and 6, used by screen 126, fill the lower band at y 94 with one
     * colour; other kinds fill the upper band at y 44 with another, with frames of sprites[12]
     * behind it when a jackpot is paid. Kind 0, and other kinds once roundStart has passed, show
     * the counted win; kind 8 shows text 233; before roundStart a random phrase for the win level
     * is shown.
     */
    private void drawPanel(Graphics g, int kind, int frame) {
        if (kind == 3 || kind == 7) {
            MainCanvas.soundManager.playSound(17);
        }
        if (kind != 5 && kind != 6) {
            if (jackpot) {
                sprites[12].drawFrame(g, frame % 12, 88, 110, 0, 0, 0);
            }
            g.setColor(0x0c90f0);
        } else {
            g.setColor(0xfe6301);
        }
        if (kind != 5 && kind != 6) {
            g.fillRect(0, 44, 176, 19);
        } else {
            g.fillRect(0, 94, 176, 19);
        }
        if (kind == 0) {
            sprites[2].setPalette(0);
            sprites[2].drawFrame(g, 26, 0, 40, 0, 0, 0);
            if (MainCanvas.frameStartMs < roundEnd - 500L) {
                // countedWin grows linearly as elapsed * total / (duration - 500). Example: total
                // 200 with a 4000 ms window, 1750 ms in, gives 1750 * 200 / 3500 = 100.
                countedWin = (int) ((MainCanvas.frameStartMs - roundStart) * countedTotal) / (int) (roundEnd - 500L - roundStart);
            } else {
                countedWin = countedTotal;
            }
            MainCanvas.formatText(MainCanvas.textData[230], MainCanvas.encodeNumber(countedWin, 10, -1, 0), MainCanvas.textBuffer, MainCanvas.textBuffer);
            MainCanvas.splashSprite.drawText(g, MainCanvas.textBuffer, 88, 48, 3);
            return;
        }
        if (kind > 4 && kind < 7) {
            sprites[2].setPalette(1);
            sprites[2].drawFrame(g, 26, 0, 90, 0, 0, 0);
            MainCanvas.splashSprite.drawText(g, MainCanvas.textData[213 + kind], 88, 98, 3);
            return;
        }
        sprites[2].setPalette(0);
        sprites[2].drawFrame(g, 26, 0, 40, 0, 0, 0);
        if (kind == 8) {
            MainCanvas.splashSprite.drawText(g, MainCanvas.textData[233], 88, 48, 3);
            return;
        }
        if (MainCanvas.frameStartMs >= roundStart) {
            if (MainCanvas.frameStartMs < roundEnd - 500L) {
                countedWin = (int) ((MainCanvas.frameStartMs - roundStart) * countedTotal) / (int) (roundEnd - 500L - roundStart);
            } else {
                countedWin = countedTotal;
            }
            MainCanvas.formatText(MainCanvas.textData[230], MainCanvas.encodeNumber(countedWin, 10, -1, 0), MainCanvas.textBuffer, MainCanvas.textBuffer);
            MainCanvas.splashSprite.drawText(g, MainCanvas.textBuffer, 88, 48, 3);
            return;
        }
        if (jackpot) {
            MainCanvas.splashSprite.drawText(g, MainCanvas.textData[225], 88, 48, 3);
            return;
        }
        switch (kind) {
            case 1:
                MainCanvas.splashSprite.drawText(g, MainCanvas.textData[203 + roll % 5], 88, 48, 3);
                break;
            case 2:
                MainCanvas.splashSprite.drawText(g, MainCanvas.textData[208 + roll % 5], 88, 48, 3);
                break;
            case 3:
                MainCanvas.splashSprite.drawText(g, MainCanvas.textData[213 + roll % 5], 88, 48, 3);
                break;
            case 7:
                MainCanvas.splashSprite.drawText(g, MainCanvas.textData[192], 88, 48, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the paytable view without the key handling or the jackpot cap of screen 97, using
     * slightly different offsets for stages 0 and 2.
     */
    public final void drawPaytableScreen(Graphics g) {
        if (messageId == 8) {
            messageId = 0;
        }
        sprites[8].drawFrame(g, 0, 89, 107, 0, 0, 0);
        switch (MainCanvas.selectedStage) {
            case 0:
                sprites[7].drawText(g, MainCanvas.encodeNumber(jackpotValue, 10, -1, 0), spriteX - 5, spriteY + 7, 8);
                break;
            case 1:
                sprites[7].drawText(g, MainCanvas.encodeNumber(jackpotValue, 10, -1, 0), spriteX - 1, spriteY + 7, 8);
                break;
            case 2:
                sprites[7].drawText(g, MainCanvas.encodeNumber(jackpotValue, 10, -1, 0), spriteX - 6, spriteY + 7, 8);
                break;
            case 3:
                sprites[7].drawText(g, MainCanvas.encodeNumber(jackpotValue, 10, -1, 0), spriteX - 5, spriteY - 4, 8);
                break;
            case 4:
                sprites[7].drawText(g, MainCanvas.encodeNumber(jackpotValue, 10, -1, 0), spriteX - 1, spriteY + 7, 8);
                break;
            default:
                break;
        }
        drawPaytable(g, MainCanvas.selectedStage);
        switch (MainCanvas.selectedStage) {
            case 0:
                MainCanvas.titleSprite.drawFrame(g, 0, spriteX - 47, spriteY - 19, 0, 0, 0);
                break;
            case 1:
                MainCanvas.titleSprite.drawFrame(g, 0, spriteX - 47, spriteY - 16, 0, 0, 0);
                break;
            case 2:
                MainCanvas.titleSprite.drawFrame(g, 0, spriteX - 47, spriteY - 19, 0, 0, 0);
                break;
            case 3:
                MainCanvas.titleSprite.drawFrame(g, 0, spriteX - 47, spriteY - 23, 0, 0, 0);
                break;
            case 4:
                MainCanvas.titleSprite.drawFrame(g, 0, spriteX - 47, spriteY - 19, 0, 0, 0);
                break;
            default:
                break;
        }
        switch (MainCanvas.selectedStage) {
            case 0:
                MainCanvas.uiSprite.drawTile(g, 0, 28, girlPos[girlIndex][0] - 22 - frameCount % 2, girlPos[girlIndex][1] - 5 + 8, 0);
                MainCanvas.uiSprite.drawTile(g, 0, 30, girlPos[girlIndex][0] + 13 + frameCount % 2, girlPos[girlIndex][1] - 5 + 8, 0);
                return;
            case 1:
                MainCanvas.uiSprite.drawTile(g, 0, 28, girlPos[girlIndex][0] - 10 - frameCount % 2, girlPos[girlIndex][1] + 8, 0);
                MainCanvas.uiSprite.drawTile(g, 0, 30, girlPos[girlIndex][0] + 23 + frameCount % 2, girlPos[girlIndex][1] + 8, 0);
                return;
            case 2:
                MainCanvas.uiSprite.drawTile(g, 0, 28, girlPos[girlIndex][0] - 33 - frameCount % 2, girlPos[girlIndex][1] - 9 + 8, 0);
                MainCanvas.uiSprite.drawTile(g, 0, 30, girlPos[girlIndex][0] + 1 + frameCount % 2, girlPos[girlIndex][1] - 9 + 8, 0);
                break;
            case 3:
                MainCanvas.uiSprite.drawTile(g, 0, 28, girlPos[girlIndex][0] - 22 - frameCount % 2, girlPos[girlIndex][1] - 4 + 8, 0);
                MainCanvas.uiSprite.drawTile(g, 0, 30, girlPos[girlIndex][0] + 9 + frameCount % 2, girlPos[girlIndex][1] - 4 + 8, 0);
                return;
            case 4:
                MainCanvas.uiSprite.drawTile(g, 0, 28, girlPos[girlIndex][0] - 21 - frameCount % 2, girlPos[girlIndex][1] - 4 + 8, 0);
                MainCanvas.uiSprite.drawTile(g, 0, 30, girlPos[girlIndex][0] + 11 + frameCount % 2, girlPos[girlIndex][1] - 4 + 8, 0);
                return;
            default:
                break;
        }
    }
}
