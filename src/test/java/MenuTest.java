/*
 * Drives the main and pause menus with Host.press as a player would. Before each test the title
 * (screen 1) is left for the main menu (screen 5). choose walks the focus down to a row and
 * confirms it, and settingsRow finds a settings button's row in layout 15. The tests cover the
 * sound toggles, a setting kept across loadSettings, back from more options, leaving a city with a
 * save, the new-game question and one plain button.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The main and pause menus' buttons, their dialogs and the settings, played with the keys. */
public class MenuTest {
    @Before
    public void mainMenu() {
        Host.load();
        GameScreen.setScreen(1, true);
        Host.press(-5, Canvas.FIRE);
        assertEquals(5, GameScreen.screenId);
    }

    /** Moves the focus down to the button of a menu whose row is given, then confirms it. */
    static void choose(int row) {
        // Only DOWN is pressed, at most twenty times, so a row above the focus or one the focus
        // never reaches ends in the failed assertion instead of an endless loop.
        for (int i = 0; i < 20 && BuildingNames.currentRow != row; i++) {
            Host.press(-2, Canvas.DOWN);
        }
        assertEquals(row, BuildingNames.currentRow);
        Host.press(-5, Canvas.FIRE);
    }

    /** The row of the settings button whose [16] is given. */
    static int settingsRow(int button) {
        short[][] records = BuildingNames.layout(15);
        for (int i = 0; i < records.length; i++) {
            // A record is a settings button when its [0] is 27. Its [16] picks the button, as the
            // tests use it: 0 sound, 1 music, 2 more options, 5 reset.
            if (records[i][0] == 27 && records[i][16] == button) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theSettingsTogglesGateTheSound() {
        choose(1);
        assertEquals(25, GameScreen.screenId);
        choose(settingsRow(0));
        assertFalse(SlotScheduler.soundEnabled);
        // currentSlot is set to -1 first, so a -1 afterwards shows that nothing was scheduled.
        SlotScheduler.currentSlot = -1;
        SlotScheduler.scheduleAt(13, 1);
        assertEquals("effects are silent", -1, SlotScheduler.currentSlot);
        SlotScheduler.schedule(0, 1, false);
        assertEquals("music still plays", 0, SlotScheduler.currentSlot);

        choose(settingsRow(1));
        assertFalse(SlotScheduler.musicEnabled);
        SlotScheduler.currentSlot = -1;
        SlotScheduler.schedule(0, 1, false);
        assertEquals(-1, SlotScheduler.currentSlot);
        choose(settingsRow(0));
        assertTrue(SlotScheduler.soundEnabled);
        // Turning sound back on plays slot 12 as confirmation.
        assertEquals("sound on is confirmed with slot 12", 12, SlotScheduler.currentSlot);
        Host.press(-7, 0);
        assertEquals(5, GameScreen.screenId);
    }

    @Test
    public void aSettingChangedInTheMenuIsKeptForTheNextStart() {
        choose(1);
        choose(settingsRow(1));
        // The flag is flipped only in memory. loadSettings must restore the value the menu stored,
        // which shows the toggle was written out.
        boolean music = SlotScheduler.musicEnabled;
        SlotScheduler.musicEnabled = !music;
        GameScreen.loadSettings();
        assertEquals(music, SlotScheduler.musicEnabled);
    }

    @Test
    public void backFromMoreOptionsReturnsThroughTheSettingsToThePauseMenu() {
        Host.city();
        Host.press(-7, 0);
        choose(1);
        // More options opens screen 21. Back goes to settings (25), and back again to the pause
        // menu (13) it came from, not the main menu.
        choose(settingsRow(2));
        assertEquals(21, GameScreen.screenId);
        Host.press(-7, 0);
        assertEquals(25, GameScreen.screenId);
        Host.press(-7, 0);
        assertEquals(13, GameScreen.screenId);
    }

    @Test
    public void thePauseMenuLeavesForTheMainMenuWithTheCitySaved() throws Exception {
        Host.city();
        Creep house = MapView.buildings[3];
        // The menu's button fills the screen before it asks.
        GameScreen.backBuffer = new javax.microedition.lcdui.Graphics();
        try {
            // The store is emptied first, so readRecord can only find what leaving the city
            // writes; a missing store throws, which is ignored.
            RecordStore.deleteRecordStore("game");
        } catch (Exception none) {
        }
        Host.press(-7, 0);
        // Row 6 asks question 10264 with the focus on no, so FIRE keeps the pause menu.
        choose(6);
        assertEquals(10264, RunState.textId);
        Host.press(-5, Canvas.FIRE);
        assertFalse("no", RunState.dialogShown);
        assertEquals(13, GameScreen.screenId);

        choose(6);
        // LEFT moves to yes: the city is saved, the main menu opens, and Play returns to the very
        // same building object.
        Host.press(-3, Canvas.LEFT);
        Host.press(-5, Canvas.FIRE);
        assertFalse(RunState.dialogShown);
        assertEquals("yes", 5, GameScreen.screenId);
        assertNotNull("saved as on exit", GameScreen.readRecord("game"));
        Host.press(-5, Canvas.FIRE);
        assertEquals("Play returns to the same city", 17, GameScreen.screenId);
        assertSame(house, MapView.buildings[3]);
    }

    @Test
    public void theNewGameQuestionsAnswerReachesTheMenu() {
        choose(5);
        assertTrue(RunState.dialogShown);
        assertEquals(10263, RunState.textId);
        // RIGHT moves to no, and FIRE then closes the question without a new game.
        Host.press(-4, Canvas.RIGHT);
        Host.press(-5, Canvas.FIRE);
        assertFalse("no", RunState.dialogShown);
        assertEquals(5, GameScreen.screenId);

        Host.press(-5, Canvas.FIRE);

        assertTrue(RunState.dialogShown);
        // The focus may still sit where it was left, so LEFT is pressed only when focusX is not
        // 18, the yes button.
        if (RunState.focusX != 18) {
            Host.press(-3, Canvas.LEFT);
        }
        Host.press(-5, Canvas.FIRE);
        assertEquals("yes: a new game and its tutorial", 11, GameScreen.screenId);
        assertTrue(Quest.active);
    }

    @Test
    public void aMenuButtonOpensItsScreenAndBackReturns() {
        choose(4);
        assertEquals(22, GameScreen.screenId);
        Host.press(-7, 0);
        assertEquals(5, GameScreen.screenId);
    }
}
