/*
 * Drives a scripted tutorial as a table of 39 steps advanced by a small state machine. loadSteps
 * builds the table and must run before start or readState, which call restart to point currentStep
 * at a row. Each update tick waits a frame, gates the step on its column 2, runs its action
 * through applyStepAction, presents it, then scrolls the camera three pixels per axis towards the
 * step's target until moveDone. nextStep advances and, past the last row, ends the tutorial;
 * readState and writeState save and restore the active flag and step index.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All behaviour sits in static members, so every caller shares one tutorial state.
 */
public final class Quest implements QuestHooks {
   public static boolean active = false;
   /**
    * One row per step: column 0 chooses between the two presentations in update, 2 gates the
    * start, 5 is the action code, 7 and 12 select camera handling, 8 enables the cursor refresh, 9
    * and 10 hold cursor offsets and 13 to 15 the camera target.
    */
   private static int[][] stepTable = null;
   public static int[] currentStep = null;
   public static int stepIndex = 0;
   public static int mode = 0;
   public static boolean ready = false;
   /**
    * Phase of the current step: 0 just reset, 1 waiting for its gate, 2 ready to present, 3
    * presented and moving the camera.
    */
   private static int subState = 0;
   private static int stepCount = 0;
   private static int targetX = 0;
   private static int targetY = 0;
   private static int[] pendingTarget = new int[3];
   private static byte[] savedState = null;
   public static boolean moveDone = false;
   private static boolean firstMove = true;

