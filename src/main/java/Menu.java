import javax.microedition.lcdui.Graphics;

/*
 * Menu: plays an animation of its sprite (Sprite.animations: frame and duration pairs) at x, y;
 * advance() moves it on one tick a call and it is finished after the last frame's ticks.
 * With no animation started it draws nothing and counts as finished.
 */
final class Menu {

    Sprite sprite;
    int x;
    int y;
    private int animation = -1;
    private int step;
    private int ticks;

    Menu() {
    }

    // the fourth argument is always null and not used
    Menu(Sprite sprite, int x, int y, Object unused) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void start(int animation) {
        this.animation = animation;
        step = 0;
        ticks = 0;
    }

    final boolean isFinished() {
        return animation < 0 || step * 2 >= sprite.animations[animation].length;
    }

    final void advance() {
        if (!isFinished() && ++ticks >= sprite.animations[animation][step * 2 + 1]) {
            ticks = 0;
            step++;
        }
    }

    final void draw(Graphics g) {
        if (animation >= 0) {
            byte[] frames = sprite.animations[animation];
            int shown = Math.min(step, frames.length / 2 - 1);
            sprite.drawFrame(g, frames[shown * 2], x, y, 0, 0, 0);
        }
    }
}
