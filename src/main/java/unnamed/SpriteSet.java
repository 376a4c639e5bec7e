package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Animated sets: records are animations, cells frames, the record height the frame height.
 * Header byte 0 is the palette count P; the image stacks P equal bands, one per palette, and
 * cell positions lie in band 0. One Sprite per loaded palette, sharing the cell table.
 */
class SpriteSet {
    private Sprite[] palettes;
    private final Sprite info = new Sprite();

    static SpriteSet load(String name) {
        return load(name, 1);
    }

    /** Keeps the palettes whose bit is set in mask (-1 all); the others are not loaded. */
    static SpriteSet load(String name, int mask) {
        SpriteSet s = new SpriteSet();
        byte[] b = DataCodec.loadBytes("/" + name + ".spr");
        s.info.table(b, b[4] & 0xFF | (b[5] & 0xFF) << 8, 255);
        int n = MathUtil.max(b[0] & 0xFF, 1);
        Image full = Sprite.image("/" + name + ".png");
        int w = full.getWidth(), h = full.getHeight() / n;
        s.palettes = new Sprite[n];
        for (int p = 0; p < n; p++) {
            if ((mask >> p & 1) != 0) {
                Sprite band = new Sprite();
                band.table(b, s.info.stride, 255);
                band.img = n == 1 ? full : Image.createImage(full, 0, p * h, w, h, 0);
                s.palettes[p] = band;
            }
        }
        return s;
    }

    /**
     * Frame (frame mod the frame count) of animation anim in the palette's band, centred on x, y,
     * mirrored when flags & 1; nothing when the animation has no frames or the band is not loaded.
     */
    void draw(Graphics g, int x, int y, int anim, int frame, int flags, int palette) {
        int n = getFrameCount(anim);
        if (n > 0 && palettes != null && palette >= 0 && palette < palettes.length && palettes[palette] != null) {
            frame %= n;
            palettes[palette].drawCell(g, x, y, frame < 0 ? frame + n : frame, anim, 3,
                    (flags & 1) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0);
        }
    }

    void draw(Graphics g, int x, int y, int anim, int frame, int flags) {
        draw(g, x, y, anim, frame, flags, 0);
    }

    void draw(Graphics g, int x, int y, int anim, int frame) {
        draw(g, x, y, anim, frame, 0, 0);
    }

    void drawFrame(Graphics g, int x, int y, int anim, int frame) {
        draw(g, x, y, anim, frame, 0, 0);
    }

    /** The cells of width > 0; 0 for an animation out of range. */
    int getFrameCount(int anim) {
        int c = 0;
        if (anim >= 0 && anim < info.records) {
            for (int k = 0; k < info.cells; k++) {
                if (info.data[14 + anim * info.stride + k * 3] != 0) {
                    c++;
                }
            }
        }
        return c;
    }

    int getLastFrame(int anim) {
        return getFrameCount(anim) - 1;
    }

    void release() {
        palettes = null;
    }
}
