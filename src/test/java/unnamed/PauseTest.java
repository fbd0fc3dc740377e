/*
 * Checks the two ways out of play. HASH toggles world.state between 3 and -3, and key 7 is ignored
 * while the state is -3. STAR opens a five-entry game menu, and its RESUME, RESTART and MAIN MENU
 * entries are reached by counting arrow presses.
 */
package unnamed;

import static game.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

    @Test
    public void hashPausesAndStarOpensTheGameMenu() throws Exception {
        GameWorld world = Playfield.start();
        press(HASH);
        assertEquals(-3, world.state);
        press('7');
        assertEquals(-3, world.state);
        press(HASH);
        assertEquals(3, world.state);

        press(STAR);
        assertEquals(-2, world.state);
        assertArrayEquals(new String[] { "RESUME", "RESTART", "SOUND", "MAIN MENU", "EXIT" },
                canvas.resources.menuItems);
        press(SELECT);
        assertEquals(3, world.state);

        // Tower type 0 costs 800, which leaves 1700 of the starting 2500.
        Playfield.buildTower(0);
        assertEquals(1700, world.gold);
        press(STAR);
        // One DOWN picks RESTART, which brings the gold back to 2500 and removes the tower.
        press(DOWN);
        press(SELECT);
        assertEquals(2500, world.gold);
        assertEquals(0, world.towerCount);
        waitFor(() -> world.state == 3);

        press(STAR);
        // From RESUME, two UP presses wrap past EXIT to MAIN MENU, at index 3.
        press(UP);
        press(UP);
        press(SELECT);
        assertEquals(1, canvas.state);
        assertEquals(0, menuState());
        assertEquals(7, canvas.resources.menuItems.length);
    }
}
