/*
 * Drives one game frame for its owning canvas. The constructor starts a new game through the
 * shared game data. Each tick either advances that data while its sub-state is positive, or counts
 * frames and, at 50, switches the canvas to state 11 and loads the images the lose screen draws.
 */
package game;

import javax.microedition.lcdui.Image;

import unnamed.GameAssets;

final class GameUpdater {
   final GameCanvas owner;

   GameUpdater(GameCanvas canvas) {
      owner = canvas;
      update();
   }

   final void update() {
      owner.gameData.initGame();
   }

   final void tick() {
      if (owner.gameData.subState > 0) {
         owner.gameData.update();
      }
      else {
         owner.frameCount++;
         if (owner.frameCount >= 50) {
            owner.state = 11; // LOSE
            // Old references are dropped before each load so their memory can be reclaimed before
            // the replacement images are allocated.
            owner.renderer.release();
            owner.renderer.numberImages = null;
            owner.renderer.numberImages = new Image[10];
            for (int i = 0; i < owner.renderer.numberImages.length; i++) {
              owner.renderer.numberImages[i] =
                GameAssets.loadImage(new StringBuffer("/bs/").append(i).toString());
            }
            owner.renderer.background = null;
            owner.renderer.background = GameAssets.loadImage("/go_lose");
            owner.renderer.subtitleImage = null;
            owner.renderer.subtitleImage = GameAssets.loadImage("/t_s");

            owner.backgroundImage = null;
            owner.backgroundImage = GameAssets.loadImage("/mbg");
            System.gc();
         }
      }
   }
}
