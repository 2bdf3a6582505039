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
        assertFalse("free ground", world.canPlaceAt(120, 60, 1));
        world.setRoadTiles(120, 60, 6, 99, 1);
        assertTrue("a footprint blocks", world.canPlaceAt(120, 60, 1));
        world.removeSelected();
    }
}
