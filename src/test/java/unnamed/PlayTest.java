/*
 * Plays level 1 to its end. A type-2 tower beside the third path cell costs 2000 of the 2500 gold
 * and kills the first enemy for 5 gold and 5 points. The other enemies are then set to 0 hp by
 * hand, so the level ends at state 20 with 100 points, and SELECT starts level 2.
 */
package unnamed;

import static game.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {

    @Test
    public void aTowerBesideThePathKillsAnEnemyAndTheClearedLevelLeadsToTheNext() throws Exception {
        GameWorld world = Playfield.start();
        assertEquals(1, world.level);
        // besidePath returns {cellX, cellY}, which matches the tower's curCol, curRow order that
        // is checked below.
        int[] cell = Playfield.besidePath(2);
        Playfield.moveCursorTo(cell[0], cell[1]);
        Playfield.buildTower(2);
        assertEquals(500, world.gold);
        assertEquals(1, world.towerCount);
        Unit tower = (Unit) world.towers.elementAt(0);
        assertEquals(cell[0], tower.curCol);
        assertEquals(cell[1], tower.curRow);

        press('7');
        assertEquals(1, world.state);
        Enemy first = world.enemies[0];
        // The enemy enters on path[0], and index 1 of that entry is the column that cellX is
        // compared with.
        waitFor(() -> first.status == 1 && first.cellX == world.path[0][1] && first.cellY == world.path[0][0]);
        waitFor(() -> first.depth == 1);
        assertEquals(world.path[1][1], first.cellX);
        waitFor(() -> first.status == -300);
        // The kill adds 5 to both gold and score, so 500 becomes 505.
        assertEquals(505, world.gold);
        assertEquals(5, world.score);

        serially(() -> {
            // Index 0 is skipped because that enemy is already dead.
            for (int i = 1; i < world.enemies.length; i++) {
                world.enemies[i].hp = 0;
            }
        });
        waitFor(() -> world.state == 20);
        assertEquals(0, world.enemyCount);
        assertEquals(100, world.score);
        press(SELECT);
        assertEquals(2, world.level);
        // The expected level-2 gold is 600 + 2 × 200 = 1000, a figure that does not depend on the
        // gold left over from level 1.
        assertEquals(600 + 2 * 200, world.gold);
        waitFor(() -> world.state == 3);
    }
}
