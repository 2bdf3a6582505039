/**
 * Sound tables shared by SlotScheduler (and implemented by BuildingNames). Slot numbers and sound
 * ids are the same: slot n plays entry n of "/4".
 */
interface Config
{
    /** Sound ids to preload, one row per SlotScheduler.selectTable index; row 0 holds all 19. */
    int[][] slotTables = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18}
    };

    /**
     * The channel of each slot for SlotScheduler.scheduleAt: 0 is music (slot 0), 1 the effects,
     * which "sound off" stops with stopSide(1).
     */
    byte[] slotSides = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
}
