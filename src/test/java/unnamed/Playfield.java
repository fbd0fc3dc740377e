package unnamed;

import static game.Handset.*;

/** Moves about the playfield of the running game with the handset's keys. */
public final class Playfield {
    static GameWorld world;

    public static GameWorld start() throws Exception {
        world = newGame();
        return world;
    }

    /** The arrows move the cursor: up and right along cellY, left and down along cellX. */
    static void moveCursorTo(int cellX, int cellY) throws Exception {
        // Columns are reached first, then rows, one cell per hold so the loop re-checks the
        // direction before each step and can't overshoot.
        while (world.cursor.cellX != cellX) {
            int from = world.cursor.cellX;
            // Holding until the cell changes gives exactly one step however long the key repeat
            // takes.
            hold(world.cursor.cellX < cellX ? DOWN : LEFT, () -> world.cursor.cellX != from);
        }
        while (world.cursor.cellY != cellY) {
            int from = world.cursor.cellY;
            hold(world.cursor.cellY < cellY ? RIGHT : UP, () -> world.cursor.cellY != from);
        }
    }

    /** A cell beside path cell i that is neither path nor core, as {cellX, cellY}. */
    static int[] besidePath(int i) {
        int row = world.path[i][0], col = world.path[i][1];
        // Same-row neighbours are tried first, then same-column ones, then the diagonals.
        int[][] around = { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 }, { 1, 1 }, { -1, -1 }, { 1, -1 }, { -1, 1 } };
        for (int k = 0; k < around.length; k++) {
            int r = row + around[k][0], c = col + around[k][1];
            // Rows 1 to 15 and columns 1 to 14 keep clear of the map's edge; cells of 2 are path
            // cells.
            if (r >= 1 && r <= 15 && c >= 1 && c <= 14 && world.mapGrid[r][c] != 2) {
                // Given as {col, row}, the order moveCursorTo takes.
                return new int[] { c, r };
            }
        }
        throw new AssertionError("no free cell beside the path");
    }

    /** Ends the game as a loss with the given score. */
    public static void lose(int score) throws Exception {
        // Score and hp change in one step, so the loss is scored with this score.
        serially(() -> {
            world.score = score;
            world.core.hp = 0;
        });
        waitFor(() -> canvas.state == 11);
    }

    /** A cell two steps from (cellX, cellY) off the path, as {cellX, cellY}. */
    static int[] twoCellsFrom(int cellX, int cellY) {
        // Each step is {dx, dy}; the straight two-cell jumps come first.
        int[][] steps = { { 2, 0 }, { -2, 0 }, { 0, 2 }, { 0, -2 }, { 1, 1 }, { -1, -1 } };
        for (int k = 0; k < steps.length; k++) {
            int c = cellX + steps[k][0], r = cellY + steps[k][1];
            if (r >= 1 && r <= 15 && c >= 1 && c <= 14 && world.mapGrid[r][c] != 2) {
                return new int[] { c, r };
            }
        }
        throw new AssertionError("no free cell near " + cellX + "," + cellY);
    }

    /** Key 1, the arrows to the tower type, select to buy it, select again to place it at the cursor. */
    static void buildTower(int type) throws Exception {
        // Each DOWN moves one place down the tower list, so type is its index there.
        press('1');
        for (int i = 0; i < type; i++) {
            press(DOWN);
        }
        press(SELECT);
        press(SELECT);
    }
}
