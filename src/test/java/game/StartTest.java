/*
 * Walks the MIDlet from launch through states -1 or -11, then HASH at the sound question, then the
 * intro and the menu. It then moves the highlight over the seven menu entries to EXIT, which ends
 * the MIDlet. The methods run in name order because the second test carries on from the screen the
 * first one leaves.
 */
package game;

import static game.Handset.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_startShowsLoadingThenSoundQuestionThenIntroThenMenu() throws Exception {
        start();
        // start may return before or after the state has moved on to -11, so both values are
        // accepted before the wait.
        assertTrue(canvas.state == -1 || canvas.state == -11);
        waitFor(() -> canvas.state == -11);
        press(HASH);
        assertEquals(0, canvas.state);
        assertEquals(2, canvas.resources.soundMode);
        press(SELECT);
        assertEquals(1, canvas.state);
        assertEquals(0, canvas.scene.state);
    }

    @Test
    public void b_menuHighlightMovesOverSevenItemsAndExitEndsTheMidlet() throws Exception {
        assertEquals(7, canvas.resources.menuItems.length);
        // UP from the first entry wraps round to the last one, index 6.
        press(UP);
        assertEquals(6, canvas.scene.pending);
        press(DOWN);
        press(DOWN);
        assertEquals(1, canvas.scene.pending);
        press(UP);
        // From index 0, six DOWN presses reach index 6, the EXIT entry.
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        assertEquals("EXIT", canvas.resources.menuItems[canvas.scene.pending]);
        press(SELECT);
        // The MIDlet counts as ended once the bridge no longer reports it as the current MIDlet.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
