/*
 * Reads packs and texts directly through GameScreen's resource calls.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Packs and texts as the program reads them. */
public class ResourceRulesTest {
    @Test
    public void anEntryPastTheEndOfAPackIsEmpty() {
        GameScreen.openResource("/8");
        assertTrue(GameScreen.readBytesAt(2).length > 0);
        // Pack /8 has an entry 2, and entry 3, past its end, comes back as an empty array rather
        // than an error.
        assertEquals(0, GameScreen.readBytesAt(3).length);
        GameScreen.closeResource();
        GameScreen.closeResource();
    }

    @Test
    public void aTextIdIsItsGroupAndIndex() {
        GameScreen.loadStrings("/0");
        // A text id packs its group above the low ten bits and its index below: 10 << 10 | 26 =
        // 10266.
        String sell = GameScreen.getLocalizedText(10 << 10 | 26);
        assertEquals(sell, GameScreen.getLocalizedText(10266));
        assertTrue(sell.indexOf("{0}") >= 0 && sell.indexOf("{1}") >= 0);
        assertEquals("", GameScreen.getLocalizedText(30 << 10));
    }

    @Test
    public void formatMessageFillsBothArguments() {
        assertEquals("Sell House for 5?", GameScreen.formatMessage("Sell {0} for {1}?", new String[] {"House", "5"}));
    }
}
