/**
 * Tracks the quests of a city game: it builds a table of up to 40 quests, moves the current quest
 * through numbered states, counts player actions against each subtask's target, grants rewards and
 * picks the screen that shows the quest. Each quest row keeps its state in column 1, subtask
 * done-flags in columns 2–4, the subtask count in column 5, and task type, target and target id in
 * the column groups starting at 11, 14 and 20. The event handlers (onBuild, onHarvest, onGather,
 * onSupply, onMove, onSell) act only while the current quest is in state 4, and they call
 * checkCompletion once a target is met. The value 100 in preActiveQuest and clearedQuest means no
 * quest is waiting. startActiveQuest must run before the handlers, because it records the
 * baselines and clears the counters they measure against. save and load write and read the same
 * byte layout, but only for the current quest.
 */
public final class QuestManager implements QuestHooks {
    /**
     * One row per quest and 32 int columns per row; three adjacent columns hold the same field for
     * up to three subtasks (type 11–13, target 14–16, target id 20–22, done-flags 2–4).
     */
    static int[][] initQuestTable;
    /**
     * Number of filled rows in initQuestTable; getPreActiveReward and the onEndOk search stop at
     * it.
     */
    private static int questCount;
    /**
     * Row index into initQuestTable, not the quest id in column 0; every handler and text lookup
     * reads this row.
     */
    static int currentQuest;
    /**
     * Snapshot of GameScreen.cityCounts taken when a build-type quest starts; indexed [id /
     * 100][id % 100], so id 305 maps to [3][5].
     */
    static int[][] baseline;
    /**
     * Only written to and read from the save data in this class; one entry per category.
     */
    static int[] savedCount;
    /**
     * Running harvest/collect count per id; it is never reset here, so progress is measured
     * against harvestBaseline.
     */
    private static int[][] harvestCount;
    /**
     * Counter per category for the "any" collect types 8, 17 and 18, cleared when the quest
     * starts.
     */
    private static int[] collectAnyCount;
    /**
     * Value of harvestCount recorded when the quest starts; the difference from it is the
     * subtask's progress.
     */
    private static int[][] harvestBaseline;
    /**
     * Only written to and read from the save data in this class.
     */
    private static int[] savedStat;
    /**
     * Counter per category for supply type 19, cleared when the quest starts.
     */
    private static int[] supplyAnyCount;
    /**
     * Count of qualifying moves per target id, cleared when the quest starts, so it holds progress
     * directly.
     */
    private static int[][] moveCount;
    /**
     * Supply count for types 13 and 14, cleared when the quest starts; it needs no baseline.
     */
    private static int[][] supplyCount;
    /**
     * Sell count for type 16; onSell indexes it by the creep's category and variant.
     */
    private static int[][] sellCount;
    /**
     * Index 0 holds the food total and index 1 the coin total; onGather compares them with
     * foodBaseline and coinBaseline.
     */
    static int[] gatherTotals;
    private static int foodBaseline;
    private static int coinBaseline;
    /**
     * Quest waiting to be announced, or 100 when none; updateQuestState advances it from state 1
     * to 2 and then to 3.
     */
    static int preActiveQuest;
    /**
     * Quest whose subtasks are all done and whose clear screen has not been shown yet, or 100 when
     * none.
     */
    private static int clearedQuest;
    /**
     * Incremented by every onEndOk call, including the last quest; onEndOk compares it with
     * GameScreen.questGoal.
     */
    public static int completedCount = 0;
    /**
     * Copied from column 26 when a quest ends, and set back to 0 only after a positive value has
     * been spawned.
     */
    static int pendingReward1 = 0;
    static int pendingReward2 = 0;

