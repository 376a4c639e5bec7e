package unnamed;

import java.util.Hashtable;

/** Binary resources (kept in a cache when preloaded) and byte codecs. */
final class DataCodec {
    private static final Hashtable CACHE = new Hashtable();

    /** The cached bytes, else the resource's; null when there is none. */
    static byte[] loadBytes(String name) {
        byte[] b = (byte[]) CACHE.get(name);
        return b != null ? b : ResourceLoader.load(name, null);
    }

    static void preloadBinary(String name) {
        byte[] b = ResourceLoader.load(name, null);
        if (b != null) {
            CACHE.put(name, b);
        }
    }

    static void preloadResource(String name) {
        preloadBinary(name);
    }

    /** The bytes as rows of cols; a short last row is dropped. */
    static byte[][] loadTable(String name, int cols) {
        byte[] b = loadBytes(name);
        byte[][] t = new byte[b.length / cols][cols];
        for (int r = 0; r < t.length; r++) {
            System.arraycopy(b, r * cols, t[r], 0, cols);
        }
        return t;
    }

    /** 16-bit unsigned. */
    static int readChar(byte[] b, int off, boolean le) {
        int lo = b[off] & 0xFF, hi = b[off + 1] & 0xFF;
        return le ? lo | hi << 8 : lo << 8 | hi;
    }

    /** 32-bit big-endian. */
    static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
