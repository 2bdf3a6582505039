/*
 * Starts the MIDlet in the emulator once for the class and plays from the title to the tutorial's
 * map. Each test then ends the MIDlet with destroyApp and reads what was saved. Nothing is saved
 * while the tutorial runs. A quest waiting on its panel is stored as running once the quest before
 * it is cleared.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the MIDlet saves when the host ends it, started in the host. */
public class SaveRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start("GloftOTT");
        assertTrue(Host.waitFor(() -> GameScreen.screenId == 1));
        Host.key(-5, Canvas.FIRE);
        Host.key(-5, Canvas.FIRE);
        assertTrue(Host.waitFor(() -> Quest.active && GameScreen.screenId == 11));
    }

    static void end() {
        // destroyApp runs under the same lock Host takes to read the running loop's state, so it
        // does not overlap a frame.
        synchronized (GameScreen.lock) {
            ((GloftOTT) GameScreen.midlet).destroyApp(true);
        }
    }

    @Test
    public void nothingIsSavedWhileTheTutorialRuns() throws Exception {
        try {
            RecordStore.deleteRecordStore("game");
        } catch (Exception none) {
        }
        synchronized (GameScreen.lock) {
            // The tutorial's state as the start left it, whatever ran before.
            Quest.active = true;
            GameScreen.screenId = 17;
        }
        end();
        assertNull(GameScreen.readRecord("game"));
    }

    @Test
    public void aQuestOnItsPanelIsSavedActiveWhenTheOneBeforeIsDone() {
        synchronized (GameScreen.lock) {
            Quest.active = false;
            GameScreen.screenId = 12;
            QuestManager.currentQuest = 1;
            QuestManager.initQuestTable[0][1] = 6;
            // Quest 0 at 6 is cleared, and quest 1 at 2 waits on the offer panel (screen 12);
            // ending moves it to 4, the running stage, before saving.
            QuestManager.initQuestTable[1][1] = 2;
        }
        end();
        assertEquals(4, QuestManager.initQuestTable[1][1]);
        byte[] saved = GameScreen.readRecord("game");
        assertNotNull(saved);
        // startWorld reads the record back, and quest 1 returns current and running.
        GameScreen.startWorld();
        assertEquals(1, QuestManager.currentQuest);
        assertEquals(4, QuestManager.initQuestTable[1][1]);
    }
}
