package unnamed;

// SKELETON: to be replaced
class AppProperties {
    static String get(String key) { return null; }
    static void exit() { }
}
