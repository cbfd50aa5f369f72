/*
 * Plays every machine and stage with seeded random keys, records each screen id that is shown, and
 * then requires all 15 ids in a fixed list. Further tests open the gallery of each stage, check
 * that a long hint is wrapped to the dialog width, and time the flash shown for the digit one.
 * Before each test, start() restarts the phone with every stage and level unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/* Every screen draws with the resource packs: no pack, entry, frame, module or glyph is missing. */
public class ScreensTest {

    @Before
    public void start() throws Exception {
        Phone.start();
        // Unlocking everything lets the menus reach every machine, stage and gallery.
        MainCanvas.stageUnlocked = new boolean[] {true, true, true};
        MainCanvas.levelUnlocked = new boolean[] {true, true, true, true};
    }

    @Test
    public void theScreensOfEveryMachineAndStageDraw() throws Exception {
        // FIRE appears twice, so it is picked with a chance of 2 in 12, against 1 in 12 for each
        // other key.
        int[] keys = {Phone.FIRE, Phone.FIRE, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM5, Phone.UP, Phone.DOWN,
            Phone.LEFT, Phone.RIGHT, Phone.RIGHT_SOFT, Phone.LEFT_SOFT, Canvas.KEY_POUND};
        // The fixed seed 5 makes the key sequence, and so the screens reached, the same on every
        // run.
        Random keyRandom = new Random(5);
        Set<Integer> seen = new TreeSet<Integer>();
        for (int machine = 0; machine < 3; machine++) {
            for (int stage = 0; stage < 4; stage++) {
                StripGame game = Phone.newGame(machine, stage, stage);
                // Each machine and stage runs for at most 600 frames, stopping early once the menu
                // is back. A key is pressed on about one frame in four.
                for (int i = 0; i < 600 && MainCanvas.screen != MainCanvas.MENU; i++) {
                    if (keyRandom.nextInt(4) == 0) {
                        Phone.canvas.keyPressed(keys[keyRandom.nextInt(keys.length)]);
                    }
                    if (i % 100 == 0) {
                        // Adds 300 coins at frames 0, 100, … 500, six top-ups in all.
                        game.coins += 300;
                    }
                    Phone.canvas.frame();
                    // Inside the game, the game's own screenId is recorded; elsewhere
                    // MainCanvas.screen is recorded. Both go into one set.
                    seen.add(MainCanvas.screen == MainCanvas.GAME ? game.screenId : MainCanvas.screen);
                }
                while (MainCanvas.screen != MainCanvas.MENU) {
                    // The leaving sequence is repeated until the main menu shows.
                    Phone.press(Phone.LEFT_SOFT);       // leave: Exit, Yes
                    Phone.press(Phone.UP);
                    Phone.press(Phone.FIRE);
                    Phone.frames(2);
                    Phone.press(Phone.FIRE);
                    Phone.frames(2);
                }
            }
        }
        int[] screens = {90, 95, 97, 100, 101, 102, 105, 106, 107, 108, 115, 116, 125, 127, 129};
        for (int i = 0; i < screens.length; i++) {
            assertTrue("screen " + screens[i] + " of " + seen, seen.contains(screens[i]));
        }
    }

    @Test
    public void theGalleryDraws() throws Exception {
        for (int t = 0; t < 4; t++) {
            // Sets the first two progress entries of all four rows to 1. The comment below expects
            // the main menu then to offer the gallery.
            MainCanvas.levelProgress[t][0] = 1;
            MainCanvas.levelProgress[t][1] = 1;
        }
        Phone.press(Phone.FIRE);                        // to the machines and back: the main menu offers the gallery
        Phone.press(Phone.RIGHT_SOFT);
        for (int stage = 0; stage < 4; stage++) {
            Phone.frames(1);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);                    // Gallery
            // The number of DOWN presses equals the stage number and picks that stage's gallery
            // entry.
            for (int i = 0; i < stage; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.frames(9);
            Phone.until(100);
            // After 60 presses of FIRE the gallery game must have exactly one move left.
            for (int i = 0; i < 60; i++) {
                Phone.press(Phone.FIRE);
            }
            assertEquals(1, Phone.game().movesLeft);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.frames(1);
        }
    }

    @Test
    public void aLongMessageIsWrappedToTheDialog() throws Exception {
        StripGame game = Phone.newGame(0, 0, 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until(100);
        Phone.frames(2);                                // the picture's hint, text 254
        int lines = 1;
        int start = 0;
        // Walks textBuffer up to its terminator 125. Each newline (10) closes a line, which is
        // copied with its own 125 terminator so that textWidth measures it alone. Each such line
        // must fit in dialogPos[0][0] - 1 pixels.
        for (int i = 0; MainCanvas.textBuffer[i] != 125; i++) {
            if (MainCanvas.textBuffer[i] == 10) {
                byte[] line = new byte[i - start + 1];
                System.arraycopy(MainCanvas.textBuffer, start, line, 0, i - start);
                line[i - start] = 125;
                assertTrue(MainCanvas.uiSprite.textWidth(line, -1) <= game.dialogPos[0][0] - 1);
                lines++;
                start = i + 1;
            }
        }
        // lines counts the newlines plus one, so more than two means the hint was broken at least
        // twice.
        assertTrue(lines > 2);
    }

    @Test
    public void theFlashOfTheDigitOneFinishesAndTheSpinGoesOn() throws Exception {
        StripGame game = Phone.newGame(0, 0, 1);
        // One frame after the digit, screen 125 shows with flashAnim running. Six more frames
        // finish the animation, and one frame later the screen is 105.
        Phone.digit(1);
        Phone.frames(1);
        assertEquals(125, game.screenId);
        assertFalse(StripGame.flashAnim.isFinished());
        Phone.frames(6);
        assertTrue(StripGame.flashAnim.isFinished());
        Phone.frames(1);
        assertEquals(105, game.screenId);
    }
}
