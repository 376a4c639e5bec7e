package unnamed;

import javax.microedition.midlet.MIDlet;

/** The running MIDlet: its JAD properties and its end. */
final class AppProperties {
    static MIDlet midlet;

    static void init(MIDlet m) {
        midlet = m;
    }

    static String get(String key) {
        return midlet == null ? null : midlet.getAppProperty(key);
    }

    static void exit() {
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }
}
