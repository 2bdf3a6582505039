/*
 * A MIDlet entry point that publishes itself in instance when constructed. startApp creates one
 * GameScreen and starts its thread on the first call, then refreshes its state each time.
 * destroyApp saves for certain screen ids unless Quest.active is set, clears activeSession to -1,
 * and notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftOTSP extends MIDlet {
    private static GameScreen screen;
    public static GloftOTSP instance;
    
    public GloftOTSP() {
	instance = this;
    }

    public void startApp() {
	if (screen == null) {
	    screen = new GameScreen(this, Display.getDisplay(this));
	    screen.startThread();
	}
	screen.updateState();
    }
  
    public void destroyApp(boolean unconditional) {
	if (screen != null) {
	    if (!Quest.active) {
		switch (GameScreen.screenId) {
		case 16:
		case 17:
		case 14:
		case 13:
		case 9:
		case 18:
		    GameScreen.saveGame();
		    break;		    
		case 12:
		    // On screen 12, quest status 2 or 0 after a previous quest with status 6 becomes 4
		    // before the save; currentQuest must be at least 1.
		    if (QuestManager.currentQuest >= 1 && (QuestManager.initQuestTable[QuestManager.currentQuest][1] == 2 || QuestManager.initQuestTable[QuestManager.currentQuest][1] == 0) && QuestManager.initQuestTable[QuestManager.currentQuest - 1][1] == 6) {
			QuestManager.initQuestTable[QuestManager.currentQuest][1] = 4;
		    }
		    GameScreen.saveGame();
		}
	    }
	    GameScreen.activeSession = -1;
	}
	notifyDestroyed();
    }

    public void pauseApp() {}
}
