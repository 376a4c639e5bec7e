package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// Texts (language files named by /hdr), text layout with the menu font, and the settings record.
final class RecordStore {
    private static Vector languages = new Vector();
    private static Vector body = new Vector();
    private static Hashtable texts = new Hashtable();
    private static byte[] font;

    // UTF-8 text split into lines, without '\r' (null reads as an empty text).
    private static Vector lines(byte[] b) {
        Vector v = new Vector();
        String s = "";
        try {
            s = new String(b, "UTF-8");
        } catch (Exception e) {
        }
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                int end = i;
                if (end > start && s.charAt(end - 1) == '\r') {
                    end--;
                }
                v.addElement(s.substring(start, end));
                start = i + 1;
            }
        }
        return v;
    }

    static void setLanguageList(byte[] b) {
        languages = new Vector();
        Vector v = lines(b);
        for (int i = 0; i < v.size(); i++) {
            String s = ((String) v.elementAt(i)).trim();
            if (s.length() > 0) {
                languages.addElement(s);
            }
        }
    }

    // The bytes of language slot; a slot out of range (-1 on a first start) means language 0.
    static byte[] readLanguage(int slot) {
        if (slot < 0 || slot >= languages.size()) {
            slot = 0;
        }
        return languages.size() == 0 ? null : ResourceLoader.load((String) languages.elementAt(slot), null);
    }

    static void setLanguageTexts(byte[] b) {
        body = lines(b);
    }

    // Reads the lines "id text" of section n; they replace texts with the same ids.
    static void loadSection(int n) {
        int section = -1;
        for (int i = 0; i < body.size(); i++) {
            String s = (String) body.elementAt(i);
            try {
                if (s.startsWith("#")) {
                    section = Integer.parseInt(s.substring(1).trim());
                } else if (section == n && s.length() > 0) {
                    int sp = s.indexOf(' ');
                    texts.put(new Integer(Integer.parseInt(sp < 0 ? s : s.substring(0, sp))), sp < 0 ? "" : s.substring(sp + 1));
                }
            } catch (Exception e) {
                // a malformed line is skipped
            }
        }
    }

    static void setText(int id, TextBuffer buffer) {
        buffer.setLength(0);
        String s = (String) texts.get(new Integer(id));
        if (s != null) {
            buffer.append(s);
        }
    }

    // fonts[0]: record 0 of the menu font (first char, height, spacing, 0, then 3-byte cells).
    static void setFonts(Object[] fonts) {
        font = (byte[]) fonts[0];
    }

    static int getLineHeight() {
        return font[1] & 0xFF;
    }

    // A char's advance: its cell width, or cell 0's when it has no glyph, plus the spacing.
    private static int advance(char c) {
        int k = c - (font[0] & 0xFF);
        int w = 0;
        if (k >= 0 && k < (font.length - 4) / 3) {
            w = font[k * 3 + 6] & 0xFF;
        }
        if (w == 0) {
            w = font[6] & 0xFF;
        }
        return w + font[2];
    }

    /**
     * Word-wraps text[0..length) into lines no wider than width. lines[0] is the line count, then
     * each line's start. A line breaks after its last space that fits; a word wider than the line
     * breaks where it must (each line keeps one char at least).
     */
    static short[] layoutText(TextBuffer text, int length, short[] lines, int width) {
        int n = 0;
        int start = 0;
        while (start < length) {
            int x = 0;
            int brk = -1;
            int i = start;
            for (; i < length; i++) {
                char c = text.charAt(i);
                if (c == ' ') {
                    brk = i;
                }
                x += advance(c);
                if (x > width && i > start) {
                    break;
                }
            }
            if (++n >= lines.length) {
                short[] t = new short[n * 2];
                System.arraycopy(lines, 0, t, 0, lines.length);
                lines = t;
            }
            lines[n] = (short) start;
            start = i == length ? length : brk >= start ? brk + 1 : i;
        }
        lines[0] = (short) n;
        return lines;
    }

    // Record id + 1 of the store "settings", or null when there is none.
    static byte[] loadRecord(int id) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            return (rs = javax.microedition.rms.RecordStore.openRecordStore("settings", false)).getRecord(id + 1);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    // Replaces record id + 1, adding empty records before it while it does not exist yet.
    static void saveRecord(int id, byte[] bytes) {
        javax.microedition.rms.RecordStore rs = null;
        try {
            rs = javax.microedition.rms.RecordStore.openRecordStore("settings", true);
            while (rs.getNextRecordID() <= id + 1) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(id + 1, bytes, 0, bytes.length);
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    private static void close(javax.microedition.rms.RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
