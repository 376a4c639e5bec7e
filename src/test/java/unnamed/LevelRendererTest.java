/*
 * Exercises the level renderer and the game loop on the shipped level files. A one-time setup
 * starts the device, loads the level data and runs menu 3's commands so the fonts exist. Each test
 * then loads a level the way the app does and runs frames through Game.update. Rec turns every
 * draw call into a string, so a test can look for an exact rectangle, ring or image region in a
 * frame's log. Private renderer fields are read and written by reflection, and all game state is
 * static, so each test loads its own level before checking anything.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** LevelRenderer on the shipped levels, driven as the app drives it (Game.update). */
public class LevelRendererTest {
    /** Records rectangles (with the fill colour), rings and image regions drawn. */
    static class Rec extends javax.microedition.lcdui.Graphics {
        List<String> log = new ArrayList<String>();
        /**
         * Colour from the last setColor call. It is appended to each fill entry so a test can
         * check the colour; it stays 0 until setColor is called.
         */
        int c;

        /**
         * Clipping is ignored, so the log also keeps calls that fall outside any clip.
         */
        public void setClip(int x, int y, int w, int h) {
        }

        public void setColor(int rgb) {
            c = rgb;
        }

        public void fillRect(int x, int y, int w, int h) {
            log.add("F" + x + "," + y + "," + w + "," + h + "," + c);
        }

        public void drawRect(int x, int y, int w, int h) {
            log.add("R" + x + "," + y + "," + w + "," + h);
        }

        /**
         * Only the top-left corner is logged; size and angles are dropped, so a test can only
         * locate the ring.
         */
        public void drawArc(int x, int y, int w, int h, int a, int b) {
            log.add("A" + x + "," + y);
        }

