import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A new game is taught to the end, played as its texts and its hand show. */
public class TutorialTest {
    @Test
    public void aNewGameWalksThroughEveryStepToTheNormalMap() {
        Host.load();
        // Two FIRE presses take the game from the title through to the tutorial on screen 11.
        Host.press(-5, Canvas.FIRE);
        Host.press(-5, Canvas.FIRE);
        assertTrue(Quest.active && GameScreen.screenId == 11);
        int lastStep = -1;
        // The 400-round bound makes a stuck step fail the assertions below instead of looping
        // forever.
        for (int n = 0; n < 400 && Quest.active; n++) {
            assertTrue("steps only go forward", Quest.stepIndex >= lastStep);
            lastStep = Quest.stepIndex;
            // Column 5 is the step's action. Actions 4 and 9 are handled specially below.
            int action = Quest.currentStep[5];
            MapView world = GameScreen.getSelectedWorld();
            if (Quest.mode == 0 && !RunState.dialogShown) {
                // A step shows itself a frame or two after the last one ends.
                Host.frames(1);
            } else if (RunState.dialogShown || GameScreen.screenId == 12 || GameScreen.screenId == 9 || Quest.mode == 1) {
                // A dialog, a quest panel or the list: its OK, once read.
                Host.frames(20);
                Host.press(-5, Canvas.FIRE);
            } else if (world.state == 2) {
                // Carry the new building up and right while it is refused, then confirm.
                if (MapView.placementBlocked) {
                    // Six rounds up, then six rounds right, repeated, until the placement is no
                    // longer refused.
                    Host.press(-2, n % 12 < 6 ? Canvas.UP : Canvas.RIGHT);
                } else {
                    Host.press(-6, 0);
                }
            } else if (action == 4) {
                // The hand points at the bar's main button.
                Host.press(-6, 0);
                Host.frames(8);
            } else if (Quest.mode == 2 && Quest.currentStep[8] != 0) {
                // Tap where the hand points; it points left at the ripe crop.
                Host.tap(Quest.currentStep[9] - (action == 9 ? 4 : 0), Quest.currentStep[10]);
            } else {
                Host.frames(1);
            }
        }
        assertFalse(Quest.active);
        // These checks describe the state after the tutorial: mode 10000, screen 17, and 38 as the
        // last step index of the 39-row tutorial table.
        assertEquals(10000, GameScreen.getMode());
        assertEquals(17, GameScreen.screenId);
        assertEquals(38, lastStep);
        assertTrue(BuildingNames.tutorialDone);
        assertEquals("the quest offered at step 27 is taken", 2, QuestManager.currentQuest);
        assertEquals(4, QuestManager.initQuestTable[2][1]);
    }
}
