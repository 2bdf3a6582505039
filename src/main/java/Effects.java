/*
 * Manages collectible pickups: spawn adds one to the shared pickups list, updateAll moves each
 * through states 0 (drifting), 1 (resting), 2 (blinking) and 3 (flying toward a target), and
 * collect credits its amount by kind and removes it. New positions are stored in 8-bit fixed
 * point, and load and save serialize a 15-by-4 slot table followed by six ints per pickup. reset
 * must run before spawn or load, because it creates the list and the slot table. draw moves the
 * shared hudSprite to each pickup in turn, and flyAway and the state-3 test read whatever position
 * the last draw left there.
 */
import java.util.Vector;

public final class Effects extends Entity {
    /**
     * Shared by all pickups, so after drawAll its position is that of the last pickup drawn.
     */
    private static Sprite hudSprite;
    public static Vector pickups;
    private int spriteId;
    private int kind;
    private int pickupState;
    private int amount;
    private int param;
    private int extra;
    private long createdAt;
    private long stateTwoAt;
    private long stateOneAt;
    private static boolean flightClaimed = false;
    /**
     * Each new pickup takes the next entry of both tables, cycling through all ten; driftX becomes
     * its starting fixed-point velocityX, so -700 is about 2.7 pixels per update to the left.
     */
    private static int driftX[] = new int[] {-700,-550,-400,-250, -100, 100, 250, 500, 550, 700};
    private static int driftY[] = new int[] {20, 30, 40, 50, 55, 55, 50, 40, 30, 20};
    private static int driftIndex = 0;
    /**
     * Only load and save touch this table here; it is written back exactly as read, apart from the
     * entry load zeroes.
     */
    private static int slots[][];

    static void reset() {
	hudSprite = BuildingNames.getHudSprite();
	pickups = new Vector();
	flightClaimed = false;
	driftIndex = 0;
	slots = new int[15][4];
    }

    /**
     * Coordinates here are in pixels, and the constructor converts them. With no source the pickup
     * appears 64 pixels right of and below the camera corner; with a renderer it is centred on
     * half the width of frame 0.
     */
    static Effects spawn(Creep source, int kind, int amount) {
	int x, y;
	Effects created;
	if (source == null) {
	    x = GameScreen.cameraX + 64;
	    y = GameScreen.cameraY + 64;
	} else  {
	    if (source.renderer == null) {
		x = source.posX;
		y = source.posY;
	    } else {
		x = source.posX + source.renderer.getWidth(0) / 2;
		y = source.posY;
	    }
	}
	// The stored param and extra are -1.
	pickups.addElement(created = new Effects(x, y, kind, -1, -1, amount, false));
	return created;
    }

    /**
     * Reads fields in the same order save writes them and returns the offset just past the data.
     * Loaded positions are already fixed point and are kept unshifted, but each pickup restarts in
     * state 0 with a fresh createdAt and the next drift velocity.
     */
    public static int load(int offset, byte[] buffer) {
	GameScreen.logMessage("Item.Load ");
	reset();
	for (int i = 0; i < 15; i++) {
	    for (int j = 0; j < 4; j++) {
		slots[i][j] = GameScreen.readInt(buffer, offset);
		offset += 4;
		// Whatever was stored, slot [0][0] is always 0 after loading.
		if (i == 0 && j == 0) {
		    slots[i][j] = 0;
		}
	    }
	}
	int count = GameScreen.readInt(buffer, offset);
	offset += 4;
	for (int i = 0; i < count; i++) {
	    int kind = GameScreen.readInt(buffer, offset);
	    offset += 4;
	    int extra = GameScreen.readInt(buffer, offset);
	    offset += 4;
	    int param = GameScreen.readInt(buffer, offset);
	    offset += 4;
	    int amount = GameScreen.readInt(buffer, offset);
	    offset += 4;
	    int x = GameScreen.readInt(buffer, offset);
	    offset += 4;
	    int y = GameScreen.readInt(buffer, offset);
	    offset += 4;
	    Effects loaded = new Effects(x, y, kind, param, extra, amount, true);
	    pickups.addElement(loaded);
	}
	return offset;
    }