    /**
     * Resets all quest state and counters and rebuilds the table from data rows; a quest with n
     * subtasks spans n consecutive rows, and the first row supplies every field.
     */
    static void initQuestTable() {
        GameScreen.logMessage("Quest Init");
        initQuestTable = new int[40][32];
        currentQuest = 0;
        // 100 is larger than any row index (at most 39), so it marks both slots as empty.
        preActiveQuest = clearedQuest = 100;
        baseline = new int[6][100];
        savedCount = new int[6];
        harvestCount = new int[6][100];
        collectAnyCount = new int[6];
        harvestBaseline = new int[6][100];
        savedStat = new int[6];
        supplyAnyCount = new int[6];
        moveCount = new int[6][100];
        supplyCount = new int[6][100];
        sellCount = new int[6][100];
        gatherTotals = new int[2];
        // Each row read from the table has at least 18 columns: column 0 is the quest id, column 1
        // the subtask count, and the rest map to the quest fields below.
        BuildingDataTable table = new BuildingDataTable().load("/8", 1);
        int questId = 0;
        int slot = 0;

        // The loop stops at 40 quests even when more rows remain, because the table has exactly 40
        // rows.
        for (int i = 0; i < table.count && slot < 40; ++i) {
            // Rows with id 0 are skipped and do not use up a slot.
            if ((questId = table.rows[i][0]) != 0) {
                int j = table.rows[i][1];
                initQuestTable[slot][0] = questId;
                // Columns 1–4 (state and done-flags) start at 0, so every quest starts inactive
                // with no subtask done.
                initQuestTable[slot][1] = 0;
                initQuestTable[slot][2] = 0;
                initQuestTable[slot][3] = 0;
                initQuestTable[slot][4] = 0;
                initQuestTable[slot][5] = j;
                initQuestTable[slot][6] = table.rows[i][2];
                initQuestTable[slot][7] = table.rows[i][3];
                initQuestTable[slot][8] = table.rows[i][4];
                initQuestTable[slot][9] = table.rows[i][5];
                initQuestTable[slot][10] = table.rows[i][6];
                initQuestTable[slot][11] = table.rows[i][7];
                // The first subtask's fields go to columns 11, 14, 17, 20 and 23; the gaps are
                // filled by the following rows.
                initQuestTable[slot][14] = table.rows[i][8];
                initQuestTable[slot][17] = table.rows[i][9];
                initQuestTable[slot][20] = table.rows[i][10];
                initQuestTable[slot][23] = table.rows[i][11];
                initQuestTable[slot][26] = table.rows[i][12];
                initQuestTable[slot][27] = table.rows[i][13];
                initQuestTable[slot][28] = table.rows[i][14];
                initQuestTable[slot][29] = table.rows[i][15];
                initQuestTable[slot][30] = table.rows[i][16];
                initQuestTable[slot][31] = table.rows[i][17];
                if (j > 1) {
                    // Subtask k comes from row i + k, columns 7–11; with j = 3, rows i+1 and i+2
                    // fill columns 12/13, 15/16, 18/19, 21/22 and 24/25.
                    for (int k = 1; k < j; ++k) {
                        initQuestTable[slot][k + 11] = table.rows[i + k][7];
                        initQuestTable[slot][k + 14] = table.rows[i + k][8];
                        initQuestTable[slot][k + 17] = table.rows[i + k][9];
                        initQuestTable[slot][k + 20] = table.rows[i + k][10];
                        initQuestTable[slot][k + 23] = table.rows[i + k][11];
                    }
                    // Skips the continuation rows just consumed; together with the loop's ++i, the
                    // next pass starts on the next quest's first row.
                    i += j - 1;
                }
                ++slot;
            }
        }

        questCount = slot;
    }

