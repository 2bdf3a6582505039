/*
 * Tests quest progress on the static quest table. In that table a quest's [1] reads 4 while it
 * runs and 5 once every task is done. start puts a quest straight into play without the offer
 * screens. The chain test ends quests with onEndOk and reads which quest is pre-active next.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules the quests rest on: every task done, counting from the start, and the chain. */
public class QuestRulesTest {
    @Before
    public void city() {
        Host.city();
    }

    /**
     * Starts a quest directly, in the order pre-activate, show, start.
     */
    static void start(int quest) {
        QuestManager.preActivateQuest(quest, "test");
        QuestManager.showQuest(quest);
        QuestManager.startActiveQuest();
    }

    @Test
    public void aQuestOfSeveralTasksClearsOnlyWhenEveryTaskIsDone() {
        int[] quest = QuestManager.initQuestTable[1];
        // Quest 1 has two tasks: four goods complete one and leave it at 4, and the lot built
        // completes the other.
        assertEquals(2, quest[5]);
        start(1);
        Creep lot = BuildTest.building(400);
        GameScreen.addGoods(4);
        assertEquals("one task done", 4, quest[1]);
        GameScreen.addBuilding(lot, false);
        QuestManager.onBuild(lot);
        assertEquals(5, quest[1]);
    }

    @Test
    public void aTaskCountsOnlyWhatHappensAfterItStarted() {
        assertTrue("a house stands already", GameScreen.cityCounts[0][0] > 0);
        start(0);
        Creep house = BuildTest.building(0);
        // The house that stood before the start does not count: onBuild leaves 4 until addBuilding
        // has added one after it.
        QuestManager.onBuild(house);
        assertEquals(4, QuestManager.initQuestTable[0][1]);
        GameScreen.addBuilding(house, false);
        QuestManager.onBuild(house);
        assertEquals(5, QuestManager.initQuestTable[0][1]);
    }

    @Test
    public void theNextQuestIsTheOneChainedToTheQuestJustEnded() {
        start(2);
        // Marked done by hand, quest 2 ends and quest 3 becomes pre-active.
        QuestManager.initQuestTable[2][1] = 5;
        QuestManager.onEndOk();
        assertEquals(3, QuestManager.preActiveQuest);
        assertEquals(4, QuestManager.initQuestTable[3][7]);

        int last = 4;
        // Quest 4 is the last: the row after it has 0 in [0], and ending it leaves 100, meaning
        // none follows.
        assertEquals(0, QuestManager.initQuestTable[last + 1][0]);
        start(last);
        QuestManager.onEndOk();
        assertEquals("none follows the last", 100, QuestManager.preActiveQuest);
    }
}
