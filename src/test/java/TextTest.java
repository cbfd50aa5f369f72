/*
 * Checks MainCanvas's text helpers on byte strings ended by '}' (byte 125). text and bytes convert
 * between those strings and Java strings, and formatText's result is read back from textBuffer.
 * drawn renders a text with uiSprite on a white image and maps one pixel row to '.' for white and
 * '#' for anything else. The phone is started once for the whole class.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/* The texts: formatText's arguments, encodeNumber's digits, and where a font draws a text at an anchor. */
public class TextTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    private static String text(byte[] bytes) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; bytes[i] != 125; i++) {
            out.append((char) bytes[i]);
        }
        return out.toString();
    }

    private static byte[] bytes(String text) {
        // getBytes gives one byte per character for these ASCII texts, and the appended '}' is the
        // 125 that text and the drawing code stop at.
        return (text + "}").getBytes();
    }

    @Test
    public void formatTextFillsThePlaceholdersInTurnAndNumbersArePadded() {
        MainCanvas.formatText(bytes("% of % in %"), MainCanvas.encodeNumber(7, 10, 3, 0), MainCanvas.encodeNumber(42, 10, -1, 1),
                bytes("x"));
        assertEquals("007 of 42 in x", text(MainCanvas.textBuffer));
        // The format and the first argument are both textBuffer. No % is left in it, so the text
        // stays the same.
        MainCanvas.formatText(MainCanvas.textBuffer, MainCanvas.textBuffer, null, null);   // the format may be textBuffer
        assertEquals("007 of 42 in x", text(MainCanvas.textBuffer));
        // With null arguments, a % stays as written.
        MainCanvas.formatText(bytes("50%"), null, null, null);
        assertEquals("50%", text(MainCanvas.textBuffer));
    }

    // the columns of a drawn row that are not the background
    private static String drawn(byte[] text, int x, int anchor, int row) {
        Image image = Image.createImage(60, 40);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 60, 40);
        // Every text is drawn at y = 20, and the caller picks which row to read.
        MainCanvas.uiSprite.drawText(g, text, x, 20, anchor);
        int[] rgb = new int[60];
        image.getRGB(rgb, 0, 60, 0, row, 60, 1);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            out.append((rgb[i] & 0xffffff) == 0xffffff ? '.' : '#');
        }
        return out.toString();
    }

    @Test
    public void aTextStandsAtItsAnchorAndBreaksItsLines() {
        byte[] ab = bytes("AB");                        // two glyphs of 5 pixels with a gap of 1: 12 pixels wide
        assertEquals(12, MainCanvas.uiSprite.textWidth(ab, -1));
        // LEFT at x 10 fills columns 10 to 21. RIGHT at 30 ends at column 29, so it starts at 18.
        // HCENTER at 30 starts at 30 - 12/2 = 24, and row 16 is read because VCENTER places the
        // glyphs around y 20.
        assertEquals("..........#####.#####" + dots(39), drawn(ab, 10, Graphics.LEFT | Graphics.TOP, 20));
        assertEquals(dots(18) + "#####.#####" + dots(31), drawn(ab, 30, Graphics.RIGHT | Graphics.TOP, 20));
        assertEquals(dots(24) + "#####.#####" + dots(25), drawn(ab, 30, Graphics.HCENTER | Graphics.VCENTER, 16));
        byte[] lines = bytes("A\nAB C");
        // A width of 22 is that of the wider line, "AB C". A height of 20 for two lines gives 10
        // pixels per line, so row 20 crosses the first line "A" and row 30 the second line, which
        // is centred from 30 - 22/2 = 19.
        assertEquals(22, MainCanvas.uiSprite.textWidth(lines, -1));
        assertEquals(20, MainCanvas.uiSprite.textHeight(lines));
        assertEquals(dots(27) + "#####" + dots(28), drawn(lines, 30, Graphics.HCENTER | Graphics.TOP, 20));
        assertEquals(dots(19) + "#####.#####.....#####" + dots(20), drawn(lines, 30, Graphics.HCENTER | Graphics.TOP, 30));
    }

    private static String dots(int count) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < count; i++) {
            out.append('.');
        }
        return out.toString();
    }
}
