/*
 * Draws every screen of a grid game with towers and enemies from the state held in a GameWorld,
 * and owns the images that drawing needs. paint branches on model.state. Title, pause, menu,
 * loading, game-over and an intro pan each draw a simple layout. The default branch draws the
 * board in layers, from the background grid up to popups and the status bar. drawUnit, drawFire,
 * drawTrail and drawNumber are helpers for that pass; drawNumber also leaves labelX behind so
 * callers can place a separator image next to a number. The load, clear and release methods fill
 * or drop the image fields, and loadImages must run before the board is painted because it also
 * sets the tile half-sizes that every projection uses.
 */
package unnamed;

import game.WrappedText;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Each instance is tied to one GameWorld. paint reads that model but also writes to it: it changes
 * state, moveCost, mode, notEnoughGold, towerType, the tiles' drawOrder rows and tower shot
 * states. Several fields here are animation counters that paint advances, so each paint call is
 * one animation frame.
 */
public final class BoardRenderer {
    // Current image being rendered
    private Image currentImage = null;
    
    /**
     * Counts paints for the blinking cursor tile in the default cursor modes. It cycles through 1,
     * 2, 3, 0, so the tile shows on every second paint.
     */
    int blinkCounter;
    /**
     * These are half of a floor tile's width and height, set at the end of loadImages from
     * floorTile. Every isometric projection multiplies by them, so they stay 0 until that call
     * runs.
     */
    int tileHalfWidth, tileHalfHeight;
    /**
     * Counter for the mode 2 and 4 cursor. paint increments it and resets it once it passes 12,
     * and it shows the range overlay only while the value is between 3 and 9.
     */
    private int attackFrame;
    
    public String[] labels;
    /**
     * Bitmap font loaded by the constructor and used only for the mode 1 hint line.
     */
    private Font font;
    /**
     * Two colour rows handed to Font.load. paint picks row 1 with selectPalette(1), and drawTrail
     * fills with the same colour as that row.
     */
    private static final int[][] palette = {
        {0xffffff, 0xffffff},
        {0xeca914, 0xeca914},
    };
    
    /**
     * Origin shift built up by the state 4 intro pan. When the pan ends it is set to (0, -30), and
     * the next pan starts from there.
     */
    int offsetY = 0;
    int offsetX = 0;
    /**
     * phase is the leg of the intro pan (0, 1 or 2), and phaseTimer counts the paints spent in the
     * current leg.
     */
    int phase;
    int phaseTimer;
    /**
     * Scratch screen coordinates shared by paint and drawUnit. Every tile, unit and label
     * recomputes them before drawing, so no value carries over.
     */
    private int drawX, drawY;
    /**
     * Paint counter for the laser effect on the core, with the effect's current random offset. A
     * new offset is picked every 20 paints.
     */
    private int effectFrame;
    private int effectDx, effectDy;
    /**
     * Frame counter for a tower's hit flash. All towers share this one counter, so two flashes on
     * screen at once advance it together.
     */
    private int flashCounter;
    /**
     * Used for two things. In state 2 it counts the loading dots from 0 to 2. In the tower popup
     * it holds the price shown, and the popup resets it to -1 before filling it.
     */
    int panelValue;
    /**
     * messageTimer counts paints of the not-enough-money notice. labelX is the edge left behind by
     * the last drawNumber call, and it is read to place panelSeparatorImage next to that number.
     */
    private int messageTimer, labelX;
    
    // Graphics & animations
    public Image background;
    public Image subtitleImage;
    Image floorTile;
    private Image floorTileAlt, floorTile2, floorTile3, rangeTile;
    private Image topperImage, pathTile, pathTileAlt;
    /**
     * Each set holds 12 frames, four groups of three, and setupEnemies fills them. An enemy with
     * variant 2 uses enemyFrames; any other variant uses enemyFrames2.
     */
    private Image[] enemyFrames, enemyFrames2;
    private Image baseImage;
    /**
     * Two frames indexed by core.frame / 2, so core.frame is expected to stay in 0..3.
     */
    private Image[] baseFrames;
    private Image towerTier1, towerTier2, towerTier3, towerIcon1, towerIcon2, towerIcon3;
    /**
     * Six frames played by a core with status -100 and by towers with status 4. A frame is drawn
     * only while the unit's frame is below the array length.
     */
    private Image[] blockFrames;
    /**
     * Ten digit images indexed by digit value. Which set is held depends on whether loadDigits or
     * loadAltDigits ran last.
     */
    private Image[] digitImages;
    private Image[] explosionFrames;
    private Image enemyPanelImage, vaultPanelImage, inventoryPanelImage, panelSeparatorImage, helpImage;
    private Image popupBackground;
    private Image[] fireFrames, projectileFrames, laserFrames, stoneFrames;
    private Image heroSheetImage, playerSheet;
    public Image[] numberImages;
    private Image spriteImage;
    /**
     * spriteA and spriteB wrap spriteImage and heroSheetImage so that paint can draw them mirrored
     * with setTransform.
     */
    private Sprite spriteA, spriteB;
    /**
     * Set to true by loadImages and to false by release. While it is true, loadImages returns at
     * once.
     */
    private boolean loaded;
    public Image menuBackground;
    /**
     * The game state being drawn. paint and drawUnit also write some of their results back into
     * it.
     */
    private GameWorld model;

