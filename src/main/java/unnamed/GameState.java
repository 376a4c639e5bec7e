/*
 * Holds the session counters and the bytes of the loaded level, and answers every level question
 * by reading those bytes directly. loadLevel reads the level file for the current level number
 * into lvl, then passes the rest of the file after the header and the four layers to
 * EntityList.load. If anything goes wrong, it restores an empty header and clears the entities.
 * Header getters read single bytes, and tile getters index into one of four width × height layers.
 * Stage and mode come from the level number, and go keeps maxLevel at the highest level reached.
 */
package unnamed;

/**
 * The session (level, lives, score, steps) and the loaded level: its header fields and its four
 * tile layers, read straight from the level file's bytes.
 */
final class GameState {
    // Header bytes of a level file, then four layers of width x height bytes.
    private static final int HEADER = 19;
    // An empty header until a level loads, so every getter answers "nothing".
    private static byte[] lvl = new byte[HEADER];
    private static int level;
    private static int lives = 3;
    private static int score;
    private static int gold;
    private static int steps;
    private static int maxLevel;
    private static int won;
    private static int player;
    private static boolean music = true;

    /**
     * Masks to 0..255 so header bytes above 127 do not read as negative.
     */
    private static int field(int i) {
        return lvl[i] & 255;
    }

    /**
     * The flags are in header byte 2; it returns the masked bit, not 0 or 1, so callers test != 0.
     */
    private static int flag(int bit) {
        return field(2) & bit;
    }

    /** Reads /level<n>.bin; false when it is missing or shorter than its contents say. */
    static boolean loadLevel() {
        // A null b throws NullPointerException at b[0], which the catch below turns into false.
        byte[] b = ResourceLoader.load("/level" + level + ".bin", null);
        try {
            // n is the tile count of one layer; for a 10 × 8 map, n = 80 and the entity data
            // starts at 19 + 4 × 80 = 339.
            int n = (b[0] & 255) * (b[1] & 255);
            // lvl is set before the entities load; if that load throws, the catch replaces it, so
            // a partly read level never stays.
            lvl = b;
            EntityList.load(b, HEADER + 4 * n, player);
            return true;
        } catch (RuntimeException e) {
            // Short files, counts past the arrays and null all end here; EntityList may already
            // hold some entries, hence the clear.
            lvl = new byte[HEADER];
            EntityList.clear();
            return false;
        }
    }

    static int getMapWidthTiles() { return field(0); }
    static int getMapHeightTiles() { return field(1); }
    static boolean wrapsX() { return flag(1) != 0; }
    static boolean wrapsY() { return flag(2) != 0; }
    static boolean isCompact() { return flag(4) != 0; }
    static boolean isQuestMode() { return flag(8) != 0; }
    static boolean isCharacterView() { return flag(16) != 0; }
    static boolean hasDragon() { return flag(32) != 0; }
    static boolean isBossLevel() { return flag(64) != 0; }
    static boolean isSpecialView() { return flag(128) != 0; }
    static boolean isFlickering() { return (field(3) & 1) != 0; }
    static boolean isTargetHighlighted() { return (field(3) & 2) != 0; }
    static int getWallVariant() { return field(4); }
    static int getWallPalette() { return field(5); }
    static int getFloorId() { return field(6); }
    static int getFloorVariant() { return field(7); }
    static int getSkinIndex() { return field(8); }
    static int getBackgroundColor() { return field(9) << 16 | field(10) << 8 | field(11); }
    static int getHighlightTileX() { return field(12); }
    static int getHighlightTileY() { return field(13); }
    static int getHighlightTilesW() { return field(14); }
    static int getHighlightTilesH() { return field(15); }
    static int getKeyCount() { return field(16); }
    static int getBombCount() { return field(17); }
    static boolean hasKey() { return getKeyCount() > 0; }
    static boolean hasBomb() { return getBombCount() > 0; }
    static boolean hasShield() { return (EntityList.getItemFlags(0) & 1) != 0; }
    static boolean isSpecial() { return (EntityList.getItemFlags(0) & 2) != 0; }
    static boolean isMultiplayer() { return EntityList.getCharacterCount() > 1; }

    // Layer k (0 base, 1 top, 2 info, 3 overlay) of tile x, y.
    private static int layer(int k, int x, int y) {
        // For example, with w = 10 and h = 8, layer 2 at tile (3, 1) reads byte 19 + 160 + 10 + 3
        // = 192.
        int w = field(0);
        return field(HEADER + k * w * field(1) + y * w + x);
    }

    static int getTile(int x, int y) { return layer(0, x, y); }
    static int getTopTile(int x, int y) { return layer(1, x, y); }
    static int getOverlay(int x, int y) { return layer(3, x, y); }
    /**
     * An info-layer byte packs the variant in bits 0–3, the kind in bits 4–5 and the lit flag in
     * bit 6; 0x5A gives variant 10, kind 1, lit.
     */
    static int getTileVariant(int x, int y) { return layer(2, x, y) & 15; }
    static int getTileKind(int x, int y) { return layer(2, x, y) >> 4 & 3; }
    static int getButtonIndex(int x, int y) { return getTileKind(x, y); }
    static int getGeneratorIndex(int x, int y) { return getTileKind(x, y); }
    static boolean isLit(int x, int y) { return (layer(2, x, y) & 64) != 0; }
    static boolean isButtonPressed(int x, int y) { return isLit(x, y); }
    static boolean isOpenDoor(int x, int y) { return isLit(x, y); }

