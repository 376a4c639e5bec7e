package unnamed;

import javax.microedition.lcdui.Image;

/** The level's sheets: a whole image, a .spr, or one square band of an image. */
class GameSprite extends Sprite {
    static GameSprite load(String name) {
        return (GameSprite) new GameSprite().read(name, 255);
    }

    /** Band index of an image whose variants are square bands stacked top to bottom. */
    static GameSprite load(String name, int index) {
        Image full = image(name);
        int w = full.getWidth();
        GameSprite s = new GameSprite();
        s.img = Image.createImage(full, 0, index * w, w, w, 0);
        return s;
    }

    void draw(Graphics g, int x, int y, int frame, int variant, int anchor) {
        drawFrame(g, x, y, frame, variant, anchor);
    }

    void draw(Graphics g, int sx, int sy, int sw, int sh, int x, int y, int anchor) {
        drawRegion(g, sx, sy, sw, sh, x, y, anchor);
    }
}
