package unnamed;

// SKELETON: to be replaced
class AppProperties {
    static String get(String key) { return null; }
    static void init(javax.microedition.midlet.MIDlet m) { }
    static void exit() { }
}