    /**
     * Rebuilds the table first and then overwrites only the saved quest's row and its subtask
     * counters, so every other quest is back in state 0. Returns the offset just past the bytes
     * read.
     */
    public static int load(int offset, byte[] data) {
        GameScreen.logMessage("Quest.Load ");
        initQuestTable();
        // The layout is a 4-byte quest index, 1 flag byte, 32 ints for the row, then 9 ints per
        // subtask; with two subtasks that is 4 + 1 + 128 + 72 = 205 bytes.
        currentQuest = GameScreen.readInt(data, offset);
        offset += 4;
        GameScreen.stateFlag = GameScreen.readByte(data, offset) != 0;
        ++offset;

        for (int i = 0; i < 32; ++i) {
            initQuestTable[currentQuest][i] = GameScreen.readInt(data, offset);
            offset += 4;
        }

        // The subtask count comes from the row just restored, so it must be read after the 32-int
        // loop.
        int subCount = initQuestTable[currentQuest][5];

        for (int k = 0; k < subCount; ++k) {
            int colId = initQuestTable[currentQuest][k + 20];
            int i = colId / 100;
            int j = colId % 100;
            int any = isAnyType(initQuestTable[currentQuest][k + 11]) ? colId : i;
            baseline[i][j] = GameScreen.readInt(data, offset);
            offset += 4;
            // This slot holds GameScreen.cityCounts at save time, but it is restored into
            // loadedCityCounts, not cityCounts.
            GameScreen.loadedCityCounts[i][j] = GameScreen.readInt(data, offset);
            offset += 4;
            harvestBaseline[i][j] = GameScreen.readInt(data, offset);
            offset += 4;
            moveCount[i][j] = GameScreen.readInt(data, offset);
            offset += 4;
            harvestCount[i][j] = GameScreen.readInt(data, offset);
            offset += 4;
            savedCount[i] = GameScreen.readInt(data, offset);
            offset += 4;
            savedStat[i] = GameScreen.readInt(data, offset);
            offset += 4;
            // For the "any" types the index is the whole target id, which there is a category
            // number; for other types it is the id's category.
            supplyAnyCount[any] = GameScreen.readInt(data, offset);
            offset += 4;
            collectAnyCount[any] = GameScreen.readInt(data, offset);
            offset += 4;
        }

        // States 1–4 put the quest back into the waiting slot, so updateQuestState can show or
        // resume it.
        if (initQuestTable[currentQuest][1] == 1 || initQuestTable[currentQuest][1] == 2 || initQuestTable[currentQuest][1] == 3 || initQuestTable[currentQuest][1] == 4) {
            if (preActiveQuest != currentQuest) {
                GameScreen.logMessage("Add to s_preActiveQuests " + currentQuest);
                preActiveQuest = currentQuest;
            }
        } else if (initQuestTable[currentQuest][1] == 5) {
            if (clearedQuest != currentQuest) {
                clearedQuest = currentQuest;
            }

            if (preActiveQuest != currentQuest) {
                preActiveQuest = currentQuest;
            }
        } else if (initQuestTable[currentQuest][1] == 6 && currentQuest + 1 < questCount) {
            // The next quest was reset to 0 by initQuestTable, so it is queued again.
            preActivateQuest(currentQuest + 1, "Load");
        }
        return offset;
    }

    /**
     * Writes the same layout that load reads, in the same order. The field order here and in load
     * must change together, or later saves will be read misaligned.
     */
    public static int save(int offset, byte[] data) {
        GameScreen.logMessage("Quest.Save ");
        offset = GameScreen.writeInt(data, offset, currentQuest);
        offset = GameScreen.writeByte(data, offset, (byte) (GameScreen.stateFlag ? 1 : 0));
        for (int i = 0; i < 32; ++i) {
            offset = GameScreen.writeInt(data, offset, initQuestTable[currentQuest][i]);
        }
        int subCount = initQuestTable[currentQuest][5];

        for (int j = 0; j < subCount; ++j) {
            int colId = initQuestTable[currentQuest][j + 20];
            int i = colId / 100;
            int k = colId % 100;
            // The "any" task types name a category alone, which indexes their counters.
            int any = isAnyType(initQuestTable[currentQuest][j + 11]) ? colId : i;
            offset = GameScreen.writeInt(data, offset, baseline[i][k]);
            // The live city counts are saved in the slot that load restores into loadedCityCounts.
            offset = GameScreen.writeInt(data, offset, GameScreen.cityCounts[i][k]);
            offset = GameScreen.writeInt(data, offset, harvestBaseline[i][k]);
            offset = GameScreen.writeInt(data, offset, moveCount[i][k]);
            offset = GameScreen.writeInt(data, offset, harvestCount[i][k]);
            offset = GameScreen.writeInt(data, offset, savedCount[i]);
            offset = GameScreen.writeInt(data, offset, savedStat[i]);
            offset = GameScreen.writeInt(data, offset, supplyAnyCount[any]);
            offset = GameScreen.writeInt(data, offset, collectAnyCount[any]);
        }

        return offset;
    }

    /**
     * Types 8, 17, 18 and 19 target a whole category instead of one id.
     */
    static boolean isAnyType(int type) {
        return type == 8 || type == 17 || type == 18 || type == 19;
    }

    /**
     * Reads column 31 of the waiting quest; when the slot holds 100, which is at least questCount,
     * it returns -1.
     */
    static int getPreActiveReward() {
        return preActiveQuest < questCount ? initQuestTable[preActiveQuest][31] : -1;
    }

