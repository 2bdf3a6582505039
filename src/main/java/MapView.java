import javax.microedition.lcdui.Graphics;

/**
 * Isometric building map.
 *
 * <p>Holds the placement state machine for the selected building, the tile
 * occupancy grid, the highlight drawing around the selected building and the
 * saving and loading of placed buildings.
 *
 * <p>{@code tileGrid[row][col]} stores {@code poolIndex << 16 | footprintPart | frame}
 * for each isometric cell; odd rows are shifted by half a cell.
 */
public final class MapView {

	// -- State machine states --
	private static final int S_FREE			= 0;
	private static final int S_HOVER		= 1;
	private static final int S_BUILD_MENU	= 2;
	private static final int S_IDLE			= 3;
	private static final int S_PANEL_OPEN	= 4;
	private static final int S_MOVE			= 5;

	// Edge flags for the highlight outline (upper and lower half of the diamond)
	private static final int VC_UP			= 1;
	private static final int VC_DOWN		= 2;
	private static final int allFlags = VC_UP | VC_DOWN;

	// Highlight colour schemes used by paintHighlight
	private static final int NO_HIGHLIGHT		= 0; // green/grey
	private static final int HIGHLIGHT_BLOCKED	= 1; // red
	private static final int HIGHLIGHT_WARN		= 2; // yellow

	private static int spareMode = 2;
	private static int spareLimit = 10;

	/** Maximum touch points tracked simultaneously. */
	private static final int MAX_TOUCHES = 1;

	/** Touch event debounce in milliseconds. */
	private static final int TOUCH_DEBOUNCE_MS = 50;

	// -- Touch state --
	private boolean touchPending = false;
	private long lastTouchTime;

	// Screen-space touch coordinates; sized MAX_TOUCHES
	private int[] touchXs = new int[MAX_TOUCHES];
	private int[] touchYs = new int[MAX_TOUCHES];

	// -- Map dimensions --
	private int mapWidth = 40; // columns in isometric grid
	private int mapHeight = 20; // rows
	int[][] tileGrid;
	private int tileCount;

	// Frame counter driving the highlight pulse
	private static int tick;
	// Snapped map coordinates of the last pointer-down
	private int pressCellX;
	private int pressCellY;

	private static Sprite sprites;

	// -- Buildings --
	static Creep[] buildings;
	private static Creep[] savedBuildings;
	static int buildingCount; // number of used slots in buildings

	static int stateCount = 0;

	// Building that a new upgrade is placed onto
	Creep pendingBuilding;

	public Creep selectedBuilding;

	// Building replaced by an upgrade
	private Creep sourceBuilding;

	// Footprint size of the selected building, used for its outline
	public int footprintSize;

	public static boolean placementBlocked;
	public static int[][] buildingDefs;

	static Renderer overlay;

	int state; // current state-machine state
	boolean dropSelection; // drop the selection after an upgrade is placed
	int cursorX;
	int cursorY;

	// Position of the selected building before it was picked up
	private int originX;
	private int originY;
	private boolean pressedOnSelected;

	// Result of the last updateCursor call
	private int pendingX;
	private int pendingY;

	// Scroll direction near the screen border: 1/2 horizontal, 4/8 vertical
	private int scrollDirX;
	private int scrollDirY;

	// World position of the last pointer event
	private int drawX;
	private int drawY;

	private int lastTile = -1;
	private int tileIndex;

	private long stallTimerX;
	private long stallTimerY;
	private int stepX;
	private int stepY;

	/** Record name prefix for saving buildings. */
	private int saveSlot;
	private boolean cancelPending = false;
	private int saveVersion;

