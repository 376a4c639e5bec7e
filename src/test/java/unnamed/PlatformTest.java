/*
 * Checks the drawing and data helpers against small test resources. Each test gets a fresh 40 by
 * 16 black image, draws through the Graphics wrapper, and reads pixels back as letters with row(),
 * so expected output can be written as strings. Covered are sprite cell tables and glyph runs,
 * sprite set palettes and frames, bands cut from one image, text part substitution, and byte-order
 * codecs.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** Cell tables, fonts, sprite sets, bands, text parts and codecs (resources: /ptest_*). */
public class PlatformTest {
    private Image dst;
    private Graphics g;

    @Before
    public void canvas() {
        // Runs before each test, so every test starts on a black canvas.
        Device.start();
        dst = Image.createImage(40, 16);
        g = new Graphics(dst.getGraphics());
        g.setColor(0);
        g.fillRect(0, 0, 40, 16);
    }

    /**
     * Index k matches a letter of ".rgbymc?": 0 is '.', 0xFF0000 is 'r', and so on; any other
     * colour reads '?'.
     */
    private static final int[] COLOURS = {0, 0xFF0000, 0xFF00, 0xFF, 0xFFFF00, 0xFF00FF, 0xFFFF};

    /** n pixels from x, y as letters: r g b y m c, '.' background. */
    private String row(int x, int y, int n) {
        int[] px = new int[n];
        dst.getRGB(px, 0, n, x, y, n, 1);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < n; i++) {
            int k = 0;
            // Alpha is masked off before the compare. The loop stops at 7, so an unknown colour
            // maps to the '?' at index 7.
            while (k < 7 && COLOURS[k] != (px[i] & 0xFFFFFF)) {
                k++;
            }
            s.append(".rgbymc?".charAt(k));
        }
        return s.toString();
    }

    @Test
    public void cellTableFrames() {
        Sprite s = Sprite.load("/ptest_font.spr");
        assertEquals(3, s.getFrameWidth(3));
        assertEquals(0, s.getFrameWidth(2));
        assertEquals(2, s.getFrameHeight(3));
        // cell 3 of record 0 is 3 x 2, centred on 10, 5
        s.drawFrame(g, 10, 5, 3, 0, 3);
        assertEquals(".ggg.", row(8, 4, 5));
        assertEquals(".ggg.", row(8, 5, 5));
        assertEquals(".....", row(8, 6, 5));
        // out of range: nothing, no exception
        s.drawFrame(g, 0, 0, 9, 0, 20);
        s.drawFrame(g, 0, 0, 1, 2, 20);
        s.drawFrame(g, 0, 0, -1, 0, 20);
        assertEquals(16, s.getFrameData(1).length);
        assertEquals(1, s.getFrameData(1)[1]);
        // With only 1 record loaded, record 1 is null, and drawing from it draws nothing.
        Sprite one = Sprite.loadFrames("/ptest_font.spr", 1);
        assertNull(one.getFrameData(1));
        one.drawFrame(g, 0, 0, 1, 1, 20);
        one.drawFrame(g, 0, 10, 1, 0, 20);
        assertEquals("rr.", row(0, 10, 3));
        assertEquals("...", row(0, 0, 3));
        Sprite png = Sprite.load("/ptest_font.png");
        assertEquals(7, png.getFrameWidth(0));
        assertEquals(2, png.getFrameHeight(0));
        // Anchor 36 is MIDP BOTTOM|LEFT, so the 7 by 2 image starts at x 30 and covers rows 13 and
        // 14, just above y 15.
        png.drawFrame(g, 30, 15, 0, 0, 36);
        assertEquals("rrggg..", row(30, 13, 7));
        assertEquals(".....", row(30, 15, 5));
    }

    @Test
    public void glyphRunsAndAnchors() {
        Sprite f = Sprite.load("/ptest_font.spr");
        TextBuffer t = new TextBuffer();
        t.append("!\"#x");
        // advances: '!' 2+1, '"' no glyph 2+1, '#' 3+1, 'x' out of range 2+1 = 13
        f.drawGlyphs(t, 4, g, 20, 2, 0, 24);
        assertEquals(".rr....ggg....", row(6, 2, 14));
        // Anchor 33 is BOTTOM|HCENTER. The run starts at 30 - 13 / 2 = 24, and its two rows end
        // just above y 10.
        f.drawGlyphs(t, 4, g, 30, 10, 0, 33);
        assertEquals("rr....ggg.", row(24, 8, 10));
        assertEquals("rr....ggg.", row(24, 9, 10));
        assertEquals("..........", row(24, 10, 10));
        // a style that does not exist draws nothing
        f.drawGlyphs(t, 4, g, 0, 12, 5, 20);
        assertEquals("....", row(0, 12, 4));
    }

    @Test
    public void glyphLines() {
        Sprite f = Sprite.load("/ptest_font.spr");
        // Record 0's data becomes the font RecordStore measures lines with.
        RecordStore.setFonts(new Object[] {f.getFrameData(0)});
        TextBuffer t = new TextBuffer();
        t.append("!# #!!");
        // lines "!# ", "#", "!!"; lines 1 and 2 drawn one record height (2) apart
        f.drawGlyphsAt(t, new short[] {3, 0, 3, 4}, 1, 2, g, 20, 0, 17);
        // "!#" is 7 wide (the wrap space is not drawn): starts at 20 - 3
        assertEquals("rr.ggg.", row(17, 0, 7));
        // The line "#" measures 4 including its trailing spacing, so centred on 20 it starts at
        // 18, one record height lower.
        assertEquals(".ggg.", row(17, 2, 5));
        f.drawGlyphsAt(t, new short[] {3, 0, 3, 4}, 3, 2, g, 0, 10, 20);
        assertEquals("rr.rr.", row(0, 10, 6));
        assertEquals("......", row(0, 12, 6));
    }

    @Test
    public void spriteSetPalettesAndFrames() {
        SpriteSet s = SpriteSet.load("ptest_set", 6);
        assertEquals(2, s.getFrameCount(0));
        assertEquals(1, s.getLastFrame(0));
        assertEquals(0, s.getFrameCount(1));
        assertEquals(0, s.getFrameCount(7));
        s.draw(g, 1, 1, 0, 0, 0, 0); // band 0 not loaded
        s.draw(g, 5, 1, 0, 0, 0, 2);
        s.draw(g, 9, 1, 0, 0, 1, 2); // mirrored
        s.draw(g, 13, 1, 0, 2, 0, 1); // frame 2 mod 2 = 0
        s.draw(g, 17, 1, 0, 3, 1, 1); // frame 1: one column, centred
        s.draw(g, 21, 1, 1, 0, 0, 1); // no frames
        s.draw(g, 25, 1, 0, 0, 0, 3); // no such palette
        // Each draw gets its own slot: palette 2 gives "mc", its mirror "cm", palette 1 "by", and
        // the one-column frame a single 'b'. The other draws leave their slots black.
        assertEquals("....mc..cm..by...b...............", row(0, 0, 33));
        assertEquals("....mc..cm..by...b...............", row(0, 1, 33));
        assertEquals("..................", row(0, 2, 18));
        SpriteSet d = SpriteSet.load("ptest_set");
        d.drawFrame(g, 1, 5, 0, 0);
        d.draw(g, 5, 5, 0, 0, 0, 1);
        // Loaded without the second argument, drawFrame shows red and green, while draw with
        // palette 1 leaves its place at x 5 black.
        assertEquals("rg....", row(0, 4, 6));
    }

    @Test
    public void gameSpriteBands() {
        GameSprite b = GameSprite.load("/ptest_set.png", 2);
        // The band loader reports 2 by 2, while the whole-sheet loader below reports a height of
        // 6, red and green on the top row and magenta and cyan on row 5.
        assertEquals(2, b.getWidth());
        assertEquals(2, b.getHeight());
        b.draw(g, 0, 0, 20);
        b.draw(g, 1, 0, 1, 2, 5, 0, 20);
        assertEquals("mc...c", row(0, 1, 6));
        GameSprite w = GameSprite.load("/ptest_set.png");
        assertEquals(6, w.getHeight());
        w.draw(g, 10, 0, 0, 0, 20);
        assertEquals("rg", row(10, 0, 2));
        assertEquals("mc", row(10, 5, 2));
    }

    @Test
    public void textParts() {
        // Room for 2 parts. %0 is replaced by part 0, %1 stays because part 1 is null, and %x, %9
        // and the trailing % are left as written.
        TextBuffer t = new TextBuffer(2);
        t.append("%0=%1 %x %9 5%");
        TextBuffer p = new TextBuffer();
        p.setValue(-42);
        assertSame(t, t.withParts(new TextBuffer[] {p, null}));
        assertEquals("-42=%1 %x %9 5%", t.toString());
        // After setLength 0, setCharAt 2 pads positions 0 and 1 with spaces.
        t.setLength(0);
        t.setCharAt(2, 'z');
        assertEquals("  z", t.toString());
    }

    @Test
    public void codecs() {
        byte[] b = {0x12, (byte) 0xF4, 0, 0, 0, 0};
        // true reads low byte first (0xF412), false high byte first (0x12F4).
        assertEquals(0xF412, DataCodec.readChar(b, 0, true));
        assertEquals(0x12F4, DataCodec.readChar(b, 0, false));
        // writeInt is high byte first: -2 at offset 2 puts 0xFE in b[5], and 0x01020304 at offset
        // 1 puts 1 in b[1].
        DataCodec.writeInt(b, 2, -2);
        assertEquals(-2, DataCodec.readInt(b, 2));
        assertEquals((byte) 0xFE, b[5]);
        DataCodec.writeInt(b, 1, 0x01020304);
        assertEquals(1, b[1]);
        assertEquals(0x01020304, DataCodec.readInt(b, 1));
        byte[][] t = DataCodec.loadTable("/ptest_set.spr", 4);
        // For this resource the table has 8 rows, whose first bytes include 3 and 13.
        assertEquals(8, t.length);
        assertEquals(13, t[1][0]);
        assertEquals(3, t[0][0]);
        // A missing resource gives null rather than an exception.
        assertNull(DataCodec.loadBytes("/ptest_none"));
    }
}
