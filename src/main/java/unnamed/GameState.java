package unnamed;

// SKELETON: to be replaced
class GameState {
    static int getBackgroundColor() { return 0; }
    static int getBombCount() { return 0; }
    static int getCount() { return 0; }
    static int getCursorX() { return 0; }
    static int getCursorY() { return 0; }
    static int getExtra() { return 0; }
    static int getFloorId() { return 0; }
    static int getFloorVariant() { return 0; }
    static int getGold() { return 0; }
    static int getHealth() { return 0; }
    static int getHighlightTileX() { return 0; }
    static int getHighlightTileY() { return 0; }
    static int getHighlightTilesH() { return 0; }
    static int getHighlightTilesW() { return 0; }
    static int getKeyCount() { return 0; }
    static int getLevel() { return 0; }
    static int getLives() { return 0; }
    static int getMapHeightTiles() { return 0; }
    static int getMapWidthTiles() { return 0; }
    static int getMax() { return 0; }
    static int getPlus() { return 0; }
    static int getScore() { return 0; }
    static int getSkinIndex() { return 0; }
    static int getStepCount() { return 0; }
    static int getWallPalette() { return 0; }
    static int getWallVariant() { return 0; }
    static boolean hasBomb() { return false; }
    static boolean hasDragon() { return false; }
    static boolean hasKey() { return false; }
    static boolean hasShield() { return false; }
    static boolean isBossLevel() { return false; }
    static boolean isCharacterView() { return false; }
    static boolean isClassicMode() { return false; }
    static boolean isCompact() { return false; }
    static boolean isCompleted() { return false; }
    static boolean isDone() { return false; }
    static boolean isExtended() { return false; }
    static boolean isFlickering() { return false; }
    static boolean isHard() { return false; }
    static boolean isMultiplayer() { return false; }
    static boolean isMusicOn() { return false; }
    static boolean isOver() { return false; }
    static boolean isQMode() { return false; }
    static boolean isQuestMode() { return false; }
    static boolean isReady() { return false; }
    static boolean isSpecial() { return false; }
    static boolean isSpecialView() { return false; }
    static boolean isTargetHighlighted() { return false; }
    static boolean wrapsX() { return false; }
    static boolean wrapsY() { return false; }
    static int getButtonIndex(int x, int y) { return 0; }
    static int getGeneratorIndex(int x, int y) { return 0; }
    static int getOverlay(int x, int y) { return 0; }
    static int getTile(int x, int y) { return 0; }
    static int getTileKind(int x, int y) { return 0; }
    static int getTileVariant(int x, int y) { return 0; }
    static int getTopTile(int x, int y) { return 0; }
    static boolean isButtonPressed(int x, int y) { return false; }
    static boolean isLit(int x, int y) { return false; }
    static boolean isOpenDoor(int x, int y) { return false; }
    static boolean isButtonTile(int t) { return false; }
    static boolean isDecorTile(int t) { return false; }
    static boolean isDoorTile(int t) { return false; }
    static boolean isGeneratorTile(int t) { return false; }
    static boolean isPickupTile(int t) { return false; }
    static boolean isRiverTile(int t) { return false; }
    static boolean isSpecialTile(int t) { return false; }
    static boolean isTallWall(int t) { return false; }
    static boolean isWallTile(int t) { return false; }
    static void advance() { }
    static void fail() { }
    static void loseLife() { }
    static void nextLevel() { }
    static void prevLevel() { }
    static void reset() { }
    static void resetSession() { }
    static void skipStage() { }
    static void tick() { }
    static void win() { }
    static int getEdgeX(int d, int x) { return 0; }
    static int getEdgeY(int d, int y) { return 0; }
    static void setLevel(int level, boolean keep) { }
    static void setPlayer(int c) { }
    static void setMusic(boolean on) { }
}
