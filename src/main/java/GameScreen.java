import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's screen and loop: owns the resources, the text table, the player's state, the
 * selected map and the one thread that updates and paints the 128 x 128 view.
 */
public final class GameScreen extends Canvas implements Runnable {

    // -- Host --
    static MIDlet midlet;
    private static Display display;
    private static GameScreen instance;
    static int activeSession = 0;
    /** Guards the game state between the loop thread and the system thread (saveGame). */
    static final Object lock = new Object();

    // -- Drawing --
    private static Image buffer;
    static Graphics backBuffer;
    static Renderer[] fonts;
    static Renderer iconFont;
    static int viewWidth = 128;
    static int viewHeight = 128;
    static int frameCounter;
    static int frameDelta;
    static int progress;
    static int registerMode;
    static int pendingSkip;
    static boolean needsRepaint = true;
    static boolean menuChanged;
    static long nowMillis;
    static long gameTime;
    static boolean paused;

    // -- Screens --
    static int screenId = 10;
    static int returnScreen = 17;
    static int lastScreen;
    /** The screen each screen was opened from; Back keeps it for the screen it returns to. */
    static int[] openedFrom = new int[26];
    static int selection;
    private static int mode;
    static boolean registered = false;
    static int lowMemory;
    static boolean hideOverlay;
    static boolean hideTabs;
    static boolean altIcon;
    static boolean showExtraIcon;
    static int selectedColumn;
    static int selectedIndex;
    /** 1: the building list shows the entries' names. */
    static int hintMode = 1;
    static int unlockCost;
    static int musicTrack = 0;
    static boolean saveRequested;
    static boolean compactBonus;

    // -- Player --
    static int coins = 1;
    /** The level whose popup was shown. */
    static int levelShown = 1;
    static int experience;
    static int experienceGoal;
    static int[] levelCaps;
    static int statPrimary;
    static int statSecondary;
    static int population;
    static int populationCap;
    static int bonusPoints;
    static int foodTotal;
    static int coinTotal;
    static int[][] cityCounts = new int[6][100];
    static int[][] loadedCityCounts = new int[6][100];
    static int[][] cachedValues = new int[6][100];
    static int currentMenu = -1;
    static Object pendingSelection;
    private static int flags;

    // -- Map --
    private static MapView world;
    static int cameraX;
    static int cameraY;
    static int mapWidth = 480;
    static int mapHeight = 120;
    static int cursorX = 64;
    static int cursorY = 64;
    static int mapX;
    static int mapY;
    static int[][] waypoints = new int[2][2];
    static int homeX;
    static int homeY;
    static int selectedX;
    static int selectedY;
    static boolean dragging;
    static boolean scrolling;
    static boolean placing;
    static boolean selectionOpen = true;
    static boolean ignoreEmpty = true;
    static boolean skipAnim;
    static boolean sellMode = true;
    static boolean effectsDone;
    static Creep pickedBuilding;
    static int lastType = -1;
    static int lastKind = -1;

    // -- Quests and tutorial --
    static int currentScreen;
    static boolean stateFlag;
    static boolean questDirty;
    static boolean showPopup;
    static boolean refreshFlag;
    static int questGoal = 40;
    static int questCounter;
    static boolean showDialog;
    static boolean dialogOpen;
    static boolean hintVisible;
    static boolean menuVisible;
    static int selectionMode;
    static boolean questLogEnabled;
    static boolean questLogUpdated;
    static boolean tutorialActive;
    /** A new city whose tutorial starts when its map is first entered. */
    static boolean tutorialPending;
    /** A saved city whose welcome notice shows when its map is first entered. */
    static boolean noticePending;
    static int tutorialPage;

    // -- Resources --
    private static byte[] pack;
    private static String[][] texts = new String[0][];
    private static final Random random = new Random();

    // -- Input, queued by the system thread and handled by the loop --
    private static final int[] events = new int[64];
    private static int eventCount;
    private static int pressX;
    private static int pressY;
    private static boolean pressOnMap;
    /** Set by a confirm or a tap on the map; the tutorial's pointing steps wait for it. */
    private static boolean mapConfirmed;
    private static boolean panelOpen;
    /** The list's column chosen while the bar had the keys. */
    private static int listRow = 25;

    /** Keeps the MIDlet and the display, goes full screen and becomes the current screen. */
    GameScreen(MIDlet owner, Display screen) {
        midlet = owner;
        display = screen;
        instance = this;
        setFullScreenMode(true);
        // The game always draws at 128 x 128; paint centres this buffer on the real screen.
        buffer = Image.createImage(128, 128);
        backBuffer = buffer.getGraphics();
        display.setCurrent(this);
    }

    /** Starts the loop thread. */
    void startThread() {
        // The loop runs until activeSession becomes -1.
        activeSession = 1;
        new Thread(this).start();
    }

