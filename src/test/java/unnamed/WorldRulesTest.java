/*
 * Tests the playfield rules without the handset's input loop. Each test builds its own GameWorld
 * over the running canvas's resources and pairs it with a BoardRenderer. It steps the world by
 * calling handleKey and update directly, painting every frame into an off-screen image. The tests
 * cover tower prices and upgrade limits, selling, towers removed after enemies reach them, shot
 * movement, the pixels the renderer draws for the cursor marker and floor tiles, and each level's
 * path into the core.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Handset;

/** The rules of the playfield, on a world of its own driven by its keys and its update. */
public class WorldRulesTest {
    /**
     * Raw key codes for handleKey, used alongside Unit's own key constants.
     */
    static final int SELECT = 8, UP = 1, RIGHT = 5;
    GameWorld world;
    BoardRenderer renderer;
    /**
     * Every frame paints into this one screen-sized image, so the pixel checks read whatever the
     * last paint left there.
     */
    Image screen = Image.createImage(GameAssets.screenWidth, GameAssets.screenHeight);

    @BeforeClass
    public static void runtime() throws Exception {
        // Runs once so that canvas.resources exists for every world the tests build.
        Handset.start();
    }

    /** A new game, stepped until the intro pan over its map begins. */
    void newWorldAtIntro() {
        world = new GameWorld();
        // The world borrows the running canvas's resources and is given its renderer before
        // initGame runs.
        world.utils = Handset.canvas.resources;
        renderer = new BoardRenderer(world);
        world.setRenderer(renderer);
        world.initGame();
        // Stepping stops at the first frame with state 4, so the intro is still under way on
        // return.
        while (world.state != 4) {
            frame();
        }
    }

    /** A new game, stepped until the level waits for its wave. */
    void newWorld() {
        newWorldAtIntro();
        // The loop needs state 3 and subState 1 together, and it has no frame limit, so it waits
        // however long the intro takes.
        while (world.state != 3 || world.subState != 1) {
            frame();
        }
    }

    /** One frame of the game: the world steps, the renderer paints it. */
    void frame() {
        world.update();
        renderer.paint(screen.getGraphics());
    }

    /** Presses key, keeps it down for one cursor step and lets the world update. */
    void key(int key) throws Exception {
        world.handleKey(key);
        // Sleeping just past cursor.interval lets the held key take effect in the following
        // update.
        Thread.sleep(world.cursor.interval + 10);
        frame();
        // Releasing the direction after the frame keeps the cursor from moving again on later
        // frames.
        world.resetCursorDir();
    }

    @Test
    public void eachTowerOfAKindCostsMoreAndAShortVaultBuysNone() throws Exception {
        newWorld();
        buildHere();
        // The first tower of the first kind costs 800.
        assertEquals(2500 - 800, world.gold);
        // UP moves the cursor one cell, so the second tower goes on a different cell.
        key(UP);
        buildHere();
        // A second tower of the same kind costs 1300, which leaves 400.
        assertEquals(2500 - 800 - 1300, world.gold);
        key(UP);
        key(Unit.keyCancel);
        // The third purchase is refused for lack of gold: mode stays 3, notEnoughGold is raised,
        // and the gold and tower count stay unchanged.
        key(SELECT);
        assertEquals(3, world.mode);
        assertEquals(1, world.notEnoughGold);
        assertEquals(400, world.gold);
        assertEquals(2, world.towerCount);
    }

    @Test
    public void upgradesCostThePriceTimesTheLevelAndStopAtTheirLimit() throws Exception {
        newWorld();
        // Gold is raised to 10000 so that only the upgrade limits, not the money, can stop the
        // upgrades.
        world.gold = 10000;
        key(Unit.keyCancel);
        // Two DOWN presses in the buy list pick the third entry, kind 12, which costs 2000.
        key(Unit.keyDown);
        key(Unit.keyDown);
        key(SELECT);
        key(SELECT);
        Unit tower = (Unit) world.towers.elementAt(0);
        assertEquals(12, tower.kind);
        assertEquals(8000, world.gold);
        key(SELECT);
        key(SELECT);
        assertEquals(5, world.mode);
        // Power rises to level 3 for 2000 × 2 = 4000, and damage becomes 800.
        key(SELECT);
        assertEquals(3, tower.powerLevel);
        assertEquals(800, tower.damage);
        assertEquals(8000 - 2000 * 2, world.gold);
        // A further power upgrade is refused: powerLevel stays 3 and the gold stays 4000.
        key(SELECT);
        key(SELECT);
        assertEquals(3, tower.powerLevel);
        assertEquals(4000, world.gold);
        key(SELECT);
        // RIGHT moves to the range row, but range and rangeLevel stay at 1 and no gold is taken.
        key(RIGHT);
        key(SELECT);
        assertEquals(1, tower.rangeLevel);
        assertEquals(1, tower.range);
        assertEquals(4000, world.gold);
    }

