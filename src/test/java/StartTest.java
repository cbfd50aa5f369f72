/*
 * Starts the phone and waits up to 100 polls of 10 ms for the canvas to become the current
 * display, then checks that the main menu shows. Five key presses must come out of pollKey in
 * press order as the game codes 6, 4, 15, 5 and 8. Once the queue is empty, pollKey gives -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheMainMenuAndTurnsKeysIntoGameCodes() throws Exception {
        MainCanvas canvas = Phone.start();
        for (int i = 0; i < 100 && Display.getDisplay(MainCanvas.midlet).getCurrent() == null; i++) {
            Thread.sleep(10);
        }
        assertSame(canvas, Display.getDisplay(MainCanvas.midlet).getCurrent());
        assertEquals(MainCanvas.MENU, MainCanvas.screen);

        canvas.keyPressed(Phone.LEFT_SOFT);
        canvas.keyPressed(Phone.FIRE);
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.keyPressed(Phone.RIGHT_SOFT);
        canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals(6, MainCanvas.pollKey());
        assertEquals(4, MainCanvas.pollKey());
        assertEquals(15, MainCanvas.pollKey());
        assertEquals(5, MainCanvas.pollKey());
        assertEquals(8, MainCanvas.pollKey());
        assertEquals(-1, MainCanvas.pollKey());
    }
}
