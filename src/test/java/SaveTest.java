import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** A city saved through saveGame is opened again as the program opens it at its start. */
public class SaveTest {
    @Before
    public void city() {
        Host.city();
    }

    /** Each building's kind, place and state, in pool order. */
    static String buildings() {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < MapView.buildingCount; i++) {
            Creep b = MapView.buildings[i];
            if (b != null) {
                // kind@x,y:state for each building, in pool order, so order changes show too.
                out.append(b.kind).append('@').append(b.posX).append(',').append(b.posY).append(':').append(b.state).append(' ');
            }
        }
        return out.toString();
    }

    /** The pickups in the air, as Effects saves them (less its unused slots). */
    static String pickups() {
        byte[] block = new byte[2048];
        // save returns the offset after its last byte; bytes before 240 are left out of the
        // comparison.
        int end = Effects.save(0, block);
        StringBuffer out = new StringBuffer();
        for (int i = 240; i < end; i++) {
            out.append(block[i]).append(' ');
        }
        return out.toString();
    }

    @Test
    public void theCityThePlayerAndTheQuestComeBackAsTheyWere() {
        // Each of these moves the city away from a new one, so the reload has something to bring
        // back.
        Host.tapOn(MapView.buildings[3]);
        Host.frames(2);
        GameScreen.gainExperience(7);
        Effects.spawn(null, 1, 30);
        SlotScheduler.musicEnabled = false;
        String city = buildings();
        String air = pickups();
        int money = GameScreen.statPrimary;
        int goods = GameScreen.statSecondary;
        int experience = GameScreen.experience;
        // Cloned, as the row is the live table and newGame below may change it.
        int[] quest = (int[]) QuestManager.initQuestTable[0].clone();
        GameScreen.saveGame();

        // Another city in memory, the quest tables as a program's start has them, then the
        // start opens the saved city.
        GameScreen.newGame();
        // gatherTotals null and music on, as at the program's start, so startWorld and
        // loadSettings must bring back the saved values.
        QuestManager.gatherTotals = null;
        SlotScheduler.musicEnabled = true;
        GameScreen.loadSettings();
        GameScreen.startWorld();

        assertEquals(city, buildings());
        assertEquals(air, pickups());
        assertEquals(money, GameScreen.statPrimary);
        assertEquals(goods, GameScreen.statSecondary);
        assertEquals(experience, GameScreen.experience);
        assertEquals(10000, GameScreen.getMode());
        assertFalse(SlotScheduler.musicEnabled);
        assertEquals(0, QuestManager.currentQuest);
        assertArrayEquals(quest, QuestManager.initQuestTable[0]);
        assertFalse(GameScreen.tutorialPending);
    }

    @Test
    public void aSavedEmptyCityOpensEmpty() {
        // A full city is saved, then an empty one over it, so no building of the first may come
        // back.
        GameScreen.saveGame();
        for (int i = 0; i < MapView.buildingCount; i++) {
            MapView.buildings[i] = null;
        }
        GameScreen.saveGame();
        GameScreen.startWorld();
        assertEquals("", buildings());
    }
}