    @Test
    public void aTowerWithItsFireRateRaisedCanBeSold() throws Exception {
        newWorld();
        world.gold = 10000;
        key(Unit.keyCancel);
        key(Unit.keyDown);
        key(SELECT);
        key(SELECT);
        Unit tower = (Unit) world.towers.elementAt(0);
        assertEquals(11, tower.kind);
        key(SELECT);
        key(SELECT);
        // Two RIGHT presses reach the fire-rate row.
        key(RIGHT);
        key(RIGHT);
        key(SELECT);
        assertEquals(2, tower.fireRateLevel);
        key(Unit.keyDown);
        key(Unit.keyDown);
        key(SELECT);
        assertEquals(0, world.towerCount);
        // No wave was sent, so enemy 0 still has status -1 after the sale.
        assertEquals(-1, world.enemies[0].status);

        key(Unit.keyCancel);
        key(Unit.keyDown);
        key(Unit.keyDown);
        key(SELECT);
        key(SELECT);
        assertEquals(12, ((Unit) world.towers.elementAt(0)).kind);
        key(SELECT);
        key(Unit.keyDown);
        key(Unit.keyDown);
        key(SELECT);
        assertEquals(0, world.towerCount);
        // Selling the kind-12 tower leaves the first enemy at 300 hp with boosted at 0.
        assertEquals(300, world.enemies[0].hp);
        assertEquals(0, world.enemies[0].boosted);
    }

    @Test
    public void theClearKeyWithNoTowerBuiltLeavesThePlayfieldAsItWas() throws Exception {
        newWorld();
        // keyClear with no tower built changes nothing: no tower is counted and mode stays 1.
        key(Unit.keyClear);
        assertEquals(0, world.towerCount);
        assertEquals(1, world.mode);
    }

    /** Buys the first kind of tower and places it at the cursor. */
    void buildHere() throws Exception {
        // keyCancel opens the buy list at its first entry, the first SELECT buys, and the second
        // SELECT places the tower at the cursor.
        key(Unit.keyCancel);
        key(SELECT);
        key(SELECT);
    }

    /** Sends the wave and keeps its first enemy standing on (cellX, cellY). */
    Enemy waveWithFirstEnemyOn(int cellX, int cellY) throws Exception {
        // keyStart sends the wave. Enemy 0 is then given status 1 and an interval of 1000000,
        // which holds it on the chosen cell instead of letting it walk the path.
        key(Unit.keyStart);
        Enemy enemy = world.enemies[0];
        enemy.status = 1;
        enemy.interval = 1000000;
        enemy.cellX = cellX;
        enemy.cellY = cellY;
        return enemy;
    }

    @Test
    public void aTowerThatFallsAfterAnEarlierOneWasSoldIsTakenAway() throws Exception {
        newWorld();
        buildHere();
        key(UP);
        buildHere();
        Unit second = (Unit) world.towers.elementAt(1);
        // RIGHT undoes the earlier UP and puts the cursor back on the first tower, which DOWN,
        // DOWN, SELECT then sells.
        key(RIGHT);
        key(SELECT);
        key(Unit.keyDown);
        key(Unit.keyDown);
        key(SELECT);
        assertEquals(1, world.towerCount);
        waveWithFirstEnemyOn(second.curCol, second.curRow);
        // The removal is given up to 50 frames, 20 ms apart.
        for (int i = 0; i < 50 && world.towers.contains(second); i++) {
            frame();
            Thread.sleep(20);
        }
        assertFalse(world.towers.contains(second));
        // The vector and towerCount must agree after the removal, even though an earlier tower was
        // already sold.
        assertEquals(0, world.towerCount);
    }