    /**
     * Advances at most one pending item per call: a cleared quest takes priority over a waiting
     * one, and a clearedQuest whose row is not in state 5 blocks the waiting quest and stays
     * pending.
     */
    static void updateQuestState() {
        if (clearedQuest != 100) {
            int i = clearedQuest;
            if (initQuestTable[i][1] == 5) {
                GameScreen.logMessage("Clear Quest!!!!!");
                GameScreen.questDirty = true;
                currentQuest = i;
                // Makes the cleared quest current and opens quest screen 6 for it, then empties
                // the slot so the screen opens only once.
                setQuestState(6);
                clearedQuest = 100;
                GameScreen.logMessage("ShowClearQuest. remove preCleared");
            }
        } else if (preActiveQuest != 100) {
            int i = preActiveQuest;
            if (initQuestTable[i][1] == 2) {
                // A state-2 quest stays waiting unless the screen is 17, or the screen is 11 while
                // Quest.active is set.
                if (GameScreen.screenId != 17 && (!Quest.active || GameScreen.screenId != 11)) {
                    GameScreen.logMessage("try to show quest, wait for gameplay state");
                    return;
                }
                initQuestTable[i][1] = 3;
                GameScreen.showPopup = true;
                GameScreen.stateFlag = true;
            } else if (initQuestTable[i][1] == 1 || initQuestTable[i][1] == 2) {
                initQuestTable[i][1] = 2;
            }
        }
    }

