/*
 * Forces a defeat. Key 7 sends the wave, the core is set to 20 hp, and the first enemy is moved
 * onto the last path cell. The test then follows the core falling, world.state -4, the score
 * screen, and a restart at level 1 with 2500 gold.
 */
package unnamed;

import static game.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LoseTest {

    @Test
    public void anEnemyAtTheCoreBringsItDownThenGameOverThenScoreScreenThenPlayAgain() throws Exception {
        GameWorld world = Playfield.start();
        press('7');
        Enemy enemy = world.enemies[0];
        waitFor(() -> enemy.status == 1);
        serially(() -> {
            world.core.hp = 20;
            int last = world.path.length - 1;
            enemy.depth = last;
            // Each path entry holds {row, column}, so index 1 goes to cellX and index 0 goes to
            // cellY.
            enemy.cellX = world.path[last][1];
            enemy.cellY = world.path[last][0];
        });
        waitFor(() -> world.core.hp <= 0);
        assertEquals(-100, world.core.status);
        waitFor(() -> world.state == -4);
        serially(() -> { });
        assertEquals(200, renderer().background.getWidth());
        waitFor(() -> canvas.state == 11);
        assertEquals(0, world.score);
        // STAR on the score screen restarts the game, and the world is reset to level 1 and 2500
        // gold.
        press(STAR);
        assertEquals(3, canvas.state);
        assertEquals(1, world.level);
        assertEquals(2500, world.gold);
    }
}
