package unnamed;

/**
 * The level's characters, monsters, the boss dragon's parts and the projectile and effect
 * slots, as the level file sets them. Positions are world units, 64 to a tile.
 */
final class EntityList {
    /**
     * The characters' figures: rows 0-3 classic elf, valkyrie, warrior, wizard, 4-7 the same in
     * q art. Column 0 starting health; the menu shows 1 (of 32), 3, 7, 9 (of 2, 3, 2 classic,
     * 10 q) and 11 (of 30) as bars.
     */
    static int[][] table = {
        {600, 28, 0, 1, 0, 0, 0, 1, 0, 2, 0, 12},
        {800, 20, 0, 2, 0, 0, 0, 2, 0, 1, 0, 18},
        {900, 16, 0, 1, 0, 0, 0, 3, 0, 1, 0, 24},
        {700, 18, 0, 1, 0, 0, 0, 1, 0, 2, 0, 30},
        {600, 28, 0, 4, 0, 0, 0, 3, 0, 9, 0, 12},
        {800, 20, 0, 9, 0, 0, 0, 6, 0, 5, 0, 18},
        {900, 16, 0, 5, 0, 0, 0, 10, 0, 4, 0, 24},
        {700, 18, 0, 3, 0, 0, 0, 4, 0, 10, 0, 30}
    };
    // A character: class, x, y, anim, frame, palette, health, max health, item bits.
    static int[][] chars = new int[4][9];
    private static int charCount;
    // A monster (its id is its slot): type, x, y, palette, flags, health, max health, anim, frame.
    static int[][] mons = new int[0][9];
    private static int dragonId = -1;
    // The boss dragon: head frame, state anim and frame, layer anim, the separate part's place,
    // anim, frame and flags, and the seven segments trailing the body.
    static int headFrame, stateIndex, stateFrame, layerIndex, dragonX, dragonY, animIndex, animFrame, dragonFlags;
    private static int[] segX = new int[7];
    private static int[] segY = new int[7];
    // A slot: live, hidden, type, frame, dx, dy, x, y, target, flags.
    private static int[][] arrows = new int[12][10];
    private static int[][] effects = new int[20][10];

    /** No characters, no monsters, slots empty. */
    static void clear() {
        charCount = 0;
        mons = new int[0][9];
        dragonId = -1;
        for (int i = 0; i < 32; i++) {
            int[] s = i < 12 ? arrows[i] : effects[i - 12];
            for (int k = 0; k < 10; k++) {
                s[k] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int k = 0; k < 9; k++) {
                chars[i][k] = 0;
            }
        }
        headFrame = stateFrame = animFrame = 0;
        stateIndex = 3;
        layerIndex = 4;
        animIndex = 5;
    }

    private static int pos(byte[] b, int p) {
        return (b[p] & 255) * 64 + 32;
    }

    /**
     * Reads the characters and monsters of level file b from offset p; class 255 is player.
     * A count past what the arrays or the file hold throws.
     */
    static void load(byte[] b, int p, int player) {
        clear();
        int n = b[p++] & 255;
        for (int i = 0; i < n; i++, p += 3) {
            int[] c = chars[i];
            c[0] = (b[p] & 255) == 255 ? player : b[p];
            c[1] = pos(b, p + 1);
            c[2] = pos(b, p + 2);
            c[6] = c[7] = table[c[0] + (GameState.isQMode() ? 4 : 0)][0];
            c[8] = i == 0 ? b[18] & 255 : 0;
        }
        charCount = n;
        int[][] m = new int[b[p++] & 255][];
        for (int i = 0; i < m.length; i++, p += 6) {
            int t = b[p];
            m[i] = new int[] {t, pos(b, p + 1), pos(b, p + 2), b[p + 3], b[p + 4], b[p + 5] & 255, b[p + 5] & 255, 0, 0};
            if (t == 7 || t == 8) {
                dragonId = i;
            }
            if (t == 8) {
                dragonX = m[i][1];
                dragonY = m[i][2];
                dragonFlags = m[i][4];
                // The segments trail away from where the body faces (mirrored: to the left).
                int d = (dragonFlags & 1) != 0 ? -40 : 40;
                for (int k = 0; k < 7; k++) {
                    segX[k] = dragonX + d * (k + 1);
                    segY[k] = dragonY + 8 * (k + 1);
                }
            }
        }
        mons = m;
    }

