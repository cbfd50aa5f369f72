import javax.microedition.lcdui.Graphics;

/* Effects: the debug overlay StripGame draws while its showDebug is set (nothing sets it): the free memory. */
final class Effects {

    static void draw(Graphics g) {
        g.setColor(0xffffff);
        g.drawString(String.valueOf(Runtime.getRuntime().freeMemory()), 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
