/*
 * Exercises the selected world's placement checks on the shipped map and the slide of the bars
 * panel. The map is loaded and a new game started once for the class, so every test shares one
 * world. Each placement test begins a placement and ends with removeSelected, and the forest test
 * puts the shipped cells back, so later tests find the tiles as shipped.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map's placement rules, on the real data. */
public class MapRulesTest {
    @BeforeClass
    public static void load() {
        Host.load();
        GameScreen.newGame();
    }

    @Test
    public void aFootprintBlocksPlacement() {
        MapView world = GameScreen.getSelectedWorld();
        world.beginPlacement(0, -1, -1);
        // (120, 60) is open grass on the shipped map.
        assertFalse("free ground", world.isBlockedAt(120, 60, 1));
        // A footprint of kind 99 laid on the same tile turns it from free to blocked.
        world.occupyTiles(120, 60, 6, 99, 1);
        assertTrue("a footprint blocks", world.isBlockedAt(120, 60, 1));
        world.removeSelected();
    }

    @Test
    public void blockingTerrainRefusesABuildingAndGrassDoesNot() {
        MapView world = GameScreen.getSelectedWorld();
        world.beginPlacement(0, -1, -1);
        // The shipped forest covers columns 2 to 9 and rows 3 to 10 of the terrain.
        assertTrue(world.isBlockedAt(5 * 12, 6 * 6, 1));
        world.applyLayout(Hud.layout[0][2], new byte[Hud.cells.length]);
        assertFalse("cleared by the next layout", world.isBlockedAt(5 * 12, 6 * 6, 1));
        // Puts the shipped cells back so the forest blocks again for later tests.
        world.applyLayout(Hud.layout[0][2], Hud.cells);
        world.removeSelected();
    }

    @Test
    public void theBarsPanelSlidesOpenAndShut() {
        GameScreen.setScreen(11, true);
        Quest.active = false;
        GameScreen.pressMainButton();
        assertEquals(2, BuildingNames.state);
        // The first press sets state 2, and twelve frames settle it at 3; the second press sets 1,
        // which settles at 0 after the same number of frames.
        Host.frames(12);
        assertEquals(3, BuildingNames.state);
        GameScreen.pressMainButton();
        assertEquals(1, BuildingNames.state);
        Host.frames(12);
        assertEquals(0, BuildingNames.state);
    }
}
