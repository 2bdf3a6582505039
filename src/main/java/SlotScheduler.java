/*
 * Plays numbered audio slots 0 to 18 through Driver. initSequence and applyTable load resources,
 * and any exception in them sets failed. schedule and scheduleAt pass a slot to chooseSlot, which
 * checks the enable flags, the slot mask and, while a channel is busy, priority against
 * currentSlot before it stops a side and calls Driver.play. poll should run repeatedly: it
 * advances the driver and, while pending is set, replays pendingSlot once 300 ms have passed since
 * lastTime and no channel is started.
 */
import javax.microedition.media.Player;

// Orchestrates slot clearing and table application
public final class SlotScheduler implements Config
{
    /**
     * Master switch checked first by schedule, scheduleAt, chooseSlot and stopSide; when false,
     * nothing plays or stops.
     */
    static boolean enabled = true;
    /**
     * Set by any exception in initSequence or applyTable. Nothing shown clears it, so it then
     * blocks schedule, scheduleAt and stopSide for good.
     */
    private static boolean failed = false;

    /**
     * musicEnabled gates side 0 and soundEnabled gates every other side; chooseSlot does nothing
     * when both are false.
     */
    static boolean musicEnabled = true;
    static boolean soundEnabled = true;

    /**
     * Stays null until selectTable succeeds; applyTable on a null table throws
     * NullPointerException, which its catch turns into failed.
     */
    private static int[] slotTable = null;

    /**
     * schedule writes every requested slot here; poll replays it with flags 1, and only when it
     * lies in 0 to 18.
     */
    private static int pendingSlot = -1;
    private static boolean pending = false;

    /**
     * Indexed by slot, with lower values winning. For example, slot 2 (1) can interrupt a running
     * slot 7 (2), but slot 7 cannot interrupt slot 2, and slot 10 (3) interrupts nothing.
     */
    private static byte[] priority = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 2, 2, 2, 2, 2, 2, 2, 2};
    static int currentSlot = -1;

    /**
     * poll measures its 300 ms delay from this timestamp.
     */
    private static long lastTime = 0L;

    public static void initSequence(int arg)
    {
        try {
            GameScreen.openResource("/1");
            GameScreen.closeResource();
            GameScreen.loadStrings("/0");
            Driver.init(19);
            Driver.setVolume(100);
        } catch (Exception e) {
            failed = true;
        }
    }

    public static void poll()
    {
        if (true == pending) {
            if (System.currentTimeMillis() - lastTime >= 300L) {
                if (false == isFull()) {
                    // This range check keeps the priority lookup in chooseSlot inside the 19-entry
                    // table.
                    if (pendingSlot >= 0 && pendingSlot < 19) {
                        schedule(pendingSlot, 1, false);
                    }
                }
            }
        }

        // The driver is updated on every poll, whether or not a replay happened.
        Driver.update();
    }

    public static void selectTable(int index) {
        // An index at or past the table count leaves the previously selected table in place.
        if (index < Config.slotTables.length)
            slotTable = Config.slotTables[index];
    }

    public static void applyTable()
    {
        int id;
        try {
            // The first exception returns at once, so later ids in the table stay unloaded.
            for (int i = 0; i < slotTable.length; ++i) {
                if (!Driver.isLoaded(id = slotTable[i])) {
                    Driver.load("/4", id, true, 1);
                }
            }
        } catch (Exception e) {
            failed = true;
            return;
        }
    }

    public static void schedule(int slot, int flags, boolean dbg)
    {
        // schedule always uses side 0, so its slots need musicEnabled.
        byte side = 0;

        if (false == enabled)
            return;

        if (true == failed)
            return;

        chooseSlot(side, slot, flags);

        pending = false;
        pendingSlot = slot;
    }

    // A slot may interrupt a busy driver only when its priority value is lower than the current one
    private static void chooseSlot(int side, int slot, int flags)
    {
        boolean eligible = false;

        if (true == enabled && (true == soundEnabled || true == musicEnabled)) {
            if (currentSlot == -1) {
                if (side == 0) {
                    if (true == musicEnabled) {
                        // 0x7FFFF sets bits 0 to 18, so slot 18 gives 0x40000 and passes, while
                        // slot 19 gives 0x80000 and fails.
                        if (((1 << slot) & 0x7FFFF) != 0) {
                            eligible = true;
                        }
                    }
                }
                else {
                    if (true == soundEnabled) {
                        if (((1 << slot) & 0x7FFFF) != 0) {
                            eligible = true;
                        }
                    }
                }
            }
            else {
                if (true == isFull()) {
                    // While any channel is busy, only a slot of strictly lower priority value may
                    // play, and clearAll stops the channels before it does.
                    if (priority[slot] < priority[currentSlot]) {
                        if (side == 0) {
                            if (true == musicEnabled) {
                                if (((1 << slot) & 0x7FFFF) != 0) {
                                    eligible = true;
                                    clearAll();
                                }
                            }
                        }
                        else {
                            if (true == soundEnabled) {
                                if (((1 << slot) & 0x7FFFF) != 0) {
                                    eligible = true;
                                    clearAll();
                                }
                            }
                        }
                    }
                }
                else {
                    // With no channel started there is no priority check, only the enable flag and
                    // the mask.
                    if (side == 0) {
                        if (true == musicEnabled) {
                            if (((1 << slot) & 0x7FFFF) != 0) {
                                eligible = true;
                            }
                        }
                    }
                    else {
                        if (true == soundEnabled) {
                            if (((1 << slot) & 0x7FFFF) != 0) {
                                eligible = true;
                            }
                        }
                    }

                }
            }
        }

        // stopSide stops the side only if the driver is full, so on a free driver the new slot
        // plays alongside what is running.
        if (true == eligible) {
            stopSide(side);
            Driver.play(side, slot, flags, 100, 0);
            currentSlot = slot;
        }

    }

    public static void scheduleAt(int i, int ignored)
    {
        int side;

        if (false == enabled)
            return;

        if (true == failed)
            return;

        // Unlike schedule, the side comes from the slotSides table, and the flags are fixed at 1.
        side = Config.slotSides[i];
        chooseSlot(side, i, 1);
    }

    public static boolean isFull()
    {
        // Full means any of channels 0 to 2 reports Player.STARTED.
        for (int i = 2; i >= 0; --i)
            if (Driver.getState(i) == Player.STARTED) {
                return true;
            }

        return false;
    }

    public static void stopSide(int side)
    {
        if (false == enabled)
            return;

        if (true == failed)
            return;

        // When no channel is started there is nothing to stop, so the driver is left alone.
        if (true == isFull()) {

            Driver.stop(side);
        }
    }

    public static void clearAll()
    {
        // Each stopSide rechecks isFull, so once no channel is started the remaining sides are
        // skipped.
        for (int i = 0; i < 3; ++i) {
            stopSide(i);
        }
    }

}
