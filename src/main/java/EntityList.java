/**
 * Collects map entities each frame into a tile layer and a depth-sorted layer, then draws them in
 * passes. gather must run first: it refills both fixed 150-slot static arrays from
 * MapView.buildings, routing entities by drawType and skipping any type outside 1 to 4, then sorts
 * the second list by ascending depth. The draw methods only read that shared state. drawBottom
 * draws the tile layer, drawSorted and drawOnTop split the sorted list by the onTop flag, and
 * drawSelections overlays selection marks for visible Creep entries.
 */
public final class EntityList {
   static int count = 0;
   private static int bottomCount = 0;
   static Entity[] sortList = new Entity[150];
   private static Entity[] bottomList = new Entity[150];

   static void reset() {
      bottomCount = 0;
      count = 0;
      sortList = new Entity[150];
      bottomList = new Entity[150];
   }

   static void drawBottom() {
      for (int i = 0; i < bottomCount; ++i) {
         if (bottomList[i] != null && true == bottomList[i].isVisible()) {
            bottomList[i].drawOnTile();
         }
      }
   }

   static void gather() {
      count = 0;
      bottomCount = 0;
      if (MapView.buildings != null) {
         Creep[] entities;
         if ((entities = MapView.buildings) != null) {
            int total = entities.length;
            for(int index = 0; index < total; ++index) {
               Entity entity;
               if ((entity = entities[index]) != null) {
                  switch(entity.drawType) {
                  case 1:
                     // The tile layer takes at most 149 entities; any further ones are logged and
                     // dropped, so they are never drawn.
                     if (bottomCount < 149) {
                        bottomList[bottomCount++] = entity;
                     } else {
                        GameScreen.logMessage("BOTTOM TILE FULL");
                     }
                     break;
                  case 2:
                     addToSortList(entities[index]);
                     break;
                  case 3:
                     // Type 3 entities enter the sorted list only while visible; types 2 and 4
                     // enter regardless of visibility.
                     if (true == entity.isVisible()) {
                        addToSortList(entities[index]);
                     }
                     break;
                  case 4:
                     addToSortList(entities[index]);
                  }
               }
            }
         }
      }

      if (count > 0) {
         // Sorts only the filled prefix, slots 0 to count-1; the slots after it are left
         // untouched.
         sortRange(sortList, 0, count - 1);
      }

   }

   // quicksort by depth; null slots are skipped
   private static void sortRange(Entity[] list, int low, int high) {
      while(true) {
         int left = low;
         int right = high;
         // The middle entry supplies the pivot, so it must be non-null; gather only ever stores
         // non-null entities.
         int mid = (low + high) / 2;
         int pivot = list[mid].depth;

         while(true) {
            if (list[left] != null && (left >= high || list[left].depth >= pivot)) {
               while(list[right] == null || right > low && list[right].depth > pivot) {
                  --right;
               }

               if (left <= right) {
                  Entity swap = list[left];
                  list[left] = list[right];
                  list[right] = swap;
                  ++left;
                  --right;
               }

               if (left >= right) {
                  // Recurses into the lower part and loops on the upper part by moving low, so
                  // only left partitions add recursion depth.
                  if (low < right) {
                     sortRange(list, low, right);
                  }

                  if (high > left) {
                     low = left;
                     break;
                  }

                  return;
               }
            } else {
               ++left;
            }
         }
      }
   }

   private static void addToSortList(Entity entity) {
      // Entities past the 150th are dropped without notice; depth is refreshed just before storing
      // so the sort sees current values.
      if (count < 150) {
         entity.updateDepth();
         sortList[count++] = entity;
      }

   }

   static void drawSorted() {
      for (int i = 0; i < count; ++i) {
         // Only drawType 2 entries not flagged onTop are drawn here; types 3 and 4 are drawn by
         // this class only when flagged onTop.
         if (sortList[i] == null || sortList[i].drawType != 2 || sortList[i].onTop == true) continue;
         try {
            sortList[i].draw();
            // A throw from one entity's draw is swallowed so the rest of the list still gets
            // drawn.
            continue;
         } catch (Throwable ignored) {
         }
      }
   }

   static void drawOnTop() {
      for (int i = 0; i < count; ++i) {
         // Draws every onTop entry whatever its drawType, in the same depth order as the sorted
         // list.
         if (sortList[i] == null || sortList[i].onTop == false) continue;
         try {
            sortList[i].draw();
            continue;
         } catch (Throwable ignored) {
         }
      }
   }

   static void drawSelections() {
      for (int i = 0; i < count; ++i) {
         if (sortList[i] == null || !(sortList[i] instanceof Creep) || !sortList[i].isVisible()) continue;
         ((Creep)sortList[i]).drawSelection();
      }
      // A second pass redraws the selections of visible drawType 4 Creeps, so theirs land above
      // all the others.
      for (int i = 0; i < count; ++i) {
         if (sortList[i] == null || !(sortList[i] instanceof Creep) || !sortList[i].isVisible() || sortList[i].drawType != 4) continue;
         ((Creep)sortList[i]).drawSelection();
      }
   }
}
