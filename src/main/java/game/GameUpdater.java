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
      owner.gameData.reset();
   }

   final void tick() {
      if (owner.gameData.pendingTicks > 0) {
         owner.gameData.advance();
      }
      else {
         owner.frameCount++;
         if (owner.frameCount >= 0x32) { // 50
            owner.state = 11; // LOSE
            owner.assets.clear();
            owner.assets.numberImages = null;
            owner.assets.numberImages = new Image[10];
            for (int i = 0; i < owner.assets.numberImages.length; i++) {
              owner.assets.numberImages[i] =
                GameAssets.loadImage(new StringBuffer("/bs/").append(i).toString());
            }
            owner.assets.image1 = null;
            owner.assets.image1 = GameAssets.loadImage("/go_lose");
            owner.assets.image2 = null;
            owner.assets.image2 = GameAssets.loadImage("/t_s");

            owner.backgroundImage = null;
            owner.backgroundImage = GameAssets.loadImage("/mbg");
            System.gc();
         }
      }
   }
}
