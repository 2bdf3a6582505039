/**
 * Finds a shortest grid route with A* over a byte passability map. init must run first; it stores
 * the map, fixes costs of 10 per straight step, 14 per diagonal and a 10 penalty for changing
 * direction, and allocates per-cell arrays of 1000 entries, so width times height must not exceed
 * 1000. findPath fills those arrays, keeping open cells in a doubly linked list ordered by
 * insertOpen and unlinked by removeOpen, then stores the route in pathNodes, which getPathLength
 * and getPathNode read. release drops the search arrays but keeps pathNodes.
 */
final class PathFinder {
   /**
    * Pairs of (dx, dy) per direction: indices 0-3 are the straight moves up, down, left, right,
    * and 4-7 the diagonals.
    */
   private static int[] offsets = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
   /**
    * Parent cell index per cell, -1 for none; cells are numbered y * width + x.
    */
   private short[] parents;
   private short[] prevOpen;
   private short[] nextOpen;
   /**
    * Cost from the start per cell; -1 marks a closed cell. Values are stored as short, so route
    * costs must stay below 32768.
    */
   private short[] costSoFar;
   private short[] heuristic;
   private int straightCost;
   private int diagonalCost;
   /**
    * Added when a step's direction differs from the direction of the step that reached the current
    * cell.
    */
   private int turnCost;
   private int neighborCount;
   private int width;
   private int height;
   private byte[] passMap;
   private int blockMask;
   /**
    * Route cells listed from the goal back to the start.
    */
   private short[] pathNodes;
   /**
    * Route cell count minus one; -1 when no route was found.
    */
   private int pathLength;
   /**
    * Index of the lowest-scoring open cell, -1 when the open list is empty.
    */
   private int openHead;
   private boolean initialized;

   public PathFinder() {
      this.initialized = false;
   }

   final void init(int width, int height, byte[] passMap, int reserved1, int reserved2, int reserved3, int reserved4, int reserved5) {
      this.width = width;
      this.height = height;
      this.passMap = passMap;
      // A cell counts as blocked when its passMap byte has the bit of value 8 set.
      this.blockMask = 8;
      this.straightCost = 10;
      this.diagonalCost = 14;
      this.turnCost = 10;
      this.neighborCount = 8;
      int nodeCapacity = 1000;
      this.parents = new short[nodeCapacity];
      this.prevOpen = new short[nodeCapacity];
      this.nextOpen = new short[nodeCapacity];
      this.costSoFar = new short[nodeCapacity];
      this.heuristic = new short[nodeCapacity];
      this.openHead = -1;
      this.pathNodes = new short[nodeCapacity];
      this.pathLength = -1;
      this.initialized = true;
   }

