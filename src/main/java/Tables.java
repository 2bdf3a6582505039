// Static configuration tables
interface Tables
{
    /**
     * Always 109, the constant computeCount returns; the emulator's class loader cannot call a
     * static interface method.
     */
    public static final int iconX = 109;
    /**
     * Each entry equals iconX and the value computeCount returns.
     */
    public static final int valuesA[] = {109, 109, 109};
    public static final int valuesB[] = {2, 2, 2};
    public static final int offsets[] = {0, 3, 0};

    public static final boolean ready = true;

    /**
     * Returns the fixed 109 directly, with no computation.
     */
    static int computeCount() { return 109; }

    /**
     * Returns true on every call, the same value as the ready constant, whatever the local arrays
     * hold.
     */
    static boolean computeReady() {
        int stepsA[] = new int[]{2, 0, -3, -3, 0, 0};
        int stepsB[] = new int[]{3, 3, 4, 4, 4, 4};
        int stepsC[] = new int[]{3, 2, 1, 3, 3};
        int stepsD[] = new int[]{2, 2, 3, 3, 2};

        int pointsA[][] = new int[3][2];
        pointsA[0][0] = 75;
        pointsA[0][1] = 102;

        pointsA[1][0] = 143;
        pointsA[1][1] = 190;

        pointsA[2][0] = 65;
        pointsA[2][1] = 249;

        int pointsB[][] = new int[3][2];
        pointsB[0][0] = 70;
        pointsB[0][1] = 147;

        pointsB[1][0] = 80;
        pointsB[1][1] = 187;

        pointsB[2][0] = 70;
        pointsB[2][1] = 221;

        return true;
    }
}
