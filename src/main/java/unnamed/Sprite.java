package unnamed;

// SKELETON: to be replaced
class Sprite {
    static Sprite load(String name) { return null; }
    static Sprite loadFrames(String name, int n) { return null; }
    static Sprite create(String image, byte[] bytes, int stride, int cells, int records) { return null; }
    static Sprite createHud() { return null; }
    Graphics getGraphics() { return null; }
    void draw(Graphics g, int x, int y, int anchor) { }
    void drawRegion(Graphics g, int sx, int sy, int sw, int sh, int x, int y, int anchor) { }
    void drawFrame(Graphics g, int x, int y, int frame, int variant, int anchor) { }
    int getWidth() { return 0; }
    int getHeight() { return 0; }
    int getFrameWidth(int f) { return 0; }
    int getFrameHeight(int f) { return 0; }
    void release() { }
    void drawGlyphs(TextBuffer text, int length, Graphics g, int x, int y, int style, int anchor) { }
    void drawGlyphsAt(TextBuffer text, short[] lines, int first, int count, Graphics g, int x, int y, int anchor) { }
    byte[] getFrameData(int r) { return null; }
}
