/*
 * Each instance is a placed map object whose behaviour is an integer state machine. create puts it
 * in a slot of the shared MapView.buildings array, and init decodes its kind, loads its sprite and
 * sets its screen position from the building definition table. gotoState sets the draw type,
 * timers and indicator frame, and for several states reports the tile footprint to the owner map.
 * update measures GameScreen.gameTime minus lastTime each tick to move between states, and
 * activate handles taps. drawSelection must run before containsPoint, because only a drawn
 * indicator counts as a hit.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A placed map object driven by a small state machine and pooled in MapView.buildings.
 */
public final class Creep extends Entity {
    
    // Static
    private static Sprite indicatorSprite;
    /**
     * Shared by every creep; init divides the scaled definition value by it, so column 13 holding
     * 3 gives speedLimit 3 * 1000 / 50 = 60.
     */
    static int baseSpeed = 50;
    
    // Owner map view
    private MapView owner;
    
    // Building definition
    int kind;                   // category * 100 + variant
    /**
     * Recomputed in init as kind / 100; it picks the sprite id (category + 2) and the block of
     * definition rows.
     */
    int category;
    int variant;                // variant index within category
    /**
     * init sets it to category * 30 + variant, so each category owns 30 rows and a variant of 30
     * or more would read the next category's rows.
     */
    private int tableRow;       // row index into building definition table
    private int frameOffset;
    /**
     * Read from definition column 16; isNear multiplies it by 6 for the diamond side, and
     * occupyTiles receives it as the footprint size.
     */
    int size;
    
    // Animation / state machine
    int state;                  // current behavior state
    /**
     * Written by gotoState before the change, so RUNNING can tell that it is resuming from FROZEN.
     */
    int previousState;
    int tally;
    int delay;
    /**
     * Armed by activate while BURROWING and consumed by update once the player is neither dragging
     * nor paused.
     */
    private boolean pendingSpawn = false;
    
    // Special flags
    private boolean indicatorDrawn;
    /**
     * Only this class's gotoState sets it here, on any transition out of RUNNING or PHASE2.
     */
    public boolean dirty = false;
    /**
     * Recomputed at the start of each update as gameTime minus lastTime, truncated to int.
     */
    int elapsed;
    /**
     * A RUNNING creep whose kind is above 400 flees once elapsed exceeds this.
     */
    int speedLimit;
    /**
     * Reset on entering SPAWN, RUNNING (unless coming from FROZEN), PHASE1, PHASE2 and WAITING, so
     * elapsed counts from that entry.
     */
    long lastTime;
    /**
     * Set to column 13 times 100 on SPAWN and on a burrowing tap, and to 0 on WAITING; paused
     * categories 0 to 2 leave PAUSED once elapsed exceeds it.
     */
    int waitTicks;
    /**
     * The creep's index in MapView.buildings; it goes to occupyTiles and setWorld so the map can
     * refer back to this slot.
     */
    int poolIndex;
    /**
     * Cache written by getFootprintType and returned again when the state assigns no new value.
     */
    private int footprintType;
    /**
     * Frame of the shared indicator drawn by drawAt: 0 or 1 in the burrowing and emerging states,
     * 15 for a category 5 creep matching the quest reward, and -1 to hide it.
     */
    int indicatorFrame = 0;
    
    /**
     * Scale for drawAt offsets; at 1, PHASE1 draws the indicator at (posX - 3, posY - 2).
     */
    int stepSize = 1;
    boolean hasDriver;          // sprite loaded as an animated Sprite
    int touchCount;
    
    // State constants
    static final int STATE_ACTIVE    = 1;
    /**
     * The values are not contiguous; states 5 and 12 appear only as bare literals in the switches
     * below.
     */
    static final int STATE_PAUSED    = 3;
    static final int STATE_FROZEN    = 4;
    static final int STATE_SPAWN     = 6;
    static final int STATE_RUNNING   = 7;
    static final int STATE_PHASE1    = 8;
    static final int STATE_PHASE2    = 11;
    static final int STATE_WAITING   = 14;
    static final int STATE_BURROWING = 15;
    static final int STATE_EMERGING  = 16;
    /**
     * DEAD only sets draw type 0 and leaves the map footprint untouched.
     */
    static final int STATE_DEAD      = 100;

