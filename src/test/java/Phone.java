import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/* Starts StripMIDlet in MicroEmulator with no window and drives its canvas frame by frame, as a player's keys do. */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;

    static MainCanvas canvas;

    // starts the MIDlet on the given record store ("memory", or "file" under user.home) and stops its
    // frame thread, so that the test runs the frames
    static MainCanvas start(String rms) throws Exception {
        MainCanvas.midlet = null;
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "StripMIDlet"});
        for (int i = 0; i < 500 && (MainCanvas.midlet == null || MainCanvas.midlet.canvas == null); i++) {
            Thread.sleep(10);
        }
        canvas = MainCanvas.midlet.canvas;
        canvas.stop();
        return canvas;
    }

    static MainCanvas start() throws Exception {
        return start("memory");
    }

    static StripGame game() {
        return MainCanvas.game;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.frame();
        }
    }

    // presses a key and runs a frame
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.frame();
    }

    static void digit(int digit) {
        press(Canvas.KEY_NUM0 + digit);
    }

    // runs frames, at the pace of the phone where the payout count waits for the clock, until the game shows the screen
    static void until(int gameScreen) throws InterruptedException {
        for (int i = 0; i < 3000 && (MainCanvas.screen != MainCanvas.GAME || game().screenId != gameScreen); i++) {
            canvas.frame();
            if (MainCanvas.screen == MainCanvas.GAME && game().screenId == 107) {
                Thread.sleep(10);
            }
        }
        if (MainCanvas.screen != MainCanvas.GAME || game().screenId != gameScreen) {
            throw new AssertionError("screen " + MainCanvas.screen + "/" + game().screenId + " instead of " + gameScreen);
        }
    }

    // from the main menu: New game, the machine and the stage; the paytable, then play on the machine
    static StripGame newGame(int machine, int stage, long seed) throws InterruptedException {
        press(FIRE);
        for (int i = 0; i < machine; i++) {
            press(DOWN);
        }
        press(FIRE);
        for (int i = 0; i < stage; i++) {
            press(DOWN);
        }
        press(FIRE);
        frames(9);
        StripGame.random = new Random(seed);
        press(FIRE);
        until(100);
        while (game().phase != 0) {
            canvas.frame();
        }
        return game();
    }

    // spins with the digit key 1 (bets one chip when none is bet) and waits for the round's end
    static void spin() throws InterruptedException {
        digit(1);
        until(106);
        finishRound();
    }

    // runs the round to its end; a key speeds up the payout count
    static void finishRound() throws InterruptedException {
        boolean hurried = false;
        for (int i = 0; i < 3000 && game().screenId != 100 && game().screenId != 110 && game().screenId != 112
                && game().screenId != 126; i++) {
            if (game().screenId == 107) {
                if (!hurried) {
                    canvas.keyPressed(FIRE);
                    hurried = true;
                }
                Thread.sleep(10);
            }
            canvas.frame();
        }
        frames(2);
    }

    // turns to the picture with the right soft key and closes its hint
    static void toPicture() throws InterruptedException {
        press(RIGHT_SOFT);
        until(100);
        frames(2);
        press(FIRE);
        frames(2);
    }

    // in the picture view: fire, Yes, and back to the picture
    static void reveal() throws InterruptedException {
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        frames(14);
        frames(2);
    }
}
