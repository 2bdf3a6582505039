/**
 * World position, depth key and optional placement sprite shared by drawable game objects.
 */
abstract class Entity {
    protected int state;
    boolean hidden;
    boolean active;
    int depthKey;
    int frame;
    int worldX;
    int worldY;
    int velocityX;
    int velocityY;
    int flags;
    int cellX;
    Renderer resource;
    private boolean onScreen = true;
    Sprite placement;
    private static int cullMargin = 38;

    /**
     * The first argument is ignored.
     */
    final void setWorld(int ignored, int worldX, int worldY) {
	this.worldX = worldX;
	this.worldY = worldY;
    }
    /**
     * World position follows only when spr is this entity's placement sprite.
     */
    protected final void placeAt(Sprite spr, int absScreenX, int absScreenY) {
	spr.screenX = absScreenX - GameScreen.cameraX;
	spr.screenY = absScreenY - GameScreen.cameraY;
	if ( spr == placement) {
	    worldX = absScreenX;
	    worldY = absScreenY;
	}
    }
    abstract void draw();
    void updateDepth() {
	// Sorts by row, then column; y 3 and x 5 give 3077. The order holds only while worldX is in 0
	// to 1023.
	depthKey = (worldY << 10) + worldX;
    }
    
    // Always reports the entity as visible; the bounds checks are overridden.
    final boolean isOnScreen() {
	if(worldX - GameScreen.cameraX < -cullMargin || worldX - GameScreen.cameraX > 128 + cullMargin) {
	    onScreen = false;
	}
	if(worldY - GameScreen.cameraY < -cullMargin || worldY - GameScreen.cameraY > 128 + cullMargin) {
	    onScreen = false;
	}
	onScreen = true;
	return onScreen;
    }
    public final void drawOnTile() {
	if(hidden) {
	    GameScreen.logMessage("DrawOnTile ERROR");
	    return;
	}
	drawResourceFrame(resource, frame, worldX, worldY, 0);
    }
    public final void syncPlacement() {
	placement.screenX = worldX - GameScreen.cameraX;
	// The placement sprite sits 21 pixels below the world position.
	placement.screenY = worldY - GameScreen.cameraY + 21;
	placement.apply();
    }

    /**
     * Leaving state 1 or 2 always re-places. Leaving 3 or 4 re-places only when entering 1 or 2.
     * The same state only reassigns.
     */
    public final void setState(int newState) {
	if(newState != state) {
	    switch(state) {
	    case 1:
		refreshPlacement();
		break;
	    case 3:
		switch(newState) {
		case 1:
		case 2:
		    refreshPlacement();
		    break;
		}
		break;
	    case 4:
		switch(newState) {
		case 1:
		case 2:
		    refreshPlacement();
		    break;
		}
		break;
	    case 2:
		refreshPlacement();
		break;
	    }
	}
	state = newState;
    }
    private void refreshPlacement() {
	if(placement == null) {
	    // Without a placement sprite, the entity's own resource and frame are used.
	    GameScreen.placeSprite(resource, frame, worldX, worldY);
	} else {
	    GameScreen.placeSprite(placement.renderer, placement.frameIndex, worldX, worldY);
	}
    }
    protected final void drawResource(Renderer r, int i, int x, int y, int mode) {
	r.render(GameScreen.graphics, i, x - GameScreen.cameraX, y - GameScreen.cameraY, 0, 0, 0);
    }
    protected final void drawResourceAt(Renderer r, int i, int x, int y, int mode) {
	// The renderer's frame is reset to 0 before frame i is drawn, and mode is always 0 from
	// drawResourceFrame.
	r.setFrame(0);
	Hud.drawSprite(0, r, i, x, y, mode);
    }
    protected final void drawResourceFrame(Renderer r, int i, int x, int y, int mode) {
	drawResourceAt(r, i, x, y, 0);
    }
}
