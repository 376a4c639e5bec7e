package unnamed;

// SKELETON: to be replaced
class EntityList {
    static int[][] table = new int[8][12];
    static int getCharacterCount() { return 0; }
    static int getDragonAnimFrame() { return 0; }
    static int getDragonAnimIndex() { return 0; }
    static int getDragonFlags() { return 0; }
    static int getDragonHeadFrame() { return 0; }
    static int getDragonLayerIndex() { return 0; }
    static int getDragonStateFrame() { return 0; }
    static int getDragonStateIndex() { return 0; }
    static int getDragonX() { return 0; }
    static int getDragonY() { return 0; }
    static int getFocusX() { return 0; }
    static int getFocusY() { return 0; }
    static int getMonsterCount() { return 0; }
    static int getPlayerId() { return 0; }
    static int getCharacterAnim(int i) { return 0; }
    static int getCharacterFrame(int i) { return 0; }
    static int getCharacterHealth(int i) { return 0; }
    static int getCharacterMaxHealth(int i) { return 0; }
    static int getCharacterPalette(int i) { return 0; }
    static int getCharacterSprite(int i) { return 0; }
    static int getCharacterX(int i) { return 0; }
    static int getCharacterY(int i) { return 0; }
    static int getItemFlags(int i) { return 0; }
    static int getMonsterAnim(int i) { return 0; }
    static int getMonsterFlags(int i) { return 0; }
    static int getMonsterFrame(int i) { return 0; }
    static int getMonsterHealth(int i) { return 0; }
    static int getMonsterId(int i) { return 0; }
    static int getMonsterMaxHealth(int i) { return 0; }
    static int getMonsterPalette(int i) { return 0; }
    static int getMonsterType(int i) { return 0; }
    static int getMonsterX(int i) { return 0; }
    static int getMonsterY(int i) { return 0; }
    static int getSegmentX(int i) { return 0; }
    static int getSegmentY(int i) { return 0; }
    static int getSlotDx(int[] s) { return 0; }
    static int getSlotDy(int[] s) { return 0; }
    static int getSlotFlags(int[] s) { return 0; }
    static int getSlotFrame(int[] s) { return 0; }
    static int getSlotTarget(int[] s) { return 0; }
    static int getSlotType(int[] s) { return 0; }
    static int getSlotX(int[] s) { return 0; }
    static int getSlotY(int[] s) { return 0; }
    static boolean isLive(int[] s) { return false; }
    static boolean isHidden(int[] s) { return false; }
    static boolean isActiveEntity(int id) { return false; }
    static boolean isDrawable(int id) { return false; }
    static int[] getArrowSlot(int i) { return null; }
    static int[] getEffectSlot(int i) { return null; }
}
