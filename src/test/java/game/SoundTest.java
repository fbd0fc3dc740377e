/*
 * Drives the running game by keys to check its sound setting: soundMode starts at 1, is set to 2
 * from the in-game menu, and is set back to 1 from the main menu.
 */
package game;

import static game.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {

    @Test
    public void yesTurnsTheSoundOnTheGameMenuTurnsItOffTheMainMenuTurnsItOnAgain() throws Exception {
        toMenu(STAR);
        assertEquals(1, canvas.resources.soundMode);
        press(SELECT);
        press(HASH);
        waitFor(() -> canvas.gameData.state == 3);
        // STAR opens the game menu, and two DOWN presses move from its first entry to its third,
        // SOUND.
        press(STAR);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(2, canvas.resources.soundMode);
        // One more DOWN reaches MAIN MENU, which sets canvas.state to 1.
        press(DOWN);
        press(SELECT);
        assertEquals(1, canvas.state);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(1, canvas.resources.soundMode);
    }
}
