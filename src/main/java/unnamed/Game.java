package unnamed;

/**
 * The level's controller: one play frame at a time (no gameplay: nothing moves, the sprites
 * only animate) and the pause input.
 */
final class Game {
    private static boolean touched;
    private static int touchX;
    private static int touchY;

    /** Leaving the pause menu: the whole screen is redrawn. */
    static void resume() {
        LevelRenderer.markRedraw();
    }

    /** A touch released at x, y; the next update handles it once. */
    static void setTouch(int x, int y) {
        touched = true;
        touchX = x;
        touchY = y;
    }

    /** One play frame; true when play must pause (a soft key or a touch on the pause button). */
    static boolean update(GameGraphics g, int keys) {
        GameState.tick();
        for (int i = 0; i < EntityList.getCharacterCount(); i++) {
            EntityList.chars[i][4]++;
            if (LevelRenderer.isAnimationDone(i)) {
                EntityList.chars[i][4] = 0;
            }
        }
        for (int i = 0; i < EntityList.getMonsterCount(); i++) {
            EntityList.mons[i][8]++;
            if (LevelRenderer.isMonsterAnimDone(i)) {
                EntityList.mons[i][8] = 0;
            }
        }
        // The dragon's own sprite is loaded on boss levels only.
        if (GameState.isBossLevel() && GameState.hasDragon()) {
            EntityList.animFrame++;
            if (LevelRenderer.isDragonAnimDone()) {
                EntityList.animFrame = 0;
            }
            EntityList.stateFrame++;
            if (LevelRenderer.isDragonStateDone()) {
                EntityList.stateFrame = 0;
            }
        }
        LevelRenderer.tick();
        LevelRenderer.updateViewBounds();
        LevelRenderer.render(g, false);
        boolean pause = (keys & 0x60) != 0 || touched && MathUtil.inRect(touchX, touchY, LevelRenderer.getPauseX(), LevelRenderer.getPauseY(), LevelRenderer.getPauseWidth(), LevelRenderer.getPauseHeight());
        touched = false;
        return pause;
    }
}
