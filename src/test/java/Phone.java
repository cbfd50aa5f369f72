import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/* Starts StripMIDlet in MicroEmulator with no window and drives its canvas frame by frame. */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;

    static MainCanvas canvas;

    // starts the MIDlet (on the record store in memory) and stops its frame thread so that the test runs the frames
    static MainCanvas start() throws Exception {
        MainCanvas.midlet = null;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "StripMIDlet"});
        for (int i = 0; i < 500 && (MainCanvas.midlet == null || MainCanvas.midlet.canvas == null); i++) {
            Thread.sleep(10);
        }
        canvas = MainCanvas.midlet.canvas;
        canvas.stop();
        return canvas;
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
}
