package unnamed;

import java.util.Random;

final class MathUtil {
    private static final Random RANDOM = new Random();

    /** lo inclusive, hi exclusive; lo when the range is empty. */
    static int randomRange(int lo, int hi) {
        return hi > lo ? lo + RANDOM.nextInt(hi - lo) : lo;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** Right and bottom edges are outside. */
    static boolean inRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }
}