    /**
     * The building kind is matched against the target id, while progress reads the city count at
     * [category][variant] minus its baseline; for example baseline 3, count 5 and target 2
     * complete the subtask.
     */
    static void onBuild(Creep creep) {
        int i = creep.category;
        int j = creep.kind;
        int k = creep.variant;
        if (initQuestTable[currentQuest][1] == 4) {
            int subCount = initQuestTable[currentQuest][5];
            for (int l = 0; l < subCount; ++l) {
                switch (initQuestTable[currentQuest][l + 11]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (initQuestTable[currentQuest][l + 20] == j && GameScreen.cityCounts[i][k] - baseline[i][k] >= initQuestTable[currentQuest][l + 14]) {
                            checkCompletion(currentQuest, l, "Build" + j);
                            // Returns after the first subtask that completes, so one build event
                            // finishes at most one subtask.
                            return;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The creep's kind is a full id (category * 100 + index); 203 gives category 2, index 3.
     */
    static void onHarvest(Creep creep) {
        int i = creep.kind;
        int j = i / 100;
        int k = i % 100;
        if (initQuestTable[currentQuest][1] == 4) {
            int subCount = initQuestTable[currentQuest][5];
            for (int l = 0; l < subCount; ++l) {
                switch (initQuestTable[currentQuest][l + 11]) {
                    case 6:
                    case 7:
                    case 9:
                        // The counter is incremented only when the target id matches, because &&
                        // stops early, so unrelated harvests do not count.
                        if (initQuestTable[currentQuest][l + 20] == i && ++harvestCount[j][k] - harvestBaseline[j][k] >= initQuestTable[currentQuest][l + 14]) {
                            checkCompletion(currentQuest, l, "Harvest/Collect");
                        }
                        break;

                    case 8:
                    case 17:
                    case 18:
                        // For these types the target id is a category, so any id in category j
                        // counts; 205 and 209 both advance category 2.
                        if (initQuestTable[currentQuest][l + 20] == j && ++collectAnyCount[j] >= initQuestTable[currentQuest][l + 14]) {
                            checkCompletion(currentQuest, l, "Harvest/Collect Any");
                        }
                }
            }
        }
    }

    /**
     * Increments nothing itself; it compares the totals kept in gatherTotals with the baselines
     * taken at activation, and only types 10 (food) and 12 (coin) are checked.
     */
    static void onGather() {
        if (initQuestTable[currentQuest][1] == 4) {
            int subCount = initQuestTable[currentQuest][5];
            for (int i = 0; i < subCount; ++i) {
                switch (initQuestTable[currentQuest][i + 11]) {
                    case 10:
                        if (gatherTotals[0] - foodBaseline >= initQuestTable[currentQuest][i + 14]) {
                            checkCompletion(currentQuest, i, "Gather Food");
                        }
                        break;

                    case 12:
                        if (gatherTotals[1] - coinBaseline >= initQuestTable[currentQuest][i + 14]) {
                            checkCompletion(currentQuest, i, "Gather Coin");
                        }
                }
            }
        }
    }

    /**
     * Type 13 counts only creeps of category 0 and type 14 only category 1; type 19 counts any
     * creep whose kind falls in the target category.
     */
    static void onSupply(Creep creep) {
        int i = creep.kind;
        int j = i / 100;
        int k = i % 100;
        GameScreen.logMessage("Quest.Supply " + i);
        if (initQuestTable[currentQuest][1] == 4) {
            int subCount = initQuestTable[currentQuest][5];
            for (int l = 0; l < subCount; ++l) {
                switch (initQuestTable[currentQuest][l + 11]) {
                    case 13:
                        // The category check comes first, so supplyCount is incremented only for
                        // the matching creep category and id.
                        if (creep.category == 0 && initQuestTable[currentQuest][l + 20] == i && ++supplyCount[j][k] >= initQuestTable[currentQuest][l + 14]) {
                            checkCompletion(currentQuest, l, "Supply House");
                        }
                        break;

                    case 14:
                        if (creep.category == 1 && initQuestTable[currentQuest][l + 20] == i && ++supplyCount[j][k] >= initQuestTable[currentQuest][l + 14]) {
                            checkCompletion(currentQuest, l, "Supply Business");
                        }
                        break;

                    case 19:
                        if (j == initQuestTable[currentQuest][l + 20] && ++supplyAnyCount[j] >= initQuestTable[currentQuest][l + 14]) {
                            checkCompletion(currentQuest, l, "Supply Any Business");
                        }
                }
            }
        }
    }

    /**
     * A move counts only when the creep's position differs from GameScreen.mapX/mapY; the target
     * check comes first, so other creeps never raise the count.
     */
    static void onMove(Creep creep) {
        int i = creep.kind;
        int j = i / 100;
        int k = i % 100;
        GameScreen.logMessage("Quest.Move" + i);
        if (initQuestTable[currentQuest][1] == 4) {
            int subCount = initQuestTable[currentQuest][5];
            for (int l = 0; l < subCount; ++l) {
                switch (initQuestTable[currentQuest][l + 11]) {
                    case 15:
                        if (initQuestTable[currentQuest][l + 20] == i && (GameScreen.mapX != creep.posX || GameScreen.mapY != creep.posY) && ++moveCount[j][k] >= initQuestTable[currentQuest][l + 14]) {
                            checkCompletion(currentQuest, l, "Move");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Matches the kind against the target id but counts in sellCount[category][variant], the same
     * pair of indices onBuild uses for city counts.
     */
    static void onSell(Creep creep) {
        int i = creep.category;
        int j = creep.kind;
        int k = creep.variant;
        GameScreen.logMessage("Quest.Sell " + j);
        if (initQuestTable[currentQuest][1] == 4) {
            int subCount = initQuestTable[currentQuest][5];
            for (int l = 0; l < subCount; ++l) {
                switch (initQuestTable[currentQuest][l + 11]) {
                    case 16:
                        if (initQuestTable[currentQuest][l + 20] == j && ++sellCount[i][k] >= initQuestTable[currentQuest][l + 14]) {
                            checkCompletion(currentQuest, l, "Sell");
                        }
                        break;
                }
            }
        }
    }

    /**
     * Sets the quest to state 1 and makes it the waiting quest, replacing any quest that was
     * waiting before.
     */
    static void preActivateQuest(int questIndex, String reason) {
        GameScreen.logMessage("PreActivateQuest " + reason + ":" + questIndex);
        initQuestTable[questIndex][1] = 1;
        if (preActiveQuest != questIndex) {
            preActiveQuest = questIndex;
        }
    }

    /**
     * A single-subtask quest goes straight to state 5; otherwise the subtask's flag is set to 5,
     * and the quest clears only when every flag up to the subtask count is 5. With three subtasks
     * and flags 5, 0, 5 it stays active.
     */
    private static void checkCompletion(int questIndex, int subIndex, String reason) {
        GameScreen.logMessage("Preclear check " + reason + ":" + questIndex + ",sub " + subIndex);
        int subCount = initQuestTable[questIndex][5];
        GameScreen.logMessage("Q cnt" + subCount);
        boolean cleared;
        if (subCount != 1) {
            initQuestTable[questIndex][subIndex + 2] = 5;
            boolean allDone = true;
            for (int i = 0; i < subCount; ++i) {
                if (initQuestTable[questIndex][i + 2] != 5) {
                    allDone = false;
                    break;
                }
            }

            cleared = allDone;
        } else {
            initQuestTable[questIndex][1] = 5;
            cleared = true;
        }
        // The two outcomes pass different first arguments to SlotScheduler.scheduleAt: 3 for a
        // cleared quest and 12 for one finished subtask.
        if (cleared) {
            GameScreen.logMessage("Precleard!");
            initQuestTable[questIndex][1] = 5;
            // Records the quest so that the next updateQuestState call opens its clear screen.
            clearedQuest = questIndex;
            SlotScheduler.scheduleAt(3, 1);
            GameScreen.logMessage("PLAY QUEST COMPLETE");
        } else {
            GameScreen.logMessage("PLAY NEW ACHIEVEMENT--TASK COMPLETE");
            SlotScheduler.scheduleAt(12, 1);
        }
    }

    /**
     * Activates the current quest unless it is already in state 4; activation records a starting
     * point for each subtask, so progress counts only what happens afterwards. Both paths end on
     * quest screen 5.
     */
    static void startActiveQuest() {
        GameScreen.logMessage("OnStartOk");
        GameScreen.questDirty = true;
        int quest = currentQuest;
        GameScreen.logMessage("ActivateQuest " + quest);
        int j;
        if (initQuestTable[quest][1] != 4) {
            initQuestTable[quest][1] = 4;
            j = initQuestTable[quest][5];
            for (int i = 0; i < j; ++i) {
                int taskType = initQuestTable[quest][i + 11];
                int k = initQuestTable[quest][i + 20];
                int row = k / 100;
                int col = k % 100;
                switch (taskType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Build tasks measure growth in the city count from this snapshot.
                        baseline[row][col] = GameScreen.cityCounts[row][col];
                        break;

                    case 6:
                    case 7:
                    case 9:
                        // Takes the running harvest count as the baseline instead of zeroing it,
                        // because harvestCount is shared across quests.
                        harvestBaseline[row][col] = harvestCount[row][col];
                        break;

                    case 8:
                    case 17:
                    case 18:
                        // For these types the target id is itself the category index.
                        collectAnyCount[k] = 0;
                        break;

                    case 10:
                        // The total and its baseline start equal, so progress starts at 0; with a
                        // food total of 250, a later total of 310 gives progress 60.
                        foodBaseline = gatherTotals[0] = GameScreen.foodTotal;
                        break;

                    case 12:
                        coinBaseline = gatherTotals[1] = GameScreen.coinTotal;
                        break;

                    case 13:
                    case 14:
                        supplyCount[row][col] = 0;
                        break;

                    case 15:
                        moveCount[row][col] = 0;
                        break;

                    case 16:
                        sellCount[row][col] = 0;
                        break;

                    case 19:
                        supplyAnyCount[k] = 0;
                }
            }
            setQuestState(5);
        } else {
            // A quest that is already active keeps its counters and just shows screen 5 again.
            setQuestState(5);
        }
    }

    /**
     * Closes the quest screen and returns to gameplay through state 0.
     */
    static void onCheckOk() {
        GameScreen.logMessage("OnCheckOk");
        setQuestState(0);
    }

    /**
     * Quest 40, the table's last row (39), is the end case and only starts a run state. Any other
     * quest is marked 6 and removed from the waiting slot, and its rewards are granted.
     */
    static void onEndOk() {
        GameScreen.logMessage("OnEndOk");
        setQuestState(0);
        ++completedCount;
        if (currentQuest != 39) {
            // State 6 marks the quest as finished; the slot is emptied only when this quest is the
            // one in it.
            initQuestTable[currentQuest][1] = 6;
            if (preActiveQuest == currentQuest) {
                preActiveQuest = 100;
                GameScreen.logMessage("Remove from active");
            }
            int j;
            // Pre-activates the first state-0 quest from here on whose column 6 is 13 and whose
            // column 7 minus 2 equals this row; after row 4 ends, a quest with 13 and 6 is queued.
            for (j = currentQuest; j < questCount; ++j) {
                if (initQuestTable[j][1] == 0) {
                    if (initQuestTable[j][6] == 13 && initQuestTable[j][7] - 2 == currentQuest) {
                        preActivateQuest(j, "ClearQuest");
                        break;
                    }
                }
            }
            GameScreen.logMessage("--- GIVE REWARD ---");
            pendingReward1 = initQuestTable[currentQuest][26];
            pendingReward2 = initQuestTable[currentQuest][27];
            // Each reward spawns only when positive, and its pending field is then cleared;
            // otherwise the copied value stays in the pending field.
            if (initQuestTable[currentQuest][26] > 0) {
                Effects.spawn(null, 1, pendingReward1);
                pendingReward1 = 0;
            }
            if (initQuestTable[currentQuest][27] > 0) {
                Effects.spawn(null, 2, pendingReward2);
                pendingReward2 = 0;
            }
        } else {
            RunState.start(1, 10276, true, false);
            initQuestTable[currentQuest][1] = 6;
        }

        // Applies only while completedCount is below questGoal - 1; with a goal of 10, that is up
        // to 8 completions.
        if (completedCount < GameScreen.questGoal - 1) {
            if (GameScreen.population >= GameScreen.populationCap) {
                GameScreen.raisePopulationCap();
            } else {
                GameScreen.stateFlag = true;
            }
        }
        Hud.updatePanel(0);
    }

    /**
     * Makes the quest current and opens quest screen 4 for it, whatever its state.
     */
    static void showQuest(int questIndex) {
        GameScreen.logMessage("Show Quest!!!!!");
        GameScreen.questDirty = true;
        currentQuest = questIndex;
        setQuestState(4);
    }

    /**
     * Quest screen 5 opens only for a quest in state 4; for any other state RunState.start is
     * called instead.
     */
    public static void openActiveQuest(int questIndex) {
        currentQuest = questIndex;
        if (initQuestTable[currentQuest][1] == 4) {
            GameScreen.questDirty = true;
            setQuestState(5);
        } else {
            RunState.start(1, 10289, true, false);
        }
    }

    /**
     * GameScreen.currentScreen holds this quest screen number (0, 4, 5 or 6), separate from
     * GameScreen.screenId. The sprites of the previous quest screen are released before the new
     * screen is set up.
     */
    private static void setQuestState(int state) {
        int prev = GameScreen.currentScreen;
        switch (prev) {
            case 4:
                BuildingNames.releaseSprites(4);
                break;
            case 5:
                BuildingNames.releaseSprites(5);
                break;
            case 6:
                BuildingNames.releaseSprites(6);
        }

        GameScreen.currentScreen = state;
        switch (state) {
            case 0:
                // Without Quest.active, the screen chosen depends on GameScreen.getMode(): 17 for
                // mode 10000 and 18 for any other mode.
                if (!Quest.active) {
                    int gameMode = GameScreen.getMode();
                    GameScreen.setScreen(gameMode == 10000 ? 17 : 18, false);
                } else {
                    // Quest.nextStep() runs only when Quest.currentStep[5] is 10 or 12, before the
                    // switch to screen 11.
                    if (Quest.currentStep[5] == 10 || Quest.currentStep[5] == 12) {
                        Quest.nextStep();
                    }
                    GameScreen.setScreen(11, true);
                }
                break;
            case 4:
                GameScreen.loadTextures();
                BuildingNames.createSprites(4, true);
                GameScreen.setScreen(12, true);
                break;
            case 5:
                // Screen 12 is set only when coming from gameplay; from quest screens 4 or 6 the
                // current screen is left as it is.
                if (prev == 0) {
                    GameScreen.setScreen(12, true);
                }
                GameScreen.resetView();
                GameScreen.refreshFlag = true;
                break;
            case 6:
                GameScreen.loadTextures();
                BuildingNames.createSprites(6, true);
                if (prev == 0) {
                    GameScreen.setScreen(12, true);
                }
        }
    }

    /**
     * Text ids are a type base plus the current quest row: 0, 2048, 4096 or 6144 for types 0, 2, 3
     * and 8, so type 2 for row 7 reads id 2055. Type 4 returns one subtask's part of a
     * description, and type 5 returns its progress.
     */
    public static String getQuestText(int type, int index) {
        int offset;
        String r;
        boolean upper = false;
        switch (type) {
            case 0:
                offset = 0;
                upper = true;
                break;
            case 2:
                offset = 2048;
                break;
            case 3:
                offset = 4096;
                break;
            case 4:
                if (index >= 0 && index < initQuestTable[currentQuest][5]) {
                    // the text holds up to three parts separated by '#'
                    r = GameScreen.getLocalizedText(3072 + currentQuest);
                    // "A#B#C" gives A, B and C for indexes 0–2; "A#B" gives A, then B for both 1
                    // and 2; text with no '#' is returned whole for 0 and as null for 1 and 2.
                    switch (index) {
                        case 0: {
                            int firstHash = r.indexOf(35);
                            if (firstHash < 0) {
                                return r;
                            }
                            return r.substring(0, firstHash);
                        }
                        case 1: {
                            int firstHash = r.indexOf(35);
                            int lastHash = r.lastIndexOf(35);
                            if (firstHash < 0) {
                                return null;
                            }
                            if (lastHash < 0 || firstHash == lastHash) {
                                return r.substring(firstHash + 1);
                            }
                            return r.substring(firstHash + 1, lastHash);
                        }
                        case 2: {
                            int lastHash = r.lastIndexOf(35);
                            if (lastHash < 0) {
                                return null;
                            }
                            return r.substring(lastHash + 1);
                        }
                    }
                }
                return null;
            case 5:
                // Returns null for an out-of-range index or a finished subtask, so the view can
                // hide the progress of completed subtasks.
                if (index >= 0 && index < initQuestTable[currentQuest][5]) {
                    if (initQuestTable[currentQuest][index + 2] != 5) {
                        int target = initQuestTable[currentQuest][index + 14];
                        // Stays -1 for a task type the switch does not list, such as 11, giving
                        // "-1/target".
                        int progress = -1;
                        int targetId = initQuestTable[currentQuest][index + 20];
                        int j = targetId / 100;
                        int k = targetId % 100;
                        switch (initQuestTable[currentQuest][index + 11]) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                // Uses the same difference as onBuild; a count of 5 against a
                                // baseline of 3 with target 4 gives "2/4".
                                progress = GameScreen.cityCounts[j][k] - baseline[j][k];
                                break;

                            case 6:
                            case 7:
                            case 9:
                                progress = harvestCount[j][k] - harvestBaseline[j][k];
                                break;

                            case 8:
                            case 17:
                            case 18:
                                progress = collectAnyCount[targetId];
                                break;

                            case 10:
                                progress = gatherTotals[0] - foodBaseline;
                                break;

                            case 12:
                                progress = gatherTotals[1] - coinBaseline;
                                break;

                            case 13:
                            case 14:
                                progress = supplyCount[j][k];
                                break;

                            case 15:
                                progress = moveCount[j][k];
                                break;

                            case 16:
                                progress = sellCount[j][k];
                                break;

                            case 19:
                                progress = supplyAnyCount[targetId];
                        }

                        return progress + "/" + target;
                    }
                    return null;
                }
                return null;
            case 7:
                return null;
            default:
                GameScreen.logMessage("Not set, textIdx " + type + ", " + currentQuest);
                return null;
            // Order inside a switch does not matter, so 8 still reaches this case even though it
            // follows default.
            case 8:
                offset = 6144;
                break;
        }

        r = GameScreen.getLocalizedText(offset + currentQuest);
        // Only type 0 text is converted to upper case.
        if (upper && r != null) {
            return r.toUpperCase();
        }

        return r;
    }

    /**
     * GameScreen.cachedValues uses -1 for "not computed"; on a miss the value comes from
     * BuildingNames.indexOfLevel and is stored at [id / 100][id % 100], so id 305 fills [3][5].
     */
    public static int getCachedValue(int questIndex, int subIndex) {
        int i;
        int j = GameScreen.cachedValues[i = initQuestTable[questIndex][subIndex + 20] / 100][initQuestTable[questIndex][subIndex + 20] % 100];
        if (j != -1) return j;
        int k = BuildingNames.indexOfLevel(initQuestTable[questIndex][subIndex + 20]);
        GameScreen.cachedValues[i][initQuestTable[questIndex][subIndex + 20] % 100] = k;
        return k;
    }
}