    /**
     * Maps the current state to the footprint type passed to the owner map, or -1.
     */
    public final int getFootprintType() {
        // Besides returning the footprint type, this caches it in footprintType, so a call for
        // STATE_ACTIVE returns the previous cached value rather than -1.
        switch (this.state) {
            case STATE_ACTIVE:
                break;
            // Paused footprints by kind: 300 gives 1, 400 gives 2, other category 4 kinds give 6,
            // and everything else gives 3.
            case STATE_PAUSED:
                switch (this.category) {
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                        this.footprintType = 3;
                        break;
                    case 3:
                        if (this.variant == 0) {
                            this.footprintType = 1;
                            break;
                        }
                        this.footprintType = 3;
                        break;
                    case 4:
                        switch (this.kind) {
                            case 400:
                                this.footprintType = 2;
                                break;
                            default:
                                this.footprintType = 6;
                                break;
                        }
                        break;
                    default:
                        this.footprintType = 3;
                        break;
                }
                break;
            // These give 6, the same value gotoState passes directly when entering RUNNING and
            // PHASE1.
            case STATE_RUNNING:
            case STATE_PHASE1:
            case STATE_PHASE2:
                this.footprintType = 6;
                break;
            // Literal state 12 is grouped with the waiting states and gets footprint 3.
            case 12:
            case STATE_WAITING:
            case STATE_BURROWING:
            case STATE_EMERGING:
                this.footprintType = 3;
                break;
            // SPAWN, FROZEN, DEAD and any other state return -1 and leave the cache unchanged.
            default:
                return -1;
        }
        return this.footprintType;
    }

