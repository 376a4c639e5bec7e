package unnamed;

// SKELETON: to be replaced
class MathUtil {
    static int randomRange(int lo, int hi) { return 0; }
    static int abs(int v) { return 0; }
    static int min(int a, int b) { return 0; }
    static int max(int a, int b) { return 0; }
    static int clamp(int v, int lo, int hi) { return 0; }
    static boolean inRect(int px, int py, int x, int y, int w, int h) { return false; }
}
