/*
 * Drives the shipped menu files through MenuScreen in the same order the app uses. A menu is
 * loaded with commands 1 to 16, and the fonts are handed to RecordStore after command 4. Each key
 * press or touch is followed by a draw. Private fields such as screenId, selectedIndex,
 * scrollOffset, vars and stats are read by reflection to check navigation, counters, score entry
 * and stored values. MenuScreen's state is static, so each test loads the menu and screen it needs
 * before acting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the shipped menu files (/menu01.bin to /menu03.bin) through MenuScreen. */
public class MenuScreenTest {
    /**
     * One 240 by 400 off-screen canvas shared by every test; no test reads its pixels back.
     */
    private static GameGraphics g;

    @BeforeClass
    public static void start() {
        Device.start();
        MenuScreen.init();
        g = new GameGraphics(Image.createImage(240, 400).getGraphics());
    }

    /**
     * Reads a static MenuScreen field by name with access checks turned off.
     */
    private static Object field(String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static int get(String name) throws Exception {
        // Unboxes a static int field. The cast fails if the field holds another type.
        return ((Integer) field(name)).intValue();
    }

    private static int[] vars() throws Exception {
        return (int[]) field("vars");
    }

    private static int[] stats() throws Exception {
        return (int[]) field("stats");
    }

    /** Loads a menu as the app does, one command at a time, and draws its first screen. */
    private static void load(int menu, int screen) {
        // Starts from an unloaded menu, then runs commands 1 to 16 in order for the given menu and
        // start screen.
        MenuScreen.unload();
        for (int c = 1; c <= 16; c++) {
            MenuScreen.handleCommand(menu, c, screen);
            // The fonts are handed over right after command 4, before the remaining commands run.
            if (c == 4) {
                RecordStore.setFonts(MenuScreen.getFonts());
            }
        }
        // The load must leave AppState.errorState at 0.
        assertEquals(0, AppState.errorState);
        draw();
    }

    // update runs the action record the last draw marked, so every step draws
    private static void draw() {
        MenuScreen.redrawCount = 1;
        MenuScreen.draw(g);
    }

    private static void key(int bits) {
        // Key bits used by these tests: 4 moves up, 8 down, 1 and 2 step a counter down and up,
        // 0x10 is fire, and 0x20 and 0x40 trigger a screen's actions.
        MenuScreen.update(bits);
        draw();
    }

    private static void keys(int bits, int n) {
        for (int i = 0; i < n; i++) {
            key(bits);
        }
    }

    private static void go(int screen) {
        // Jumps straight to a screen without going through a menu action.
        MenuScreen.setScreen(screen);
        draw();
    }

    private static void touch(int x, int y) {
        // Press and release at the same point, then an update with no keys so the touch is handled
        // and the screen redrawn.
        MenuScreen.setTouch(x, y, true);
        MenuScreen.setTouch(x, y, false);
        key(0);
    }

    private static String text(int id) {
        // Fetches text id 1 or any other id in the current language. In these tests id 1 reads
        // "Back" in English and "Zurueck" in German.
        TextBuffer t = new TextBuffer();
        RecordStore.setText(id, t);
        return t.toString();
    }

    @Test
    public void startMenuSwitchesLanguageAndSetsSound() throws Exception {
        load(2, 0);
        // Menu 2 opened at screen 0 ends up showing screen 2.
        assertEquals(2, get("screenId"));
        touch(200, 385);                 // right soft key: the language list
        assertEquals(0, get("screenId"));
        touch(120, 195);                 // "Deutsch": stats[0] = 1 (kind 8), return (kind 3)
        assertEquals(1, stats()[0]);
        assertEquals(2, get("screenId"));
        assertEquals("Zurueck", text(1));
        touch(200, 385);
        touch(120, 155);                 // back to English
        assertEquals("Back", text(1));
        // After the language change the selection sits at index 0, and key 4 then moves it to 1.
        key(8);
        assertEquals(0, get("selectedIndex"));
        key(4);                          // up from "No" to "Yes"
        assertEquals(1, get("selectedIndex"));
        key(0x10);                       // fire: stats[1] = 0 (kind 7), then action 0
        assertEquals(0, stats()[1]);
        assertTrue(AppState.isSoundOn());
    }

    @Test
    public void selectionClampsAndTouchSelects() throws Exception {
        load(1, 1);
        // Up at index 0 stays at 0, and nine downs stop at 6, the last entry, so the selection
        // clamps instead of wrapping.
        key(4);
        assertEquals(0, get("selectedIndex"));
        keys(8, 9);
        assertEquals(6, get("selectedIndex"));
        key(4);
        assertEquals(5, get("selectedIndex"));
        touch(120, 110);                 // "Options": screen 5, shown as 6 with purchases on
        assertEquals(6, get("screenId"));
        touch(1, 385);                   // a soft key without a label does nothing
        assertEquals(6, get("screenId"));
        touch(200, 385);
        assertEquals(1, get("screenId"));
    }

    @Test
    public void countersWrapOrClamp() throws Exception {
        load(1, 6);
        int sound = vars()[0];
        key(2);
        assertEquals(1 - sound, vars()[0]);
        key(2);                          // two values, wrapping
        assertEquals(sound, vars()[0]);
        // Three downs reach the volume row, vars[3]. From any start value v, v + 1 decrements end
        // on 10: from 7, seven steps reach 0 and the eighth wraps to 10.
        keys(8, 3);
        int volume = vars()[3];
        keys(1, volume + 1);             // below 0 wraps to 10
        assertEquals(10, vars()[3]);
        key(2);
        assertEquals(0, vars()[3]);
        // Changing the counter also sets MenuScreen.volume at once; 10 + 1 wraps to 0.
        assertEquals(0, MenuScreen.volume);
        GameState.setLevel(0, false);
        // A score of 1 << 20 gets onto the table, so screen 17 has a row to edit.
        MenuScreen.insertScore(1 << 20);
        go(17);
        key(1);                          // letter place: 3 values, clamped
        assertEquals(0, vars()[0]);
        // Four increments from 0 stop at 2.
        keys(2, 4);
        assertEquals(2, vars()[0]);
    }

    @Test
    public void nameEntryEditsTheNewRowAndSaves() throws Exception {
        load(1, 1);
        GameState.setLevel(0, false);
        // Row names of score table 0; table[2] becomes the name of the row the new score takes.
        TextBuffer[] table = ((TextBuffer[][]) field("textTables"))[0];
        int[] s = stats();
        for (int i = 0; i < 5; i++) {
            // Scores 5000, 4000, 3000, 2000 and 1000 sit in stats[10] to stats[14].
            s[10 + i] = 5000 - 1000 * i;
        }
        assertTrue(MenuScreen.insertScore(4000));  // a tie ranks below
        // 4000 goes into row 2, below the old 4000. The rows below shift down and 1000 drops off
        // the end.
        assertEquals(2, get("selectedRow"));
        assertEquals(4000, s[11]);
        assertEquals(4000, s[12]);
        assertEquals(3000, s[13]);
        assertEquals(2000, s[14]);
        go(17);
        // A new row's name starts as "AAA".
        assertEquals("AAA", table[2].toString());
        key(4);
        assertEquals('B', table[2].charAt(0));
        keys(8, 2);                      // below 'A' wraps to the space
        assertEquals(' ', table[2].charAt(0));
        // Key 2 moves to the next letter place. Two downs from 'A' give ' ' and then 'Z', so the
        // letters wrap A, space, Z.
        key(2);
        keys(8, 2);
        assertEquals(" ZA", table[2].toString());
        key(0x40);
        assertEquals(16, get("screenId"));
        // 0x40 saves and opens screen 16; record 0 must then exist.
        byte[] saved = RecordStore.loadRecord(0);
        assertNotNull(saved);
        // The expected offset holds 'Z', so the edited name was written to the record.
        assertEquals('Z', (char) saved[6 + 2 * 11 + 4]);
        // 500 is below the lowest score left, 2000, so it is not entered.
        assertEquals(false, MenuScreen.insertScore(500));
    }

    @Test
    public void jumpsStoreAndReturn() throws Exception {
        load(1, 1);
        GameState.setLevel(0, false);
        // stats[0] is cleared so screen 13 starts its counter at 0.
        stats()[0] = 0;
        go(13);
        assertEquals(0, vars()[0]);
        keys(2, 2);
        touch(226, 84);                  // the right arrow
        // Two increments plus the arrow give 3, and stats[0] stays 0 until an action stores it.
        assertEquals(3, vars()[0]);
        assertEquals(0, stats()[0]);
        keys(8, 6);
        key(0x40);                       // "Skip a level": kind 0 stores and jumps to 23
        assertEquals(3, stats()[0]);
        assertEquals(23, get("screenId"));
        // The jump also moves the level from 0 to 1.
        assertEquals(1, GameState.getLevel());
        go(13);
        assertEquals(3, vars()[0]);     // kept in stats[0]
        go(11);
        // Screen 18 takes stats[5] into vars[0], which is why vars[0] reads 1 after the jump.
        stats()[5] = 1;
        keys(8, 3);
        key(0x40);                       // "Choose hero": kind 1
        assertEquals(18, get("screenId"));
        assertEquals(1, vars()[0]);
        // The counter is increased, but the kind 3 return leaves stats[5] at 1.
        key(2);
        key(0x20);                       // kind 3 returns without storing
        assertEquals(11, get("screenId"));
        assertEquals(1, stats()[5]);
        go(18);
        key(2);
        key(8);
        key(0x40);                       // "Done": kind 2 stores and returns
        assertEquals(11, get("screenId"));
        assertEquals(2, stats()[5]);
    }

    @Test
    public void statsWrittenByKinds7To9() throws Exception {
        // Menu 1 opened at screen 32, with "Extended" one step down from the first entry.
        load(1, 32);
        key(8);
        key(0x40);                       // "Extended": stats[0] = 10 (kind 7), action 2
        assertEquals(10, stats()[0]);
        // Action 2 makes the level follow stats[0]. On screen 36, kind 8 then leaves 20 in both.
        assertEquals(10, GameState.getLevel());
        go(36);
        key(0x40);                       // kind 8
        assertEquals(20, stats()[0]);
        assertEquals(20, GameState.getLevel());
        go(13);
        keys(8, 2);
        key(0x40);                       // "From level 1": kind 9, then back to 13
        // Kind 9 zeroes both stats[0] and the counter before the return to 13.
        assertEquals(0, stats()[0]);
        assertEquals(0, vars()[0]);
        assertEquals(13, get("screenId"));
    }

    @Test
    public void helpTextScrollsByPages() throws Exception {
        load(1, 14);
        key(8);
        // One down moves scrollOffset by 22, and the up arrow takes it back to 0.
        assertEquals(22, get("scrollOffset"));
        touch(120, 54);                  // the up arrow
        assertEquals(0, get("scrollOffset"));
        go(20);
        Field f = MenuScreen.class.getDeclaredField("scrollOffset");
        f.setAccessible(true);
        // The offset is forced to 5 to show that switching monster resets it to 0.
        f.setInt(null, 5);
        key(2);                          // next monster (command 10): its text starts at the top
        assertEquals(1, vars()[0]);
        assertEquals(0, get("scrollOffset"));
    }

    @Test
    public void pauseOptionsTakeTheirValuesFromStats() throws Exception {
        load(3, 0);
        assertEquals(0, get("screenId"));
        // The pause menu's options screen copies stats[0] into vars[0].
        int sound = stats()[0];
        touch(120, 98);                  // "Options"
        assertEquals(4, get("screenId"));
        assertEquals(sound, vars()[0]);
        key(2);                          // command 1 applies it at once
        assertEquals(1 - sound == 1, AppState.isSoundOn());
        key(0x20);                       // kind 2 stores and returns to the pause screen
        assertEquals(0, get("screenId"));
        assertEquals(1 - sound, stats()[0]);
    }

    private static int measure(String method, int p) throws Exception {
        // Calls a private static method that takes one int, the element's offset in decodedData,
        // and returns an int.
        Method m = MenuScreen.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        return ((Integer) m.invoke(null, p)).intValue();
    }

    @Test
    public void containersMeasureChildrenOfMixedTypes() throws Exception {
        // a type 16 of 30 x 12 (byte 5 is its value), a number of 24 x 14 and a box of 40 x 16
        byte[] panel = new byte[21], number = new byte[10], box = new byte[15];
        // Only the type, width and height bytes (0, 2 and 3) are set; every other byte stays 0.
        // The arrays are 21, 10 and 15 bytes long, the length each element takes.
        panel[0] = 16; panel[2] = 30; panel[3] = 12; panel[5] = 99;
        number[0] = 12; number[2] = 24; number[3] = 14;
        box[0] = 5; box[2] = 40; box[3] = 16;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {11, 1});          // column at 0
        out.write(panel); out.write(number); out.write(box);
        out.write(new byte[] {10, 1});          // row at 48
        out.write(panel); out.write(number); out.write(box);
        out.write(new byte[] {4, 1});           // grid at 96, each row in another order
        out.write(panel); out.write(number); out.write(box);
        out.write(number); out.write(box); out.write(panel);
        out.write(box); out.write(panel); out.write(number);
        Field f = MenuScreen.class.getDeclaredField("decodedData");
        f.setAccessible(true);
        f.set(null, out.toByteArray());
        // measureElement gives the byte length: 2 header bytes plus 21 + 10 + 15 = 48, and the
        // grid adds three such rows of 46. The test expects a column's width from its first child
        // (30, not the box's 40) with heights summed, a row's widths summed with height 12 from
        // its first child, and the grid's width and height summed along one row and one column.
        assertEquals(48, measure("measureElement", 0));
        assertEquals(30, measure("measureCellWidth", 0));
        assertEquals(12 + 14 + 16, measure("measureHeight", 0));
        assertEquals(48, measure("measureElement", 48));
        assertEquals(30 + 24 + 40, measure("measureCellWidth", 48));
        assertEquals(12, measure("measureHeight", 48));
        assertEquals(2 + 3 * 46, measure("measureElement", 96));
        assertEquals(30 + 24 + 40, measure("measureCellWidth", 96));
        assertEquals(12 + 14 + 16, measure("measureHeight", 96));
    }
}