    /**
     * Enters a new state, updating the animation, timers and the owner's map footprint.
     */
    public final void gotoState(int newState) {
        this.previousState = this.state;
        this.state = newState;
        // The dirty flag is raised even when the new state equals the old one.
        if (this.previousState == STATE_RUNNING || this.previousState == STATE_PHASE2) {
            this.dirty = true;
        }
        switch (newState) {
            // ACTIVE changes only the draw type; the map footprint is not updated.
            case STATE_ACTIVE:
                this.setDrawType(3);
                return;
            // Each paused category ends in occupyTiles with footprint from getFootprintType, which
            // by now sees state PAUSED. Category 3 calls it inside its own branches and returns;
            // the others reach the call after the switch.
            case STATE_PAUSED:
                switch (this.category) {
                    case 0:
                    case 1:
                    case 4:
                        this.setDrawType(2);
                        break;
                    case 2:
                    case 5:
                        // Categories 2 and 5 reset the driver sequence at the current frame and
                        // set indicatorFrame to -1, which hides the category 5 indicator in drawSelection.
                        this.driver.setSequence(super.frame, -1);
                        this.setDrawType(2);
                        this.indicatorFrame = -1;
                        break;
                    case 3:
                        switch (this.kind) {
                            case 300:
                                this.setDrawType(1);
                                this.owner.occupyTiles(this.posX, this.posY, this.getFootprintType(), this.poolIndex, this.size);
                                return;
                            case 301:
                                this.setDrawType(2);
                                this.driver.setSequence(0, -1);
                                this.owner.occupyTiles(this.posX, this.posY, this.getFootprintType(), this.poolIndex, this.size);
                                return;
                            default:
                                // init sets driverMode false, so this branch runs only if
                                // something else has turned it on.
                                if (this.driverMode) {
                                    this.driver.setSequence(0, -1);
                                    this.setDrawType(3);
                                    this.owner.occupyTiles(this.posX, this.posY, this.getFootprintType(), this.poolIndex, this.size);
                                    return;
                                }
                                this.setDrawType(2);
                                this.owner.occupyTiles(this.posX, this.posY, this.getFootprintType(), this.poolIndex, this.size);
                                return;
                        }
                    default:
                        break;
                }
                this.owner.occupyTiles(this.posX, this.posY, this.getFootprintType(), this.poolIndex, this.size);
                return;
            case STATE_FROZEN:
                this.setDrawType(4);
                return;
            // waitTicks comes from column 13, e.g. 5 gives 500. The nested gotoState changes state
            // before the call below, so its footprint is 3 for BURROWING or that of PAUSED.
            // Category 5 stays in SPAWN and passes -1.
            case STATE_SPAWN:
                this.lastTime = GameScreen.gameTime;
                this.waitTicks = MapView.getDefRowValue(this.tableRow, 13) * 100;
                switch (this.category) {
                    case 0:
                        this.gotoState(STATE_BURROWING);
                        break;
                    case 1:
                        this.gotoState(STATE_BURROWING);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        // Entering PAUSED already occupies tiles, so the call after this switch
                        // repeats it with the same footprint.
                        this.gotoState(STATE_PAUSED);
                        break;
                    default:
                        break;
                }
                this.owner.occupyTiles(this.posX, this.posY, this.getFootprintType(), this.poolIndex, this.size);
                return;
            case STATE_RUNNING:
                // Coming back from FROZEN keeps the old lastTime, so running time before the
                // freeze still counts toward speedLimit.
                if (this.previousState != STATE_FROZEN) {
                    this.lastTime = GameScreen.gameTime;
                }
                this.owner.occupyTiles(this.posX, this.posY, 6, this.poolIndex, this.size);
                this.setDrawType(2);
                return;
            case STATE_PHASE1:
                this.owner.occupyTiles(this.posX, this.posY, 6, this.poolIndex, this.size);
                this.indicatorFrame = 0;
                this.lastTime = GameScreen.gameTime;
                this.setDrawType(2);
                return;
            // The restarted timer drives update, which removes the creep once elapsed passes 1000.
            case STATE_PHASE2:
                this.setDrawType(2);
                this.lastTime = GameScreen.gameTime;
                return;
            // State 12 only records the state; nothing is redrawn or timed.
            case 12:
                return;
            // update handles WAITING on its next tick whatever the timer says; the reset keeps
            // elapsed small for that tick.
            case STATE_WAITING:
                this.lastTime = GameScreen.gameTime;
                this.waitTicks = 0;
                return;
            case STATE_BURROWING:
                if (this.category == 5) {
                    this.indicatorFrame = -1;
                } else {
                    this.indicatorFrame = 0;
                    if (this.category == 2) {
                        this.driver.setSequence(super.frame, -1);
                    }
                }
                this.setDrawType(2);
                return;
            // Frame 1 is the indicator drawn for emerging creeps; burrowing ones use 0 (or -1 for
            // category 5).
            case STATE_EMERGING:
                this.indicatorFrame = 1;
                this.setDrawType(2);
                return;
            case STATE_DEAD:
                this.setDrawType(0);
                break;
            default:
                break;
        }
    }

    /**
     * Creates a creep in the first free slot of MapView.buildings, appending one when none is free.
     */
    public static Creep create(MapView owner, int x, int y, int spriteId, int[] animData) {
        // The array is allocated once with 150 slots; appending writes at index buildingCount,
        // which must stay below that length.
        if (MapView.buildings == null) {
            MapView.buildings = new Creep[150];
        }
        // The first null slot below buildingCount is reused, so poolIndex always equals the
        // creep's array index.
        for (int i = 0; i < MapView.buildingCount; i++) {
            if (MapView.buildings[i] == null) {
                Creep c = new Creep(owner, i, x, y, spriteId, animData);
                MapView.buildings[i] = c;
                return c;
            }
        }
        Creep c = new Creep(owner, MapView.buildingCount, x, y, spriteId, animData);
        MapView.buildings[MapView.buildingCount] = c;
        MapView.buildingCount++;
        return c;
    }

    /**
     * Private constructor used by create().
     */
    private Creep(MapView owner, int poolIndex, int x, int y, int spriteId, int[] animData) {
        this.owner = owner;
        this.poolIndex = poolIndex;
        // The sprite id is the category plus 2; the same offset is added back as the sprite id in
        // init.
        this.category = spriteId - 2;
        
        // animData holds the variant at [2], animBase at [0] and the start frame at [1]; sprite id
        // 5 with variant 1 gives category 3 and kind 301.
        this.variant = animData[2];
        this.animBase = animData[0];
        this.frame = animData[1];
        this.touchCount = 0;
        this.kind = (spriteId - 2) * 100 + animData[2];
        
        // The indicator sprite is static, so each new creep replaces it for all creeps.
        indicatorSprite = BuildingNames.getHudSprite();
        // Draw type 2 is set before init, because init may enter PHASE1 for a category 4 kind
        // other than 400 whose start frame is above 0.
        super.drawType = 2;
        this.init(kind, x, y);
    }

