package unnamed;

/** Wraps MIDP's Graphics with the few calls the game makes. */
class Graphics {
    javax.microedition.lcdui.Graphics g;

    Graphics(javax.microedition.lcdui.Graphics g) {
        this.g = g;
    }

    void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    void setColor(int rgb) {
        g.setColor(rgb);
    }

    void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }
}
