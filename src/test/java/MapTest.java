import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The map entered from the main menu: its buildings in depth order and a camera held at the edges. */
public class MapTest {
    @Test
    public void theMapDrawsItsBuildingsInDepthOrderAndTheCameraStopsAtTheEdges() {
        Host.load();
        // GameScreen.key acts at once, with no frames run, so the screen can be checked straight
        // after.
        GameScreen.key(-5, Canvas.FIRE);
        assertEquals(5, GameScreen.screenId);
        GameScreen.key(-5, Canvas.FIRE);
        assertEquals("a new game plays the tutorial's map", 11, GameScreen.screenId);

        // One frame so that gather fills EntityList.
        Host.frames(1);
        int drawn = 0;
        for (int i = 0; i < MapView.buildingCount; i++) {
            // Roads (render type 1) are drawn first as bottom tiles; the rest by depth.
            if (MapView.buildings[i] != null && ((Entity) MapView.buildings[i]).drawType != 1) {
                drawn++;
            }
        }
        assertTrue(drawn >= 8);
        assertEquals(drawn, EntityList.count);
        // Depth need only never fall: equal depths next to each other pass.
        for (int i = 1; i < EntityList.count; i++) {
            assertTrue(EntityList.sortList[i - 1].depth <= EntityList.sortList[i].depth);
        }

        // Past the opening dialogs and quest panels to a step that leaves the arrows free.
        while (Quest.isBusy() || GameScreen.screenId != 11) {
            GameScreen.key(-5, Canvas.FIRE);
            Host.frames(4);
        }
        // A hundred presses each way reach past every edge, so the camera must be held.
        for (int i = 0; i < 100; i++) {
            GameScreen.key(-3, Canvas.LEFT);
            GameScreen.key(-1, Canvas.UP);
        }
        assertEquals(0, GameScreen.cameraX);
        assertEquals(0, GameScreen.cameraY);
        for (int i = 0; i < 100; i++) {
            GameScreen.key(-4, Canvas.RIGHT);
            GameScreen.key(-2, Canvas.DOWN);
        }
        // The camera stops 128 by 107 short of the map's far edges: a map 400 wide stops at 272.
        assertEquals(GameScreen.mapWidth - 128, GameScreen.cameraX);
        assertEquals(GameScreen.mapHeight - 107, GameScreen.cameraY);
    }
}
