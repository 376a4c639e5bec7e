package unnamed;

// SKELETON: to be replaced
class GameSprite extends Sprite {
    static GameSprite load(String name) { return null; }
    static GameSprite load(String name, int index) { return null; }
    void draw(Graphics g, int x, int y, int frame, int variant, int anchor) { }
    void draw(Graphics g, int sx, int sy, int sw, int sh, int x, int y, int anchor) { }
}
