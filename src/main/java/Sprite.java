import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite: modules (rectangles of one PNG image per palette), frames (modules drawn at offsets),
 * animations (frame and duration lists, played by Menu) and bitmap fonts.
 *
 * A font is a sprite whose frame g is the glyph of the characters that charMap maps to g, each glyph one
 * module; charMap maps the characters 32..126 to the frames 0..94. The x offset of frame 0 is the gap
 * between letters. In a text, 125 ('}') ends it, 10 breaks the line and 124 ('|') stands for an icon.
 *
 * Pack (*.dd, MainCanvas.loadResource): a 16-bit entry count, then each entry as a 32-bit length and
 * its bytes (big-endian). A sprite entry, read by load:
 *   16-bit module count; per module: 16-bit x, 16-bit y in the image, 8-bit width, 8-bit height;
 *   16-bit frame count; per frame: 8-bit module count, then 4 bytes per module: module, x offset,
 *     y offset (signed), flags (always 0);
 *   8-bit animation count; per animation: 8-bit length, then a (frame, duration in ticks) byte pair each;
 *   8-bit palette count; per palette: 32-bit length and a PNG image.
 * Modules whose images are not loaded (loadImages) are not drawn.
 */
final class Sprite {

    static final byte[] charMap = new byte[256];

    static {
        for (int c = 32; c < 127; c++) {
            charMap[c] = (byte) (c - 32);
        }
    }

    byte[] moduleSizes;                     // width and height of each module
    byte[] frameModules;                    // the modules of every frame, 4 bytes each
    byte[][] animations;                    // frame and duration pairs of each animation
    private int[] imageX;
    private int[] imageY;
    private int[] frameStart;               // first module of each frame in frameModules, in 4-byte steps
    private byte[][] palettes;              // the PNG of each palette, until finishLoading
    private Image[][] images;               // [palette][module]
    private int palette;

