/**
 * Horizontal scrolling of the level list (layer 3): a row of entries step pixels apart, moved by
 * the arrows (scroll) or dragged with the pointer (trackPointer). After a drag the list eases to the
 * nearest entry in update.
 */
public final class Scroller
{
    /** [0] is the current pixel offset, from 0 to (itemCount - perPage) * step. */
    static int[] offsets = new int[1];
    /** Pixel width of one entry. */
    static int step = 1;
    /** Pixels moved in the last update; 0 at rest. */
    static int velocity = 0;
    /** The farthest the pointer has moved from where it went down. */
    static int maxDrag = 0;
    /** Distance maxDrag must pass before a pointer movement counts as a drag. */
    static int limit = 6;

    private static int areaX, areaY, areaWidth, areaHeight;
    private static int maxOffset = 0;
    private static int target = 0;
    private static boolean tracking = false;
    private static int downX, lastX;

    /**
     * Sets the list area, the entry count, the entries a page shows and the entry width, and
     * returns to the first entry. The list stops with its last entry in the last place of a page.
     * The three flags are not needed to scroll one row one entry at a time.
     */
    static void configure(int x, int y, int width, int height, int flagA, int flagB,
                          int itemCount, int flagC, int perPage, int stepPx)
    {
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
        // step is never 0, so the division above is always defined.
        step = stepPx > 0 ? stepPx : 1;
        // Example: 10 entries, 4 a page and step 30 give a maximum of 180.
        maxOffset = itemCount > perPage ? (itemCount - perPage) * step : 0;
        offsets[0] = 0;
        target = 0;
        velocity = 0;
        maxDrag = 0;
        tracking = false;
    }

    /** Moves the offset toward its target; true when it changed. */
    static boolean update()
    {
        int distance = target - offsets[0];
        if (distance == 0) {
            velocity = 0;
            return false;
        }
        // Eases by a third of the distance left, with at least 1 pixel, so the offset always
        // reaches its target. Example: 10 pixels move 3, 2, 1, 1, 1, 1, 1.
        velocity = distance / 3;
        if (velocity == 0) {
            velocity = distance > 0 ? 1 : -1;
        }
        offsets[0] += velocity;
        if (offsets[0] == target) {
            velocity = 0;
        }
        return true;
    }

    /** Moves by deltaPx at once, kept within the list. */
    static void scroll(int deltaPx)
    {
        offsets[0] = clamp(offsets[0] + deltaPx);
        // The target follows so that update does not pull the list back.
        target = offsets[0];
        velocity = 0;
    }

    /**
     * Feeds a pointer action at GameScreen.cursorX/cursorY: 1 press, 3 drag, 2 release. A press
     * inside the list area starts tracking; a drag beyond limit moves the list with the pointer
     * and reports whether it moved; a release after such a drag reports true (so it does not
     * select) and lets the list settle on the nearest entry. Anything else reports false.
     */
    static boolean trackPointer(int key)
    {
        int x = GameScreen.cursorX;
        switch (key) {
            case 1: {
                int y = GameScreen.cursorY;
                // A press outside the area turns tracking off, so a later drag or release reports
                // false.
                tracking = x >= areaX && x < areaX + areaWidth && y >= areaY && y < areaY + areaHeight;
                downX = x;
                lastX = x;
                maxDrag = 0;
                return false;
            }
            case 3: {
                if (!tracking) {
                    return false;
                }
                // maxDrag keeps the farthest distance, so a drag that comes back to its start
                // still counts.
                int distance = x > downX ? x - downX : downX - x;
                if (distance > maxDrag) {
                    maxDrag = distance;
                }
                if (maxDrag <= limit) {
                    return false;
                }
                int old = offsets[0];
                // The list moves against the pointer, so dragging right lowers the offset. lastX
                // stays at the press point until the drag passes limit, so the first move covers
                // the whole drag so far.
                offsets[0] = clamp(offsets[0] - (x - lastX));
                target = offsets[0];
                velocity = 0;
                lastX = x;
                return offsets[0] != old;
            }
            case 2: {
                if (!tracking) {
                    return false;
                }
                tracking = false;
                // Settles on the nearest entry. Example: with step 30, offset 44 goes to 30 and 45
                // goes to 60.
                target = clamp((offsets[0] + step / 2) / step * step);
                return maxDrag > limit;
            }
            default:
                return false;
        }
    }

    private static int clamp(int offset)
    {
        return offset < 0 ? 0 : (offset > maxOffset ? maxOffset : offset);
    }
}
