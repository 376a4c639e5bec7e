package unnamed;

// SKELETON: to be replaced
class GameGraphics extends Graphics {
    void drawHighlight(int x, int y) { }
}
