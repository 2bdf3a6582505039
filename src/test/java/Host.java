import java.util.concurrent.Callable;

/**
 * Runs the game for the tests: either a MIDlet started in MicroEmulator without a window, as
 * the host starts it, on the test's own class loader so that the test sees the game's static
 * state; or the program's own steps called on the test's thread, without the emulator.
 */
final class Host {
    private static boolean started;

    /** Starts a MIDlet once. */
    static synchronized void start(String midlet) throws Exception {
        if (!started) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", midlet});
            started = true;
        }
    }

    /** Waits up to twenty seconds for a condition of the running loop. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            synchronized (GameScreen.lock) {
                if (condition.call()) {
                    return true;
                }
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Queues a key as the host delivers it, and waits until the loop has run three frames on. */
    static void key(int keyCode, int action) throws Exception {
        final int start;
        synchronized (GameScreen.lock) {
            start = GameScreen.frameCounter;
            GameScreen.queue(1, keyCode, action);
        }
        waitFor(() -> GameScreen.frameCounter >= start + 3);
    }

    /** Without the emulator: the loading steps up to the title. */
    static void load() {
        while (GameScreen.screenId == 10) {
            GameScreen.loadStep();
        }
    }

    /** Without the emulator: frames of the loop, less the drawing but with the depth sort. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameScreen.handleEvents();
            GameScreen.update();
            EntityList.gather();
        }
    }
}
