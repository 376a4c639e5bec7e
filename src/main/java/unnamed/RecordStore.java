package unnamed;

// SKELETON: to be replaced
class RecordStore {
    static void setHeader(byte[] b) { }
    static byte[] readRecord(int slot) { return null; }
    static void setBody(byte[] b) { }
    static void loadSection(int n) { }
    static void setText(int id, TextBuffer buffer) { }
    static void setFonts(Object[] fonts) { }
    static short[] layoutText(TextBuffer text, int length, short[] lines, int width) { return null; }
    static int getRecordSize() { return 0; }
    static byte[] loadRecord(int id) { return null; }
    static void saveRecord(int id, byte[] bytes) { }
}
