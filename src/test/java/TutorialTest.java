import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A new game is taught to the end, played with the keys a player presses. */
public class TutorialTest {
    @Test
    public void aNewGameWalksThroughEveryStepToTheNormalMap() {
        Host.load();
        Host.press(-5, Canvas.FIRE);
        Host.press(-5, Canvas.FIRE);
        assertTrue(Quest.active && GameScreen.screenId == 11);
        int lastStep = -1;
        for (int n = 0; n < 400 && Quest.active; n++) {
            int screen;
            int action;
            int mode;
            int world;
            boolean blocked;
            assertTrue("steps only go forward", Quest.stepIndex >= lastStep);
            lastStep = Quest.stepIndex;
            screen = GameScreen.screenId;
            action = Quest.currentStep[5];
            mode = Quest.mode;
            world = GameScreen.getSelectedWorld().state;
            blocked = MapView.placementValid;
            if (RunState.flagB || screen == 12 || screen == 9 || mode == 1) {
                Host.press(-5, Canvas.FIRE);
            } else if (world == 2) {
                // Carry the new building down and left until it may stand, then confirm.
                if (blocked) {
                    Host.press(-2, n % 12 < 6 ? Canvas.DOWN : Canvas.LEFT);
                } else {
                    Host.press(-6, 0);
                }
            } else if (action == 10 || action == 12) {
                Host.press(Canvas.KEY_NUM0, 0);
            } else if (action == 4) {
                Host.press(-6, 0);
                Host.frames(8);
            } else if (action == 1 || action == 5 || action == 13) {
                if (BuildingNames.state != 3) {
                    Host.press(-6, 0);
                    Host.frames(8);
                }
                Host.press(-5, Canvas.FIRE);
            } else if (action == 9) {
                // Tap the crop that the step made ready.
                Creep crop = MapView.buildings[4];
                int[] box = new int[4];
                crop.renderer.getFrameBounds(0, 0, box, 0);
                GameScreen.cursorX = crop.posX - GameScreen.cameraX + box[0] + box[2] - 4;
                GameScreen.cursorY = crop.posY - GameScreen.cameraY + box[1] + box[3] / 2 + 4;
                Host.press(-5, Canvas.FIRE);
            } else {
                Host.press(-5, Canvas.FIRE);
            }
        }
        assertFalse(Quest.active);
        assertEquals(10000, GameScreen.getMode());
        assertEquals(17, GameScreen.screenId);
        assertEquals(38, lastStep);
        assertTrue(BuildingNames.tutorialDone);
    }
}
