/*
 * Checks the score-table rules on the shared MIDlet without the menus: insertion through
 * ScoreEntryForm, and parsing of the stored string by readScores. Each test sets the table itself
 * with readScores.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreRulesTest {

    @BeforeClass
    public static void runtime() throws Exception {
        Handset.start();
    }

    @Test
    public void aScoreGoesInAboveTheFirstLowerOneAndPushesTheRestDown() throws Exception {
        GameMIDlet midlet = Handset.midlet;
        // Starts from five zero scores and an empty player, email and country.
        midlet.readScores("A@0/B*0~C^0(D)0!E#0%&$+");
        ScoreEntryForm form = new ScoreEntryForm(midlet);
        // Each of the six saves lands above the first lower score. The last one, 50, is lower than
        // all five and falls off. The expected string also has AAA as player and email, and an
        // empty country.
        int[] scores = { 300, 500, 100, 400, 200, 50 };
        for (int i = 0; i < scores.length; i++) {
            form.setResult(false, scores[i]);
            form.saveAnonymous();
        }
        assertArrayEquals(new int[] { 500, 400, 300, 200, 100 }, midlet.highScores);
        assertEquals("AAA@500/AAA*400~AAA^300(AAA)200!AAA#100%AAA&AAA$+", ScoreEntryForm.scoreString);
    }

    @Test
    public void theStoredStringGivesTheTableAndThePlayer() throws Exception {
        GameMIDlet midlet = Handset.midlet;
        // The email holds '@', the first mark, yet comes through whole because each mark is
        // searched for only after the previous field.
        midlet.readScores("Ann@900/Bo*700~Cy^500(Di)300!Ed#100%Jo Doe&jo@example.com$New Zealand+");
        assertArrayEquals(new String[] { "Ann", "Bo", "Cy", "Di", "Ed" }, midlet.highScoreNames);
        assertArrayEquals(new int[] { 900, 700, 500, 300, 100 }, midlet.highScores);
        assertEquals("Jo Doe", midlet.playerName);
        assertEquals("jo@example.com", midlet.email);
        assertEquals("New Zealand", midlet.country);
    }
}
