/*
 * Checks the building info dialog on the map and in the build list. On the map, the first FIRE on
 * the house at index 3 supplies it and opens nothing. After a frame, a second FIRE opens text
 * 11305, and FIRE closes it back to screen 17. The landmark at index 0 opens nothing. On screen 9,
 * KEY_POUND opens the same text for the focused card, and FIRE closes it back to that list.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The building info, opened on the map and in the list, and closed back to where it was. */
public class InfoTest {
    @Test
    public void aProducingBuildingAndTheFocusedCardShowTheirInfo() {
        Host.city();
        Creep house = MapView.buildings[3];
        Host.tapOn(house);
        assertFalse("a tap that supplies shows no info", RunState.dialogShown);
        // A frame passes between the two taps; the test then checks that the second tap opens the
        // info.
        Host.frames(1);
        Host.tapOn(house);
        assertTrue(RunState.dialogShown);
        assertEquals(11305, RunState.textId);
        Host.press(-5, Canvas.FIRE);
        assertFalse(RunState.dialogShown);
        assertEquals(17, GameScreen.screenId);
        Host.tapOn(MapView.buildings[0]);
        assertFalse("a landmark has none", RunState.dialogShown);

        BuildTest.panelItem(0);
        assertEquals(9, GameScreen.screenId);
        // KEY_POUND on the list opens the focused card's info rather than FIRE.
        Host.press(Canvas.KEY_POUND, 0);
        assertEquals(11305, RunState.textId);
        Host.press(-5, Canvas.FIRE);
        assertFalse(RunState.dialogShown);
        assertEquals(9, GameScreen.screenId);
    }
}
