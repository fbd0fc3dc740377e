package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Handset;

/** The rules of the playfield, on a world of its own driven by its keys and its update. */
public class WorldRulesTest {
    static final int SELECT = 8, UP = 1, RIGHT = 5;
    GameWorld world;
    BoardRenderer renderer;
    Image screen = Image.createImage(GameAssets.screenWidth, GameAssets.screenHeight);

    @BeforeClass
    public static void runtime() throws Exception {
        Handset.start();
    }

    /** A new game, stepped until the level waits for its wave. */
    void newWorld() {
        world = new GameWorld();
        world.utils = Handset.canvas.resources;
        renderer = new BoardRenderer(world);
        world.setHud(renderer);
        world.initGame();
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
        Thread.sleep(world.cursor.interval + 10);
        frame();
        world.resetCursorDir();
    }

    @Test
    public void eachTowerOfAKindCostsMoreAndAShortVaultBuysNone() throws Exception {
        newWorld();
        key(Unit.keyCancel);
        key(SELECT);
        key(SELECT);
        assertEquals(2500 - 800, world.gold);
        key(UP);
        key(Unit.keyCancel);
        key(SELECT);
        key(SELECT);
        assertEquals(2500 - 800 - 1300, world.gold);
        key(UP);
        key(Unit.keyCancel);
        key(SELECT);
        assertEquals(3, world.mode);
        assertEquals(1, world.noTarget);
        assertEquals(400, world.gold);
        assertEquals(2, world.towerCount);
    }

    @Test
    public void upgradesCostThePriceTimesTheLevelAndStopAtTheirLimit() throws Exception {
        newWorld();
        world.gold = 10000;
        key(Unit.keyCancel);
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
        key(SELECT);
        assertEquals(3, tower.upgrade0);
        assertEquals(800, tower.damage);
        assertEquals(8000 - 2000 * 2, world.gold);
        key(SELECT);
        key(SELECT);
        assertEquals(3, tower.upgrade0);
        assertEquals(4000, world.gold);
        key(SELECT);
        key(RIGHT);
        key(SELECT);
        assertEquals(1, tower.upgrade1);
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
        key(RIGHT);
        key(RIGHT);
        key(SELECT);
        assertEquals(2, tower.upgrade2);
        key(Unit.keyDown);
        key(Unit.keyDown);
        key(SELECT);
        assertEquals(0, world.towerCount);
    }

    @Test
    public void theMarkerIsDrawnOnTheCursorsCell() throws Exception {
        newWorld();
        int[] cell = null;
        for (int row = 1; cell == null; row++) {
            for (int col = 1; col <= 12 && cell == null; col++) {
                boolean plain = true;
                for (int k = 0; k < 16; k++) {
                    plain &= world.tempLevel[row + k / 4][col + k % 4] == 1;
                }
                cell = plain ? new int[] { col, row } : null;
            }
        }
        cursorTo(cell);
        renderer.blinkCounter = 1;
        renderer.paint(screen.getGraphics());
        Image marker = GameAssets.loadImage("/flr/f5");
        int w = marker.getWidth(), h = marker.getHeight();
        int x = world.cursor.offsetX + GameAssets.screenWidth / 2 + (cell[0] - cell[1]) * renderer.tileHalfWidth;
        int y = world.cursor.offsetY + (cell[0] + cell[1]) * renderer.tileHalfHeight;
        int[] drawn = new int[w * h], seen = new int[w * h];
        marker.getRGB(drawn, 0, w, 0, 0, w, h);
        screen.getRGB(seen, 0, w, x - w / 2, y, w, h);
        for (int i = 0; i < drawn.length; i++) {
            if (drawn[i] >>> 24 != 0) {
                assertEquals(drawn[i], seen[i]);
            }
        }
    }

    /** Moves the cursor to {cellX, cellY} with the arrows. */
    void cursorTo(int[] cell) throws Exception {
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
        Playfield.world = world;
        cursorTo(Playfield.besidePath(0));
        key(Unit.keyCancel);
        key(SELECT);
        key(SELECT);
        Unit tower = (Unit) world.towers.elementAt(0);
        key(Unit.keyStart);
        Enemy enemy = world.enemies[0];
        enemy.status = 1;
        enemy.interval = 1000000;
        enemy.cellX = tower.curCol + 2;
        enemy.cellY = tower.curRow + 2;
        for (int i = 0; i < 50; i++) {
            frame();
        }
        assertEquals(300, enemy.hp);
        enemy.cellX = world.path[0][1];
        enemy.cellY = world.path[0][0];
        for (int i = 0; i < 50 && enemy.hp == 300; i++) {
            frame();
        }
        assertEquals(300 - tower.damage, enemy.hp);
        enemy.cellX = tower.curCol;
        enemy.cellY = tower.curRow;
        frame();
        assertEquals(4, tower.status);
    }

    @Test
    public void everyLevelsPathWalksItsMapsPathCellsIntoTheCore() throws Exception {
        newWorld();
        Method loadLevel = GameWorld.class.getDeclaredMethod("loadLevel", int.class);
        loadLevel.setAccessible(true);
        int[][] steps = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
        for (int level = 1; level <= 5; level++) {
            loadLevel.invoke(world, level);
            int row = world.path[0][0], col = world.path[0][1];
            for (int i = 0; i < world.path.length; i++) {
                assertEquals(row, world.path[i][0]);
                assertEquals(col, world.path[i][1]);
                assertEquals(2, world.tempLevel[row][col]);
                row += steps[world.path[i][2] - 1][0];
                col += steps[world.path[i][2] - 1][1];
            }
            assertEquals(15, row);
            assertEquals(13, col);
        }
    }
}
