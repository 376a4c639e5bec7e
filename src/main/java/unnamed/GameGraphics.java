package unnamed;

/** The one Graphics the loop draws menus and levels with. */
class GameGraphics extends Graphics {
    GameGraphics(javax.microedition.lcdui.Graphics g) {
        super(g);
    }

    /** The 24 x 24 marker ring, top-left corner at x, y. */
    void drawHighlight(int x, int y) {
        g.drawArc(x, y, 23, 23, 0, 360);
    }
}
