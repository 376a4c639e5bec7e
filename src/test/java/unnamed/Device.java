package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Test helper: sets up MicroEmulator's headless device once per test JVM with the shipped JAD,
 * so that Image, RecordStore and Display work. Each test class runs in its own JVM.
 */
public final class Device {
    private static boolean started;

    /** A MIDlet that only hands itself to AppProperties, so no game loop runs under the tests. */
    public static final class TestMIDlet extends MIDlet {
        protected void startApp() {
            AppProperties.init(this);
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    public static synchronized void start() {
        start(TestMIDlet.class.getName());
    }

    public static synchronized void start(String midletClass) {
        if (started) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "game.jad", midletClass});
        started = true;
    }
}
