package unnamed;

// SKELETON: to be replaced
class SpriteSet {
    static SpriteSet load(String name) { return null; }
    static SpriteSet load(String name, int mask) { return null; }
    void draw(Graphics g, int x, int y, int anim, int frame, int flags, int palette) { }
    void draw(Graphics g, int x, int y, int anim, int frame, int flags) { }
    void draw(Graphics g, int x, int y, int anim, int frame) { }
    void drawFrame(Graphics g, int x, int y, int anim, int frame) { }
    int getFrameCount(int anim) { return 0; }
    int getLastFrame(int anim) { return 0; }
    void release() { }
}
