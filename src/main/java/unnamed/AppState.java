package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** The app's states: one step of the current state a frame, sound, options. */
final class AppState {
    public static int state;
    public static int errorState;
    /** The menu that is up or loading, the current tune (-1 none) and whether it is on. */
    static int menu;
    static int tune = -1;
    static boolean playing;
    private static int next = -1;
    private static int step;
    private static int target;
    private static boolean sound;
    private static boolean paused;
    private static boolean vibration;
    private static Player[] players = new Player[16];
    private static int tried;

    static int getState() {
        return state;
    }

    static void setNext(int n) {
        next = n;
    }

    private static void go(int n) {
        state = n;
        step = 0;
    }

    /** One frame of the current state, drawn into g; keys are the menu input bits. */
    static synchronized void step(GameGraphics g, int keys) {
        if (next >= 0) {
            go(next);
            next = -1;
        }
        if (errorState != 0) {
            state = 1;
        }
        // every frame starts with the whole screen as clip (the level's full redraw relies on it)
        g.setClip(0, 0, 240, 400);
        switch (state) {
        case 0:
            if (step == 0) {
                MenuScreen.init();
                LevelRenderer.loadLevelData();
            }
            loadMenu(g, 2, 0);
            break;
        case 1:
            AppProperties.exit();
            break;
        case 2:
            loadMenu(g, 1, 0);
            break;
        case 3:
            go(GameState.getLives() > 0 ? 9 : 12);
            break;
        case 4:
            MenuScreen.update(keys);
            // screens 2 and 3 of menu 3 have no background: the level shows under them. A menu
            // being left for play keeps the level's redraw for play.
            if (menu == 3 && MenuScreen.redrawCount > 0 && next < 0) {
                LevelRenderer.render(g, true);
            }
            MenuScreen.draw(g);
            break;
        case 5:
        case 9:
            loadLevel(g);
            break;
        case 6:
            if (Game.update(g, keys)) {
                MenuScreen.setScreen(0);
                go(4);
            }
            break;
        case 8:
            store.Store.buy();
            go(2);
            break;
        case 12:
            if (step == 0) {
                target = MenuScreen.insertScore(GameState.getScore()) ? 17 : GameState.isHard() ? 35 : 16;
            }
            loadMenu(g, 1, target);
            break;
        }
    }

    /** Pointer events, routed by state. */
    static synchronized void touch(int x, int y, boolean pressed) {
        if (state == 4) {
            MenuScreen.setTouch(x, y, pressed);
        } else if (state == 6 && !pressed) {
            Game.setTouch(x, y);
        }
    }

    /** One command of menu m a frame, the old menu unloaded first; then the menu is up. */
    private static void loadMenu(GameGraphics g, int m, int screen) {
        if (step == 0) {
            MenuScreen.unload();
        }
        step++;
        menuCommand(m, step, screen);
        MenuScreen.drawMenuPanel(g, step, 16);
        if (step == 16) {
            menu = m;
            go(4);
        }
    }

    private static void menuCommand(int m, int command, int screen) {
        MenuScreen.handleCommand(m, command, screen);
        // the text layout measures with the fonts the menu has just loaded (unless that failed)
        if (command == 4 && errorState == 0) {
            RecordStore.setFonts(MenuScreen.getFonts());
        }
    }

    /** States 5 and 9: the level file, menu 3 (5 only), the level sprites, then play. */
    private static void loadLevel(GameGraphics g) {
        boolean full = state == 5;
        int first = full ? 16 : 1;
        if (step == 0) {
            LevelRenderer.releaseResources();
            if (!GameState.loadLevel()) {
                state = 1;
                return;
            }
            if (full) {
                MenuScreen.unload();
                menu = 3;
            }
        } else if (step < first) {
            menuCommand(3, step, 0);
        } else if (step < first + 14) {
            LevelRenderer.loadForState(18 + step - first);
        } else {
            MenuScreen.handleCommand(3, 16, 0);
            LevelRenderer.markRedraw();
            if (GameState.isMusicOn()) {
                playTune(GameState.isClassicMode() ? 6 : 15);
            } else {
                stopTune();
            }
            go(6);
            return;
        }
        step++;
        MenuScreen.drawMenuPanel(g, step, first + 15);
    }

    /** Menu 1 has loaded its sprites: the level is left behind (mode and score stay). */
    static void resetAll() {
        LevelRenderer.releaseResources();
        EntityList.clear();
    }

    static boolean isDemo() {
        return !store.Store.isBought();
    }

    /** The tune's player, made once and kept; null where it cannot be made (no sound device). */
    private static Player player(int id) {
        if ((tried & 1 << id) == 0) {
            tried |= 1 << id;
            try {
                Player p = Manager.createPlayer(AppState.class.getResourceAsStream("/" + id + ".mid"), "audio/midi");
                if (p.getState() != Player.CLOSED) {
                    p.setLoopCount(-1);
                    p.prefetch();
                    players[id] = p;
                }
            } catch (Throwable e) {
            }
        }
        return players[id];
    }

    static boolean hasTune(int id) {
        return player(id) != null;
    }

    /** Makes id the current tune and plays it; the tune already playing goes on. */
    static void playTune(int id) {
        if (id != tune) {
            stopTune();
            tune = id;
        }
        play();
    }

    static void stopTune() {
        stop();
        tune = -1;
    }

    private static void play() {
        if (sound && !paused && tune >= 0 && !playing) {
            playing = true;
            Player p = player(tune);
            // without a sound device there is no player: the tune is on in name only
            if (p != null) {
                try {
                    VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
                    if (v != null) {
                        v.setLevel(MathUtil.clamp(MenuScreen.volume * 10, 0, 100));
                    }
                    p.start();
                } catch (Throwable e) {
                }
            }
        }
    }

    private static void stop() {
        if (playing) {
            playing = false;
            if (players[tune] != null) {
                try {
                    players[tune].stop();
                } catch (Throwable e) {
                }
            }
        }
    }

    /** Sound on; with apply the current tune starts or stops now. */
    static void setSoundOn(boolean on, boolean apply) {
        sound = on;
        if (apply) {
            if (on) {
                play();
            } else {
                stop();
            }
        }
    }

    /** Tunes paused. */
    static void setTunesPaused(boolean on) {
        paused = on;
        if (on) {
            stop();
        }
    }

    /** Vibration. */
    static void setVibrationOn(boolean on) {
        vibration = on;
    }

    static boolean isSoundOn() {
        return sound;
    }

    static boolean isTunesPaused() {
        return paused;
    }

    static boolean isVibrationOn() {
        return vibration;
    }

    /** Vibrates the display for ms when vibration is on. */
    static void vibrate(int ms) {
        if (vibration && AppProperties.midlet != null) {
            Display.getDisplay(AppProperties.midlet).vibrate(ms);
        }
    }
}