    /** Called on every start of the MIDlet: shows the screen again and resumes the loop. */
    void updateState() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        paused = false;
        needsRepaint = true;
        BuildingNames.layerDirty = true;
    }

    public void run() {
        nowMillis = System.currentTimeMillis();
        while (activeSession != -1) {
            long start = System.currentTimeMillis();
            // A whole frame runs under lock, so saveGame on the system thread never sees it half
            // done. The lock is re-entrant, so newGame and saveGame may also be called from inside
            // tick.
            synchronized (lock) {
                try {
                    tick(start);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Drawing happens outside the lock; paint only copies the finished buffer.
            repaint();
            serviceRepaints();
            // A frame lasts 55 ms: a frame that took 40 ms sleeps 15. The sleep is at least 5 ms,
            // so a slow frame still lets the system thread queue input.
            long wait = 55 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The view is centred with black borders: on a 176 x 208 screen it is drawn at (24, 40).
        g.drawImage(buffer, (getWidth() - 128) / 2, (getHeight() - 128) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /** One frame of the loop: the clocks, the input, the screen's update, then the drawing. */
    static void tick(long now) {
        // Paused while another screen of the host (a call, its menu) hides the game.
        paused = instance != null && !instance.isShown();
        step(now);
        render(backBuffer);
    }

    /** A frame less its drawing: the clocks, the input, the screen's update and the sound. */
    static void step(long now) {
        // The first step measures from the time run started.
        frameDelta = (int) (now - nowMillis);
        nowMillis = now;
        // The city's clock runs only while its map is played.
        if (!paused && (isMapScreen(screenId) || screenId == 12)) {
            gameTime += frameDelta;
        }
        frameCounter++;
        // The loading screen reads no input. Events queue meanwhile until the 64-int buffer is
        // full; the rest are dropped.
        if (screenId == 10) {
            loadStep();
        } else {
            handleEvents();
            update();
        }
        // Sound is polled every frame, the loading frames included.
        SlotScheduler.poll();
    }

    // ======================================================================
    //  Start-up
    // ======================================================================

    /** The loading screen: each frame runs one step and moves the bar; step 12 opens the title. */
    static void loadStep() {
        // The steps depend on their order. Step 3 fills levelCaps and step 2 loads the HUD before
        // step 11, whose newGame reads levelCaps[0] and Hud.layout.
        switch (progress) {
            case 0:
                SlotScheduler.initSequence(0);
                SpriteFactory.loadIndex();
                MapView.loadBuildingDefs();
                BuildingNames.loadScene("/2", 0, 0, false);
                fonts = new Renderer[] {SpriteFactory.acquire(34), SpriteFactory.acquire(35)};
                BuildingNames.createSprites(10, false);
                BuildingNames.resetPanel();
                break;
            case 1:
                SlotScheduler.selectTable(0);
                SlotScheduler.applyTable();
                break;
            case 2:
                Hud.load("/3");
                break;
            case 3:
                for (int i = 0; i < 6; i++) {
                    for (int j = 0; j < 100; j++) {
                        cachedValues[i][j] = -1;
                    }
                }
                levelCaps = new int[50];
                for (int i = 0; i < 50; i++) {
                    // Cumulative goals: level 1 needs 100 experience, level 2 needs 300, level 50
                    // needs 127500.
                    levelCaps[i] = 50 * (i + 1) * (i + 2);
                }
                break;
            case 4:
                BuildingNames.createSprites(0, false);
                BuildingNames.createSprites(1, false);
                break;
            case 5:
                BuildingNames.createSprites(20, false);
                BuildingNames.createSprites(11, false);
                break;
            case 6:
                BuildingNames.createSprites(2, false);
                BuildingNames.createSprites(18, false);
                iconFont = BuildingNames.getHudFont();
                break;
            case 7:
                BuildingNames.createSprites(3, false);
                break;
            case 8:
                BuildingNames.createSprites(9, false);
                BuildingNames.createSprites(14, false);
                BuildingNames.createSprites(16, false);
                break;
            case 9:
                BuildingNames.createSprites(12, false);
                BuildingNames.createSprites(13, false);
                break;
            case 10:
                BuildingNames.createSprites(15, false);
                BuildingNames.createSprites(17, false);
                break;
            case 11:
                EntityList.reset();
                Effects.reset();
                loadSettings();
                startWorld();
                break;
            default:
                // progress does not advance here, but the new screen id stops loadStep from being
                // called again.
                setScreen(1, true);
                return;
        }
        progress++;
        BuildingNames.layerDirty = true;
    }

    // ======================================================================
    //  Screens
    // ======================================================================

    static boolean isMapScreen(int id) {
        return id == 11 || id == 17 || id == 18;
    }

    /** The layers a screen shows, back to front; the last one takes the keys. */
    static int[] layersOf(int id) {
        switch (id) {
            case 10:
                return new int[] {10};
            case 1:
                return new int[] {0, 1};
            case 5:
                return new int[] {20};
            case 13:
                return new int[] {11};
            case 9:
                return new int[] {3};
            case 11:
            case 17:
            case 18:
                // The bar (18) is last, so it takes the keys; the tutorial adds layers 7 and 8
                // under it.
                return Quest.active ? new int[] {2, 7, 8, 18} : new int[] {2, 18};
            case 12:
                return new int[] {currentScreen};
            case 16:
                // The HUD is drawn behind the level-up popup, with the new level.
                return new int[] {2, 9};
            case 15:
            case 25:
                return new int[] {15};
            case 14:
            case 21:
                return new int[] {17};
            case 22:
                return new int[] {12};
            case 23:
                return new int[] {13};
            default:
                return new int[0];
        }
    }

    /** Switches to a screen. With reset the focus goes back to the screen's first button. */
    static void setScreen(int id, boolean reset) {
        // Whatever map screen is asked for, a pending new city opens on 11, the tutorial's map.
        if (isMapScreen(id) && tutorialPending) {
            // A new city is first entered through its tutorial.
            tutorialPending = false;
            Quest.loadSteps();
            Quest.start();
            id = 11;
        }
        // Records where each screen was opened from, for back.
        lastScreen = openedFrom[id] = screenId;
        screenId = id;
        // A map screen keeps its focus when re-entered without reset; any other screen starts on
        // its first button.
        if (reset || !isMapScreen(id)) {
            focusFirst();
        }
        BuildingNames.layerDirty = true;
        needsRepaint = true;
    }

    static void rememberScreen(int id) {
        lastScreen = id;
    }

    static int getMode() {
        return mode;
    }

    static void setMode(int newMode, int arg) {
        mode = newMode;
    }

    /** Where the right soft key leads from a screen. */
    static int backOf(int id) {
        switch (id) {
            case 13:
                // Here returnScreen only tells screen 12 apart from the maps; the map itself is
                // chosen by mapScreen.
                return returnScreen == 12 ? 12 : mapScreen();
            case 9:
                return mapScreen();
            case 15:
            case 25:
                return lastScreen == 13 || lastScreen == 5 || lastScreen == 22 ? lastScreen : 5;
            case 21:
            case 14:
                return 25;
            case 22:
            case 23:
                return lastScreen == 13 ? 13 : 5;
            case 11:
            case 17:
            case 18:
                // A map remembers itself before leaving for screen 13.
                returnScreen = id;
                return 13;
            default:
                return -1;
        }
    }

    static int mapScreen() {
        // The tutorial plays on 11. Mode 10000, set when the tutorial ends, plays on 17; any other
        // mode plays on 18.
        return Quest.active ? 11 : mode == 10000 ? 17 : 18;
    }

    /** Layers 12 and 13 leave to the main menu. */
    static void clearView() {
        RunState.reset();
    }

    static void postEvent(int code) {
        menuChanged = true;
    }

    // ======================================================================
    //  Focus: the arrows move over a layer's focusable kind-27 records ([10] == 1), read from
    //  BuildingNames.layout. Layers 11 and 20 count a button by its [16], the others by its index.
    // ======================================================================

    /**
     * Whether record i of a layer takes the focus; on the bar, its panel items and two buttons.
     * The panel items wait while the tutorial points at the map (action 2); layers 12 and 13
     * skip the buttons that they draw only when registered.
     */
    static boolean focusable(int layer, int i) {
        short[] d = BuildingNames.layout(layer)[i];
        // The length check keeps the reads of [16], here and in rowOf, inside the record.
        return d[0] == 27 && d.length > 16 && d[10] == 1 && (layer != 18
            || d[5] == 7 && !(Quest.active && Quest.currentStep[5] == 2) || d[5] == 3 && (d[7] == 2 || d[7] == 6))
            && (registered || !(layer == 12 && d[16] == 4 || layer == 13 && d[16] == 3));
    }

    /** The focus row of record i. */
    static int rowOf(int layer, int i) {
        return layer == 11 || layer == 20 ? BuildingNames.layout(layer)[i][16] : i;
    }

    static int[] focusRows(int layer) {
        int count = BuildingNames.layout(layer).length;
        int[] rows = new int[count];
        int n = 0;
        for (int i = 0; i < count; i++) {
            if (focusable(layer, i)) {
                rows[n++] = rowOf(layer, i);
            }
        }
        // Trimmed to the n focusable rows, in layout order.
        int[] out = new int[n];
        System.arraycopy(rows, 0, out, 0, n);
        return out;
    }

    static int topLayer() {
        int[] layers = layersOf(screenId);
        return layers.length == 0 ? -1 : layers[layers.length - 1];
    }

    static void focusFirst() {
        int layer = topLayer();
        // The bar and layer 8 get no focus when a screen opens; the bar takes it in update when it
        // opens.
        if (layer < 0 || layer == 18 || layer == 8) {
            return;
        }
        selection = 0;
        if (layer == 3) {
            // The list starts on its first column, or on the column the tutorial chose.
            BuildingNames.currentRow = listRow == 31 ? 31 : 25;
            listRow = 25;
            return;
        }
        int[] rows = focusRows(layer);
        BuildingNames.currentRow = rows.length > 0 ? rows[0] : 0;
        // Mode 1 without the confirm flag lights the focused button without pressing it.
        BuildingNames.handleInput(layer, 0, 0, 1, false);
    }

    /** Moves the focus to the next (step 1) or previous (step -1) button of a layer. */
    static void moveFocus(int layer, int step) {
        int[] rows = focusRows(layer);
        if (rows.length == 0) {
            return;
        }
        // If the current row is not focusable, the search leaves at on 0. With rows {3, 5, 7} and
        // current row 9, step 1 lands on 5 and step -1 on 7.
        int at = 0;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == BuildingNames.currentRow) {
                at = i;
            }
        }
        // Adding rows.length keeps the remainder non-negative when step is -1.
        at = (at + step + rows.length) % rows.length;
        selection = at;
        BuildingNames.currentRow = rows[at];
        BuildingNames.handleInput(layer, 0, 0, 1, false);
        BuildingNames.layerDirty = true;
    }

    // ======================================================================
    //  Input
    // ======================================================================

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            // Any failure here leaves action 0, and the raw key code alone decides.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        queue(1, keyCode, action);
    }

    protected void keyRepeated(int keyCode) {
        // A held key repeats as presses.
        keyPressed(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        // Pointer positions become view coordinates, using the same offset paint draws with.
        queue(2, x - (getWidth() - 128) / 2, y - (getHeight() - 128) / 2);
    }

    protected void pointerDragged(int x, int y) {
        queue(3, x - (getWidth() - 128) / 2, y - (getHeight() - 128) / 2);
    }

    protected void pointerReleased(int x, int y) {
        queue(4, x - (getWidth() - 128) / 2, y - (getHeight() - 128) / 2);
    }

    static void queue(int type, int a, int b) {
        synchronized (events) {
            // Each event is a triple. A full buffer drops the whole event, never part of it, so at
            // most 21 events wait.
            if (eventCount + 3 <= events.length) {
                events[eventCount++] = type;
                events[eventCount++] = a;
                events[eventCount++] = b;
            }
        }
    }

    /** Drops the input not yet handled, so the key that opened a dialog does not answer it. */
    static void reset() {
        synchronized (events) {
            eventCount = 0;
        }
    }

    static void handleEvents() {
        int[] copy;
        int n;
        // The queue is copied and emptied under its lock, then handled outside it. The system
        // thread can keep queueing, and handlers may call reset.
        synchronized (events) {
            n = eventCount;
            copy = new int[n];
            System.arraycopy(events, 0, copy, 0, n);
            eventCount = 0;
        }
        // Only complete triples are read.
        for (int i = 0; i + 2 < n; i += 3) {
            if (copy[i] == 1) {
                key(copy[i + 1], copy[i + 2]);
            } else {
                pointer(copy[i], copy[i + 1], copy[i + 2]);
            }
        }
    }

    /** A key press: the dialog first, then the map, then the top layer of the screen. */
    static void key(int keyCode, int action) {
        // Key codes -5 and -6 confirm, like FIRE.
        boolean fire = action == Canvas.FIRE || keyCode == -5 || keyCode == -6;
        if (RunState.dialogShown) {
            // Left picks the left button (x 18), right the right one.
            if (action == Canvas.LEFT && RunState.focusX != 18 || action == Canvas.RIGHT && RunState.focusX == 18) {
                RunState.toggleFocus();
            } else if (fire) {
                answerDialog();
                // Once the dialog is gone, the focused button of a non-map screen is lit again.
                if (!RunState.dialogShown && topLayer() >= 0 && !isMapScreen(screenId)) {
                    BuildingNames.handleInput(topLayer(), 0, 0, 1, false);
                }
            }
            return;
        }
        if (fire && Quest.active && Quest.mode == 1 && isMapScreen(screenId)) {
            // A dialog step of the tutorial waits for this confirm.
            BuildingNames.handleInput(8, 0, 0, 2, true);
            Quest.nextStep();
            return;
        }
        // Screen 12 takes only the confirm; every other key, back included, is ignored there.
        if (screenId == 12) {
            if (fire) {
                questOk();
            }
            return;
        }
        if (keyCode == -7) {
            back();
            return;
        }
        if (isMapScreen(screenId) && keyCode == Canvas.KEY_NUM0) {
            openQuestLog();
            return;
        }
        if (isMapScreen(screenId) && keyCode == Canvas.KEY_STAR && !Quest.active) {
            nextWorldMode();
            return;
        }
        // While the quest is busy, map keys fall through to the top layer.
        if (isMapScreen(screenId) && !Quest.isBusy()) {
            mapKey(keyCode, action, fire);
            return;
        }
        int layer = topLayer();
        if (layer < 0) {
            return;
        }
        if (layer == 3 && keyCode == Canvas.KEY_POUND) {
            // # shows the info of the focused card: row 25 is the first, row 31 the second.
            int row = BuildingNames.currentRow;
            // With scrollOffset 4, row 31 shows entry 5; the table's size bounds it.
            int entry = BuildingNames.scrollOffset + (row == 31 ? 1 : 0);
            if ((row == 25 || row == 31) && entry < BuildingNames.tableSizes[BuildingNames.currentTab]) {
                showInfo(BuildingNames.levelIds[BuildingNames.currentTab][entry]);
            }
            return;
        }
        if (layer == 3) {
            listKey(action, fire);
            return;
        }
        if (action == Canvas.UP || action == Canvas.LEFT) {
            moveFocus(layer, -1);
        } else if (action == Canvas.DOWN || action == Canvas.RIGHT) {
            moveFocus(layer, 1);
        } else if (fire || screenId == 1) {
            confirm(layer);
        }
    }

    /** OK on a quest panel: the offer starts the quest, the details close, the clear pays. */
    static void questOk() {
        switch (currentScreen) {
            case 4:
                QuestManager.startActiveQuest();
                break;
            case 5:
                QuestManager.onCheckOk();
                break;
            case 6:
                QuestManager.onEndOk();
                break;
            default:
                break;
        }
    }

    /** The quest-log button: the current quest's details, or a message when none is active. */
    static void openQuestLog() {
        // During the tutorial the log opens only once questLogEnabled is set.
        if (questLogEnabled || !Quest.active) {
            questLogUpdated = false;
            QuestManager.openActiveQuest(QuestManager.currentQuest);
        }
    }

    /** The building info (dialog 11305, mode 4 with its rule lines), titled with the building's name. */
    static void showInfo(int kind) {
        RunState.start(4, 11305, true, true);
        RunState.label = BuildingNames.levelName(kind);
    }

    /**
     * The map's modes in turn: free, move (1), sell (3) and store (4). A building picked up for
     * a move is put back when the mode changes.
     */
    static void nextWorldMode() {
        // Mode 4 and any other state go back to the free mode 0.
        switch (world.state) {
            case 0:
                world.setState(1);
                break;
            case 1:
                world.revertMove();
                world.setState(3);
                break;
            case 3:
                world.setState(4);
                break;
            case 2:
                // A placement is dropped, unpaid, as the bar's extra button drops it.
                world.removeSelected();
                break;
            default:
                world.setState(0);
                break;
        }
        // Every mode change drops the selection.
        world.selectedBuilding = null;
    }

    /** Confirms the focused button of a layer: select (2) with the confirm flag. */
    static void confirm(int layer) {
        int screen = screenId;
        BuildingNames.handleInput(layer, 0, 0, 2, true);
        // The button is lit again only if it opened no other screen or dialog; the list is left as
        // confirm left it.
        if (screen == screenId && !RunState.dialogShown && layer != 3) {
            // The button stays lit while its screen stays.
            BuildingNames.handleInput(layer, 0, 0, 1, false);
        }
        BuildingNames.layerDirty = true;
    }

    static void back() {
        // State 3 is the open bar; back closes it through its main button.
        if (isMapScreen(screenId) && BuildingNames.state == 3) {
            pressMainButton();
            return;
        }
        if (isMapScreen(screenId) && world.state != 0) {
            // Back leaves the map's mode through the bar's extra button: a move is put back, a
            // placement dropped, the sale mode left; the store mode, which it leaves alone, here.
            pressBarButton(6);
            if (world.state != 0) {
                world.selectedBuilding = null;
                world.setState(0);
            }
            return;
        }
        int to = backOf(screenId);
        if (to >= 0) {
            // setScreen overwrites openedFrom[to] with the screen being left. It is put back, so
            // going back twice does not bounce between two screens.
            int from = openedFrom[to];
            setScreen(to, true);
            lastScreen = openedFrom[to] = from;
        }
    }

    /** The building list: left and right page, up and down pick the column or the tabs. */
    static void listKey(int action, boolean fire) {
        if (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.UP || action == Canvas.DOWN) {
            moveFocus(3, action == Canvas.LEFT || action == Canvas.UP ? -1 : 1);
        } else if (fire) {
            confirm(3);
        }
    }

    /** On the map the arrows move the cursor, FIRE taps at it and the left soft key is the bar. */
    static void mapKey(int keyCode, int action, boolean fire) {
        if (fire) {
            mapConfirmed = true;
            // A tutorial step of action 2 takes the confirm only as mapConfirmed; the tap itself
            // does nothing.
            if (Quest.active && Quest.mode == 2 && Quest.currentStep[5] == 2) {
                return;
            }
        }
        // While the bar is open, every key but -6 drives the bar. The focus first moves to the
        // panel if the current row is not a bar record.
        if (BuildingNames.state == 3 && keyCode != -6) {
            short[][] bar = BuildingNames.layout(18);
            if (BuildingNames.currentRow >= bar.length || bar[BuildingNames.currentRow][0] != 27) {
                focusPanel();
            }
            if (action == Canvas.LEFT || action == Canvas.UP) {
                moveFocus(18, -1);
            } else if (action == Canvas.RIGHT || action == Canvas.DOWN) {
                moveFocus(18, 1);
            } else if (fire) {
                confirm(18);
            }
            return;
        }
        if (keyCode == -6) {
            pressMainButton();
            return;
        }
        // One key moves the cursor 6 pixels; a carried building moves 12 across.
        int dx = action == Canvas.LEFT ? -6 : action == Canvas.RIGHT ? 6 : 0;
        int dy = action == Canvas.UP ? -6 : action == Canvas.DOWN ? 6 : 0;
        if (dx != 0 || dy != 0) {
            // A building being placed or moved follows the cursor a cell at a time.
            boolean carry = world.selectedBuilding != null && (world.state == 2 || world.state == 5
                    || world.state == 1 && world.selectedBuilding.state == Creep.STATE_FROZEN);
            moveCursor(carry ? dx * 2 : dx, dy);
            if (carry) {
                // Tapping at the new cursor drags the carried building along.
                tapMap(cursorX, cursorY);
            }
        } else if (fire) {
            tapMap(cursorX, cursorY);
        }
    }

    /** The keys start on the panel's first item, and come back to it from another layer. */
    static void focusPanel() {
        listRow = BuildingNames.currentRow;
        int[] rows = focusRows(18);
        // The loop runs backward, so the lowest kind-7 row ends up focused.
        for (int i = rows.length - 1; i >= 0; i--) {
            if (BuildingNames.layout(18)[rows[i]][5] == 7) {
                BuildingNames.currentRow = rows[i];
            }
        }
        BuildingNames.handleInput(18, 0, 0, 1, false);
    }

    /** The bar's main button is its type-3 frame-2 sprite. */
    static void pressMainButton() {
        pressBarButton(2);
    }

    /** Confirms the bar's type-3 button of the given frame. */
    static void pressBarButton(int frame) {
        short[][] records = BuildingNames.layout(18);
        for (int row = 0; row < records.length; row++) {
            // If no button has this frame, nothing happens.
            if (records[row][0] == 27 && records[row][5] == 3 && records[row][7] == frame) {
                BuildingNames.currentRow = row;
                confirm(18);
                return;
            }
        }
    }

    /** Moves the cursor; near the view's border the camera follows. */
    static void moveCursor(int dx, int dy) {
        cursorX += dx;
        cursorY += dy;
        int sx = 0;
        int sy = 0;
        // The cursor stays in x 8..120 and y 29..100, and the camera takes the overshoot. From
        // cursorX 118, a step of 6 clamps it to 120 and scrolls 4.
        if (cursorX < 8) {
            sx = cursorX - 8;
            cursorX = 8;
        } else if (cursorX > 120) {
            sx = cursorX - 120;
            cursorX = 120;
        }
        if (cursorY < 29) {
            sy = cursorY - 29;
            cursorY = 29;
        } else if (cursorY > 100) {
            sy = cursorY - 100;
            cursorY = 100;
        }
        scrollMap(sx, sy);
    }

    /** A tap on the map at screen (x, y): press and release, as a pointer gives them. */
    static void tapMap(int x, int y) {
        if (world == null) {
            return;
        }
        // Map coordinates begin below the 21-pixel HUD strip, where paintMap clips the map.
        pressAt(x, y - 21);
        releaseAt(x, y - 21);
    }

    /** A press on the map; a building picked up to move keeps its old place in mapX/mapY. */
    static void pressAt(int x, int y) {
        Creep before = world.selectedBuilding;
        world.onPointerDown(x, y);
        // Only the press that picks a building up in move mode records its old place.
        if (world.state == 1 && before == null && world.selectedBuilding != null) {
            mapX = world.selectedBuilding.posX;
            mapY = world.selectedBuilding.posY;
        }
    }

    /**
     * A release on the map. In the free mode the tapped building is selected; one that waits
     * for supply takes its goods first, and without them the tap is refused. One with nothing to
     * supply or collect shows its info on the normal map; a landmark, with no definition to show,
     * has none.
     */
    static void releaseAt(int x, int y) {
        Creep tapped = null;
        if (world.state == 0) {
            tapped = MapView.findBuildingAt(x, y, 1);
            if (tapped != null) {
                if (tapped.state == Creep.STATE_BURROWING) {
                    // A refused tap returns before onPointerRelease, so the map sees only the
                    // press.
                    if (!tapped.hasEnough()) {
                        return;
                    }
                    QuestManager.onSupply(tapped);
                }
                world.selectedBuilding = tapped;
                world.setCursor(tapped.posX, tapped.posY);
            }
        }
        world.onPointerRelease(x, y);
        if (tapped != null && screenId == 17 && tapped.category != 5
                && (tapped.state == Creep.STATE_PAUSED || tapped.state == Creep.STATE_RUNNING)) {
            showInfo(tapped.kind);
        }
        if (world.state == 2 && world.selectedBuilding != null && world.selectedBuilding.category == 4) {
            // A move checks only other categories; an upgrade is checked against its lot here.
            world.validatePlacement(world.selectedBuilding);
        }
    }

    static void pointer(int type, int x, int y) {
        // Taps on the borders around the 128 x 128 view are ignored.
        if (x < 0 || y < 0 || x >= 128 || y >= 128) {
            return;
        }
        // The HUD strip (y < 21), the bar (y >= 107), the quest-log corner and dialogs go to the
        // layers, not the map.
        if (RunState.dialogShown || !isMapScreen(screenId) || y >= 107 || y < 21
                || Quest.active && Quest.mode == 1 || x < 20 && y >= 100) {
            layerPointer(type, x, y);
            return;
        }
        // The cursor jumps to the pointer, so a key pressed next starts from here.
        cursorX = x;
        cursorY = y;
        switch (type) {
            case 2:
                pressX = x;
                pressY = y;
                pressOnMap = true;
                dragging = false;
                pressAt(x, y - 21);
                break;
            case 3:
                // A move of more than 6 pixels (x and y summed) starts a drag. From then on every
                // move scrolls the map against the finger, and the release does not tap.
                if (pressOnMap && (dragging || Math.abs(x - pressX) + Math.abs(y - pressY) > 6)) {
                    dragging = true;
                    scrollMap(pressX - x, pressY - y);
                    pressX = x;
                    pressY = y;
                }
                break;
            default:
                if (pressOnMap && !dragging) {
                    mapConfirmed = true;
                    releaseAt(x, y - 21);
                }
                pressOnMap = false;
                dragging = false;
                break;
        }
    }

    /**
     * The pointer off the map acts as the keys do: the button under it takes the focus and a
     * release on it confirms. A dialog answers with the button on the side of the tap.
     */
    static void layerPointer(int type, int x, int y) {
        if (type == 4 && RunState.dialogShown) {
            // Tapping the half opposite the focused button moves the focus first; focusX 18 is the
            // left button. Mode 1 dialogs keep their focus.
            if (RunState.mode != 1 && x < 64 != (RunState.focusX == 18)) {
                RunState.toggleFocus();
            }
            answerDialog();
            return;
        }
        if (type == 4 && isMapScreen(screenId) && x < 20 && y >= 100 && !(Quest.active && Quest.mode == 1)) {
            openQuestLog();
            return;
        }
        if (type == 4 && (screenId == 12 || screenId == 1 || Quest.active && Quest.mode == 1)) {
            key(-5, Canvas.FIRE);
            return;
        }
        // On the maps, pointer hits are looked up on the bar.
        int layer = isMapScreen(screenId) ? 18 : topLayer();
        if (RunState.dialogShown || layer < 0 || screenId == 12 || screenId == 1) {
            return;
        }
        cursorX = x;
        cursorY = y;
        // Press, drag and release map to 1, 3 and 2 for the list's scroller; if it takes the
        // event, no button is hit.
        if (layer == 3 && Scroller.trackPointer(type == 2 ? 1 : type == 3 ? 3 : 2)) {
            BuildingNames.layerDirty = true;
            return;
        }
        short[][] records = BuildingNames.layout(layer);
        int[] box = new int[4];
        for (int i = 0; i < records.length; i++) {
            if (!focusable(layer, i)) {
                continue;
            }
            short[] d = records[i];
            Renderer r = SpriteFactory.acquireAt(27, d[5], true, false);
            if (r == null) {
                continue;
            }
            r.getFrameBounds(box, d[7] >= 0 ? d[7] : 0, d[1], d[2], 0, false);
            SpriteFactory.release(r);
            // box holds left, top, right, bottom; right and bottom are outside.
            if (x >= box[0] && x < box[2] && y >= box[1] && y < box[3]) {
                BuildingNames.currentRow = rowOf(layer, i);
                BuildingNames.handleInput(layer, 0, 0, 1, false);
                if (type == 4) {
                    confirm(layer);
                }
                return;
            }
        }
    }

    /** Moves the camera, which stops at the edges of the map. */
    static void scrollMap(int dx, int dy) {
        // Camera x runs over 0..mapWidth - 128 and y over 0..mapHeight - 107; at 480 x 120 that is
        // 0..352 and 0..13. A map smaller than the view pins the camera at 0.
        cameraX = Math.max(0, Math.min(mapWidth - 128, cameraX + dx));
        cameraY = Math.max(0, Math.min(mapHeight - 107, cameraY + dy));
    }

    /** The answer of a dialog reaches the code that asked, by the dialog's text id. */
    static void answerDialog() {
        // Read before the answer is handled, so they belong to the dialog being answered.
        int textId = RunState.textId;
        int dialogMode = RunState.mode;
        int answer = BuildingNames.handleDialogKey(2);
        BuildingNames.layerDirty = true;
        if (dialogMode == 3) {
            // Mode 3 is the map's sale question, opened without a text id.
            textId = 10266;
        }
        switch (textId) {
            case 10263:
                // In every case here, answer 3 is the one that acts.
                if (answer == 3) {
                    newGame();
                    setScreen(11, true);
                }
                break;
            case 10283:
                if (answer == 3) {
                    quit();
                }
                break;
            case 10266:
                if (answer == 3 && world != null && world.selectedBuilding != null) {
                    world.deleteSelected();
                }
                if (world != null) {
                    world.selectedBuilding = null;
                }
                break;
            case 10264:
                RunState.reset();
                if (answer == 3) {
                    // The main menu keeps the city, saved as the MIDlets save it on exit.
                    if (!Quest.active) {
                        saveGame();
                    }
                    setScreen(5, true);
                }
                break;
            case 10284:
                RunState.reset();
                break;
            default:
                break;
        }
    }

    /** Saves where the MIDlet saves on exit, then leaves through the MIDlet. */
    static void quit() {
        if (midlet instanceof GloftOTT) {
            ((GloftOTT) midlet).destroyApp(true);
        } else if (midlet instanceof GloftOTSM) {
            ((GloftOTSM) midlet).destroyApp(true);
        } else if (midlet instanceof GloftOTSP) {
            ((GloftOTSP) midlet).destroyApp(true);
        }
    }

    // ======================================================================
    //  Update
    // ======================================================================

    static void update() {
        int[] layers = layersOf(screenId);
        for (int i = 0; i < layers.length; i++) {
            BuildingNames.updateLayer(layers[i]);
        }
        // The panel takes the focus only on the frame the bar opens; panelOpen holds the last
        // frame's state.
        if (BuildingNames.state == 3 && !panelOpen) {
            focusPanel();
        }
        panelOpen = BuildingNames.state == 3;
        if (world == null) {
            return;
        }
        if (isMapScreen(screenId) || screenId == 12) {
            world.update();
            Effects.updateAll();
            finishBuild();
        }
        if (noticePending && isMapScreen(screenId)) {
            // A resumed city welcomes the player back once, on its map.
            noticePending = false;
            BuildingNames.startNotice();
        }
        // The level is held in coins. Several levels gained at once show one popup, and it never
        // shows during the tutorial or a dialog.
        if (coins > levelShown && isMapScreen(screenId) && !Quest.active && !RunState.dialogShown) {
            // The level-up popup; its confirm returns to this map.
            levelShown = coins;
            returnScreen = screenId;
            setScreen(16, true);
        }
        if (saveRequested) {
            // The settings' reset asks for the new city to be saved.
            saveRequested = false;
            saveGame();
        }
        offerQuests();
        if (!Quest.active || Quest.currentStep[5] == 10 || Quest.currentStep[5] == 12) {
            // In the tutorial a quest's panels open on its quest steps (actions 10 and 12).
            QuestManager.updateQuestState();
        }
        if (showPopup) {
            showPopup = false;
            QuestManager.showQuest(QuestManager.preActiveQuest);
        }
        Quest.update();
        tutorialStep();
    }

    /**
     * Advances an action step of the tutorial once the player has done what it asks. Actions 10
     * and 12 end when the quest panel closes (QuestManager.setQuestState); action 15 when the
     * tapped lot opens the list.
     */
    static void tutorialStep() {
        boolean done = false;
        if (Quest.active && Quest.currentStep != null && Quest.mode == 2) {
            switch (Quest.currentStep[5]) {
                case 4:
                    done = BuildingNames.state == 3;
                    break;
                case 1:
                case 5:
                case 13:
                case 15:
                    done = screenId == 9;
                    break;
                case 3:
                    done = hintVisible;
                    break;
                case 9:
                    done = MapView.buildings[4] == null || MapView.buildings[4].state != Creep.STATE_PHASE1;
                    break;
                case 2:
                case 6:
                case 11:
                    done = mapConfirmed && isMapScreen(screenId);
                    break;
                default:
                    break;
            }
        }
        // A confirm counts only in the frame it happened in.
        mapConfirmed = false;
        if (done) {
            Quest.nextStep();
        }
    }

    /**
     * Quests whose offer condition ([6]) is 0 are offered in the normal game when no other
     * waits; those chained by condition 13 are offered by QuestManager.onEndOk.
     */
    static void offerQuests() {
        // Only in the normal game, outside the tutorial, and while preActiveQuest is 100; one
        // quest is offered per frame at most.
        if (mode != 10000 || Quest.active || QuestManager.preActiveQuest != 100) {
            return;
        }
        for (int q = 0; q < QuestManager.initQuestTable.length; q++) {
            int[] row = QuestManager.initQuestTable[q];
            // Row fields 0, 1 and 6 must be non-zero, 0 and 0.
            if (row[0] != 0 && row[1] == 0 && row[6] == 0) {
                QuestManager.preActivateQuest(q, "Offer");
                return;
            }
        }
    }

    /**
     * Houses, shops and landmarks stay in placement after finishPlacement names them in
     * lastType/lastKind: here they are charged and built.
     */
    static void finishBuild() {
        if (lastKind < 0) {
            return;
        }
        Creep built = world.selectedBuilding;
        // Cleared before charging, so one placement is charged once.
        lastKind = -1;
        lastType = -1;
        if (built != null) {
            chargeBuilding(built);
            built.gotoState(Creep.STATE_SPAWN);
        }
        world.setState(0);
    }

    // ======================================================================
    //  Drawing
    // ======================================================================

    static void render(Graphics g) {
        // The whole frame is redrawn into the back buffer each tick; every layer is marked dirty
        // before it paints.
        g.setClip(0, 0, 128, 128);
        boolean map = world != null && (isMapScreen(screenId) || screenId == 12 || screenId == 16);
        if (map) {
            paintMap(g);
            if (isMapScreen(screenId) && BuildingNames.state == 0) {
                // The cursor is drawn over the map, below the HUD, the bar and the dialogs.
                g.setClip(0, 0, 128, 128);
                g.setColor(0xFFFFFF);
                g.drawLine(cursorX - 3, cursorY, cursorX + 3, cursorY);
                g.drawLine(cursorX, cursorY - 3, cursorX, cursorY + 3);
            }
        } else {
            g.setColor(0x203020);
            g.fillRect(0, 0, 128, 128);
        }
        int[] layers = layersOf(screenId);
        for (int i = 0; i < layers.length; i++) {
            BuildingNames.layerDirty = true;
            g.setClip(0, 0, 128, 128);
            BuildingNames.paintScene(g, layers[i], 0, 0);
        }
        if (map && Quest.active && Quest.currentStep != null && isMapScreen(screenId)) {
            g.setClip(0, 0, 128, 128);
            Quest.render(g);
        }
        if (RunState.dialogShown) {
            BuildingNames.layerDirty = true;
            g.setClip(0, 0, 128, 128);
            BuildingNames.paintScene(g, 16, 0, 0);
            BuildingNames.layerDirty = true;
            BuildingNames.paintScene(g, 14, 0, 0);
        }
        g.setClip(0, 0, 128, 128);
    }

    /** The map: terrain, bottom tiles, buildings in depth order, outline, icons and pickups. */
    static void paintMap(Graphics g) {
        Hud.paint(g);
        // The map area is y 21..127, below the HUD.
        g.setClip(0, 21, 128, 107);
        EntityList.gather();
        EntityList.drawBottom();
        EntityList.drawSorted();
        EntityList.drawOnTop();
        Creep moving = world.selectedBuilding;
        if (moving != null && (moving.state == Creep.STATE_ACTIVE || moving.state == Creep.STATE_FROZEN) && moving.renderer != null) {
            // A building being moved or placed is drawn again on top, where the depth sort can not
            // hide it.
            moving.renderer.drawFrame(g, moving.frame, moving.posX - cameraX, moving.posY - cameraY + 21, 0, 0, 0);
        }
        g.setClip(0, 21, 128, 107);
        world.paint(g);
        EntityList.drawSelections();
        g.setClip(0, 0, 128, 128);
        Effects.drawAll();
    }

    static void setDialogArea(int x, int y, int w, int h) {
        needsRepaint = true;
        BuildingNames.layerDirty = true;
    }

    /** The supply icon of the tutorial's action steps, on the bar's quest-log corner. */
    static void drawSupplyIcon() {
        if (iconFont != null) {
            iconFont.drawFrame(backBuffer, 13, 4, 103, 0, 0, 0);
        }
    }

    static void placeSprite(Renderer r, int frame, int x, int y) {
        needsRepaint = true;
    }

    static void registerRenderer(Renderer r) {
        r.lazy = 1;
    }

    static boolean isSpecialState(int id) {
        return false;
    }

    static void loadTextures() {
        BuildingNames.layerDirty = true;
    }

    /** The quest details (layer 5) are made when they open. */
    static void resetView() {
        BuildingNames.createSprites(5, true);
        BuildingNames.layerDirty = true;
    }

    static void showEffect(int x, int y, byte kind, byte frames) {
        needsRepaint = true;
    }

    static void updateSelectedPosition() {
        if (world != null && world.selectedBuilding != null) {
            // The reverse of tapMap's offset: map position to screen.
            cursorX = world.selectedBuilding.posX - cameraX;
            cursorY = world.selectedBuilding.posY - cameraY + 21;
        }
    }

    // -- Graphics helpers, named as the layers call them --

    /** Sets the clip rectangle. */
    static void fillRect(Graphics g, int x, int y, int w, int h, boolean b) {
        g.setClip(x, y, w, h);
    }

    /** Fills a rectangle in the current colour. */
    static void drawRect(Graphics g, int x, int y, int w, int h, boolean b) {
        g.fillRect(x, y, w, h);
    }

    /** Draws a rectangle outline. */
    static void strokeRect(Graphics g, int x, int y, int w, int h, boolean b) {
        // MIDP drawRect covers w + 1 by h + 1 pixels, so the outline fills exactly w x h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void fillRoundRect(Graphics g, int x, int y, int w, int h, int aw, int ah, boolean b) {
        g.fillRoundRect(x, y, w, h, aw, ah);
    }

    static void drawOutline(Graphics g, int x, int y, int w, int h, int aw, int ah, boolean b) {
        g.drawRoundRect(x, y, w, h, aw, ah);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2, boolean b) {
        g.drawLine(x1, y1, x2, y2);
    }

    // ======================================================================
    //  The world and the player
    // ======================================================================

    static MapView getSelectedWorld() {
        return world;
    }

    /** Opens the saved city when there is one, else starts a new game. */
    static void startWorld() {
        noticePending = loadGame();
        if (!noticePending) {
            newGame();
        }
    }

    /** A new city from /6 at the first level; its tutorial starts when its map is entered. */
    static void newGame() {
        // Also called from answerDialog inside tick; the lock is re-entrant.
        synchronized (lock) {
            resetPlayer();
            openWorld(true);
            Effects.reset();
            QuestManager.initQuestTable();
            mode = 0;
            tutorialActive = true;
            tutorialPending = true;
            noticePending = false;
        }
    }

    /** A new map view with the buildings of /6 or of the save, on the terrain. */
    static void openWorld(boolean fromMap) {
        // The pool is static: an earlier map's buildings must not stay in it.
        MapView.buildings = null;
        world = new MapView(0, fromMap, -1);
        if (!fromMap) {
            world.loadSavedBuildings(0);
        }
        world.applyLayout(Hud.layout[0][2], Hud.cells);
    }

    static void resetPlayer() {
        coins = 1;
        levelShown = 1;
        experience = 0;
        // Needs levelCaps, which loadStep fills at step 3.
        experienceGoal = levelCaps[0];
        statPrimary = 500;
        statSecondary = 20;
        population = 0;
        populationCap = 20;
        foodTotal = 0;
        coinTotal = 0;
        bonusPoints = 0;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 100; j++) {
                cityCounts[i][j] = 0;
            }
        }
        RunState.reset();
        BuildingNames.state = 0;
    }

    /** Each building of the map counts in the city's statistics. */
    static void addBuilding(Creep building, boolean loading) {
        // category must be 0..5 and variant 0..99, the size of cityCounts.
        cityCounts[building.category][building.variant]++;
    }

    static Creep[] cloneArray(Creep[] list) {
        Creep[] copy = new Creep[list.length];
        System.arraycopy(list, 0, copy, 0, list.length);
        return copy;
    }

    /** The price of a building definition (field 9) against the player's money. */
    static boolean canAfford(int defId) {
        return MapView.getDefValue(defId, 9) <= statPrimary;
    }

    /** Pays for a placed building and counts it. */
    static void chargeBuilding(Creep building) {
        statPrimary -= MapView.getDefValue(building.kind, 9);
        addBuilding(building, false);
        QuestManager.onBuild(building);
        // A tenth of the price: a price of 250 gives 25 experience.
        gainExperience(MapView.getDefValue(building.kind, 9) / 10);
    }

    /** A sold building pays its sale price and leaves the statistics. */
    static void sellBuilding(Creep building) {
        statPrimary += MapView.getBuildingCost(building);
        // Counts never go below zero, even for a building that was not counted.
        if (cityCounts[building.category][building.variant] > 0) {
            cityCounts[building.category][building.variant]--;
        }
    }

    static boolean useGoods(int amount) {
        // Too few goods takes nothing and returns false.
        if (statSecondary < amount) {
            return false;
        }
        statSecondary -= amount;
        return true;
    }

    /** A building was collected or harvested. */
    static void removeBuilding(Creep building) {
        QuestManager.onHarvest(building);
    }

    /** A building was supplied (1) or paid out. */
    static void setBuildingState(int state, Creep building) {
        gainExperience(1);
    }

    /** A harvest pays goods through a pickup at the building. */
    static void applyReward(int amount, Creep building) {
        Effects.spawn(building, 4, amount);
    }

    static void addCoins(int amount) {
        statPrimary += amount;
        coinTotal += amount;
        QuestManager.gatherTotals[1] = coinTotal;
        QuestManager.onGather();
        // 12 coins give 3 experience; even 0 gives 1.
        gainExperience(amount / 5 + 1);
        Hud.updatePanel(0);
    }

    static void addGoods(int amount) {
        statSecondary += amount;
        foodTotal += amount;
        QuestManager.gatherTotals[0] = foodTotal;
        QuestManager.onGather();
        Hud.updatePanel(0);
    }

    static void addPopulation(int amount) {
        population += amount;
        Hud.updatePanel(0);
    }

    static void raisePopulationCap() {
        populationCap += 10;
    }

    /** Experience raises the level (held in coins) up to 50; update shows the level-up popup. */
    static void gainExperience(int amount) {
        // From level 50 on, experience stops growing.
        if (coins >= 50) {
            return;
        }
        experience += amount;
        // At most one level per call. Experience is not reset, since goals are cumulative: 100
        // reaches level 2, whose goal is 300. Math.min keeps the index at 49 at most.
        if (experience >= experienceGoal) {
            coins++;
            experienceGoal = levelCaps[Math.min(coins, 50) - 1];
        }
    }

    static void endTutorial() {
        tutorialActive = false;
        mode = 10000;
        setScreen(17, true);
    }

    static void setFlag(int id, boolean value) {
        if (value) {
            // id must be 0..31 for a bit of the int.
            flags |= 1 << id;
        } else {
            flags &= ~(1 << id);
        }
    }

    /** Settings: clears the city and starts again with the same settings. */
    static void resetLayout() {
        newGame();
        // A reset city skips the tutorial and goes straight to the normal game.
        tutorialPending = false;
        tutorialActive = false;
        mode = 10000;
        // The map's wheat field grows from the start, as a planted crop does: only the tutorial
        // holds it for its harvest step.
        MapView.buildings[4].setState(Creep.STATE_RUNNING);
    }

    // ======================================================================
    //  Resources and text
    // ======================================================================

    /** Reads a pack into memory; it replaces the pack that was open. */
    static void openResource(String name) {
        InputStream in = GameScreen.class.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("missing resource " + name);
        }
        try {
            byte[] data = new byte[4096];
            int n = 0;
            int r;
            // Reads until the stream ends. The buffer doubles whenever it is full, so the next
            // read always has room.
            while ((r = in.read(data, n, data.length - n)) > 0) {
                n += r;
                if (n == data.length) {
                    byte[] bigger = new byte[n * 2];
                    System.arraycopy(data, 0, bigger, 0, n);
                    data = bigger;
                }
            }
            pack = new byte[n];
            System.arraycopy(data, 0, pack, 0, n);
            in.close();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Entry n of the open pack in a new array; an entry past the end is empty. */
    static byte[] readBytesAt(int n) {
        // The pack is an int count, count + 1 int offsets, then the data. With count 2 the data
        // starts at byte 16, and entry 1 runs from the offset at byte 8 to the one at byte 12.
        int count = readInt(pack, 0);
        if (n < 0 || n >= count) {
            return new byte[0];
        }
        int base = 4 + 4 * (count + 1);
        int from = readInt(pack, 4 + 4 * n);
        int to = readInt(pack, 8 + 4 * n);
        byte[] out = new byte[to - from];
        System.arraycopy(pack, base + from, out, 0, to - from);
        return out;
    }

    static void closeResource() {
        pack = null;
    }

    /** Loads the text table: entry g holds group g's strings. */
    static void loadStrings(String name) {
        openResource(name);
        int groups = readInt(pack, 0);
        String[][] table = new String[groups][];
        for (int g = 0; g < groups; g++) {
            byte[] data = readBytesAt(g);
            // A group is an unsigned short count and then that many UTF strings. Entries too short
            // or unreadable become empty groups.
            if (data.length < 2) {
                table[g] = new String[0];
                continue;
            }
            try {
                java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
                table[g] = new String[in.readUnsignedShort()];
                for (int i = 0; i < table[g].length; i++) {
                    table[g][i] = in.readUTF();
                }
            } catch (java.io.IOException e) {
                table[g] = new String[0];
            }
        }
        closeResource();
        texts = table;
    }

    /** A text id is group << 10 | index. */
    static String getLocalizedText(int id) {
        // Ten bits of index: id 2051 is group 2, index 3. An id out of range gives "".
        int group = id >> 10;
        int index = id & 1023;
        if (id < 0 || group >= texts.length || index >= texts[group].length) {
            return "";
        }
        return texts[group][index];
    }

    /** Fills {0}, {1}, ... with the arguments. */
    static String formatMessage(String template, String[] args) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            int close = template.indexOf('}', i);
            // "{}" and any index without an argument stay as written: "a{0}b" with "x" gives
            // "axb".
            if (c == '{' && close > i + 1) {
                try {
                    int k = Integer.parseInt(template.substring(i + 1, close));
                    if (k < args.length) {
                        out.append(args[k]);
                        i = close;
                        continue;
                    }
                } catch (NumberFormatException e) {
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    static int randomRange(int lo, int hi) {
        // Both ends are included. The mask clears the sign so the remainder is non-negative; lo 3
        // and hi 5 give 3, 4 or 5.
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo + 1);
    }

    static void logMessage(String message) {
        System.out.println(message);
    }

    // -- Big-endian helpers; the write methods return the new offset --

    static byte readByte(byte[] b, int off) {
        return b[off];
    }

    static short readShort(byte[] b, int off) {
        // Big-endian and sign-extended; only the low byte is masked.
        return (short) ((b[off] << 8) | (b[off + 1] & 0xff));
    }

    static int readInt(byte[] b, int off) {
        return (b[off] << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static long readLong(byte[] b, int off) {
        // The low half is masked so its sign does not spill into the high half.
        return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xffffffffL);
    }

    static int writeByte(byte[] b, int off, byte v) {
        b[off] = v;
        return off + 1;
    }

    static int writeShort(byte[] b, int off, short v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
        return off + 2;
    }

    static int writeInt(byte[] b, int off, int v) {
        writeShort(b, off, (short) (v >> 16));
        return writeShort(b, off + 2, (short) v);
    }

    static int writeLong(byte[] b, int off, long v) {
        writeInt(b, off, (int) (v >> 32));
        return writeInt(b, off + 4, (int) v);
    }

    static void copyArray(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    static void copyShorts(short[] src, int srcOff, short[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    // ======================================================================
    //  Record store
    // ======================================================================

    /** One record per name; null when there is none. */
    static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // The first record added to a store gets id 1; this store only ever holds one record.
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            // A failed write is only logged; the caller is not told.
            logMessage("writeRecord " + name + ": " + e);
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // ======================================================================
    //  Save and load
    // ======================================================================

    static void loadSettings() {
        byte[] data = readRecord("settings");
        if (data != null && data.length >= 2) {
            SlotScheduler.soundEnabled = data[0] != 0;
            SlotScheduler.musicEnabled = data[1] != 0;
        }
    }

    /** Written on each change of a setting, and with the game. */
    static void saveSettings() {
        writeRecord("settings", new byte[] {(byte) (SlotScheduler.soundEnabled ? 1 : 0),
            (byte) (SlotScheduler.musicEnabled ? 1 : 0)});
    }

    /** Writes the player, the settings and each part's block; runs on the system thread. */
    static void saveGame() {
        synchronized (lock) {
            if (world == null) {
                return;
            }
            saveSettings();
            // The fixed part takes 1260 bytes: 13 ints and a long (60 bytes), then 600 city counts
            // stored as shorts. The quests, tutorial and pickups follow in the same buffer.
            byte[] data = new byte[8192];
            int off = 0;
            off = writeInt(data, off, coins);
            off = writeInt(data, off, experience);
            off = writeInt(data, off, experienceGoal);
            off = writeInt(data, off, statPrimary);
            off = writeInt(data, off, statSecondary);
            off = writeInt(data, off, population);
            off = writeInt(data, off, populationCap);
            off = writeInt(data, off, mode);
            off = writeInt(data, off, QuestManager.completedCount);
            off = writeInt(data, off, foodTotal);
            off = writeInt(data, off, coinTotal);
            off = writeLong(data, off, gameTime);
            off = writeInt(data, off, cameraX);
            off = writeInt(data, off, cameraY);
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 100; j++) {
                    off = writeShort(data, off, (short) cityCounts[i][j]);
                }
            }
            off = QuestManager.save(off, data);
            off = Quest.writeState(off, data);
            off = Effects.save(off, data);
            byte[] out = new byte[off];
            System.arraycopy(data, 0, out, 0, off);
            // The buildings are written by the map view itself. loadGame also requires the record
            // "10000buildingsave" besides "game".
            world.saveBuildings();
            writeRecord("game", out);
        }
    }

    /** Reads back what saveGame wrote, in the same order; false when there is no save. */
    static boolean loadGame() {
        byte[] data = readRecord("game");
        // Both records must exist, or a new game starts.
        if (data == null || readRecord("10000buildingsave") == null) {
            return false;
        }
        synchronized (lock) {
            resetPlayer();
            // The buildings count themselves as they load; the saved counts then replace them.
            openWorld(false);
            // Fields must be read in the order saveGame writes them.
            int off = 0;
            coins = readInt(data, off); off += 4;
            // No level-up popup for levels reached before the save.
            levelShown = coins;
            experience = readInt(data, off); off += 4;
            experienceGoal = readInt(data, off); off += 4;
            statPrimary = readInt(data, off); off += 4;
            statSecondary = readInt(data, off); off += 4;
            population = readInt(data, off); off += 4;
            populationCap = readInt(data, off); off += 4;
            mode = readInt(data, off); off += 4;
            QuestManager.completedCount = readInt(data, off); off += 4;
            foodTotal = readInt(data, off); off += 4;
            coinTotal = readInt(data, off); off += 4;
            gameTime = readLong(data, off); off += 8;
            cameraX = readInt(data, off); off += 4;
            cameraY = readInt(data, off); off += 4;
            // Clamps the saved camera to the current map's bounds.
            scrollMap(0, 0);
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 100; j++) {
                    cityCounts[i][j] = readShort(data, off); off += 2;
                }
            }
            off = QuestManager.load(off, data);
            QuestManager.gatherTotals[0] = foodTotal;
            QuestManager.gatherTotals[1] = coinTotal;
            // The steps are loaded before readState restores the position in them.
            Quest.loadSteps();
            off = Quest.readState(off, data);
            tutorialActive = Quest.active;
            tutorialPending = false;
            off = Effects.load(off, data);
            return true;
        }
    }
}
