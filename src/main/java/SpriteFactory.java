/*
 * Loads and reference-counts renderers by slot id. loadIndex must run first: it reads resource
 * "/9" to learn each slot's file name and offset and files slots into sorted per-projectile lists.
 * acquire loads a slot on first use and counts each use, while release and releaseWrapper count
 * down and dispose at zero. acquireAt and wrapAt turn a projectile id and list position into a
 * slot.
 */
import java.util.Vector;

public final class SpriteFactory {
    /**
     * All four 36-entry arrays share one index, the slot id.
     */
    public static Renderer cache[] = new Renderer[36];
    private static short[] refCounts = new short[36];
    private static String resourceNames[] = new String[36];
    private static short resourceOffsets[] = new short[36];
    /**
     * Indexed by projectile mask; a list stays null until some slot names that mask.
     */
    private static Vector[] projectileDescriptors = new Vector[29];
    
    public static void loadIndex() {
	GameScreen.openResource("/9");
	byte[] data = GameScreen.readBytesAt(0);
	GameScreen.closeResource();
	int offset = 0;
	// Each entry holds 4 skipped bytes, an id, a length-prefixed byte run, a length-prefixed name
	// and a mask. Entry i fills slot i, so count must not exceed 36.
	int count = GameScreen.readInt(data, offset); offset += 4;
	for (int i = 0; i < count; i++) {
	    offset += 4;
	    int id = GameScreen.readInt(data, offset); offset += 4;
	    byte[] nameBytes = null;
	    try {
		byte len = GameScreen.readByte(data, offset); offset++;
		byte[] prefix = new byte[len];
		for (int j = 0; j < len; j++) {
		    prefix[j] = 0;
		}
		GameScreen.copyArray(data, offset, prefix, 0, len); offset += len;
		byte len2 = GameScreen.readByte(data, offset); offset++;
		nameBytes = new byte[len2];
		GameScreen.copyArray(data, offset, nameBytes, 0, len2); offset += len2;
	    } catch(Exception exception) {}
	    int projectileMask = GameScreen.readInt(data, offset); offset += 4;
	    // Name bytes "abc" give the path "/abc".
	    String s = new StringBuffer().append("/").append(new String(nameBytes)).toString();
	    resourceNames[i] = s;
	    resourceOffsets[i] = (short)id;
	    // A mask of -1 leaves the slot out of every projectile list.
	    if (projectileMask != -1) {
		addProjectile(projectileMask, i, id);
	    }
	}
	// Needs list 5 to exist from the loop above. In the id * 1000 + slot encoding these append ids
	// 2 to 5 for slots 26 down to 23.
	projectileDescriptors[5].addElement(new Integer(2026));
	projectileDescriptors[5].addElement(new Integer(3025));
	projectileDescriptors[5].addElement(new Integer(4024));
	projectileDescriptors[5].addElement(new Integer(5023));
    }
    
    // Entries are stored as id * 1000 + resource index, kept in ascending order.
    private static void addProjectile(int projectileId, int resourceIndex, int id) {
	if (projectileDescriptors[projectileId] == null) {
	    projectileDescriptors[projectileId] = new Vector();
	}
	// For example, id 3 and resourceIndex 12 give 3012. The value goes before the first larger element,
	// so equal values follow existing ones.
	int data = id * 1000 + resourceIndex;
	int place = 0;
	for (int i = 0;
	     i < projectileDescriptors[projectileId].size();
	     i++) {
	    if ((((Integer)projectileDescriptors[projectileId].elementAt(i)).intValue()) > data) {
		place = i;
		break;
	    }
	    place = projectileDescriptors[projectileId].size();
	}
	projectileDescriptors[projectileId].insertElementAt(new Integer(data), place);
    }

    static Renderer acquire(int id) {
	return acquire(id, true);
    }
    
