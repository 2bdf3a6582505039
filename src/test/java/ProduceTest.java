/*
 * Plays production through in a city from Host.city. The house at index 3 waits for goods and
 * takes def[15] of them on a tap. After its production time it is ready, and a second tap pays
 * def[12] coins. A crop of kind 401 pays its def value 19 in goods, also counted in
 * gatherTotals[0]. A city reset from the settings grows its field ripe by itself.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A house is supplied, produces, and pays out its coins through a pickup; a ripe crop pays goods, and a reset city's field grows ripe. */
public class ProduceTest {
    @Test
    public void aSuppliedHouseProducesAndItsCoinsReachThePlayer() {
        Host.city();
        Creep house = MapView.buildings[3];
        assertEquals(0, house.category);
        assertEquals(Creep.STATE_BURROWING, house.state);
        int goods = GameScreen.statSecondary;
        int money = GameScreen.statPrimary;
        int[] def = MapView.buildingDefs[house.kind];

        Host.tapOn(house);
        // The goods are taken at the tap itself, before any frame runs.
        assertEquals("the supply took its goods", goods - def[15], GameScreen.statSecondary);
        Host.frames(1);
        assertEquals(Creep.STATE_PAUSED, house.state);
        // def[13] counts 100 ms steps at 55 ms a frame: for example, 30 gives 3000 / 55 = 54
        // frames, plus two for rounding and the first frame.
        Host.frames(def[13] * 100 / 55 + 2);
        assertEquals("ready", Creep.STATE_EMERGING, house.state);

        Host.tapOn(house);
        Host.frames(4);
        assertEquals(money + def[12], GameScreen.statPrimary);
        // After paying, the house goes back to the same waiting state it started in.
        assertEquals("it waits for goods again", Creep.STATE_BURROWING, house.state);
    }

    @Test
    public void aRipeCropIsHarvestedForGoods() {
        Host.city();
        Creep crop = BuildTest.building(401);
        int goods = GameScreen.statSecondary;
        // The crop is made to flee() before the tap; thirty frames follow so the harvested goods
        // arrive.
        crop.flee();
        Host.tapOn(crop);
        Host.frames(30);
        assertEquals(goods + MapView.getDefValue(401, 19), GameScreen.statSecondary);
        assertEquals(MapView.getDefValue(401, 19), QuestManager.gatherTotals[0]);
    }

    @Test
    public void aResetCitysWheatFieldGrowsRipeAndIsHarvested() {
        Host.load();
        GameScreen.setScreen(1, true);
        Host.press(-5, Canvas.FIRE);
        MenuTest.choose(1);
        // A Graphics back buffer is needed because the reset button fills the screen before it
        // asks.
        GameScreen.backBuffer = new javax.microedition.lcdui.Graphics();
        MenuTest.choose(MenuTest.settingsRow(5));
        assertEquals(10261, RunState.textId);
        // FIRE accepts the reset, back leaves settings for the main menu, and FIRE there is Play.
        Host.press(-5, Canvas.FIRE);
        Host.press(-7, 0);
        Host.press(-5, Canvas.FIRE);
        assertEquals("Play: the reset city offers its first quest", 12, GameScreen.screenId);
        assertFalse("without the tutorial", Quest.active);
        Host.press(-5, Canvas.FIRE);
        Host.press(-5, Canvas.FIRE);

        Creep crop = MapView.buildings[4];
        assertEquals(401, crop.kind);
        int goods = GameScreen.statSecondary;
        // speedLimit is in milliseconds: ten frames short of it the field still grows, and twenty
        // frames on it is ripe.
        Host.frames(crop.speedLimit / 55 - 10);
        assertEquals("still growing", Creep.STATE_RUNNING, crop.state);
        Host.frames(20);
        assertEquals("ripe", Creep.STATE_PHASE1, crop.state);
        Host.tapOn(crop);
        Host.frames(30);
        assertEquals(goods + MapView.getDefValue(401, 19), GameScreen.statSecondary);
    }
}
