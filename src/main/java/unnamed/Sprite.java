package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image with a cell table: 8-byte header (bytes 4-5 the little-endian stride), then records
 * of stride bytes: first char code, height, spacing, 0, then (stride - 4) / 3 cells of x, y,
 * width. A .png alone is one record with one cell, the whole image (data is null then).
 */
class Sprite {
    Image img;
    byte[] data;
    int stride;
    int cells = 1;
    int records = 1;

    /** The image resource; a missing one fails the load. */
    static Image image(String name) {
        try {
            return Image.createImage(name);
        } catch (java.io.IOException e) {
            throw new RuntimeException(name);
        }
    }

    /** Fills this from a .png or a .spr, keeping at most n records. */
    Sprite read(String name, int n) {
        if (name.endsWith(".spr")) {
            byte[] b = DataCodec.loadBytes(name);
            table(b, b[4] & 0xFF | (b[5] & 0xFF) << 8, n);
            name = name.substring(0, name.length() - 4) + ".png";
        }
        img = image(name);
        return this;
    }

    void table(byte[] b, int s, int n) {
        data = b;
        stride = s;
        cells = (s - 4) / 3;
        records = MathUtil.min(n, (b.length - 8) / s);
    }

    /** All records of a .spr (255 at most), or the .png as one cell. */
    static Sprite load(String name) {
        return new Sprite().read(name, 255);
    }

    static Sprite loadFrames(String name, int n) {
        return new Sprite().read(name, n);
    }

    static Sprite create(String image, byte[] bytes, int stride, int cells, int records) {
        Sprite s = new Sprite();
        s.table(bytes, stride, records);
        s.cells = cells;
        s.img = image(image);
        return s;
    }

    static Sprite createHud() {
        Sprite s = new Sprite();
        s.img = Image.createImage(200, 24);
        return s;
    }

    Graphics getGraphics() {
        return new Graphics(img.getGraphics());
    }

    /** Draws a w x h part of the image with the anchor; a part outside the image draws nothing. */
    void blit(Graphics g, int sx, int sy, int w, int h, int x, int y, int anchor, int trans) {
        if (img == null || w <= 0 || h <= 0 || sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
            return;
        }
        if ((anchor & 8) != 0) {
            x -= w;
        } else if ((anchor & 1) != 0) {
            x -= w / 2;
        }
        // BASELINE (64) counts as BOTTOM
        if ((anchor & 96) != 0) {
            y -= h;
        } else if ((anchor & 2) != 0) {
            y -= h / 2;
        }
        g.g.drawRegion(img, sx, sy, w, h, trans, x, y, 20);
    }

    void draw(Graphics g, int x, int y, int anchor) {
        if (img != null) {
            blit(g, 0, 0, img.getWidth(), img.getHeight(), x, y, anchor, 0);
        }
    }

    void drawRegion(Graphics g, int sx, int sy, int sw, int sh, int x, int y, int anchor) {
        blit(g, sx, sy, sw, sh, x, y, anchor, 0);
    }

    void drawFrame(Graphics g, int x, int y, int frame, int variant, int anchor) {
        drawCell(g, x, y, frame, variant, anchor, 0);
    }

    /** Cell frame of record variant, (cell width) x (record height); out of range draws nothing. */
    void drawCell(Graphics g, int x, int y, int frame, int variant, int anchor, int trans) {
        if (frame < 0 || frame >= cells || variant < 0 || variant >= records) {
            return;
        }
        if (data == null) {
            draw(g, x, y, anchor);
        } else {
            int p = 12 + variant * stride + frame * 3;
            blit(g, data[p] & 0xFF, data[p + 1] & 0xFF, data[p + 2] & 0xFF, data[9 + variant * stride] & 0xFF, x, y, anchor, trans);
        }
    }

    int getWidth() {
        return img.getWidth();
    }

    int getHeight() {
        return img.getHeight();
    }

    /** Width of cell f of record 0 (0 when there is none). */
    int getFrameWidth(int f) {
        if (data == null) {
            return f == 0 ? img.getWidth() : 0;
        }
        return f >= 0 && f < cells && records > 0 ? data[14 + f * 3] & 0xFF : 0;
    }

    /** Height of record 0. */
    int getFrameHeight(int f) {
        return data == null ? img.getHeight() : data[9] & 0xFF;
    }

    void release() {
        img = null;
    }

    void drawGlyphs(TextBuffer text, int length, Graphics g, int x, int y, int style, int anchor) {
        drawRun(text, 0, length, g, x, y, style, anchor);
    }

    /**
     * Draws count lines of a RecordStore.layoutText layout (lines[0] the count, then the line
     * starts) from line index first, one RecordStore.getLineHeight() apart, in record 0.
     */
    void drawGlyphsAt(TextBuffer text, short[] lines, int first, int count, Graphics g, int x, int y, int anchor) {
        for (int i = first; i < first + count && i <= lines[0]; i++) {
            int end = i < lines[0] ? lines[i + 1] : text.length();
            // the spaces where a line wraps would shift centred and right-aligned lines
            while (end > lines[i] && text.charAt(end - 1) <= ' ') {
                end--;
            }
            drawRun(text, lines[i], end, g, x, y + (i - first) * RecordStore.getLineHeight(), 0, anchor);
        }
    }

    /**
     * Each char draws its glyph (cell c - first; none when outside or of width 0, which advances
     * by cell 0's width) and advances by its width + the record's spacing. The horizontal anchor
     * applies to the whole run, the vertical one to the record height.
     */
    private void drawRun(TextBuffer text, int from, int to, Graphics g, int x, int y, int style, int anchor) {
        if (data == null || style < 0 || style >= records) {
            return;
        }
        int r = 8 + style * stride;
        // pass 0 measures the run for the anchor, pass 1 draws
        for (int pass = 0; pass < 2; pass++) {
            int cx = x;
            for (int i = from; i < to; i++) {
                int k = text.charAt(i) - (data[r] & 0xFF);
                int p = r + 4 + k * 3;
                int cw = k >= 0 && k < cells ? data[p + 2] & 0xFF : 0;
                if (cw == 0) {
                    cw = data[r + 6] & 0xFF;
                } else if (pass == 1) {
                    blit(g, data[p] & 0xFF, data[p + 1] & 0xFF, cw, data[r + 1] & 0xFF, cx, y, anchor, 0);
                }
                cx += cw + data[r + 2];
            }
            if ((anchor & 8) != 0) {
                x -= cx - x;
            } else if ((anchor & 1) != 0) {
                x -= (cx - x) / 2;
            }
            anchor &= 98; // pass 1 glyphs: left, the vertical anchor kept
        }
    }

    /** A copy of record r: its 4 header bytes and cells (null when there is none). */
    byte[] getFrameData(int r) {
        if (data == null || r < 0 || r >= records) {
            return null;
        }
        byte[] b = new byte[stride];
        System.arraycopy(data, 8 + r * stride, b, 0, stride);
        return b;
    }
}
