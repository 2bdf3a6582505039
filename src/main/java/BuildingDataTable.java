/**
 * One int table of a pack such as "/8": count rows of size ints each, stored as int count, int
 * size, then the rows one after another.
 */
public final class BuildingDataTable
{
    /** Number of rows. */
    int count;
    /** Number of ints in each row. */
    int size;
    int[][] rows;

    /** Reads entry table of the pack and returns this. */
    BuildingDataTable load(String pack, int table)
    {
        byte[] data;
        // The pack is closed even when a read throws, so the next openResource never sees this
        // pack.
        try {
            GameScreen.openResource(pack);
            data = GameScreen.readBytesAt(table);
        } finally {
            GameScreen.closeResource();
        }

        // readBytesAt returns its own array, so data outlives closeResource. Rows start after the
        // 8-byte header: count 2 and size 3 read six ints at offsets 8 to 28, so data needs 32
        // bytes.
        count = GameScreen.readInt(data, 0);
        size = GameScreen.readInt(data, 4);
        rows = new int[count][size];
        int offset = 8;
        for (int row = 0; row < count; row++) {
            for (int column = 0; column < size; column++) {
                rows[row][column] = GameScreen.readInt(data, offset);
                offset += 4;
            }
        }
        return this;
    }
}
