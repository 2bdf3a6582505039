/*
 * Turns per-layer descriptor records into drawing and button behaviour. loadScene decodes every
 * layer and builds the level-list tables from MapView; createSprites then attaches drivers from a
 * pool of 11 types with 10 slots each, and releaseSprites hands them back. Each frame, updateLayer
 * advances blinking, list scrolling and the menu panel slide, and paintScene picks a renderer by
 * layer index, most of which dispatch on descriptor kind to the line, rect, label and sprite
 * painters. handleInput sends key actions to a layer's kind-27 buttons; their [11] highlight and
 * the shared currentRow, currentTab, scrollOffset and state fields link input to drawing.
 * layerDirty is raised by input and cleared at the end of every paintScene call, and loadScene has
 * to run before any method that indexes the layers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen layout loader, renderer and input router.
 *
 * Loads the sprite descriptors of 21 screen layers from a binary resource,
 * keeps a pool of sprite drivers for them, paints each layer and routes
 * key input to the hit-testable sprites of the active layer.
 */
public final class BuildingNames implements Config, QuestHooks, Tables {

    // ── Sprite descriptors and driver pool ──────────────────────────────────

    /**
     * sprites[layer][index][field]:
     *   [0] kind  (21 line, 22 round rect, 23 rect, 24 text, 25 value text,
     *              26 bonus text, 27 sprite)
     *   [1] x offset
     *   [2] y offset
     *   [3] flags byte from the resource
     *   [4] number of extra data shorts that follow
     *   [5..] kind-specific data
     */
    private static short[][][] sprites = null;
    /**
     * Driver pool indexed [type][slot]; loadScene makes 11 types of 10 slots each, all null. Slot
     * 0 is the shared anchor filled for descriptors whose [8] is negative, and the other slots are
     * handed out by createSprites through slotIndex. Every painter and updater finds a
     * descriptor's driver at [[5]][[6]], so a descriptor must have been through createSprites
     * before it is drawn.
     */
    private static Sprite[][] spriteObjects = null;
    /**
     * Per type, the number of kind-27 descriptors that createSprites has processed. This includes
     * descriptors refused for lack of a slot. releaseSprites counts it down and frees the slot-0
     * anchor of the type once it reaches zero or less.
     */
    private static short[] spriteCounts = null;
    /**
     * Next numbered slot per type. loadScene starts it at 1 so that slot 0 stays reserved for the
     * anchor. createSprites post-increments it while it is below 10, so numbered slots run from 1
     * to 9. releaseSprites decrements it once for each numbered driver it frees.
     */
    private static short[] slotIndex = null;

    /** Resource file name for the screen currently being loaded. */
    private static String resourceName = null;

    /** Frame bounds scratch buffer {left, top, right, bottom}. */
    private static int[] frameBounds = new int[4];

    /**
     * Flipped every 8 frames of GameScreen.frameCounter by updateLayer(1); labels of frame 10
     * blink with it.
     */
    private static boolean blinkOn = true;

    // ── Menu panel slide state ──────────────────────────────────────────────

    /** Menu panel state: 0 closed, 1 closing, 2 opening, 3 open. */
    public static int state = 0;

    /** Current slide offset of the menu panel. */
    private static int slideOffset = 0;

    /** Slide target offset of the menu panel. */
    private static int slideTarget = 0;

    /** Slide step per frame. */
    private static int slideStep = 0;

    // ── Level list state ────────────────────────────────────────────────────

    public static int currentTab = 0;

    /** First visible entry of the level list. */
    public static int scrollOffset = 0;

    /** Pixel shift of the level list while scrolling. */
    private static int listShift = 0;

    /**
     * Level ids per list tab position, with room for 30 per tab. loadScene fills the first
     * tableSizes[tab] entries from field 4 of qualifying MapView definition rows. Readers index it
     * as levelIds[currentTab][scrollOffset + column].
     */
    public static int[][] levelIds;

    /**
     * Number of categories in categoryTabOrder for which MapView.countCompleteBlocks is positive.
     * It sizes levelIds, tableSizes and tableOffsets; when it is zero, loadScene builds none of
     * them.
     */
    private static int tableCount;

    /** Per-tab entry count. */
    static int[] tableSizes;

    /** Per-tab global offset; tableOffsets[tab] = sum of tableSizes[0..tab-1]. */
    private static int[] tableOffsets;

    /**
     * Index within the current tab of the entry whose detail rows and frame-2 card are shown,
     * compared against scrollOffset plus the column. It is -1 when nothing is selected. Tab
     * changes, arrow scrolls, a release and selectLevel reset it.
     */
    private static int selectedId = -1;

    /** True while a preselected entry is highlighted. */
    private static boolean selectionPending = false;

    /** Sprite index of the preselected entry. */
    private static int pendingIndex = 0;

    /** Menu action ([16]) of the last confirmed button. */
    public static int pendingAction = -1;

    /** Scratch copy of a text descriptor, adjusted before drawing. */
    private static short[] labelScratch = new short[15];

    /** Set when layer content changes; cleared by paintScene. */
    public static boolean layerDirty = true;

    /** Empty lots activated for an upgrade. */
    public static int pendingCount = 0;

    /** Set when the tutorial has ended. */
    public static boolean tutorialDone = false;

    public static final int[] flyTargetX = {708, 213, 7, 0, 7, 170, 7, 50};

    public static final int[] flyTargetY = {7, 30, 7, 0, 7, 7, 7, 88};

    /** Random tip text shown on the progress screen. */
    private static String tipText = null;

    // ── Marquee (scrolling text) state ──────────────────────────────────────

    private static int marqueeOffsetA = 0;
    /**
     * Offset of the second copy in drawMarqueeLabel. It trails the first copy by the text width
     * plus 5 pixels, so the two copies form a continuous loop.
     */
    private static int marqueeOffsetB = 0;
    /**
     * Which marquee copies drawMarqueeLabel moves and paints: 1 paints only copy A and 3 paints
     * both. drawMarqueeLabel sets it before every scrolling draw.
     */
    private static int marqueeMode = 0;
    /**
     * Pixel offset of the left copy used by drawScrollingText. It starts at 0 after resetMarquee,
     * and drawScrollingText counts it down by one on each draw that moves that copy.
     */
    private static int marqueeLeft = 0;
    /**
     * Pixel offset of the right copy used by drawScrollingText. It is set to the 48-pixel window
     * width when a cycle restarts, then counted down like marqueeLeft.
     */
    private static int marqueeRight = 0;
    /**
     * Recomputed on each drawScrollingText call: 1 moves and paints the left copy, 2 the right
     * copy, and 3 both copies.
     */
    private static int marqueeState = 0;

    /**
     * Subtracted from marqueeTimer on each scrolling drawMarqueeLabel call. After such a draw,
     * drawMarqueeLabel lowers it from 1 to 0, so the marquee only advances again once this field
     * is set to a non-zero value.
     */
    public static int defaultScrollStep = 1;

    /**
     * Countdown that drives the marquee phase. resetMarquee sets it to 10, and drawMarqueeLabel
     * derives copy A's offset from (box width + 5 - marqueeTimer) modulo the padded text width.
     */
    private static int marqueeTimer = 0;

    public static int levelNameOffset = 5;

    public static int focusIndex = 0;

    /**
     * Image that layer 11 or 20 button 0 drops on confirm when GameScreen.lowMemory is 1.
     */
    public static Image overlayImage = null;

    /** When set, the next text label is drawn with its highlighted frame. */
    private static boolean highlightNextLabel = false;

    /** Focused row of the active layer. */
    public static int currentRow = 0;

    /** Entry count of the current level-list tab. */
    public static int totalItems = 0;

    /**
     * Maps a list tab position to a MapView category. selectLevel searches it for a category, and
     * indexOfLevel and levelName compare it with levelId / 100. For example, level 400 has
     * category 4, which sits at tab position 1.
     */
    private static int[] categoryTabOrder = {0, 4, 1, 2, 3, 5};

    /**
     * Detail-row layouts per tab: {x offset, y offset, six fields copied to
     * descriptor [5..10], text id or -1}.
     */
    private static short[][][] detailRowLayouts = {{{9, 15, 23, 18, 0, 2, 0, 0, 7180}, {70, 16, 61, 18, 0, 3, 1, 0, -1},
            {9, 39, 36, 18, 0, 2, 0, 0, 7181}, {70, 39, 61, 18, 0, 3, 1, 0, -1}, {9, 63, 27, 18, 0, 2, 0, 0, 7182},
            {80, 63, 41, 18, 0, 3, 1, 0, -1}, {11, 82, 100, 14, 0, 4, 0, 0, -1}},
            {{9, 15, 33, 18, 0, 2, 0, 0, 7179}, {81, 16, 40, 18, 0, 3, 1, 0, -1}, {11, 34, 100, 14, 0, 4, 0, 0, -1}},
            {{9, 15, 36, 18, 0, 2, 0, 0, 7181}, {81, 16, 41, 18, 0, 3, 1, 0, -1}, {9, 39, 33, 18, 0, 2, 0, 0, 7183},
            {81, 40, 41, 18, 0, 3, 1, 0, -1}, {11, 58, 100, 14, 0, 4, 0, 0, -1}},
            {{9, 15, 35, 18, 0, 2, 0, 0, 7184}, {79, 15, 43, 18, 0, 3, 1, 0, -1}, {9, 39, 33, 18, 0, 2, 0, 0, 7183},
            {81, 40, 41, 18, 0, 3, 1, 0, -1}, {11, 58, 100, 14, 0, 4, 0, 0, -1}}, {{9, 15, 100, 18, 0, 3, 0, 0, -1}},
            {{9, 15, 34, 18, 0, 2, 0, 0, 7186}, {88, 16, 25, 18, 0, 3, 1, 0, -1}, {11, 34, 100, 18, 0, 4, 0, 0, 7187}}};

    /**
     * Number of entries collected per tab by loadScene, and the per-tab bound that
     * paintResultSprites walks. The collecting loop stops only once this many rows qualify, so
     * tableSizes[tab] ends equal to the count, for example 9 for tab 0.
     */
    private static final int[] tabItemCounts = {9, 4, 10, 4, 9};

    /** Focus row used for hit tests while a RunState dialog is shown. */
    private static int defaultRow = 2;

    // ══════════════════════════════════════════════════════════════════════════
    //  Sprite creation
    // ══════════════════════════════════════════════════════════════════════════

    public static boolean createSprites(int spriteType, boolean lazy) {
        // Non-incremental form: processes the whole layer from index 0 in one call and returns
        // true when the end is reached.
        return createSprites(spriteType, lazy, -1);
    }