    /**
     * Decodes kind, reloads sprites and places the creep. The constructor calls it, and update
     * calls it again to turn a converted creep into kind 400. Any exception is swallowed, leaving
     * whatever fields were already set.
     */
    private void init(int newKind, int worldX, int worldY) {
        try {
            this.kind = newKind;
            this.category = this.kind / 100;
            this.variant = this.kind % 100;
            int spriteId = (this.category + 2);
            // Example: kind 301 gives category 3, variant 1, sprite id 5 and table row 3 * 30 + 1
            // = 91.
            this.tableRow = this.category * 30 + this.variant;
            
            // Read timing and driver flag from the definition table
            try {
                // A failing lookup in this inner try leaves speedLimit, driverMode and hasDriver
                // as they were and still goes on to load sprites.
                this.speedLimit = (MapView.getDefRowValue(this.tableRow, 13) * 1000) / baseSpeed;
                this.driverMode = false;
                this.hasDriver = MapView.getDefRowValue(this.tableRow, 2) == 1;
            } catch (Exception e) {}
            
            // Release previously loaded sprites
            if (this.driver != null) {
                SpriteFactory.releaseWrapper(this.driver);
            }
            if (this.renderer != null) {
                SpriteFactory.release(this.renderer);
            }
            if (this.category == 4) {
                switch (this.kind) {
                    // Kind 400 always loads from anim base 0 and starts at frame 0, whatever
                    // animData gave.
                    case 400:
                        this.loadSprite(spriteId, 0, this.hasDriver);
                        this.frame = 0;
                        break;
                    default:
                        this.loadSprite(spriteId, this.animBase, this.hasDriver);
                        if (this.frame > 0) {
                            gotoState(STATE_PHASE1);
                        }
                        break;
                }
            } else {
                this.loadSprite(spriteId, this.animBase, this.hasDriver);
            }
            
            // worldX is shifted by 6 before converting to screen coordinates.
            int x = MapView.toScreenX(worldX + 6, worldY);
            int y = MapView.toScreenY(worldX + 6, worldY);
            
            // A null definition row leaves frameOffset and size unchanged, which is 0 for a fresh
            // creep.
            if (MapView.buildingDefs[this.tableRow] != null) {
                this.frameOffset = MapView.buildingDefs[this.tableRow][23];
                this.size = MapView.buildingDefs[this.tableRow][16];
            }
            
            super.setWorld(this.poolIndex, x, y);
            
        } catch (Exception e) {}
    }

    /**
     * Loads sprite data with or without a companion driver.
     */
    private void loadSprite(int spriteId, int animBase, boolean withDriver) {
        // With a driver, renderer is taken from the wrapper, so both fields point at the driver's
        // renderer; init releases each through its own factory call.
        if (withDriver) {
            this.driver = SpriteFactory.acquireWrapped(spriteId, animBase);
            this.renderer = this.driver.renderer;
        } else {
            this.renderer = SpriteFactory.acquireAt(spriteId, animBase, true, true);
        }
    }

    // === State Management ===

    /**
     * MapView and Quest set the behaviour state under this name; it runs the state machine.
     */
    final void setState(int newState) {
        gotoState(newState);
    }

    final void retire() {
        // Retiring only switches to draw type 0; the slot in MapView.buildings is not cleared
        // here.
        gotoState(STATE_DEAD);
    }

