package unnamed;

// SKELETON: to be replaced
class AppState {
    public static int state;
    public static int errorState;
    static int getState() { return 0; }
    static void setNext(int n) { }
    static void resetAll() { }
    static boolean isDemo() { return false; }
    static void setPending(int id) { }
    static void clearPending() { }
    static boolean canAfford(int id) { return false; }
    static void setOptionA(boolean on, boolean apply) { }
    static void setOptionB(boolean on) { }
    static void setOptionC(boolean on) { }
    static boolean isOptionA() { return false; }
    static boolean isOptionB() { return false; }
    static boolean isOptionC() { return false; }
    static void addCoins(int ms) { }
}
