/*
 * Drives the main menu of the running game with key presses and checks the scene, page and first
 * label each choice shows. Tests run in name order and share one MIDlet, so b_ starts from the
 * main menu that a_ leaves.
 */
package game;

import static game.Handset.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTextsTest {

    @BeforeClass
    public static void menu() throws Exception {
        toMenu(HASH);
    }

    @Test
    public void a_instructionsAndAboutPageForwardAndBackThenBackReturns() throws Exception {
        press(DOWN);
        press(SELECT);
        assertEquals(21, canvas.scene.state);
        assertEquals("INSTRUCTIONS", canvas.renderer.labels[0]);
        assertEquals(1, GameCanvas.page);
        // Five presses from page 1 still end on page 4, so the test expects paging to stop at the
        // last page rather than wrap.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        assertEquals(4, GameCanvas.page);
        press(UP);
        assertEquals(3, GameCanvas.page);
        press(HASH);
        assertEquals(0, canvas.scene.state);

        // Reaching ABOUT, state 5, in five presses relies on the cursor being back on the first
        // item after INSTRUCTIONS closes.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(SELECT);
        assertEquals(5, canvas.scene.state);
        assertEquals("ABOUT ACME GAMES", canvas.renderer.labels[0]);
        press(DOWN);
        assertEquals(2, GameCanvas.page);
        press(HASH);
        assertEquals(0, canvas.scene.state);
        assertEquals(1, canvas.state);
    }

    @Test
    public void b_newGameShowsTheStoryAndStartBeginsTheGame() throws Exception {
        press(SELECT);
        assertEquals(10, canvas.scene.state);
        assertEquals("As the Roman legions ", canvas.renderer.labels[1]);
        press(DOWN);
        assertEquals(2, GameCanvas.page);
        press(UP);
        assertEquals(1, GameCanvas.page);
        press(HASH);
        assertEquals(3, canvas.state);
        // Either game state 3 or 4 is accepted, since the check runs while the game keeps going.
        waitFor(() -> canvas.gameData.state == 4 || canvas.gameData.state == 3);
        assertEquals(1, canvas.gameData.level);
    }
}
