/*
 * Checks three production rules in a fresh city from Host.city before each test. A house is
 * refused supply when goods are one short of its def[15]. A pickup is credited only after it has
 * flown for some frames. The level rises with experience and stops at 50.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules production rests on: supply, pickups and levels. */
public class ProduceRulesTest {
    @Before
    public void city() {
        Host.city();
    }

    @Test
    public void withoutGoodsTheSupplyIsRefused() {
        Creep house = MapView.buildings[3];
        // One short of the house's supply cost, so the tap must change neither its state nor the
        // goods.
        GameScreen.statSecondary = MapView.buildingDefs[house.kind][15] - 1;
        Host.tapOn(house);
        Host.frames(2);
        assertEquals(Creep.STATE_BURROWING, house.state);
        assertEquals(MapView.buildingDefs[house.kind][15] - 1, GameScreen.statSecondary);
    }

    @Test
    public void aPickupSettlesForAFrameThenFliesToTheHudAndIsCredited() {
        int money = GameScreen.statPrimary;
        Effects.spawn(null, 1, 30);
        Effects.updateAll();
        // nowMillis is advanced 55 ms before each update, a frame as Host.frames steps it; twenty
        // more updates let the pickup arrive.
        GameScreen.nowMillis += 55;
        Effects.updateAll();
        assertEquals("not yet arrived", money, GameScreen.statPrimary);
        for (int i = 0; i < 20; i++) {
            GameScreen.nowMillis += 55;
            Effects.updateAll();
        }
        assertEquals(money + 30, GameScreen.statPrimary);
        assertEquals(30, GameScreen.coinTotal);
    }

    @Test
    public void theLevelRisesWithExperienceUpToFifty() {
        // Gaining exactly experienceGoal raises level 1 to 2, and the next frame opens popup
        // screen 16.
        GameScreen.gainExperience(GameScreen.experienceGoal);
        assertEquals(2, GameScreen.coins);
        Host.frames(1);
        assertEquals("the level-up popup", 16, GameScreen.screenId);
        Host.press(-5, javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(17, GameScreen.screenId);

        GameScreen.coins = 49;
        // At level 49, levelCaps[49] lifts it to 50; the same gain again leaves it at 50.
        GameScreen.gainExperience(GameScreen.levelCaps[49]);
        assertEquals(50, GameScreen.coins);
        GameScreen.gainExperience(GameScreen.levelCaps[49]);
        assertEquals(50, GameScreen.coins);
    }
}
