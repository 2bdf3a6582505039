import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A new game is taught to the end, played with the keys a player presses. */
public class TutorialTest {
    @Test
    public void aNewGameWalksThroughEveryStepToTheNormalMap() throws Exception {
        Host.start("GloftOTT");
        assertTrue(Host.waitFor(() -> GameScreen.screenId == 1));
        Host.key(-5, Canvas.FIRE);
        Host.key(-5, Canvas.FIRE);
        assertTrue(Host.waitFor(() -> Quest.active && GameScreen.screenId == 11));
        int lastStep = -1;
        for (int n = 0; n < 400 && Quest.active; n++) {
            int screen;
            int action;
            int mode;
            int world;
            boolean blocked;
            synchronized (GameScreen.lock) {
                assertTrue("steps only go forward", Quest.stepIndex >= lastStep || !Quest.active);
                lastStep = Quest.stepIndex;
                screen = GameScreen.screenId;
                action = Quest.currentStep == null ? -1 : Quest.currentStep[5];
                mode = Quest.mode;
                world = GameScreen.getSelectedWorld().state;
                blocked = MapView.placementValid;
            }
            if (RunState.flagB || screen == 12 || screen == 9 || mode == 1) {
                Host.key(-5, Canvas.FIRE);
            } else if (world == 2) {
                // Carry the new building down and left until it may stand, then confirm.
                if (blocked) {
                    Host.key(-2, n % 12 < 6 ? Canvas.DOWN : Canvas.LEFT);
                } else {
                    Host.key(-6, 0);
                }
            } else if (action == 10 || action == 12) {
                Host.key(Canvas.KEY_NUM0, 0);
            } else if (action == 4) {
                Host.key(-6, 0);
                Host.waitFor(() -> BuildingNames.state == 3);
            } else if (action == 1 || action == 5 || action == 13) {
                if (BuildingNames.state != 3) {
                    Host.key(-6, 0);
                    Host.waitFor(() -> BuildingNames.state == 3);
                }
                Host.key(-5, Canvas.FIRE);
            } else if (action == 9) {
                // Tap the crop that the step made ready.
                synchronized (GameScreen.lock) {
                    Creep crop = MapView.buildings[4];
                    int[] box = new int[4];
                    crop.renderer.getFrameBounds(0, 0, box, 0);
                    GameScreen.cursorX = crop.posX - GameScreen.cameraX + box[0] + box[2] - 4;
                    GameScreen.cursorY = crop.posY - GameScreen.cameraY + box[1] + box[3] / 2 + 4;
                }
                Host.key(-5, Canvas.FIRE);
            } else {
                Host.key(-5, Canvas.FIRE);
            }
        }
        assertTrue(Host.waitFor(() -> !Quest.active && GameScreen.getMode() == 10000 && GameScreen.screenId == 17));
        assertEquals(38, lastStep);
        assertTrue(BuildingNames.tutorialDone);
    }
}
