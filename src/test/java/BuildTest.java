/*
 * Plays building, moving, selling, storing and planting on a fresh city through Host key presses
 * and taps, then checks money, counts, pool slots, placement state and whether footprints block
 * the ground. Shared helpers open the panel item of a given frame, walk a carried building until
 * MapView.placementBlocked clears, find the first pooled building of a kind, and test a footprint
 * with that building temporarily selected; BuildRulesTest reuses the static ones.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Building, moving, selling and storing, played with the keys on the map. */
public class BuildTest {
    private MapView world;

    @Before
    public void city() {
        Host.city();
        world = GameScreen.getSelectedWorld();
    }

    /** Opens the bar's panel and confirms its item of the given frame. */
    static void panelItem(int frame) {
        Host.press(-6, 0);
        Host.frames(8);
        // Up to five right presses step along the panel until the current row's column 7 equals
        // frame; the confirm then fires whatever item is current, matched or not.
        for (int i = 0; i < 5 && BuildingNames.layout(18)[BuildingNames.currentRow][7] != frame; i++) {
            Host.press(-4, Canvas.RIGHT);
        }
        Host.press(-5, Canvas.FIRE);
    }

    /** Carries the building being placed or moved down and left until it may stand. */
    static void carryToFreeGround() {
        // Alternates six down presses with six left ones, at most 60 in all, and fails if the
        // ground is still blocked.
        for (int n = 0; n < 60 && MapView.placementBlocked; n++) {
            Host.press(-2, n % 12 < 6 ? Canvas.DOWN : Canvas.LEFT);
        }
        assertFalse(MapView.placementBlocked);
    }

    /** Whether the ground under a building is taken, as a placement there would find it. */
    boolean blocked(Creep building) {
        Creep selected = world.selectedBuilding;
        // isBlockedAt is asked with building as the selection, and the previous selection is put
        // back so the test's later checks see it unchanged.
        world.selectedBuilding = building;
        boolean taken = world.isBlockedAt(building.posX, building.posY, building.size);
        world.selectedBuilding = selected;
        return taken;
    }

    static Creep building(int kind) {
        // Returns the first non-empty pool slot below buildingCount holding that kind, or null.
        for (int i = 0; i < MapView.buildingCount; i++) {
            if (MapView.buildings[i] != null && MapView.buildings[i].kind == kind) {
                return MapView.buildings[i];
            }
        }
        return null;
    }

    @Test
    public void aHouseBoughtFromTheListStandsWhereItIsPutAndIsPaidFor() {
        int money = GameScreen.statPrimary;
        int houses = GameScreen.cityCounts[0][0];
        panelItem(0);
        // The first confirm leads to screen 9; the second starts a placement, screen 17 and state
        // 2, with the new house selected.
        assertEquals(9, GameScreen.screenId);
        Host.press(-5, Canvas.FIRE);
        assertEquals(17, GameScreen.screenId);
        assertEquals(2, world.state);
        Creep house = world.selectedBuilding;
        assertEquals(0, house.kind);
        carryToFreeGround();
        Host.press(-6, 0);
        assertEquals(0, world.state);
        // After the put-down the money has fallen by kind 0's value 9 and the house count has
        // risen by one.
        assertEquals(money - MapView.getDefValue(0, 9), GameScreen.statPrimary);
        assertEquals(houses + 1, GameScreen.cityCounts[0][0]);
        assertTrue("its footprint is taken", blocked(house));
    }

    @Test
    public void theDotsFollowThePagesToTheLoneLastHouseAndEachCardShowsItsPrice() {
        panelItem(0);
        // Right presses run until row 39 is current; from there each confirm must advance
        // selectedColumn by one over five pages.
        while (BuildingNames.currentRow != 39) {
            Host.press(-4, Canvas.RIGHT);
        }
        for (int page = 0; page < 5; page++) {
            assertEquals(page, GameScreen.selectedColumn);
            for (int col = 0; col < 2; col++) {
                // Both visible cards, at scrollOffset and the entry after it, must show prices of
                // 100 or less, or whole hundreds.
                int price = MapView.getDefValue(BuildingNames.levelIds[0][BuildingNames.scrollOffset + col], 9);
                assertTrue("the card rounds a price over 100 to hundreds", price <= 100 || price % 100 == 0);
            }
            Host.press(-5, Canvas.FIRE);
        }
        assertEquals("the lone page draws column 1's entry, the last", 8, BuildingNames.scrollOffset + 1);
    }

