// State of the message dialog: its mode, text and focused button
public final class RunState {
    public static boolean dialogStarted = false;
    public static boolean dialogShown = false;
    public static int mode = 0;

    public static String label = null;
    public static int textId = -1;

    public static int focusX = 0x52;

    /**
     * Moves the focus between the two buttons (x 82 and 18) and requests a redraw either way.
     */
    public static void toggleFocus() {
        if (focusX == 0x52)
            focusX = 0x12;
        else
            focusX = 0x52;

        BuildingNames.layerDirty = true;
        GameScreen.needsRepaint = true;
    }

    public static void start(int dialogMode, int id, boolean flag, boolean flag1) {
        GameScreen.selection = 0;
        // Any id other than -1 sets dialogStarted. Only id >= 0 also stores the text id and switches
        // mode with the localized text for id.
        if (id != -1) {
            dialogStarted = true;
        }

        GameScreen.reset();

        GameScreen.menuChanged = true;
        if (id >= 0) {
            textId = id;
            setMode(dialogMode, GameScreen.getLocalizedText(id));
        }
    }

    public static void setMode(int dialogMode, String text) {
        GameScreen.selection = 0;
        GameScreen.menuChanged = true;

        dialogShown = true;

        mode = dialogMode;
        label = text;

        BuildingNames.layerDirty = true;
        GameScreen.needsRepaint = true;

        // Three screen ids or a world of type 1 select 0x52. Everything else selects 0x12.
        if (GameScreen.screenId != 0xd &&
            GameScreen.screenId != 0x19 &&
            GameScreen.screenId != 0x17 &&
            1 != GameScreen.getSelectedWorld().state) {
            focusX = 0x12;
            return;
        } else {
            focusX = 0x52;
            return;
        }
    }

    /**
     * Restores every field to its initial value and forces a redraw.
     */
    public static void reset() {
        dialogShown = false;
        dialogStarted = false;
        mode = 0;
        focusX = 0x52;
        textId = -1;
        label = null;
        BuildingNames.layerDirty = true;
        GameScreen.needsRepaint = true;
    }
}
