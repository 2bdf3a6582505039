import javax.microedition.lcdui.Graphics;

/**
 * Background layer 0 of the map: the terrain grid, drawn under the buildings at the camera
 * position. Bottom tiles are drawn into it in world coordinates.
 */
final class Hud {
    /** layout[0] = {0, 0, columns, rows} of the terrain; a tile is 12 x 6 pixels. */
    static int[][] layout = {{0, 0, 40, 20}};
    /** The terrain values, row-major, as MapView.applyLayout reads them. */
    static byte[] cells = new byte[40 * 20];

    // Terrain colours by value: free grass, then the blocking kinds.
    private static final int[] colours = {0x5DA13A, 0x4F8F33, 0x3A6FD0, 0x3A6FD0, 0x6BAE44, 0x8A8A8A,
        0x8A8A8A, 0x8A8A8A, 0x8A8A8A, 0xC8B070, 0x3A6FD0, 0x3A6FD0, 0x66B048, 0xC8B070, 0x5DA13A,
        0x5DA13A, 0x5DA13A};

    /** Reads the terrain pack: a short column count, a short row count, then one byte a cell. */
    static void load(String name) {
        GameScreen.openResource(name);
        byte[] data = GameScreen.readBytesAt(0);
        GameScreen.closeResource();
        // The 4 header bytes come first. data must hold at least 4 + cols * rows bytes.
        int cols = GameScreen.readShort(data, 0);
        int rows = GameScreen.readShort(data, 2);
        layout = new int[][] {{0, 0, cols, rows}};
        cells = new byte[cols * rows];
        GameScreen.copyArray(data, 4, cells, 0, cells.length);
        // Map size in pixels, e.g. 40 x 20 tiles give 480 x 120.
        GameScreen.mapWidth = cols * 12;
        GameScreen.mapHeight = rows * 6;
    }

    /** The map record of type 1 sets the camera, held within the map. */
    static void setOrigin(int layer, int x, int y) {
        // scrollMap takes a relative move, so passing the difference from the current camera
        // places it at (x, y). The layer is not used.
        GameScreen.scrollMap(x - GameScreen.cameraX, y - GameScreen.cameraY);
    }

    /** Marks the layer for a full redraw. */
    static void show(int layer) {
        BuildingNames.layerDirty = true;
        GameScreen.needsRepaint = true;
    }

    /** Refreshes the HUD panel after its values changed. */
    static void updatePanel(int panel) {
        show(panel);
    }

    /** Paints the terrain seen by the camera below the 21-pixel HUD strip. */
    static void paint(Graphics g) {
        int cols = layout[0][2];
        int rows = layout[0][3];
        // Keeps tiles out of the 21-pixel HUD strip. The clip is reset to the full 128 x 128
        // screen after the loop, so later draws are not cut.
        g.setClip(0, 21, 128, 107);
        // One spare row and column on each side of the view. Each bound is clamped to the grid so
        // cells is never indexed outside it. Example: cameraY 30 gives rows 4 to min(rows - 1,
        // 23).
        int firstRow = Math.max(0, GameScreen.cameraY / 6 - 1);
        int lastRow = Math.min(rows - 1, (GameScreen.cameraY + 107) / 6 + 1);
        int firstCol = Math.max(0, GameScreen.cameraX / 12 - 1);
        int lastCol = Math.min(cols - 1, (GameScreen.cameraX + 128) / 12 + 1);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstCol; c <= lastCol; c++) {
                // The & 0xff reads the byte as 0 to 255, so a stored value above 127 does not turn
                // negative. Any value without a colour draws as value 0.
                int v = cells[r * cols + c] & 0xff;
                g.setColor(v < colours.length ? colours[v] : colours[0]);
                // World row r starts at pixel r * 6. The +21 moves it below the strip, matching
                // drawSprite.
                g.fillRect(c * 12 - GameScreen.cameraX, r * 6 - GameScreen.cameraY + 21, 12, 6);
            }
        }
        g.setClip(0, 0, 128, 128);
    }

    /** Draws a frame at a world position on layer 0. */
    static void drawSprite(int layer, Renderer r, int frame, int x, int y, int mode) {
        if (r != null) {
            r.drawFrame(GameScreen.backBuffer, frame, x - GameScreen.cameraX, y - GameScreen.cameraY + 21, mode, 0, 0);
        }
    }
}