    /**
     * Sprites draw 21 pixels lower, the same HUD offset drawAt uses; a negative frame draws
     * nothing.
     */
    final void draw() {
        int y = this.posY + 21;
        
        if (super.frame >= 0) {
            // Only kind 300 gets draw type 1 from gotoState; it draws at the unshifted posY, and
            // not at all in driver mode.
            if (super.drawType == 1) {
                switch (this.kind) {
                    case 300:
                        if (!this.driverMode) {
                            this.drawResourceFrame(this.renderer, this.frame, this.posX, this.posY, 0);
                        }
                        break;
                    default:
                        this.drawResourceAt(this.renderer, this.frame, this.posX, y, 0);
                        break;
                }
            } else {
                // ACTIVE and FROZEN draw nothing, and so do SPAWN, DEAD and state 12, since they
                // have no case.
                switch (this.state) {
                    case STATE_ACTIVE:
                    case STATE_FROZEN:
                        break;
                    case STATE_RUNNING:
                    case STATE_PHASE2:
                        this.drawResource(this.renderer, this.frame, this.posX, y, 0);
                        break;
                    case STATE_PHASE1:
                        this.drawResource(this.renderer, this.frame, this.posX, y, 0);
                        break;
                    case STATE_PAUSED:
                        if (this.driverMode) {
                            this.syncPlacement();
                            // Driver-mode paused creeps redraw the driver right after each paint.
                            this.driver.redraw();
                        } else {
                            this.drawResource(this.renderer, this.frame, this.posX, y, 0);
                        }
                        break;
                    case STATE_WAITING:
                    case STATE_BURROWING:
                    case STATE_EMERGING:
                        this.drawResource(this.renderer, this.frame, this.posX, y, 0);
                        break;
                }
            }
        }
    }

    /**
     * Draws the correct selection indicator for the current creep state.
     */
    final void drawSelection() {
        // indicatorDrawn is cleared on every call and only set again by drawAt, so containsPoint reports
        // hits only for an indicator drawn in the latest pass.
        this.indicatorDrawn = false;
        // An early return leaves indicatorDrawn false, so containsPoint misses.
        if (super.frame < 0 || super.drawType == 1) return;
        
        switch (this.state) {
            case STATE_ACTIVE:
                break;
            case STATE_SPAWN:
            case STATE_PHASE2:
            case STATE_WAITING:
                break;
            // In PAUSED only category 5 draws, at (posX + 12, posY - 5); categories 0 to 2 exit
            // without drawing whatever waitTicks holds.
            case STATE_PAUSED:
                switch (this.category) {
                    case 0:
                    case 1:
                    case 2:
                        if (this.waitTicks >= 0) return;
                        break;
                    case 5:
                        if (this.indicatorFrame != -1) {
                            this.drawAt(this.posX + 12, this.posY - 5, this.stepSize);
                        }
                        break;
                }
                break;
            case STATE_PHASE1:
                this.drawAt(this.posX - this.stepSize * 3, this.posY - (this.stepSize << 1), this.stepSize);
                break;
            case STATE_BURROWING:
                if (this.category == 2) {
                    // Category 2 uses a fixed offset of (-10, -15) that ignores stepSize.
                    this.drawAt(this.posX - 10, this.posY - 15, this.stepSize);
                } else {
                    this.drawAt(this.posX - (this.stepSize << 1), this.posY - this.stepSize, this.stepSize);
                }
                break;
            case STATE_EMERGING:
                this.drawAt(this.posX - (this.stepSize << 1), this.posY - this.stepSize, this.stepSize);
                break;
        }
    }

