/*
 * Switches the owning canvas into its menu state and sets up the screen chosen by a numeric id.
 * Each id sets the text layout, loads that screen's text or images, and may reset the shared page
 * counter. Id 0 also clears leftover score-sender and selector objects and caches the button
 * image's pixels. setState is the single entry point, called once from the constructor with id 0;
 * drawArrow is an independent static helper that draws a small triangle.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameAssets;

final class MenuButton {
   final GameCanvas owner;

   int state;
   Image icon;
   int pending;
   int[] pixels;
   int alpha;
   int active;
   MenuButton(GameCanvas owner, int index) {
      this.owner = owner;
      setState(0);
   }

   /**
    * Each case pairs setLayout with loadText in varying order. Ids without a case, and 30, which
    * only resets the page, leave layout and text as they were.
    */
   final void setState(int toState) {
      if (owner.state != 1) {
         owner.renderer.background = null;
         // state here still holds the previous id because it is only overwritten below, so the
         // message fires when leaving screen 0 or on first construction.
         if (state == 0) {
            System.out.println("create menu_bnt");
            System.gc();
         }
      }
      owner.state = 1;
      state = toState;
      owner.renderer.menuBackground = null;
      switch (state) {
        case 21:
          owner.resources.setLayout(16, 25, 13);
          owner.loadText(state, 0);
          GameCanvas.page = 1;
          break;
         case 1:
          owner.loadText(state, 0);
          owner.resources.setLayout(90, 50, 12);
          break;
         case 7:
          owner.loadText(state, 0);
          owner.resources.setLayout(16, 22, 12);
          owner.resources.spacing = 15;
          break;
         case 30:
          GameCanvas.page = 1;
          break;
         case 4:
          owner.loadText(state, 0);
          owner.resources.setLayout(16, 22, 15);
          owner.resources.spacing = 15;
          GameCanvas.page = 1;
          break;
         case 5:
          owner.resources.setLayout(16, 25, 13);
          owner.loadText(state, 0);
          GameCanvas.page = 1;
          break;
         case 0:
          {
            if (owner.scoreSender != null) {
              owner.scoreSender = null;
            }
            if (owner.selector != null) {
              owner.selector = null;
            }
            owner.resources.setMode(state);
            owner.resources.setLayout(16, 35, GameAssets.screenWidth / 2);
            owner.renderer.background = null;
            owner.renderer.background = GameAssets.loadImage("/btn1");
            owner.renderer.subtitleImage = null;
            owner.renderer.subtitleImage = GameAssets.loadImage("/btn0");
            icon = null;
            icon = GameAssets.loadImage("/btn2");

            Image tempimage = owner.renderer.subtitleImage;

            // keep the raw pixels of the button image
            {
              // getRGB fills one int per pixel, row by row, with a scanline length equal to the
              // width, so a 40×20 image needs exactly 800 entries.
              final int width = tempimage.getWidth();
              final int height = tempimage.getHeight();
              pixels = new int[width * height];
              tempimage.getRGB(pixels, 0, width, 0, 0, width, height);
            }

            // The button starts fully opaque and active each time the main menu is rebuilt.
            alpha = 255;
            active = 1;
            System.gc();
            break;
         }
         case 99: {
           owner.resources.setMode(state);

          owner.resources.setLayout(16, 25, 8);
         }
         break;
         case 2:
         owner.loadText(state, 0);
          owner.resources.setLayout(90, 50, 12);
          break;
         case 10:
          owner.resources.setLayout(6, 25, 12);
            owner.loadText(state, 0);
          GameCanvas.page = 1;
          break;
         case 212:
          owner.resources.setLayout(114, 25, 13);
          owner.loadText(state, 0);
          break;
         case 211:
          owner.resources.setLayout(114, 25, 13);
          owner.loadText(state, 0);
          break;

         default:
          break;
      }
      final int tempvalue = pending;
      pending = 0;
      // Restores the shared menu background and button image if an earlier screen released them.
      if (owner.backgroundImage == null) {
        owner.backgroundImage = GameAssets.loadImage("/mbg");
        owner.renderer.background = null;
        owner.renderer.background = GameAssets.loadImage("/btn1");
      }
      System.gc();
   }

   /**
    * Draws a small white triangle at (x, y); dir 0 points down, dir 1 points up.
    */
   static void drawArrow(Graphics g, int dir, int x, int y) {
      g.setColor(0xffffff);
      int count = 0;
      switch (dir) {
         case 0:
            // Nine lines with widths shrinking from 9 pixels to 1. count/2 puts two lines on each
            // row, so rows y..y+4 narrow from x-4..x+4 to the single point (x, y+4), a downward
            // triangle.
            for (int i = 8; i >= 0; i--) {
               g.drawLine(x - i / 2, y + count / 2  , x + i / 2, y + count / 2);
               count++;
            }
            break;
         case 1:

   // Same rows in reverse: the point (x, y) on top, widening to x-4..x+4 at y+4. Any dir other
   // than 0 or 1 draws nothing.
   for (int i = 0; i < 9; i++) {
            g.drawLine(x - i / 2  , y + count / 2, x + i / 2, y + count / 2);
            count++;
         }
         break;
      }
   }
}
