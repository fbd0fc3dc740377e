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
         if (owner.frameCount >= 0x32) { // 50
            owner.state = 11; // LOSE
            owner.assets.release();
            owner.assets.iconImages = null;
            owner.assets.iconImages = new Image[10];
            for (int i = 0; i < owner.assets.iconImages.length; i++) {
              owner.assets.iconImages[i] =
                GameAssets.loadImage(new StringBuffer("/bs/").append(i).toString());
            }
            owner.assets.background = null;
            owner.assets.background = GameAssets.loadImage("/go_lose");
            owner.assets.subtitleImage = null;
            owner.assets.subtitleImage = GameAssets.loadImage("/t_s");

            owner.backgroundImage = null;
            owner.backgroundImage = GameAssets.loadImage("/mbg");
            System.gc();
         }
      }
   }
}