    static Renderer acquire(int id, boolean lazy) {
	// registerMode is a shared global and is reset on every call, even on a cache hit. Ids 1 to
	// 10 except 3 get 1, so their first load is registered with the screen.
	if (id != 0 && id <= 10) {
	    // This test passes for 1 to 10; the id 3 check below then turns its value back to -1.
	    GameScreen.registerMode = 1;
	} else {
	    GameScreen.registerMode = -1;
	}
	if (id == 3) {
	    GameScreen.registerMode = -1;
	}
	if (cache[id] == null) {
	    refCounts[id] = 0;
	    cache[id] = new IndexedResource();
	    ((IndexedResource) cache[id]).resourceIndex = id;	    
	    GameScreen.openResource(resourceNames[id]);
	    // The offset was narrowed to a short in loadIndex.
	    byte[] b = GameScreen.readBytesAt(resourceOffsets[id]);
	    cache[id].load(b, 0);
	    if (GameScreen.registerMode != -1) {
		GameScreen.registerRenderer(cache[id]);
	    }
	    if (!lazy) {
		// Only an explicit lazy of false marks the renderer; the default leaves the field as load
		// set it.
		cache[id].lazy = 1;
	    }
	    if (GameScreen.isSpecialState(id)) {
		for (int i = 0;
		     i < cache[id].frameCount;
		     i++) {
		    cache[id].configurePart(i, 0, -1, -1);
		}
	    }
	    GameScreen.closeResource();
	}
	// Hits and first loads both count, so each acquire needs one matching release.
	refCounts[id]++;
	return cache[id];
    }

    static Renderer acquireAt(int projectileId, int index, boolean lazy, boolean reserved) {	
	try {
	    if (projectileDescriptors[projectileId] == null) {
		return null;
	    }
	    if (index < 0) {
		return null;
	    }
	    // The remainder recovers the slot: 3012 gives 12. An index past the list end throws and
	    // yields null.
	    return acquire(((Integer) projectileDescriptors[projectileId].elementAt(index)).intValue() % 1000, lazy);
	} catch(Exception exception) {
	    return null;
	}
    }

    static Sprite acquireMenuItem(int idx) {
	// Each call adds a reference to slot 33 and returns a new Sprite at 0, 0.
	return new Sprite(acquire(33, true), 0, 0);
    }
    
    static Sprite acquireWrapped(int projectileId, int index) {
	return wrapAt(projectileId, index, true, false);
    }
    
    static Sprite wrapAt(int projectileId, int index, boolean lazy, boolean reserved) {
	// When the lookup fails, the null renderer is passed to the Sprite unchanged.
	return new Sprite(acquireAt(projectileId, index, lazy, false), 0, 0);
    }

    private static int indexOf(Renderer renderer) {
	if( renderer != null) {
	    // Valid only for renderers created by acquire, which are all IndexedResource.
	    return ((IndexedResource) renderer).resourceIndex;
	}
	return -1;
    }
    
    /**
     * Drops one reference. At zero the renderer is disposed and its slot cleared, so the next
     * acquire reloads it. Returns the remaining count, or -1 for null or a sprite without a
     * renderer.
     */
    static int releaseWrapper(Sprite sprite) {
	if(sprite != null && sprite.renderer != null) {
	    int i = indexOf(sprite.renderer);
	    refCounts[i] -= 1;
	    if (refCounts[i] <= 0) {
		refCounts[i] = 0;
		cache[i].dispose();
		cache[i] = null;
	    }
	    return refCounts[i];
	}
	return -1;
    }
    
    /**
     * Two acquires followed by one release return 1 and keep the renderer cached; a second release
     * disposes it and returns 0.
     */
    static int release(Renderer r) {
	if (r != null) {
	    int i = indexOf(r);
	    refCounts[i] -= 1;
	    if (refCounts[i] <= 0) {
		refCounts[i] = 0;
		cache[i].dispose();
		cache[i] = null;
	    }
	    return refCounts[i];
	}
	return -1;
    }

}