    @Test
    public void twoShotsInFlightTogetherEachKeepTheirOwnPath() throws Exception {
        newWorld();
        buildHere();
        // DOWN then RIGHT places the second tower one cell further along both cellX and cellY.
        key(Unit.keyDown);
        key(RIGHT);
        buildHere();
        Unit first = (Unit) world.towers.elementAt(0), second = (Unit) world.towers.elementAt(1);
        // The enemy stands on the second tower's column and the first tower's row, so the towers
        // are at different distances from it.
        waveWithFirstEnemyOn(second.curCol, first.curRow).offsetY = 400;
        frame();
        // Index 1 of shots[0] is tracked for each tower, and the loop runs while both towers have
        // a target and neither shot has field 2 equal to 2.
        int steps = 0, firstY = first.shots[0][1], secondY = second.shots[0][1];
        for (frame(); first.targetId != -1 && second.targetId != -1
                && first.shots[0][2] != 2 && second.shots[0][2] != 2; frame()) {
            // Each frame, both shots must move by the same amount at index 1.
            assertEquals(first.shots[0][1] - firstY, second.shots[0][1] - secondY);
            firstY = first.shots[0][1];
            secondY = second.shots[0][1];
            steps++;
        }
        // More than three compared steps are required, so the loop cannot pass after only one or
        // two frames.
        assertTrue(steps > 3);
    }

    @Test
    public void theMarkerIsDrawnOnTheCursorsCell() throws Exception {
        newWorld();
        int[] cell = null;
        // Searches row by row for a 4 × 4 block of cells that are all 1, taking its top-left as
        // {col, row}. col stops at 12, so the block ends by column 15.
        for (int row = 1; cell == null; row++) {
            for (int col = 1; col <= 12 && cell == null; col++) {
                boolean plain = true;
                for (int k = 0; k < 16; k++) {
                    plain &= world.mapGrid[row + k / 4][col + k % 4] == 1;
                }
                cell = plain ? new int[] { col, row } : null;
            }
        }
        cursorTo(cell);
        renderer.blinkCounter = 1;
        renderer.paint(screen.getGraphics());
        Image marker = GameAssets.loadImage("/flr/f5");
        int w = marker.getWidth(), h = marker.getHeight();
        // Cells are placed from the screen centre: x moves right by tileHalfWidth per column and
        // left by the same per row, and y moves down by tileHalfHeight per column and per row. For
        // example, cell {3, 2} lands at offsetX + width/2 + tileHalfWidth and at offsetY + 5 ×
        // tileHalfHeight.
        int x = world.cursor.offsetX + GameAssets.screenWidth / 2 + (cell[0] - cell[1]) * renderer.tileHalfWidth;
        int y = world.cursor.offsetY + (cell[0] + cell[1]) * renderer.tileHalfHeight;
        int[] drawn = new int[w * h], seen = new int[w * h];
        marker.getRGB(drawn, 0, w, 0, 0, w, h);
        // The marker is centred horizontally on x, with its top edge at y.
        screen.getRGB(seen, 0, w, x - w / 2, y, w, h);
        for (int i = 0; i < drawn.length; i++) {
            // Only pixels with a non-zero alpha byte are compared, so the screen may show anything
            // under the transparent parts of the marker.
            if (drawn[i] >>> 24 != 0) {
                assertEquals(drawn[i], seen[i]);
            }
        }
    }

