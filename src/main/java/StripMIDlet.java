/*
 * Creates the canvas once, on the first startApp, then shows it and starts its frame thread on
 * every start; destroyApp stops that thread, and exit destroys the MIDlet before telling the
 * platform it has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/* StripMIDlet: starts the game's canvas and its frame thread. */
public final class StripMIDlet extends MIDlet {

    MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
