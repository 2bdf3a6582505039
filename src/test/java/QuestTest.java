/*
 * Follows the first quest from offer to reward with the keys. FIRE on the offer (screen 12, panel
 * 4) shows its details (panel 5) at stage 4, and FIRE again starts it. The house it asks for is
 * bought from the panel and placed, which shows the cleared panel 6. FIRE there pays the reward.
 * Money ends as start minus the house's price (def 9) plus the quest's [26], population rises by
 * [27], and quest 1 is offered next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The first quest is offered, accepted, done by building, cleared and rewarded; the next follows. */
public class QuestTest {
    @Test
    public void aQuestIsOfferedAcceptedClearedRewardedAndTheNextOffered() {
        Host.offered();
        assertEquals("the offer", 12, GameScreen.screenId);
        assertEquals(4, GameScreen.currentScreen);
        assertEquals(0, QuestManager.currentQuest);
        Host.press(-5, Canvas.FIRE);
        assertEquals("the details", 5, GameScreen.currentScreen);
        assertEquals(4, QuestManager.initQuestTable[0][1]);
        Host.press(-5, Canvas.FIRE);
        assertEquals(17, GameScreen.screenId);

        // Build the house it asks for.
        int money = GameScreen.statPrimary;
        int population = GameScreen.population;
        BuildTest.panelItem(0);
        Host.press(-5, Canvas.FIRE);
        BuildTest.carryToFreeGround();
        Host.press(-6, 0);
        Host.frames(2);
        assertEquals("cleared", 6, GameScreen.currentScreen);
        int price = MapView.getDefValue(0, 9);
        Host.press(-5, Canvas.FIRE);
        Host.frames(30);
        int[] quest = QuestManager.initQuestTable[0];
        assertEquals(6, quest[1]);
        assertEquals(money - price + quest[26], GameScreen.statPrimary);
        assertEquals(population + quest[27], GameScreen.population);
        assertEquals("the next quest is offered", 1, QuestManager.currentQuest);
        assertEquals(4, GameScreen.currentScreen);
    }
}
