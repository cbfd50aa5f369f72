/*
 * Drives the game through Phone's key presses and frame steps to check saving. One test saves in
 * the middle of a picture and continues that game from the main menu. The other writes progress
 * and a saved game to a file-backed store and checks them after the phone starts again. Both tests
 * expect menus[2] to become {0, 1, 3, 4} once a game has been saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/* The saved game and the progress in the record store. */
public class SaveTest {

    // Save and exit in the pause menu of the picture view
    private static void saveAndExit(StripGame game) {
        // Opens the menu with the left soft key and selects the entry one below the top. The
        // helper expects screen 127 one frame later, where a second FIRE confirms the exit.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
        assertEquals(127, game.screenId);
        Phone.press(Phone.FIRE);
        Phone.frames(1);
    }

    @Test
    public void continueLoadsTheSavedGameWithItsCoinsAndLayers() throws Exception {
        Phone.start();
        StripGame game = Phone.newGame(0, 0, 10);
        Phone.spin();                                   // 5 5 5: 75 coins
        assertEquals(124, game.coins);
        Phone.toPicture();
        Phone.reveal();
        // The reveal costs 20 coins: 124 before it, 104 after it.
        assertEquals(104, game.coins);
        saveAndExit(game);
        assertEquals(MainCanvas.MENU, MainCanvas.screen);
        assertArrayEquals(new int[] {0, 1, 3, 4}, MainCanvas.menus[2]);

        Phone.press(Phone.DOWN);
        // Continue is one DOWN below the top entry of the main menu.
        Phone.press(Phone.FIRE);                        // Continue
        Phone.frames(9);
        Phone.press(Phone.FIRE);
        Phone.until(100);
        game = Phone.game();
        assertEquals(104, game.coins);
        // The continued game must still have the coins spent on the reveal and its first layer
        // matched.
        assertEquals(2, game.movesLeft);
        assertTrue(game.matched[0]);
        assertEquals(0, game.phase);
    }

    @Test
    public void progressAndTheSavedGameOutlastARestart() throws Exception {
        // Points user.home at a new temporary directory, so both starts of the phone share that
        // directory and begin with nothing stored there.
        System.setProperty("user.home", Files.createTempDirectory("stripgame").toString());
        Phone.start("file");
        StripGame game = Phone.newGame(0, 0, 1);
        // 1000 coins are enough to pay for the three reveals that follow.
        game.coins = 1000;
        Phone.toPicture();
        for (int layer = 0; layer < 3; layer++) {
            Phone.reveal();
        }
        for (int page = 0; page < 4; page++) {
            Phone.frames(9);
            Phone.press(Phone.FIRE);
        }
        // Steps right until the menu cursor rests on entry 1.
        while (MainCanvas.menuCursor != 1) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);                        // on to stage 1
        Phone.frames(10);
        Phone.press(Phone.FIRE);
        Phone.until(100);
        Phone.toPicture();
        saveAndExit(Phone.game());
        // Exits the midlet, then the phone starts again on the same file store.
        MainCanvas.midlet.exit();

        Phone.start("file");
        assertTrue(MainCanvas.levelUnlocked[1]);
        assertTrue(MainCanvas.stageUnlocked[1]);
        assertArrayEquals(new int[] {1, 1, 1, 0}, new int[] {MainCanvas.levelProgress[0][0], MainCanvas.levelProgress[0][1],
                MainCanvas.levelProgress[0][2], MainCanvas.levelProgress[0][3]});
        assertTrue(MainCanvas.hasSavedGame);
        assertEquals(1, MainCanvas.savedLevel);
        assertArrayEquals(new int[] {0, 1, 3, 4}, MainCanvas.menus[2]);
    }
}