    /**
     * Tiles 36–56 and 255 are the only non-walls.
     */
    static boolean isWallTile(int t) { return t < 36 || t >= 57 && t != 255; }
    static boolean isTallWall(int t) { return t >= 57 && t <= 77; }
    static boolean isDoorTile(int t) { return t >= 78 && t != 255; }
    static boolean isRiverTile(int t) { return t >= 37 && t <= 45; }
    static boolean isGeneratorTile(int t) { return t == 1 || t == 2; }
    static boolean isDecorTile(int t) { return t >= 7 && t <= 24; }
    /**
     * The special range moves with the stage: 25–42 in classic levels, 43–55 otherwise.
     */
    static boolean isSpecialTile(int t) { return isQMode() ? t >= 43 && t <= 55 : t >= 25 && t <= 42; }
    static boolean isButtonTile(int t) { return t >= 56 && t <= 93; }
    static boolean isPickupTile(int t) { return t >= 94 && t <= 132; }

    /** The position along a slot's travel: x moving forward, -x moving back, 0 standing. */
    static int getEdgeX(int dx, int x) { return dx > 0 ? x : dx < 0 ? -x : 0; }
    /**
     * Uses the same sign rule with dy and y.
     */
    static int getEdgeY(int dy, int y) { return getEdgeX(dy, y); }

    // Stages of ten levels: 0 classic, 1 extended, 2 hard.
    static int getStage() { return level / 10; }
    /**
     * Levels 0–9 are stage 0, 10–19 stage 1, 20–29 stage 2; level 23 is hard, and also Q mode
     * because its stage is not 0.
     */
    static boolean isClassicMode() { return getStage() == 0; }
    static boolean isExtended() { return getStage() == 1; }
    static boolean isHard() { return getStage() == 2; }
    static boolean isQMode() { return getStage() != 0; }
    /**
     * True for levels 9, 19 and 29.
     */
    static boolean isLastOfStage() { return level % 10 == 9; }
    static boolean isOver() { return level == 29; }

    static int getLevel() { return level; }
    static int getLives() { return lives; }
    static int getScore() { return score; }
    static int getGold() { return gold; }
    static int getStepCount() { return steps; }
    static int getMaxLevel() { return maxLevel; }
    static int getLevelsWon() { return won; }
    static int getHealth() { return EntityList.getCharacterHealth(0); }
    static int getCursorX() { return EntityList.getFocusX(); }
    static int getCursorY() { return EntityList.getFocusY(); }
    /**
     * Becomes true after the first tick following a session reset.
     */
    static boolean isReady() { return steps > 0; }
    static boolean isMusicOn() { return music; }
    static void setMusic(boolean on) { music = on; }
    static void setPlayer(int c) { player = c; }
    static void tick() { steps++; }

    /** Monsters not yet killed. */
    static int getMonstersLeft() {
        int n = 0;
        for (int i = 0; i < EntityList.getMonsterCount(); i++) {
            if (EntityList.getMonsterHealth(i) > 0) {
                n++;
            }
        }
        return n;
    }

    static boolean isCompleted() { return getMonstersLeft() == 0; }

    /**
     * The level stays as it is, and maxLevel drops back to it.
     */
    static void resetSession() {
        score = gold = steps = won = 0;
        lives = 3;
        maxLevel = level;
    }

    static void reset() {
        level = 0;
        resetSession();
    }

    /**
     * Without keep, the session resets with maxLevel at n; go then sets level again and raises
     * maxLevel if needed.
     */
    static void setLevel(int n, boolean keep) {
        level = n;
        if (!keep) {
            resetSession();
        }
        go(n);
    }

    /**
     * Only resetSession can lower maxLevel; this path only raises it.
     */
    private static void go(int n) {
        level = n;
        maxLevel = MathUtil.max(maxLevel, n);
    }

    /**
     * nextLevel wraps 29 to 0 and advance stops at 29; skipStage takes level 15 to (1 + 1) % 3 ×
     * 10 = 20, and level 25 to 0.
     */
    static void nextLevel() { go((level + 1) % 30); }
    static void prevLevel() { go(MathUtil.max(level - 1, 0)); }
    static void skipStage() { go((level / 10 + 1) % 3 * 10); }
    static void advance() { go(MathUtil.min(level + 1, 29)); }

    /** A won level: 1000 points, the only thing that scores. */
    static void win() {
        // Because nextLevel wraps, winning level 29 moves play to level 0.
        score += 1000;
        won++;
        nextLevel();
    }

    /**
     * Lives never go below zero.
     */
    static void loseLife() { lives = MathUtil.max(lives - 1, 0); }
    static void fail() { lives = 0; }
}
