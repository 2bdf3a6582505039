import java.util.concurrent.Callable;

/**
 * Runs the game for the tests: either a MIDlet started in MicroEmulator without a window, as
 * the host starts it, on the test's own class loader so that the test sees the game's static
 * state; or the program's own steps called on the test's thread, without the emulator.
 */
final class Host {
    /**
     * Set only after Headless.main returns, so the emulator starts at most once per JVM, and a
     * start that throws is tried again on the next call.
     */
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
            // The condition runs holding GameScreen.lock, and the lock is let go during each 10 ms
            // sleep so the loop can take it.
            synchronized (GameScreen.lock) {
                if (condition.call()) {
                    return true;
                }
            }
            Thread.sleep(10);
        }
        // A timeout returns false rather than throwing; callers that need the condition assert on
        // it.
        return false;
    }

    /** Queues a key as the host delivers it, and waits until the loop has run three frames on. */
    static void key(int keyCode, int action) throws Exception {
        final int start;
        synchronized (GameScreen.lock) {
            // Reading the count and queueing the key under one lock lets no frame pass between
            // them, so the three frames are counted from before the key is taken.
            start = GameScreen.frameCounter;
            GameScreen.queue(1, keyCode, action);
        }
        // The result is not checked: a stalled loop makes this return after twenty seconds without
        // failing.
        waitFor(() -> GameScreen.frameCounter >= start + 3);
    }

    /** Without the emulator: the host's record store in memory, and the loading steps up to the title. */
    static void load() {
        // An in-memory host is set only when none is, so an emulator started by an earlier test
        // keeps its own.
        if (org.microemu.MIDletBridge.getMicroEmulator() == null) {
            org.microemu.app.Common host = new org.microemu.app.Common(null);
            host.setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager());
            org.microemu.MIDletBridge.setMicroEmulator(host);
        }
        // Loops until the screen leaves 10, and never ends if a load step never moves it on.
        while (GameScreen.screenId == 10) {
            GameScreen.loadStep();
        }
    }

    /**
     * Without the emulator: frames of the loop 55 ms apart, less the drawing but with the depth
     * sort that the drawing makes.
     */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each frame is given a time 55 ms past the last, so frames(3) moves the game on by
            // 165 ms.
            GameScreen.step(GameScreen.nowMillis + 55);
            // Tests read EntityList after frames, so the list the drawing would sort is gathered
            // here.
            EntityList.gather();
        }
    }

    /**
     * Without the emulator: a new city played on the normal map, as after the tutorial, with
     * the first quest's offer accepted.
     */
    static void city() {
        offered();
        // The first FIRE leaves the offer for the details, and the second accepts and returns to
        // the map.
        press(-5, javax.microedition.lcdui.Canvas.FIRE);
        press(-5, javax.microedition.lcdui.Canvas.FIRE);
    }

    /** A new city on the normal map, showing the first quest's offer. */
    static void offered() {
        load();
        GameScreen.newGame();
        BuildingNames.currentTab = 0;
        // Cleared so that no tutorial starts on this city.
        GameScreen.tutorialPending = false;
        GameScreen.setMode(10000, 0);
        GameScreen.setScreen(17, true);
        frames(3);
    }

    /** A key as the loop takes it, then the frames that follow. */
    static void press(int keyCode, int action) {
        GameScreen.queue(1, keyCode, action);
        frames(3);
    }

    /** A tap of the pointer at (x, y) of the view, then the frames that follow. */
    static void tap(int x, int y) {
        GameScreen.queue(2, x, y);
        GameScreen.queue(4, x, y);
        frames(3);
    }

    /** FIRE with the cursor on the middle of a building as it is drawn. */
    static void tapOn(Creep building) {
        int[] box = new int[4];
        building.renderer.getFrameBounds(0, 0, box, 0);
        // Frame 0's bounds are x, y, width and height, relative to the building: posX 100, cameraX
        // 40, box x -10 and width 20 put the cursor at 100 - 40 - 10 + 10 = 60.
        GameScreen.cursorX = building.posX - GameScreen.cameraX + box[0] + box[2] / 2;
        GameScreen.cursorY = building.posY - GameScreen.cameraY + box[1] + box[3] / 2 + 4;
        press(-5, javax.microedition.lcdui.Canvas.FIRE);
    }
}
