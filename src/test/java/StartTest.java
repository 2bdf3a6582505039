/*
 * Starts the MIDlet headless in the emulator and waits for the title (screen 1) with loading
 * progress at 12. FIRE then leads to the main menu (5), and DOWN moves its focused row.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A MIDlet started as the host starts it reaches the main menu. */
public class StartTest {
    @Test
    public void theTitleLeadsToTheMainMenu() throws Exception {
        Host.start("GloftOTT");
        assertTrue(Host.waitFor(() -> GameScreen.screenId == 1));
        assertEquals(12, GameScreen.progress);
        Host.key(-5, Canvas.FIRE);
        assertTrue(Host.waitFor(() -> GameScreen.screenId == 5));
        int first = BuildingNames.currentRow;
        Host.key(-2, Canvas.DOWN);
        assertTrue(Host.waitFor(() -> BuildingNames.currentRow != first));
    }
}
