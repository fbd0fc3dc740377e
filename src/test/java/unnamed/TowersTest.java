/*
 * Runs one type-0 tower through its menu by keys. SELECT on the tower opens mode 10, a second
 * SELECT enters upgrade mode 5, and RIGHT moves between upgrade rows. The tower is then moved two
 * cells for 10 gold and sold. Key 0 switches into mode 8 and back.
 */
package unnamed;

import static game.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TowersTest {

    @Test
    public void upgradeMoveAndSellATowerAndTheHelpBox() throws Exception {
        GameWorld world = Playfield.start();
        int[] cell = Playfield.besidePath(5);
        Playfield.moveCursorTo(cell[0], cell[1]);
        Playfield.buildTower(0);
        Unit tower = (Unit) world.towers.elementAt(0);
        assertEquals(1700, world.gold);
        assertEquals(800, tower.cost);

        press(SELECT);
        assertEquals(10, world.mode);
        press(SELECT);
        assertEquals(5, world.mode);
        press(RIGHT);
        press(SELECT);
        // The first range upgrade costs 800 × 1, which takes the gold from 1700 to 900.
        assertEquals(2, tower.range);
        assertEquals(2, tower.rangeLevel);
        assertEquals(1700 - 800 * 1, world.gold);
        assertEquals(10, world.mode);

        // A power upgrade at powerLevel 2 would cost 800 × 2 = 1600, more than the 900 held, so it
        // is refused and notEnoughGold is raised.
        press(SELECT);
        press(SELECT);
        assertEquals(1, world.notEnoughGold);
        assertEquals(3, tower.powerLevel + 1);
        assertEquals(900, world.gold);
        // notEnoughGold returns to 0 without any key, so the test waits for it before going on.
        waitFor(() -> world.mode == 10 && world.notEnoughGold == 0);

        press(DOWN);
        press(SELECT);
        assertEquals(4, world.mode);
        int[] to = Playfield.twoCellsFrom(cell[0], cell[1]);
        Playfield.moveCursorTo(to[0], to[1]);
        press(SELECT);
        // The move costs 10 gold, taking 900 down to 890.
        assertEquals(890, world.gold);
        waitFor(() -> tower.status == 1 && tower.cellX == to[0] && tower.cellY == to[1]);

        press(SELECT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(0, world.towerCount);
        // The sale returns half the 800 cost plus 20 for each of the summed upgrade levels 2, 2, 1
        // and 1: 890 + 400 + 120 = 1410.
        assertEquals(890 + 800 / 2 + (2 + 2 + 1 + 1) * 20, world.gold);
        assertEquals(1, world.mode);

        press('0');
        assertEquals(8, world.mode);
        press('0');
        assertEquals(1, world.mode);
    }
}