   public static void loadSteps() {
      BuildingDataTable table = new BuildingDataTable();

      stepTable = new int[39][table.load("/8", 2).size];

      try {
         stepTable[0] = new int[]{0, 9216, 0, 1, 1, 0, 1, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[1] = new int[]{0, 9217, 0, 1, 1, 0, 1, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         // Row 2 is the only row with column 13 set, so its camera target becomes (250 - 64, 160 -
         // 64) = (186, 96); the other rows keep the current camera.
         stepTable[2] = new int[]{1, -1, 0, 0, 0, 10, 0, 4, 4, 50, 92, 1, 5, 0, 250, 160, -1};
         stepTable[3] = new int[]{0, 9218, 0, 1, 1, 0, 1, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[4] = new int[]{1, -1, 0, 0, 0, 12, 0, 4, 2, 4, 103, 1, 5, -1, -1, -1, -1};
         stepTable[5] = new int[]{0, 9219, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[6] = new int[]{1, -1, 0, 0, 0, 4, 0, 4, 2, 110, 102, 1, 5, -1, -1, -1, -1};
         stepTable[7] = new int[]{1, -1, 0, 0, 0, 2, 0, 4, 4, 97, 52, 1, 5, -1, -1, -1, -1};
         stepTable[8] = new int[]{1, -1, 0, 0, 0, 5, 0, 4, 3, 23, 120, 1, 5, -1, -1, -1, -1};
         stepTable[9] = new int[]{0, 9220, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[10] = new int[]{1, -1, 0, 0, 0, 3, 0, 4, 0, -1, -1, 1, 5, -1, -1, -1, -1};
         stepTable[11] = new int[]{0, 9221, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[12] = new int[]{1, -1, 0, 0, 0, 12, 0, 4, 2, 4, 103, 1, 5, -1, -1, -1, -1};
         stepTable[13] = new int[]{1, -1, 0, 0, 0, 10, 0, 4, 4, 55, 80, 1, 5, -1, -1, -1, -1};
         stepTable[14] = new int[]{0, 9222, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[15] = new int[]{1, -1, 0, 0, 0, 4, 0, 4, 2, 110, 102, 1, 5, -1, -1, -1, -1};
         stepTable[16] = new int[]{1, -1, 0, 0, 0, 2, 0, 4, 4, 97, 52, 1, 5, -1, -1, -1, -1};
         stepTable[17] = new int[]{1, -1, 0, 0, 0, 13, 0, 4, 3, 23, 120, 1, 5, -1, -1, -1, -1};
         stepTable[18] = new int[]{1, -1, 0, 0, 0, 3, 0, 4, 0, -1, -1, 1, 5, -1, -1, -1, -1};
         stepTable[19] = new int[]{0, 9223, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[20] = new int[]{1, -1, 0, 0, 0, 15, 0, 4, 2, 8, 2, 1, 5, -1, -1, -1, -1};
         stepTable[21] = new int[]{1, -1, 0, 0, 0, 13, 0, 4, 3, 23, 120, 1, 5, -1, -1, -1, -1};
         stepTable[22] = new int[]{0, 9224, 0, 0, 0, 0, 1, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[23] = new int[]{0, 9225, 0, 0, 0, 0, 1, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[24] = new int[]{1, -1, 0, 0, 0, 9, 0, 4, 3, 40, 70, 1, 5, -1, -1, -1, -1};
         stepTable[25] = new int[]{0, 9226, 0, 1, 1, 0, 1, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[26] = new int[]{1, -1, 0, 0, 0, 12, 0, 4, 2, 4, 103, 1, 5, -1, -1, -1, -1};
         stepTable[27] = new int[]{1, -1, 0, 0, 0, 10, 0, 4, 4, 55, 80, 1, 5, -1, -1, -1, -1};
         stepTable[28] = new int[]{1, -1, 0, 0, 0, 4, 0, 4, 2, 110, 102, 1, 5, -1, -1, -1, -1};
         stepTable[29] = new int[]{1, -1, 0, 0, 0, 2, 0, 4, 4, 97, 52, 1, 5, -1, -1, -1, -1};
         stepTable[30] = new int[]{1, -1, 0, 0, 0, 1, 0, 4, 3, 23, 120, 1, 5, -1, -1, -1, -1};
         stepTable[31] = new int[]{1, -1, 0, 0, 0, 3, 0, 4, 0, -1, -1, 1, 5, -1, -1, -1, -1};
         stepTable[32] = new int[]{0, 9227, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[33] = new int[]{0, 9228, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[34] = new int[]{1, -1, 0, 0, 0, 6, 0, 4, 2, 10, -2, 1, 5, -1, -1, -1, -1};
         stepTable[35] = new int[]{0, 9229, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[36] = new int[]{1, -1, 0, 0, 0, 11, 0, 4, 2, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[37] = new int[]{0, 9230, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
         stepTable[38] = new int[]{0, 9231, 0, 0, 0, 0, 0, 2, 0, 0, 0, 1, 5, -1, -1, -1, -1};
      } catch (Exception e) {
         // An exception while filling leaves the remaining rows as the zero-filled arrays
         // allocated above.
         return;
      }
   }

   private static void restart() {
      if (false == active) {
         return;
      }

      // Always restarts from the first step; readState puts a saved step back afterwards.
      stepIndex = 0;
      // stepTable must already be loaded here; its length becomes the number of steps nextStep
      // walks.
      stepCount = stepTable.length;
      resetStep();
      BuildingNames.createSprites(7, false);
      BuildingNames.createSprites(8, false);
      GameScreen.questCounter = 0;
   }

   private static void resetStep() {
      mode = 0;
      subState = 0;
      pendingTarget[0] = -1;
      pendingTarget[1] = -1;
      pendingTarget[2] = -1;
      if (stepTable != null) {
         // With no table, as after the last step, currentStep keeps its value, which nextStep has
         // set to null.
         currentStep = stepTable[stepIndex];
      }

   }

   public static void update() {
      if (false == active) {
         return;
      }

      if (currentStep == null) {
         return;
      }

      int doneX;
      int doneY;
      int distance;
      switch(subState) {
      case 0:
         // The first tick after a reset only advances the phase, delaying the step by one update.
         subState = 1;
         break;
      case 1:
         switch(currentStep[2]) {
         case 0:
         case 2:
            beginStep();
            break;
         case 1:
            // Column 2 value 1 holds the step until BuildingNames.state is 3; 0 and 2 start at
            // once, and any other value leaves the step waiting.
            if (3 == BuildingNames.state) {
               beginStep();
            }
         }
         break;
      case 2:
         switch(currentStep[0]) {
         case 0:
            mode = 1;
            subState = 3;
            GameScreen.showDialog = true;
            break;
         case 1:
            mode = 2;
            subState = 3;
            // Rows with column 0 equal to 1 run their action here, since beginStep skipped them,
            // so each row's action runs once per entry.
            applyStepAction();
            GameScreen.setDialogArea(0, 0, 128, 21);
         }
         break;
      case 3:
         // Once the move has finished, later ticks do nothing until nextStep resets the step.
         if (moveDone) {
            break;
         }

         // On screens 9 and 12 the camera is left alone and the move counts as finished at once.
         if (9 != GameScreen.screenId && 12 != GameScreen.screenId) {
            doneX = 0;
            doneY = 0;
            int scrollX = 0;
            int scrollY = 0;
            // scroll the camera towards the target in steps of 3
            distance = GameScreen.cameraX - targetX < 0 ? -(GameScreen.cameraX - targetX) : GameScreen.cameraX - targetX;
            if (distance > 3) {
               if (GameScreen.cameraX > targetX) {
                  scrollX = scrollX + -3;
               } else {
                  scrollX += 3;
               }
            } else {
               ++doneX;
            }

            distance = GameScreen.cameraY - targetY < 0 ? -(GameScreen.cameraY - targetY) : GameScreen.cameraY - targetY;
            if (distance > 3) {
               if (GameScreen.cameraY > targetY) {
                  scrollY = scrollY + -3;
               } else {
                  scrollY += 3;
               }
            } else {
               ++doneY;
            }

            // An axis whose 128-pixel view touches either map edge is also marked done, so the
            // move can finish even when the target lies past that edge.
            if (GameScreen.cameraX <= 0 || GameScreen.cameraX + 128 >= GameScreen.mapWidth) {
               ++doneX;
            }

            if (GameScreen.cameraY <= 0 || GameScreen.cameraY + 128 >= GameScreen.mapHeight) {
               ++doneY;
            }

            // Scrolling continues while either axis lacks a done mark; both must be marked to
            // finish.
            if (doneX == 0 || doneY == 0) {
               moveDone = false;
               GameScreen.scrollMap(scrollX, scrollY);
            } else {
               if (firstMove) {
                  firstMove = false;
               }

               moveDone = true;
            }
         } else {
            moveDone = true;
         }
      }

   }

   private static void beginStep() {
      // Rows with column 0 equal to 0 run their action before presentation; the others wait for
      // phase 2.
      if (0 == currentStep[0]) {
         applyStepAction();
      }

      subState = 2;
   }

   private static void applyStepAction() {
      // Every action starts a fresh camera move.
      firstMove = true;
      moveDone = false;
      int offsetX;
      switch(currentStep[5]) {
      case 1:
      case 5:
      case 13:
         GameScreen.selectionMode = 1;
         // Steps 8, 17 and 30 open the menu at row 25; every other step with these actions uses
         // row 31.
         if (8 != stepIndex && 17 != stepIndex && 30 != stepIndex) {
            BuildingNames.currentRow = 31;
         } else {
            BuildingNames.currentRow = 25;
         }

         GameScreen.menuVisible = true;
         BuildingNames.handleInput(3, 0, 0, 1, false);
         break;
      case 3:
         GameScreen.hintVisible = false;
         break;
      case 6:
      case 11:
      case 15:
         offsetX = currentStep[9];
         int offsetY = currentStep[10];
         GameScreen.cursorX += offsetX;
         GameScreen.cursorY += offsetY;
         // The row's offsets are overwritten with the resulting absolute cursor position, so the
         // table row changes in place.
         currentStep[9] = GameScreen.cursorX;
         currentStep[10] = GameScreen.cursorY;
         if (currentStep[5] == 11 && MapView.buildings[3] != null) {
            MapView.buildings[3].setState(Creep.STATE_EMERGING);
         }
         break;
      case 9:
         if (MapView.buildings[4] != null) {
            MapView.buildings[4].flee();
            GameScreen.cursorX += 20;
            // Columns 9 and 10 receive building 4's position plus (35, 25), relative to the
            // camera.
            offsetX = MapView.buildings[4].posX + 35 - GameScreen.cameraX;
            int relativeY = MapView.buildings[4].posY + 25 - GameScreen.cameraY;
            currentStep[9] = offsetX;
            currentStep[10] = relativeY;
         }
         break;
      case 10:
         // Rows 2, 13 and 27 carry action 10, but only row 2 passes this check.
         if (stepIndex <= 3) {
            GameScreen.questLogEnabled = true;
            GameScreen.questLogUpdated = true;
            QuestManager.preActivateQuest(0, "First quest");
            GameScreen.cursorX = 62;
            GameScreen.cursorY = 72;
         }
      }

      switch(currentStep[7]) {
      case 2:
      case 4:
         switch(currentStep[12]) {
         case 0:
         case 1:
         case 2:
         default:
            break;
         case 3:
            return;
         case 4:
         case 6:
         case 7:
         case 8:
            break;
         case 5:
            if (-1 != currentStep[13]) {
               // Subtracting 64, half the 128-pixel view, puts the target point at the view
               // centre.
               targetX = currentStep[14] - 64;
               targetY = currentStep[15] - 64;
               break;
            }

            // Column 15 then chooses: -1 keeps the current camera, 0 and 1 the matching waypoint,
            // 2 the home point.
            if (-1 == currentStep[15]) {
               targetX = GameScreen.cameraX;
               targetY = GameScreen.cameraY;
               return;
            }

            switch(currentStep[15]) {
            case 0:
               targetX = GameScreen.waypoints[0][0] - 64;
               targetY = GameScreen.waypoints[0][1] - 64;
               return;
            case 1:
               targetX = GameScreen.waypoints[1][0] - 64;
               targetY = GameScreen.waypoints[1][1] - 64;
            default:
               return;
            case 2:
               targetX = GameScreen.homeX - 64;
               targetY = GameScreen.homeY - 64;
               return;
            }
         }
      }

   }

   public static void nextStep() {
      if (false == active) {
         return;
      }

      GameScreen.hintVisible = false;
      // Past the last row the tutorial is torn down and the table dropped, so loadSteps must run
      // again before another start.
      if (stepIndex < stepCount - 1) {
         ++stepIndex;
         currentStep = stepTable[stepIndex];
      } else {
         active = false;
         GameScreen.getSelectedWorld().setState(0);
         BuildingNames.releaseSprites(7);
         BuildingNames.releaseSprites(8);
         stepTable = null;
         GameScreen.endTutorial();
         stepIndex = -1;
         currentStep = null;
         GameScreen.setDialogArea(0, 0, 128, 21);
         GameScreen.setFlag(17, true);
         BuildingNames.tutorialDone = true;
      }

      // Runs on both branches; after the teardown stepTable is null, so currentStep stays null.
      resetStep();
   }

   public static boolean isBusy() {
      if (false == active) {
         return false;
      }

      switch(subState) {
      case 0:
      case 1:
      case 2:
         return true;
      case 3:
         // Phase 3 counts as busy only for rows with column 7 equal to 2; every other case returns
         // false.
         if (2 == currentStep[7]) {
            return true;
         }
      default:
         return false;
      }
   }

   public static void render(Graphics g) {
      if (active && currentStep != null && currentStep[8] != 0 && moveDone) {
         BuildingNames.refreshCursor();
      }

      // The supply icon is skipped for actions 1, 2, 4, 5, 7, 12, 13 and 14, and while a hint or
      // dialog shows.
      if (4 != currentStep[5] && 2 != currentStep[5] && 5 != currentStep[5] && 13 != currentStep[5] && 1 != currentStep[5] && 7 != currentStep[5] && 14 != currentStep[5] && 12 != currentStep[5] && false == GameScreen.hintVisible && false == GameScreen.dialogOpen) {
         GameScreen.drawSupplyIcon();
      }

   }

   public static int readState(int offset, byte[] data) {
      // Layout matches writeState: one flag byte, the step index, then the action code, which is
      // not used here.
      active = 1 == GameScreen.readByte(data, offset);
      ++offset;
      int savedStep = GameScreen.readInt(data, offset);
      offset += 4;
      // restart resets to step 0 only when active; the saved index then replaces it.
      restart();
      if (active) {
         stepIndex = savedStep;
         resetStep();
      }
      // Returns offset + 4 to step over the action code, nine bytes consumed in all.
      return offset + 4;
   }

   public static int writeState(int offset, byte[] data) {
      int position = GameScreen.writeByte(data, offset, (byte)(true == Quest.active ? 1 : 0));
      position = GameScreen.writeInt(data, position, stepIndex);
      if (currentStep == null) {
         // -1 stands for no current step.
         position = GameScreen.writeInt(data, position, -1);
      } else {
         position = GameScreen.writeInt(data, position, currentStep[5]);
      }

      return position;
   }

   public static void start() {
      active = true;
      restart();
   }

   public static boolean isInteractive() {
      if (false == active) {
         return true;
      }

      // Only actions 8 and 9 block interaction while the tutorial runs.
      if (9 != currentStep[5] && 8 != currentStep[5]) {
         return true;
      }

      return false;
   }
}