    /**
     * Tests whether a point lies inside the bounds of the last drawn indicator.
     */
    public final boolean containsPoint(int px, int py) {
        try {
            int cx = 0;
            int cy = 0;
            int rotation = 0;
            
            // This works only after drawSelection has drawn the indicator in the current pass.
            if (!this.indicatorDrawn) return false;
            
            if (this.indicatorDrawn) {
                // The box comes from the indicator's rotation and size, shifted by the renderer
                // offset for its origin; the test includes all four edges, and any exception
                // counts as a miss.
                rotation = this.indicatorSprite.getRotation();
                cx = this.indicatorSprite.renderer.getOffsetX(this.indicatorSprite.originX, this.indicatorSprite.originY);
                cy = this.indicatorSprite.renderer.getOffsetY(this.indicatorSprite.originX, this.indicatorSprite.originY);
            }
            
            int[] bounds = new int[4];
            this.indicatorSprite.renderer.computeBounds(bounds, rotation, this.indicatorSprite.width, this.indicatorSprite.height, 0, false);
            bounds[0] += cx;
            bounds[1] += cy;
            bounds[2] += cx;
            bounds[3] += cy;
            
            int startX = bounds[0];
            int startY = bounds[1];
            int endX = bounds[2];
            int endY = bounds[3];
            
            if (px < startX) return false;
            if (px > endX) return false;
            if (py < startY) return false;
            if (py > endY) return false;
            
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Tests the tap against each frame of animation 0 except the last, relative to the camera,
     * with the tap moved down 17 pixels. Example: frame bounds (-10, -30, 20, 30) at screen (50,
     * 40) give a box from (40, 10) to (60, 40), so tap (45, 20) tests y 37 and hits.
     */
    public final boolean isHit(int px, int py) {
        try {
            int x = this.posX - GameScreen.cameraX;
            int y = this.posY - GameScreen.cameraY;
            int[] bounds = new int[4];
            
            int numFrames = this.renderer.frameCount(0);
            for (int i = 0; i < numFrames - 1; i++) {
                this.renderer.getFrameBounds(0, i, bounds, 0);
                int bx = x + bounds[0];
                int by = y + bounds[1];
                int bw = bounds[2];
                int bh = bounds[3];
                
                if (px >= bx && px <= bx + bw && py + 17 >= by && py + 17 <= by + bh) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns true when the tapped point lies inside this creep's selection diamond.
     */
    public final boolean isNear(int x, int y) {
        int camX = GameScreen.cameraX;
        int camY = GameScreen.cameraY;
        
        // Creep and tap (moved into world space by the camera) are both turned into diagonal
        // coordinates; with size 2 the side is 12, so the tap's sum must be within tX..tX+12 and
        // its difference within tY-12..tY.
        int tX = MapView.isoDiagonalSum(this.posX, this.posY);
        int tY = MapView.isoDiagonalDiff(this.posX, this.posY);
        int tapX = MapView.isoDiagonalSum(x + camX, y + camY);
        int tapY = MapView.isoDiagonalDiff(x + camX, y + camY);
        int side = this.size * 6;
        int minY = tY - side;
        
        return tapX >= tX && tapX <= tX + side && tapY >= minY && tapY <= minY + side;
    }

    /**
     * Checks whether the other creep, placed at the scroll cursor, overlaps this creep's last frame.
     */
    public final boolean overlaps(Creep other) {
        int numFrames = other.renderer.frameCount(0);
        int[] bounds = new int[4];
        
        // The other creep is placed at the cursor, converted through toScreenX/Y and then made
        // relative to the camera; both boxes use the last frame of animation 0.
        int x = MapView.toScreenX(GameScreen.cursorX + GameScreen.cameraX, GameScreen.cursorY + GameScreen.cameraY);
        int y = MapView.toScreenY(GameScreen.cursorX + GameScreen.cameraX, GameScreen.cursorY + GameScreen.cameraY);
        x -= GameScreen.cameraX;
        y -= GameScreen.cameraY;
        
        other.renderer.getFrameBounds(0, numFrames - 1, bounds, 0);
        int bx2 = x + bounds[0];
        int by2 = y + bounds[1];
        int bw2 = bounds[2];
        int bh2 = bounds[3];
        
        x = this.posX;
        y = this.posY;
        numFrames = this.renderer.frameCount(0);
        this.renderer.getFrameBounds(0, numFrames - 1, bounds, 0);
        int bx = x + bounds[0] - GameScreen.cameraX;
        int by = y + bounds[1] - GameScreen.cameraY;
        int bw = bounds[2];
        int bh = bounds[3];
        
        // Whichever box lies further left or up sets the width or height the gap is compared with,
        // edges included. Example: other at (10, 10) size 20x20 and this at (25, 15) give gaps 15
        // and 5, both at most 20, so they overlap.
        if (bx2 < bx) {
            if (by2 < by) {
                if (bx - bx2 <= bw2 && by - by2 <= bh2) return true;
            } else if (bx - bx2 <= bw2 && by2 - by <= bh) return true;
        } else if (by2 < by) {
            if (bx2 - bx <= bw && by - by2 <= bh2) return true;
        } else {
            if (bx2 - bx <= bw && by2 - by <= bh) return true;
        }
        
        return false;
    }

    /**
     * Draws the shared indicator sprite above the given position.
     */
    private void drawAt(int x, int y, int scale) {
        // With scale 1, the anchor is x + 6 and y + 3; it is raised by the height of renderer
        // frame 0 (the driver's in driver mode), made relative to the camera, then moved below the
        // 21-pixel HUD.
        int offsetX = x + (scale * 12) / 2 - GameScreen.cameraX;
        int offsetY = y + (scale * 6) / 2;
        int height = driverMode ? driver.renderer.getHeight(0) : renderer.getHeight(0);
        int ny = offsetY - height - GameScreen.cameraY;
        int hud = 21;
        
        // When the shared indicator is this creep's driver, the draw position is written back into
        // posX and posY.
        if (this.indicatorSprite == this.driver) {
            this.posX = x;
            this.posY = y;
        }
        
        this.indicatorDrawn = true;
        // The clip stays set on the back buffer after this returns, so later draws are limited to
        // it until they reset it.
        GameScreen.backBuffer.setClip(0, 21, 128, 86);
        this.indicatorSprite.renderer.draw(GameScreen.backBuffer, this.indicatorFrame, offsetX, hud + ny, 0, 0, 0);
    }

    /**
     * Activates the selected creep's secondary behavior.
     */
    public final void activate() {
        switch (this.state) {
            case STATE_ACTIVE:
                return;
            // A paused kind 400 starts placement mode: the owner records this creep as pending,
            // and scrolling and dragging stop. Other paused kinds ignore the tap.
            case STATE_PAUSED:
                if (this.kind == 400) {
                    BuildingNames.selectLevel(4, -1);
                    BuildingNames.pendingCount++;
                    GameScreen.placing = true;
                    this.owner.pendingBuilding = this;
                    this.owner.dropSelection = true;
                    GameScreen.scrolling = false;
                    GameScreen.dragging = false;
                    return;
                }
                break;
            case 5:
                return;
            // PHASE2 restarts the timer; update removes the creep once elapsed passes 1000.
            case STATE_PHASE1:
                this.gotoState(STATE_PHASE2);
                return;
            case STATE_PHASE2:
                return;
            // Only arms the spawn and restarts the wait; the move to PAUSED happens in update.
            case STATE_BURROWING:
                this.pendingSpawn = true;
                this.lastTime = GameScreen.gameTime;
                this.waitTicks = MapView.getDefRowValue(this.tableRow, 13) * 100;
                return;
            // The next update then handles WAITING at once.
            case STATE_EMERGING:
                this.lastTime = GameScreen.gameTime;
                this.waitTicks = 0;
                this.gotoState(STATE_WAITING);
                break;
            default:
                break;
        }
    }

    /**
     * Checks the creep's cost (definition column 15) with GameScreen.useGoods.
     */
    public final boolean hasEnough() {
        return GameScreen.useGoods(MapView.getDefRowValue(this.tableRow, 15));
    }

    // === Update ===

    /**
     * Runs one creep tick, advancing both timers and special-case timeline parts.
     */
    final void update() {
        // The int cast holds as long as the time since lastTime fits in an int.
        this.elapsed = (int) (GameScreen.gameTime - this.lastTime);
        
        switch (this.state) {
            case STATE_PAUSED:
                switch (this.category) {
                    case 0:
                    case 1:
                    case 2:
                        // Example: waitTicks 500 and lastTime 1000 leave PAUSED at gameTime 1501,
                        // since elapsed is 501. Category 2 goes to BURROWING, categories 0 and 1
                        // to EMERGING.
                        if (this.elapsed > this.waitTicks) {
                            if (this.category == 2) {
                                this.gotoState(STATE_BURROWING);
                            } else if (this.category == 1) {
                                this.gotoState(STATE_EMERGING);
                            } else if (this.category == 0) {
                                this.gotoState(STATE_EMERGING);
                            }
                        }
                        break;
                    case 5:
                        // The indicator only changes while the selection is open: frame 15 and the
                        // published position mark the creep whose kind matches the quest's pending
                        // reward.
                        if (GameScreen.selectionOpen) {
                            if (QuestManager.getPreActiveReward() == this.kind) {
                                this.indicatorFrame = 15;
                                GameScreen.selectedX = this.posX;
                                GameScreen.selectedY = this.posY;
                            } else {
                                this.indicatorFrame = -1;
                            }
                        }
                        break;
                }
                // The driver animation advances only in PAUSED.
                if (this.hasDriver) {
                    this.driver.tick(GameScreen.frameDelta);
                }
                return;
            case STATE_ACTIVE:
                return;
            case STATE_RUNNING:
                // Only kinds above 400 flee; e.g. kind 401 with speedLimit 60 flees at elapsed 61.
                if (this.kind > 400 && this.elapsed > this.speedLimit) {
                    this.flee();
                    return;
                }
                break;
            case STATE_PHASE2:
                // After removal, a definition with column 21 equal to 1 grants the column 19
                // reward and becomes kind 400 through init; either way the creep ends PAUSED.
                if (this.elapsed > 1000) {
                    GameScreen.removeBuilding(this);
                    boolean converted = MapView.buildingDefs[this.tableRow][21] == 1;
                    if (converted) {
                        GameScreen.setBuildingState(1, this);
                        GameScreen.applyReward(MapView.getDefRowValue(this.tableRow, 19), this);
                        // init receives the screen position here, as every create does; snapping it
                        // again gives the same cell.
                        this.init(400, this.posX, this.posY);
                    }
                    this.gotoState(STATE_PAUSED);
                    return;
                }
                break;
            case STATE_PHASE1:
                return;
            // All the work happens in one tick: removal, state 1, and an effect using column 12.
            // Categories without a case stay in WAITING, so this runs again on the next tick.
            case STATE_WAITING:
                GameScreen.removeBuilding(this);
                GameScreen.setBuildingState(1, this);
                Effects.spawn(this, 1, MapView.getDefRowValue(this.tableRow, 12));
                switch (this.category) {
                    case 0:
                        this.gotoState(STATE_BURROWING);
                        break;
                    case 1:
                        this.gotoState(STATE_BURROWING);
                        break;
                    case 2:
                        this.gotoState(STATE_PAUSED);
                        break;
                }
                return;
            case STATE_BURROWING:
                // Restarting waitTicks here starts a new paused countdown, so category 2 cycles
                // PAUSED, BURROWING, PAUSED, getting the column 19 reward each time it is tapped.
                if (!GameScreen.dragging && !GameScreen.paused && this.pendingSpawn) {
                    this.pendingSpawn = false;
                    this.lastTime = GameScreen.gameTime;
                    this.waitTicks = MapView.getDefRowValue(this.tableRow, 13) * 100;
                    GameScreen.setBuildingState(1, this);
                    if (this.category == 2) {
                        GameScreen.applyReward(MapView.getDefRowValue(this.tableRow, 19), this);
                    }
                    this.gotoState(STATE_PAUSED);
                    return;
                }
                break;
            case STATE_EMERGING:
                return;
        }
    }

    /**
     * Moves the creep into state 8 using frame 1.
     */
    final void flee() {
        // The frame is set first, so PHASE1 draws frame 1 from the start.
        super.frame = 1;
        this.gotoState(STATE_PHASE1);
    }

    // === Depth / Layer ===

    /**
     * Recomputes creep depth using tile position plus state-specific depth offsets.
     */
    final void updateDepth() {
        // Example: posY 10 and posX 5 give 10245; ordering by row then column assumes posX stays
        // below 1024.
        this.depth = (this.posY << 10) + this.posX;
        if (this.state == STATE_ACTIVE || this.state == STATE_FROZEN) {
            // 1048576 is 1024 * 1024, so ACTIVE and FROZEN creeps sort as if 1024 rows further
            // down.
            this.depth += 1048576;
        }
    }

    /**
     * Category 2 creeps in BURROWING and creeps in PHASE1 share the highest layer, 8; states
     * without a case use 4.
     */
    public final byte getLayer() {
        switch (this.state) {
            case STATE_BURROWING:
                if (this.category == 2) {
                    return 8;
                }
                return 6;
            case STATE_EMERGING:
                return 7;
            case STATE_PHASE1:
                return 8;
            default:
                return 4;
        }
    }
}
