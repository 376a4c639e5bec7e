package store;

/**
 * Stands in for the phone's purchase service, which cannot be had here. Nothing is bought:
 * isBought() is false unless a test called setBought(true), and buy() always answers unpaid.
 */
public final class Store {
    private static boolean bought;

    public static boolean isBought() {
        return bought;
    }

    /** Asks to buy the full game; the answer is always unpaid (false). */
    public static boolean buy() {
        return false;
    }

    /** For tests only. */
    public static void setBought(boolean b) {
        bought = b;
    }
}
