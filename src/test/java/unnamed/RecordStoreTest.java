/*
 * Checks RecordStore's language texts, language list, line wrapping and stored settings. Text
 * sections are fed as UTF-8 bytes with "#n" headers, the language list as resource paths, and the
 * font as a byte table built in the test. Settings go through MenuScreen.saveSettings and then
 * MenuScreen.init to show that they survive a restart.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;

public class RecordStoreTest {
    /**
     * Passed to layoutText and reassigned from its result on every wrap call. Entry 0 is the line
     * count, followed by each line's start index.
     */
    private static short[] lines;

    private static TextBuffer tb(String s) {
        TextBuffer t = new TextBuffer();
        t.append(s);
        return t;
    }

    private static String text(int id) {
        // Starts as "old" so the test sees whether setText replaced it; an unknown id gives an
        // empty text.
        TextBuffer t = tb("old");
        RecordStore.setText(id, t);
        return t.toString();
    }

    private static byte[] resource(String name) throws Exception {
        InputStream in = RecordStoreTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole classpath resource byte by byte until read returns -1.
        for (int c; (c = in.read()) >= 0;) {
            out.write(c);
        }
        return out.toByteArray();
    }

    @Test
    public void sectionsReplaceTextsAndPartsMerge() throws Exception {
        // Both \r\n and \n end a line, and an empty line is allowed. Loading section 5 after 4
        // replaces text 1 but keeps text 2 from section 4, and "3 " gives an empty text.
        RecordStore.setLanguageTexts("#4\r\n1 one\n2 two\n\n#5\n1 \u00e9t\u00e9 %0!\n3 \n#6\n2 zwei\n".getBytes("UTF-8"));
        RecordStore.loadSection(4);
        assertEquals("one", text(1));
        RecordStore.loadSection(5);
        assertEquals("two", text(2));
        assertEquals("", text(3));
        assertEquals("", text(99));
        TextBuffer t = new TextBuffer();
        RecordStore.setText(1, t);
        assertEquals("\u00e9t\u00e9 42!", t.withParts(new TextBuffer[] {tb("42")}).toString());
    }

    @Test
    public void slotOutOfRangeReadsLanguage0() throws Exception {
        // Class files serve as arbitrary resources. Slots -1 and 2 lie outside the two-entry list
        // and read slot 0's file.
        String l0 = "/unnamed/RecordStoreTest.class", l1 = "/unnamed/Device.class";
        RecordStore.setLanguageList((l0 + "\r\n" + l1 + "\n").getBytes("UTF-8"));
        assertArrayEquals(resource(l0), RecordStore.readLanguage(-1));
        assertArrayEquals(resource(l0), RecordStore.readLanguage(2));
        assertArrayEquals(resource(l1), RecordStore.readLanguage(1));
    }

    private static String wrap(String s, int width) {
        // Keeps the returned array for the next call and trims it to count + 1 entries for
        // comparison.
        lines = RecordStore.layoutText(tb(s), s.length(), lines, width);
        return Arrays.toString(Arrays.copyOf(lines, lines[0] + 1));
    }

    @Test
    public void wrapsAtSpacesAndBreaksLongWords() {
        // chars 32 to 98: space 3 wide, 'a' 5, 'b' 2, spacing 1; 'Z' (width 0) and 'c' (out of
        // range) advance like the space
        byte[] f = new byte[4 + 67 * 3];
        // Byte 0 is the first char (32), byte 1 the line height and byte 2 the spacing. A char's
        // width sits at 4 + (c - 32) * 3 + 2, so byte 6 is the space's and entries 65 and 66 are
        // 'a' and 'b'.
        f[0] = 32;
        f[1] = 9;
        f[2] = 1;
        f[6] = 3;
        f[4 + 65 * 3 + 2] = 5;
        f[4 + 66 * 3 + 2] = 2;
        RecordStore.setFonts(new Object[] {f});
        assertEquals(9, RecordStore.getLineHeight());
        lines = new short[2];
        // At width 16, "aaZ" takes 6 + 6 + 4 = 16 and fits. At 15 it does not, so the word breaks
        // after "aa" and the lines start at 0, 2, 4 and 6.
        assertEquals("[2, 0, 4]", wrap("aaZ aac", 16));
        assertEquals("[4, 0, 2, 4, 6]", wrap("aaZ aac", 15));
        assertEquals("[2, 0, 6]", wrap("ab ab ab", 24));
        assertEquals("[0]", wrap("", 10));
    }

    private static int[] stats() throws Exception {
        Field f = MenuScreen.class.getDeclaredField("stats");
        f.setAccessible(true);
        return (int[]) f.get(null);
    }

    @Test
    public void settingsSurviveARestartAndAShortRecordKeepsWhatWasRead() throws Exception {
        Device.start();
        MenuScreen.init();
        // A fresh start has no record 0.
        assertNull(RecordStore.loadRecord(0));
        AppState.setSoundOn(true, false);
        AppState.setTunesPaused(true);
        AppState.setVibrationOn(true);
        MenuScreen.volume = 7;
        GameState.setMusic(true);
        assertTrue(MenuScreen.insertScore(4500));
        // savedSlot is set to 1 before saving. After the restart stats[0] is 1 and text 1 reads in
        // German.
        Field slot = MenuScreen.class.getDeclaredField("savedSlot");
        slot.setAccessible(true);
        slot.setInt(null, 1);
        MenuScreen.saveSettings();
        byte[] saved = RecordStore.loadRecord(0);
        // Every setting is cleared first, so the values seen after init must come from record 0.
        AppState.setSoundOn(false, false);
        AppState.setTunesPaused(false);
        AppState.setVibrationOn(false);
        MenuScreen.volume = 0;
        GameState.setMusic(false);
        MenuScreen.init();
        assertTrue(AppState.isSoundOn() && AppState.isTunesPaused() && AppState.isVibrationOn() && GameState.isMusicOn());
        assertEquals(7, MenuScreen.volume);
        assertEquals(4500, stats()[11]);
        // the language survives too, also once the start menu has opened after the restart
        assertEquals(1, stats()[0]);
        for (int c = 1; c <= 16; c++) {
            MenuScreen.handleCommand(2, c, 0);
        }
        TextBuffer back = new TextBuffer();
        RecordStore.setText(1, back);
        assertEquals("Zurueck", back.toString());
        MenuScreen.saveSettings();
        // Saving again after the restart writes the same bytes.
        assertArrayEquals(saved, RecordStore.loadRecord(0));
        // six option bytes only: they apply, the score table keeps init's defaults
        RecordStore.saveRecord(0, new byte[] {-1, 0, 1, 0, 3, 0});
        MenuScreen.init();
        assertFalse(AppState.isSoundOn());
        assertTrue(AppState.isTunesPaused());
        assertEquals(3, MenuScreen.volume);
        // stats[11] is back to 4000, the value init gives when no score table is stored.
        assertEquals(4000, stats()[11]);
    }
}