   // A* search over the grid; the open list is a doubly linked list sorted by cost + heuristic
   final void findPath(int startX, int startY, int startDir, int goalX, int goalY) {
      int mapWidth = this.width;
      int mapHeight = this.height;
      PathFinder finder = this;
      int x = startX;
      int y = startY;
      int targetX = goalX;
      int targetY = goalY;
      int rowWidth = mapWidth;
      int lastDir = startDir;

      int node;
      // Every call clears all 1000 entries so links and costs from an earlier search cannot carry
      // into this one.
      for(node = 0; node < 1000; ++node) {
         finder.parents[node] = -1;
         finder.prevOpen[node] = -1;
         finder.nextOpen[node] = -1;
         finder.costSoFar[node] = 0;
         finder.heuristic[node] = 0;
         finder.pathNodes[node] = 0;
      }

      finder.openHead = -1;
      node = y * rowWidth + x;

      int cost;
      while(true) {
         while(node != -1) {
            // The start cell was never linked, so removing it only clears its links.
            finder.removeOpen(node);
            cost = finder.costSoFar[node];
            // -1 marks the node as closed
            finder.costSoFar[node] = -1;
            finder.heuristic[node] = -1;
            x = node % rowWidth;
            y = node / rowWidth;
            // Reaching the goal leaves node on it and exits to the path walk below.
            if (x != targetX || y != targetY) {
               for(int dir = 0; dir < finder.neighborCount; ++dir) {
                  int nx = x + offsets[dir << 1];
                  int ny = y + offsets[(dir << 1) + 1];
                  if (nx < 0 || nx >= rowWidth || ny < 0 || ny >= mapHeight) {
                     continue;
                  }

                  int next = ny * rowWidth + nx;
                  if (finder.costSoFar[next] == -1) {
                     continue;
                  }

                  int stepCost = finder.straightCost;
                  if (dir >= 4) {
                     // diagonal moves may not cut past a blocked corner
                     stepCost = finder.diagonalCost;
                     int cx = node % rowWidth;
                     int cy = node / rowWidth;
                     // For the up-left move both the left and the upper cell must be open; dir 5
                     // checks right and up, 6 left and down, 7 right and down. Those orthogonal
                     // cells are in bounds whenever the diagonal target is, so these reads need no
                     // bounds test.
                     if (dir == 4) {
                        if ((finder.passMap[cy * finder.width + (cx - 1)] & finder.blockMask) != 0 || (finder.passMap[(cy - 1) * finder.width + cx] & finder.blockMask) != 0) {
                           continue;
                        }
                     } else if (dir == 5) {
                        if ((finder.passMap[cy * finder.width + (cx + 1)] & finder.blockMask) != 0 || (finder.passMap[(cy - 1) * finder.width + cx] & finder.blockMask) != 0) {
                           continue;
                        }
                     } else if (dir == 6) {
                        if ((finder.passMap[cy * finder.width + (cx - 1)] & finder.blockMask) != 0 || (finder.passMap[(cy + 1) * finder.width + cx] & finder.blockMask) != 0) {
                           continue;
                        }
                     } else if (dir == 7 && ((finder.passMap[cy * finder.width + (cx + 1)] & finder.blockMask) != 0 || (finder.passMap[(cy + 1) * finder.width + cx] & finder.blockMask) != 0)) {
                        continue;
                     }
                  }

                  if ((finder.passMap[ny * finder.width + nx] & finder.blockMask) != 0) {
                     continue;
                  }

                  // Example: from cost 20, a diagonal step after a straight one costs 20 + 14 + 10
                  // = 44; keeping the same direction drops the 10.
                  int newCost = cost + stepCost + (lastDir == dir ? 0 : finder.turnCost);
                  int dx = Math.abs(nx - targetX);
                  int dy = Math.abs(ny - targetY);
                  int estimate;
                  // With eight neighbours the estimate is octile distance: for dx 5 and dy 2 it is
                  // 14 * 2 + 10 * 3 = 58.
                  if (finder.neighborCount == 4) {
                     estimate = finder.straightCost * (dx + dy);
                  } else if (dx > dy) {
                     estimate = finder.diagonalCost * dy + finder.straightCost * (dx - dy);
                  } else {
                     estimate = finder.diagonalCost * dx + finder.straightCost * (dy - dx);
                  }

                  // A cell is outside the open list only when it has no links and is not the head,
                  // since a lone head also has both links at -1.
                  if (finder.prevOpen[next] == -1 && finder.nextOpen[next] == -1 && finder.openHead != next) {
                     finder.parents[next] = (short)node;
                     finder.costSoFar[next] = (short)newCost;
                     finder.heuristic[next] = (short)estimate;
                     finder.insertOpen(next);
                  } else if (finder.costSoFar[next] > newCost) {
                     finder.parents[next] = (short)node;
                     finder.costSoFar[next] = (short)newCost;
                     finder.removeOpen(next);
                     finder.insertOpen(next);
                  }
               }

               node = finder.openHead;
               if (node != -1) {
                  // lastDir is taken from the parent-to-node step and a horizontal change wins, so
                  // a diagonal step records 2 or 3; lastDir thus stays within 0 to 3 and every
                  // diagonal candidate pays turnCost.
                  int parent = finder.parents[node];
                  if (node % rowWidth != parent % rowWidth) {
                     if (node % rowWidth > parent % rowWidth) {
                        lastDir = 3;
                     } else {
                        lastDir = 2;
                     }
                  } else if (node / rowWidth != parent / rowWidth) {
                     if (node / rowWidth > parent / rowWidth) {
                        lastDir = 1;
                     } else {
                        lastDir = 0;
                     }
                  } else {
                     lastDir = 0;
                  }
               }
               continue;
            }
            break;
         }

         if (node == -1) {
            // The open list emptied before the goal was reached, so there is no route and
            // getPathLength returns 0.
            finder.pathLength = -1;
            return;
         }

         int length = 0;
         int row;

         // walk back from the goal to the start
         while(node != -1) {
            int col = node % rowWidth;
            row = node / rowWidth;
            // Since rowWidth equals width, the stored value is the node index itself. Example: a
            // start plus three steps gives length 4, with getPathNode(0) the goal and
            // getPathNode(3) the start.
            finder.pathNodes[length++] = (short)(row * finder.width + col);
            node = finder.parents[node];
         }

         finder.pathLength = length - 1;
         return;
      }
   }

   final int getPathLength() {
      // Number of route cells including start and goal; 0 when the last search failed.
      return this.pathLength + 1;
   }

   final int getPathNode(int index) {
      return this.pathNodes[index];
   }

   /**
    * Keeps pathNodes so a found route stays readable; init is needed again before another
    * findPath.
    */
   final void release() {
      this.parents = null;
      this.prevOpen = null;
      this.nextOpen = null;
      this.costSoFar = null;
      this.heuristic = null;
      this.passMap = null;
      System.gc();
   }

   /**
    * Keeps the list ascending by cost plus estimate; equal scores go after existing ones, so ties
    * leave in insertion order.
    */
   private void insertOpen(int node) {
      if (this.openHead == -1) {
         this.openHead = node;
      } else {
         int score = this.costSoFar[node] + this.heuristic[node];

         int current;
         for(current = this.openHead; current != -1 && score >= this.costSoFar[current] + this.heuristic[current]; current = this.nextOpen[current]) {
            // Reaching the tail means no entry scores higher, so the node is appended and current
            // never becomes -1 below.
            if (this.nextOpen[current] == -1) {
               this.nextOpen[current] = (short)node;
               this.prevOpen[node] = (short)current;
               return;
            }
         }

         // Otherwise the node goes just before current, the first entry with a higher score, and
         // becomes the head if current was the head.
         if (this.prevOpen[current] == -1) {
            this.openHead = node;
         } else {
            this.nextOpen[this.prevOpen[current]] = (short)node;
         }

         this.prevOpen[node] = this.prevOpen[current];
         this.nextOpen[node] = (short)current;
         this.prevOpen[current] = (short)node;
      }
   }

   /**
    * Unlinks a node and resets its links to -1; a node that is not listed only has its links
    * reset.
    */
   private void removeOpen(int node) {
      if (this.nextOpen[node] != -1) {
         this.prevOpen[this.nextOpen[node]] = this.prevOpen[node];
      }

      if (this.openHead == node) {
         this.openHead = this.nextOpen[node];
      } else if (this.prevOpen[node] != -1) {
         this.nextOpen[this.prevOpen[node]] = this.nextOpen[node];
      }

      this.prevOpen[node] = -1;
      this.nextOpen[node] = -1;
   }
}