	/**
	 * Creates the map view sized from the HUD layout.
	 *
	 * @param keepData true to load the buildings of the map resource
	 */
	public MapView(int levelIndex, boolean keepData, int extraKind) {
		// The save record names use this slot number.
		saveSlot = 10000;
		buildingCount = 0;
		mapWidth = Hud.layout[0][2];
		// The layout height is doubled because grid rows are half a cell high.
		mapHeight = Hud.layout[0][3] << 1;
		tileCount = mapWidth * mapHeight;
		tileGrid = new int[mapHeight][mapWidth];

		if (sprites == null) {
			sprites = SpriteFactory.acquireMenuItem(33);
		}

		setState(S_FREE);
		if (keepData) {
			try {
				loadBuildings(0, -1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			updateBuildingFrames();
		}
	}

	/**
	 * Converts a world position to snapped map coordinates and stores them
	 * in {@code pendingX/pendingY}.
	 */
	private boolean updateCursor(int x, int y) {
		pendingX = toScreenX(x, y);
		pendingY = toScreenY(x, y);
		return true;
	}

	/**
	 * Paints the pulsing outline around the selected building depending on
	 * the current state.
	 */
	public final void paint(Graphics g) {
		switch (state) {
			case S_FREE:
				if (selectedBuilding != null) {
					paintHighlight(g, allFlags, NO_HIGHLIGHT);
				}
				return;
			case S_HOVER:
				if (selectedBuilding != null) {
					// While hovering, the red colour is used when placementBlocked is true.
					int highlight = placementBlocked ? HIGHLIGHT_BLOCKED : NO_HIGHLIGHT;
					paintHighlight(g, allFlags, highlight);
				}
				return;
			case S_BUILD_MENU:
				if (selectedBuilding != null) {
					int highlight = (!placementBlocked && !GameScreen.skipAnim) ? NO_HIGHLIGHT : HIGHLIGHT_BLOCKED;
					paintHighlight(g, allFlags, highlight);
				}
				return;
			default:
				return;
		}
	}

	/**
	 * Loads the buildings of the map resource on first use; afterwards the
	 * kept copy is reused.
	 */
	final void loadBuildings(int levelIndex, int saveResource) {
		// The resource is parsed only while savedBuildings is null.
		if (savedBuildings == null) {
			buildings = new Creep[150];
			GameScreen.openResource("/6");
			byte[] data = GameScreen.readBytesAt(0);
			int[] pos = null;
			// Each record is a type byte, two skipped bytes, x and y as shorts, a length byte and
			// that many shorts of extra data.
			for (int i = 0; i < data.length; ) {
				int buildingType = data[i++] & 0xff;
				// These two bytes are skipped and never read.
				i += 2;
				short x = GameScreen.readShort(data, i);
				i += 2;
				short y = GameScreen.readShort(data, i);
				i += 2;
				int extraLen = data[i++] & 0xff;
				// When the length byte is 0, pos stays null and Creep.create gets no extra data.
				if (extraLen > 0) {
					pos = new int[extraLen];
					for (int k = 0; k < pos.length; k++) {
						pos[k] = GameScreen.readShort(data, i);
						i += 2;
					}
				}
				switch (buildingType) {
					case 1:
						// map view origin
						GameScreen.cameraX = x;
						GameScreen.cameraY = y;
						Hud.setOrigin(0, GameScreen.cameraX, GameScreen.cameraY);
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7: {
						Creep sb = Creep.create(this, x, y, buildingType, pos);
						// Creeps that come out of create in state 8 keep that state; all others
						// start in state 6.
						if (sb.state != Creep.STATE_PHASE1) {
							sb.setState(Creep.STATE_SPAWN);
						}
						// For type 7, kinds 500 and 501 store their position in GameScreen.waypoints,
						// and every type 7 building ends in state 3 instead of 6.
						if (buildingType == 7) {
							switch (sb.kind) {
								case 500:
									GameScreen.waypoints[1][0] = x;
									GameScreen.waypoints[1][1] = y;
									break;
								case 501:
									GameScreen.waypoints[0][0] = x;
									GameScreen.waypoints[0][1] = y;
									break;
								default:
									break;
							}
							sb.setState(Creep.STATE_PAUSED);
						}
						GameScreen.addBuilding(sb, true);
						break;
					}
					default:
						break;
				}
				// pos is cleared after each record so one building's extra data is not passed on
				// to the next.
				pos = null;
			}
			GameScreen.closeResource();
			return;
		}
		// Later calls reuse the kept copy, and buildingCount becomes the whole array length, which
		// includes empty slots.
		buildingCount = (buildings = GameScreen.cloneArray(savedBuildings)).length;
	}

	/**
	 * Registers every building in the tile grid and sets its footprint size.
	 */
	private void updateBuildingFrames() {
		for (int i = 0; i < buildingCount; i++) {
			// The frame passed to occupyTiles becomes the low byte of each cell, so it decides
			// what getTileValue reports.
			switch (buildings[i].category) {
				case 3:
					if (buildings[i].variant == 0) {
						occupyTiles(buildings[i].posX, buildings[i].posY, 1, buildings[i].poolIndex, buildings[i].size);
						break;
					}
					occupyTiles(buildings[i].posX, buildings[i].posY, 3, buildings[i].poolIndex, buildings[i].size);
					break;
				case 4:
					if (buildings[i].variant == 0) {
						occupyTiles(buildings[i].posX, buildings[i].posY, 2, buildings[i].poolIndex, buildings[i].size);
						break;
					}
					occupyTiles(buildings[i].posX, buildings[i].posY, 6, buildings[i].poolIndex, buildings[i].size);
					break;
				default:
					occupyTiles(buildings[i].posX, buildings[i].posY, 3, buildings[i].poolIndex, buildings[i].size);
					break;
			}
			footprintSize = 1;
			if (buildings[i].category == 3) {
				// Road footprint: 2 for most kinds up to 308, 4 for 304, 306, 307 and kinds above
				// 308; this table must match setCursor.
				if (buildings[i].kind != 304 && buildings[i].kind != 306
					&& buildings[i].kind != 307 && buildings[i].kind <= 308) {
					footprintSize = 2;
				} else {
					footprintSize = 4;
				}
			}

			if (buildings[i].category == 2) {
				if (buildings[i].kind == 200) {
					footprintSize = 2;
				} else {
					footprintSize = 4;
				}
			}

			if (buildings[i].category == 0 || buildings[i].category == 4) {
				footprintSize = 6;
			}

			if (buildings[i].category == 1) {
				footprintSize = 8;
			}
			buildings[i].stepSize = footprintSize;
		}
	}

	public static boolean isNearBuilding(Creep ce) {
		// The search starts one before the last entry, so the final entity in the sort list is
		// never tested.
		for (int i = EntityList.count - 2; i >= 0; i--) {
			if (EntityList.sortList[i] != null && EntityList.sortList[i] instanceof Creep) {
				Creep q = (Creep) EntityList.sortList[i];
				if ((q.category == 1 || q.category == 0) && q.overlaps(ce)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Hit-tests a screen position against the entity sort list from the top
	 * down, then against buildings of kind 300.
	 */
	public static Creep findBuildingAt(int x, int y, int category) {
		// Entities are tested from the end of the sort list, so the one drawn last is found first.
		for (int i = EntityList.count - 1; i >= 0; i--) {
			if (EntityList.sortList[i] != null && EntityList.sortList[i] instanceof Creep) {
				Creep q = (Creep) EntityList.sortList[i];
				if (q.isHit(x, y)) {
					return q;
				}
			}
		}
		for (int i = 0; i < buildingCount; i++) {
			if (buildings[i] != null && buildings[i].kind == 300 && buildings[i].isNear(x, y)) {
				return buildings[i];
			}
		}
		return null;
	}

	/**
	 * Returns field j of definition i, or -1 if the indices are out of
	 * bounds or the definition is missing.
	 */
	public static int getDefRowValue(int i, int j) {
		// Negative indices are not checked and throw.
		if (i < buildingDefs.length && buildingDefs[i] != null && j < buildingDefs[i].length) {
			return buildingDefs[i][j];
		}
		return -1;
	}

	/**
	 * Counts the definitions of a category whose first two fields are both 1.
	 */
	static int countCompleteBlocks(int row) {
		int count = 0;
		// Each category has 30 definition slots, row * 30 to row * 30 + 29.
		for (int col = 0; col < 30; col++) {
			int idx = row * 30 + col;
			if (buildingDefs[idx] != null && buildingDefs[idx][0] == 1 && buildingDefs[idx][1] == 1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Per-frame update: border scrolling while a building is dragged,
	 * the pulse counter and the building updates.
	 */
	public final void update() {
		switch (state) {
			case S_HOVER:
				if (selectedBuilding != null && pressedOnSelected) {
					updateScroll();
				}
				break;
			case S_BUILD_MENU:
				if (selectedBuilding != null && pressedOnSelected) {
					updateScroll();
				}
				break;
			case S_MOVE:
				if (selectedBuilding != null && pressedOnSelected) {
					updateScroll();
				}
				break;
			default:
				break;
		}
		tick++;
		for (int i = 0; i < buildingCount; i++) {
			if (buildings[i] != null) {
				buildings[i].update();
				if (buildings[i].dirty) {
					GameScreen.needsRepaint = true;
					buildings[i].dirty = false;
				}
			}
		}
	}

	/**
	 * Switches the state machine; entering S_FREE clears the selection.
	 */
	final void setState(int code) {
		state = code;
		switch (state) {
			case S_FREE:
				selectedBuilding = null;
				break;
			default:
				break;
		}
	}

	/**
	 * Creates a new building of the given definition id at a fixed screen
	 * position and starts placing it.
	 */
	public final void beginPlacement(int selectedIndex, int itemValue, int catKey) {
		int category = selectedIndex / 100;
		int context = getDefValue(selectedIndex, 5);
		int rscIndex = getDefValue(selectedIndex, 6);
		int idx = selectedIndex % 100;

		int[] param = new int[3];
		param[0] = context;
		param[1] = rscIndex;
		param[2] = idx;

		// New buildings appear at screen position (64, 43) plus the view offset.
		GameScreen.cursorX = 64;
		GameScreen.cursorY = 43;
		drawX = GameScreen.cursorX + GameScreen.cameraX;
		drawY = GameScreen.cursorY + GameScreen.cameraY;
		placementBlocked = false;

		selectedBuilding = Creep.create(this, drawX, drawY, category + 2, param);

		GameScreen.pickedBuilding = selectedBuilding;
		// An upgrade placed on a pending building takes that building's position and is finished
		// at once instead of waiting for the player.
		if (pendingBuilding != null && category == 4 && selectedIndex != 400) {
			selectedBuilding.posX = pendingBuilding.posX;
			selectedBuilding.posY = pendingBuilding.posY;
			sourceBuilding = pendingBuilding;
			pendingBuilding = null;
			setCursor(selectedBuilding.posX, selectedBuilding.posY);
			finishPlacement();
			Hud.show(0);
			GameScreen.setScreen(17, true);
			BuildingNames.layerDirty = true;
		} else {
			updateCursor(drawX, drawY);
			selectedBuilding.posX = pendingX;
			selectedBuilding.posY = pendingY;
		}
		if (selectedBuilding != null) {
			if (selectedBuilding.category == 4) {
				validatePlacement(selectedBuilding);
			} else {
				checkPlacement(selectedBuilding);
			}
			setCursor(selectedBuilding.posX, selectedBuilding.posY);
			selectedBuilding.setState(Creep.STATE_ACTIVE);
			setState(S_BUILD_MENU);
		}
	}

	/**
	 * Completes building placement: pays for the building, starts its
	 * construction and shows the placement effect.
	 */
	public final void finishPlacement() {
		if (selectedBuilding == null)
			return;
		// When the coin check fails the new building is dropped and the state goes back to S_FREE
		// without a charge.
		if (!GameScreen.canAfford(selectedBuilding.kind)) {
			selectedBuilding = null;
			setState(S_FREE);
			return;
		}
		GameScreen.pickedBuilding = selectedBuilding;
		switch (selectedBuilding.category) {
			case 2:
			case 3:
				GameScreen.chargeBuilding(selectedBuilding);
				selectedBuilding.setState(Creep.STATE_SPAWN);

				setState(S_FREE);
				selectedBuilding = null;
				SlotScheduler.scheduleAt(13, 1);
				return;
			case 4:
				switch (selectedBuilding.kind) {
					case 400:
						selectedBuilding.setState(Creep.STATE_SPAWN);
						SlotScheduler.scheduleAt(13, 1);
						break;
					default:
						// The replaced building's pool slot is cleared before it is retired, so
						// the slot stays empty.
						buildings[sourceBuilding.poolIndex] = null;
						sourceBuilding.retire();
						sourceBuilding = null;
						selectedBuilding.setState(Creep.STATE_RUNNING);
						SlotScheduler.scheduleAt(14, 1);
						break;
				}
				GameScreen.chargeBuilding(selectedBuilding);
				// Reads the selected building through GameScreen.getSelectedWorld(), so the effect
				// follows the world that is selected.
				GameScreen.showEffect(
					GameScreen.getSelectedWorld().selectedBuilding.posX - GameScreen.cameraX,
					GameScreen.getSelectedWorld().selectedBuilding.posY - GameScreen.cameraY,
					(byte) 5, (byte) 10);
				if (Quest.active) {
					GameScreen.hintVisible = true;
				}
				// Both branches go back to S_FREE; dropSelection only decides whether the selection
				// is dropped first.
				if (dropSelection) {
					selectedBuilding = null;
					setState(S_FREE);
					return;
				}
				setState(S_FREE);
				return;
			default:
				SlotScheduler.scheduleAt(13, 1);
				int tileX = GameScreen.getSelectedWorld().selectedBuilding.posX
						- GameScreen.cameraX;
				int tileY = GameScreen.getSelectedWorld().selectedBuilding.posY
						- GameScreen.cameraY;
				GameScreen.lastType = GameScreen.getSelectedWorld().selectedBuilding.category;
				GameScreen.lastKind = GameScreen.getSelectedWorld().selectedBuilding.kind;
				GameScreen.showEffect(tileX, tileY, (byte) 5, (byte) 10);
				if (Quest.active) {
					GameScreen.hintVisible = true;
				}
				return;
		}
	}

	/**
	 * Removes the currently selected building from the pool and returns to
	 * S_FREE.
	 */
	public final void removeSelected() {
		if (pendingBuilding != null) {
			pendingBuilding = null;
		}
		if (selectedBuilding == null) {
			return;
		}
		buildings[selectedBuilding.poolIndex] = null;
		// buildingCount shrinks only when the removed index is the last used one.
		if (selectedBuilding.poolIndex == buildingCount - 1) {
			buildingCount--;
		}
		selectedBuilding = null;
		setState(S_FREE);
	}

	/**
	 * Moves a building to the snapped map position of (x, y) and
	 * revalidates its placement.
	 */
	private void moveBuilding(Creep dragged, int x, int y) {
		updateCursor(x, y);
		dragged.posX = pendingX;
		dragged.posY = pendingY;
		setCursor(dragged.posX, dragged.posY);
		checkPlacement(dragged);
	}

	/**
	 * Drops the selected building at its current position and registers
	 * its tiles again.
	 */
	public final void stowSelected() {
		if (selectedBuilding == null)
			return;
		QuestManager.onMove(selectedBuilding);
		selectedBuilding.setState(selectedBuilding.previousState);
		occupyTiles(selectedBuilding.posX, selectedBuilding.posY,
				selectedBuilding.getFootprintType(), selectedBuilding.poolIndex,
				selectedBuilding.size);
		selectedBuilding = null;
	}

	/**
	 * Reverts a move operation: restores the building to its original
	 * position and returns to S_FREE state.
	 */
	public final void revertMove() {
		if (selectedBuilding == null) {
			setState(S_FREE);
			return;
		}
		selectedBuilding.posX = originX;
		selectedBuilding.posY = originY;
		selectedBuilding.setState(selectedBuilding.previousState);
		occupyTiles(selectedBuilding.posX, selectedBuilding.posY,
				selectedBuilding.getFootprintType(), selectedBuilding.poolIndex,
				selectedBuilding.size);
		setCursor(selectedBuilding.posX, selectedBuilding.posY);
		selectedBuilding = null;
		setState(S_FREE);
	}

	/**
	 * Sells the selected building: puts it back to its original position,
	 * clears its tiles and retires it.
	 */
	public final void deleteSelected() {
		// The sale happens before the building is moved back to its origin, whose tiles are the
		// ones cleared here.
		GameScreen.sellBuilding(selectedBuilding);
		if (GameScreen.sellMode) {
			QuestManager.onSell(selectedBuilding);
		}
		selectedBuilding.posX = originX;
		selectedBuilding.posY = originY;
		clearTiles(selectedBuilding.posX, selectedBuilding.posY,
				selectedBuilding.size);
		buildings[selectedBuilding.poolIndex] = null;
		selectedBuilding.retire();
	}

	/**
	 * Returns a tenth of the building's price (field 9); when field 7 is 1
	 * and the result is above 10 it is rounded down to a multiple of 10.
	 */
	static int getBuildingCost(Creep building_referenced_ce) {
		int cost;
		if (building_referenced_ce.category == 4) {
			// Integer maths: a price of 255 gives a cost of 25, and when field 7 is 1 that becomes
			// 20.
			cost = getDefValue(400, 9) * 10 / 100;
		} else {
			cost = getDefValue(building_referenced_ce.kind, 9) * 10 / 100;
		}

		// Values of 10 or less are never rounded.
		if (getDefValue(building_referenced_ce.kind, 7) == 1 && cost > 10) {
			cost -= cost % 10;
		}

		return cost;
	}

	// -- Private helpers --

	/**
	 * Stores the highlight position and the footprint size of the selected
	 * building.
	 */
	void setCursor(int x, int y) {
		cursorX = x;
		cursorY = y;
		footprintSize = 1;
		if (selectedBuilding.category == 3) {
			if (selectedBuilding.kind != 304 && selectedBuilding.kind != 306
				&& selectedBuilding.kind != 307 && selectedBuilding.kind <= 308) {
				footprintSize = 2;
			} else {
				footprintSize = 4;
			}
		}
		if (selectedBuilding.category == 2) {
			if (selectedBuilding.kind == 200) {
				footprintSize = 2;
			} else {
				footprintSize = 4;
			}
		}
		if (selectedBuilding.category == 0 || selectedBuilding.category == 4) {
			footprintSize = 6;
		}
		if (selectedBuilding.category == 1) {
			footprintSize = 8;
		}
		selectedBuilding.stepSize = footprintSize;
	}

	/**
	 * Draws three nested outlines around the selected building, pulsing
	 * with {@code tick}, and the hint marker when hints are shown.
	 */
	private void paintHighlight(Graphics g, int direction, int flags) {
		int x = cursorX;
		int y = cursorY;
		int frame = footprintSize;
		// swing runs 1, 2, 1, 0 and repeats, changing every 5 ticks, so the three outlines sit
		// 0..2, 1..3 or 2..4 units outside the footprint.
		int swing = tick / 5 % 4;
		if (swing > 1) {
			swing = 2 - swing;
		}
		swing += 1;
		if (flags == NO_HIGHLIGHT) {
			drawTileOutline(g, x, y, 0x00FF00, frame, swing - 1, direction);
			drawTileOutline(g, x, y, 0x666666, frame, swing, direction);
			drawTileOutline(g, x, y, 0x999999, frame, swing + 1, direction);
		} else if (flags == HIGHLIGHT_BLOCKED) {
			drawTileOutline(g, x, y, 0xFF0000, frame, swing - 1, direction);
			drawTileOutline(g, x, y, 0xFF0000, frame, swing, direction);
			drawTileOutline(g, x, y, 0xFF0000, frame, swing + 1, direction);
		} else if (flags == HIGHLIGHT_WARN) {
			drawTileOutline(g, x, y, 0xFFB04B, frame, swing - 1, direction);
			drawTileOutline(g, x, y, 0xFFD156, frame, swing, direction);
			drawTileOutline(g, x, y, 0xFFEC8F, frame, swing + 1, direction);
		}
		if (GameScreen.hintVisible) {
			overlay = SpriteFactory.acquire(33);
			if (GameScreen.getSelectedWorld().selectedBuilding.category == 0) {
				overlay.draw(g, 0,
					GameScreen.getSelectedWorld().selectedBuilding.posX - GameScreen.cameraX,
					GameScreen.getSelectedWorld().selectedBuilding.posY - GameScreen.cameraY + 17 + 3,
					0, 0, 0);
				return;
			}
			overlay.draw(g, 1,
				GameScreen.getSelectedWorld().selectedBuilding.posX - GameScreen.cameraX,
				GameScreen.getSelectedWorld().selectedBuilding.posY - GameScreen.cameraY + 17 + 3 + 1,
				0, 0, 0);
		}
	}

	/**
	 * Draws the upper and/or lower edges of an isometric diamond for a
	 * footprint of the given size, grown outwards by {@code grow}.
	 */
	private static void drawTileOutline(Graphics g, int x, int y, int color,
			int frame, int grow, int direction) {
		// The outline base line lies 21 units below the building position.
		y += 21;
		g.setColor(color);
		int left = x - (grow << 1);
		// A footprint of size 4 without growth is 12 units half-wide and 6 tall, and each unit of
		// growth adds 2 to the width and 1 to the height.
		int halfWidth = (frame * 6 >> 1) + (grow << 1);
		int height = (frame * 3 >> 1) + grow;
		int screenX = left - GameScreen.cameraX;
		int screenY = y - GameScreen.cameraY;

		if ((direction & VC_UP) != 0) {
			int peakY = screenY - height;
			int peakX = screenX + halfWidth;
			GameScreen.drawLine(g, screenX - 1, screenY, peakX, peakY, true);
			int right = screenX + (halfWidth << 1);
			GameScreen.drawLine(g, peakX, peakY, right, screenY, true);
		}

		if ((direction & VC_DOWN) != 0) {
			int peakY = screenY + height;
			int peakX = screenX + halfWidth;
			GameScreen.drawLine(g, screenX - 1, screenY, peakX, peakY, true);
			int right = screenX + (halfWidth << 1);
			GameScreen.drawLine(g, peakX, peakY, right, screenY, true);
		}
	}

	// -- Building placement bookkeeping --

	/**
	 * Marks the footprint of a building in the tile grid. Each cell gets
	 * {@code poolIndex << 16 | frame}, or-ed with the part of the footprint
	 * it covers.
	 */
	public final void occupyTiles(int x, int y, int frame, int poolIndex, int size) {
		int base = toTileIndex(x, y);
		// The pool index sits in the upper 16 bits so validatePlacement can find the building
		// again with tileVal >> 16; the low byte holds the frame and bits 8..11 the footprint
		// part.
		int tileValue = poolIndex << 16 | frame;
		// Footprint shapes here must match clearTiles case for case; a cell marked here but
		// not cleared there stays occupied after the building moves or is sold.
		switch (size) {
			case 1: {
				setTile(neighborIndex(base, 16), tileValue);
				setTile(neighborIndex(base, 0), tileValue | 0x100);
				setTile(neighborIndex(base, 3), tileValue | 0x200);
				setTile(neighborIndex(base, 14), tileValue | 0x400);
				setTile(neighborIndex(base, 12), tileValue | 0x300);
				int n1 = neighborIndex(base, 0);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 3), tileValue | 0x200);
					setTile(neighborIndex(n1, 12), tileValue | 0x300);
				}
				// n2 is computed even when n1 is -1; neighborIndex then returns -1 and the
				// following block is skipped.
				int n2 = neighborIndex(n1, 12);
				if (n2 != -1) {
					setTile(neighborIndex(n2, 12), tileValue | 0x300);
					setTile(neighborIndex(n2, 0), tileValue | 0x100);
				}
				break;
			}
			case 2: {
				setTile(neighborIndex(base, 16), tileValue);
				setTile(neighborIndex(base, 0), tileValue | 0x100);
				setTile(neighborIndex(base, 16), tileValue);
				setTile(neighborIndex(base, 0), tileValue | 0x100);
				setTile(neighborIndex(base, 3), tileValue | 0x200);
				setTile(neighborIndex(base, 14), tileValue | 0x400);
				setTile(neighborIndex(base, 12), tileValue | 0x300);
				int n1 = neighborIndex(base, 12);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 12), tileValue | 0x300);
					setTile(neighborIndex(n1, 0), tileValue | 0x100);
					setTile(neighborIndex(n1, 3), tileValue | 0x200);
					setTile(neighborIndex(n1, 14), tileValue | 0x400);
				}
				int n2 = neighborIndex(n1, 3);
				if (n2 != -1) {
					setTile(neighborIndex(n2, 3), tileValue | 0x200);
					setTile(neighborIndex(n2, 12), tileValue | 0x300);
				}
				break;
			}
			case 3: {
				setTile(neighborIndex(base, 16), tileValue);
				setTile(neighborIndex(base, 0), tileValue | 0x100);
				setTile(neighborIndex(base, 16), tileValue);
				setTile(neighborIndex(base, 0), tileValue | 0x100);
				setTile(neighborIndex(base, 3), tileValue | 0x200);
				setTile(neighborIndex(base, 14), tileValue | 0x400);
				setTile(neighborIndex(base, 12), tileValue | 0x300);
				int n1 = neighborIndex(base, 12);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 12), tileValue | 0x300);
					setTile(neighborIndex(n1, 0), tileValue | 0x100);
					setTile(neighborIndex(n1, 3), tileValue | 0x200);
					setTile(neighborIndex(n1, 14), tileValue | 0x400);
				}
				int n2 = neighborIndex(n1, 3);
				if (n2 != -1) {
					setTile(neighborIndex(n2, 3), tileValue | 0x200);
					setTile(neighborIndex(n2, 12), tileValue | 0x300);
				}
				int n3 = neighborIndex(n2, 12);
				if (n3 != -1) {
					setTile(neighborIndex(n3, 12), tileValue | 0x100);
					setTile(neighborIndex(n3, 0), tileValue | 0x100);
				}
				break;
			}
			case 4: {
				setTile(neighborIndex(base, 16), tileValue);
				setTile(neighborIndex(base, 0), tileValue | 0x100);
				setTile(neighborIndex(base, 12), tileValue | 0x300);
				break;
			}
			case 5: {
				setTile(neighborIndex(base, 16), tileValue);
				setTile(neighborIndex(base, 0), tileValue | 0x100);
				setTile(neighborIndex(base, 12), tileValue | 0x300);
				int n1 = neighborIndex(base, 12);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 0), tileValue | 0x100);
					setTile(neighborIndex(n1, 12), tileValue | 0x300);
				}
				break;
			}
			case 6: {
				setTile(neighborIndex(base, 16), tileValue);
				setTile(neighborIndex(base, 0), tileValue | 0x100);
				setTile(neighborIndex(base, 12), tileValue | 0x300);
				int n1 = neighborIndex(base, 12);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 0), tileValue | 0x100);
					setTile(neighborIndex(n1, 12), tileValue | 0x300);
				}
				int n2 = neighborIndex(n1, 12);
				if (n2 != -1) {
					setTile(neighborIndex(n2, 0), tileValue | 0x100);
					setTile(neighborIndex(n2, 12), tileValue | 0x300);
					setTile(neighborIndex(n2, 3), tileValue | 0x200);
				}
				int n3 = neighborIndex(n2, 12);
				if (n3 != -1) {
					setTile(neighborIndex(n3, 0), tileValue | 0x100);
					setTile(neighborIndex(n3, 3), tileValue | 0x200);
				}
				break;
			}
			case 7: {
				setTile(neighborIndex(base, 16), tileValue);
				setTile(neighborIndex(base, 0), tileValue | 0x100);
				setTile(neighborIndex(base, 3), tileValue | 0x200);
				setTile(neighborIndex(base, 14), tileValue | 0x400);
				int n1 = neighborIndex(base, 14);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 12), tileValue | 0x300);
					setTile(neighborIndex(n1, 15), tileValue | 0x500);
					setTile(neighborIndex(n1, 0), tileValue | 0x700);
					setTile(neighborIndex(n1, 3), tileValue | 0x800);
					setTile(neighborIndex(n1, 14), tileValue | 0xb00);
				}
				break;
			}
			case 8: {
				setTile(neighborIndex(base, 16), tileValue);
				setTile(neighborIndex(base, 0), tileValue | 0x100);
				setTile(neighborIndex(base, 3), tileValue | 0x200);
				setTile(neighborIndex(base, 14), tileValue | 0x400);
				setTile(neighborIndex(base, 12), tileValue | 0x300);
				int n1 = neighborIndex(base, 12);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 0), tileValue | 0x300);
					setTile(neighborIndex(n1, 12), tileValue | 0x500);
					setTile(neighborIndex(n1, 14), tileValue | 0xb00);
				}
				int n2 = neighborIndex(n1, 12);
				if (n2 != -1) {
					setTile(neighborIndex(n2, 0), tileValue | 0x300);
					setTile(neighborIndex(n2, 12), tileValue | 0x500);
					setTile(neighborIndex(n2, 14), tileValue | 0xb00);
				}
				int n3 = neighborIndex(n2, 14);
				if (n3 != -1) {
					setTile(neighborIndex(n3, 12), tileValue | 0x300);
					setTile(neighborIndex(n3, 0), tileValue | 0x700);
					setTile(neighborIndex(n3, 3), tileValue | 0x800);
					setTile(neighborIndex(n3, 14), tileValue | 0xb00);
				}
				int n4 = neighborIndex(n3, 15);
				if (n4 != -1) {
					setTile(neighborIndex(n4, 14), tileValue | 0xb00);
					setTile(neighborIndex(n4, 3), tileValue | 0x800);
					setTile(neighborIndex(n4, 15), tileValue | 0x500);
					setTile(neighborIndex(n4, 5), tileValue | 0x500);
				}
				int n5 = neighborIndex(n4, 15);
				if (n5 != -1) {
					setTile(neighborIndex(n5, 14), tileValue | 0xb00);
					setTile(neighborIndex(n5, 3), tileValue | 0x800);
					setTile(neighborIndex(n5, 15), tileValue | 0x500);
					setTile(neighborIndex(n5, 5), tileValue | 0x500);
				}
				int n6 = neighborIndex(n5, 15);
				if (n6 != -1) {
					setTile(neighborIndex(n6, 14), tileValue | 0xb00);
					setTile(neighborIndex(n6, 3), tileValue | 0x800);
				}
				break;
			}
			case 9: {
				setTile(neighborIndex(base, 16), tileValue);
				setTile(neighborIndex(base, 0), tileValue | 0x100);
				setTile(neighborIndex(base, 3), tileValue | 0x200);
				setTile(neighborIndex(base, 14), tileValue | 0x400);
				setTile(neighborIndex(base, 12), tileValue | 0x300);
				setTile(neighborIndex(base, 15), tileValue | 0x500);
				int n1 = neighborIndex(base, 12);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 12), tileValue | 0x300);
					setTile(neighborIndex(n1, 0), tileValue | 0x700);
					setTile(neighborIndex(n1, 3), tileValue | 0x800);
					setTile(neighborIndex(n1, 14), tileValue | 0xb00);
				}
				int n2 = neighborIndex(n1, 12);
				if (n2 != -1) {
					setTile(neighborIndex(n2, 0), tileValue | 0x700);
					setTile(neighborIndex(n2, 3), tileValue | 0x800);
					setTile(neighborIndex(n2, 14), tileValue | 0xb00);
				}
				int n3 = neighborIndex(n2, 0);
				if (n3 != -1) {
					setTile(neighborIndex(n3, 0), tileValue | 0x700);
					setTile(neighborIndex(n3, 3), tileValue | 0x800);
				}
				int n4 = neighborIndex(n3, 0);
				if (n4 != -1) {
					setTile(neighborIndex(n4, 0), tileValue | 0x700);
					setTile(neighborIndex(n4, 3), tileValue | 0x800);
				}
				int n5 = neighborIndex(n4, 0);
				if (n5 != -1) {
					setTile(neighborIndex(n5, 0), tileValue | 0x700);
					setTile(neighborIndex(n5, 3), tileValue | 0x800);
				}
				int n6 = neighborIndex(n5, 0);
				if (n6 != -1) {
					setTile(neighborIndex(n6, 0), tileValue | 0x700);
					setTile(neighborIndex(n6, 3), tileValue | 0x800);
					setTile(neighborIndex(n6, 15), tileValue | 0x300);
				}
				int n7 = neighborIndex(n6, 15);
				if (n7 != -1) {
					setTile(neighborIndex(n7, 3), tileValue | 0x800);
					setTile(neighborIndex(n7, 14), tileValue | 0x300);
					setTile(neighborIndex(n7, 15), tileValue | 0x300);
				}
				int n8 = neighborIndex(n7, 14);
				if (n8 != -1) {
					setTile(neighborIndex(n8, 3), tileValue | 0x800);
					setTile(neighborIndex(n8, 15), tileValue | 0x300);
				}
				int n9 = neighborIndex(n8, 15);
				if (n9 != -1) {
					setTile(neighborIndex(n9, 3), tileValue | 0x800);
					setTile(neighborIndex(n9, 15), tileValue | 0x300);
				}
				int n10 = neighborIndex(n9, 15);
				if (n10 != -1) {
					setTile(neighborIndex(n10, 3), tileValue | 0x800);
					setTile(neighborIndex(n10, 15), tileValue | 0x300);
				}
				int n11 = neighborIndex(n10, 15);
				if (n11 != -1) {
					setTile(neighborIndex(n11, 3), tileValue | 0x800);
					setTile(neighborIndex(n11, 15), tileValue | 0x300);
				}
				int n12 = neighborIndex(n11, 5);
				if (n12 != -1) {
					setTile(neighborIndex(n12, 3), tileValue | 0x800);
					setTile(neighborIndex(n12, 12), tileValue | 0x300);
					setTile(neighborIndex(n12, 15), tileValue | 0x300);
					setTile(neighborIndex(n12, 5), tileValue | 0x500);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Clears the footprint of a building at (x, cy) from the tile grid and
	 * refreshes the cursor at the pointer position.
	 */
	private void clearTiles(int x, int cy, int sizeFlag) {
		int t = toTileIndex(x, cy);

		// Case numbers are the building's size; each case clears the cells the matching case of
		// occupyTiles marks.
		switch (sizeFlag) {
			case 1: {
				setTile(neighborIndex(t, 16), 0);
				setTile(neighborIndex(t, 0), 0);
				setTile(neighborIndex(t, 3), 0);
				setTile(neighborIndex(t, 14), 0);
				setTile(neighborIndex(t, 12), 0);
				int n1 = neighborIndex(t, 0);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 3), 0);
					setTile(neighborIndex(n1, 12), 0);
				}
				int n2 = neighborIndex(n1, 12);
				if (n2 != -1) {
					setTile(neighborIndex(n2, 12), 0);
					setTile(neighborIndex(n2, 0), 0);
				}
				break;
			}
			case 2: {
				setTile(neighborIndex(t, 16), 0);
				setTile(neighborIndex(t, 0), 0);
				setTile(neighborIndex(t, 16), 0);
				setTile(neighborIndex(t, 0), 0);
				setTile(neighborIndex(t, 3), 0);
				setTile(neighborIndex(t, 14), 0);
				setTile(neighborIndex(t, 12), 0);
				int n1 = neighborIndex(t, 12);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 12), 0);
					setTile(neighborIndex(n1, 0), 0);
					setTile(neighborIndex(n1, 3), 0);
					setTile(neighborIndex(n1, 14), 0);
				}
				int n2 = neighborIndex(n1, 3);
				if (n2 != -1) {
					setTile(neighborIndex(n2, 3), 0);
					setTile(neighborIndex(n2, 12), 0);
				}
				break;
			}
			case 3: {
				setTile(neighborIndex(t, 16), 0);
				setTile(neighborIndex(t, 0), 0);
				setTile(neighborIndex(t, 16), 0);
				setTile(neighborIndex(t, 0), 0);
				setTile(neighborIndex(t, 3), 0);
				setTile(neighborIndex(t, 14), 0);
				setTile(neighborIndex(t, 12), 0);
				int n1 = neighborIndex(t, 12);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 12), 0);
					setTile(neighborIndex(n1, 0), 0);
					setTile(neighborIndex(n1, 3), 0);
					setTile(neighborIndex(n1, 14), 0);
				}
				int n2 = neighborIndex(n1, 3);
				if (n2 != -1) {
					setTile(neighborIndex(n2, 3), 0);
					setTile(neighborIndex(n2, 12), 0);
				}
				int n3 = neighborIndex(n2, 12);
				if (n3 != -1) {
					setTile(neighborIndex(n3, 12), 0);
					setTile(neighborIndex(n3, 0), 0);
				}
				break;
			}
			case 4: {
				setTile(neighborIndex(t, 16), 0);
				setTile(neighborIndex(t, 0), 0);
				setTile(neighborIndex(t, 12), 0);
				break;
			}
			case 5: {
				setTile(neighborIndex(t, 16), 0);
				setTile(neighborIndex(t, 0), 0);
				setTile(neighborIndex(t, 12), 0);
				int n1 = neighborIndex(t, 12);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 0), 0);
					setTile(neighborIndex(n1, 12), 0);
				}
				break;
			}
			case 6: {
				setTile(neighborIndex(t, 16), 0);
				setTile(neighborIndex(t, 0), 0);
				setTile(neighborIndex(t, 12), 0);
				int n1 = neighborIndex(t, 12);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 0), 0);
					setTile(neighborIndex(n1, 12), 0);
				}
				int n2 = neighborIndex(n1, 12);
				if (n2 != -1) {
					setTile(neighborIndex(n2, 0), 0);
					setTile(neighborIndex(n2, 12), 0);
					setTile(neighborIndex(n2, 3), 0);
				}
				int n3 = neighborIndex(n2, 12);
				if (n3 != -1) {
					setTile(neighborIndex(n3, 0), 0);
					setTile(neighborIndex(n3, 3), 0);
				}
				break;
			}
			case 7: {
				setTile(neighborIndex(t, 16), 0);
				setTile(neighborIndex(t, 0), 0);
				setTile(neighborIndex(t, 3), 0);
				setTile(neighborIndex(t, 14), 0);
				int n1 = neighborIndex(t, 14);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 12), 0);
					setTile(neighborIndex(n1, 15), 0);
					setTile(neighborIndex(n1, 0), 0);
					setTile(neighborIndex(n1, 3), 0);
					setTile(neighborIndex(n1, 14), 0);
				}
				break;
			}
			case 8: {
				setTile(neighborIndex(t, 16), 0);
				setTile(neighborIndex(t, 0), 0);
				setTile(neighborIndex(t, 3), 0);
				setTile(neighborIndex(t, 14), 0);
				setTile(neighborIndex(t, 12), 0);
				int n1 = neighborIndex(t, 12);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 0), 0);
					setTile(neighborIndex(n1, 12), 0);
					setTile(neighborIndex(n1, 14), 0);
				}
				int n2 = neighborIndex(n1, 12);
				if (n2 != -1) {
					setTile(neighborIndex(n2, 0), 0);
					setTile(neighborIndex(n2, 12), 0);
					setTile(neighborIndex(n2, 14), 0);
				}
				int n3 = neighborIndex(n2, 14);
				if (n3 != -1) {
					setTile(neighborIndex(n3, 12), 0);
					setTile(neighborIndex(n3, 0), 0);
					setTile(neighborIndex(n3, 3), 0);
					setTile(neighborIndex(n3, 14), 0);
				}
				int n4 = neighborIndex(n3, 15);
				if (n4 != -1) {
					setTile(neighborIndex(n4, 14), 0);
					setTile(neighborIndex(n4, 3), 0);
					setTile(neighborIndex(n4, 15), 0);
					setTile(neighborIndex(n4, 5), 0);
				}
				int n5 = neighborIndex(n4, 15);
				if (n5 != -1) {
					setTile(neighborIndex(n5, 14), 0);
					setTile(neighborIndex(n5, 3), 0);
					setTile(neighborIndex(n5, 15), 0);
					setTile(neighborIndex(n5, 5), 0);
				}
				int n6 = neighborIndex(n5, 15);
				if (n6 != -1) {
					setTile(neighborIndex(n6, 14), 0);
					setTile(neighborIndex(n6, 3), 0);
				}
				break;
			}
			case 9: {
				setTile(neighborIndex(t, 16), 0);
				setTile(neighborIndex(t, 0), 0);
				setTile(neighborIndex(t, 3), 0);
				setTile(neighborIndex(t, 14), 0);
				setTile(neighborIndex(t, 12), 0);
				setTile(neighborIndex(t, 15), 0);
				int n1 = neighborIndex(t, 12);
				if (n1 != -1) {
					setTile(neighborIndex(n1, 12), 0);
					setTile(neighborIndex(n1, 0), 0);
					setTile(neighborIndex(n1, 3), 0);
					setTile(neighborIndex(n1, 14), 0);
				}
				int n2 = neighborIndex(n1, 12);
				if (n2 != -1) {
					setTile(neighborIndex(n2, 0), 0);
					setTile(neighborIndex(n2, 3), 0);
					setTile(neighborIndex(n2, 14), 0);
				}
				int n3 = neighborIndex(n2, 0);
				if (n3 != -1) {
					setTile(neighborIndex(n3, 0), 0);
					setTile(neighborIndex(n3, 3), 0);
				}
				int n4 = neighborIndex(n3, 0);
				if (n4 != -1) {
					setTile(neighborIndex(n4, 0), 0);
					setTile(neighborIndex(n4, 3), 0);
				}
				int n5 = neighborIndex(n4, 0);
				if (n5 != -1) {
					setTile(neighborIndex(n5, 0), 0);
					setTile(neighborIndex(n5, 3), 0);
				}
				int n6 = neighborIndex(n5, 0);
				if (n6 != -1) {
					setTile(neighborIndex(n6, 0), 0);
					setTile(neighborIndex(n6, 3), 0);
					setTile(neighborIndex(n6, 15), 0);
				}
				int n7 = neighborIndex(n6, 15);
				if (n7 != -1) {
					setTile(neighborIndex(n7, 3), 0);
					setTile(neighborIndex(n7, 14), 0);
					setTile(neighborIndex(n7, 15), 0);
				}
				int n8 = neighborIndex(n7, 14);
				if (n8 != -1) {
					setTile(neighborIndex(n8, 3), 0);
					setTile(neighborIndex(n8, 15), 0);
				}
				int n9 = neighborIndex(n8, 15);
				if (n9 != -1) {
					setTile(neighborIndex(n9, 3), 0);
					setTile(neighborIndex(n9, 15), 0);
				}
				int n10 = neighborIndex(n9, 15);
				if (n10 != -1) {
					setTile(neighborIndex(n10, 3), 0);
					setTile(neighborIndex(n10, 15), 0);
				}
				int n11 = neighborIndex(n10, 15);
				if (n11 != -1) {
					setTile(neighborIndex(n11, 3), 0);
					setTile(neighborIndex(n11, 15), 0);
				}
				int n12 = neighborIndex(n11, 5);
				if (n12 != -1) {
					setTile(neighborIndex(n12, 3), 0);
					setTile(neighborIndex(n12, 12), 0);
					setTile(neighborIndex(n12, 15), 0);
					setTile(neighborIndex(n12, 5), 0);
				}
				break;
			}
			default:
				break;
		}

		// Refresh cursor
		updateCursor(GameScreen.cursorX, GameScreen.cursorY);
	}

	/**
	 * Marks blocked cells from a map layout whose rows are {@code i} bytes
	 * wide. Cells previously marked 8 are cleared first; blocking layout
	 * values 9..13 mark a cell with 1, the others with 8.
	 */
	public final void applyLayout(int i, byte[] layoutArray) {
		int mapRow = 0;
		for (int tileRow = 0; tileRow < mapHeight; tileRow++) {
			// Odd rows start 6 units to the left so that layout columns line up with the shifted
			// isometric cells.
			int x = -(tileRow % 2 * 6);
			for (int tileCol = 0; tileCol < mapWidth; tileCol++) {
				// Each layout column is 12 units wide; x is negative for the first cell of odd
				// rows, and -6 / 12 truncates to column 0.
				int layoutCol = x / 12;
				// mapRow grows by 3 per grid row, so every two grid rows step one layout row
				// (mapRow / 6).
				byte frame = layoutArray[mapRow / 6 * i + layoutCol];
				// Only the marker 8 from an earlier call is cleared before re-marking; the marker
				// 1 and building cells keep their low byte.
				if ((tileGrid[tileRow][tileCol] & 0xff) == 8) {
					tileGrid[tileRow][tileCol] = tileGrid[tileRow][tileCol]
						& ~0xff;
				}

				// Values 2 and 10 block only on cells aligned to the 12-unit layout grid, and 3
				// and 11 only on the half-shifted cells.
				if (frame != 0 && frame != 4 && frame != 14
					&& frame != 15 && frame != 16 && (frame != 2 || x % 12 == 0)
					&& (frame != 3 || x % 12 != 0) && frame != 12
					&& (frame != 10 || x % 12 == 0)
					&& (frame != 11 || x % 12 != 0)) {
					// Blocking values 9 to 13 mark the cell with 1; other blocking values mark it
					// with 8 so the next call can clear them.
					if (frame > 8 && frame < 14) {
						tileGrid[tileRow][tileCol] |= 1;
					} else {
						tileGrid[tileRow][tileCol] |= 8;
					}
				}
				x += 12;
			}
			mapRow += 3;
		}
	}

	/** Writes a value into the cell with the given index; false if the index is negative. */
	private boolean setTile(int tileIdx, int value) {
		// Negative indices come from neighborIndex for cells outside the grid and are ignored, so
		// footprints at the border are cut off instead of throwing.
		if (tileIdx < 0) {
			return false;
		}
		// Row and column come from a flat index of row * mapWidth + col, the same layout
		// neighborIndex and toTileIndex produce.
		int row = tileIdx / mapWidth;
		int col = tileIdx % mapWidth;
		tileGrid[row][col] = value;
		return true;
	}

	/**
	 * Returns the index of the cell in direction {@code dir} from
	 * {@code index}, or -1 if it lies outside the grid. Column offsets
	 * depend on the parity of the row because odd rows are shifted.
	 */
	private int neighborIndex(int index, int dir) {
		// A -1 from an earlier lookup passes through, which lets chained neighbour walks in
		// occupyTiles and isBlockedAt stop quietly at the grid border.
		if (index < 0) {
			return -1;
		}
		int row = index / mapWidth;
		int col = index % mapWidth;
		// The column offsets below depend on row parity because odd rows are shifted by half a
		// cell; changing one table without the other breaks the footprint shapes.
		int parity = row % 2;
		int off0 = 0;
		int off1 = 0;
		int off2 = 0;
		int off3 = 0;
		int off4 = 0;
		int off5 = 0;
		int off6 = 0;
		int off7 = 0;
		int off8 = 0;
		int off9 = 0;
		int off10 = 0;
		int off11 = 0;

		if (parity == 1) {
			off0 = 0;
			off1 = -1;
			off2 = -1;
			off3 = 0;
			off4 = 1;
			off5 = -1;
			off6 = -1;
			off7 = 1;
			off8 = 1;
			off9 = -2;
			off10 = -2;
			off11 = 1;
		} else if (parity == 0) {
			off0 = 1;
			off1 = 0;
			off2 = 0;
			off3 = 1;
			off4 = 1;
			off5 = -1;
			off6 = -1;
			off7 = 1;
			off8 = 2;
			off9 = -1;
			off10 = -1;
			off11 = 2;
		}

		switch (dir) {
			case 0:
				row--;
				col += off0;
				break;
			case 1:
				row++;
				col += off1;
				break;
			case 2:
				row--;
				col += off2;
				break;
			case 3:
				row++;
				col += off3;
				break;
			case 4:
				row -= 2;
				col += off4;
				break;
			case 5:
				row += 2;
				col += off5;
				break;
			case 6:
				row -= 2;
				col += off6;
				break;
			case 7:
				row += 2;
				col += off7;
				break;
			case 8:
				row -= 3;
				col += off8;
				break;
			case 9:
				row += 3;
				col += off9;
				break;
			case 10:
				row -= 3;
				col += off10;
				break;
			case 11:
				row += 3;
				col += off11;
				break;
			// Direction 12 moves two rows up and one column right of direction 6; direction 15
			// moves two rows down and one column right of direction 5.
			case 12:
				row -= 2;
				col += off6 + 1;
				break;
			case 13:
				col--;
				break;
			case 14:
				col++;
				break;
			case 15:
				row += 2;
				col += off5 + 1;
				break;
			// Directions 16 and above fall through unchanged, so neighborIndex(index, 16) returns
			// the cell itself when it is inside the grid.
			default:
				break;
		}
		// Only the row and column are range-checked, so a column step past the left or right edge
		// returns -1 instead of wrapping to the next row.
		if (row >= 0 && row < mapHeight) {
			if (col >= 0 && col < mapWidth) {
				return row * mapWidth + col;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Converts a world position to the index of its tile cell; odd rows are
	 * shifted by half a cell.
	 */
	private int toTileIndex(int x, int y) {
		int localX = toScreenX(x, y);
		int localY = toScreenY(x, y);
		// Rows are 3 units apart while cells are 12 wide, so a world row of height 3 maps to one
		// grid row; localY 9 gives row 3.
		int row = localY / 3;
		if (row % 2 == 0) {
			int col = localX / 12;
			return row * mapWidth + col;
		}
		// Odd rows sit half a cell (6 units) to the right, so 6 is added before dividing; with
		// localX 18 an even row gives column 1 and an odd row gives column 2.
		int col = (localX + 6) / 12;
		return row * mapWidth + col;
	}

	/** Returns the low byte of a non-empty cell, or -1 for empty or out-of-range cells. */
	private int getTileValue(int index) {
		// A cell holding 0 counts as empty, the same as an index outside the grid, and both give
		// -1.
		int k = (index < 0 || index >= tileCount) ? -1
				: tileGrid[index / mapWidth][index % mapWidth];
		if (k == 0) {
			k = -1;
		}
		if (k == -1) {
			return -1;
		}
		// Only the low byte is compared, so the pool index and footprint part bits do not affect
		// the occupancy test in isBlockedAt.
		return k & 0xff;
	}

	/** Diagonal sum used for isometric snapping. */
	static int isoDiagonalSum(int x, int y) {
		y -= 3;
		// Integer division truncates towards zero, so x values below 6 and above 6 are not rounded
		// the same way.
		int sum = y + (x - 6) / 2;
		return sum;
	}

	/** Diagonal difference used for isometric snapping. */
	static int isoDiagonalDiff(int x, int y) {
		y -= 3;
		int diff = y - (x - 6) / 2;
		return diff;
	}

	/** Snaps the diagonal sum down to a multiple of 6 (towards zero). */
	private static int snapDiagonalSum(int x, int y) {
		int sum = isoDiagonalSum(x, y);
		// Java's remainder keeps the sign of the dividend, so a negative sum rounds towards zero:
		// -7 becomes -6 and 13 becomes 12.
		sum = sum - sum % 6;
		return sum;
	}

	/**
	 * Snaps the diagonal difference to a multiple of 6: positive values
	 * round up, others round towards zero.
	 */
	private static int snapDiagonalDiff(int x, int y) {
		int diff = isoDiagonalDiff(x, y);
		int snapped = diff;
		// Positive differences round up and the rest round towards zero: 7 becomes 12, -7 becomes
		// -6 and 12 stays 12.
		if (diff % 6 != 0) {
			if (snapped > 0) {
				snapped = snapped - snapped % 6 + 6;
			} else {
				snapped -= snapped % 6;
			}
		}
		return snapped;
	}

	/** Snapped x of the isometric cell containing (x, y). */
	static int toScreenX(int x, int y) {
		int sum = snapDiagonalSum(x, y);
		int diff = snapDiagonalDiff(x, y);
		// Recombines the snapped diagonals into a cell x; both diagonals move in steps of 6, so
		// the result moves in steps of 12 or stays on the 6-unit half offset.
		return sum - diff + 6;
	}

	/** Snapped y of the isometric cell containing (x, y). */
	static int toScreenY(int x, int y) {
		int sum = snapDiagonalSum(x, y);
		int diff = snapDiagonalDiff(x, y);
		// Halving the sum of the diagonals gives the cell y; the +3 undoes the -3 applied in
		// isoDiagonalSum and isoDiagonalDiff.
		return (sum + diff) / 2 + 3;
	}

	// -- Save / Load --

	/**
	 * Saves all buildings that are not in state 1. A header record holds
	 * the version and the count; the buildings follow in records of up to
	 * 20 entries of 13 four-byte fields each.
	 */
	public final void saveBuildings() {
		int count = 0;
		for (int i = 0; i < buildingCount; i++) {
			if (buildings[i] != null && buildings[i].state != Creep.STATE_ACTIVE) {
				count++;
			}
		}

		byte[] header = new byte[8];
		int cursor = GameScreen.writeShort(header, 0, (short) saveVersion);
		int buf = GameScreen.writeInt(header, cursor, count);
		// The header record holds the version as a short and the count as an int.
		GameScreen.writeRecord("" + saveSlot + "buildingsave", header);

		int total = 0;
		byte[] cur = null;
		int writeBufIdx = 0;

		// The loop stops once count buildings are written, so trailing null slots do not open
		// another chunk.
		for (int i = 0; i < buildingCount && total < count; i++) {
			if (cur == null) {
				// Every chunk holds up to 20 buildings; 45 buildings give chunks of 20, 20 and 5.
				int chunk = total + 20 < count ? 20 : count - total;
				// Chunk records are named after the running total plus 20, which gives the
				// suffixes 20, 40 and 60 for 45 buildings.
				writeBufIdx = total + 20;
				// 13 four-byte slots per building: 11 ints and one long counted as two, so 20
				// buildings take 1040 bytes.
				cur = new byte[chunk * 13 << 2];
				buf = 0;
			}
			if (buildings[i] != null && buildings[i].state != Creep.STATE_ACTIVE) {
				total++;
				buf = GameScreen.writeInt(cur, buf, buildings[i].category + 2);
				// A building in state 4 is saved at its origin, with its previous state stored in
				// both state fields.
				if (buildings[i].state == Creep.STATE_FROZEN) {
					buf = GameScreen.writeInt(cur, buf, originX);
					buf = GameScreen.writeInt(cur, buf, originY);
					buf = GameScreen.writeInt(cur, buf, buildings[i].previousState);
					buf = GameScreen.writeInt(cur, buf, buildings[i].previousState);
				} else {
					buf = GameScreen.writeInt(cur, buf, buildings[i].posX);
					buf = GameScreen.writeInt(cur, buf, buildings[i].posY);
					buf = GameScreen.writeInt(cur, buf, buildings[i].state);
					buf = GameScreen.writeInt(cur, buf, buildings[i].previousState);
				}
				buf = GameScreen.writeInt(cur, buf, buildings[i].variant);
				buf = GameScreen.writeInt(cur, buf, buildings[i].animBase);
				buf = GameScreen.writeInt(cur, buf, buildings[i].frame);
				// This placeholder field is read back into params[3] by loadSavedBuildings.
				buf = GameScreen.writeInt(cur, buf, 0);
				buf = GameScreen.writeLong(cur, buf, buildings[i].lastTime);
				buf = GameScreen.writeInt(cur, buf, buildings[i].elapsed);
				buf = GameScreen.writeInt(cur, buf, buildings[i].waitTicks);
			}
			// A chunk is written only when it is full, so the field layout must fill exactly chunk
			// * 52 bytes.
			if (buf >= cur.length) {
				GameScreen.writeRecord("" + saveSlot + "buildingsave" + writeBufIdx, cur);
				cur = null;
			}
		}
	}

	/**
	 * Restores the saved buildings written by {@link #saveBuildings()} and
	 * registers their tiles.
	 */
	public final void loadSavedBuildings(int levelIndex) {
		int[] params = new int[4];
		// The record name is built with the literal 10000, which matches the slot set in the
		// constructor.
		byte[] data = GameScreen.readRecord("" + 10000 + "buildingsave");
		saveVersion = GameScreen.readShort(data, 0);
		int count = GameScreen.readInt(data, 2);
		// An empty city has no chunk of its own; an older save's chunk may still be stored.
		if (count <= 0) {
			return;
		}
		int total = 0;
		int pos = 0;
		byte[] cur = null;
		do {
			if (cur == null || pos >= cur.length) {
				// Chunk names follow total + 20, which matches saveBuildings because every chunk
				// but the last holds exactly 20 buildings.
				cur = GameScreen.readRecord("" + 10000 + "buildingsave" + (total + 20));
				pos = 0;
				// A missing or empty chunk ends the load early, and updateBuildingFrames is then
				// not called.
				if (cur == null || cur.length == 0) {
					return;
				}
			}
			int type = GameScreen.readInt(cur, pos); pos += 4;
			int posX = GameScreen.readInt(cur, pos); pos += 4;
			int posY = GameScreen.readInt(cur, pos); pos += 4;
			int state = GameScreen.readInt(cur, pos); pos += 4;
			int previousState = GameScreen.readInt(cur, pos); pos += 4;
			int variant = GameScreen.readInt(cur, pos); pos += 4;
			int animBase = GameScreen.readInt(cur, pos); pos += 4;
			int frame = GameScreen.readInt(cur, pos); pos += 4;
			// Extra data order for Creep.create is animBase, frame, variant, then the placeholder
			// field.
			params[2] = variant;
			params[0] = animBase;
			params[1] = frame;
			params[3] = GameScreen.readInt(cur, pos); pos += 4;
			long lastTime = GameScreen.readLong(cur, pos); pos += 8;
			int elapsed = GameScreen.readInt(cur, pos); pos += 4;
			int waitTicks = GameScreen.readInt(cur, pos); pos += 4;
			Creep sb = Creep.create(this, posX, posY, type, params);
			if (sb.state != Creep.STATE_PHASE1) {
				// previousState is set first so setState(state) runs with the saved previous state
				// already in place.
				sb.state = previousState;
				sb.setState(state);
				sb.elapsed = elapsed;
				sb.waitTicks = waitTicks;
				sb.lastTime = lastTime;
				sb.variant = variant;
				sb.animBase = animBase;
			}
			GameScreen.addBuilding(sb, true);
		} while (++total < count);
		updateBuildingFrames();
	}

	/**
	 * Handles a pointer-down at screen position (x, y): records the touch,
	 * picks up buildings depending on the state and checks whether the
	 * pointer is on the selected building.
	 */
	public final void onPointerDown(int x, int y) {
		int initX = GameScreen.cameraX;
		int initY = GameScreen.cameraY;
		touchPending = false;
		lastTouchTime = 0L;
		for (int i = 0; i < MAX_TOUCHES; i++) {
			// Every pass writes only slot 0; with MAX_TOUCHES of 1 this resets the whole array.
			touchXs[0] = -1;
			touchYs[0] = -1;
		}

		// lastTouchTime was just set to 0, so this holds whenever frameTime is over 50 and the
		// touch is stored.
		if (lastTouchTime + TOUCH_DEBOUNCE_MS < GameScreen.nowMillis) {
			lastTouchTime = GameScreen.nowMillis;
			touchXs[0] = x;
			touchYs[0] = y;
		}
		tileIndex = toTileIndex(x + initX, y + initY);
		if (lastTile != tileIndex) {
			lastTile = tileIndex;
		}
		// These values are compared on release to decide whether the pointer stayed on the same
		// cell.
		pressCellX = toScreenX(x, y);
		pressCellY = toScreenY(x, y);
		drawX = x + initX;
		drawY = y + initY;
		switch (state) {
			case S_HOVER:
				pressCellX = toScreenX(x, y);
				pressCellY = toScreenY(x, y);
				if (selectedBuilding == null) {
					Creep building_clicked_ce = findBuildingAt(x, y, 1);

					if (building_clicked_ce != null
						&& building_clicked_ce.category != 5) {
						selectedBuilding = building_clicked_ce;
						setCursor(selectedBuilding.posX, selectedBuilding.posY);
						selectedBuilding.setState(Creep.STATE_FROZEN);
						originX = selectedBuilding.posX;
						originY = selectedBuilding.posY;
						placementBlocked = false;
						// The picked building's tiles are cleared so it is not counted as an
						// occupied cell while it is being moved.
						clearTiles(selectedBuilding.posX,
								selectedBuilding.posY, selectedBuilding.size);
						setCursor(selectedBuilding.posX, selectedBuilding.posY);
					}
				}
				break;

			case S_BUILD_MENU:
				pressCellX = toScreenX(x, y);
				pressCellY = toScreenY(x, y);
				break;

			case S_IDLE:
				selectedBuilding = findBuildingAt(x, y, 1);
				if (selectedBuilding != null) {
					setCursor(selectedBuilding.posX, selectedBuilding.posY);
					// deleteSelected frees the footprint at the origin.
					originX = selectedBuilding.posX;
					originY = selectedBuilding.posY;
					placementBlocked = false;
				}
				break;

			case S_PANEL_OPEN:
				selectedBuilding = findBuildingAt(x, y, 1);
				if (selectedBuilding != null) {
					setCursor(selectedBuilding.posX, selectedBuilding.posY);
					placementBlocked = false;
				}
				break;

			case S_MOVE:
				pressCellX = toScreenX(x, y);
				pressCellY = toScreenY(x, y);
				break;

			default:
				break;
		}
		// pressedOnSelected drives border scrolling in update, and it only holds when the pointer
		// went down on the selected building.
		final boolean pointerInside =
			selectedBuilding != null
				&& (selectedBuilding.containsPoint(x, y)
					|| selectedBuilding.isHit(x, y)
					|| selectedBuilding.isNear(x, y));

		if (pointerInside) {
			pressedOnSelected = true;
			return;
		}
		pressedOnSelected = false;
	}

	/**
	 * Handles a pointer release at screen position (x, y) according to the
	 * current state.
	 */
	public final void onPointerRelease(int x, int y) {
		int viewX = GameScreen.cameraX;
		int viewY = GameScreen.cameraY;
		drawX = x + viewX;
		drawY = y + viewY;
		switch (state) {
			case S_FREE: {
				Creep building_tapped_ce = findBuildingAt(x, y, 1);
				if (building_tapped_ce == null) {
					if (GameScreen.ignoreEmpty) {
						selectedBuilding = null;
					}
					return;
				}
				building_tapped_ce.activate();
				break;
			}

			case S_HOVER: {
				int cellX = toScreenX(x, y);
				int cellY = toScreenY(x, y);
				// The building moves only when the press and the release snap to the same cell, so
				// a drag that ends elsewhere does not move it.
				if (selectedBuilding != null && cellX == this.pressCellX
					&& cellY == this.pressCellY) {
					updateCursor(drawX, drawY);
					selectedBuilding.posX = pendingX;
					selectedBuilding.posY = pendingY;
					setCursor(selectedBuilding.posX, selectedBuilding.posY);
					placementBlocked = isBlockedAt(selectedBuilding.posX,
							selectedBuilding.posY, selectedBuilding.size);
				}
				break;
			}

			case S_BUILD_MENU: {
				int cellX = toScreenX(x, y);
				int cellY = toScreenY(x, y);
				if (selectedBuilding != null && cellX == this.pressCellX
					&& cellY == this.pressCellY) {
					moveBuilding(selectedBuilding, drawX, drawY);
				}
				break;
			}

			case S_IDLE:
				if (selectedBuilding != null && selectedBuilding.kind != 300) {
					if (0 == getDefValue(selectedBuilding.kind, 7)) {
						String[] elements = new String[2];
						if (selectedBuilding.kind > 400) {
							StringBuffer sb = new StringBuffer();
							sb.append(BuildingNames.levelName(400));
							sb.append(" + ");
							sb.append(BuildingNames.levelName(selectedBuilding.kind));
							elements[0] = sb.toString();
							elements[1] = String.valueOf(
								getBuildingCost(selectedBuilding)
								+ getDefValue(400, 9) * 10 / 100);
						} else {
							elements[0] = BuildingNames.levelName(selectedBuilding.kind);
							elements[1] = String.valueOf(
									getBuildingCost(selectedBuilding));
						}
						RunState.setMode(3, GameScreen.formatMessage(GameScreen.getLocalizedText(10266),
								elements));
						break;
					}
					RunState.start(1, 10267, true, false);
				}
				break;

			case S_PANEL_OPEN:
				if (selectedBuilding != null) {
					byte[] buf;
					int savedBuildCount = (buf = GameScreen.readRecord("buildingStoreSave")) != null
						&& buf[0] != 0 ? GameScreen.readShort(buf, 1) : 0;
					// Record layout: a flag byte, a short count, then one short kind per stored
					// building; this buffer has room for one more.
					byte[] buf2 = new byte[3 + (savedBuildCount + 1 << 1)];
					int nxt;
					if (savedBuildCount > 0) {
						byte[] buf3 = GameScreen.readRecord("buildingStoreSave");
						int k3;
						// Copies the header and existing entries, so the new kind is written right
						// after them.
						for (k3 = 0; k3 < 3 + (savedBuildCount << 1); k3++) {
							buf2[k3] = buf3[k3];
						}
						nxt = k3;
					} else {
						nxt = GameScreen.writeShort(buf2, GameScreen.writeByte(buf2, 0, (byte) 1), (short) 1);
					}

					// The count at offset 1 is written again in both branches so it always holds
					// the new total.
					GameScreen.writeShort(buf2, 1, (short) (savedBuildCount + 1));
					// Upgrades are stored as kind 400, whatever their own kind.
					if (selectedBuilding.category == 4) {
						GameScreen.writeShort(buf2, nxt, (short) 400);
					} else {
						GameScreen.writeShort(buf2, nxt, (short) selectedBuilding.kind);
					}
					GameScreen.writeRecord("buildingStoreSave", buf2);
					clearTiles(selectedBuilding.posX,
							selectedBuilding.posY, selectedBuilding.size);
					buildings[selectedBuilding.poolIndex] = null;
					selectedBuilding.retire();
				}
				break;

			case S_MOVE: {
				int cellX = toScreenX(x, y);
				int cellY = toScreenY(x, y);
				if (selectedBuilding != null && cellX == this.pressCellX
					&& cellY == this.pressCellY) {
					moveBuilding(selectedBuilding, drawX, drawY);
				}
				break;
			}

			default:
				break;
		}

		pressedOnSelected = false;
	}

	/**
	 * Tests whether the selected building is blocked at (x, y) with the
	 * given footprint size: true when the footprint touches an occupied
	 * cell, or the cell lies outside the tile grid.
	 */
	final boolean isBlockedAt(int x, int y, int size) {
		// Indices below mapWidth are cells of row 0, which are never blocked.
		int tile = toTileIndex(x, y);
		if (tile < mapWidth) {
			return false;
		}
		if (tile > mapWidth * mapHeight) {
			return false;
		}
		boolean blocked = false;
		// A tile index that passes the bounds checks above but is still outside 0..tileCount-1
		// reaches the final return and is blocked.
		if (tile >= 0 && tile < tileCount) {
			switch (size) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					if (selectedBuilding.category == 3) {
						if (selectedBuilding.kind != 304 && selectedBuilding.kind != 306
							&& selectedBuilding.kind != 307 && selectedBuilding.kind <= 308) {
							// Road kinds other than 304, 306, 307 and those above 308 only look at
							// their own cell; the others also test a neighbour above, below or
							// to the right.
							if (getTileValue(neighborIndex(tile, 16)) > 0) {
								blocked = true;
							}
							break;
						}
						if (getTileValue(neighborIndex(tile, 16)) > 0
								|| getTileValue(neighborIndex(tile, 0)) > 0
								|| getTileValue(neighborIndex(tile, 3)) > 0
								|| getTileValue(neighborIndex(tile, 14)) > 0) {
							blocked = true;
						}
						break;
					}
					if (selectedBuilding.kind != 200) {
						if (getTileValue(neighborIndex(tile, 16)) > 0
								|| getTileValue(neighborIndex(tile, 0)) > 0
								|| getTileValue(neighborIndex(tile, 3)) > 0
								|| getTileValue(neighborIndex(tile, 14)) > 0) {
							blocked = true;
						}
						break;
					}
					if (getTileValue(neighborIndex(tile, 16)) > 0) {
						blocked = true;
					}
					break;
				case 7:
				case 8: {
					if (getTileValue(neighborIndex(tile, 16)) > 0
							|| getTileValue(neighborIndex(tile, 0)) > 0
							|| getTileValue(neighborIndex(tile, 3)) > 0
							|| getTileValue(neighborIndex(tile, 14)) > 0) {
						blocked = true;
					}
					// Sizes 7 to 9 also test around the cells to the right, so a wider footprint
					// counts as touching if any of those columns touch an occupied cell.
					int right = neighborIndex(tile, 14);
					if (right != -1 && (getTileValue(neighborIndex(right, 12)) > 0
							|| getTileValue(neighborIndex(right, 15)) > 0
							|| getTileValue(neighborIndex(right, 0)) > 0
							|| getTileValue(neighborIndex(right, 3)) > 0
							|| getTileValue(neighborIndex(right, 14)) > 0)) {
						blocked = true;
					}
					break;
				}
				case 9: {
					if (getTileValue(neighborIndex(tile, 16)) > 0
							|| getTileValue(neighborIndex(tile, 0)) > 0
							|| getTileValue(neighborIndex(tile, 3)) > 0
							|| getTileValue(neighborIndex(tile, 14)) > 0
							|| getTileValue(neighborIndex(tile, 8)) > 0
							|| getTileValue(neighborIndex(tile, 11)) > 0) {
						blocked = true;
					}
					int right = neighborIndex(tile, 14);
					if (right != -1 && (getTileValue(neighborIndex(right, 12)) > 0
							|| getTileValue(neighborIndex(right, 15)) > 0
							|| getTileValue(neighborIndex(right, 0)) > 0
							|| getTileValue(neighborIndex(right, 3)) > 0
							|| getTileValue(neighborIndex(right, 14)) > 0)) {
						blocked = true;
					}
					int right2 = neighborIndex(right, 14);
					if (right2 != -1 && (getTileValue(neighborIndex(right2, 12)) > 0
							|| getTileValue(neighborIndex(right2, 15)) > 0
							|| getTileValue(neighborIndex(right2, 0)) > 0
							|| getTileValue(neighborIndex(right2, 3)) > 0
							|| getTileValue(neighborIndex(right2, 14)) > 0)) {
						blocked = true;
					}
					break;
				}
				default:
					break;
			}
			return blocked;
		}
		return true;
	}

	/**
	 * Updates {@code placementBlocked} for buildings that are not upgrades
	 * (category 4).
	 */
	private void checkPlacement(Creep creep) {
		if (creep.category != 4) {
			placementBlocked = isBlockedAt(creep.posX, creep.posY,
					creep.size);
		}
	}

	/**
	 * Validates the placement of an upgrade. Kind 400 uses the normal
	 * check; other upgrades go only on a kind 400 building at exactly the
	 * same position.
	 */
	public final void validatePlacement(Creep creep) {
		switch (creep.kind) {
			case 400:
				placementBlocked = isBlockedAt(creep.posX, creep.posY, creep.size);
				return;
			default: {
				int tileIdx = toTileIndex(creep.posX, creep.posY);
				int tileVal = (tileIdx < 0 || tileIdx >= tileCount) ? -1
						: tileGrid[tileIdx / mapWidth][tileIdx % mapWidth];
				if (tileVal == 0) {
					tileVal = -1;
				}
				// The upper 16 bits of the cell are the pool index written by occupyTiles, so
				// they select the building that covers this cell.
				sourceBuilding = (tileVal != -1) ? buildings[tileVal >> 16 & 0xffff]
						: null;
				if (sourceBuilding != null) {
					// An upgrade goes only on a kind 400 building whose position matches exactly;
					// any other covered cell blocks it.
					if (sourceBuilding.kind == 400 && sourceBuilding.posX == creep.posX
							&& sourceBuilding.posY == creep.posY) {
						placementBlocked = false;
						return;
					}
					placementBlocked = true;
					return;
				}
				// An empty cell blocks it as well.
				placementBlocked = true;
				return;
			}
		}
	}

	/**
	 * Detects whether the selected building is near the screen border and
	 * ramps the scroll step by 5 every 300 ms while it stays there.
	 */
	private void updateScroll() {
		// Margins grow with the footprint: size 2 gives a margin of 42 horizontally and 9
		// vertically on the 128-unit view.
		int marginX = selectedBuilding.size * 12 / 2 + 30;
		int marginY = (selectedBuilding.size + 1) * 6 / 2;
		int width = selectedBuilding.size * 12;
		int centerX = selectedBuilding.posX + width / 2;
		int posY = selectedBuilding.posY;
		int viewX = GameScreen.cameraX;
		int viewY = GameScreen.cameraY;
		int localX = centerX - viewX;
		int localY = posY - viewY;
		if (localX < marginX) {
			scrollDirX = 1;
		} else if (localX > 128 - marginX) {
			scrollDirX = 2;
		} else {
			stepX = 0;
			stallTimerX = 0L;
			scrollDirX = 0;
		}
		if (localY < marginY) {
			scrollDirY = 4;
		} else if (localY > 128 - marginY) {
			scrollDirY = 8;
		} else {
			stepY = 0;
			stallTimerY = 0L;
			scrollDirY = 0;
		}
		// Update the X ramp.
		switch (scrollDirX) {
			case 1:
				// The step grows by 5 at most once every 300 ms, and it falls back to 0 once the
				// building leaves the border.
				if (stallTimerX + 300L < GameScreen.nowMillis) {
					stallTimerX = GameScreen.nowMillis;
					stepX += 5;
				}
				break;
			case 2:
				if (stallTimerX + 300L < GameScreen.nowMillis) {
					stallTimerX = GameScreen.nowMillis;
					stepX += 5;
				}
				break;
			default:
				break;
		}
		// Update the Y ramp.
		switch (scrollDirY) {
			case 4:
				if (stallTimerY + 300L < GameScreen.nowMillis) {
					stallTimerY = GameScreen.nowMillis;
					stepY += 5;
				}
				// This return skips the rest of the method and does the same as break.
				return;
			case 8:
				if (stallTimerY + 300L < GameScreen.nowMillis) {
					stallTimerY = GameScreen.nowMillis;
					stepY += 5;
				}
				break;
			default:
				break;
		}
	}

	// -- Static init --

	// Loads the building definitions once, indexed by id / 100 * 30 + id % 100
	public static void loadBuildingDefs() {
		if (buildingDefs == null) {
			buildingDefs = new int[180][];
			BuildingDataTable table = new BuildingDataTable().load("/8", 0);
			for (int j = 0; j < table.count; j++) {
				int id = table.rows[j][4];
				// Definitions are stored by id / 100 * 30 + id % 100, so id 304 goes to slot 94;
				// ids need a remainder below 30 and a section below 6 to fit 180 slots.
				buildingDefs[id / 100 * 30 + id % 100] = table.rows[j];
			}
		}
	}

	// Returns field d of the definition with id i, or -1 if it is missing.
	static int getDefValue(int i, int d) {
		// Ids use the same layout as loadBuildingDefs: id 200 reads slot 60.
		int row = i / 100;
		int n = i % 100;
		if (buildingDefs[row * 30 + n] != null) {
			return buildingDefs[row * 30 + n][d];
		}
		return -1;
	}

	// Returns field dIdx of definition (sectionIdx, cellIdx), or -1 if it is missing.
	static int getDefValueAt(int sectionIdx, int cellIdx, int dIdx) {
		if (buildingDefs[sectionIdx * 30 + cellIdx] != null) {
			return buildingDefs[sectionIdx * 30 + cellIdx][dIdx];
		}
		return -1;
	}

	public final void resetCancel() {
		cancelPending = false;
	}

	/**
	 * Fills 4x4 position grids starting at the first cell of value 1 in a
	 * layout {@code width} cells wide; each step moves 8 units.
	 */
	public static void layoutGrid(int[][] xs, int[][] ys, int width, byte[] cells) {
		int startCol = 0;
		int startRow = 0;
		for (int k = 0; k < cells.length; k++) {
			if (cells[k] == 1) {
				startCol = k % width;
				// The start row is placed 16 above the first cell holding 1; when no cell holds 1
				// the grid starts at column 0, row 0.
				startRow = k / width - 16;
				break;
			}
		}
		for (int r = 0; r < 4; r++) {
			// Each row steps 8 down and 8 left, and each column steps 8 down and 8 right, which
			// gives a diamond lattice.
			int rowY = startRow + (r << 3);
			int rowX = startCol - (r << 3);
			for (int c = 0; c < 4; c++) {
				ys[r][c] = rowY + (c << 3);
				xs[r][c] = rowX + (c << 3);
			}
		}
	}
}