    @Test
    public void starDuringAPlacementDropsItUnpaid() {
        int money = GameScreen.statPrimary;
        panelItem(0);
        Host.press(-5, Canvas.FIRE);
        Creep house = world.selectedBuilding;
        Host.press(Canvas.KEY_STAR, 0);
        assertEquals(0, world.state);
        assertNull(MapView.buildings[house.poolIndex]);
        assertEquals(money, GameScreen.statPrimary);
    }

    @Test
    public void aMovedBuildingIsPutDownAtItsNewPlace() {
        Creep cottage = building(1);
        int x = cottage.posX;
        int y = cottage.posY;
        panelItem(2);
        assertEquals(1, world.state);
        Host.tapOn(cottage);
        assertSame(cottage, world.selectedBuilding);
        for (int i = 0; i < 4; i++) {
            Host.press(-2, Canvas.DOWN);
            Host.press(-3, Canvas.LEFT);
        }
        carryToFreeGround();
        Host.press(-6, 0);
        assertNull(world.selectedBuilding);
        assertTrue(cottage.posX != x || cottage.posY != y);
        // mapX and mapY must still hold the old position after the put-down.
        assertEquals(x, GameScreen.mapX);
        assertEquals(y, GameScreen.mapY);
        assertTrue("its footprint moved with it", blocked(cottage));
        // Setting the fields back by hand only probes the old footprint; the cottage keeps those
        // coordinates for the rest of this test.
        cottage.posX = x;
        cottage.posY = y;
        assertFalse("and left its old place", blocked(cottage));
    }

    @Test
    public void aSoldBuildingPaysItsSalePriceAndFreesItsGround() {
        Creep cottage = building(1);
        int money = GameScreen.statPrimary;
        // Two star presses must reach state 3, where a tap opens a dialog whose confirm sells the
        // building.
        Host.press(Canvas.KEY_STAR, 0);
        Host.press(Canvas.KEY_STAR, 0);
        assertEquals(3, world.state);
        Host.tapOn(cottage);
        assertTrue(RunState.dialogShown);
        Host.press(-5, Canvas.FIRE);
        assertFalse(RunState.dialogShown);
        assertEquals(money + MapView.getBuildingCost(cottage), GameScreen.statPrimary);
        assertNull(MapView.buildings[cottage.poolIndex]);
        assertFalse(blocked(cottage));
    }

    @Test
    public void aStoredBuildingLeavesTheMapForTheStore() {
        Creep bakery = building(100);
        for (int i = 0; i < 3; i++) {
            Host.press(Canvas.KEY_STAR, 0);
        }
        assertEquals(4, world.state);
        Host.tapOn(bakery);
        assertNull(MapView.buildings[bakery.poolIndex]);
        byte[] store = GameScreen.readRecord("buildingStoreSave");
        // The store record must hold 1 as a short at offset 1 and the bakery's kind 100 as a short
        // at offset 3.
        assertEquals(1, GameScreen.readShort(store, 1));
        assertEquals(100, GameScreen.readShort(store, 3));
    }

    @Test
    public void aCropBoughtForAnEmptyLotIsPlantedOnIt() {
        Creep lot = building(400);
        int money = GameScreen.statPrimary;
        // Tapping the lot opens screen 9 with kind 400 first in the current tab; one right press
        // selects the second entry, taken as the crop.
        Host.tapOn(lot);
        assertEquals(9, GameScreen.screenId);
        assertEquals(400, BuildingNames.levelIds[BuildingNames.currentTab][0]);
        Host.press(-4, Canvas.RIGHT);
        int crop = BuildingNames.levelIds[BuildingNames.currentTab][1];
        Host.press(-5, Canvas.FIRE);
        assertEquals(17, GameScreen.screenId);
        assertNull("the lot gave way", MapView.buildings[lot.poolIndex]);
        // The planted crop must sit in the last used pool slot, at the lot's position, with only
        // the crop's price taken.
        Creep planted = MapView.buildings[MapView.buildingCount - 1];
        assertEquals(crop, planted.kind);
        assertEquals(lot.posX, planted.posX);
        assertEquals(lot.posY, planted.posY);
        assertEquals(money - MapView.getDefValue(crop, 9), GameScreen.statPrimary);
    }
}