    @Test
    public void theIntroPanDrawsEachCellWithItsOwnTile() throws Exception {
        newWorldAtIntro();
        int[][] level = world.mapGrid;
        Image tile = GameAssets.loadImage("/flr/f2");
        int[] expected = new int[1], seen = new int[1];
        // The reference colour is the single pixel at the centre of the tile image.
        tile.getRGB(expected, 0, 1, tile.getWidth() / 2, tile.getHeight() / 2, 1, 1);
        int checked = 0;
        for (renderer.paint(screen.getGraphics()); world.state == 4; renderer.paint(screen.getGraphics())) {
            for (int i = 0; i + 2 < level.length; i++) {
                // j starts at 1 because the cell at j - 1 is read, and the i + 2 and j + 2 bounds
                // cover the cells read two rows and two columns ahead.
                for (int j = 1; j + 2 < level[i].length; j++) {
                    int x = renderer.offsetX + world.cursor.offsetX + GameAssets.screenWidth / 2 + (j - i) * renderer.tileHalfWidth;
                    // Uses the marker placement plus the renderer's own offsets, with one extra
                    // tileHalfHeight in y.
                    int y = renderer.offsetY + world.cursor.offsetY + (i + j + 1) * renderer.tileHalfHeight;
                    // a cell of 3 after a plain one, with no tree drawn over it from below
                    if (level[i][j] == 3 && level[i][j - 1] == 1 && level[i + 1][j + 1] < 4 && level[i + 2][j + 2] < 4
                            && x >= 0 && x < GameAssets.screenWidth && y >= 0 && y < GameAssets.screenHeight) {
                        screen.getRGB(seen, 0, 1, x, y, 1, 1);
                        assertEquals(expected[0], seen[0]);
                        checked++;
                    }
                }
            }
        }
        // This requires that at least one cell met the conditions, so the test cannot pass without
        // checking a pixel.
        assertTrue(checked > 0);
    }

    /** Moves the cursor to {cellX, cellY} with the arrows. */
    void cursorTo(int[] cell) throws Exception {
        // Uses the same arrow mapping as Playfield.moveCursorTo: DOWN raises cellX, LEFT lowers
        // it, RIGHT raises cellY and UP lowers it.
        while (world.cursor.cellX != cell[0]) {
            key(world.cursor.cellX < cell[0] ? Unit.keyDown : Unit.keyLeft);
        }
        while (world.cursor.cellY != cell[1]) {
            key(world.cursor.cellY < cell[1] ? Unit.keyRight : Unit.keyUp);
        }
    }

    @Test
    public void aTowerShootsAnEnemyWithinItsRangeOnlyAndFallsToOneOnItsCell() throws Exception {
        newWorld();
        // besidePath reads Playfield.world, so it is pointed at this test's world first.
        Playfield.world = world;
        cursorTo(Playfield.besidePath(0));
        buildHere();
        Unit tower = (Unit) world.towers.elementAt(0);
        // Placed two cells off on both axes, the enemy keeps its 300 hp through 50 frames.
        Enemy enemy = waveWithFirstEnemyOn(tower.curCol + 2, tower.curRow + 2);
        for (int i = 0; i < 50; i++) {
            frame();
        }
        assertEquals(300, enemy.hp);
        // Once moved onto path[0], next to the tower, the enemy loses exactly one hit of the
        // tower's damage within 50 frames.
        enemy.cellX = world.path[0][1];
        enemy.cellY = world.path[0][0];
        for (int i = 0; i < 50 && enemy.hp == 300; i++) {
            frame();
        }
        assertEquals(300 - tower.damage, enemy.hp);
        // An enemy on the tower's own cell sets the tower's status to 4 within a single frame.
        enemy.cellX = tower.curCol;
        enemy.cellY = tower.curRow;
        frame();
        assertEquals(4, tower.status);
    }

    @Test
    public void everyLevelsPathWalksItsMapsPathCellsIntoTheCore() throws Exception {
        newWorld();
        // loadLevel is called by reflection with access checks turned off.
        Method loadLevel = GameWorld.class.getDeclaredMethod("loadLevel", int.class);
        loadLevel.setAccessible(true);
        // Direction codes 1 to 4 in path[i][2] select, through steps[code - 1], row −1, row +1,
        // column −1 and column +1.
        int[][] steps = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
        for (int level = 1; level <= 5; level++) {
            loadLevel.invoke(world, level);
            // Each entry must equal the position reached by following the earlier directions, and
            // it must lie on a map cell valued 2.
            int row = world.path[0][0], col = world.path[0][1];
            for (int i = 0; i < world.path.length; i++) {
                assertEquals(row, world.path[i][0]);
                assertEquals(col, world.path[i][1]);
                assertEquals(2, world.mapGrid[row][col]);
                row += steps[world.path[i][2] - 1][0];
                col += steps[world.path[i][2] - 1][1];
            }
            // On each of levels 1 to 5, the last direction must lead to row 15, column 13.
            assertEquals(15, row);
            assertEquals(13, col);
        }
    }
}