    static int getCharacterCount() { return charCount; }
    static int getCharacterSprite(int i) { return chars[i][0]; }
    static int getCharacterX(int i) { return chars[i][1]; }
    static int getCharacterY(int i) { return chars[i][2]; }
    static int getCharacterAnim(int i) { return chars[i][3]; }
    static int getCharacterFrame(int i) { return chars[i][4]; }
    static int getCharacterPalette(int i) { return chars[i][5]; }
    static int getCharacterHealth(int i) { return chars[i][6]; }
    static int getCharacterMaxHealth(int i) { return chars[i][7]; }
    static int getItemFlags(int i) { return chars[i][8]; }
    static int getFocusX() { return chars[0][1] >> 6; }
    static int getFocusY() { return chars[0][2] >> 6; }

    static int getMonsterCount() { return mons.length; }
    static int getMonsterId(int slot) { return slot; }
    static int getMonsterType(int id) { return id >= 0 && id < mons.length ? mons[id][0] : -1; }
    static int getMonsterX(int id) { return mons[id][1]; }
    static int getMonsterY(int id) { return mons[id][2]; }
    static int getMonsterPalette(int id) { return mons[id][3]; }
    static int getMonsterFlags(int id) { return mons[id][4]; }
    static int getMonsterHealth(int id) { return mons[id][5]; }
    static int getMonsterMaxHealth(int id) { return mons[id][6]; }
    static int getMonsterAnim(int id) { return mons[id][7]; }
    static int getMonsterFrame(int id) { return mons[id][8]; }
    static int getDragonId() { return dragonId; }

    /** Alive and inside the focus area. */
    static boolean isActiveEntity(int id) {
        return getMonsterType(id) != -1 && mons[id][5] > 0 && LevelRenderer.isFocusTileVisible(mons[id][1] >> 6, mons[id][2] >> 6);
    }

    /** Its tile is on screen. */
    static boolean isDrawable(int id) {
        return LevelRenderer.isTileVisible(mons[id][1] >> 6, mons[id][2] >> 6);
    }

    static int getDragonHeadFrame() { return headFrame; }
    static int getDragonStateIndex() { return stateIndex; }
    static int getDragonStateFrame() { return stateFrame; }
    static int getDragonLayerIndex() { return layerIndex; }
    static int getDragonX() { return dragonX; }
    static int getDragonY() { return dragonY; }
    static int getDragonAnimIndex() { return animIndex; }
    static int getDragonAnimFrame() { return animFrame; }
    static int getDragonFlags() { return dragonFlags; }
    static int getSegmentX(int i) { return segX[i]; }
    static int getSegmentY(int i) { return segY[i]; }

    static int[] getArrowSlot(int i) { return arrows[i]; }
    static int[] getEffectSlot(int i) { return effects[i]; }
    static boolean isLive(int[] s) { return s[0] != 0; }
    static boolean isHidden(int[] s) { return s[1] != 0; }
    static int getSlotType(int[] s) { return s[2]; }
    static int getSlotFrame(int[] s) { return s[3]; }
    static int getSlotDx(int[] s) { return s[4]; }
    static int getSlotDy(int[] s) { return s[5]; }
    static int getSlotX(int[] s) { return s[6]; }
    static int getSlotY(int[] s) { return s[7]; }
    static int getSlotTarget(int[] s) { return s[8]; }
    static int getSlotFlags(int[] s) { return s[9]; }
}
