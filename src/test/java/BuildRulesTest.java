/*
 * Checks the rules of building on a fresh city that Host.city sets up before each test: a
 * placement on blocked ground is not put down, a buy is refused when the price exceeds the money
 * or the entry's value 18 exceeds the coins, the sale price comes from values 9 and 7, and key -7
 * drops a new placement unpaid or puts a moved building back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules building rests on: blocked ground, the price, locked entries and the sale price. */
public class BuildRulesTest {
    private MapView world;

    @Before
    public void city() {
        Host.city();
        world = GameScreen.getSelectedWorld();
    }

    @Test
    public void aBuildingIsNotPutDownOnBlockedGround() {
        int money = GameScreen.statPrimary;
        // New buildings appear on the town hall.
        world.beginPlacement(0, -1, -1);
        GameScreen.setScreen(17, true);
        assertTrue(MapView.placementBlocked);
        Host.press(-6, 0);
        assertEquals(2, world.state);
        assertEquals(money, GameScreen.statPrimary);
    }

    @Test
    public void aPriceAboveTheMoneyRefusesTheBuy() {
        // The money is set one below house kind 0's value 9, so the confirm must leave screen 9
        // showing, keep state 0 and spend nothing.
        GameScreen.statPrimary = MapView.getDefValue(0, 9) - 1;
        BuildingNames.selectLevel(0, 0);
        Host.press(-5, Canvas.FIRE);
        assertEquals(9, GameScreen.screenId);
        assertEquals(0, world.state);
        assertEquals(MapView.getDefValue(0, 9) - 1, GameScreen.statPrimary);
    }

    @Test
    public void aLockedEntryCannotBeBought() {
        // Searches tab 0 for the first entry whose value 18 exceeds the coins; the assertion below
        // fails if every entry is affordable.
        int locked = -1;
        for (int i = 0; i < BuildingNames.levelIds[0].length && locked < 0; i++) {
            if (MapView.getDefValue(BuildingNames.levelIds[0][i], 18) > GameScreen.coins) {
                locked = BuildingNames.levelIds[0][i];
            }
        }
        assertTrue(locked >= 0);
        BuildingNames.selectLevel(0, locked);
        Host.press(-5, Canvas.FIRE);
        assertEquals(9, GameScreen.screenId);
        assertEquals(0, world.state);
    }

    @Test
    public void theSalePriceIsATenthRoundedToTensForFixedPrices() {
        Creep house = BuildTest.building(0);
        int[] def = MapView.buildingDefs[0];
        // With value 9 at 255 and value 7 at 0, a tenth gives 25; with value 7 at 1 it is rounded
        // to tens, 20; with value 9 at 90 a tenth is 9 and stays 9.
        def[9] = 255;
        def[7] = 0;
        assertEquals(25, MapView.getBuildingCost(house));
        def[7] = 1;
        assertEquals(20, MapView.getBuildingCost(house));
        def[9] = 90;
        assertEquals("ten or less is not rounded", 9, MapView.getBuildingCost(house));
    }

    @Test
    public void backDropsAPlacementAndPutsAMovedBuildingBack() {
        int money = GameScreen.statPrimary;
        world.beginPlacement(0, -1, -1);
        GameScreen.setScreen(17, true);
        Creep house = world.selectedBuilding;
        Host.press(-7, 0);
        assertEquals(0, world.state);
        assertNull(MapView.buildings[house.poolIndex]);
        assertEquals(money, GameScreen.statPrimary);

        Creep cottage = BuildTest.building(1);
        int x = cottage.posX;
        int y = cottage.posY;
        BuildTest.panelItem(2);
        // Panel item frame 2 plus a tap selects the cottage and two down presses move it, so key
        // -7 must restore both coordinates.
        Host.tapOn(cottage);
        Host.press(-2, Canvas.DOWN);
        Host.press(-2, Canvas.DOWN);
        assertTrue(cottage.posX != x || cottage.posY != y);
        Host.press(-7, 0);
        assertEquals(0, world.state);
        assertEquals(x, cottage.posX);
        assertEquals(y, cottage.posY);
    }
}