        /**
         * The image's identity hash plus source x tells which cell of which sheet was drawn.
         * Source y, size, transform and anchor are not recorded; icon() builds the same format.
         */
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            log.add("I" + System.identityHashCode(i) + ":" + sx + "," + x + "," + y);
        }
    }

    @BeforeClass
    public static void setUp() {
        // Commands 1 to 15 of menu 3 run here once for the class. load() runs command 16 after
        // each level.
        Device.start();
        LevelRenderer.loadLevelData();
        MenuScreen.init();
        for (int c = 1; c <= 15; c++) {
            MenuScreen.handleCommand(3, c, 0);
        }
        RecordStore.setFonts(MenuScreen.getFonts());
    }

    /**
     * Reads a static LevelRenderer field by name with access checks turned off; the caller casts
     * the result to the field's type.
     */
    static Object get(String name) throws Exception {
        Field f = LevelRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Writes a static int field, for example to put a counter at a known phase before ticking.
     */
    static void set(String name, int v) throws Exception {
        Field f = LevelRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, v);
    }

    /** Loads level n as the app does (state 5). */
    static void load(int n) {
        // Resets the app state and the renderer's resources, loads the level, and asks for states
        // 18 to 31. Command 16 then enters play; the closing check fails the test if the app ends
        // in state 1.
        AppState.state = 0;
        LevelRenderer.releaseResources();
        GameState.setLevel(n, false);
        // loadLevel returns false when the level number has no file; everyLevelLoadsAndPlays
        // relies on this for level 30.
        assertTrue(GameState.loadLevel());
        for (int s = 18; s <= 31; s++) {
            LevelRenderer.loadForState(s);
        }
        MenuScreen.handleCommand(3, 16, 0);
        assertNotEquals("level " + n, 1, AppState.state);
    }

    /** One play frame with the HUD redrawn; what it drew. */
    static List<String> frame(int keys) {
        Rec r = new Rec();
        // Forces a full HUD redraw, so every frame's log holds the status panel and tests can
        // search it.
        LevelRenderer.markRedraw();
        Game.update(new GameGraphics(r), keys);
        return r.log;
    }

    static String icon(int index, int x, int y) throws Exception {
        Sprite s = (Sprite) get("hudIcons");
        // hudIcons holds 8 icons side by side, so icon i starts at source x i * (width / 8). For a
        // 128-wide sheet, icon 6 would start at 96.
        return "I" + System.identityHashCode(s.img) + ":" + index * (s.getWidth() / 8) + "," + x + "," + y;
    }

    static int[] bounds() {
        // The view bounds are recomputed first. The result is min X, max X, min Y, max Y in tiles.
        // Where the view wraps round the map edge, min is larger than max.
        LevelRenderer.updateViewBounds();
        return new int[] {LevelRenderer.getMinTileX(), LevelRenderer.getMaxTileX(), LevelRenderer.getMinTileY(), LevelRenderer.getMaxTileY()};
    }

    @Test
    public void everyLevelLoadsAndPlays() {
        // Levels 0 to 29 must load and survive three frames. Level 30 has no file, so it fails to
        // load and leaves no characters.
        for (int n = 0; n < 30; n++) {
            load(n);
            for (int i = 0; i < EntityList.getCharacterCount(); i++) {
                // Positions are in 1/64 of a tile, so >> 6 gives the tile; no character may start
                // on a wall tile.
                assertFalse(GameState.isWallTile(GameState.getTile(EntityList.getCharacterX(i) >> 6, EntityList.getCharacterY(i) >> 6)));
            }
            for (int f = 0; f < 3; f++) {
                assertFalse(frame(0).isEmpty());
            }
            assertNotEquals("level " + n, 1, AppState.state);
        }
        GameState.setLevel(30, false);
        assertFalse(GameState.loadLevel());
        assertEquals(0, EntityList.getCharacterCount());
    }

    @Test
    public void loadLevelReadsTheFile() {
        // Player 3 is picked before loading, so character 0 uses sprite 3 and starts with the
        // first value of EntityList.table row 3 as its health.
        GameState.setPlayer(3);
        load(2);
        assertTrue(GameState.wrapsX() && !GameState.wrapsY() && GameState.isClassicMode());
        assertEquals(28, GameState.getMapWidthTiles());
        // 2 * 64 + 32 is the centre of tile column 2 in 1/64 units.
        assertEquals(2 * 64 + 32, EntityList.getCharacterX(0));
        assertEquals(3, EntityList.getCharacterSprite(0));
        assertEquals(EntityList.table[3][0], GameState.getHealth());
        assertTrue(GameState.isSpecial() && !GameState.hasShield() && GameState.getBombCount() == 3);
        load(14);
        assertEquals(EntityList.table[4][0], EntityList.getCharacterMaxHealth(1));
        // The slot just past the last monster reads type -1, and level 14 has no dragon id.
        assertEquals(-1, EntityList.getMonsterType(EntityList.getMonsterCount()));
        assertEquals(-1, EntityList.getDragonId());
        load(19);
        assertEquals(8, EntityList.getMonsterType(EntityList.getDragonId()));
        // Indices 0 to 11 check arrow slots and 12 to 31 check effect slots. None may be live
        // right after a load.
        for (int i = 0; i < 32; i++) {
            assertFalse(EntityList.isLive(i < 12 ? EntityList.getArrowSlot(i) : EntityList.getEffectSlot(i - 12)));
        }
    }

    @Test
    public void pauseOnSoftKeyOrPauseTouch() {
        load(0);
        // update returns true when play should pause: 0x20 and 0x40 pause, 0x10 does not.
        assertTrue(Game.update(new GameGraphics(new Rec()), 0x20));
        assertTrue(Game.update(new GameGraphics(new Rec()), 0x40));
        assertFalse(Game.update(new GameGraphics(new Rec()), 0x10));
        // A touch on the pause point pauses once. The next frame without a touch does not pause,
        // so the touch is used up. A touch one pixel to its left, at y 399, does not pause.
        Game.setTouch(LevelRenderer.getPauseX(), LevelRenderer.getPauseY());
        assertTrue(Game.update(new GameGraphics(new Rec()), 0));
        assertFalse(Game.update(new GameGraphics(new Rec()), 0));
        Game.setTouch(LevelRenderer.getPauseX() - 1, 399);
        assertFalse(Game.update(new GameGraphics(new Rec()), 0));
    }

    @Test
    public void framesStartOverAtTheAnimationEnd() throws Exception {
        load(19);
        // Character 0's sprite set, and the set for monster type 8, which is the type of level
        // 19's dragon.
        SpriteSet c = ((SpriteSet[]) get("characterSprites"))[EntityList.getCharacterSprite(0)];
        SpriteSet d = ((SpriteSet[]) get("monsterSprites"))[8];
        for (int k = 1; k <= 20; k++) {
            frame(0);
            // After k frames each counter equals k modulo its animation's frame count, so it
            // returns to 0 right after its last frame. With 6 frames, frame 6 shows 0. The
            // dragon's two extra counters follow animations 5 and 3 of its set.
            assertEquals(k % c.getFrameCount(0), EntityList.getCharacterFrame(0));
            assertEquals(k % d.getFrameCount(0), EntityList.getMonsterFrame(EntityList.getDragonId()));
            assertEquals(k % d.getFrameCount(5), EntityList.getDragonAnimFrame());
            assertEquals(k % d.getFrameCount(3), EntityList.getDragonStateFrame());
        }
        load(13);
        // On level 13 the dragon animation counter has not advanced after one frame.
        frame(0);
        assertEquals(0, EntityList.getDragonAnimFrame());
    }

    @Test
    public void viewWrapsOrClamps() {
        load(1);
        // Level 1 wraps both ways. Min X 19 above max X 9 means columns run from 19 to the map
        // edge and on from 0 to 9, so 23 and 0 are visible and 12 is not.
        assertArrayEquals(new int[] {19, 9, 17, 11}, bounds());
        assertTrue(LevelRenderer.isColumnVisible(23) && LevelRenderer.isColumnVisible(0) && !LevelRenderer.isColumnVisible(12));
        assertTrue(LevelRenderer.isTileVisible(23, 0) && !LevelRenderer.isTileVisible(5, 12));
        assertTrue(LevelRenderer.isFocusTileVisible(20, 20) && !LevelRenderer.isFocusTileVisible(12, 2));
        // wraps across, not down: rows stay clamped
        load(2);
        // Level 2 wraps columns only: rows run 0 to 11 in order, while columns run from 23 round
        // to 9.
        assertArrayEquals(new int[] {23, 9, 0, 11}, bounds());
        assertTrue(LevelRenderer.isTileVisible(27, 0) && !LevelRenderer.isRowVisible(17));
        assertTrue(LevelRenderer.isFocusTileVisible(25, 0) && !LevelRenderer.isFocusTileVisible(2, 16));
        // wraps down only
        load(3);
        // Level 3 is the mirror case: columns are clamped to 0 to 9, and rows wrap from 19 round
        // to 11.
        assertArrayEquals(new int[] {0, 9, 19, 11}, bounds());
        assertTrue(LevelRenderer.isTileVisible(0, 25) && !LevelRenderer.isColumnVisible(17));
        assertTrue(LevelRenderer.isFocusTileVisible(2, 24));
        // clamped at the far corner
        load(0);
        // Player 0 is placed at the centre of tile 18,18. Bounds clamp to columns 11 to 19 and
        // rows 9 to 19, while getMapPixelX still reports 18 * 64 + 32.
        EntityList.chars[0][1] = EntityList.chars[0][2] = 18 * 64 + 32;
        assertArrayEquals(new int[] {11, 19, 9, 19}, bounds());
        assertEquals(18 * 64 + 32, LevelRenderer.getMapPixelX());
    }

    @Test
    public void shakeLastsItsLengthWithinItsStrength() throws Exception {
        load(0);
        // The first argument is the length in ticks and the second the strength: 3 ticks of
        // offsets within ±1000.
        LevelRenderer.setShake(3, 1000);
        for (int t = 0; t < 4; t++) {
            LevelRenderer.tick();
            int x = (Integer) get("shakeOffsetX");
            int y = (Integer) get("shakeOffsetY");
            assertTrue(Math.abs(x) <= 1000 && Math.abs(y) <= 1000);
            // At least one offset must be non-zero on ticks 0, 1 and 2, and both must be 0 on tick
            // 3.
            assertEquals(t < 3, x != 0 || y != 0);
        }
        // A long, weak shake: for all 40 ticks both offsets stay within ±2.
        LevelRenderer.setShake(40, 2);
        for (int t = 0; t < 40; t++) {
            LevelRenderer.tick();
            assertTrue(Math.abs((Integer) get("shakeOffsetX")) <= 2 && Math.abs((Integer) get("shakeOffsetY")) <= 2);
        }
    }

    @Test
    public void backgroundFramesPingPongTwoTicksEach() throws Exception {
        load(10);
        set("frameCounter", -1);
        int[] seen = new int[26];
        // frameCounter was set to -1 just before this loop, so the sequence starts at a fixed
        // phase.
        for (int t = 0; t < 26; t++) {
            LevelRenderer.tick();
            seen[t] = (Integer) get("bgVariantIndex");
        }
        // Each variant shows for two ticks, from 0 up to 5 and back down. The ends are held for
        // four ticks because they are met twice, giving a 24-tick cycle, so ticks 24 and 25 start
        // it again with 0.
        assertArrayEquals(new int[] {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0, 0, 0}, seen);
    }

    @Test
    public void hudShowsTheLevelsPanel() throws Exception {
        // status panel: item bit 0 and one key, no bombs; icons only while monsters live
        load(0);
        List<String> log = frame(0);
        assertTrue(log.contains(icon(0, 170, 358)) && log.contains(icon(6, 170, 367)));
        assertFalse(log.contains(icon(7, 170, 377)));
        // Field 5 of monsters 0 and 1 is zeroed; after that the icon at 170,358 is no longer
        // drawn.
        EntityList.mons[0][5] = EntityList.mons[1][5] = 0;
        assertFalse(frame(0).contains(icon(0, 170, 358)));
        // quest: health bar 130 wide, full
        load(10);
        log = frame(0);
        // The outline is one pixel larger than the fill on each side: outline 129 by 7 at 4,368,
        // fill 128 by 6 at 5,369, in 0xFF0000.
        assertTrue(log.contains("R4,368,129,7") && log.contains("F5,369,128,6,16711680"));
        // several characters: player 0's bar, one small bar per other character, two bombs
        load(14);
        // Character 1's field 6 is halved, and its small bar shows a 24-wide fill inside a 49-wide
        // outline at 170,369.
        EntityList.chars[1][6] /= 2;
        log = frame(0);
        assertTrue(log.contains("R4,368,109,7") && log.contains("R170,369,49,5") && log.contains("F171,361,24,4,16711680"));
        // Two bombs are drawn as icon 7, the second one icon width (sheet width / 8) to the right
        // of x 4.
        assertTrue(log.contains(icon(7, 4, 377)) && log.contains(icon(7, 4 + ((Sprite) get("hudIcons")).getWidth() / 8, 377)));
        // dragon: its health bar over the view's foot, the marker ring on player 0
        load(13);
        int h = MenuScreen.getFontHeight(1);
        // The dragon bar strip is one font height tall and ends at y 292. It is drawn as a colour
        // 0 fill across the full 240 pixels.
        int y = 292 - h;
        EntityList.mons[EntityList.getDragonId()][5] = 100;
        log = frame(0);
        // The 4-pixel outline is centred in the strip at (h - 4) / 2. With h 12 the strip starts
        // at 280 and the outline at 284.
        assertTrue(log.contains("F0," + y + ",240," + h + ",0") && log.contains("R62," + (y + (h - 4) / 2) + ",139,4"));
        assertTrue(log.contains("F63," + (y + (h - 4) / 2 + 1) + ",69,3,16711680"));
        // The ring's top-left corner is 16 pixels left of and 8 above player 0's screen position.
        int hx = LevelRenderer.toScreenX(EntityList.getCharacterX(0)) - 16;
        assertTrue(log.contains("A" + hx + "," + (LevelRenderer.toScreenY(EntityList.getCharacterY(0)) - 8)));
        load(19);
        // Level 19's dragon bar is wider, 189 from x 37, in the same strip.
        assertTrue(frame(0).contains("R37," + (y + (h - 4) / 2) + ",189,4"));
    }

    @Test
    public void tilePredicatesFollowTheGroups() {
        // Only the level is set, and each group is checked at its edges: walls include 35 but not
        // 36, tall walls run 57 to 77, doors include 78, and river tiles run 37 to 45.
        GameState.setLevel(0, false);
        int[] walls = {0, 35, 57, 77, 78, 254};
        int[] notWalls = {36, 37, 45, 46, 56, 255};
        for (int i = 0; i < 6; i++) {
            assertTrue(GameState.isWallTile(walls[i]) && !GameState.isWallTile(notWalls[i]));
        }
        assertTrue(GameState.isTallWall(57) && GameState.isTallWall(77) && !GameState.isTallWall(56) && !GameState.isTallWall(78));
        assertTrue(GameState.isDoorTile(78) && !GameState.isDoorTile(77) && !GameState.isDoorTile(255));
        assertTrue(GameState.isRiverTile(37) && GameState.isRiverTile(45) && !GameState.isRiverTile(36) && !GameState.isRiverTile(46));
        assertTrue(GameState.isGeneratorTile(1) && GameState.isGeneratorTile(2) && !GameState.isGeneratorTile(3));
        assertTrue(GameState.isDecorTile(7) && GameState.isDecorTile(24) && !GameState.isDecorTile(6) && !GameState.isDecorTile(25));
        assertTrue(GameState.isButtonTile(56) && GameState.isButtonTile(93) && !GameState.isButtonTile(55) && !GameState.isButtonTile(94));
        assertTrue(GameState.isPickupTile(94) && GameState.isPickupTile(132) && !GameState.isPickupTile(133));
        assertTrue(GameState.isSpecialTile(25) && GameState.isSpecialTile(42) && !GameState.isSpecialTile(43));
        // Level 10 moves the special range from 25 to 42 to 43 to 55, so that group depends on the
        // current level.
        GameState.setLevel(10, false);
        assertTrue(GameState.isSpecialTile(43) && GameState.isSpecialTile(55) && !GameState.isSpecialTile(42) && !GameState.isSpecialTile(56));
    }
}