    /**
     * Each writeInt returns the advanced offset. The output is 4 * (61 + 6n) bytes, so two pickups
     * take 292 bytes.
     */
    public static int save(int offset, byte[] buffer) {
	GameScreen.logMessage("Item.Save ");
	for (int i = 0; i < 15; i++) {
	    for (int j = 0; j < 4; j++) {
		offset = GameScreen.writeInt(buffer, offset, slots[i][j]);
	    }
	}
	offset = GameScreen.writeInt(buffer, offset, pickups.size());
	for (int i = 0; i < pickups.size(); i++) {
	    Effects pickup = (Effects) pickups.elementAt(i);
	    offset = GameScreen.writeInt(buffer, offset, pickup.kind);
	    offset = GameScreen.writeInt(buffer, offset, pickup.extra);
	    offset = GameScreen.writeInt(buffer, offset, pickup.param);
	    offset = GameScreen.writeInt(buffer, offset, pickup.amount);
	    offset = GameScreen.writeInt(buffer, offset, pickup.posX);
	    offset = GameScreen.writeInt(buffer, offset, pickup.posY);
	}
	return offset;
    }

    /**
     * The credit by kind happens even if pickup was not in the list. The open menu is always
     * cleared.
     */
    private static void collect(Effects pickup) {
	pickups.removeElement(pickup);
	if (pickup == null) {
	    return;
	}
	// Only kinds 1, 2, 4 and 6 credit anything; any other kind is still removed, and the menu is
	// still cleared.
	switch (pickup.kind) {
	case 1:
	    GameScreen.addCoins(pickup.amount);
	    if (GameScreen.currentMenu == 7) {
		SlotScheduler.scheduleAt(11, 1);
	    }
	    break;
	case 2:
	    GameScreen.addPopulation(pickup.amount);
	    if (GameScreen.currentMenu == 10 || GameScreen.currentMenu == 6) {
		SlotScheduler.scheduleAt(8, 1);
	    }
	    break;
	case 4:
	    GameScreen.addGoods(pickup.amount);
	    if (GameScreen.currentMenu == 8) {
		SlotScheduler.scheduleAt(9, 1);
	    }
	    break;
	case 6:
	    GameScreen.bonusPoints += pickup.amount;
	    break;
	}
	GameScreen.currentMenu = -1;
	GameScreen.pendingSelection = null;
    }

    /**
     * Iterates backwards because collect removes entries mid-loop. Per call, only the first pickup
     * reached in states 0 to 2 claims flightClaimed and flies away. A state-0 pickup created this
     * same millisecond claims it without flying.
     */
    static void updateAll() {
	for (int i = pickups.size() - 1; i >= 0; i--) {
	    Effects pickup = (Effects) pickups.elementAt(i);
	    boolean remove = false;
	    switch (pickup.pickupState) {
	    case 0:
		boolean shouldRemove = false;
		if (!flightClaimed) {
		    shouldRemove = true;
		    flightClaimed = true;
		}
		// Pickups that reach this check in their creation millisecond keep drifting and never fly
		// in that pass.
		long timeAlive = GameScreen.nowMillis - pickup.createdAt;
		if (shouldRemove && timeAlive > 0) {
		    pickup.flyAway();
		    break;
		}
		// hudSprite is shared, so every state-0 pickup advances once the HUD sprite reaches its last
		// frame.
		if (hudSprite.frameIndex == hudSprite.frameCount() - 1) {
		    pickup.pickupState = 1;
		    pickup.stateOneAt = GameScreen.nowMillis;
		}
		// velocityX is added in full, then moves one fixed-point unit toward zero, so 250 becomes
		// 249 and a pickup eventually stops.
		pickup.posX += pickup.velocityX;
		if (pickup.velocityX > 0) {
		    pickup.velocityX--;
		    if (pickup.velocityX < 0) {
			pickup.velocityX = 0;
		    }
		} else if (pickup.velocityX < 0) {
		    pickup.velocityX++;
		    if (pickup.velocityX > 0) {
			pickup.velocityX = 0;
		    }
		}
		break;
	    case 1:
		remove = false;
		if (!flightClaimed) {
		    remove = true;
		    flightClaimed = true;
		}
		if (remove) {
		    pickup.flyAway();
		    break;
		}
		// After 5000 ms in state 1 a pickup starts blinking; after a further 3000 ms in state 2 it
		// is collected without flying.
		if (GameScreen.nowMillis - pickup.stateOneAt > 5000) {
		    pickup.pickupState = 2;
		    pickup.stateTwoAt = GameScreen.nowMillis;
		}
		break;
	    case 2:
		if (GameScreen.nowMillis - pickup.stateTwoAt > 3000) {
		    // collect has removed this entry; continue skips the rest of the switch for it.
		    collect(pickup);
		    continue;
		}
		remove = false;
		if (!flightClaimed) {
		    remove = true;
		    flightClaimed = true;
		}
		if (remove) {
		    pickup.flyAway();
		}
		break;
	    case 3:
		pickup.posX += pickup.velocityX;
		pickup.posY += pickup.velocityY;
		// It keeps flying only while the HUD sprite is at least 60 below flyTargetY[kind] and
		// effectsDone is set; otherwise it is collected at once.
		if (hudSprite.posY >= BuildingNames.flyTargetY[pickup.kind] + 60 && GameScreen.effectsDone) {
		    break;
		}
		collect(pickup);
		break;
	    }
	}
	// Clearing the claim lets one pickup start flying on the next call.
	GameScreen.effectsDone = true;
	flightClaimed = false;
    }

