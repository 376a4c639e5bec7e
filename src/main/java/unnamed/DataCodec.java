package unnamed;

// SKELETON: to be replaced
class DataCodec {
    static byte[] loadBytes(String name) { return null; }
    static void preloadBinary(String name) { }
    static void preloadResource(String name) { }
    static byte[][] loadTable(String name, int cols) { return null; }
    static int readChar(byte[] b, int off, boolean le) { return 0; }
    static int readInt(byte[] b, int off) { return 0; }
    static void writeInt(byte[] b, int off, int v) { }
}
