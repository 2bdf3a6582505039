/*
 * Checks two rules the menus depend on. A sound from a lower-ranked slot must not replace one
 * playing on the effects channel. The registration items on screen 23 must stay locked until
 * registered is set. The first test plants a proxy Player in Driver's private players array
 * through reflection, so the channel looks busy, and empties that entry afterwards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The rules the menus rest on: sound priorities and the locked registration items. */
public class MenuRulesTest {
    @Before
    public void load() {
        Host.load();
    }

    @Test
    public void aSoundOfLowerPriorityDoesNotInterruptABusyChannel() throws Exception {
        // The host's player on the effects channel reports that it is playing.
        Player playing = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
            new Class[] {Player.class},
            (proxy, method, args) -> method.getName().equals("getState") ? (Object) Integer.valueOf(Player.STARTED)
                : method.getReturnType() == long.class ? (Object) Long.valueOf(0) : null);
        // players is private, so reflection reaches it; entry 1 is the channel the proxy occupies.
        Field players = Driver.class.getDeclaredField("players");
        players.setAccessible(true);
        ((Player[]) players.get(null))[1] = playing;
        // Slot 12 stands as current; scheduleAt with slot 10 must leave it, while schedule with
        // slot 0 must replace it.
        SlotScheduler.currentSlot = 12;
        SlotScheduler.scheduleAt(10, 1);
        assertEquals("slot 10 ranks below slot 12", 12, SlotScheduler.currentSlot);
        SlotScheduler.schedule(0, 1, false);
        assertEquals("the music ranks above it", 0, SlotScheduler.currentSlot);
        ((Player[]) players.get(null))[1] = null;
    }

    @Test
    public void unregisteredTheRegistrationItemsStayLocked() {
        GameScreen.setScreen(23, true);
        // Only three rows take focus, so the hidden registration button cannot be reached with the
        // keys.
        assertEquals("the hidden button takes no focus", 3, GameScreen.focusRows(13).length);
        GameScreen.confirm(13);
        assertFalse(RunState.dialogShown);
        assertEquals("back to the main menu", 5, GameScreen.screenId);

        // registered is static and shared with later tests, so it is reset to false at the end.
        GameScreen.registered = true;
        GameScreen.setScreen(23, true);
        GameScreen.confirm(13);
        assertTrue(RunState.dialogShown);
        assertEquals(10265, RunState.textId);
        GameScreen.registered = false;
    }
}