    static void drawAll() {
	for (int i = 0; i < pickups.size(); i++) {
	    ((Effects)pickups.elementAt(i)).draw();
	}
    }

    // Positions of newly spawned pickups are kept in 8-bit fixed point.
    private Effects(int posX, int posY, int kind, int param, int extra, int amount, boolean loading) {
	this.kind = kind;
	this.amount = amount;
	this.param = param;
	this.extra = extra;
	if (loading) {
	    this.posX = posX;
	    this.posY = posY;
	} else {
	    // Precedence makes this (posY + drift) << 8; y 100 with drift 20 gives 30720.
	    this.posX = posX << 8;
	    this.posY = posY + driftY[(driftIndex)] << 8;
	}
	hidden = true;
	// Loaded and spawned pickups both consume a drift entry, so loading shifts the drift sequence
	// for later spawns.
	velocityX = driftX[(driftIndex)];
	driftIndex++;
	if (driftIndex >= driftX.length) {
	    driftIndex = 0;
	}
	// Kinds outside 1, 2, 4 and 6 keep spriteId 0.
	switch (kind) {
	case 1:
	    spriteId = 12;
	    break;
	case 4:
	    spriteId = 13;
	    break;
	case 2:
	    spriteId = 9;
	    break;
	case 6:
	    spriteId = 14;
	    break;
	}
	pickupState = 0;
	this.createdAt = GameScreen.nowMillis;
    }

    public final void draw() {
	if (hudSprite == null) {
	    hudSprite = BuildingNames.getHudSprite();
	}
	// hudSprite is left at this pickup's screen position, which flyAway and updateAll read later.
	hudSprite.posX = (posX >> 8) - GameScreen.cameraX;
	hudSprite.posY = (posY >> 8) - GameScreen.cameraY;
	switch (pickupState) {
	case 0:
	case 1:
	case 3:
	    hudSprite.renderer.render(GameScreen.backBuffer, spriteId, (posX >> 8) - GameScreen.cameraX, (posY >> 8) - GameScreen.cameraY, 0, 0, 0);
	    break;
	case 2:
	    // Blink while waiting to be collected.
	    if ((GameScreen.nowMillis - stateTwoAt) / 100L % 3L != 0L) {
		hudSprite.renderer.render(GameScreen.backBuffer, spriteId, (posX >> 8) - GameScreen.cameraX, (posY >> 8) - GameScreen.cameraY, 0, 0, 0);
	    }
	    break;
	}
    }

    /**
     * Each axis covers a tenth of the screen distance per update, in fixed point; a target x of
     * 100 and a hudSprite x of 40 give (60 / 10) << 8 = 1536.
     */
    private void flyAway() {
	pickupState = 3;
	velocityX = (BuildingNames.flyTargetX[kind] - hudSprite.posX) / 10 << 8;
	velocityY = (BuildingNames.flyTargetY[kind] - hudSprite.posY) / 10 << 8;
    }
}
