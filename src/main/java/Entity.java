/**
 * World position, depth key and optional driver sprite shared by drawable game objects.
 */
abstract class Entity {
    protected int drawType;
    boolean hidden;
    boolean active;
    int depth;
    int frame;
    int posX;
    int posY;
    int velocityX;
    int velocityY;
    int flags;
    int cellX;
    int animBase;
    boolean driverMode;
    boolean onTop;
    Renderer renderer;
    private boolean onScreen = true;
    Sprite driver;
    private static int cullMargin = 38;

    /**
     * The first argument is ignored.
     */
    final void setWorld(int ignored, int posX, int posY) {
	this.posX = posX;
	this.posY = posY;
    }
    /**
     * World position follows only when spr is this entity's driver sprite.
     */
    protected final void placeAt(Sprite spr, int absScreenX, int absScreenY) {
	spr.posX = absScreenX - GameScreen.cameraX;
	spr.posY = absScreenY - GameScreen.cameraY;
	if ( spr == driver) {
	    posX = absScreenX;
	    posY = absScreenY;
	}
    }
    abstract void draw();
    void updateDepth() {
	// Sorts by row, then column; y 3 and x 5 give 3077. The order holds only while posX is in 0
	// to 1023.
	depth = (posY << 10) + posX;
    }
    
    // Always reports the entity as visible; the bounds checks are overridden.
    final boolean isVisible() {
	if(posX - GameScreen.cameraX < -cullMargin || posX - GameScreen.cameraX > 128 + cullMargin) {
	    onScreen = false;
	}
	if(posY - GameScreen.cameraY < -cullMargin || posY - GameScreen.cameraY > 128 + cullMargin) {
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
	drawResourceFrame(renderer, frame, posX, posY, 0);
    }
    public final void syncPlacement() {
	driver.posX = posX - GameScreen.cameraX;
	// The driver sprite sits 21 pixels below the world position.
	driver.posY = posY - GameScreen.cameraY + 21;
	driver.draw();
    }

    /**
     * Leaving drawType 1 or 2 always re-places. Leaving 3 or 4 re-places only when entering 1 or 2.
     * The same drawType only reassigns.
     */
    public final void setDrawType(int newType) {
	if(newType != drawType) {
	    switch(drawType) {
	    case 1:
		refreshPlacement();
		break;
	    case 3:
		switch(newType) {
		case 1:
		case 2:
		    refreshPlacement();
		    break;
		}
		break;
	    case 4:
		switch(newType) {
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
	drawType = newType;
    }
    private void refreshPlacement() {
	if(driver == null) {
	    // Without a driver sprite, the entity's own renderer and frame are used.
	    GameScreen.placeSprite(renderer, frame, posX, posY);
	} else {
	    GameScreen.placeSprite(driver.renderer, driver.frameIndex, posX, posY);
	}
    }
    protected final void drawResource(Renderer r, int i, int x, int y, int mode) {
	r.render(GameScreen.backBuffer, i, x - GameScreen.cameraX, y - GameScreen.cameraY, 0, 0, 0);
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