    final void load(byte[] data, int offset) {
        int p = offset;
        int modules = (data[p] & 0xff) << 8 | data[p + 1] & 0xff;
        p += 2;
        imageX = new int[modules];
        imageY = new int[modules];
        moduleSizes = new byte[modules * 2];
        for (int m = 0; m < modules; m++) {
            imageX[m] = (data[p] & 0xff) << 8 | data[p + 1] & 0xff;
            imageY[m] = (data[p + 2] & 0xff) << 8 | data[p + 3] & 0xff;
            moduleSizes[m * 2] = data[p + 4];
            moduleSizes[m * 2 + 1] = data[p + 5];
            p += 6;
        }
        int frames = (data[p] & 0xff) << 8 | data[p + 1] & 0xff;
        p += 2;
        frameStart = new int[frames + 1];
        int start = p;
        for (int f = 0; f < frames; f++) {
            frameStart[f + 1] = frameStart[f] + (data[p] & 0xff);
            p += 1 + (data[p] & 0xff) * 4;
        }
        frameModules = new byte[frameStart[frames] * 4];
        p = start;
        for (int f = 0; f < frames; f++) {
            int length = (data[p] & 0xff) * 4;
            System.arraycopy(data, p + 1, frameModules, frameStart[f] * 4, length);
            p += 1 + length;
        }
        animations = new byte[data[p++] & 0xff][];
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new byte[(data[p++] & 0xff) * 2];
            System.arraycopy(data, p, animations[a], 0, animations[a].length);
            p += animations[a].length;
        }
        palettes = new byte[data[p++] & 0xff][];
        images = new Image[palettes.length][modules];
        for (int i = 0; i < palettes.length; i++) {
            int length = (data[p] & 0xff) << 24 | (data[p + 1] & 0xff) << 16 | (data[p + 2] & 0xff) << 8 | data[p + 3] & 0xff;
            palettes[i] = new byte[length];
            System.arraycopy(data, p + 4, palettes[i], 0, length);
            p += 4 + length;
        }
    }

    // cuts the modules first..last (-1: to the end) of a palette's image; the fourth argument is always -1 and not used
    final void loadImages(int pal, int first, int last, int unused) {
        Image image = Image.createImage(palettes[pal], 0, palettes[pal].length);
        if (last < 0) {
            last = imageX.length - 1;
        }
        for (int m = first; m <= last; m++) {
            images[pal][m] = Image.createImage(image, imageX[m], imageY[m], moduleSizes[m * 2] & 0xff, moduleSizes[m * 2 + 1] & 0xff, 0);
        }
    }

    final void releaseImages(int pal, int first, int last, int unused) {
        if (last < 0) {
            last = imageX.length - 1;
        }
        for (int m = first; m <= last; m++) {
            images[pal][m] = null;
        }
    }

    final void finishLoading() {
        palettes = null;
    }

    final void setPalette(int pal) {
        palette = pal;
    }

    // the three last arguments are always 0 (no flags) and not used
    final void drawFrame(Graphics g, int frame, int x, int y, int a, int b, int c) {
        for (int i = frameStart[frame]; i < frameStart[frame + 1]; i++) {
            drawTile(g, 0, frameModules[i * 4] & 0xff, x + frameModules[i * 4 + 1], y + frameModules[i * 4 + 2], 0);
        }
    }

    final void drawTile(Graphics g, int unused, int module, int x, int y, int flags) {
        Image image = images[palette][module];
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    final int frameWidth(int frame) {
        return frameExtent(frame, 1, 0);
    }

    final int frameHeight(int frame) {
        return frameExtent(frame, 2, 1);
    }

    private int frameExtent(int frame, int offset, int size) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = frameStart[frame]; i < frameStart[frame + 1]; i++) {
            int from = frameModules[i * 4 + offset];
            min = Math.min(min, from);
            max = Math.max(max, from + (moduleSizes[(frameModules[i * 4] & 0xff) * 2 + size] & 0xff));
        }
        return max - min;
    }

    final int moduleX(int frame, int i) {
        return frameModules[(frameStart[frame] + i) * 4 + 1];
    }

    final int moduleY(int frame, int i) {
        return frameModules[(frameStart[frame] + i) * 4 + 2];
    }

    // the advance of one character, measured as StripGame.wrapText does
    private int charWidth(int c, Sprite icons, int[] frames, int icon) {
        if (c == 124) {
            return icons == null ? 0 : icons.frameWidth(frames[icon]) + frameModules[1];
        }
        if (c <= 32) {
            return (moduleSizes[0] & 0xff) + frameModules[1];
        }
        int glyph = charMap[c] & 0xff;
        return (moduleSizes[(frameModules[glyph << 2] & 0xff) << 1] & 0xff) - frameModules[(glyph << 2) + 1] + frameModules[1];
    }

    private static boolean lineGoesOn(byte[] text, int i) {
        return i < text.length && text[i] != 125 && text[i] != 10;
    }

    private int lineWidth(byte[] text, int from, Sprite icons, int[] frames, int icon) {
        int width = 0;
        for (int i = from; lineGoesOn(text, i); i++) {
            width += charWidth(text[i] & 0xff, icons, frames, icon);
            if (text[i] == 124) {
                icon++;
            }
        }
        return width;
    }

    // the width of the widest line (the second argument is always -1)
    final int textWidth(byte[] text, int unused) {
        int width = 0;
        for (int i = 0; i < text.length && text[i] != 125; i++) {
            if (i == 0 || text[i - 1] == 10) {
                width = Math.max(width, lineWidth(text, i, null, null, 0));
            }
        }
        return width;
    }

    final int textHeight(byte[] text) {
        int lines = 1;
        for (int i = 0; i < text.length && text[i] != 125; i++) {
            if (text[i] == 10) {
                lines++;
            }
        }
        return lines * lineHeight();
    }

    private int lineHeight() {
        return (moduleSizes[1] & 0xff) + 2;
    }

    final void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        drawTextWithIcons(g, text, x, y, anchor, null, null);
    }

    final void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, (text + "}").getBytes(), x, y, anchor);
    }

    // draws the text at a MIDP anchor; at each '|' the next of the frames of icons
    final void drawTextWithIcons(Graphics g, byte[] text, int x, int y, int anchor, Sprite icons, int[] frames) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight(text) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight(text);
        }
        int icon = 0;
        for (int i = 0; ; i++) {
            int width = lineWidth(text, i, icons, frames, icon);
            int cx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= width / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cx -= width;
            }
            for (; lineGoesOn(text, i); i++) {
                int c = text[i] & 0xff;
                if (c == 124) {
                    if (icons != null) {
                        icons.drawFrame(g, frames[icon], cx, y, 0, 0, 0);
                    }
                } else if (c > 32) {
                    drawFrame(g, charMap[c] & 0xff, cx, y, 0, 0, 0);
                }
                cx += charWidth(c, icons, frames, icon);
                if (c == 124) {
                    icon++;
                }
            }
            if (i >= text.length || text[i] != 10) {
                return;
            }
            y += lineHeight();
        }
    }
}
