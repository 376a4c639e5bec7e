package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/** One session stepped frame by frame: each test goes on from where the one before it left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStateTest {
    static Image img;
    static GameGraphics g;
    static int vibrated;

    @BeforeClass
    public static void setUp() throws Exception {
        Device.start();
        img = Image.createImage(240, 400);
        g = new GameGraphics(img.getGraphics());
        AppState.setSoundOn(true, false);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int screen() throws Exception {
        return field(MenuScreen.class, "screenId").getInt(null);
    }

    static void steps(int n) {
        for (int i = 0; i < n; i++) {
            AppState.step(g, 0);
        }
    }

    /** Steps until state s comes (at most 60 frames); the frames taken. */
    static int until(int s) {
        int n = 0;
        while (AppState.state != s && n < 60) {
            AppState.step(g, 0);
            n++;
        }
        assertEquals(s, AppState.state);
        return n;
    }

    /** Pixels in the loading bar's colour. */
    static int bar() {
        int[] px = new int[240 * 400];
        img.getRGB(px, 0, 240, 0, 0, 240, 400);
        int n = 0;
        for (int p : px) {
            n += (p & 0xFFFFFF) == 5906448 ? 1 : 0;
        }
        return n;
    }

    static int pixel(int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    static void tune(int id, boolean on) {
        assertEquals(id, AppState.tune);
        assertEquals(on, AppState.playing);
    }

    @Test
    public void a1StartLoadsMenu2OneCommandAFrame() throws Exception {
        assertEquals(16, until(4));
        assertEquals(2, AppState.menu);
        // the shipped JAD leaves purchases on: screen 1 shows as 2
        assertEquals(2, screen());
        // the text layout got the menu's fonts
        assertTrue(RecordStore.getLineHeight() > 0);
    }

    @Test
    public void a2Menu2ActionOpensMenu1() throws Exception {
        steps(1);
        AppState.step(g, 0x10);
        steps(1);
        assertEquals(2, AppState.state);
        until(4);
        assertEquals(1, AppState.menu);
        // demo mode never shows the title screen
        assertEquals(1, screen());
    }

    @Test
    public void a3NewGameLoadsLevelWithProgressThenPlays() {
        AppState.setSoundOn(true, true);
        GameState.reset();
        AppState.setNext(5);
        steps(3);
        int early = bar();
        steps(26);
        assertTrue(bar() > early);
        assertEquals(5, AppState.state);
        steps(2);
        assertEquals(6, AppState.state);
        assertEquals(3, AppState.menu);
        // level music on, classic stage: tune 6
        tune(6, true);
        // the first play frame draws the HUD too
        steps(1);
        assertTrue(pixel(120, 390) != 0);
    }

    @Test
    public void a4PauseResumeAndTouches() throws Exception {
        // a press on the pause button does nothing in play, its release pauses
        int x = LevelRenderer.getPauseX() + 1;
        int y = LevelRenderer.getPauseY() + 1;
        AppState.touch(x, y, true);
        steps(1);
        assertEquals(6, AppState.state);
        AppState.touch(x, y, false);
        steps(1);
        assertEquals(4, AppState.state);
        assertEquals(0, screen());
        assertEquals(3, AppState.menu);
        // with a menu up, touches go to the menu
        AppState.touch(7, 9, true);
        assertEquals(7, field(MenuScreen.class, "touchX").getInt(null));
        AppState.touch(-1, -1, false);
        steps(1);
        AppState.step(g, 0x10);
        steps(1);
        assertEquals(6, AppState.state);
        // leaving the menu, play redraws the whole screen: no menu is left below the view
        assertEquals(0, pixel(120, 296));
        // a soft key pauses too, always at screen 0
        MenuScreen.setScreen(2);
        AppState.step(g, 0x20);
        assertEquals(4, AppState.state);
        assertEquals(0, screen());
        // the pause menu's Status entry opens screen 2, which has no background: the level
        // is drawn under it, not the menu
        steps(1);
        int bg = pixel(12, 12);
        for (int i = 0; i < 4; i++) {
            AppState.step(g, 8);
        }
        AppState.step(g, 0x10);
        assertEquals(2, screen());
        assertTrue(pixel(12, 12) != bg);
    }

    @Test
    public void a5LifeLostReloadsTheLevelOrEndsTheGame() throws Exception {
        GameState.loseLife();
        GameState.setMusic(false);
        AppState.setNext(3);
        steps(2);
        assertEquals(9, AppState.state);
        assertEquals(15, until(6));
        assertEquals(3, AppState.menu);
        // level music off: the level is silent
        tune(-1, false);
        GameState.setMusic(true);
        // no lives left: game over, the score 0 does not place
        GameState.fail();
        AppState.setNext(3);
        steps(2);
        assertEquals(12, AppState.state);
        until(4);
        assertEquals(1, AppState.menu);
        assertEquals(16, screen());
        // without a placing score, hard mode shows its own table
        GameState.setLevel(25, true);
        AppState.setNext(12);
        steps(1);
        until(4);
        assertEquals(35, screen());
    }

    /** From play: the pause menu, then on each screen in turn down n times and fire. */
    static void pause(int... downs) {
        AppState.step(g, 0x20);
        for (int n : downs) {
            steps(1);
            for (int i = 0; i < n; i++) {
                AppState.step(g, 8);
            }
            AppState.step(g, 0x10);
        }
    }

    @Test
    public void a5WonLevelsScoreAndReachTheNameEntry() throws Exception {
        GameState.reset();
        AppState.setNext(5);
        until(6);
        pause(2, 0);                     // Level, Win level
        until(6);
        assertEquals(1, GameState.getLevel());
        assertEquals(1000, GameState.getScore());
        pause(2, 1);                     // Lose a life
        until(6);
        pause(2, 2);                     // Retry
        until(6);
        assertEquals(2, GameState.getLives());
        assertEquals(1000, GameState.getScore());
        pause(2, 0);
        until(6);
        // Quit: 2000 beats the lowest row of the table and opens the name entry
        pause(8);
        steps(1);
        assertEquals(12, AppState.state);
        until(4);
        assertEquals(17, screen());
        assertEquals(2000, GameState.getScore());
    }

    @Test
    public void a6BuyingAnswersUnpaid() {
        AppState.setNext(8);
        steps(2);
        assertEquals(2, AppState.state);
        assertTrue(AppState.isDemo());
        until(4);
        assertEquals(1, AppState.menu);
        store.Store.setBought(true);
        assertFalse(AppState.isDemo());
        store.Store.setBought(false);
    }

    @Test
    public void a7OptionRules() throws Exception {
        final org.microemu.device.Device d = DeviceFactory.getDevice();
        // the emulator's device has no vibrator: count what reaches it
        DeviceFactory.setDevice((org.microemu.device.Device) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {org.microemu.device.Device.class}, (p, m, a) -> {
                    if (m.getName().equals("vibrate")) {
                        vibrated += (Integer) a[0];
                    }
                    return m.invoke(d, a);
                }));
        AppState.setVibrationOn(true);
        AppState.vibrate(100);
        AppState.setVibrationOn(false);
        AppState.vibrate(50);
        DeviceFactory.setDevice(d);
        assertEquals(100, vibrated);
        // no sound device here: a stand-in player for tune 6 logs what the device is told
        StringBuilder log = new StringBuilder();
        ((Object[]) field(AppState.class, "players").get(null))[6] = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Player.class, VolumeControl.class}, (p, m, a) -> {
                    if (m.getName().equals("getControl")) {
                        return p;
                    }
                    log.append(m.getName()).append(a == null ? " " : a[0] + " ");
                    return 0;
                });
        MenuScreen.volume = 7;
        AppState.setTunesPaused(false);
        AppState.playTune(6);
        tune(6, true);
        // the tune already playing goes on
        AppState.playTune(6);
        tune(6, true);
        AppState.setSoundOn(false, true);
        tune(6, false);
        AppState.playTune(15);
        tune(15, false);
        AppState.setSoundOn(true, true);
        tune(15, true);
        AppState.setTunesPaused(true);
        tune(15, false);
        AppState.playTune(6);
        tune(6, false);
        AppState.stopTune();
        tune(-1, false);
        assertEquals("setLevel70 start stop ", log.toString());
    }

    @Test
    public void a9FailedLoadsExit() throws Exception {
        AppState.errorState = 1;
        steps(1);
        assertEquals(1, AppState.state);
        assertTrue(field(MIDlet.class, "destroyed").getBoolean(AppProperties.midlet));
        // a missing level file sets state 1 too
        AppState.errorState = 0;
        field(GameState.class, "level").setInt(null, 30);
        AppState.setNext(5);
        steps(1);
        assertEquals(1, AppState.state);
    }
}
