/*
 * Drives the game by its keys, from the main menu through the machine and stage lists, the
 * paytable, play, the pause menu, the quit question and the gallery, then back to the menu. Phone
 * stops the canvas's own frame thread, so each test steps frames itself: a press runs one frame,
 * and extra frames() calls let a screen with a transition settle before it is checked. Results are
 * read from MainCanvas's static screen, cursor and unlock state and from the fields of the current
 * StripGame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/* The flow from the main menu into a game and back, by the player's keys. */
public class FlowTest {

    /**
     * Runs before every test, restarting the MIDlet on the "memory" record store so that each test
     * begins at the main menu with no frame thread of its own.
     */
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aNewGameLoadsShowsThePaytableAndPlaysWithFiftyCoins() throws Exception {
        // Fire on the first main-menu entry opens the machine list, with the cursor on machine 0.
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.MACHINES, MainCanvas.screen);
        Phone.press(Phone.DOWN);                        // a locked machine can't be chosen
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.MACHINES, MainCanvas.screen);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.STAGES, MainCanvas.screen);
        Phone.press(Phone.FIRE);
        // Nine frames let the chosen stage load before the paytable screen is checked.
        Phone.frames(9);
        assertEquals(MainCanvas.PAYTABLE, MainCanvas.screen);
        Phone.press(Phone.FIRE);
        // until steps frames until game screen 100 shows, and throws after 3000 frames.
        Phone.until(100);
        assertEquals(50, Phone.game().coins);
        assertEquals(0, Phone.game().girlIndex);
        assertEquals(0, Phone.game().stageIndex);
    }

    @Test
    public void thePaytableKeyShowsTheChipsChosenByLeftAndRight() throws Exception {
        // Machine 0, stage 0, and a Random seeded with 1, so the play is repeatable.
        StripGame game = Phone.newGame(0, 0, 1);
        Phone.press(javax.microedition.lcdui.Canvas.KEY_POUND);
        assertEquals(97, game.screenId);
        assertEquals(1, game.selectedOption);
        Phone.press(Phone.RIGHT);
        assertEquals(2, game.selectedOption);
        Phone.press(Phone.LEFT);
        // From 2, one LEFT gives 1 and the next gives 3, so the selection wraps from 1 to 3.
        Phone.press(Phone.LEFT);
        assertEquals(3, game.selectedOption);
        Phone.press(Phone.FIRE);
        assertEquals(100, game.screenId);
    }

    @Test
    public void thePauseMenuContinuesOrAsksBeforeItLeaves() throws Exception {
        StripGame game = Phone.newGame(0, 0, 1);
        Phone.frames(3);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(90, game.screenId);
        Phone.press(Phone.FIRE);                        // Continue
        Phone.frames(1);
        assertEquals(100, game.screenId);

        // Two DOWN presses move the pause cursor from Continue to Exit.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                        // Exit
        Phone.frames(1);
        // The quit question is a MainCanvas screen, not a game screen id, so the canvas leaves
        // GAME while it is open.
        assertEquals(MainCanvas.QUIT, MainCanvas.screen);
        Phone.press(Phone.LEFT);                        // No
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        // No returns to the game with its screen id as it was before the pause.
        assertEquals(MainCanvas.GAME, MainCanvas.screen);
        assertEquals(100, game.screenId);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        // This time the same path ends on Yes, which leaves to the main menu.
        Phone.press(Phone.FIRE);                        // Yes
        Phone.frames(1);
        assertEquals(MainCanvas.MENU, MainCanvas.screen);
    }

    @Test
    public void thePhoneHidingTheGameOpensThePauseMenu() throws Exception {
        StripGame game = Phone.newGame(0, 0, 1);
        Display display = Display.getDisplay(MainCanvas.midlet);
        display.setCurrent(new Form("call"));           // the phone hides the canvas
        // The loop waits about one second at most; the test goes on either way, and the assertion
        // below is what fails if the request never came.
        for (int i = 0; i < 100 && !game.exitRequested; i++) {   // hideNotify comes later, from the event queue
            Thread.sleep(10);
        }
        // Showing the canvas again and running two frames lets the game act on the request and
        // open the pause menu.
        display.setCurrent(Phone.canvas);
        Phone.frames(2);
        assertEquals(90, game.screenId);
        Phone.press(Phone.FIRE);                        // Continue
        Phone.frames(1);
        assertEquals(100, game.screenId);
    }

    @Test
    public void theLeftSoftKeyInAChallengeQuestionPausesAndContinueComesBack() throws Exception {
        StripGame game = Phone.newGame(0, 0, 1);
        Phone.frames(3);
        Phone.press(Phone.LEFT_SOFT);                   // in the pause menu the left soft key counts for nothing later
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        // The coins, sinceRollCount and the seed below together make this spin reach screen 110,
        // so changing any one of them can change the draw.
        game.coins = 5000;
        game.sinceRollCount = 15;
        StripGame.random = new Random(1);               // this spin draws a challenge
        Phone.spin();
        assertEquals(110, game.screenId);
        Phone.press(Phone.LEFT);                        // the cursor on No
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key pauses even while the challenge question is open.
        assertEquals(90, game.screenId);
        Phone.press(Phone.FIRE);                        // Continue
        Phone.frames(2);
        assertEquals(110, game.screenId);
        // The question comes back with menuCursor at 0, the value from which RIGHT later moves to
        // Yes.
        assertEquals(0, MainCanvas.menuCursor);
        // One UP reaches Exit here, the entry that two DOWN presses reach in the pause-menu test.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);                          // Exit
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals(MainCanvas.QUIT, MainCanvas.screen);
        Phone.press(Phone.LEFT);                        // No
        Phone.press(Phone.FIRE);
        Phone.frames(4);
        assertEquals(110, game.screenId);               // the question is still open
        assertEquals(0, MainCanvas.menuCursor);
        Phone.press(Phone.RIGHT);                       // Yes
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        // Yes moves the question on to screen 111.
        assertEquals(111, game.screenId);
    }

    @Test
    public void theLastLayerCompletesTheStageAndYesLoadsTheNext() throws Exception {
        StripGame game = Phone.newGame(0, 0, 1);
        // A thousand coins cover the price of every layer, so no reveal is refused.
        game.coins = 1000;
        Phone.toPicture();
        for (int layer = 0; layer < 3; layer++) {
            Phone.reveal();
        }
        // The third reveal reaches screen 116 and sets the unlock flags for index 1.
        assertEquals(116, game.screenId);
        assertTrue(MainCanvas.levelUnlocked[1]);
        assertTrue(MainCanvas.stageUnlocked[1]);
        // Each of the four pages gets nine frames to appear before fire turns it, which brings
        // subPhase to 5.
        for (int page = 0; page < 4; page++) {
            Phone.frames(9);
            Phone.press(Phone.FIRE);
        }
        assertEquals(5, game.subPhase);
        // RIGHT is pressed until the cursor reads 1, Yes, whatever index the choice starts on.
        while (MainCanvas.menuCursor != 1) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);                        // Yes: the next stage
        Phone.frames(10);
        assertEquals(MainCanvas.PAYTABLE, MainCanvas.screen);
        assertEquals(1, Phone.game().stageIndex);
        assertEquals(0, Phone.game().girlIndex);
    }

    @Test
    public void aLossToZeroCoinsEndsTheGameAndFireLeavesToTheMainMenu() throws Exception {
        StripGame game = Phone.newGame(0, 0, 2);
        // One coin pays for only the one chip that digit 1 bets, and with seed 2 the spin pays
        // nothing back, so the purse and the chips both end at 0.
        game.coins = 1;
        Phone.spin();
        assertEquals(0, game.coins);
        assertEquals(0, game.chipCount);
        Phone.frames(2);
        assertEquals(126, game.screenId);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        assertEquals(MainCanvas.MENU, MainCanvas.screen);
        // After the lost game menus[2] reads {0, 4}; the gallery test sees {0, 3, 4} once a layer
        // has been revealed.
        assertArrayEquals(new int[] {0, 4}, MainCanvas.menus[2]);
    }

    @Test
    public void theGalleryShowsTheRevealedLayersAgainForFree() throws Exception {
        StripGame game = Phone.newGame(0, 0, 1);
        game.coins = 1000;
        Phone.toPicture();
        Phone.reveal();
        Phone.press(Phone.LEFT_SOFT);                   // leave: Exit, Yes
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        // The entry with value 3 is now in the list, one DOWN below the first entry.
        assertArrayEquals(new int[] {0, 3, 4}, MainCanvas.menus[2]);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);                        // Gallery
        Phone.press(Phone.DOWN);                        // stage 1 has nothing to show
        Phone.press(Phone.FIRE);
        assertEquals(MainCanvas.STAGES, MainCanvas.screen);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.frames(9);
        game = Phone.game();
        // Opening a stage from the gallery sets challengeMode, which the right soft key clears
        // again on the way out.
        assertTrue(MainCanvas.challengeMode);
        Phone.until(100);
        // The gallery starts with three moves.
        assertEquals(3, game.movesLeft);
        Phone.frames(2);
        Phone.press(Phone.FIRE);                        // closes the hint
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        Phone.frames(14);
        // The fire spent one move, which replays the one layer revealed in play.
        assertEquals(2, game.movesLeft);
        Phone.frames(2);
        Phone.press(Phone.FIRE);                        // no more layers were revealed
        Phone.frames(14);
        // The second fire spent no move, since no further layer had been revealed.
        assertEquals(2, game.movesLeft);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frames(1);
        assertEquals(MainCanvas.MENU, MainCanvas.screen);
        assertFalse(MainCanvas.challengeMode);
    }

    @Test
    public void exitInTheMainMenuEndsTheMIDlet() throws Exception {
        // UP from the first entry moves the cursor to Exit.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // After exit has called notifyDestroyed, the bridge's current MIDlet is no longer a
        // StripMIDlet.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof StripMIDlet);
    }
}
