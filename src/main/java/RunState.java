// Gameplay state variables toggled at runtime
public final class RunState {
    public static boolean flagA = false;
    public static boolean flagB = false;
    public static int mode = 0;

    public static String label = null;
    public static int slot = -1;

    public static int toggle = 0x52;

    /**
     * Flips between the two toggle values and requests a redraw either way.
     */
    public static void toggleMode() {
        if (toggle == 0x52)
            toggle = 0x12;
        else
            toggle = 0x52;

        BuildingNames.layerDirty = true;
        GameScreen.needsRepaint = true;
    }

    public static void start(int i, int r, boolean flag, boolean flag1) {
        GameScreen.selection = 0;
        // Any r other than -1 sets flagA. Only r >= 0 also stores the slot and switches mode with
        // the localized text for r.
        if (r != -1) {
            flagA = true;
        }

        GameScreen.reset();

        GameScreen.menuChanged = true;
        if (r >= 0) {
            slot = r;
            setMode(i, GameScreen.getLocalizedText(r));
        }
    }

    public static void setMode(int r, String i) {
        GameScreen.selection = 0;
        GameScreen.menuChanged = true;

        flagB = true;

        mode = r;
        label = i;

        BuildingNames.layerDirty = true;
        GameScreen.needsRepaint = true;

        // Three screen ids or a world of type 1 select 0x52. Everything else selects 0x12.
        if (GameScreen.screenId != 0xd &&
            GameScreen.screenId != 0x19 &&
            GameScreen.screenId != 0x17 &&
            1 != GameScreen.getSelectedWorld().state) {
            toggle = 0x12;
            return;
        } else {
            toggle = 0x52;
            return;
        }
    }

    /**
     * Restores every field to its initial value and forces a redraw.
     */
    public static void reset() {
        flagB = false;
        flagA = false;
        mode = 0;
        toggle = 0x52;
        slot = -1;
        label = null;
        BuildingNames.layerDirty = true;
        GameScreen.needsRepaint = true;
    }
}
