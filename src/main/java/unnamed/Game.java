package unnamed;

// SKELETON: to be replaced
class Game {
    static void resume() { }
}
