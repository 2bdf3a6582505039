/**
 * Starts a MIDlet in MicroEmulator without a window, as the host does, on the test's own class
 * loader so that the test sees the game's static state.
 */
final class Host {
    private static boolean started;

    /** Starts GloftOTT once and waits until its loop shows the screen. */
    static synchronized void start(String midlet) throws Exception {
        if (!started) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", midlet});
            started = true;
        }
    }

    /** Runs the loading steps on the test's thread, without the emulator, up to the title. */
    static void load() {
        while (GameScreen.screenId == 10) {
            GameScreen.loadStep();
        }
    }

    /** Waits up to ten seconds for the condition the loop should reach. */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (GameScreen.lock) {
                if (condition.call()) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Queues a key as the host would deliver it, and lets the loop handle it. */
    static void key(int keyCode, int action) throws Exception {
        GameScreen.queue(1, keyCode, action);
        Thread.sleep(150);
    }
}
