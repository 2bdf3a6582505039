/*
 * Drives a fresh game's tutorial through the program's own key, tap and frame loop, and checks how
 * Quest.stepIndex, Quest.mode and the screen ids change. Each test starts from the state that
 * newGame() sets up, and may jump ahead with Quest.nextStep() to skip the earlier steps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules the tutorial's steps rest on, through the program's own loop without drawing. */
public class TutorialRulesTest {
    @Before
    public void newGame() {
        Host.load();
        GameScreen.newGame();
        // Screen 11 is the one the tutorial plays on while a game starts.
        GameScreen.setScreen(11, true);
    }

    @Test
    public void aDialogStepWaitsForItsConfirm() {
        Host.frames(30);
        assertEquals(0, Quest.stepIndex);
        assertEquals(1, Quest.mode);
        GameScreen.key(-5, Canvas.FIRE);
        Host.frames(1);
        assertEquals(1, Quest.stepIndex);
    }

    @Test
    public void anActionStepAdvancesOnlyOnItsSignal() {
        // Calling nextStep directly skips the earlier steps without playing them.
        while (Quest.stepIndex < 6) {
            Quest.nextStep();
        }
        Host.frames(30);
        assertEquals("waits with the panel shut", 6, Quest.stepIndex);
        GameScreen.key(-5, Canvas.FIRE);
        Host.frames(3);
        assertEquals("a tap is not its signal", 6, Quest.stepIndex);
        // A state of 3 is what step 6 waits for; the step then moves to 7 within three frames.
        BuildingNames.state = 3;
        Host.frames(3);
        assertEquals(7, Quest.stepIndex);
    }

    @Test
    public void theHandOnTheMapIsWhatEndsItsStep() {
        while (Quest.stepIndex < 7) {
            Quest.nextStep();
        }
        BuildingNames.state = 3;
        Host.frames(5);
        Host.tap(30, 118);
        assertEquals("the panel's + waits", 7, Quest.stepIndex);
        assertEquals(3, BuildingNames.state);
        // The tap at (97, 52) ends step 7, where the hand points; the earlier tap at (30, 118) did
        // not.
        Host.tap(97, 52);
        assertEquals(8, Quest.stepIndex);
    }

    @Test
    public void aClearedQuestWaitsForTheQuestStep() {
        while (Quest.stepIndex < 11) {
            Quest.nextStep();
        }
        QuestManager.preActivateQuest(0, "test");
        QuestManager.showQuest(0);
        QuestManager.startActiveQuest();
        // Confirming quest 0 lets onBuild count the house and clear the quest.
        QuestManager.onCheckOk();
        Creep house = BuildTest.building(0);
        GameScreen.addBuilding(house, false);
        QuestManager.onBuild(house);
        Host.frames(30);
        assertEquals("held on a dialog step", 11, GameScreen.screenId);
        // The quest panel (screen 12, layout 6) opens only once the dialog step is left.
        Quest.nextStep();
        Host.frames(3);
        assertEquals(12, GameScreen.screenId);
        assertEquals(6, GameScreen.currentScreen);
    }

    @Test
    public void theCameraStaysOnTheListAndTheQuestPanel() {
        Quest.nextStep();
        Quest.nextStep();
        // Away from the edges, where an axis counts as arrived.
        GameScreen.scrollMap(-1000, -1000);
        GameScreen.scrollMap(30, 30);
        // On screen 9, the list, the camera must stay at 30.
        GameScreen.setScreen(9, true);
        Host.frames(20);
        assertEquals(30, GameScreen.cameraX);

        // The same step played on the map scrolls towards its target.
        newGame();
        Quest.nextStep();
        Quest.nextStep();
        GameScreen.scrollMap(-1000, -1000);
        GameScreen.scrollMap(30, 30);
        Host.frames(5);
        assertTrue(GameScreen.cameraX > 30);
    }
}
