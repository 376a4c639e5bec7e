package unnamed;

/** The full-screen canvas: collects keys and touches, runs the loop at 15 frames a second. */
final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    private final GameGraphics graphics;
    private Thread thread;
    private int keys;

    GameCanvas() {
        super(false);
        // full screen first: it makes the buffer 240 x 400 before we take its graphics
        setFullScreenMode(true);
        graphics = new GameGraphics(getGraphics());
    }

    /** Starts the loop thread unless it runs. */
    synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    synchronized void stop() {
        thread = null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (thread == me) {
            long t = System.currentTimeMillis();
            int k;
            synchronized (this) {
                k = keys;
                keys = 0;
            }
            AppState.step(graphics, k);
            flushGraphics();
            try {
                Thread.sleep(Math.max(1, 66 - (System.currentTimeMillis() - t)));
            } catch (InterruptedException e) {
            }
        }
    }

    /** A key as one of the menu input bits, handed once to the next step. */
    protected void keyPressed(int code) {
        int b = code == -6 ? 0x40 : code == -7 ? 0x20 : code == -8 ? 0x800 : 0;
        if (b == 0) {
            try {
                switch (getGameAction(code)) {
                case LEFT:
                    b = 1;
                    break;
                case RIGHT:
                    b = 2;
                    break;
                case UP:
                    b = 4;
                    break;
                case DOWN:
                    b = 8;
                    break;
                case FIRE:
                    b = 0x10;
                    break;
                }
            } catch (IllegalArgumentException e) {
            }
        }
        synchronized (this) {
            keys |= b;
        }
    }

    protected void pointerPressed(int x, int y) {
        AppState.touch(x, y, true);
    }

    protected void pointerReleased(int x, int y) {
        AppState.touch(x, y, false);
    }
}
