/**
 * Shares two integer tables and a true flag; begin always returns true.
 */
interface QuestHooks {
   int[] tableA = new int[]{9, 0, 3, 4, 6};
   int[] tableB = new int[]{9, 0, 7, 3, 4, 6};
   boolean started = true;

   static boolean begin() {
      int[] order = new int[]{9, 0, 7, 8, 3, 4, 6};
      return true;
   }
}
