package unnamed;

// SKELETON: to be replaced
class Graphics {
    void setClip(int x, int y, int w, int h) { }
    void setColor(int rgb) { }
    void fillRect(int x, int y, int w, int h) { }
    void drawRect(int x, int y, int w, int h) { }
}