    /**
     * Keeps the model and loads the font only. If Font.load throws, the stack trace is printed and
     * font stays null. Board images, enemy frames and backgrounds come from loadImages,
     * setupEnemies and the load methods, which must run before the matching screens are painted.
     */
    public BoardRenderer(GameWorld model) {
        this.model = model;
        try {
            font = Font.load("/t/text_N60.fnt", palette);
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 
    
    /**
     * Draws one frame for the current model.state and advances this renderer's animation counters,
     * so painting more than once per tick speeds the animations up. Graphics anchor constants
     * appear as numbers throughout: 3 is HCENTER|VCENTER, 17 TOP|HCENTER, 20 TOP|LEFT, 33
     * BOTTOM|HCENTER, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT.
     */
    public final void paint(Graphics g) {
        int startY;
        
        switch (model.state) {
            // Centres the background image on the screen.
            case -4:
                g.drawImage(background, GameAssets.screenWidth/2, GameAssets.screenHeight/2, 3);
                break;

            // Paints only a 20 px black bar across the middle of the screen with the PAUSE label.
            // There is no full-screen clear in this branch.
            case -3:
                g.setColor(0);
                g.fillRect(0,(GameAssets.screenHeight/2)-20 + 2 , GameAssets.screenWidth, 20);
                WrappedText.drawText(g, "PAUSE", GameAssets.screenWidth/2, (GameAssets.screenHeight/2)-11, GameAssets.normalStyle);
                break;
                
            // Intro pan. phaseTimer is incremented before each check, so phase 0 moves by (+5, +5)
            // for 39 paints, phase 1 by (-5, +5) for 22 paints, and phase 2 by (-5, -5) for 59
            // paints. The paint that switches legs moves nothing. Starting from (0, 0), the
            // offsets reach (-210, 10) before the reset.
            case 4:
                phaseTimer++;
                switch (phase) {
                    case 0:
                        if (phaseTimer < 40) {
                            offsetX +=5;
                            offsetY +=5;
                            break;
                        }
                        phase = 1;
                        phaseTimer = 0;
                        break;
                    case 1:
                        if (phaseTimer < 23) {
                            offsetX -=5;
                            offsetY +=5;
                            break;
                        }
                        phase = 2;
                        phaseTimer = 0;
                        break;
                    case 2:
                        if (phaseTimer < 60) {
                            offsetX -=5;
                            offsetY -=5;
                            break;
                        }
                        // End of the pan. The offsets return to (0, -30), the model moves to state
                        // 3, and this paint returns without drawing anything.
                        phaseTimer = 0;
                        offsetY = -30;
                        offsetX = 0;
                        phase = 0;
                        model.state = 3;
                        return;
                }
                g.setColor(0);
                g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                
                // translate shifts the origin by the pan offsets for every later draw on this
                // Graphics. The tiles below use the same projection as gameplay and move only
                // because of this shift.
                g.translate(offsetX, offsetY);
                
                // Background grid in isometric projection: column minus row sets x, row plus
                // column sets y, and the result is lifted 17 half-tiles. With tileHalfWidth 16,
                // tileHalfHeight 8, zero cursor offsets and a 240 px wide screen, cell i=2, j=5
                // lands at x 120+48=168 and y 56-136=-80. No culling happens during the pan, and
                // cells holding 0 are empty.
                for (int i = 0; i < model.backgroundGrid.length; i++) {
                    for (int j = 0; j < model.backgroundGrid[i].length; j++) {
                        if (model.backgroundGrid[i][j] == 0) continue;
                        drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (j - i) * tileHalfWidth;
                        drawY = model.cursor.offsetY + (i + j) * tileHalfHeight - 17 * tileHalfHeight;
                        switch (model.backgroundGrid[i][j]) {
                            // Codes 4 and 5 draw the same image; code 5 is mirrored through
                            // spriteA and shifted 8 px left. Codes 1 to 3 are path tiles, and code
                            // 2 also gets a topper 25 px above. Any other non-zero code draws
                            // nothing.
                            case 4:
                                drawY -= 6;
                                drawX -= 4;
                                g.drawImage(spriteImage, drawX, drawY, 17);
                                break;

                            case 5:
                                drawY -= 5;
                                spriteA.setTransform(Sprite.TRANS_MIRROR);
                                spriteA.setPosition(drawX-8, drawY);
                                spriteA.paint(g);
                                break;

                            case 1:
                                g.drawImage(pathTile, drawX, drawY, 17);
                                break;
                            case 2:
                                g.drawImage(pathTile, drawX, drawY, 17);
                                g.drawImage(topperImage, drawX, drawY - 25, 17);
                                break;
                            case 3:
                                g.drawImage(pathTileAlt, drawX, drawY, 17);
                                break;
                        }
                    }
                }
                // Floor layer, drawn without the lift. Codes 2 and 3 use floorTile2, codes 1, 4, 5
                // and 6 use floorTile, and codes 4 to 6 also get a topper. Any other code hits
                // continue before the drawImage call.
                for (int i = 0; i < model.mapGrid.length; i++) {
                    for (int j = 0; j < model.mapGrid[i].length; j++) {
                        drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (j - i) * tileHalfWidth;
                        drawY = model.cursor.offsetY + (i + j) * tileHalfHeight;
                        switch (model.mapGrid[i][j]) {
                            case 2:
                                //fall through...
                            case 3:
                                currentImage = floorTile2;
                                break;
                            case 6:
                                //fall through...
                            case 1:
                                //fall through...
                            case 4:
                                //fall through...
                            case 5:
                                currentImage = floorTile;
                                break;
                            default:
                                continue;
                        }
                        g.drawImage(currentImage, drawX, drawY, 17);
                        if (model.mapGrid[i][j] == 4 || model.mapGrid[i][j] == 5 || model.mapGrid[i][j] == 6) {
                            g.drawImage(topperImage, drawX, drawY - 25, 17);
                        }
                    }
                }
                // The core sits at a fixed cell: (j - i) = -2 and (i + j) = 28 give row 15, column
                // 13. It is drawn only when within 15 px of the screen. baseImage is anchored
                // bottom-centre two half-tiles lower, and the animated frame is raised two
                // half-tiles plus 6 px.
                drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (-2) * tileHalfWidth;
                drawY = model.cursor.offsetY + 28 * tileHalfHeight;
                if (drawX > -15 && drawX < GameAssets.screenWidth + 15 && drawY > -15 && drawY < GameAssets.screenHeight + 15) {
                    g.drawImage(baseImage, drawX, drawY + 2 * tileHalfHeight, 33);
                    currentImage = baseFrames[model.core.frame / 2];
                    drawY -= 2 * tileHalfHeight;
                    g.drawImage(currentImage, drawX, drawY - 6, 17);
                }
                // Only the first towerCount towers are drawn during the pan. They use fire frame
                // 0, with no culling and no depth order.
                for (int i = 0; i < model.towers.size ( ); i++) {
                    if (i >= model.towerCount) {
                        continue;
                    }
                    Unit tower = (Unit) model.towers.elementAt(i);
                    drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (tower.cellX - tower.cellY) * tileHalfWidth;
                    drawY = model.cursor.offsetY + (tower.cellX + tower.cellY) * tileHalfHeight;
                    switch (tower.kind) {
                        case 10:
                            // Each tower image is anchored bottom-centre 8 px below the cell's
                            // lower edge (two half-tiles, minus 2, plus 10). The fire goes at the
                            // image top, 15 px down into it for kind 10 and 5 px down for kinds 11
                            // and 12.
                            g.drawImage(towerTier2, drawX, drawY + 2 * tileHalfHeight - 2 + 10, 33);
                            drawFire(g, drawX, drawY + 2 * tileHalfHeight - 2 + 10 - towerTier2.getHeight() + 15, 0);
                            break;
                        case 11:
                            g.drawImage(towerTier1, drawX, drawY + 2 * tileHalfHeight - 2 + 10, 33);
                            drawFire(g, drawX, drawY + 2 * tileHalfHeight - 2 + 10 - towerTier1.getHeight() + 5, 0);
                            break;
                        case 12:
                            g.drawImage(towerTier3, drawX, drawY + 2 * tileHalfHeight - 2 + 10, 33);
                            drawFire(g, drawX, drawY + 2 * tileHalfHeight - 2 + 10 - towerTier3.getHeight() + 5, 0);
                            break;
                    }
                }
                break;

                
            // Menu rows are 18 px apart, but the start is raised only 16 px per item. With a 320
            // px screen and 3 items, startY is 315 - 48 = 267 and the rows sit at 267, 285 and
            // 303. The row at model.step gets a red 100 px strip and highlightStyle. menuItems
            // must already be built, see handleMenuChoice.
            case -2:
                startY = (GameAssets.screenHeight - 5) - (model.utils.menuItems.length << 4);
                for (int i = 0; i < model.utils.menuItems.length; i++) {
                    if (i == model.step) {
                        g.setColor(0xff0000);
                        g.fillRect(0, startY + (i * 18) - 4 , 100, 18);
                        WrappedText.drawTextCentered(g, model.utils.menuItems[i], (0 + 5), startY + (i * 18), GameAssets.highlightStyle);
                    } else {
                        g.setColor(0);
                        g.fillRect(0, (startY + (i * 18)) - 4 , 100, 18);
                        WrappedText.drawTextCentered(g, model.utils.menuItems[i], (0 + 5), startY + (i * 18), GameAssets.normalStyle);                
                    }
                    
                }
                break;
            // Loading screen: the background sits above centre, and the level number is centred
            // below it using the current digit set. The dots reuse panelValue, which steps 1, 2, 0
            // on successive paints, so the count changes on every paint.
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                g.drawImage(background, GameAssets.screenWidth / 2, GameAssets.screenHeight / 2 - background.getHeight() / 2, 3);
                drawNumber(g, digitImages, GameAssets.screenWidth / 2, GameAssets.screenHeight / 2 + digitImages[0].getHeight() + 5, model.level, 16, 1);
                WrappedText.drawText(g, "Loading", GameAssets.screenWidth - 35, GameAssets.screenHeight - 10, GameAssets.normalStyle);
                g.setColor(0xffffff);
                if (panelValue >= 2) {
                    panelValue = 0;
                } else {
                    panelValue += 1;
                }
                switch (panelValue) {
                    case 0:
                g.drawString(".", GameAssets.screenWidth - 15, GameAssets.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                break;
                
                    case 1:
                g.drawString("..", GameAssets.screenWidth - 15, GameAssets.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                break;
                
                    case 2:
                g.drawString("...", (GameAssets.screenWidth - 15), GameAssets.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                break;
                }
                break;
            // Game-over layout: menuBackground at the top-left, the centred background,
            // subtitleImage hanging from 10 px below centre, and model.score under it.
            // loadGameOver must have set these images first.
            case 20:
                g.drawImage(menuBackground, 0, 0, 20);
                g.drawImage(background, GameAssets.screenWidth/2, (GameAssets.screenHeight/2) - background.getHeight()/2, 3);
                g.drawImage(subtitleImage, GameAssets.screenWidth/2, (GameAssets.screenHeight/2)+10, Graphics.TOP | Graphics.HCENTER);

                drawNumber(g, digitImages, GameAssets.screenWidth/2, (GameAssets.screenHeight/2)+subtitleImage.getHeight()+digitImages[0].getHeight()+15, model.score, 16, 1);
                break;
            // Gameplay board. Layers go in this order so later ones cover earlier ones: background
            // grid, floor, cursor and range tiles, code 6 toppers again, units, the core, tiles 4
            // and 5, and finally popups and the status bar.
            default:
                g.setColor(0);
                g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                for (int i = 0; i < model.backgroundGrid.length; i++) {
                    for (int j = 0; j < model.backgroundGrid[i].length; j++) {
                        if (model.backgroundGrid[i][j] == 0) continue;
                        
                        drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (j - i) * tileHalfWidth;
                        drawY = model.cursor.offsetY + (i + j) * tileHalfHeight - 17 * tileHalfHeight;
                        // Culling keeps a tile only if its anchor is between 25 px left of the
                        // screen and 15 px past the right edge, and between 15 px above the screen
                        // and its bottom edge. The other tile loops in this branch use the same
                        // window.
                        if (drawX < -25 || drawX > GameAssets.screenWidth + 15 || drawY < -15 || drawY > GameAssets.screenHeight) continue;
                        
                        switch (model.backgroundGrid[i][j]) {
                            case 4:
                                drawY -= 6;
                                drawX -= 4;
                                g.drawImage(spriteImage, drawX, drawY, 17);
                                break;

                            case 5:
                                drawY -= 5;
                                spriteA.setTransform(Sprite.TRANS_MIRROR);
                                spriteA.setPosition(drawX-8, drawY);
                                spriteA.paint(g);
                                break;
                                
                            case 1:
                                g.drawImage(pathTile, drawX, drawY, 17);
                                break;
                            case 2:
                                g.drawImage(pathTile, drawX, drawY, 17);
                                g.drawImage(topperImage, drawX, drawY - 25, 17);
                                break;
                            case 3:
                                g.drawImage(pathTileAlt, drawX, drawY, 17);
                                break;
                        }
                    }
                }
                
                for (int i = 0; i < model.mapGrid.length; i++) {
                    for (int j = 0; j < model.mapGrid[i].length; j++) {
                        drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (j - i) * tileHalfWidth;
                        drawY = model.cursor.offsetY + (i + j) * tileHalfHeight;
                        if (drawX < -25 || drawX > GameAssets.screenWidth + 15 || drawY < -15 || drawY > GameAssets.screenHeight) continue;
                        // The floor codes here differ from the pan. Codes 1 and 6 use floorTile, 2
                        // and 3 use floorTile2, 7 uses pathTile, and only code 6 gets its topper
                        // at this point. Codes 4 and 5 are skipped here and drawn after the units
                        // so they cover them.
                        switch (model.mapGrid[i][j]) {
                            case 1:
                                currentImage = floorTile;
                                break;
                            case 2:
                                //fall through...
                            case 3:
                                currentImage = floorTile2;
                                break;
                            case 6:
                                currentImage = floorTile;
                                break;
                            case 7:
                                currentImage = pathTile;
                                break;
                            default:
                                continue;
                        }
                        g.drawImage(currentImage, drawX, drawY, 17);
                        if (model.mapGrid[i][j] == 6) {
                            g.drawImage(topperImage, drawX, drawY - 25, 17);
                        }
                    }
                }
                drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (model.cursor.cellX - model.cursor.cellY) * tileHalfWidth;
                drawY = model.cursor.offsetY + (model.cursor.cellX + model.cursor.cellY) * tileHalfHeight;
                // Modes 2 and 4 mark the cursor with floorTile3 and pulse the range of the tower
                // at selectedIndex around the cursor. attackFrame runs from 1 to 12 and is reset
                // on reaching 13, so the range shows on 7 of every 13 paints (values 3 to 9).
                switch (model.mode) {
                    case 2:
                        //fall through...
                    case 4:
                        g.drawImage(floorTile3, drawX, drawY, 17);
                        attackFrame ++;
                        if (attackFrame < 10 && attackFrame > 2) {
                            Unit selected = (Unit) model.towers.elementAt(model.selectedIndex);
                            if (selected.status != 2 && selected.status != 4) {
                                // The range is a square of side 2*range+1 centred on the cursor,
                                // minus the cursor cell, clipped to rows and columns 0 to 15. For
                                // example, range 2 at cell (5, 5) draws 24 tiles. Towers with
                                // status 2 or 4 show no range.
                                for (int row = model.cursor.cellY - selected.range; row <= model.cursor.cellY + selected.range; row ++) {
                                    for (int col = model.cursor.cellX - selected.range; col <= model.cursor.cellX + selected.range; col ++) {
                                        if (row == model.cursor.cellY && col == model.cursor.cellX) continue;
                                        drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (col - row) * tileHalfWidth;
                                        drawY = model.cursor.offsetY + (row + col) * tileHalfHeight;
                                        if (row < 0 ||row > 15 || col < 0 || col > 15) continue;
                                        g.drawImage(rangeTile, drawX, drawY, 17);
                                    }
                                }
                            }
                        } else if (attackFrame > 12) {
                            attackFrame = 0;
                        }
                        if (model.mode == 4) {
                            // Moving costs 5 per step of Manhattan distance from the focus cell to
                            // the cursor: focus (3, 4) and cursor (6, 2) give 5 * (3 + 2) = 25.
                            // The value is written to the model on every paint in mode 4, so it
                            // follows the cursor.
                            model.moveCost = 5 * (Math.abs(model.focusX - model.cursor.cellX) + Math.abs(model.focusY - model.cursor.cellY));
                            // While the range is showing, the cost label rises by two half-tiles,
                            // so it bobs in step with the pulse.
                            if (attackFrame < 10 && attackFrame > 2) {
                                drawY -= 2 * tileHalfHeight;
                            }
                            // The cost appears only when gold covers it. alignMode -1 places the
                            // digits to the right of x, and the separator uses the labelX that
                            // this drawNumber call has just set.
                            if (model.gold >= model.moveCost) {
                                drawNumber(g, digitImages, drawX - tileHalfWidth / 2 - 5, drawY + tileHalfHeight, model.moveCost, 4, -1);
                                g.drawImage(panelSeparatorImage, labelX, drawY + tileHalfHeight, 33);
                            }
                        }
                        break;
                    // blinkCounter steps through 1, 2, 3, 0, and the tile is drawn on the even
                    // values, so it blinks every other paint.
                    default:
                        if (blinkCounter++ > 2) {
                            blinkCounter = 0;
                        }
                        if (blinkCounter % 2 == 0) {
                            g.drawImage(floorTileAlt, drawX, drawY, 17);
                        }
                }
                Unit selectedTower;
                // When building is possible and the mode is not 2, the selected tower's own range
                // is shown around its cell. The cell at curRow and curCol is skipped, not the
                // tower's own cellY and cellX.
                if (model.canBuild && model.mode != 2) {
                    selectedTower = (Unit) model.towers.elementAt(model.selectedIndex);
                    if (selectedTower.status != 2 && selectedTower.status != 4) {
                        for (int row = selectedTower.cellY - selectedTower.range; row <= selectedTower.cellY + selectedTower.range; row ++) {
                            for (int col = selectedTower.cellX - selectedTower.range; col <= selectedTower.cellX + selectedTower.range; col ++) {
                                if (row == selectedTower.curRow && col == selectedTower.curCol) continue;
                                drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (col - row) * tileHalfWidth;
                                drawY = model.cursor.offsetY + (row + col) * tileHalfHeight;
                                if (row < 0 ||row > 15 || col < 0 || col > 15) continue;

                                g.drawImage(rangeTile, drawX, drawY, 17);
                            }
                        }
                    }
                }
                // Code 6 toppers are drawn a second time so that the cursor and range tiles drawn
                // above do not cover them.
                for (int i = 0; i < model.mapGrid.length; i++) {
                    for (int j = 0; j < model.mapGrid[i].length; j++) {
                        drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (j - i) * tileHalfWidth;
                        drawY = model.cursor.offsetY + (i + j) * tileHalfHeight;
                        if (drawX < -25 || drawX > GameAssets.screenWidth + 15 || drawY < -15 || drawY > GameAssets.screenHeight) continue;
                        
                        switch (model.mapGrid[i][j]) {
                            case 6:
                                g.drawImage(topperImage, drawX, drawY - 25, 17);
                                break;
                        }
                    }
                }
                // In state 3 the drawOrder rows [kind, index, key] are bubble-sorted by key over
                // the first towers.size() rows, swapping all three columns. Keys 9, 4, 7 end up as
                // 4, 7, 9, so the lowest key draws first and later rows overlap it. Only tower
                // rows (kind 1) with an index below towerCount are then drawn; enemies are not
                // drawn in this state.
                if (model.state == 3) {
                    GameWorld mw = model;
                    //depth sort
                    int count = mw.towers.size();
                    for (int i = 0; i < count; i++) {
                        for (int j = 0; j < count - i - 1; j++) {
                            if (mw.drawOrder[j][2] > mw.drawOrder[j + 1][2]) {
                                int temp = mw.drawOrder[j + 1][0];
                                mw.drawOrder[j + 1][0] = mw.drawOrder[j][0];
                                mw.drawOrder[j][0] = temp;                                
                                temp = mw.drawOrder[j + 1][1];
                                mw.drawOrder[j + 1][1] = mw.drawOrder[j][1];
                                mw.drawOrder[j][1] = temp;
                                temp = mw.drawOrder[j + 1][2];
                                mw.drawOrder[j + 1][2] = mw.drawOrder[j][2];
                                mw.drawOrder[j][2] = temp;
                            }
                        }
                    }
                    // The loop bound can pass drawOrder.length, so the first test skips those
                    // indexes before the row is read.
                    for (int i = 0; i < model.enemies.length + model.towers.size(); i++) {
                        if (i >= model.drawOrder.length || model.drawOrder[i][0] != 1 || model.drawOrder[i][1] >= model.towerCount) continue;
                        drawUnit(g, model.drawOrder[i][1]);
                    }
                } else {
                    // Outside state 3 the drawOrder rows are used in their current order. Kind 2
                    // rows are enemies, drawn only while enemyCount is above 0. Kind 1 rows are
                    // towers, drawn only if their index is below towerCount.
                    for (int i = 0; i < model.enemies.length + model.towers.size(); i++) {
                        switch (model.drawOrder[i][0]) {
                            case 2:
                                if (model.enemyCount > 0) {
                                    int index = model.drawOrder[i][1];
                                    Graphics g2 = g;
                                    int type = model.enemies[index].status;
                                    
                                    switch (type) {
                                        // Status -201 and -200 draw a stone frame chosen by frame
                                        // % 3 at the enemy's map position (cursor offset + map
                                        // offset + enemy offset). Status -201 is shifted 16 px
                                        // right and 8 px up.
                                        case -201:
                                            drawX = model.cursor.offsetX + model.mapOffsetX + model.enemies[index].offsetX;
                                            drawY = model.cursor.offsetY + model.mapOffsetY + model.enemies[index].offsetY;
                                            g2.drawImage(stoneFrames[model.enemies[index].frame % 3], (drawX + 8) + 8, drawY - 8, 33);
                                            break;
                                        case -200:
                                            drawX = model.cursor.offsetX + model.mapOffsetX + model.enemies[index].offsetX;
                                            drawY = model.cursor.offsetY + model.mapOffsetY + model.enemies[index].offsetY;
                                            g2.drawImage(stoneFrames[model.enemies[index].frame % 3], drawX, drawY, 33);
                                            break;
                                        case 1:
                                            //fall through...
                                        case 2:
                                            //fall through...
                                        case 3:
                                            //fall through...
                                        case 4:
                                            // Living statuses 1 to 4: depth indexes model.path. A
                                            // depth outside the path, or a position more than 15
                                            // px off screen, skips the enemy.
                                            int wp = model.enemies[index].depth;
                                            if (wp < 0 || wp >= model.path.length) break;
                                            drawX = model.cursor.offsetX + model.mapOffsetX + model.enemies[index].offsetX;
                                            drawY = model.cursor.offsetY + model.mapOffsetY + model.enemies[index].offsetY;
                                            if (drawX <= -15 || drawX >= GameAssets.screenWidth + 15 || drawY <= -15 || drawY >= GameAssets.screenHeight + 15) break;
                                            // frame / 2 picks within a group of three, and
                                            // path[wp][2] picks the group. With path[wp][2] = 3
                                            // and frame 4, n = 3 * 2 + 2 = 8. The frame sets hold
                                            // 12 images, so path[wp][2] is expected in 1..4 and
                                            // frame in 0..5.
                                            int n = 3 * (model.path[wp][2] - 1) + model.enemies[index].frame / 2;
                                            if (model.enemies[index].variant == 2) {
                                                currentImage = enemyFrames[n];
                                            } else {
                                                currentImage = enemyFrames2[n];
                                            }
                                            // An underlay goes down before the frame image. Kind 0
                                            // gets heroSheetImage for groups 1 and 2 (n up to 5),
                                            // and for the other groups the mirrored spriteB
                                            // shifted 9 px left and 10 px up. Every other kind
                                            // gets playerSheet.
                                            if (model.enemies[index].kind == 0) {
                                                if (n <= 5) {
                                                    g2.drawImage(heroSheetImage, drawX, drawY, 33);
                                                } else {
                                                    spriteB.setTransform(Sprite.TRANS_MIRROR);
                                                    spriteB.setPosition(drawX-9, drawY-10);
                                                    spriteB.paint(g2);
                                                }
                                            } else {
                                                g2.drawImage(playerSheet, drawX, drawY, 33);
                                            }

                                            g2.drawImage(currentImage, drawX, drawY, 33);
                                            // Statuses 2 to 4 get a 30 px red bar 60 px above the
                                            // enemy with a yellow fill. On levels 10, 20, 30 and
                                            // so on the fill is hp / (level * 20) px; on other
                                            // levels it is hp / (level * 10) px. For hp 300 on
                                            // level 3 that is 10 px, and for hp 800 on level 20 it
                                            // is 2 px. The breaks inside leave only the status
                                            // switch.
                                            if (model.enemies[index].status == 2 || model.enemies[index].status == 3 || model.enemies[index].status == 4) {
                                                int x = drawX;
                                                int y = drawY;
                                                int health = model.enemies[index].hp;
                                                int barY = y;
                                                int barX = x;
                                                g2.setColor(0xff0000);
                                                int xpPerLvl = 20;
                                                int currentXP;
                                                g2.fillRect(barX - 10, barY - 60, 30, 4);
                                                g2.setColor(0xffff00);

                                                int lvl = model.level;
                                                int receivedXP = health;
                                                if (lvl >= 10 && lvl % 10 == 0) {
                                                    currentXP = receivedXP / (lvl * xpPerLvl);
                                                    g2.fillRect(barX - 10, barY - 60, currentXP, 4);
                                                    break;
                                                }
                                                currentXP = receivedXP / (lvl * (xpPerLvl / 2));
                                                g2.fillRect(barX - 10, barY - 60, currentXP, 4);
                                                break;
                                            }
                                            break;
                                    }
                                }
                                break;
                                
                            case 1:
                                if (model.drawOrder[i][1] < model.towerCount) {
                                    drawUnit(g, model.drawOrder[i][1]);
                                }
                                break;
                        }
                    }
                }
                // The core is drawn after the units so it covers them. Status -300 hides it.
                // Status -100 plays blockFrames by core.frame and draws nothing once the frames
                // run out.
                drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (-2) * tileHalfWidth;
                drawY = model.cursor.offsetY + 28 * tileHalfHeight;
                if (drawX > -15 && drawX < GameAssets.screenWidth + 15 && drawY > -15 && drawY < GameAssets.screenHeight + 15) {
                    if (model.core.status != -300) {
                        switch (model.core.status) {
                            case -100:
                                if (model.core.frame < blockFrames.length) {
                                    currentImage = blockFrames[model.core.frame];
                                    g.drawImage(currentImage, drawX, drawY - 6, 17);
                                }
                                break;
                            default:
                                // Status 3 adds a 50 px red health bar with a yellow fill of hp /
                                // 10 px, so 500 hp fills it exactly.
                                if (model.core.status == 3) {
                                    g.setColor(0xff0000);
                                    g.fillRect(drawX - 20, drawY - 60, 50, 4);
                                    g.setColor(0xffff00);
                                    g.fillRect(drawX - 20, drawY - 60, model.core.hp / 10, 4);
                                 }
                                g.drawImage(baseImage, drawX, drawY + 2 * tileHalfHeight, 33);  
                                currentImage = baseFrames[model.core.frame / 2];
                                drawY -= 2 * tileHalfHeight;
                                
                                g.drawImage(currentImage, drawX, drawY - 6, 17);
                                int fireX = drawX;
                                int fireY = drawY + 2 * tileHalfHeight;
                                // Laser effect: while effectFrame counts 1 to 19, the stored
                                // offset is applied. When it reaches 20, a new offset is taken
                                // from GameWorld.random and the counter goes back to 0, and that
                                // paint draws unshifted. laserFrames[effectFrame / 5] walks frames
                                // 0 to 3, five paints each.
                                effectFrame ++;
                                if (effectFrame < 20) {
                                    fireX += effectDx;
                                    fireY += effectDy;
                                } else {
                                    effectDx = -15 + GameWorld.random(35);
                                    effectDy = -45 + GameWorld.random(55);
                                    effectFrame = 0;
                                } 
                                g.drawImage(laserFrames[effectFrame / 5], fireX, fireY, 17);
                                break;
                        }
                    }
                }
                // Codes 4 and 5 are drawn last on the board, floor plus topper, so they cover any
                // unit or core standing behind them.
                for (int i = 0; i < model.mapGrid.length; i++) {
                    for (int j = 0; j < model.mapGrid[i].length; j++) {
                        drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (j - i) * tileHalfWidth;
                        drawY = model.cursor.offsetY + (i + j) * tileHalfHeight;
                        if (drawX < -25 || drawX > GameAssets.screenWidth + 15 || drawY < -15 || drawY > GameAssets.screenHeight) continue;
              
                        switch (model.mapGrid[i][j]) {
                            case 4:
                                g.drawImage(floorTile, drawX, drawY, 17);
                                g.drawImage(topperImage, drawX, drawY - 25, 17);
                                break;
                            case 5:
                                g.drawImage(floorTile, drawX, drawY, 17);
                                g.drawImage(topperImage, drawX, drawY - 25, 17);
                                break;
                        }
                    }
                }
                if (model.state != 4) {
                    Graphics g2 = g;
                    int mode = model.mode;
                    // Mode 1 shows a 20 px hint bar at the top in the bitmap font with palette row
                    // 1, anchored bottom-centre at y 16.
                    if (mode == 1) {
                        g2.setColor(0);
                        g2.fillRect(0, 0, GameAssets.screenWidth, 20);
                        font.selectPalette(1);
                        font.drawString(g2, "Press 0 to activate Menu", GameAssets.screenWidth / 2, 16, 33);
                    } else if (mode == 8) {
                        g2.drawImage(helpImage, GameAssets.screenWidth / 2, 0, 17);
                    } else if (mode == 3 || mode == 10 || mode == 5) {
                        String text = null;
                        g2.drawImage(popupBackground, 0, 5 + (mode - 20), 20);
                        g2.setColor(0);
                        g2.fillRect(0, 0, GameAssets.screenWidth, 12);
                        startY = 16;
                        g2.setColor(0x555555);
                        g2.fillRect(36, 12, GameAssets.screenWidth - 36 - 2, 88);
                        panelValue = -1;
                        int power = 0, range = 0, speed = 0, moveSpeed = 0;
                        Unit selectRobot = null;
                        int type = 0;
                        if (mode == 10 || mode == 5) {
                            selectRobot = (Unit) model.towers.elementAt(model.selectedIndex);
                            // The sell price is half the tower's cost plus 20 per level bought:
                            // cost 800 with levels 1, 2, 1 and 0 gives 400 + 4 * 20 = 480. The
                            // bars use 25 px per level, or 15 for speed.
                            panelValue = selectRobot.cost / 2 + (selectRobot.rangeLevel + selectRobot.powerLevel + selectRobot.fireRateLevel + selectRobot.speedLevel) * 20;
                            // Kinds 10, 11 and 12 become types 0, 1 and 2. The icons below follow
                            // the same pairing as the board images: type 0 uses towerIcon2, as
                            // kind 10 uses towerTier2.
                            type = selectRobot.kind - 10;
                            power = selectRobot.powerLevel * 25;
                            range = selectRobot.rangeLevel * 25;
                            speed = selectRobot.fireRateLevel * 25;
                            moveSpeed = selectRobot.speedLevel * 15;
                            text = "UPGRADE TOWER:";
                        } else if (mode == 3) {
                            type = model.towerType;
                            text = "SELECT TOWER";
                        }
                        WrappedText.drawText(g2, text, GameAssets.screenWidth / 2, 5, GameAssets.highlightStyle);
                        switch (type) {
                            case 0:
                                currentImage = towerIcon2;
                                if (mode == 3) {
                                    drawTrail(14, 78, g2, 1);
                                    // The buying price grows with the number already owned: type 0
                                    // costs 800 plus 500 for each one held, so with count0 = 1 it
                                    // is 1300. drawTrail adds a right-pointing mark for type 0,
                                    // marks on both sides for type 1, and a left one for type 2.
                                    panelValue = 800 + 500 * model.count0;
                                    power = 50;
                                    speed = 25;
                                    range = 25;
                                    moveSpeed = 15;
                                }
                                break;
                            case 1:
                                currentImage = towerIcon1;
                                if (mode == 3) {
                                    drawTrail(14, 78, g2, 1);
                                    drawTrail(10, 78, g2, -1);
                                    panelValue = 1500 + 800 * model.count1;
                                    power = 25;
                                    speed = 25;
                                    range = 25;
                                    moveSpeed = 45;
                                }
                                break;
                            case 2:
                                currentImage = towerIcon3;
                                if (mode == 3) {
                                    drawTrail(10, 78, g2, -1);
                                    panelValue = 2000 + 1000 * model.count2;
                                    power = 25;
                                    speed = 25;
                                    moveSpeed = 15;
                                }
                                // For type 2, range is set to 75 in every popup mode, outside the
                                // mode 3 check, so its Range bar is full whatever rangeLevel
                                // holds.
                                range = 75;
                                break;
                        }
                        g2.drawImage(currentImage, 1, 75, 36);
                        // These locals hide the labelX field, so the field keeps whatever the last
                        // drawNumber call left. labelY is used as the x gap from labelX to the
                        // price text.
                        int barLength = 0, labelX = 0, labelY = 0, price = 0;
                        // Four rows, each 23 px tall, start at y 12, and the odd rows are shaded.
                        // Each row sets its label, bar length and label position. In modes 10 and
                        // 5 it also sets a price of cost times that stat's current level.
                        for (int i = 0; i < 4; i++) {
                            if (i % 2 == 1) {
                                g2.setColor(0x3a3a3a);
                                g2.fillRect(36 + 1, 12 + i * 23 + 1, (GameAssets.screenWidth - 36 ) - 2 - 2, 21);
                            }
                            switch (i) {
                                case 0:
                                    text = "Power:";
                                    barLength = power;
                                    labelX = 54;
                                    labelY = 55;
                                    if (mode == 10 || mode == 5) {
                                        price = selectRobot.cost * selectRobot.powerLevel;
                                    }
                                    break;
                                case 1:
                                    text = "Range:";
                                    barLength = range;
                                    labelX = 64;
                                    labelY = 48;
                                    if (mode == 10 || mode == 5) {
                                        price = selectRobot.cost * selectRobot.rangeLevel;
                                    }
                                    break;
                                case 2:
                                    text = "Fire Rate:";
                                    barLength = speed;
                                    labelX = 69;
                                    labelY = 43;
                                    if (mode == 10 || mode == 5) {
                                        price = selectRobot.cost * selectRobot.fireRateLevel;
                                    }
                                    break;
                                case 3:
                                    text = "Speed:";
                                    barLength = moveSpeed;
                                    labelX = 67;
                                    labelY = 46;
                                    if (mode == 10 || mode == 5) {
                                        price = selectRobot.cost * selectRobot.speedLevel;
                                    }
                                    break;
                            }
                            WrappedText.drawText(g2, text, labelX, 12 + i * 23 + 2, GameAssets.normalStyle);
                            // Price text appears only when positive, so mode 3 and any stat at
                            // level 0 show no price.
                            if (price > 0) {
                                WrappedText.drawText(g2, price + "$", labelX + labelY, 12 + i * 23 + 2, GameAssets.highlightStyle);
                            }
                            g2.setColor(0);
                            // The bar is an outlined 76 px track with a white fill and a red fill
                            // of barLength px on top. A bar length of 75 reaches the end of the
                            // track.
                            g2.drawRect(41, 12 + i * 23 + 15 - 4, 76, 8);
                            g2.setColor(0xffffff);
                            g2.fillRect(42, 12 + i * 23 + 15 + 1 - 4, 76 - 1, 6);
                            g2.setColor(0xff0000);
                            g2.fillRect(42, 12 + i * 23 + 15 + 1 - 4, barLength, 6);
                            if (mode == 10 || mode == 5) {
                                // In mode 5 the row whose index equals model.towerType gets a red
                                // outline, which marks the chosen stat.
                                if (mode == 5 && i == model.towerType) {
                                    g2.setColor(0xff0000);
                                    g2.drawRect(36, 12 + i * 23, GameAssets.screenWidth - 36 + 6 - 1, 23);
                                }
                            }
                        }
                        // Mode 3 shows the buying cost. Mode 5 shows the sell price in every case,
                        // and mode 10 shows it when positive.
                        if (mode == 3 && panelValue > 0) {
                            WrappedText.drawText(g2, "Cost:", 20, 88, GameAssets.normalStyle);
                            WrappedText.drawText(g2, panelValue + "$", 17, 99, GameAssets.highlightStyle);
                        } else if (mode == 5 || (mode == 10 && panelValue > 0)) {
                            WrappedText.drawText(g2, "Sell:", 20, 84, GameAssets.normalStyle);
                            WrappedText.drawText(g2, panelValue + "$", 17, 96, GameAssets.highlightStyle);
                        }
                            // Mode 10 draws one 54 px button picked by towerType: 0 Upgrade, 1
                            // Move, 2 Sell. White marks sit beside it: right for 0, both sides for
                            // 1, left for 2. Each mark is five 1 px columns of height 10, 8, 6, 4
                            // and 2, so it narrows away from the button.
                            if (mode == 10) {
                                // startY positions the footer: 16 in mode 3, 16 - 12 + 18 = 22 in
                                // mode 10 so it sits below the button, and 3 in mode 5. That puts
                                // the footer bar at y 116, 122 and 103.
                                startY -= 12;
                                text = null;
                                int buttonX = power;
                                int buttonWidth = speed;
                                switch (model.towerType) {
                                    case 0:
                                        text = "Upgrade";
                                        buttonX = GameAssets.screenWidth / 2;
                                        buttonWidth = 54;
                                        break;
                                    case 1:
                                        text = "Move";
                                        buttonX = GameAssets.screenWidth / 2;
                                        buttonWidth = 54;
                                        break;
                                    case 2:
                                        text = "Sell";
                                        buttonX = GameAssets.screenWidth / 2;
                                        buttonWidth = 54;
                                        break;
                                }
                                g2.setColor(0x000000);
                                g2.fillRect(buttonX - buttonWidth / 2, 107, buttonWidth, 12);
                                WrappedText.drawText(g2, text, buttonX, 110, GameAssets.normalStyle);
                                
                                g2.setColor(0xff0000);
                                g2.drawRect(buttonX - buttonWidth / 2 - 1, 107, buttonWidth + 2, 12);
                                
                                if (model.towerType == 0) {
                                    for (int i = 0; i < 5; i++) {
                                        g2.setColor(0xffffff);
                    g2.fillRect(GameAssets.screenWidth / 2 + buttonWidth / 2 + 8 + i, 108 + i, 1, 10 - i * 2);
                                    }
                                } else if (model.towerType == 1) {
                                    for (int i = 0; i < 5; i++) {
                                        g2.setColor(0xffffff);
                    g2.fillRect(GameAssets.screenWidth / 2 + buttonWidth / 2 + 8 + i, 108 + i, 1, 10 - i * 2);
                                    }
                                    for (int i = 0; i < 5; i++) {
                                        g2.setColor(0xffffff);
                    g2.fillRect(GameAssets.screenWidth / 2 - buttonWidth / 2 - 8 - i, 108 + i, 1, 10 - i * 2);
                                    }
                                } else if (model.towerType == 2) {
                                    for (int i = 0; i < 5; i++) {
                                        g2.setColor(0xffffff);
                    g2.fillRect(GameAssets.screenWidth / 2 - buttonWidth / 2 - 8 - i, 108 + i, 1, 10 - i * 2);
                                    }
                                }
                                startY += 18;
                            } else if (mode == 5) {
                                startY -= 13;
                            }
                        g2.setColor(0);
                g2.fillRect(0, startY + 100, GameAssets.screenWidth, 15);
                        WrappedText.drawText(g2, "Press 0 to close box", GameAssets.screenWidth / 2, startY + 102, GameAssets.normalStyle);
                        // The not-enough-money notice lasts 35 paints, with messageTimer counting
                        // 1 to 35. At 35 the flag and timer clear, and the popup returns to mode
                        // 10 with focus 3 and towerType 0.
                        if (model.notEnoughGold == 1 && messageTimer <= 35) {
                            messageTimer++;
                            g2.setColor(0x555555);
                            g2.fillRect(0, startY + 102 + 12, GameAssets.screenWidth, 13);
                            WrappedText.drawText(g2, "Not enough money in vault", GameAssets.screenWidth / 2, startY + 102 + 12 + 1, GameAssets.normalStyle);
                            if (messageTimer == 35) {
                                model.notEnoughGold = 0;
                                messageTimer = 0;
                                model.mode = 10;
                                model.setFocus(3);
                                model.towerType = 0;
                            }
                        }
                    }
                }
                // Mode 1 status bar: level at the left, enemy count in the middle and gold at the
                // right, each over its panel image. The separator goes 4 px left of labelX, which
                // the gold number's drawNumber call has just set.
                if (model.state != 4) {
                    if (model.mode == 1) {
                        Graphics g2 = g;
                
                        g2.drawImage(inventoryPanelImage, 2, GameAssets.screenHeight - 12, 36);
                        drawNumber(g2, digitImages, 20, GameAssets.screenHeight - 1, model.level, 4, 1);

                        g2.drawImage(enemyPanelImage, GameAssets.screenWidth / 2 + 6, GameAssets.screenHeight - 10, 33);
                        drawNumber(g2, digitImages, GameAssets.screenWidth / 2 + 4, GameAssets.screenHeight - 1, model.enemyCount, 4, 1);

                        g2.drawImage(vaultPanelImage, GameAssets.screenWidth - 5, GameAssets.screenHeight - 12, 40);
                        drawNumber(g2, digitImages, (GameAssets.screenWidth - 5) - vaultPanelImage.getWidth() / 2, GameAssets.screenHeight - 1, model.gold, 4, 1);
                        g2.drawImage(panelSeparatorImage, labelX - 4, GameAssets.screenHeight - 1, 36);
                
                    }
                }
              
                // The clip is reset to the full screen. For subStates 5, -2, 6 and 7 the
                // background image is then centred over the board.
                g.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                if (model.subState == 5 || model.subState == -2 || model.subState == 6 || model.subState == 7) {
                    g.drawImage(background, GameAssets.screenWidth/2, GameAssets.screenHeight/2, 3);
                }
        }
    }

    /**
     * Draws tower unitIndex and its shot effects. Statuses -1 and -2 draw nothing, and status 2
     * adds the tower's movement offset. Towers more than 15 px off screen are skipped, and status
     * 4 plays blockFrames instead of the tower.
     */
    private void drawUnit(Graphics g, int unitIndex) {
        Unit tower = (Unit) model.towers.elementAt(unitIndex);
        if (tower.status == -1 || tower.status == -2){
            return;
        }
        drawX = model.cursor.offsetX + GameAssets.screenWidth / 2 + (tower.cellX - tower.cellY) * tileHalfWidth;
        drawY = model.cursor.offsetY + (tower.cellX + tower.cellY) * tileHalfHeight;
        if (tower.status == 2) {
            drawX += tower.offsetX;
            drawY += tower.offsetY;
        }
        if (drawX <= -15 || drawX >= GameAssets.screenWidth + 15 || drawY <= -15 || drawY >= GameAssets.screenHeight + 15){
            return;
        }
        
        if (tower.status == 4) {
            if (tower.frame >= blockFrames.length) return;
            g.drawImage(blockFrames[tower.frame], drawX, drawY + 2 * tileHalfHeight - 2, 33);
            return;
        }
        // Layering against the target enemy, enemies[targets[0]]: when that enemy's screen y minus
        // 25 is above the tower's y, the projectile and flash go first so the tower covers them.
        // Otherwise the tower is drawn first with the effects on top.
        if (model.cursor.offsetY + model.mapOffsetY + model.enemies[tower.targets[0]].offsetY -25 < drawY) {
            if (tower.targetId != -1) {
                // shots[0] holds [x, y, state, flashX, flashY]. State 1 draws the projectile
                // top-left at (x, y) while the tower has a target, and state 2 shows the hit flash
                // at (flashX, flashY).
                if (tower.shots[0][2] == 1) {
                    g.drawImage(projectileFrames[0], tower.shots[0][0], tower.shots[0][1], 20);
                }
            }
            if (tower.shots[0][2] == 2) {
                // The flash runs for three paints using stoneFrames 1, 2 and 0. On the fourth
                // paint the shot state is set to 0 and the shared counter is reset.
                if (flashCounter++ <= 2) {
                    g.drawImage(stoneFrames[(flashCounter % 3)], tower.shots[0][3], tower.shots[0][4], 17);
                } else {
                    tower.shots[0][2] = 0;
                    flashCounter = 0;
                }
            }

            switch (tower.kind) {
                case 10:
                    g.drawImage(towerTier2, drawX, drawY + 2 * tileHalfHeight - 2 + 10, 33);
                    drawFire(g, drawX, drawY + 2 * tileHalfHeight - 2 + 10 - towerTier2.getHeight() + 15, tower.frame % 2);
                    break;
                case 11:
                    g.drawImage(towerTier1, drawX, drawY + 2 * tileHalfHeight - 2 + 10, 33);
                    drawFire(g, drawX, drawY + 2 * tileHalfHeight - 2 + 10 - towerTier1.getHeight() + 5, tower.frame % 2);
                    break;
                case 12:
                    g.drawImage(towerTier3, drawX, drawY + 2 * tileHalfHeight - 2 + 10, 33);
                    drawFire(g, drawX, drawY + 2 * tileHalfHeight - 2 + 10 - towerTier3.getHeight() + 5, tower.frame % 2);
                    break;
            }
            return;
        }
        switch (tower.kind) {
            case 10:
                g.drawImage(towerTier2, drawX, drawY + 2 * tileHalfHeight - 2 + 10, 33);
                drawFire(g, drawX, drawY + 2 * tileHalfHeight - 2 + 10 - towerTier2.getHeight() + 15, tower.frame % 2);
                break;
            case 11:
                g.drawImage(towerTier1, drawX, drawY + 2 * tileHalfHeight - 2 + 10, 33);
                drawFire(g, drawX, drawY + 2 * tileHalfHeight - 2 + 10 - towerTier1.getHeight() + 5, tower.frame % 2);
                break;
            case 12:
                g.drawImage(towerTier3, drawX, drawY + 2 * tileHalfHeight - 2 + 10, 33);
                drawFire(g, drawX, drawY + 2 * tileHalfHeight - 2 + 10 - towerTier3.getHeight() + 5, tower.frame % 2);
                break;
        }
        if (tower.targetId != -1) {
            if (tower.shots[0][2] == 1) {
                g.drawImage(projectileFrames[0], tower.shots[0][0], tower.shots[0][1], 20);
            }
        }
        if (tower.shots[0][2] == 2) {
            if (flashCounter++ <= 2) {
                g.drawImage(stoneFrames[(flashCounter % 3)], tower.shots[0][3], tower.shots[0][4], 17);
            } else {
                tower.shots[0][2] = 0;
                flashCounter = 0;
            }
        }
    }

    /**
     * mode selects one of the two fireFrames, so it must be 0 or 1, which tower.frame % 2 gives.
     */
    private void drawFire(Graphics g2, int x3, int y3, int mode) {
        g2.drawImage(fireFrames[mode], x3, y3, 36);
    }

    /**
     * Draws a small triangle of five 2 px columns with heights 10, 8, 6, 4 and 2, each lowered by
     * half its height step so the columns stay centred. direction 1 steps right and -1 steps left.
     * Starting from x 14 with direction 1, the columns begin at 16, 18, 20, 22 and 24.
     */
    private static void drawTrail(int startX2, int startY2, Graphics g2, int direction) {
        g2.setColor(0xeca914);
        for (int i = 0; i < 10; i+=2) {
            g2.fillRect(startX2 + direction*i + 2, startY2 + i/2, 2, 10 - i);
        }
    }

    /**
     * Draws a non-negative number with one digit every 2 * spacing px, all anchored bottom-centre
     * at y. Single digits get a leading zero. alignMode 1 centres the digits on x, and -1 places
     * them to the right of x. Afterwards labelX is one digit step left of the first digit, or
     * three spacings left of it for zero.
     */
    public final void drawNumber(Graphics g, Image[] digits, int x, int y, int number, int spacing, int alignMode) {
        int numLength = 0;
        int currentNum;
        int millions = 1;
        int cumulativeIndex = 1;
        if (number != 0) {
            currentNum = number;
            while (currentNum > 0) {
                numLength ++;
                currentNum /= 10;
            }
            currentNum = number;
            if (number < 10) {
                // For 7 with x 20, spacing 4 and alignMode 1, the start is 20 + 4 - 8 = 16. The 0
                // goes at 16 and the 7 at 24, and labelX becomes 8.
                cumulativeIndex = x + spacing - (numLength * alignMode << 1) * spacing;
                g.drawImage(digits[0], cumulativeIndex, y, 33);
                g.drawImage(digits[currentNum], cumulativeIndex + spacing * 2, y, 33);
            } else {
                // The last digit sits at cumulativeIndex, and each earlier digit is 2 * spacing
                // further left. millions is rebuilt as 10^(numLength - j) for each digit. For 345
                // with x 20, spacing 4 and alignMode 1, cumulativeIndex is 20 + 24 - 4 - 12 = 28,
                // so the digits land at 12, 20 and 28.
                cumulativeIndex = x + ((numLength << 1) * spacing - spacing - numLength * alignMode * spacing);
                for (int j = 1; j <= numLength; j++) {
                    for (int k = 1; k < numLength - (j - 1); k++) {
                        millions *= 10;
                    }
                    g.drawImage(digits[currentNum / millions], cumulativeIndex + (j - numLength << 1) * spacing, y, 33);
                    currentNum %= millions;
                    millions = 1;
                }
            }
        } else {
            // Zero is drawn as 00 in the places a single digit would use. x 20, spacing 4 and
            // alignMode 1 put the zeros at 16 and 24, with labelX at 4.
            numLength = 1;
        	cumulativeIndex = x - (alignMode << 1) * spacing;
            g.drawImage(digits[0], cumulativeIndex + spacing, y, 33);
            g.drawImage(digits[number], cumulativeIndex + spacing * 3, y, 33);
        }
        labelX = cumulativeIndex + (-numLength << 1) * spacing;
    }

    /**
     * Loads the board images once per load and release cycle. It always calls loadDigits, so the
     * panel digit set replaces any alternate set. Enemy frames and backgrounds are not loaded
     * here.
     */
    public final void loadImages() {
        if (loaded) return;
            floorTile			= GameAssets.loadImage("/flr/f1");
            floorTileAlt		= GameAssets.loadImage("/flr/f5");
            floorTile2			= GameAssets.loadImage("/flr/f2");
            floorTile3			= GameAssets.loadImage("/flr/f3");
            rangeTile			= GameAssets.loadImage("/flr/f4");
            pathTile			= GameAssets.loadImage("/flr/bg0");
            playerSheet			= GameAssets.loadImage("/p_s");
            topperImage			= GameAssets.loadImage("/flr/tr");
            pathTileAlt			= GameAssets.loadImage("/flr/bg1");
            helpImage			= GameAssets.loadImage("/h2");
        
        stoneFrames = new Image[3];
        for (int i = 0; i < stoneFrames.length; i ++) {
            stoneFrames[i] = GameAssets.loadImage("/stone/0" + i);
        }
            enemyPanelImage = GameAssets.loadImage("/pnl/emy");
            vaultPanelImage 		 = GameAssets.loadImage("/pnl/vlt");
            inventoryPanelImage = GameAssets.loadImage("/pnl/inv");
            panelSeparatorImage   = GameAssets.loadImage("/pnl/_");

        loadDigits();
            popupBackground = GameAssets.loadImage("/pp/bg");
        
            baseImage = GameAssets.loadImage("/tw/ps");
        baseFrames = new Image[2];
        for (int i = 0; i < baseFrames.length; i ++) {
            baseFrames[i] = GameAssets.loadImage("/tw/ps" + i);
        }
        laserFrames = new Image[4];
        for (int i = 0; i < laserFrames.length; i ++) {
            laserFrames[i] = GameAssets.loadImage("/tw/l" + (i + 1));
        }
        fireFrames = new Image[2];
        for (int i = 0; i < fireFrames.length; i ++) {
            fireFrames[i] = GameAssets.loadImage("/tw/f" + i);
        }
            towerTier1 = GameAssets.loadImage("/tw/t1");
            towerIcon1 = GameAssets.loadImage("/tw/1");
        
            towerTier2 = GameAssets.loadImage("/tw/t2");
            towerIcon2 = GameAssets.loadImage("/tw/2");
        
        projectileFrames = new Image[3];
        for (int i = 0; i < projectileFrames.length; i ++) {
            projectileFrames[i] = GameAssets.loadImage("/tw/p/" + i);
        }
        
            towerTier3 = GameAssets.loadImage("/tw/t3");
            towerIcon3 = GameAssets.loadImage("/tw/3");
        
        explosionFrames = new Image[4];
        for (int i = 0; i < explosionFrames.length; i ++) {
            explosionFrames[i] = GameAssets.loadImage("/exp/exp" + i);
            System.out.println("exp." + i);
        }

        blockFrames = new Image[6];
        for (int i = 0; i < blockFrames.length; i ++) {
            blockFrames[i] = GameAssets.loadImage("/b_t/b" + i);
        }  
            spriteImage = GameAssets.loadImage("/xy");
            // The sprites wrap their images as single frames, so paint can mirror them with
            // setTransform and setPosition.
            spriteA = new Sprite(spriteImage);
            heroSheetImage = GameAssets.loadImage("/h_s");
            spriteB = new Sprite(heroSheetImage);
        
            // A floor tile 30 px wide and 16 px high gives half-sizes (30 + 2) / 2 = 16 and 8. The
            // 2 extra pixels widen the horizontal step between neighbouring tiles.
            tileHalfWidth = (floorTile.getWidth() + 2) / 2;
            tileHalfHeight = floorTile.getHeight() / 2;
            
        loaded = true;
    }
    
    /**
     * Replaces digitImages with the ten panel digits. drawNumber indexes digits by value, so all
     * ten must load.
     */
    final void loadDigits() {
        if (digitImages != null) digitImages = null;
        digitImages = new Image[10];
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = GameAssets.loadImage("/pnl/" + i);
        }
    }

    /**
     * The alternate digit set, loaded for the title and game-over screens.
     */
    private void loadAltDigits() {
        if (digitImages != null) digitImages = null;
        digitImages = new Image[10];
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = GameAssets.loadImage("/bs/" + i);
        }
    }

    /**
     * Picks which enemy frame sets to load. imageType fills enemyFrames, and on some levels
     * (imageType + 1) % 4 fills enemyFrames2. Levels up to 2 load one set. Above that, multiples
     * of 6 or 8 load two sets, and other multiples of 10 load two only when model.enemies has two
     * entries. Level 30 is caught by the first test (30 % 6 == 0), while level 50 reaches the
     * second.
     */
    public final void setupEnemies(int level, int imageType) {
        enemyFrames = null;
        enemyFrames2 = null;
        
        if (level > 2) {
            int currentArrangement = level;
            if (currentArrangement % 6 == 0 || currentArrangement % 8 == 0) {
                loadEnemyType1(imageType);
                loadEnemyType2((imageType + 1) % 4);
            } else if (currentArrangement % 10 == 0) {
                if (model.enemies.length == 2) {
                    loadEnemyType1(imageType);
                    loadEnemyType2((imageType + 1) % 4);
                } else {
                    loadEnemyType1(imageType);
                }
            } else {
                loadEnemyType1(imageType);
            }
        } else {
            loadEnemyType1(imageType);
        }
        System.out.println("imagetype=" + imageType);
    }

    /**
     * Loads frames 1 to 12 from the folder for type 0 to 3. Any other type leaves enemyFrames2
     * null.
     */
    private void loadEnemyType2(int type) {
        System.out.println("type2=" + type);
        switch (type) {
            case 0:
                enemyFrames2 = new Image[3 * 4];
                for (int i = 0; i < enemyFrames2.length; i++) {
                    enemyFrames2[i] = GameAssets.loadImage("/e1/" + (i + 1));
                }
                break;
            case 1:
                enemyFrames2 = new Image[3 * 4];
                for (int i = 0; i < enemyFrames2.length; i++) {
                    enemyFrames2[i] = GameAssets.loadImage("/e2/" + (i + 1));
                }
                break;
            case 2:
                enemyFrames2 = new Image[3 * 4];
                for (int i = 0; i < enemyFrames2.length; i++) {
                    enemyFrames2[i] = GameAssets.loadImage("/e3/" + (i + 1));
                }
                break;
            case 3:
                enemyFrames2 = new Image[3 * 4];
                for (int i = 0; i < enemyFrames2.length; i++) {
                    enemyFrames2[i] = GameAssets.loadImage("/e4/" + (i + 1));
                }
                break;
        }
        if (enemyFrames2 != null) System.out.println("createE2...");
    }

    /**
     * Same scheme as loadEnemyType2, filling enemyFrames. A type outside 0..3 leaves it null.
     */
    private void loadEnemyType1(int type) {
        System.out.println("type1=" + type);
        switch (type) {
            case 0:
                enemyFrames = new Image[3 * 4];
                for (int i = 0; i < enemyFrames.length; i++) {
                    enemyFrames[i] = GameAssets.loadImage("/e1/" + (i + 1));
                }
                break;
            case 1:
                enemyFrames = new Image[3 * 4];
                for (int i = 0; i < enemyFrames.length; i++) {
                    enemyFrames[i] = GameAssets.loadImage("/e2/" + (i + 1));
                }
                break;
            case 2:
                enemyFrames = new Image[3 * 4];
                for (int i = 0; i < enemyFrames.length; i++) {
                    enemyFrames[i] = GameAssets.loadImage("/e3/" + (i + 1));
                }
                break;
            case 3:
                enemyFrames = new Image[3 * 4];
                for (int i = 0; i < enemyFrames.length; i++) {
                    enemyFrames[i] = GameAssets.loadImage("/e4/" + (i + 1));
                }
                break;
        }
    }

    /**
     * Picks one of two backgrounds. Any other imageType leaves background null.
     */
    final void loadBackground(int imageType) {
        background = null;
        switch (imageType) {
            case 0:
                background = GameAssets.loadImage("/protect");
                break;
            case 1:
                background = GameAssets.loadImage("/g_s");
                break;
        }
    }
    final void clearBackground() {
        background = null;
    }
    
    /**
     * Drops the board image references and clears loaded, so the next loadImages call loads
     * everything again. The font, background, subtitleImage and menuBackground are not touched
     * here.
     */
    public final void release() {
        floorTile				= null;
        floorTileAlt				= null;
        floorTile2				= null;
        floorTile3				= null;
        rangeTile						= null;
        topperImage			= null;
        enemyPanelImage				= null;
        vaultPanelImage 		 = null;
        inventoryPanelImage = null;
        panelSeparatorImage   = null;
        helpImage						= null;
        popupBackground = null;
        pathTile							= null;
        pathTileAlt						= null;
        baseImage = null;
        towerTier1 						= null;
        towerTier2 							= null;
        towerTier3 							= null;
        towerIcon1 				= null;
        towerIcon2 				= null;
        towerIcon3 				= null;
        playerSheet	= null;
        heroSheetImage = null;
        stoneFrames					= null;
        blockFrames					= null;
        baseFrames					= null;
        explosionFrames 	= null;
        digitImages						= null;
        enemyFrames2						= null;
        enemyFrames							= null;        
        fireFrames							= null;
        projectileFrames								= null;
        laserFrames							= null;
        spriteImage						= null;
        spriteA						= null;
        spriteB						= null;
        labels							= null;
        loaded = false;
        System.out.println("release...");
    }

    /**
     * Sets the title background and switches digitImages to the alternate set. loadImages returns
     * early while loaded is set, so only a loadDigits call switches the digits back.
     */
    public final void loadTitleScreen() {
        background = null;
        digitImages = null;
        background = GameAssets.loadImage("/t_l");
        System.out.println("I_1!=null");
        loadAltDigits();
    }
    
    /**
     * Drops the background and digits and asks for garbage collection. digitImages must be loaded
     * again before any screen that calls drawNumber is painted.
     */
    public final void freeMemory() {
        background = null;
        digitImages = null;
        System.gc();
    }

    /**
     * Loads the three images that the state 20 layout draws, plus the alternate digits for the
     * score.
     */
    public final void loadGameOver(int win) {
        background = null;
        background = GameAssets.loadImage("/go_win");
        subtitleImage = null;
        subtitleImage = GameAssets.loadImage("/t_s");
        menuBackground = null;
        menuBackground = GameAssets.loadImage("/mbg");
        loadAltDigits();
    }
    
    /**
     * Drops the game-over images; painting state 20 afterwards needs loadGameOver again.
     */
    public final void clearGameOver() {
        background = null;
        subtitleImage = null;
        menuBackground = null;
        System.gc();
    }
    
    /**
     * For 0, builds the menu through createMenu with 4 or 3, depending on GameAssets.deviceModel.
     * For 1, drops the menu items, which the state -2 paint reads. Every value ends with a request
     * for garbage collection.
     */
    final void handleMenuChoice(int gameOver) {
        if (gameOver == 0) {
            if (GameAssets.deviceModel == "N40") {
                model.utils.createMenu(4);
            } else {
                model.utils.createMenu(3);
            }
        } else if (gameOver == 1) {
            model.utils.menuItems = null;
        }
        System.gc();
    }

    /**
     * Replaces the background with the image used by the background-only screens.
     */
    final void loadGameOverImage() {
        background = null;
        background = GameAssets.loadImage("/go");
    }
}