    /**
     * Creates the drivers of a layer. With {@code startIndex != -1} creation starts
     * at that index and stops after the first sprite that did any work.
     */
    public static boolean createSprites(int spriteType, boolean lazy, int startIndex) {
        // A layer without descriptors counts as fully created, so loaders that step through layers
        // can move on.
        if (null == sprites[spriteType]) {
            return true;
        }

        // activeSprites grows by one when a descriptor claims its anchor or a numbered slot, and
        // by one more when a new driver is actually built. Incremental mode uses it to decide when
        // to stop.
        int i = startIndex == -1 ? 0 : startIndex;
        int activeSprites = 0;

        for (; i < sprites[spriteType].length; i++) {
            switch (sprites[spriteType][i][0]) {
                case 27:
                    // A negative [8] means the descriptor shares slot 0 of its type. [6] is forced
                    // to 0 so that paintSprite, tickSprite and releaseSprites reach the anchor.
                    if (sprites[spriteType][i][8] < 0) {
                        sprites[spriteType][i][6] = 0;
                        activeSprites++;

                        // The anchor is built once per type, and later slot-0 descriptors reuse
                        // it. SpriteFactory.wrapAt receives the kind and type, plus the lazy flag
                        // passed in.
                        if (null == spriteObjects[sprites[spriteType][i][5]][0]) {
                            spriteObjects[sprites[spriteType][i][5]][0] = SpriteFactory.wrapAt(
                                    sprites[spriteType][i][0],
                                    sprites[spriteType][i][5],
                                    lazy, false);

                            activeSprites++;
                        }
                    } else if (slotIndex[sprites[spriteType][i][5]] < 10) {
                        // The slot number is written back into [6]. paintSprite, getSpriteBounds,
                        // tickSprite and releaseSprites all find the driver through [5] and [6],
                        // so the resource value of [6] is replaced for every descriptor that gets
                        // a slot.
                        sprites[spriteType][i][6] = slotIndex[sprites[spriteType][i][5]]++;
                        activeSprites++;

                        // A driver that is still in the claimed slot is kept; only an empty slot
                        // gets a newly wrapped driver.
                        if (null == spriteObjects[sprites[spriteType][i][5]][sprites[spriteType][i][6]]) {
                            spriteObjects[sprites[spriteType][i][5]][sprites[spriteType][i][6]] = SpriteFactory.wrapAt(
                                    sprites[spriteType][i][0],
                                    sprites[spriteType][i][5],
                                    lazy, false);

                            // [7] below zero marks an animated sprite (paintSprite uses the same
                            // test). Its newly built driver starts in state [8], which is
                            // non-negative in this branch.
                            if (sprites[spriteType][i][7] < 0) {
                                spriteObjects[sprites[spriteType][i][5]][sprites[spriteType][i][6]].setState(
                                        sprites[spriteType][i][8], -1);
                            }

                            activeSprites++;
                        }
                    } else {
                        // Slot numbers run from 1 to 9, so a further numbered descriptor of the
                        // type is only logged. It gets no driver, and its [6] keeps the resource
                        // value, but it is still counted in spriteCounts below.
                        GameScreen.logMessage(new StringBuffer().append("s_playerCreatedCnt[").append(sprites[spriteType][i][5])
                                .append("] is over MAX_PLAYER_EACH_SPRITE(").append(10).toString());
                    }

                    // Counts every kind-27 descriptor of the type created so far. releaseSprites
                    // releases the slot-0 anchor when this count falls to zero.
                    spriteCounts[sprites[spriteType][i][5]]++;
                    break;
                default:
                    break;
            }

            // Incremental mode: with startIndex != -1 the call stops after the first descriptor that
            // claimed or created a driver, and GameScreen.pendingSkip goes up by one. Descriptors
            // of other kinds, and kind-27 ones over the slot limit, are passed over in the same
            // call.
            if (startIndex != -1 && activeSprites >= 1) {
                GameScreen.pendingSkip++;
                break;
            }
        }

        // True only when the loop ran off the end. A stop on the last descriptor still returns
        // false. A following call whose startIndex equals the layer length runs no iterations, returns
        // true and resets pendingSkip.
        if (i == sprites[spriteType].length) {
            GameScreen.pendingSkip = 0;
            return true;
        }

        return false;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Layer renderers
    // ══════════════════════════════════════════════════════════════════════════

    private static void paintLayer(Graphics canvas, int spriteType, int offsetX, int offsetY,
                                   short[][] layer) {
        // Generic renderer for layers that need no special casing: kinds 21 to 24 and 27 at the
        // given offset.
        if (layer == null) {
            return;
        }
        // paintScene clears layerDirty after every layer, so this layer is drawn only on calls
        // that follow a change that set the flag again.
        if (!layerDirty) {
            return;
        }

        for (int i = 0; i < layer.length; i++) {
            switch (layer[i][0]) {
                case 21:
                    drawLineSprite(canvas, offsetX, offsetY, layer[i]);
                    break;
                case 22:
                    fillRoundRectSprite(canvas, offsetX, offsetY, layer[i]);
                    break;
                case 23:
                    drawRectSprite(canvas, offsetX, offsetY, layer[i]);
                    break;
                case 24:
                    drawBlinkingLabel(canvas, spriteType, offsetX, offsetY, layer[i], null);
                    break;
                case 27:
                    paintSprite(canvas, spriteType, offsetX, offsetY, layer[i]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reset the marquee animation state.
     */
    public static void resetMarquee() {
        marqueeOffsetA = 0;
        marqueeOffsetB = 0;
        // marqueeTimer starts at 10, so the first scrolling drawMarqueeLabel call, with step 1,
        // computes its phase from 9.
        marqueeTimer = 10;
        marqueeMode = 0;
        marqueeLeft = 0;
        marqueeRight = 0;
        marqueeState = 0;
    }

    /**
     * Draws text at y 57; text wider than 48 pixels scrolls as two copies
     * inside a 48-pixel clip.
     */
    private static void drawScrollingText(Graphics g, int x, int y, int width, int height,
                                          int offsetX, int offsetY, int align, String text) {
        Renderer pFont = GameScreen.fonts[0];
        pFont.setFrame(2);

        if (text != null) {
            int scopeRight = 48;
            int scopeLeft = 0;

            int totalWidth;
            // Width is estimated as the first character's width times the length. With a 6-pixel
            // first character, a 10-character text counts as 60 pixels, which exceeds the 48-pixel
            // window and scrolls; an empty text would fail at charAt.
            if ((totalWidth = pFont.charWidth(text.charAt(0)) * text.length()) > (scopeRight - scopeLeft)) {
                GameScreen.fillRect(g, x, 57, 48, 12, true);
                // While both copies still reach the window's right edge, only one of them moves.
                // After a reset, left is 0 and right is 48, so state 1 moves the left copy. For a
                // 60-pixel text the left copy moves alone until its offset reaches -13, when 60 -
                // 13 drops below 48 and both copies scroll.
                if (totalWidth + marqueeLeft >= scopeRight - scopeLeft
                        && totalWidth + marqueeRight >= scopeRight - scopeLeft) {
                    if (marqueeLeft == marqueeRight
                            || (marqueeLeft == 0 && marqueeRight == 0)) {
                        marqueeLeft = 0;
                        marqueeRight = scopeRight - scopeLeft;
                    }
                    if (marqueeLeft < marqueeRight) {
                        marqueeState = 1;
                    } else {
                        marqueeState = 2;
                    }
                } else {
                    // Both copies scroll from here on. A copy whose whole width has passed the
                    // left edge (width below minus its offset) is moved back to x + 48, and this
                    // draw then moves and paints only the other copy.
                    marqueeState = 3;
                    if (totalWidth < -marqueeLeft) {
                        marqueeLeft = scopeRight - scopeLeft;
                        marqueeState = 2;
                    }
                    if (totalWidth < -marqueeRight) {
                        marqueeRight = scopeRight - scopeLeft;
                        marqueeState = 1;
                    }
                }
                switch (marqueeState) {
                    case 1:
                        marqueeLeft--;
                        pFont.drawString(g, text, x + marqueeLeft, 57, 0);
                        break;
                    case 2:
                        marqueeRight--;
                        pFont.drawString(g, text, x + marqueeRight, 57, 0);
                        break;
                    case 3:
                        marqueeLeft--;
                        marqueeRight--;
                        pFont.drawString(g, text, x + marqueeLeft, 57, 0);
                        pFont.drawString(g, text, x + marqueeRight, 57, 0);
                        break;
                    default:
                        break;
                }

                GameScreen.fillRect(g, 0, 0, 128, 128, true);
                return;
            }
            // Text that fits in the window is drawn once at x on the fixed row, without any
            // marquee state changes.
            pFont.drawString(g, text, x, 57, 0);
        }
    }

    /**
     * Plain draw: the type is [5], the frame is [7] (or [13] while a style-2 button is
     * highlighted), and the renderer frame comes from [9] or [13].
     */
    private static void paintSprite(Graphics g, int spriteType, int deltaX, int deltaY,
                                    short[] sprite) {
        paintSprite(g, spriteType, deltaX, deltaY, sprite, -1, -1, -1);
    }

    /**
     * Draws frameOverride for every state except a highlighted style-2 button, which keeps [7]
     * because highlightFrame is -1. A highlighted style-1 button gets no renderer-frame change
     * either, for the same reason.
     */
    private static void paintSpriteFrame(Graphics g, int spriteType, int deltaX, int deltaY,
                                         short[] sprite, int frameOverride) {
        paintSprite(g, spriteType, deltaX, deltaY, sprite, -1, frameOverride, -1);
    }

    /**
     * highlightFrame is used only while the button is highlighted: as the drawn frame for style
     * [12] == 2, and as the renderer frame for style [12] == 1.
     */
    private static void paintSpriteFrameRange(Graphics g, int spriteType, int deltaX, int deltaY,
                                              short[] sprite, int frameOverride, int highlightFrame) {
        paintSprite(g, spriteType, deltaX, deltaY, sprite, -1, frameOverride, highlightFrame);
    }

    /**
     * Paints a kind-27 sprite. Animated sprites ([7] &lt; 0, [8] &gt;= 0) are
     * positioned and applied through their driver; others are drawn as a
     * frame of the driver's renderer, placed according to [11] and [14].
     */
    private static void paintSprite(Graphics g, int spriteType, int deltaX, int deltaY,
                                    short[] sprite, int typeOverride, int frameOverride, int highlightFrame) {
        if (sprite == null) {
            return;
        }
        // Animated sprites ([7] < 0, [8] >= 0) are drawn by their driver at the descriptor
        // position shifted by (-12, +8). The renderer frame is set to [9] only for the draw and
        // then put back to 0, so the next draw through this driver starts from frame 0.
        if (sprite[7] < 0 && sprite[8] >= 0) {
            spriteObjects[sprite[5]][sprite[6]].renderer.setFrame(0);
            short animFrame;
            if ((animFrame = sprite[9]) >= 0
                    && animFrame < spriteObjects[sprite[5]][sprite[6]].renderer.frameCount) {
                spriteObjects[sprite[5]][sprite[6]].renderer.setFrame(animFrame);
            }
            spriteObjects[sprite[5]][sprite[6]].posX = sprite[1] + deltaX - 12;
            spriteObjects[sprite[5]][sprite[6]].posY = sprite[2] + deltaY + 8;
            spriteObjects[sprite[5]][sprite[6]].draw();
            spriteObjects[sprite[5]][sprite[6]].renderer.setFrame(0);
            return;
        }
        // typeOverride changes the driver pool, but the slot still comes from [6], so that pool
        // must hold a driver in the same slot. paintStageItems uses type 2 this way.
        int type = sprite[5];
        if (typeOverride >= 0) {
            type = typeOverride;
        }
        // Without an override the frame is [7], or [13] while highlighted ([11] == 1) with style
        // [12] == 2. With an override, a highlighted style-2 button uses highlightFrame (or keeps
        // [7] when it is negative), and anything else uses the override. For example,
        // paintSpriteFrameRange(..., 7, 15) draws frame 15 while highlighted and frame 7
        // otherwise.
        int frameIndex = sprite[7];
        if (frameOverride < 0) {
            if (sprite[11] == 1 && sprite[12] == 2) {
                frameIndex = sprite[13];
            }
        } else if (sprite[11] == 1 && sprite[12] == 2) {
            if (highlightFrame >= 0) {
                frameIndex = highlightFrame;
            }
        } else if (frameOverride >= 0) {
            frameIndex = frameOverride;
        }

        // [9] selects the renderer frame, which is separate from the drawn frame index. A value
        // outside 0 to frameCount - 1 leaves the renderer frame as it is.
        int rendererFrame = sprite[9];
        if (rendererFrame >= 0 && rendererFrame < spriteObjects[type][sprite[6]].renderer.frameCount) {
            spriteObjects[type][sprite[6]].renderer.setFrame(rendererFrame);
        }

        // A highlighted button with style [12] == 1 changes the renderer frame instead of the
        // drawn frame index: to [13], or to highlightFrame when an override is given.
        if (sprite[11] == 1 && sprite[12] == 1
                && (rendererFrame = frameOverride < 0 ? sprite[13] : highlightFrame) >= 0
                && rendererFrame < spriteObjects[type][sprite[6]].renderer.frameCount) {
            spriteObjects[type][sprite[6]].renderer.setFrame(rendererFrame);
        }

        // An unhighlighted sprite ([11] == 0) is always drawn at descriptor position plus layer
        // offset; a highlighted one takes its placement rule from [14].
        if (sprite[11] == 0) {
            spriteObjects[type][sprite[6]].renderer.drawFrame(
                    g, frameIndex, deltaX + sprite[1], deltaY + sprite[2], 0, 0, 0);
        } else {
            switch (sprite[14]) {
                case 0: {
                    if (GameScreen.screenId == 9) {
                        // On screen 9 the sprite ignores the layer origin; a
                        // lone entry on the last page shifts left by 60.
                        int horizontalOffset = 0;
                        if (GameScreen.screenId == 9) {
                            if (frameIndex == 1
                                    && sprite[17] == 25
                                    && GameScreen.selectedColumn == totalItems / 2
                                    && totalItems % 2 != 0) {
                                horizontalOffset = 60;
                            } else {
                                horizontalOffset = 0;
                            }
                        }
                        spriteObjects[type][sprite[6]].renderer.drawFrame(
                                g, frameIndex, sprite[1] - horizontalOffset, sprite[2], 0, 0, 0);
                        break;
                    }
                    spriteObjects[type][sprite[6]].renderer.drawFrame(
                            g, frameIndex, deltaX + sprite[1], deltaY + sprite[2], 0, 0, 0);
                    break;
                }
                // Placement 1 draws the frame through drawFrameWithTransform with the transform
                // code from [15], at descriptor position plus layer offset.
                case 1: {
                    spriteObjects[type][sprite[6]].renderer.drawFrameWithTransform(
                            g, frameIndex, sprite[1] + deltaX, sprite[2] + deltaY, 0, sprite[15]);
                    break;
                }
                // Placement 2: on layer 3 the y origin is fixed at 5 instead of deltaY, while x
                // keeps deltaX.
                case 2: {
                    int[] origin = new int[2];
                    origin[0] = deltaX;
                    origin[1] = deltaY;
                    if (spriteType == 3) {
                        origin[1] = 5;
                    }

                    // On screens 13, 14, 15, 23 and 25 the highlight is frame 9 drawn 4 px to the
                    // right. highlightNextLabel then makes the next text label use its highlighted font
                    // frame.
                    if (GameScreen.screenId != 13 && GameScreen.screenId != 23
                            && GameScreen.screenId != 14 && GameScreen.screenId != 15
                            && GameScreen.screenId != 25) {
                        // While the menu panel is open (state 3), a rectangle whose position and
                        // height come from the Tables arrays at GameScreen.selectedIndex is drawn
                        // on the back buffer. The sprite itself is then drawn without the layer
                        // origin.
                        if (state == 3) {
                            g.setColor(0xFFE8DC38);
                            int x = Tables.valuesA[GameScreen.selectedIndex] - 2;
                            int y = sprite[2] - Tables.valuesB[GameScreen.selectedIndex] + 1;
                            // Rectangle height is 19 minus the Tables.offsets entry: an offset of
                            // 3 gives a 16-pixel-high box, 17 pixels wide and starting 2 pixels
                            // left of the Tables.valuesA x.
                            int h = 20 - Tables.offsets[GameScreen.selectedIndex] - 1;
                            GameScreen.drawRect(GameScreen.backBuffer, x, y, 17, h, true);

                            spriteObjects[type][sprite[6]].renderer.drawFrame(
                                    g, frameIndex, sprite[1], sprite[2], 0, 0, 0);
                            break;
                        }

                        // On screen 9, highlighted placement-2 sprites also ignore the layer
                        // origin, like placement 0 on that screen.
                        if (GameScreen.screenId == 9) {
                            spriteObjects[type][sprite[6]].renderer.drawFrame(
                                    g, frameIndex, sprite[1], sprite[2], 0, 0, 0);
                            break;
                        }
                        spriteObjects[type][sprite[6]].renderer.drawFrame(
                                g, frameIndex, sprite[1] + origin[0], sprite[2] + origin[1], 0, 0, 0);
                        break;
                    }

                    highlightNextLabel = true;
                    spriteObjects[type][sprite[6]].renderer.drawFrame(
                            g, 9, sprite[1] + origin[0] + 4, sprite[2] + origin[1], 0, 0, 0);
                    break;
                }
                default:
                    break;
            }
        }

        // Each non-animated draw ends by returning the renderer to frame 0, so a frame chosen from
        // [9], [13] or highlightFrame does not carry over to the next descriptor that shares the
        // driver.
        spriteObjects[type][sprite[6]].renderer.setFrame(0);
    }

    private static void paintTitleLayer(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                        short[][] layer) {
        // Draws layer 16 at the screen origin on every call, without checking layerDirty, and
        // labels and sprites use layer 16 whatever spriteType is passed.
        if (layer == null) {
            return;
        }
        for (int i = 0; i < layer.length; i++) {
            switch (layer[i][0]) {
                case 22:
                    // hideOverlay suppresses round rects and sprites only; plain rects and labels
                    // are still drawn.
                    if (!GameScreen.hideOverlay) {
                        fillRoundRectSprite(canvas, 0, 0, layer[i]);
                    }
                    break;
                case 23:
                    // Rects tagged 999 in [11] are skipped while RunState.focusX is 82, and those
                    // tagged 888 while it is 18. These are the two button positions of the
                    // RunState dialog.
                    if (layer[i][11] == 999 && RunState.focusX == 82 || layer[i][11] == 888 && RunState.focusX == 18) {
                        break;
                    }
                    drawRectSprite(canvas, 0, 0, layer[i]);
                    break;
                case 24:
                    // The final descriptor of the layer is never drawn as a label, even when it is
                    // of kind 24.
                    if (i != layer.length - 1) {
                        drawBlinkingLabel(canvas, 16, 0, 0, layer[i], null);
                    }
                    break;
                case 27:
                    if (!GameScreen.hideOverlay) {
                        paintSprite(canvas, 16, 0, 0, layer[i]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void paintTextLayer(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                       short[][] layer) {
        if (layer == null) {
            return;
        }
        for (int i = 0; i < layer.length; i++) {
            // A full-screen GameScreen.fillRect call runs before every descriptor, not only before
            // the first.
            GameScreen.fillRect(canvas, 0, 0, GameScreen.viewWidth, GameScreen.viewHeight, true);
            switch (layer[i][0]) {
                case 21:
                    drawLineSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 22:
                    fillRoundRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 23:
                    drawRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 24:
                    drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], null);
                    break;
                // Value texts: [11] selects which GameScreen counter is formatted: 0 coins, 1
                // experience against goal, 2 statPrimary, 4 statSecondary, 5 population. Any other
                // selector, including 3, draws nothing.
                case 25: {
                    short[] sprite = layer[i];
                    if (sprite == null) {
                        break;
                    }
                    try {
                        switch (sprite[11]) {
                            case 0:
                                drawLabel(canvas, deltaX, deltaY, sprite, String.valueOf(GameScreen.coins));
                                continue;
                            case 1:
                                // Selector 1 shows "current / goal". At 50 coins or more the
                                // current value is replaced by the last entry of
                                // GameScreen.levelCaps. For example, 30 coins, experience 120 and
                                // goal 200 give "120 / 200".
                                drawLabel(canvas, deltaX, deltaY, sprite,
                                        new StringBuffer()
                                        .append(GameScreen.coins >= 50
                                                ? GameScreen.levelCaps[GameScreen.levelCaps.length - 1]
                                                : GameScreen.experience)
                                        .append(" / ").append(GameScreen.experienceGoal).toString());
                                continue;
                            case 2:
                                drawLabel(canvas, deltaX, deltaY, sprite, String.valueOf(GameScreen.statPrimary));
                                continue;
                            case 4:
                                drawLabel(canvas, deltaX, deltaY, sprite, String.valueOf(GameScreen.statSecondary));
                                continue;
                            case 5:
                                drawLabel(canvas, deltaX, deltaY, sprite, String.valueOf(GameScreen.population));
                                continue;
                            default:
                                continue;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                case 27:
                    paintSprite(canvas, spriteType, deltaX, deltaY, layer[i]);
                    break;
                default:
                    break;
            }
        }
    }

    /** Bottom menu bar with its slide-out panel. */
    private static void paintMenuItems(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                       short[][] layer) {
        if (layer == null) {
            return;
        }
        for (int i = 0; i < layer.length; i++) {
            switch (layer[i][0]) {
                case 21:
                    drawLineSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 22:
                    fillRoundRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 23:
                    drawRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 24:
                    drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], null);
                    break;
                case 27: {
                    short[] sprite = layer[i];
                    if (sprite == null) {
                        break;
                    }
                    // Type 3 descriptors form the bar itself. Type 7 descriptors belong to the
                    // sliding panel, and every other type is skipped.
                    if (3 == sprite[5]) {
                        switch (sprite[7]) {
                            case 0:
                                // Type 3 frame 0 is the panel background. It is drawn shifted by
                                // slideOffset while sliding (states 1 and 2), in place when
                                // open, and not at all when closed.
                                if (18 != GameScreen.screenId) {
                                    switch (state) {
                                        case 1:
                                        case 2:
                                            // While the panel slides, GameScreen.fillRect receives
                                            // the frame-0 bounds at the unshifted position before
                                            // the shifted draw.
                                            getSpriteBounds(deltaX, deltaY, sprite, sprite[5], sprite[7], frameBounds);
                                            GameScreen.fillRect(GameScreen.backBuffer, frameBounds[0], frameBounds[1],
                                                    frameBounds[2] - frameBounds[0], frameBounds[3] - frameBounds[1], true);
                                            paintSprite(canvas, spriteType, deltaX + slideOffset, deltaY, sprite);
                                            break;
                                        case 3:
                                            paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                continue;
                            // Frame 2 is the main action button, and what it shows depends on the
                            // selected world's state. In state 0 the base frame is swapped for
                            // frame 1 while the panel is closing or open (states 1 and 3). An icon
                            // follows: frame 7 with altIcon, otherwise 4, and frame 15 while
                            // highlighted.
                            case 2:
                                if (18 != GameScreen.screenId) {
                                    switch (GameScreen.getSelectedWorld().state) {
                                        case 0:
                                            if (state != 0 && 2 != state) {
                                                paintSpriteFrame(canvas, spriteType, deltaX, deltaY, sprite, 1);
                                            } else {
                                                paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                                            }
                                            if (GameScreen.altIcon) {
                                                paintSpriteFrameRange(canvas, spriteType, deltaX, deltaY, sprite, 7, 15);
                                                continue;
                                            }
                                            paintSpriteFrameRange(canvas, spriteType, deltaX, deltaY, sprite, 4, 15);
                                            continue;
                                        // In world state 1 the base button is not drawn: only icon
                                        // frame 5 and, with showExtraIcon, icon frame 9 appear,
                                        // each using frame 15 while highlighted.
                                        case 1:
                                            paintSpriteFrameRange(canvas, spriteType, deltaX, deltaY, sprite, 5, 15);
                                            if (GameScreen.showExtraIcon) {
                                                paintSpriteFrameRange(canvas, spriteType, deltaX, deltaY, sprite, 9, 15);
                                            }
                                            continue;
                                        // World state 2 shows icon 5 unless a quest is active,
                                        // then icon 7 or 4 like state 0, again without the base
                                        // button.
                                        case 2:
                                            if (!Quest.active) {
                                                paintSpriteFrameRange(canvas, spriteType, deltaX, deltaY, sprite, 5, 15);
                                            }
                                            if (GameScreen.altIcon) {
                                                paintSpriteFrameRange(canvas, spriteType, deltaX, deltaY, sprite, 7, 15);
                                                continue;
                                            }
                                            paintSpriteFrameRange(canvas, spriteType, deltaX, deltaY, sprite, 4, 15);
                                            continue;
                                        // World state 3 replaces the button with the soft-key
                                        // texts: no left text (id 0) and style 0.
                                        case 3:
                                            drawSoftKeys(canvas, 0, 10255, 0);
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                // On screen 18 the button appears only as icon 5, and only on
                                // tutorial page 1.
                                if (GameScreen.tutorialActive && GameScreen.tutorialPage == 1) {
                                    paintSpriteFrameRange(canvas, spriteType, deltaX, deltaY, sprite, 5, 15);
                                }
                                continue;
                            // Frame 6 is drawn by the shared call after this switch, but only when
                            // no quest is active, the screen is not 18 and the world state is not
                            // 0. handleInput applies the same gates before acting on it.
                            case 6:
                                if (!Quest.active && 18 != GameScreen.screenId
                                        && 0 != GameScreen.getSelectedWorld().state) {
                                    break;
                                }
                                continue;
                            // Other type-3 frames are drawn plainly except on screen 18.
                            default:
                                if (18 != GameScreen.screenId) {
                                    paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                                }
                                continue;
                        }
                    } else {
                        // Only type-7 descriptors outside screen 18 get past this point; anything
                        // else leaves the case without being drawn.
                        if (7 != sprite[5] || 18 == GameScreen.screenId) {
                            break;
                        }
                        // Panel items follow the panel: shifted by slideOffset while sliding,
                        // drawn in place through the shared call when open (state 3), and hidden
                        // when closed.
                        switch (state) {
                            case 1:
                            case 2:
                                paintSprite(canvas, spriteType, deltaX + slideOffset, deltaY, sprite);
                                continue;
                            case 3:
                                break;
                            default:
                                continue;
                        }
                    }
                    paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Layers 11 and 20: a full-screen fill and frame, then the generic kinds. Everything is
     * skipped unless layerDirty is set.
     */
    private static void paintFrameBorder(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                         short[][] layer) {
        if (layer == null) {
            return;
        }
        if (!layerDirty) {
            return;
        }
        GameScreen.fillRect(canvas, 0, 0, 128, 128, true);
        canvas.setColor(0x4B9429);
        GameScreen.drawRect(canvas, 0, 0, 128, 128, true);
        for (int i = 0; i < layer.length; i++) {
            switch (layer[i][0]) {
                case 21:
                    drawLineSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 22:
                    fillRoundRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 23:
                    drawRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 24:
                    drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], null);
                    break;
                case 27:
                    paintSprite(canvas, spriteType, deltaX, deltaY, layer[i]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Layer 12: the same framed layout with a different border colour, plus registration-dependent
     * labels and buttons.
     */
    private static void paintDarkFrame(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                       short[][] layer) {
        if (layer == null) {
            return;
        }
        if (!layerDirty) {
            return;
        }
        GameScreen.fillRect(canvas, 0, 0, 128, 128, true);
        canvas.setColor(0);
        GameScreen.drawRect(canvas, 0, 0, 128, 128, true);
        for (int i = 0; i < layer.length; i++) {
            switch (layer[i][0]) {
                case 21:
                    drawLineSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 22:
                    fillRoundRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 23:
                    drawRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 24:
                    // Labels with [13] from 0 to 2 depend on registration. A registered player
                    // sees text [11] with GameScreen.unlockCost filled in; otherwise text 10253
                    // replaces it.
                    switch (layer[i][13]) {
                        case 0:
                        case 1:
                        case 2: {
                            if (GameScreen.registered) {
                                String text = GameScreen.getLocalizedText(layer[i][11]);
                                drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i],
                                        GameScreen.formatMessage(text, new String[]{String.valueOf(GameScreen.unlockCost)}));
                                continue;
                            }
                            drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i],
                                    GameScreen.getLocalizedText(10253));
                            continue;
                        }
                        case 4:
                            drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], null);
                            continue;
                        default:
                            drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], null);
                            continue;
                    }
                case 27:
                    // Buttons whose action [16] is 4 stay hidden until registered, and
                    // handleDarkFrameInput also ignores them then.
                    if (4 == layer[i][16] && !GameScreen.registered) {
                        break;
                    }
                    paintSprite(canvas, spriteType, deltaX, deltaY, layer[i]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Layer 13: framed like layers 11 and 20, with labels and one button that depend on
     * isUnlocked.
     */
    private static void paintStatusFrame(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                         short[][] layer) {
        if (layer == null) {
            return;
        }
        if (!layerDirty) {
            return;
        }
        GameScreen.fillRect(canvas, 0, 0, 128, 128, true);
        canvas.setColor(0x4B9429);
        GameScreen.drawRect(canvas, 0, 0, 128, 128, true);
        for (int i = 0; i < layer.length; i++) {
            switch (layer[i][0]) {
                case 21:
                    drawLineSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 22:
                    fillRoundRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 23:
                    drawRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 24:
                    switch (layer[i][13]) {
                        case 0:
                        case 1:
                        case 2: {
                            if (GameScreen.registered) {
                                String text = GameScreen.getLocalizedText(layer[i][11]);
                                drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i],
                                        GameScreen.formatMessage(text, new String[]{String.valueOf(GameScreen.unlockCost)}));
                                continue;
                            }
                            drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i],
                                    GameScreen.getLocalizedText(10253));
                            continue;
                        }
                        // [13] 3 labels appear only when unlocked. Labels 4 and 5 show their own
                        // text when unlocked, and texts 10257 and 10260 when locked.
                        case 3:
                            if (isUnlocked()) {
                                drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], null);
                            }
                            continue;
                        case 4:
                            if (isUnlocked()) {
                                drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], null);
                                continue;
                            }
                            drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i],
                                    GameScreen.getLocalizedText(10257));
                            continue;
                        case 5:
                            if (isUnlocked()) {
                                drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], null);
                                continue;
                            }
                            drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i],
                                    GameScreen.getLocalizedText(10260));
                            continue;
                        default:
                            drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], null);
                            continue;
                    }
                case 27:
                    // The action-3 button is hidden while locked, and handleStatusFrameInput also
                    // rejects it then.
                    if (3 == layer[i][16] && !isUnlocked()) {
                        break;
                    }
                    paintSprite(canvas, spriteType, deltaX, deltaY, layer[i]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Layers 4, 5 and 6, drawn on every call without checking layerDirty.
     */
    private static void paintStageItems(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                        short[][] layer) {
        if (layer == null) {
            return;
        }
        GameScreen.fillRect(canvas, 0, 0, 128, 128, true);
        for (int i = 0; i < layer.length; i++) {
            switch (layer[i][0]) {
                case 23:
                    drawRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 24:
                    // On layer 5, labels with [13] == 0 show the fixed string "10" instead of
                    // their text id.
                    if (spriteType == 5 && layer[i][13] == 0) {
                        drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], "10");
                        break;
                    }
                    drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], null);
                    break;
                case 26:
                    // Descriptor 2 of layer 5 moves 20 pixels up when compactBonus is set and
                    // field 5 of the current quest is below 2.
                    if (spriteType == 5 && i == 2 && GameScreen.compactBonus
                            && QuestManager.initQuestTable[QuestManager.currentQuest][5] < 2) {
                        paintStageBonus(canvas, spriteType, deltaX, deltaY - 20, layer[i]);
                        break;
                    }
                    paintStageBonus(canvas, spriteType, deltaX, deltaY, layer[i]);
                    break;
                case 27: {
                    short[] sprite = layer[i];
                    if (spriteType == 4) {
                        paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                        break;
                    }
                    if (spriteType == 5) {
                        // [16] links a sprite to a stage slot, and the sprite is hidden once quest
                        // field 5 is at most the link. With field 5 equal to 2, links 0 and 1 show
                        // and link 2 hides; a negative link always passes this test.
                        short link = sprite[16];
                        short type = sprite[5];
                        short frame = sprite[7];
                        if (link >= 0 && QuestManager.initQuestTable[QuestManager.currentQuest][5] <= link) {
                            break;
                        }
                        // Type 5 frame 1 shows only when quest field link + 2 equals 5; a negative
                        // link therefore never shows it.
                        if (type == 5 && frame == 1) {
                            if (link >= 0 && QuestManager.initQuestTable[QuestManager.currentQuest][link + 2] == 5) {
                                paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                            }
                            break;
                        }
                        // Type 6 frame 0 is drawn from the type-2 driver in its slot, with the
                        // frame chosen by stage field link + 11. Values 8 and 12 give frame 12;
                        // 10, 17, 18 and 19 give frame 13. Anything else takes the frame from
                        // QuestManager.getCachedValue, and nothing is drawn when that is negative.
                        if (type == 6 && frame == 0) {
                            switch (QuestManager.initQuestTable[QuestManager.currentQuest][link + 11]) {
                                case 8:
                                case 12:
                                    paintSprite(canvas, spriteType, deltaX, deltaY, sprite, 2, 12, -1);
                                    continue;
                                case 10:
                                case 17:
                                case 18:
                                case 19:
                                    paintSprite(canvas, spriteType, deltaX, deltaY, sprite, 2, 13, -1);
                                    continue;
                                default: {
                                    int stageFrame;
                                    if ((stageFrame = QuestManager.getCachedValue(QuestManager.currentQuest, link)) >= 0) {
                                        paintSpriteFrame(canvas, spriteType, deltaX, deltaY, sprite, stageFrame);
                                    }
                                    continue;
                                }
                            }
                        }
                        paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                        break;
                    }
                    // Layer 6 sprites are drawn plainly. Kind-27 descriptors of any other layer
                    // passed here are not drawn.
                    if (spriteType == 6) {
                        paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** Stage bonus values ("+ n"), or the stage label for other descriptors. */
    private static void paintStageBonus(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                        short[] sprite) {
        if (sprite == null) {
            return;
        }
        // [7] == 7 marks the reward descriptor. The positive values among quest fields 26 to 28
        // are packed to the front and centred: fields 0, 40 and 15 give count 2, with "+ 40" at
        // deltaX - 35 and "+ 15" at deltaX + 35. Three values sit at -110, 0 and +110.
        if (sprite[7] == 7) {
            int first = QuestManager.initQuestTable[QuestManager.currentQuest][26];
            int second = QuestManager.initQuestTable[QuestManager.currentQuest][27];
            int third = QuestManager.initQuestTable[QuestManager.currentQuest][28];
            int count = 0;
            int[] values = new int[3];
            if (first > 0) {
                values[0] = first;
                count++;
            }
            if (second > 0) {
                values[count] = second;
                count++;
            }
            if (third > 0) {
                values[count] = third;
                count++;
            }
            // Fields 26 and 27 are copied into QuestManager on every draw of the reward
            // descriptor, even when they are zero.
            QuestManager.pendingReward2 = second;
            QuestManager.pendingReward1 = first;
            if (count == 1) {
                drawAlignedLabel(canvas, new StringBuffer().append("+ ").append(values[0]).toString(), deltaX, deltaY, sprite);
                return;
            }
            if (count == 2) {
                drawAlignedLabel(canvas, new StringBuffer().append("+ ").append(values[0]).toString(), deltaX - 35, deltaY, sprite);
                drawAlignedLabel(canvas, new StringBuffer().append("+ ").append(values[1]).toString(), deltaX + 35, deltaY, sprite);
                return;
            }
            if (count == 3) {
                drawAlignedLabel(canvas, new StringBuffer().append("+ ").append(values[0]).toString(), deltaX - 110, deltaY, sprite);
                drawAlignedLabel(canvas, new StringBuffer().append("+ ").append(values[1]).toString(), deltaX, deltaY, sprite);
                drawAlignedLabel(canvas, new StringBuffer().append("+ ").append(values[2]).toString(), deltaX + 110, deltaY, sprite);
            }
            return;
        }
        // Any other descriptor shows the quest text chosen by [7] and [12].
        drawAlignedLabel(canvas, QuestManager.getQuestText(sprite[7], sprite[12]), deltaX, deltaY, sprite);
    }

    /** Level list: two entries per page, with tabs, arrows and details. */
    private static void paintLevelList(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                       short[][] layer) {
        // Clipping is reset to the full 128 by 128 screen first. The list is drawn on every call
        // whether or not layerDirty is set.
        canvas.setClip(0, 0, 128, 128);
        if (layer == null) {
            return;
        }
        for (int i = 0; i < layer.length; i++) {
            // A lone entry on the last page hides the first column and moves
            // the second one onto its place.
            if (totalItems % 2 != 0 && GameScreen.selectedColumn == totalItems / 2) {
                if (i > 24 && i < 31) {
                    continue;
                }
                if (i > 30 && i < 36) {
                    // Descriptors 31 to 35 each take the deltaX that puts them on their
                    // counterpart six indices earlier. If descriptor 25 sits at x 10 and 31 at x
                    // 70, deltaX becomes -60. The deltaX parameter is overwritten for every
                    // descriptor while this page shows.
                    deltaX = layer[i - 6][1] - layer[i][1];
                } else {
                    deltaX = 0;
                }
            }
            switch (layer[i][0]) {
                case 21:
                    drawLineSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 22:
                    fillRoundRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 23:
                    drawRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 24: {
                    // Text ids below 8192 are tab captions, drawn only for the tab whose position
                    // is in [13]. Higher ids serve as bases for level names, the same base that
                    // levelName uses.
                    if (layer[i][11] < 8192) {
                        if (currentTab == layer[i][13]) {
                            drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], null);
                        }
                        break;
                    }
                    // Descriptor 12 always shows its own text, shifted horizontally by listShift.
                    if (i == 12) {
                        drawBlinkingLabel(canvas, spriteType, deltaX + listShift, deltaY, layer[i],
                                GameScreen.getLocalizedText(layer[i][11]));
                        break;
                    }
                    // The name text id is [11] plus the tab's global offset plus scrollOffset,
                    // while the bound check adds the column in [13]. Four spaces are appended to
                    // separate the marquee copies. Names appear only in hintMode 1, and only for
                    // the focused row 25 or 31, both using descriptor 29's box.
                    if (scrollOffset + layer[i][13] < tableSizes[currentTab]) {
                        String name = new StringBuffer()
                                .append(GameScreen.getLocalizedText(layer[i][11] + tableOffsets[currentTab] + scrollOffset))
                                .append("    ").toString();
                        if (GameScreen.hintMode == 1) {
                            if (currentRow == 25 && i == 29) {
                                drawMarqueeLabel(canvas, deltaX, deltaY, layer[29], name);
                            }
                            if (i == 35 && currentRow == 31) {
                                drawMarqueeLabel(canvas, deltaX, deltaY, layer[29], name);
                            }
                        }
                    }
                    break;
                }
                case 25:
                    // Descriptors 27 and 33 are the value texts of the left and right entry. When
                    // coins fall below the entry's field 18 and field 7 is not 1, a scrolling text
                    // 7188 with field 18 filled in replaces the value.
                    if (i == 27 && GameScreen.coins < MapView.getDefValue(levelIds[currentTab][scrollOffset], 18)
                            && MapView.getDefValue(levelIds[currentTab][scrollOffset], 7) != 1) {
                        String text = GameScreen.getLocalizedText(7188);
                        String required = String.valueOf(MapView.getDefValue(levelIds[currentTab][scrollOffset], 18));
                        drawScrollingText(canvas, 21, 57, 48, 12, 0, 0, 2,
                                GameScreen.formatMessage(text, new String[]{required}));
                        break;
                    }
                    if (i == 33 && GameScreen.coins < MapView.getDefValue(levelIds[currentTab][scrollOffset + 1], 18)
                            && MapView.getDefValue(levelIds[currentTab][scrollOffset + 1], 7) != 1) {
                        // On the lone-entry page the right entry's text moves 60 pixels left, the
                        // same shift that paintSprite applies to that card on screen 9.
                        int shift = 0;
                        if (totalItems % 2 != 0 && GameScreen.selectedColumn == totalItems / 2) {
                            shift = 60;
                        }
                        String text = GameScreen.getLocalizedText(7188);
                        String required = String.valueOf(MapView.getDefValue(levelIds[currentTab][scrollOffset + 1], 18));
                        drawScrollingText(canvas, 79 - shift, 57, 48, 12, 0, 0, 2,
                                GameScreen.formatMessage(text, new String[]{required}));
                        break;
                    }
                    paintLevelInfo(canvas, spriteType, deltaX, deltaY, layer[i]);
                    break;
                case 27:
                    // Sprites 26 and 32 hide under the same unaffordable test as the value texts,
                    // and sprite 38 appears only in hintMode 1.
                    if (i == 26 && GameScreen.coins < MapView.getDefValue(levelIds[currentTab][scrollOffset], 18)
                            && MapView.getDefValue(levelIds[currentTab][scrollOffset], 7) != 1
                            || i == 32 && GameScreen.coins < MapView.getDefValue(levelIds[currentTab][scrollOffset + 1], 18)
                            && MapView.getDefValue(levelIds[currentTab][scrollOffset + 1], 7) != 1
                            || i == 38 && GameScreen.hintMode != 1) {
                        break;
                    }
                    paintLevelSprite(canvas, spriteType, deltaX, deltaY, layer[i]);
                    break;
                default:
                    break;
            }
        }
    }

    /** Value texts of the level list, including the detail rows of the selected entry. */
    private static void paintLevelInfo(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                       short[] sprite) {
        if (sprite == null) {
            return;
        }
        try {
            // [11] selects the content: 0 and 2 are counters, 3 is the entry price, and 4 is the
            // detail block of the selected entry. Other selectors draw nothing.
            switch (sprite[11]) {
                case 0:
                    drawLabel(canvas, deltaX, deltaY, sprite, String.valueOf(GameScreen.statPrimary));
                    return;
                case 2:
                    drawLabel(canvas, deltaX, deltaY, sprite, String.valueOf(GameScreen.statSecondary));
                    return;
                case 3: {
                    int entry;
                    if ((entry = scrollOffset + sprite[13]) < tableSizes[currentTab]) {
                        int price;
                        // Prices above 100 are rounded down to a multiple of 100, so 1250 shows as
                        // 1200 while 100 stays 100.
                        if ((price = MapView.getDefValue(levelIds[currentTab][entry], 9)) > 100) {
                            price -= price % 100;
                        }
                        // With field 7 equal to 0 the price follows listShift. Otherwise it is
                        // drawn from a labelScratch copy at the unshifted position.
                        if (0 == MapView.getDefValue(levelIds[currentTab][entry], 7)) {
                            drawLabel(canvas, deltaX + listShift, deltaY, sprite, String.valueOf(price));
                            return;
                        }
                        GameScreen.copyShorts(sprite, 0, labelScratch, 0, sprite.length);
                        drawLabel(canvas, deltaX, deltaY, labelScratch, String.valueOf(price));
                        return;
                    }
                    return;
                }
                case 4: {
                    int entry;
                    // Details show only for the selected entry, that is when scrollOffset plus the
                    // column in [13] equals selectedId. Each row is a copy of this descriptor that
                    // prepareDetailRow moves and restyles.
                    if ((entry = scrollOffset + sprite[13]) != selectedId) {
                        break;
                    }
                    if (entry < tableSizes[currentTab]) {
                        switch (currentTab) {
                            case 0:
                                // Tab 0 rows follow detailRowLayouts[0]. Rows 0, 2 and 4 are
                                // captions. Row 1 is "low~high" from fields 10 and 11 (e.g.
                                // "3~7"), row 3 is field 15, row 5 field 12, and row 6 the
                                // duration of field 13.
                                for (int row = 0; row < detailRowLayouts[currentTab].length; row++) {
                                    prepareDetailRow(sprite, detailRowLayouts[currentTab][row]);
                                    switch (row) {
                                        case 0:
                                        case 2:
                                        case 4:
                                            drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                    GameScreen.getLocalizedText(detailRowLayouts[currentTab][row][8]));
                                            break;
                                        case 1: {
                                            int low = MapView.getDefValue(levelIds[currentTab][entry], 10);
                                            int high = MapView.getDefValue(levelIds[currentTab][entry], 11);
                                            drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                    new StringBuffer().append(low).append("~")
                                                    .append(high).toString());
                                            break;
                                        }
                                        case 3:
                                            drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                    String.valueOf(MapView.getDefValue(levelIds[currentTab][entry], 15)));
                                            break;
                                        case 5:
                                            drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                    String.valueOf(MapView.getDefValue(levelIds[currentTab][entry], 12)));
                                            break;
                                        case 6:
                                            drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                    formatDuration(MapView.getDefValue(levelIds[currentTab][entry], 13)));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                return;
                            // Tab 1 shows details only when field 21 is non-zero: a caption, field
                            // 19, and the duration formatted from field 13.
                            case 1:
                                if (0 != MapView.getDefValue(levelIds[currentTab][entry], 21)) {
                                    for (int row = 0; row < detailRowLayouts[currentTab].length; row++) {
                                        prepareDetailRow(sprite, detailRowLayouts[currentTab][row]);
                                        switch (row) {
                                            case 0:
                                                drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                        GameScreen.getLocalizedText(detailRowLayouts[currentTab][row][8]));
                                                break;
                                            case 1:
                                                drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                        String.valueOf(MapView.getDefValue(levelIds[currentTab][entry], 19)));
                                                break;
                                            case 2:
                                                drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                        formatDuration(MapView.getDefValue(levelIds[currentTab][entry], 13)));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    return;
                                }
                                return;
                            case 2:
                                // Tab 2: captions in rows 0 and 2, field 15, field 12, and the
                                // duration formatted from field 13.
                                for (int row = 0; row < detailRowLayouts[currentTab].length; row++) {
                                    prepareDetailRow(sprite, detailRowLayouts[currentTab][row]);
                                    switch (row) {
                                        case 0:
                                        case 2:
                                            drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                    GameScreen.getLocalizedText(detailRowLayouts[currentTab][row][8]));
                                            break;
                                        case 1:
                                            drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                    String.valueOf(MapView.getDefValue(levelIds[currentTab][entry], 15)));
                                            break;
                                        case 3:
                                            drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                    String.valueOf(MapView.getDefValue(levelIds[currentTab][entry], 12)));
                                            break;
                                        case 4:
                                            drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                    formatDuration(MapView.getDefValue(levelIds[currentTab][entry], 13)));
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                return;
                            case 3: {
                                // Tab 3 picks its rows from the entry's field 8. A value of 2 uses
                                // detailRowLayouts[3] with "+" in front of field 17; values other
                                // than 0 and 2 draw nothing.
                                switch (MapView.getDefValue(levelIds[currentTab][entry], 8)) {
                                    // Field 8 equal to 0 uses detailRowLayouts[5], but only its
                                    // caption rows 0 and 2 are drawn.
                                    case 0:
                                        for (int row = 0; row < detailRowLayouts[5].length; row++) {
                                            prepareDetailRow(sprite, detailRowLayouts[5][row]);
                                            switch (row) {
                                                case 0:
                                                case 2:
                                                    drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                            GameScreen.getLocalizedText(detailRowLayouts[5][row][8]));
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        return;
                                    case 2:
                                        for (int row = 0; row < detailRowLayouts[currentTab].length; row++) {
                                            prepareDetailRow(sprite, detailRowLayouts[currentTab][row]);
                                            switch (row) {
                                                case 0:
                                                case 2:
                                                    drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                            GameScreen.getLocalizedText(detailRowLayouts[currentTab][row][8]));
                                                    break;
                                                case 1:
                                                    drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                            new StringBuffer().append("+")
                                                            .append(MapView.getDefValue(levelIds[currentTab][entry], 17))
                                                            .toString());
                                                    break;
                                                case 3:
                                                    drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                            String.valueOf(MapView.getDefValue(levelIds[currentTab][entry], 12)));
                                                    break;
                                                case 4:
                                                    drawLabel(canvas, deltaX, deltaY, labelScratch,
                                                            formatDuration(MapView.getDefValue(levelIds[currentTab][entry], 13)));
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            }
                            // Tab 4 shows field 20 as a percentage followed by text 7185 in layout
                            // 4's single row, so 25 gives "25% " and then the text.
                            case 4: {
                                prepareDetailRow(sprite, detailRowLayouts[currentTab][0]);
                                int percent = MapView.getDefValue(levelIds[currentTab][entry], 20);
                                drawLabel(canvas, deltaX, deltaY, labelScratch,
                                        new StringBuffer().append(percent).append("% ")
                                        .append(GameScreen.getLocalizedText(7185)).toString());
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    return;
                }
                default:
                    return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /** Copies a text descriptor to the scratch buffer and applies a detail-row layout. */
    private static void prepareDetailRow(short[] sprite, short[] row) {
        // The row's first two values are added to x and y (x also gets listShift). row[2..7]
        // overwrite [5..10]: box width, box height, font, font frame, horizontal and vertical
        // alignment. Row {9, 15, 23, 18, 0, 2, 0, 0, 7180} moves the label 9 right and 15 down
        // into a 23 by 18 box using font 0, frame 2, left and top aligned. Descriptors longer than
        // 15 shorts do not fit labelScratch.
        GameScreen.copyShorts(sprite, 0, labelScratch, 0, sprite.length);
        labelScratch[1] += listShift + row[0];
        labelScratch[2] += row[1];
        GameScreen.copyShorts(row, 2, labelScratch, 5, 6);
    }

    private static void paintLevelSprite(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                         short[] sprite) {
        if (sprite == null) {
            return;
        }
        // [5] selects the type: 2 is drawn plainly, 4 covers cards and tabs, 6 the entry icons and
        // 9 the arrows. Anything else is drawn plainly.
        switch (sprite[5]) {
            case 2:
                paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                return;
            case 4:
                switch (sprite[7]) {
                    case 0:
                        // The card in column 0 first calls fillRect on the list area (0, 40, 128
                        // by 90), the same rectangle that Scroller.configure is given.
                        if (0 == sprite[16]) {
                            GameScreen.fillRect(canvas, 0, 40, 128, 90, true);
                        }
                        paintSprite(canvas, spriteType, deltaX + listShift, deltaY, sprite);
                        return;
                    // Frame 2 appears only on the card of the selected entry.
                    case 2:
                        if (scrollOffset + sprite[16] == selectedId) {
                            paintSprite(canvas, spriteType, deltaX + listShift, deltaY, sprite);
                            return;
                        }
                        return;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Tab buttons use frames 3 to 7. The active tab, whose position is in
                        // [16], gets a rectangle behind it and the page dots, and totalItems is
                        // refreshed here from tableSizes.
                        if (currentTab == sprite[16]) {
                            GameScreen.backBuffer.setColor(0xFFCEBB9A);
                            GameScreen.drawRect(GameScreen.backBuffer, sprite[1] - 3, sprite[2] - 2, 22, 24, true);
                            totalItems = tableSizes[currentTab];
                            // Page indicator dots, one per two entries.
                            int pages = totalItems % 2 == 0 ? totalItems / 2 : totalItems / 2 + 1;
                            // For 9 entries there are 5 pages, so startX = (128 - 40) / 2 = 44 and
                            // the dots sit at x 44, 52, 60, 68 and 76 on row 115; the selected
                            // column gets frame 13.
                            int startX = (128 - (pages << 3)) / 2;
                            for (int page = 0; page < pages; page++) {
                                if (GameScreen.selectedColumn == page) {
                                    SpriteFactory.cache[5].drawFrame(canvas, 13, startX + (page << 3), 115, 0, 0, 0);
                                } else {
                                    SpriteFactory.cache[5].drawFrame(canvas, 12, startX + (page << 3), 115, 0, 0, 0);
                                }
                            }
                            paintSpriteFrame(canvas, spriteType, deltaX, deltaY, sprite, sprite[7]);
                            return;
                        }
                        paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                        return;
                    case 8:
                        paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                        return;
                    default:
                        paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                        return;
                }
            case 6: {
                int entry;
                // The icon frame is the entry's global index, its position in the tab plus the
                // tab's offset: tab offset 9 and entry 2 give frame 11.
                if ((entry = scrollOffset + sprite[16]) < tableSizes[currentTab]) {
                    paintSpriteFrame(canvas, spriteType, deltaX + listShift, deltaY, sprite,
                            entry + tableOffsets[currentTab]);
                    return;
                }
                return;
            }
            case 9:
                // Arrows: the left one (frame 3) is active when scrollOffset is above 0, the right
                // one (frame 4) when more entries lie beyond the visible two. An active arrow
                // draws frame 1 or 2, and 42 or 43 while highlighted. handleInput checks the same
                // conditions.
                switch (sprite[7]) {
                    case 3:
                        if (scrollOffset > 0) {
                            paintSpriteFrameRange(canvas, spriteType, deltaX, deltaY, sprite, 1, 42);
                            return;
                        }
                        paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                        return;
                    case 4:
                        if (scrollOffset + 2 < tableSizes[currentTab]) {
                            paintSpriteFrameRange(canvas, spriteType, deltaX, deltaY, sprite, 2, 43);
                            return;
                        }
                        paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                        return;
                    default:
                        paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
                        return;
                }
            default:
                break;
        }
        paintSprite(canvas, spriteType, deltaX, deltaY, sprite);
    }

    private static void paintHint(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                  short[][] layer) {
        if (layer == null) {
            return;
        }
        if (!layerDirty) {
            return;
        }
        for (int i = 0; i < layer.length; i++) {
            switch (layer[i][0]) {
                case 21:
                    drawLineSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 22:
                    fillRoundRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 23:
                    drawRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 24:
                    // A negative text id in Quest.currentStep[1] ends the whole pass at the first
                    // label, so later descriptors are not drawn either.
                    if (Quest.currentStep[1] < 0) {
                        return;
                    }
                    drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i],
                            GameScreen.getLocalizedText(Quest.currentStep[1]));
                    break;
                case 27:
                    paintSprite(canvas, spriteType, deltaX, deltaY, layer[i]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Layer 8 is drawn on every call. Sprites appear only while Quest.currentStep[6] is 1, and
     * labels only when their [13] also equals currentStep[8].
     */
    private static void paintConditionalLayer(Graphics canvas, int spriteType, int deltaX, int deltaY,
                                              short[][] layer) {
        if (layer == null) {
            return;
        }
        for (int i = 0; i < layer.length; i++) {
            switch (layer[i][0]) {
                case 21:
                    drawLineSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 22:
                    fillRoundRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 23:
                    drawRectSprite(canvas, deltaX, deltaY, layer[i]);
                    break;
                case 24:
                    if (1 == Quest.currentStep[6] && layer[i][13] == Quest.currentStep[8]) {
                        drawBlinkingLabel(canvas, spriteType, deltaX, deltaY, layer[i], null);
                    }
                    break;
                case 27:
                    if (1 == Quest.currentStep[6]) {
                        paintSprite(canvas, spriteType, deltaX, deltaY, layer[i]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Points the quest hand cursor at the position of the current quest step. */
    public static void refreshCursor() {
        // currentStep[8] values 1 to 4 select driver states 0 to 3, and other values keep the
        // current state. The driver in pool [10][5] has to exist, so createSprites must have
        // filled that slot. It is moved to currentStep[9..10], drawn, and then advanced by
        // GameScreen.frameDelta.
        switch (Quest.currentStep[8]) {
            case 1:
                spriteObjects[10][5].setState(0, -1);
                break;
            case 2:
                spriteObjects[10][5].setState(1, -1);
                break;
            case 3:
                spriteObjects[10][5].setState(2, -1);
                break;
            case 4:
                spriteObjects[10][5].setState(3, -1);
                break;
            default:
                break;
        }

        spriteObjects[10][5].posX = Quest.currentStep[9];
        spriteObjects[10][5].posY = Quest.currentStep[10];
        spriteObjects[10][5].draw();
        spriteObjects[10][5].advance(GameScreen.frameDelta);
    }

    public static void paintScene(Graphics g, int phase, int deltaX, int deltaY) {
        if (null == sprites[phase]) {
            return;
        }

        // Layers 1 and 19 have no renderer here; only layerDirty is cleared for them.
        switch (phase) {
            case 0:
                paintLayer(g, phase, 0, 0, sprites[phase]);
                break;
            case 2:
                paintTextLayer(g, phase, 0, 0, sprites[phase]);
                // Painting layer 2 also clears GameScreen.needsRepaint.
                GameScreen.needsRepaint = false;
                break;
            case 3:
                paintLevelList(g, phase, 0, 0, sprites[phase]);
                break;
            case 4:
            case 6:
                paintStageItems(g, phase, 0, 0, sprites[phase]);
                break;
            case 5:
                paintStageItems(g, phase, 0, 0, sprites[phase]);
                break;
            case 7:
                paintHint(g, phase, 0, 0, sprites[phase]);
                break;
            case 8:
                paintConditionalLayer(g, phase, 0, 0, sprites[phase]);
                break;
            case 9:
                paintResultSprites(g, phase, 0, 0, sprites[phase]);
                // Every paint of layer 9 posts event -13 through GameScreen.postEvent.
                GameScreen.postEvent(-13);
                break;
            case 10:
                paintProgressBar(g, phase, 0, 0, sprites[phase]);
                break;
            case 11:
            case 20:
                paintFrameBorder(g, phase, 0, 0, sprites[phase]);
                // The soft keys are drawn on every call, even when the frame renderer skipped a
                // layer that was not dirty.
                drawSoftKeys(g, 10290, 10255, 1);
                break;
            case 12:
                paintDarkFrame(g, phase, 0, 0, sprites[phase]);
                break;
            case 13:
                paintStatusFrame(g, phase, 0, 0, sprites[phase]);
                break;
            case 14:
                paintResultDialog(g, sprites[phase]);
                break;
            case 15: {
                // Settings: sound and music toggles.
                short[][] layer = sprites[phase];
                // Settings content is redrawn only while layerDirty is set; the toggle handlers
                // set it so the on and off texts refresh.
                if (layer != null && layerDirty) {
                    GameScreen.fillRect(g, 0, 0, 128, 128, true);
                    g.setColor(0x4B9429);
                    GameScreen.drawRect(g, 0, 0, 128, 128, true);

                    for (int i1 = 0; i1 < layer.length; i1++) {
                        switch (layer[i1][0]) {
                            case 21:
                                drawLineSprite(g, 0, 0, layer[i1]);
                                break;
                            case 22:
                                fillRoundRectSprite(g, 0, 0, layer[i1]);
                                break;
                            case 23:
                                drawRectSprite(g, 0, 0, layer[i1]);
                                break;
                            case 24: {
                                String labelText;
                                // [13] 1 is the music line and 0 the sound line: text 10286 or
                                // 10285, followed by 10287 when enabled and 10288 when disabled.
                                // Other labels use their own text id.
                                if (1 == layer[i1][13]) {
                                    labelText = GameScreen.getLocalizedText(10286);
                                    if (SlotScheduler.musicEnabled) {
                                        labelText = new StringBuffer().append(labelText)
                                                .append(GameScreen.getLocalizedText(10287)).toString();
                                    } else {
                                        labelText = new StringBuffer().append(labelText)
                                                .append(GameScreen.getLocalizedText(10288)).toString();
                                    }
                                } else if (0 == layer[i1][13]) {
                                    labelText = GameScreen.getLocalizedText(10285);
                                    if (SlotScheduler.soundEnabled) {
                                        labelText = new StringBuffer().append(labelText)
                                                .append(GameScreen.getLocalizedText(10287)).toString();
                                    } else {
                                        labelText = new StringBuffer().append(labelText)
                                                .append(GameScreen.getLocalizedText(10288)).toString();
                                    }
                                } else {
                                    labelText = null;
                                }
                                drawBlinkingLabel(g, phase, 0, 0, layer[i1], labelText);
                                break;
                            }
                            case 27:
                                paintSprite(g, phase, 0, 0, layer[i1]);
                                break;
                            default:
                                break;
                        }
                    }
                }
                drawSoftKeys(g, 10290, 10255, 1);
                break;
            }
            case 16:
                paintTitleLayer(g, 16, 0, 0, sprites[phase]);
                break;
            case 17: {
                short[][] layer = sprites[phase];
                // Layer 17 is framed and drawn on every call, without a layerDirty check.
                if (layer != null) {
                    GameScreen.fillRect(g, 0, 0, 128, 128, true);
                    g.setColor(0x4B9429);
                    GameScreen.drawRect(g, 0, 0, 128, 128, true);

                    for (int i1 = 0; i1 < layer.length; i1++) {
                        switch (layer[i1][0]) {
                            case 21:
                                drawLineSprite(g, 0, 0, layer[i1]);
                                break;
                            case 22:
                                fillRoundRectSprite(g, 0, 0, layer[i1]);
                                break;
                            case 23:
                                drawRectSprite(g, 0, 0, layer[i1]);
                                break;
                            case 24:
                                drawBlinkingLabel(g, phase, 0, 0, layer[i1], null);
                                break;
                            case 27:
                                paintSprite(g, phase, 0, 0, layer[i1]);
                                break;
                            default:
                                break;
                        }
                    }
                }
                drawSoftKeys(g, 10290, 10255, 1);
                break;
            }
            case 18:
                // The menu bar is drawn only without a RunState dialog, outside screen 12 and
                // without hideTabs. During the tutorial, iconFont frame 12 is added at
                // Tables.iconX, y 118.
                if (!RunState.dialogShown && GameScreen.screenId != 12) {
                    if (!GameScreen.hideTabs) {
                        paintMenuItems(g, phase, 0, 0, sprites[phase]);
                    }
                    if (!GameScreen.hideTabs && GameScreen.tutorialActive) {
                        GameScreen.iconFont.drawFrame(g, 12, Tables.iconX, 118, 0, 0, 0);
                    }
                }
                break;
            default:
                break;
        }

        // Cleared after whichever layer was painted, so when several layers are painted in one
        // frame only the first one sees the flag as set. A layer with no descriptors returns
        // before reaching this line and leaves the flag alone.
        layerDirty = false;
    }

    /**
     * Draws the soft-key texts at the bottom. The right text is always text
     * 10255; {@code hint} is not used.
     */
    public static void drawSoftKeys(Graphics g, int leftTextId, int hint, int style) {
        // RunState.dialogStarted hides the soft keys. The left text sits at (4, 124) and the right at
        // (124, 124), bottom-anchored. The caller's font frame is restored afterwards.
        if (RunState.dialogStarted) {
            return;
        }
        int savedFrame = GameScreen.fonts[0].getFrame();
        GameScreen.fonts[0].setFrame(style);

        // A left text id of 0 leaves the left soft key empty.
        if (leftTextId != 0) {
            GameScreen.fonts[0].drawString(
                    g, GameScreen.getLocalizedText(leftTextId), 4, 124, Graphics.BOTTOM | Graphics.LEFT);
        }

        GameScreen.fonts[0].drawString(g,
                GameScreen.getLocalizedText(10255), 124, 124,
                Graphics.BOTTOM | Graphics.RIGHT);
        GameScreen.fonts[0].setFrame(savedFrame);
    }

    private static void paintResultSprites(Graphics canvas, int phase, int deltaX, int deltaY,
                                           short[][] layer) {
        if (layer == null) {
            return;
        }
        boolean eligible = false;
        int cellIndex = 0;

        // Looks for an entry that is unlocked at exactly the current value.
        for (int i = 0; i < 5 && !eligible; i++) {
            // cellIndex counts the entries checked before the match, so it ends as the match's
            // position across tabs. A match at tab 1, column 2 gives 9 + 2 = 11. Without a match,
            // eligible stays false and the icon is not drawn.
            for (int j = 0; j < tabItemCounts[i]; j++) {
                if (GameScreen.coins == MapView.getDefValue(levelIds[i][j], 18)
                        && MapView.getDefValue(levelIds[i][j], 7) != 1) {
                    eligible = true;
                    break;
                }
                cellIndex++;
            }
        }
        for (int i = 0; i < layer.length; i++) {
            switch (layer[i][0]) {
                case 24:
                    // Text 10275 appears only when an entry costs exactly the current coins.
                    // Descriptor text 12321 is replaced by text 10278, centred at (64, 108) in
                    // font frame 1.
                    if (10275 == layer[i][11]) {
                        if (eligible) {
                            drawBlinkingLabel(canvas, phase, deltaX, deltaY, layer[i], null);
                        }
                        break;
                    }
                    if (12321 == layer[i][11]) {
                        GameScreen.fonts[0].setFrame(1);
                        GameScreen.fonts[0].drawString(canvas, GameScreen.getLocalizedText(10278),
                                64, 108, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                    }
                    drawBlinkingLabel(canvas, phase, deltaX, deltaY, layer[i], null);
                    break;
                case 25: {
                    // Value texts show text 10252 with the coin count filled in.
                    String text = GameScreen.formatMessage(
                            GameScreen.getLocalizedText(10252),
                            new String[]{String.valueOf(GameScreen.coins)});
                    drawBlinkingLabel(canvas, phase, deltaX, deltaY, layer[i], text);
                    break;
                }
                case 27:
                    // The second-to-last sprite is drawn only when eligible, and the last
                    // descriptor's driver then draws frame cellIndex over its centre. The last
                    // sprite is never drawn on its own. A 20 by 16 frame with a 12-pixel-high icon
                    // puts the icon at x + 10, y + 8 + 6 - 8 = y + 6.
                    if (i >= layer.length - 2 && i != layer.length - 1) {
                        if (eligible) {
                            paintSprite(canvas, phase, deltaX, deltaY, layer[i]);

                            int frameWidth = spriteObjects[layer[i][5]][layer[i][6]]
                                    .renderer.getCharX(layer[i][7]);
                            int frameHeight = spriteObjects[layer[i][5]][layer[i][6]]
                                    .renderer.getCharY(layer[i][7]);
                            int centerX = layer[i][1] + frameWidth / 2;
                            int centerY = layer[i][2]
                                    + frameHeight / 2
                                    + spriteObjects[layer[i + 1][5]][layer[i + 1][6]]
                                    .renderer.getCharY(cellIndex) / 2 - 8;
                            spriteObjects[layer[i + 1][5]][layer[i + 1][6]]
                                    .renderer.drawFrame(canvas, cellIndex, centerX, centerY, 0, 0, 0);
                        }
                        break;
                    }
                    if (i != layer.length - 1) {
                        paintSprite(canvas, phase, deltaX, deltaY, layer[i]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void paintProgressBar(Graphics canvas, int phase, int deltaX, int deltaY,
                                         short[][] layer) {
        if (null == layer) {
            return;
        }

        for (int i = 0; i < layer.length; i++) {
            switch (layer[i][0]) {
                case 24:
                    // Labels and value texts end the whole pass when the layer is not dirty, so
                    // descriptors after them are skipped on those frames.
                    if (!layerDirty) {
                        return;
                    }
                    drawBlinkingLabel(canvas, phase, deltaX, deltaY, layer[i], null);
                    break;
                case 25:
                    if (!layerDirty) {
                        return;
                    }
                    // The tip is picked once with GameScreen.randomRange and kept until resetPanel
                    // clears it, so the text stays the same on every redraw.
                    if (tipText == null) {
                        tipText = GameScreen.getLocalizedText(4096 + GameScreen.randomRange(0, 10));
                    }
                    drawLabel(canvas, deltaX, deltaY, layer[i], tipText);
                    break;
                case 27: {
                    if (layerDirty) {
                        paintSprite(canvas, phase, deltaX, deltaY, layer[i]);
                        // Descriptor 0 also gets two nested rectangles, 124 by 84 at (2, 3) and
                        // 120 by 80 at (4, 5).
                        if (i == 0) {
                            GameScreen.backBuffer.setColor(0xFFBD7339);
                            GameScreen.drawRect(canvas, 2, 3, 124, 84, true);
                            GameScreen.backBuffer.setColor(0xFFFDF3C1);
                            GameScreen.drawRect(canvas, 4, 5, 120, 80, true);
                        }
                    }
                    canvas.setColor(0xF8A410);
                    // The bar scales progress over 12 steps to 98 pixels: progress 6 gives 49
                    // pixels at (12, 110). It is drawn on every call, and once for each kind-27
                    // descriptor, even when the layer is not dirty.
                    int width = 98 * GameScreen.progress / 12;
                    GameScreen.drawRect(canvas, 12, 110, width, 6, true);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** RunState dialog box with its message or item details and buttons. */
    private static void paintResultDialog(Graphics canvas, short[][] layer) {
        if (!RunState.dialogShown) {
            return;
        }

        // Mode 0 shows no dialog; modes 1 to 4 draw the box, and the buttons below cover modes 1,
        // 2 and 3.
        if (RunState.mode == 0) {
            return;
        }

        canvas.setColor(0xFF019702);
        GameScreen.fillRect(canvas, 4, 27, 124, 101, true);
        GameScreen.fillRoundRect(canvas, 4, 27, 120, 70, 10, 10, true);
        canvas.setColor(0xFFFBD13A);

        // Two outlines, each 1 pixel further inside: (4, 27, 120 by 70), then (5, 28, 118 by 68).
        for (int border = 0; border <= 1; border++) {
            int dWid = 120 - (border << 1);
            int dHgt = 70 - (border << 1);
            int dX = border + 4;
            int dY = border + 27;
            GameScreen.drawOutline(canvas, dX, dY, dWid, dHgt, 10, 10, true);
        }

        for (int i = 0; i < layer.length; i++) {
            switch (layer[i][0]) {
                case 24: {
                    // Any text other than 11305 is wrapped to 115 pixels and centred at (64, 53).
                    // Mode 4 adds a separator line on the back buffer at y 136.
                    if (RunState.textId != 11305) {
                        GameScreen.fonts[0].setFrame(layer[i][8]);
                        short[] lines = GameScreen.fonts[0].layoutText(RunState.label, 115, false);

                        GameScreen.fonts[0].drawTextLine(canvas, RunState.label, lines, 64, 53,
                                0, lines[0], Graphics.VCENTER | Graphics.HCENTER, -1, false);

                        if (RunState.mode == 4) {
                            GameScreen.backBuffer.setColor(0xFFFBD13A);
                            GameScreen.drawRect(GameScreen.backBuffer, 18, 136, 141, 1, true);
                        }
                        break;
                    }

                    // Text 11305 is the item-details view: the label as a title at y 35, then icon
                    // rows chosen by category.
                    if (RunState.mode == 4) {
                        GameScreen.backBuffer.setColor(0xFFFBD13A);
                        GameScreen.drawRect(GameScreen.backBuffer, 18, 96, 141, 1, true);
                        GameScreen.drawRect(GameScreen.backBuffer, 18, 136, 141, 1, true);
                    }

                    GameScreen.fonts[0].setFrame(0);
                    GameScreen.fonts[0].drawString(canvas, RunState.label, 64, 35,
                            Graphics.VCENTER | Graphics.HCENTER);

                    // currentRow 31 is the right-hand card, so the entry is scrollOffset + 1, the
                    // same rule that isFocusedEntryAffordable uses.
                    int offset = 0;
                    if (currentRow == 31) {
                        offset = 1;
                    }
                    Creep pm = null;
                    Renderer icons;
                    boolean showUpgradeP;
                    boolean showSpeed;
                    boolean showTime;
                    boolean showBounty;
                    int levelId;
                    // Outside screen 17 the rows follow the list tab. On screen 17 they follow the
                    // building that MapView finds 21 pixels above the cursor, whose kind then
                    // serves as the definition id.
                    if (GameScreen.screenId != 17) {
                        icons = SpriteFactory.cache[3];
                        showUpgradeP = currentTab == 0 || currentTab == 2;
                        showSpeed = currentTab == 1 || currentTab == 3;
                        showTime = currentTab != 4;
                        showBounty = currentTab == 2 || currentTab == 0;
                        levelId = levelIds[currentTab][scrollOffset + offset];
                    } else {
                        icons = SpriteFactory.cache[3];
                        pm = MapView.findBuildingAt(GameScreen.cursorX, GameScreen.cursorY - 21, 1);
                        showUpgradeP = pm.category == 0 || pm.category == 1;
                        showSpeed = pm.category == 4 || pm.category == 2;
                        showTime = pm.category != 3;
                        showBounty = pm.category == 1;
                        levelId = pm.kind;
                    }

                    // The upgrade and speed flags are never both true in either branch, so the
                    // shared slot at (16, 51) and (28, 46) shows only one of them.
                    if (showUpgradeP) {
                        icons.drawFrame(canvas, 17, 16, 51, 0, 0, 0);
                        GameScreen.fonts[0].drawString(canvas, " -" + MapView.getDefValue(levelId, 15), 28, 46, 0);
                    }

                    if (showSpeed) {
                        icons.drawFrame(canvas, 17, 16, 51, 0, 0, 0);
                        GameScreen.fonts[0].drawString(canvas, " +" + MapView.getDefValue(levelId, 19), 28, 46, 0);
                    }

                    if (showTime) {
                        // Time shown as HH:MM:SS.
                        icons.drawFrame(canvas, 16, 16, 67, 0, 0, 0);

                        int projectedSec;
                        if (GameScreen.screenId != 17) {
                            // The whole time as the map counts it down: field 13 is in tenths of a
                            // second, and a crop (tab 1) grows in field 13 / baseSpeed seconds.
                            projectedSec = MapView.getDefValue(levelId, 13) / (currentTab == 1 ? Creep.baseSpeed : 10);
                        } else if (pm.category == 4) {
                            // Buildings show their remaining time, from their limit minus elapsed
                            // divided by 1000: speedLimit for category 4, waitTicks otherwise.
                            projectedSec = (pm.speedLimit - pm.elapsed) / 1000;
                        } else {
                            projectedSec = (pm.waitTicks - pm.elapsed) / 1000;
                        }
                        int[] timeDigits = new int[6];
                        // Each unit is split into two digits: 3725 seconds gives 1 hour, 2 minutes
                        // and 5 seconds, displayed as " 01:02:05" at (28, 62).
                        timeDigits[0] = projectedSec / 3600 / 10;
                        timeDigits[1] = projectedSec / 3600 % 10;
                        timeDigits[2] = projectedSec / 60 % 60 / 10;
                        timeDigits[3] = projectedSec / 60 % 60 % 10;
                        timeDigits[4] = projectedSec % 60 / 10;
                        timeDigits[5] = projectedSec % 10;
                        GameScreen.fonts[0].drawString(canvas, " " + timeDigits[0] + timeDigits[1] + ":"
                                + timeDigits[2] + timeDigits[3] + ":" + timeDigits[4] + timeDigits[5], 28, 62, 0);
                    }

                    if (showBounty) {
                        icons.drawFrame(canvas, 12, 68, 51, 0, 0, 0);
                        GameScreen.fonts[0].drawString(canvas, " + " + MapView.getDefValue(levelId, 12), 80, 46, 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        Renderer font = GameScreen.fonts[0];
        font.setFrame(0);

        switch (RunState.mode) {
            case 1: {
                // Mode 1 has a single button at (49, 80) showing text 11270 in upper case, framed
                // by two outlines 1 and 2 pixels outside it.
                for (int j = 1; j <= 2; j++) {
                    GameScreen.backBuffer.setColor(-1);
                    int dHgt = 12 + (j << 1);
                    int dWid = 30 + (j << 1);
                    int dY = 80 - j;
                    int dX = 49 - j;
                    GameScreen.strokeRect(canvas, dX, dY, dWid, dHgt, true);
                }

                canvas.setColor(0xFFF47F32);
                GameScreen.drawRect(canvas, 49, 80, 31, 13, true);

                font.drawString(canvas,
                        GameScreen.getLocalizedText(11270).toUpperCase(), 64, 86,
                        Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            case 2:
            case 3: {
                canvas.setColor(0xFF404448);

                for (int j = 1; j <= 2; j++) {
                    GameScreen.backBuffer.setColor(-1);
                    // RunState.focusX is the x of the focused dialog button. The two buttons
                    // are drawn at x 18 and 82 and the outline is stroked at code - j, so only
                    // codes 18 and 82 frame a button. handleDialogKey maps the same two
                    // codes to results 3 and 4.
                    int dX = RunState.focusX - j;
                    int dHgt = 12 + (j << 1) - 1;
                    int dWid = 30 + (j << 1) - 1;
                    int dY = 80 - j;
                    GameScreen.strokeRect(canvas, dX, dY, dWid, dHgt, true);
                }

                canvas.setColor(0xFFF47F32);
                GameScreen.drawRect(canvas, 18, 80, 30, 12, true);

                font.drawString(canvas,
                        GameScreen.getLocalizedText(11268).toUpperCase(), 33, 86,
                        Graphics.VCENTER | Graphics.HCENTER);

                canvas.setColor(0xFFF47F32);
                GameScreen.drawRect(canvas, 82, 80, 30, 12, true);

                font.drawString(canvas,
                        GameScreen.getLocalizedText(11269).toUpperCase(), 97, 86,
                        Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            default:
                break;
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Primitive sprites (color in [7..9], size in [5..6])
    // ══════════════════════════════════════════════════════════════════════════

    private static void drawLineSprite(Graphics canvas, int deltaX, int deltaY, short[] sprite) {
        if (null == sprite) {
            return;
        }

        // The colour is packed as 0xRRGGBB from [7], [8] and [9]: 255, 128, 0 gives 0xFF8000.
        // Components above 255 would spill into the neighbouring byte.
        canvas.setColor(sprite[7] << 16 | sprite[8] << 8 | sprite[9]);

        int x1 = sprite[1] + deltaX;
        int y1 = sprite[2] + deltaY;
        int x2 = sprite[1] + sprite[5] + deltaX;
        int y2 = sprite[2] + sprite[6] + deltaY;
        // The line runs from the descriptor position to that position plus ([5], [6]).
        GameScreen.drawLine(GameScreen.backBuffer, x1, y1, x2, y2, true);
    }

    private static void fillRoundRectSprite(Graphics canvas, int deltaX, int deltaY, short[] sprite) {
        if (null == sprite) {
            return;
        }

        canvas.setColor(sprite[7] << 16 | sprite[8] << 8 | sprite[9]);

        int TLX = sprite[1] + deltaX;
        int TLY = sprite[2] + deltaY;
        // [5] and [6] are the width and height passed to GameScreen.strokeRect at the shifted
        // position.
        GameScreen.strokeRect(GameScreen.backBuffer, TLX, TLY, sprite[5], sprite[6], true);
    }

    private static void drawRectSprite(Graphics canvas, int deltaX, int deltaY, short[] sprite) {
        if (null == sprite) {
            return;
        }

        canvas.setColor(sprite[7] << 16 | sprite[8] << 8 | sprite[9]);

        int TLX = sprite[1] + deltaX;
        int TLY = sprite[2] + deltaY;

        // [5] and [6] are the width and height passed to GameScreen.drawRect.
        GameScreen.drawRect(canvas, TLX, TLY, sprite[5], sprite[6], true);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Per-frame updates
    // ══════════════════════════════════════════════════════════════════════════

    public static boolean isFocusedEntryAffordable() {
        // True only when the tab is not 4, the focused entry's id is not 400 and the coins cover
        // its field 18. currentRow 31 selects the right card, as in paintResultDialog.
        int offset = 0;
        if (currentRow == 31) {
            offset = 1;
        }
        boolean tooExpensive = GameScreen.coins < MapView.getDefValue(levelIds[currentTab][scrollOffset + offset], 18);
        if (currentTab != 4 && levelIds[currentTab][scrollOffset + offset] != 400 && !tooExpensive) {
            return true;
        }
        return false;
    }

    static void updateLayer(int spriteType) {
        if (null == sprites[spriteType]) {
            return;
        }
        // Only layers 1, 3, 8 and 18 have per-frame work.
        switch (spriteType) {
            case 1:
                if (sprites[spriteType] == null) {
                    break;
                }
                // blinkOn flips when frameCounter is a multiple of 8, so a blinking label keeps
                // each frame for 8 ticks.
                if (0 == GameScreen.frameCounter % 8) {
                    blinkOn = !blinkOn;
                }
                return;
            case 3:
                if (sprites[spriteType] == null) {
                    break;
                }
                // A Scroller movement marks the layer dirty so the level list redraws.
                if (Scroller.update()) {
                    layerDirty = true;
                }
                // Scroller.offsets[0] is in pixels, and step is the distance per entry. With
                // offset 150 and step 60, scrollOffset becomes 2 and listShift -30, shifting the
                // cards 30 pixels left while between entries.
                scrollOffset = Scroller.offsets[0] / Scroller.step;
                listShift = -(Scroller.offsets[0] % Scroller.step);
                // The page of two entries, lit among the dots; the list's last stop (entries 7
                // and 8 of 9) is the lone entry's page 4.
                GameScreen.selectedColumn = (scrollOffset + 1) / 2;
                return;
            case 8: {
                short[][] layer = sprites[spriteType];
                if (layer == null) {
                    return;
                }
                for (int i = 0; i < layer.length; i++) {
                    // Animated layer-8 sprites advance only while a quest is active and its step
                    // has a non-zero currentStep[8].
                    if (27 == layer[i][0] && layer[i][7] < 0 && layer[i][8] >= 0
                            && Quest.active && 0 != Quest.currentStep[8]) {
                        tickSprite(layer[i]);
                    }
                }
                break;
            }
            case 18: {
                short[][] layer = sprites[spriteType];
                if (layer == null) {
                    break;
                }
                for (int i = 0; i < layer.length; i++) {
                    // Type-3 bar items: animated ones advance, and frame 0 drives the panel slide.
                    if (27 == layer[i][0] && 3 == layer[i][5]) {
                        if (layer[i][7] < 0 && layer[i][8] >= 0) {
                            tickSprite(layer[i]);
                        } else {
                            switch (layer[i][7]) {
                                case 0: {
                                    if (1 != state && 2 != state) {
                                        break;
                                    }
                                    // Slide the menu panel towards its target.
                                    slideOffset += slideStep;
                                    if (Math.abs(slideTarget - slideOffset) < Math.abs(slideStep)) {
                                        state = 1 == state ? 0 : 3;
                                        slideOffset = 0;
                                        slideTarget = 0;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    // Every bar descriptor's [11] is rewritten each frame from currentRow,
                    // replacing whatever applySpriteState set during input.
                    layer[i][11] = i == currentRow ? (short) 1 : (short) 0;
                }
                return;
            }
            default:
                break;
        }
    }

    private static void tickSprite(short[] sprite) {
        if (sprite == null) {
            return;
        }
        // Advances the driver by GameScreen.frameDelta; the driver is found through [5] and [6].
        spriteObjects[sprite[5]][sprite[6]].advance(GameScreen.frameDelta);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Input
    // ══════════════════════════════════════════════════════════════════════════

    private static boolean handleDarkFrameInput(int spriteType, int deltaX, int deltaY, short[][] layer,
                                                int key, boolean confirm) {
        if (layer == null) {
            return false;
        }
        // Buttons are taken in descriptor order with screen rule 12, which compares currentRow
        // with the descriptor index. The method only ever returns false, so layer 12 never reports
        // input as consumed.
        for (int i = 0; i <= layer.length - 1; i++) {
            switch (layer[i][0]) {
                case 27: {
                    short[] sprite = layer[i];
                    if (sprite == null) {
                        break;
                    }
                    switch (sprite[16]) {
                        // Actions 0 to 2 remember the action. A registered player gets RunState
                        // dialog 10262; otherwise the view is cleared and screen 5 opens.
                        case 0:
                        case 1:
                        case 2:
                            if (applySpriteState(sprite, key, true, i, 12) && confirm) {
                                pendingAction = sprite[16];
                                if (GameScreen.registered) {
                                    RunState.start(1, 10262, true, true);
                                    continue;
                                }
                                GameScreen.clearView();
                                GameScreen.setScreen(5, true);
                            }
                            continue;
                        // Action 3 opens screen 15, and action 4 (registered only) opens screen
                        // 13.
                        case 3:
                            if (applySpriteState(sprite, key, true, i, 12) && confirm) {
                                pendingAction = sprite[16];
                                GameScreen.setScreen(15, true);
                            }
                            continue;
                        case 4:
                            if (GameScreen.registered && applySpriteState(sprite, key, true, i, 12) && confirm) {
                                pendingAction = sprite[16];
                                GameScreen.setScreen(13, true);
                            }
                            continue;
                        default:
                            applySpriteState(sprite, key, true, i, 12);
                            continue;
                    }
                }
                default:
                    break;
            }
        }
        return false;
    }

    private static boolean handleStatusFrameInput(int spriteType, int deltaX, int deltaY, short[][] layer,
                                                  int key, boolean confirm) {
        if (layer == null) {
            return false;
        }
        // Same layout as handleDarkFrameInput with screen rule 13; it also only returns false.
        for (int i = 0; i <= layer.length - 1; i++) {
            switch (layer[i][0]) {
                case 27: {
                    short[] sprite = layer[i];
                    if (sprite == null) {
                        break;
                    }
                    switch (sprite[16]) {
                        case 0:
                        case 1:
                        case 2:
                            // Actions 0 to 2 open RunState dialog 10265 for a registered player
                            // and otherwise screen 5. Action 3 opens screen 14 only when unlocked.
                            if (applySpriteState(sprite, key, true, i, 13) && confirm) {
                                pendingAction = sprite[16];
                                if (GameScreen.registered) {
                                    RunState.start(2, 10265, true, true);
                                    continue;
                                }
                                if (!isUnlocked()) {
                                    GameScreen.clearView();
                                    GameScreen.setScreen(5, true);
                                }
                            }
                            continue;
                        case 3:
                            if (isUnlocked() && applySpriteState(sprite, key, true, i, 13) && confirm) {
                                pendingAction = sprite[16];
                                GameScreen.setScreen(14, true);
                            }
                            continue;
                        default:
                            applySpriteState(sprite, key, true, i, 13);
                            continue;
                    }
                }
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Opens the level list, optionally on a category tab and scrolled to and
     * highlighting the given level id.
     */
    public static void selectLevel(int tab, int levelId) {
        state = 0;

        // tab is a category and is turned into its tab position: category 4 becomes position 1. A
        // negative or unknown category keeps currentTab.
        if (tab >= 0) {
            for (int i = 0; i < categoryTabOrder.length; i++) {
                if (tab == categoryTabOrder[i]) {
                    currentTab = i;
                    break;
                }
            }
        }

        scrollOffset = 0;

        // The Scroller is set up over the list area with one unit per entry of the current tab.
        Scroller.configure(0, 40, 128, 90, 1, 1, tableSizes[currentTab], 1, 2, 65);
        selectedId = -1;

        // Leaving for the list reverts a move in world state 1 and removes the selection in state
        // 2.
        switch (GameScreen.getSelectedWorld().state) {
            case 1:
                GameScreen.getSelectedWorld().revertMove();
                break;
            case 2:
                GameScreen.getSelectedWorld().removeSelected();
                break;
            default:
                break;
        }

        GameScreen.setScreen(9, true);

        if (levelId >= 0) {
            for (int i = 0; i < tableSizes[currentTab]; i++) {
                if (levelIds[currentTab][i] == levelId) {
                    // scrollOffset is read back from Scroller after the scroll instead of being
                    // set to i directly.
                    Scroller.scroll(i * Scroller.step);
                    scrollOffset = Scroller.offsets[0] / Scroller.step;

                    short[][] layer = sprites[3];
                    if (layer == null) {
                        return;
                    }

                    // The id is looked for in both visible columns. The matching card (kind 27,
                    // frame 0, column in [16]) is highlighted and remembered in pendingIndex, and
                    // handleInput clears it on the next input.
                    for (int column = 0; column < 2; column++) {
                        if (column + scrollOffset < tableSizes[currentTab]
                                && levelIds[currentTab][column + scrollOffset] == levelId) {
                            for (int j = 0; j < layer.length; j++) {
                                if (27 == layer[j][0]
                                        && 0 == layer[j][7]
                                        && column == layer[j][16]) {
                                    layer[j][11] = 1;
                                    selectionPending = true;
                                    pendingIndex = j;
                                    return;
                                }
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Text labels
    // ══════════════════════════════════════════════════════════════════════════

    /** Text label that scrolls as a marquee when wider than its box. */
    private static void drawMarqueeLabel(Graphics canvas, int x, int y, short[] sprite, String text) {
        int flags = 0;

        if (sprite == null) {
            return;
        }

        if (text == null) {
            return;
        }

        // [7] selects the font and [8] its frame when that frame exists.
        Renderer mFont = GameScreen.fonts[sprite[7]];
        mFont.setFrame(0);

        if (sprite[8] >= 0 && sprite[8] < mFont.frameCount) {
            mFont.setFrame(sprite[8]);
        }

        // Same highlight rule as drawBlinkingLabel; the flag is consumed here too.
        if (highlightNextLabel) {
            highlightNextLabel = false;

            if (sprite[8] < mFont.frameCount) {
                if (GameScreen.screenId == 13 && sprite[8] == 2) {
                    mFont.setFrame(sprite[8]);
                } else if (sprite[8] + 1 < mFont.frameCount) {
                    mFont.setFrame(sprite[8] + 4);
                } else {
                    mFont.setFrame(0);
                }
            } else {
                mFont.setFrame(1);
            }
        }

        switch (sprite[9]) {
            case 0:
                flags = Graphics.LEFT;
                break;
            case 1:
                flags = Graphics.HCENTER;
                x += sprite[5] >> 1;
                break;
            case 2:
                flags = Graphics.RIGHT;
                x += sprite[5];
                break;
            default:
                break;
        }

        switch (sprite[10]) {
            case 0:
                flags |= Graphics.TOP;
                break;
            case 1:
                flags |= Graphics.VCENTER;
                y += sprite[6] >> 1;
                break;
            case 2:
                flags |= Graphics.BOTTOM;
                y += sprite[6];
                break;
            default:
                break;
        }

        if (text != null) {
            int textWidth = 0;
            int length = text.length();

            for (int i = 0; i < length; i++) {
                textWidth += mFont.charWidth(text.charAt(i));
            }

            // The padded width adds a 5-pixel gap. Box 60 with text 95 gives a cycle of 100; after
            // a reset the timer drops to 9, (60 + 5 - 9) % 100 = 56 is not above 60, so A = 4, B =
            // 4 - 100 = -96 and mode 3 draws both copies one pixel further left.
            if (textWidth > sprite[5]) {
                textWidth += 5;
                marqueeTimer -= defaultScrollStep;
                marqueeOffsetA = (-marqueeTimer + sprite[5] + 5) % textWidth;

                if (marqueeOffsetA > sprite[5]) {
                    marqueeOffsetA = sprite[5] - marqueeOffsetA;
                    marqueeMode = 1;
                } else if (marqueeOffsetA <= sprite[5]) {
                    marqueeOffsetA = sprite[5] - marqueeOffsetA;
                    marqueeOffsetB = marqueeOffsetA - textWidth;
                    marqueeMode = 3;
                }

                GameScreen.fillRect(canvas, sprite[1], sprite[2] + y, sprite[5], sprite[6] + 15, true);

                switch (marqueeMode) {
                    case 1:
                        marqueeOffsetA--;
                        mFont.drawString(canvas, text, sprite[1] + marqueeOffsetA, sprite[2] + y, Graphics.LEFT);
                        break;
                    case 2:
                        marqueeOffsetB--;
                        mFont.drawString(canvas, text, sprite[1] + marqueeOffsetB, sprite[2] + y, Graphics.LEFT);
                        break;
                    case 3:
                        marqueeOffsetA--;
                        marqueeOffsetB--;
                        mFont.drawString(canvas, text, sprite[1] + marqueeOffsetA, sprite[2] + y, Graphics.LEFT);
                        mFont.drawString(canvas, text, sprite[1] + marqueeOffsetB, sprite[2] + y, Graphics.LEFT);
                        break;
                    default:
                        break;
                }

                // A step of 1 is used for a single scrolling draw and then dropped to 0.
                if (1 == defaultScrollStep) {
                    defaultScrollStep = 0;
                }
            } else {
                // Text that fits is drawn once, anchored by the alignment flags computed above.
                mFont.drawString(canvas, text, sprite[1] + x, sprite[2] + y, flags);
            }

            GameScreen.fillRect(canvas, 0, 0, 128, 128, true);
        }

        mFont.setFrame(0);
    }

    /** Text label; without override text, [11] is the text id. */
    private static void drawBlinkingLabel(Graphics canvas, int phase, int sprX, int sprY, short[] sprite,
                                          String overrideText) {
        String label = null;
        int flags = 0;

        if (sprite == null) {
            return;
        }

        Renderer mFont = GameScreen.fonts[sprite[7]];
        mFont.setFrame(0);

        // [8] equal to 10, when the font has no such frame, blinks between frames 3 and 2
        // following blinkOn.
        if (sprite[8] >= 0 && sprite[8] < mFont.frameCount) {
            mFont.setFrame(sprite[8]);
        } else if (sprite[8] == 10) {
            if (blinkOn) {
                mFont.setFrame(3);
            } else {
                mFont.setFrame(2);
            }
        }

        // highlightNextLabel is set by a highlighted sprite in paintSprite and consumed by the first
        // label drawn after it. The font frame becomes [8] + 4, except that frame 2 on screen 13
        // stays 2. A [8] that is the font's last frame gives 0, and one past the font's frames
        // gives 1.
        if (highlightNextLabel) {
            highlightNextLabel = false;

            if (sprite[8] < mFont.frameCount) {
                if (GameScreen.screenId == 13 && sprite[8] == 2) {
                    mFont.setFrame(sprite[8]);
                } else if (sprite[8] + 1 < mFont.frameCount) {
                    mFont.setFrame(sprite[8] + 4);
                } else {
                    mFont.setFrame(0);
                }
            } else {
                mFont.setFrame(1);
            }
        }

        // [9] aligns horizontally inside the box width [5]: 0 left, 1 centre, 2 right. [10] does
        // the same vertically with height [6]. With [5] 100 and [9] 1, the anchor moves 50 pixels
        // right and uses HCENTER.
        switch (sprite[9]) {
            case 0:
                flags = Graphics.LEFT;
                break;
            case 1:
                flags = Graphics.HCENTER;
                sprX += sprite[5] >> 1;
                break;
            case 2:
                flags = Graphics.RIGHT;
                sprX += sprite[5];
                break;
            default:
                break;
        }

        switch (sprite[10]) {
            case 0:
                flags |= Graphics.TOP;
                break;
            case 1:
                flags |= Graphics.VCENTER;
                sprY += sprite[6] >> 1;
                break;
            case 2:
                flags |= Graphics.BOTTOM;
                sprY += sprite[6];
                break;
            default:
                break;
        }

        // Without override text, a non-negative [11] is looked up as a text id, and a negative one
        // draws nothing.
        if (overrideText == null) {
            if (sprite[11] >= 0) {
                label = GameScreen.getLocalizedText(sprite[11]);
            }
        } else {
            label = overrideText;
        }

        if (label != null) {
            short[] lines = mFont.layoutText(label, sprite[5], false);
            mFont.drawTextLine(canvas, label, lines, sprX + sprite[1], sprY + sprite[2],
                    0, 999, flags, -1, false);
        }

        // The font is left at frame 0, not at the frame it had before; drawSoftKeys and
        // drawAlignedLabel restore the earlier frame instead.
        mFont.setFrame(0);
    }

    private static void drawLabel(Graphics canvas, int sprX, int sprY, short[] sprite, String overrideText) {
        int flags = 0;

        if (sprite == null) {
            return;
        }

        // Nothing is drawn without an override text. Unlike drawBlinkingLabel, [11] is not used as
        // a text id, and highlightNextLabel is neither read nor cleared.
        if (overrideText == null) {
            return;
        }

        Renderer mFont = GameScreen.fonts[sprite[7]];
        mFont.setFrame(0);

        if (sprite[8] >= 0 && sprite[8] < mFont.frameCount) {
            mFont.setFrame(sprite[8]);
        }

        switch (sprite[9]) {
            case 0:
                flags = Graphics.LEFT;
                break;
            case 1:
                flags = Graphics.HCENTER;
                sprX += sprite[5] >> 1;
                break;
            case 2:
                flags = Graphics.RIGHT;
                sprX += sprite[5];
                break;
            default:
                break;
        }

        switch (sprite[10]) {
            case 0:
                flags |= Graphics.TOP;
                break;
            case 1:
                flags |= Graphics.VCENTER;
                sprY += sprite[6] >> 1;
                break;
            case 2:
                flags |= Graphics.BOTTOM;
                sprY += sprite[6];
                break;
            default:
                break;
        }

        if (overrideText != null) {
            short[] lines = mFont.layoutText(overrideText, sprite[5], false);
            mFont.drawTextLine(canvas, overrideText, lines, sprX + sprite[1], sprY + sprite[2],
                    0, 999, flags, -1, false);
        }

        mFont.setFrame(0);
    }

    /** Text label with font in [8], frame in [9] and alignment in [10..11]. */
    private static void drawAlignedLabel(Graphics canvas, String label, int sprX, int sprY, short[] sprite) {
        if (label == null) {
            return;
        }

        int flags = 0;
        Renderer mFont = GameScreen.fonts[sprite[8]];
        int savedFrame = mFont.getFrame();
        mFont.setFrame(0);

        if (sprite[9] >= 0 && sprite[9] < mFont.frameCount) {
            mFont.setFrame(sprite[9]);
        }

        switch (sprite[10]) {
            case 0:
                flags = Graphics.LEFT;
                break;
            case 1:
                flags = Graphics.HCENTER;
                sprX += sprite[5] >> 1;
                break;
            case 2:
                flags = Graphics.RIGHT;
                sprX += sprite[5];
                break;
            default:
                break;
        }

        switch (sprite[11]) {
            case 0:
                flags |= Graphics.TOP;
                break;
            case 1:
                flags |= Graphics.VCENTER;
                sprY += sprite[6] >> 1;
                break;
            case 2:
                flags |= Graphics.BOTTOM;
                sprY += sprite[6];
                break;
            default:
                break;
        }

        short[] lines = mFont.layoutText(label, sprite[5], false);
        mFont.drawTextLine(canvas, label, lines, sprX + sprite[1], sprY + sprite[2],
                0, 999, flags, -1, false);
        // Unlike the other label drawers, the font's previous frame is restored here.
        mFont.setFrame(savedFrame);
    }

    /** Key handling of the RunState dialog; returns the chosen button code or 0. */
    public static int handleDialogKey(int key) {
        if (!RunState.dialogShown) {
            return 0;
        }

        if (RunState.mode == 0) {
            return 0;
        }

        switch (RunState.mode) {
            case 1:
            case 4:
                // In mode 1, and in the building info of mode 4 that has no button, a key other
                // than 2 falls into the two-button case. That case also acts only on key 2, so the
                // call returns 0 and leaves the dialog as it is.
                if (key == 2) {
                    RunState.reset();
                    return 2;
                }
                // fall through
            case 2:
            case 3:
                if (key == 2) {
                    switch (RunState.focusX) {
                        case 18:
                            // After texts 10264 and 10284 the dialog is not reset here, although
                            // the button result is still returned.
                            if (RunState.textId != 10264 && RunState.textId != 10284) {
                                RunState.reset();
                            }
                            return 3;
                        case 82:
                            if (RunState.textId != 10264 && RunState.textId != 10284) {
                                RunState.reset();
                            }
                            return 4;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        return 0;
    }

    public static void startNotice() {
        // Opens RunState mode 1 with text 11265.
        RunState.start(1, 11265, true, true);
    }

    /**
     * Updates the highlight ([11]) of a hit-testable sprite ([10] == 1) and
     * returns whether it is the focused row of the given screen.
     */
    private static boolean applySpriteState(short[] sprite, int action, boolean enabled, int index, int screen) {
        if (sprite == null) {
            return false;
        }
        // Only hit-testable sprites ([10] == 1) whose type pool exists take part. screen picks the
        // focus rule: 3, 12, 13, 15 and 18 compare currentRow with index; 11 does the same unless
        // RunState.dialogStarted is set, in which case it uses defaultRow. Any other value is never
        // focused.
        if (1 == sprite[10] && null != spriteObjects[sprite[5]]) {
            boolean focused = false;
            switch (screen) {
                case 3:
                case 12:
                case 13:
                case 15:
                case 18:
                    focused = currentRow == index;
                    break;
                case 11:
                    if (!RunState.dialogStarted) {
                        focused = currentRow == index;
                        break;
                    }
                    focused = defaultRow == index;
                    break;
                default:
                    break;
            }
            // When enabled, action 1 sets the highlight to focus, action 2 clears it, and action 3
            // sets it to focus and returns false. When disabled, the highlight is cleared. Any
            // change to [11] sets layerDirty.
            if (enabled) {
                switch (action) {
                    case 1: {
                        short old = sprite[11];
                        sprite[11] = (short) (focused ? 1 : 0);
                        if (old != sprite[11]) {
                            layerDirty = true;
                        }
                        break;
                    }
                    case 2: {
                        short old = sprite[11];
                        sprite[11] = 0;
                        if (old != sprite[11]) {
                            layerDirty = true;
                        }
                        break;
                    }
                    case 3: {
                        short old = sprite[11];
                        sprite[11] = (short) (focused ? 1 : 0);
                        if (old != sprite[11]) {
                            layerDirty = true;
                        }
                        return false;
                    }
                    default:
                        break;
                }
            } else {
                short old = sprite[11];
                sprite[11] = 0;
                if (old != sprite[11]) {
                    layerDirty = true;
                }
                if (3 == action) {
                    return false;
                }
            }
            // The focus result is returned for every action except 3, even when disabled. Callers
            // that pass enabled false therefore still consume the key on a focused button without
            // acting.
            return focused;
        }
        return false;
    }

    private static boolean setSpriteState(short[] sprite, int action, boolean enabled) {
        if (sprite == null) {
            return false;
        }
        // No focus test here: actions 1 and 3 highlight, and 2 clears. Every hit-testable sprite
        // returns true except on action 3, so the first one reached in a scan stops it.
        if (1 == sprite[10] && null != spriteObjects[sprite[5]]) {
            switch (action) {
                case 1: {
                    short old = sprite[11];
                    sprite[11] = 1;
                    if (old != sprite[11]) {
                        layerDirty = true;
                    }
                    break;
                }
                case 2: {
                    short old = sprite[11];
                    sprite[11] = 0;
                    if (old != sprite[11]) {
                        layerDirty = true;
                    }
                    break;
                }
                case 3: {
                    short old = sprite[11];
                    sprite[11] = 1;
                    if (old != sprite[11]) {
                        layerDirty = true;
                    }
                    return false;
                }
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Loading
    // ══════════════════════════════════════════════════════════════════════════

    public static void loadScene(String resourcepath, int level, int multiplySpeed, boolean resume) {
        sprites = new short[21][][];
        spriteObjects = new Sprite[11][];
        spriteCounts = new short[11];
        slotIndex = new short[11];

        resourceName = resourcepath;
        // slotIndex starts at 1, so createSprites keeps slot 0 for the shared anchor.
        for (int type = 0; type < 11; type++) {
            spriteObjects[type] = new Sprite[10];
            spriteCounts[type] = 0;
            slotIndex[type] = 1;

            for (int spriteIndex = 0; spriteIndex < 10; spriteIndex++) {
                spriteObjects[type][spriteIndex] = null;
            }
        }

        // One resource is opened for the whole load, and readBytesAt returns the record bytes of
        // one layer at a time.
        GameScreen.openResource(resourceName);

        for (int phase = 0; phase < 21; phase++) {
            if (null != sprites[phase]) {
                for (int i = 0; i < sprites[phase].length; i++) {
                    sprites[phase][i] = null;
                }
                sprites[phase] = null;
            }

            byte[] buffer = GameScreen.readBytesAt(phase);

            // Count the records: 6 header bytes, a length byte, then shorts.
            int pos = 0;
            int len = 0;
            while (pos < buffer.length) {
                // A record with 4 data values takes 6 + 1 + 8 = 15 bytes: kind 1, x 2, y 2, flags
                // 1, the count byte, and two bytes per value.
                pos += 6;
                int extra = (buffer[pos++] & 0xff) << 1;
                pos += extra;
                len++;
            }

            pos = 0;
            sprites[phase] = new short[len][];

            for (int spriteIndex = 0; spriteIndex < len; spriteIndex++) {
                int next;
                if (buffer == null) {
                    next = pos;
                } else {
                    if (null != sprites[phase][spriteIndex]) {
                        sprites[phase][spriteIndex] = null;
                    }

                    int offset = pos;
                    // The kind and count bytes are read unsigned; x, y and the data values are
                    // read as signed shorts, and the flags as a signed byte.
                    int kind = GameScreen.readByte(buffer, offset) & 0xff;
                    offset++;
                    short x = GameScreen.readShort(buffer, offset);
                    offset += 2;
                    short y = GameScreen.readShort(buffer, offset);
                    offset += 2;
                    byte flags = GameScreen.readByte(buffer, offset);
                    offset++;
                    int dataLen = buffer[offset++] & 0xff;
                    // Five header slots sit in front of the data, so data value n lands in [5 +
                    // n]. Readers index kind-27 descriptors up to [17] and text descriptors up to
                    // [13], so those records need at least 13 and 9 data values. A text descriptor
                    // copied into labelScratch must not exceed 15 shorts, that is 10 data
                    // values.
                    sprites[phase][spriteIndex] = new short[dataLen + 5];
                    sprites[phase][spriteIndex][0] = (short) kind;
                    sprites[phase][spriteIndex][1] = x;
                    sprites[phase][spriteIndex][2] = y;
                    sprites[phase][spriteIndex][3] = flags;
                    sprites[phase][spriteIndex][4] = (short) dataLen;
                    next = offset;
                }
                pos = next;

                // Data values are read right after the 7-byte header, and pos ends on the next
                // record.
                short dataLen = sprites[phase][spriteIndex][4];
                for (int tail = 0; tail < dataLen; tail++) {
                    sprites[phase][spriteIndex][tail + 5] = GameScreen.readShort(buffer, pos);
                    pos += 2;
                }
            }
        }

        GameScreen.closeResource();

        tableCount = 0;
        for (int i = 0; i < 6; i++) {
            if (MapView.countCompleteBlocks(categoryTabOrder[i]) > 0) {
                tableCount++;
            }
        }

        if (tableCount > 0) {
            levelIds = new int[tableCount][30];
            tableSizes = new int[tableCount];

            int tab = 0;

            // Each of the first five categories scans MapView rows until tabItemCounts[category]
            // rows have fields 1, 0 and 3 equal to 1, and field 4 of each such row becomes a level
            // id. The loop stops only at that count, so tableSizes[tab] equals it.
            for (int category = 0; category < 5; category++) {
                int capacity;
                if ((capacity = tabItemCounts[category]) > 0 && tab < tableCount) {
                    int k = 0;
                    int row = 0;

                    do {
                        if (1 == MapView.getDefValueAt(categoryTabOrder[category], row, 1)
                                && 1 == MapView.getDefValueAt(categoryTabOrder[category], row, 0)
                                && 1 == MapView.getDefValueAt(categoryTabOrder[category], row, 3)) {
                            levelIds[tab][k] = MapView.getDefValueAt(categoryTabOrder[category], row, 4);
                            k++;
                        }
                        row++;
                    } while (k < capacity);

                    tableSizes[tab] = k;
                    tab++;
                }
            }

            tableOffsets = new int[tableCount];

            // Running offsets over the tab sizes: 9, 4, 10, 4 and 9 give 0, 9, 13, 23 and 27.
            // These offsets turn a position within a tab into a global entry index.
            int sum = 0;
            for (int i = 0; i < tableCount; i++) {
                if (i == 0) {
                    tableOffsets[i] = 0;
                } else {
                    tableOffsets[i] = sum;
                }
                sum += tableSizes[i];
            }
        }
    }

    public static void resetPanel() {
        // Closes the menu panel and drops the tip, so the next progress screen picks a new one.
        state = 0;
        tipText = null;
    }

    /** The descriptors of a layer as loadScene read them; GameScreen finds the buttons in them. */
    static short[][] layout(int phase) {
        return sprites[phase];
    }

    /**
     * Returns the renderer of the slot-0 anchor of type 3. After loadScene that slot may still be
     * empty, and the method returns null only when the pool itself is missing.
     */
    public static Renderer getHudFont() {
        if (spriteObjects != null) {
            return spriteObjects[3][0].renderer;
        }
        return null;
    }

    public static Sprite getHudSprite() {
        if (spriteObjects != null) {
            return spriteObjects[2][0];
        }
        return null;
    }

    /** Releases the drivers of a layer; a type's anchor goes when its count drops to zero. */
    static void releaseSprites(int spriteType) {
        if (null == sprites[spriteType]) {
            return;
        }

        for (int clear = 0; clear < sprites[spriteType].length; clear++) {
            switch (sprites[spriteType][clear][0]) {
                case 27:
                    if (null != spriteObjects[sprites[spriteType][clear][5]][sprites[spriteType][clear][6]]) {
                        // Only descriptors with [8] >= 0 own a numbered slot, which is freed and
                        // handed back through slotIndex. Slot-0 users only lower spriteCounts, and
                        // the shared anchor is freed once that count reaches zero.
                        if (sprites[spriteType][clear][8] >= 0) {
                            SpriteFactory.releaseWrapper(
                                    spriteObjects[sprites[spriteType][clear][5]][sprites[spriteType][clear][6]]);
                            spriteObjects[sprites[spriteType][clear][5]][sprites[spriteType][clear][6]] = null;
                            slotIndex[sprites[spriteType][clear][5]]--;
                        }

                        spriteCounts[sprites[spriteType][clear][5]]--;

                        if (spriteCounts[sprites[spriteType][clear][5]] <= 0) {
                            SpriteFactory.releaseWrapper(spriteObjects[sprites[spriteType][clear][5]][0]);
                            spriteObjects[sprites[spriteType][clear][5]][0] = null;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Routes a key action to the sprites of a layer.
     *
     * @param spriteType layer index
     * @param key        action code (1 focus, 2 select, 3 release)
     * @param confirm     true when the action confirms the focused button
     * @return true when the input was consumed
     */
    public static boolean handleInput(int spriteType, int pressed, int slot, int key, boolean confirm) {
        if (null == sprites[spriteType]) {
            return false;
        }

        // Only layers 0 to 3, 7 to 9, 11 to 13, 15, 17, 18 and 20 take input. Most scan from the
        // last descriptor to the first; 11, 12, 13, 15, 17 and 20 scan in order and always return
        // false.
        switch (spriteType) {
            case 0: {
                short[][] layer = sprites[spriteType];
                if (layer != null) {
                    for (int i = layer.length - 1; i >= 0; i--) {
                        switch (layer[i][0]) {
                            case 27:
                                if (setSpriteState(layer[i], key, true)) {
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
            case 1: {
                short[][] layer = sprites[spriteType];
                if (layer != null) {
                    for (int i = layer.length - 1; i >= 0; i--) {
                        switch (layer[i][0]) {
                            case 27: {
                                short[] sprite = layer[i];
                                boolean handled;
                                if (sprite != null) {
                                    // Frame 0 on layer 1 counts as handled for any key, without a
                                    // hit-test check; with confirm it remembers the screen and
                                    // opens screen 5.
                                    switch (sprite[7]) {
                                        case 0:
                                            if (confirm) {
                                                GameScreen.rememberScreen(GameScreen.screenId);
                                                GameScreen.setScreen(5, true);
                                            }
                                            handled = true;
                                            break;
                                        default:
                                            handled = setSpriteState(sprite, key, true);
                                            break;
                                    }
                                } else {
                                    handled = false;
                                }
                                if (handled) {
                                    return true;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
            case 2: {
                short[][] layer = sprites[spriteType];
                if (layer != null) {
                    for (int i = layer.length - 1; i >= 0; i--) {
                        switch (layer[i][0]) {
                            case 27: {
                                short[] sprite = layer[i];
                                if (sprite != null && setSpriteState(sprite, key, true)) {
                                    return true;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
            case 3: {
                // Level list.
                short[][] layer = sprites[spriteType];
                if (layer != null) {
                    // While a RunState dialog is up, the list swallows every key.
                    if (RunState.dialogShown) {
                        return true;
                    }
                    if (!Quest.active) {
                        // Outside quests Scroller.trackPointer sees every key. A key 2 that
                        // scrolled is consumed, and a key 3 that scrolled marks the layer dirty.
                        boolean scrolled = Scroller.trackPointer(key);
                        switch (key) {
                            case 2:
                                if (scrolled) {
                                    return true;
                                }
                                break;
                            case 3:
                                if (scrolled) {
                                    layerDirty = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Drop the preselection highlight on the first input.
                    if (selectionPending) {
                        layer[pendingIndex][11] = 0;
                        selectionPending = false;
                    }

                    // Key 3 drops any selection and requests a redraw.
                    if (3 == key && selectedId >= 0) {
                        selectedId = -1;
                        layerDirty = true;
                    }

                    for (int i = layer.length - 1; i >= 0; i--) {
                        switch (layer[i][0]) {
                            case 27: {
                                short[] sprite = layer[i];
                                if (sprite == null) {
                                    break;
                                }
                                switch (sprite[5]) {
                                    case 4:
                                        switch (sprite[7]) {
                                            case 0: {
                                                int entry;
                                                if ((entry = scrollOffset + sprite[16]) != selectedId
                                                        && entry < tableSizes[currentTab]) {
                                                    boolean hit;
                                                    // A release (key 3) while Scroller.maxDrag is above
                                                    // Scroller.limit clears the highlight instead of
                                                    // focusing, so that release does not select the
                                                    // entry.
                                                    if (3 == key && !Quest.active && Scroller.maxDrag > Scroller.limit) {
                                                        hit = applySpriteState(sprite, key, false, i, 3);
                                                    } else {
                                                        hit = applySpriteState(sprite, key, true, i, 3);
                                                    }
                                                    // Unaffordable entries (coins below field 18 and
                                                    // field 7 not 1), a miss, or a missing confirm stop
                                                    // here. A confirmed hit selects the entry and, if
                                                    // GameScreen.canAfford allows, begins placing the
                                                    // entry's level id.
                                                    if (GameScreen.coins < MapView.getDefValue(levelIds[currentTab][entry], 18)
                                                            && MapView.getDefValue(levelIds[currentTab][entry], 7) != 1
                                                            || !hit || !confirm) {
                                                        continue;
                                                    }
                                                    if (entry != selectedId) {
                                                        selectedId = entry;
                                                    }
                                                    if (GameScreen.canAfford(levelIds[currentTab][entry])) {
                                                        GameScreen.getSelectedWorld().beginPlacement(levelIds[currentTab][entry], -1, -1);
                                                        // Ids 401 and 402 schedule slot 14 when
                                                        // dropSelection is set; every other case schedules
                                                        // slot 10.
                                                        if (levelIds[currentTab][entry] > 400 && levelIds[currentTab][entry] < 403
                                                                && GameScreen.getSelectedWorld().dropSelection) {
                                                            SlotScheduler.scheduleAt(14, 1);
                                                        } else {
                                                            SlotScheduler.scheduleAt(10, 1);
                                                        }
                                                        GameScreen.updateSelectedPosition();
                                                        GameScreen.getSelectedWorld().dropSelection = false;
                                                        GameScreen.rememberScreen(9);
                                                        // During a quest, placement continues on screen 11.
                                                        // Otherwise it continues on screen 17, with false as
                                                        // the second argument.
                                                        if (Quest.active) {
                                                            GameScreen.setScreen(11, true);
                                                            continue;
                                                        }
                                                        GameScreen.setScreen(17, false);
                                                    }
                                                }
                                                continue;
                                            }
                                            case 2: {
                                                // A card that is not the selected entry has its
                                                // highlight cleared directly. A confirmed hit on the
                                                // selected card deselects it.
                                                if (scrollOffset + sprite[16] != selectedId) {
                                                    sprite[11] = 0;
                                                    continue;
                                                }
                                                if (applySpriteState(sprite, key, true, i, 3) && confirm) {
                                                    selectedId = -1;
                                                }
                                                continue;
                                            }
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                                // A confirmed hit on another tab reconfigures
                                                // Scroller and drops the selection. During a quest
                                                // currentTab stays unchanged, yet the reconfigure
                                                // still runs.
                                                if (applySpriteState(sprite, key, true, i, 3)
                                                        && (confirm && currentTab != sprite[16])) {
                                                    if (!Quest.active) {
                                                        currentTab = sprite[16];
                                                    }
                                                    Scroller.configure(0, 40, 128, 90, 1, 1, tableSizes[currentTab], 1, 2, 65);
                                                    totalItems = tableSizes[currentTab];
                                                    selectedId = -1;
                                                }
                                                continue;
                                            default:
                                                applySpriteState(sprite, key, true, i, 3);
                                                continue;
                                        }
                                    case 9:
                                        switch (sprite[7]) {
                                            case 3:
                                                // Arrows react only while Scroller.velocity is 0, so
                                                // a key during a fling leaves them untouched.
                                                if (Scroller.velocity == 0) {
                                                    if (scrollOffset > 0) {
                                                        if (applySpriteState(sprite, key, true, i, 3) && confirm) {
                                                            // On the lone-entry last page the left arrow moves
                                                            // back one entry, otherwise two (one page).
                                                            if (totalItems % 2 != 0 && GameScreen.selectedColumn == totalItems / 2) {
                                                                Scroller.scroll(-Scroller.step);
                                                            } else {
                                                                Scroller.scroll(-Scroller.step << 1);
                                                            }
                                                            selectedId = -1;
                                                        }
                                                        continue;
                                                    }
                                                    // A disabled arrow still has its highlight cleared.
                                                    applySpriteState(sprite, key, false, i, 3);
                                                }
                                                continue;
                                            case 4:
                                                if (Scroller.velocity == 0) {
                                                    if (scrollOffset + 2 < tableSizes[currentTab]) {
                                                        if (applySpriteState(sprite, key, true, i, 3) && confirm) {
                                                            Scroller.scroll(Scroller.step << 1);
                                                            selectedId = -1;
                                                        }
                                                        continue;
                                                    }
                                                    applySpriteState(sprite, key, false, i, 3);
                                                }
                                                continue;
                                            default:
                                                continue;
                                        }
                                    default:
                                        continue;
                                }
                            }
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
            case 7: {
                short[][] layer = sprites[spriteType];
                if (layer != null) {
                    for (int i = layer.length - 1; i >= 0; i--) {
                        switch (layer[i][0]) {
                            case 27:
                                if (setSpriteState(layer[i], key, true)) {
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
            case 8: {
                short[][] layer = sprites[spriteType];
                if (layer != null) {
                    for (int i = layer.length - 1; i >= 0; i--) {
                        switch (layer[i][0]) {
                            case 27:
                                // Layer 8 buttons respond only while Quest.currentStep[6] is 1,
                                // the same gate paintConditionalLayer uses.
                                if (1 == Quest.currentStep[6] && setSpriteState(layer[i], key, true)) {
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
            case 9: {
                short[][] layer = sprites[spriteType];
                if (layer != null) {
                    for (int i = layer.length - 1; i >= 0; i--) {
                        switch (layer[i][0]) {
                            case 27:
                                // Any hit-testable sprite on layer 9 consumes the key. With
                                // confirm it returns to GameScreen.returnScreen after remembering
                                // the current screen.
                                if (setSpriteState(layer[i], key, true)) {
                                    if (!confirm) {
                                        return true;
                                    }
                                    GameScreen.rememberScreen(GameScreen.screenId);
                                    GameScreen.setScreen(GameScreen.returnScreen, false);
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
            case 11:
            case 20: {
                short[][] layer = sprites[spriteType];
                if (layer != null) {
                    for (int i = 0; i <= layer.length - 1; i++) {
                        switch (layer[i][0]) {
                            case 27: {
                                short[] sprite = layer[i];
                                if (sprite == null) {
                                    break;
                                }
                                switch (sprite[16]) {
                                    case 0:
                                        // Layers 11 and 20 pass [16] as the index, so currentRow
                                        // counts these buttons by their [16] value, not by
                                        // descriptor position. While RunState.dialogStarted is set,
                                        // defaultRow is used instead.
                                        if (applySpriteState(sprite, key, true, sprite[16], 11) && confirm) {
                                            // With lowMemory 1 the overlay image is dropped before
                                            // leaving.
                                            if (GameScreen.lowMemory == 1 && overlayImage != null) {
                                                overlayImage = null;
                                            }
                                            pendingAction = sprite[16];
                                            // In a quest whose step [5] is 2, screen 11 opens.
                                            // Otherwise mode 10000 leads to 11 in a quest or 17
                                            // outside one, except that returnScreen 12 goes back
                                            // to 12; every other mode opens 18.
                                            if (Quest.active) {
                                                switch (Quest.currentStep[5]) {
                                                    case 2:
                                                        GameScreen.setScreen(11, true);
                                                        break;
                                                    default:
                                                        GameScreen.setScreen(GameScreen.getMode() == 10000
                                                                ? GameScreen.returnScreen != 12 ? 11 : 12 : 18, true);
                                                        break;
                                                }
                                            } else {
                                                GameScreen.setScreen(GameScreen.getMode() == 10000
                                                        ? GameScreen.returnScreen != 12 ? 17 : 12 : 18, true);
                                            }
                                            layerDirty = true;
                                            SlotScheduler.scheduleAt(10, 1);
                                        }
                                        continue;
                                    case 1:
                                        if (applySpriteState(sprite, key, true, sprite[16], 11) && confirm) {
                                            GameScreen.setScreen(25, true);
                                            SlotScheduler.scheduleAt(10, 1);
                                        }
                                        continue;
                                    case 2:
                                        if (applySpriteState(sprite, key, true, sprite[16], 11) && confirm) {
                                            // Setting RunState.dialogStarted before the dialog
                                            // switches layer-11 focus to defaultRow and hides the
                                            // soft keys.
                                            RunState.dialogStarted = true;
                                            RunState.start(2, 10283, true, true);
                                            SlotScheduler.scheduleAt(10, 1);
                                        }
                                        continue;
                                    case 3:
                                        if (applySpriteState(sprite, key, true, sprite[16], 11) && confirm) {
                                            GameScreen.setScreen(23, true);
                                            SlotScheduler.scheduleAt(10, 1);
                                        }
                                        continue;
                                    case 4:
                                        if (applySpriteState(sprite, key, true, sprite[16], 11) && confirm) {
                                            GameScreen.setScreen(22, true);
                                        }
                                        continue;
                                    case 5:
                                        if (applySpriteState(sprite, key, true, sprite[16], 11) && confirm) {
                                            pendingAction = sprite[16];
                                            RunState.dialogStarted = true;
                                            RunState.start(2, 10263, true, true);
                                        }
                                        continue;
                                    case 6:
                                        if (applySpriteState(sprite, key, true, sprite[16], 11) && confirm) {
                                            pendingAction = sprite[16];
                                            RunState.dialogStarted = true;
                                            GameScreen.drawRect(GameScreen.backBuffer, 0, 0, 128, 128, true);
                                            RunState.start(2, 10264, true, true);
                                            SlotScheduler.scheduleAt(10, 1);
                                        }
                                        continue;
                                    case 7:
                                        if (applySpriteState(sprite, key, true, sprite[16], 11) && confirm) {
                                            // Actions 7 and 9 read the URL from the app property
                                            // and start a new Thread with it; handleInput returns
                                            // without waiting for it.
                                            String url = GameScreen.midlet.getAppProperty("URL-OPERATOR");
                                            new Thread(new OperatorLinkTask(url)).start();
                                        }
                                        continue;
                                    case 9:
                                        if (applySpriteState(sprite, key, true, sprite[16], 11) && confirm) {
                                            String url = GameScreen.midlet.getAppProperty("URL-SUPPORT");
                                            new Thread(new SupportLinkTask(url)).start();
                                        }
                                        continue;
                                    default:
                                        applySpriteState(sprite, key, true, sprite[16], 11);
                                        continue;
                                }
                            }
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
            case 12:
                return handleDarkFrameInput(spriteType, 0, 0, sprites[spriteType], key, confirm);
            case 13:
                return handleStatusFrameInput(spriteType, 0, 0, sprites[spriteType], key, confirm);
            case 15: {
                // Settings.
                short[][] layer = sprites[spriteType];
                if (layer != null) {
                    for (int i = 0; i <= layer.length - 1; i++) {
                        switch (layer[i][0]) {
                            case 27: {
                                short[] sprite = layer[i];
                                if (sprite == null) {
                                    break;
                                }
                                switch (sprite[16]) {
                                    case 0:
                                        if (applySpriteState(sprite, key, true, i, 15) && confirm) {
                                            // Sound on: enables the scheduler, clears it, resets
                                            // every Driver and schedules slot 12. Sound off: stops
                                            // side 1. Settings are saved and the layer marked
                                            // dirty so the label swaps text.
                                            SlotScheduler.soundEnabled = !SlotScheduler.soundEnabled;
                                            if (SlotScheduler.soundEnabled) {
                                                SlotScheduler.enabled = true;
                                                SlotScheduler.clearAll();
                                                Driver.resetAll();
                                                SlotScheduler.scheduleAt(12, 1);
                                            } else {
                                                SlotScheduler.soundEnabled = false;
                                                SlotScheduler.stopSide(1);
                                            }
                                            GameScreen.saveSettings();
                                            layerDirty = true;
                                        }
                                        continue;
                                    case 1:
                                        if (applySpriteState(sprite, key, true, i, 15) && confirm) {
                                            // Music on: clears the scheduler, sets the time of
                                            // channels 2 to 0 to 0 and schedules slot 0. Music
                                            // off: stops side 0 and sets currentSlot to -1.
                                            SlotScheduler.musicEnabled = !SlotScheduler.musicEnabled;
                                            if (SlotScheduler.musicEnabled) {
                                                SlotScheduler.enabled = true;
                                                SlotScheduler.clearAll();
                                                for (int channel = 2; channel >= 0; channel--) {
                                                    Driver.setDriverTime(channel, 0L);
                                                }
                                                SlotScheduler.schedule(0, 1, false);
                                            } else {
                                                SlotScheduler.stopSide(0);
                                                SlotScheduler.currentSlot = -1;
                                            }
                                            GameScreen.saveSettings();
                                            layerDirty = true;
                                        }
                                        continue;
                                    case 2:
                                        if (applySpriteState(sprite, key, true, i, 15) && confirm) {
                                            GameScreen.setScreen(21, true);
                                        }
                                        continue;
                                    case 3:
                                        if (applySpriteState(sprite, key, true, i, 15) && confirm) {
                                            // Action 3: a registered player outside a quest gets
                                            // dialog 10265, anyone else notice 10297.
                                            if (GameScreen.registered && !Quest.active) {
                                                RunState.start(2, 10265, true, true);
                                                continue;
                                            }
                                            RunState.start(1, 10297, true, true);
                                        }
                                        continue;
                                    case 5:
                                        if (applySpriteState(sprite, key, true, i, 15) && confirm) {
                                            // Action 5: during a quest, notice 10296; otherwise
                                            // the layout is reset, a save is requested and notice
                                            // 10261 is shown.
                                            if (Quest.active) {
                                                RunState.start(1, 10296, true, true);
                                                continue;
                                            }
                                            GameScreen.resetLayout();
                                            GameScreen.saveRequested = true;
                                            GameScreen.drawRect(GameScreen.backBuffer, 0, 0, 128, 128, true);
                                            RunState.start(1, 10261, true, true);
                                        }
                                        continue;
                                    default:
                                        // Unlisted buttons on layers 15 and 17 use the focus rule
                                        // of layer 11, which follows defaultRow while
                                        // RunState.dialogStarted is set.
                                        applySpriteState(sprite, key, true, i, 11);
                                        continue;
                                }
                            }
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
            case 17: {
                short[][] layer = sprites[spriteType];
                if (layer != null) {
                    for (int i = 0; i <= layer.length - 1; i++) {
                        switch (layer[i][0]) {
                            case 27: {
                                short[] sprite = layer[i];
                                if (sprite == null) {
                                    break;
                                }
                                switch (sprite[16]) {
                                    case 0:
                                        // Layer 17 repeats layer 15's actions 5 and 3 as its
                                        // buttons 0 and 1.
                                        if (applySpriteState(sprite, key, true, i, 15) && confirm) {
                                            if (Quest.active) {
                                                RunState.start(1, 10296, true, true);
                                                continue;
                                            }
                                            GameScreen.resetLayout();
                                            GameScreen.saveRequested = true;
                                            GameScreen.drawRect(GameScreen.backBuffer, 0, 0, 128, 128, true);
                                            RunState.start(1, 10261, true, true);
                                        }
                                        continue;
                                    case 1:
                                        if (applySpriteState(sprite, key, true, i, 15) && confirm) {
                                            if (GameScreen.registered && !Quest.active) {
                                                RunState.start(2, 10265, true, true);
                                                continue;
                                            }
                                            RunState.start(1, 10297, true, true);
                                        }
                                        continue;
                                    default:
                                        applySpriteState(sprite, key, true, i, 11);
                                        continue;
                                }
                            }
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
            case 18: {
                // Bottom menu bar.
                short[][] layer = sprites[spriteType];
                if (layer != null) {
                    for (int i = layer.length - 1; i >= 0; i--) {
                        switch (layer[i][0]) {
                            case 27: {
                                short[] sprite = layer[i];
                                if (sprite == null) {
                                    break;
                                }
                                if (3 == sprite[5]) {
                                    switch (sprite[7]) {
                                        case 0:
                                            // While the panel is open, its background consumes a
                                            // focused key without acting, so descriptors earlier
                                            // in the layer are not reached.
                                            if (18 != GameScreen.screenId && 3 == state
                                                    && applySpriteState(sprite, key, true, i, 18)) {
                                                return true;
                                            }
                                            break;
                                        case 2:
                                            if (18 != GameScreen.screenId) {
                                                switch (GameScreen.getSelectedWorld().state) {
                                                    case 0:
                                                        // While Quest.isBusy holds, the button does not
                                                        // toggle the panel, but a focused key is still
                                                        // consumed.
                                                        if (!Quest.isBusy()) {
                                                            if (applySpriteState(sprite, key, true, i, 18)) {
                                                                if (confirm) {
                                                                    // Start opening or closing the menu panel.
                                                                    if (state == 0) {
                                                                        state = 2;
                                                                        getSpriteBounds(0, 0, sprite, sprite[5], 0, frameBounds);
                                                                        // The slide distance is the width of frame 0's
                                                                        // bounds, split into six steps.
                                                                        slideOffset = frameBounds[2] - frameBounds[0];
                                                                        slideTarget = 0;
                                                                        slideStep = (0 - slideOffset) / 6;
                                                                    } else if (3 == state) {
                                                                        state = 1;
                                                                        getSpriteBounds(0, 0, sprite, sprite[5], 0, frameBounds);
                                                                        slideOffset = 0;
                                                                        slideStep = ((slideTarget = frameBounds[2] - frameBounds[0])
                                                                                - slideOffset) / 6;
                                                                    }
                                                                }
                                                                return true;
                                                            }
                                                        } else if (applySpriteState(sprite, key, false, i, 18)) {
                                                            return true;
                                                        }
                                                        break;
                                                    case 1:
                                                        // In world state 1, a confirm stows the selected
                                                        // building when one exists and placement is not
                                                        // blocked.
                                                        if (null != GameScreen.getSelectedWorld().selectedBuilding && !MapView.placementBlocked) {
                                                            if (applySpriteState(sprite, key, true, i, 18)) {
                                                                if (confirm) {
                                                                    GameScreen.getSelectedWorld().stowSelected();
                                                                }
                                                                return true;
                                                            }
                                                        } else if (applySpriteState(sprite, key, false, i, 18)) {
                                                            return true;
                                                        }
                                                        break;
                                                    case 2:
                                                        // In world state 2, a confirm finishes placement
                                                        // unless MapView.placementBlocked is set.
                                                        if (!MapView.placementBlocked) {
                                                            if (applySpriteState(sprite, key, true, i, 18)) {
                                                                if (confirm) {
                                                                    GameScreen.getSelectedWorld().finishPlacement();
                                                                }
                                                                return true;
                                                            }
                                                        } else if (applySpriteState(sprite, key, false, i, 18)) {
                                                            return true;
                                                        }
                                                        break;
                                                    case 3:
                                                        // World state 3 never acts here; a focused key is
                                                        // only consumed.
                                                        if (applySpriteState(sprite, key, false, i, 18)) {
                                                            return true;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            // On screen 18 the button ends the tutorial: mode
                                            // 10000, world state 0, screen 17, and the music track
                                            // is scheduled.
                                            if (applySpriteState(sprite, key, true, i, 18)) {
                                                if (confirm) {
                                                    GameScreen.tutorialActive = false;
                                                    GameScreen.setMode(10000, 0);
                                                    GameScreen.getSelectedWorld().setState(0);
                                                    GameScreen.setScreen(17, false);
                                                    SlotScheduler.schedule(GameScreen.musicTrack, 1, false);
                                                }
                                                return true;
                                            }
                                            break;
                                        case 6:
                                            // Frame 6: state 1 reverts the move, state 2 removes
                                            // the selection unless busy, and state 3 returns to
                                            // state 0. During a quest or on screen 18, a focused
                                            // key is consumed without acting.
                                            if (!Quest.active && 18 != GameScreen.screenId) {
                                                switch (GameScreen.getSelectedWorld().state) {
                                                    case 1:
                                                        if (applySpriteState(sprite, key, true, i, 18)) {
                                                            if (confirm) {
                                                                GameScreen.getSelectedWorld().revertMove();
                                                            }
                                                            return true;
                                                        }
                                                        break;
                                                    case 2:
                                                        if (!Quest.isBusy()) {
                                                            if (applySpriteState(sprite, key, true, i, 18)) {
                                                                if (confirm) {
                                                                    GameScreen.getSelectedWorld().removeSelected();
                                                                }
                                                                return true;
                                                            }
                                                        } else if (applySpriteState(sprite, key, false, i, 18)) {
                                                            return true;
                                                        }
                                                        break;
                                                    case 3:
                                                        if (applySpriteState(sprite, key, true, i, 18)) {
                                                            if (confirm) {
                                                                GameScreen.getSelectedWorld().setState(0);
                                                            }
                                                            return true;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            if (applySpriteState(sprite, key, true, i, 18)) {
                                                return true;
                                            }
                                            break;
                                        default:
                                            if (18 != GameScreen.screenId && 3 == state
                                                    && applySpriteState(sprite, key, true, i, 18)) {
                                                return true;
                                            }
                                            break;
                                    }
                                } else if (7 == sprite[5]) {
                                    boolean checkFinish = false;
                                    switch (sprite[7]) {
                                        case 0:
                                            if (18 != GameScreen.screenId && 3 == state
                                                    && applySpriteState(sprite, key, true, i, 18)) {
                                                if (confirm) {
                                                    // Quest steps 5, 13 and 1 open the list on
                                                    // categories 0, 4 and 1 with ids 0, 400 and 100.
                                                    // Other steps only close the panel.
                                                    if (Quest.active) {
                                                        if (Quest.currentStep[5] == 5) {
                                                            selectLevel(0, 0);
                                                        }
                                                        if (Quest.currentStep[5] == 13) {
                                                            selectLevel(4, 400);
                                                        }
                                                        if (Quest.currentStep[5] == 1) {
                                                            selectLevel(1, 100);
                                                        }
                                                    } else {
                                                        selectLevel(-1, -1);
                                                    }
                                                    state = 0;
                                                }
                                                return true;
                                            }
                                            break;
                                        case 2:
                                            // Frame 2 shares the final test, which puts the world
                                            // in state 1 and closes the panel.
                                            checkFinish = true;
                                            break;
                                        case 3:
                                            // Frame 3 opens screen 13, storing the current screen
                                            // as returnScreen and resetting currentRow to 0.
                                            if (3 == state) {
                                                if (applySpriteState(sprite, key, true, i, 18)) {
                                                    if (confirm) {
                                                        state = 0;
                                                        GameScreen.returnScreen = GameScreen.screenId;
                                                        GameScreen.setScreen(13, true);
                                                        currentRow = 0;
                                                    }
                                                    return true;
                                                }
                                                checkFinish = true;
                                            }
                                            break;
                                        default:
                                            if (18 != GameScreen.screenId && 3 == state
                                                    && applySpriteState(sprite, key, true, i, 18)) {
                                                return true;
                                            }
                                            break;
                                    }
                                    if (checkFinish && 18 != GameScreen.screenId && 3 == state
                                            && applySpriteState(sprite, key, true, i, 18)) {
                                        if (confirm) {
                                            GameScreen.getSelectedWorld().setState(1);
                                            state = 0;
                                        }
                                        return true;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    private static void getSpriteBounds(int deltaX, int deltaY, short[] sprite, int type, int frame, int[] out) {
        // Writes {left, top, right, bottom} of the frame of driver [type][[6]] at descriptor
        // position plus delta into out. type is passed separately so callers can choose the pool.
        spriteObjects[type][sprite[6]].renderer.getFrameBounds(out, frame, sprite[1] + deltaX, sprite[2] + deltaY, 0, false);
    }

    private static String formatDuration(int ticks) {
        StringBuffer buffer = new StringBuffer();
        // Ticks divided by Creep.baseSpeed give seconds. The largest whole unit follows text 7178,
        // so 7500 seconds gives 2 with text 7176.
        int seconds = ticks / Creep.baseSpeed;
        buffer.append(GameScreen.getLocalizedText(7178)).append(" ");
        if (seconds >= 86400) {
            buffer.append(seconds / 86400).append(" ")
                    .append(GameScreen.getLocalizedText(7177));
        } else if (seconds >= 3600) {
            buffer.append(seconds / 3600).append(" ")
                    .append(GameScreen.getLocalizedText(7176));
        } else if (seconds >= 60) {
            buffer.append(seconds / 60).append(" ")
                    .append(GameScreen.getLocalizedText(7175));
        } else {
            buffer.append(seconds).append(" ")
                    .append(GameScreen.getLocalizedText(7174));
        }
        return buffer.toString();
    }

    public static int indexOfLevel(int levelId) {
        // The category is levelId / 100, so 402 maps to category 4 and tab position 1. The result
        // is tableOffsets plus the position within the tab, or -1 when the id is not listed.
        int category = levelId / 100;
        for (int tab = 0; tab < categoryTabOrder.length; tab++) {
            if (category == categoryTabOrder[tab]) {
                for (int i = 0; i < tableSizes[tab]; i++) {
                    if (levelId == levelIds[tab][i]) {
                        return tableOffsets[tab] + i;
                    }
                }
            }
        }
        return -1;
    }

    public static String levelName(int levelId) {
        int category = levelId / 100;
        for (int tab = 0; tab < categoryTabOrder.length; tab++) {
            if (category == categoryTabOrder[tab]) {
                for (int i = 0; i < tableSizes[tab]; i++) {
                    if (levelId == levelIds[tab][i]) {
                        // Names use text 8192 plus the global entry index, so global index 11
                        // reads text 8203. An unknown id falls back to text 8192.
                        return GameScreen.getLocalizedText(8192 + tableOffsets[tab] + i);
                    }
                }
            }
        }
        return GameScreen.getLocalizedText(8192);
    }

    private static boolean isUnlocked() {
        // Returns the same value as GameScreen.registered.
        if (GameScreen.registered) {
            return true;
        }
        return false;
    }
}
