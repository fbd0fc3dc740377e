/*
 * Builds the canvas's score table on its own thread. It stores a new ScoreTable in owner.loader,
 * gives it eleven empty score lines, fills its entries through buildEntries, then prints the first
 * ten entries and every line.
 */
package game;

final class ScoreLoadThread extends Thread {
   private GameCanvas owner;

   ScoreLoadThread(GameCanvas canvas) {
      this.owner = canvas;
   }

   public final void run() {
      owner.loader = new ScoreTable(owner.midlet, owner.resources);

      owner.loader.scoreLines = new StringBuffer[11];
      for (int i = 0; i < owner.loader.scoreLines.length; i++)
         owner.loader.scoreLines[i] = new StringBuffer("");
      owner.loader.entries = owner.loader.buildEntries();
      for (int i = 0; i < 10; i++)
        System.out.println(
          owner.loader.entries[i]);
      for (int i = 0; i < owner.loader.scoreLines.length; i++)
        System.out.println(
          "score=" + owner.loader.scoreLines[i]);
      System.out.println("run ... ");
   }
}
