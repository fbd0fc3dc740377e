/*
 * Runs three ordered tests against a local score server, which scoreServer starts and the JVM's
 * HTTP proxy setting points at. a_ files a score anonymously. b_ submits one through the country,
 * name and high-score screens. c_ reads the top ten back through GLOBAL SCORE. Each test starts
 * where the previous one left the game, and c_ expects the entry b_ sent.
 */
package game;

import static game.Handset.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.Playfield;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {
    /**
     * The address ScoreTable asks, with the game id of GameAssets.
     */
    static final String TOP_TEN = "http://www.scores.example/backend/topten.asp?game=guardians";

    @BeforeClass
    public static void server() throws Exception {
        scoreServer();
    }

    @Test
    public void a_menuOnTheScoreScreenKeepsTheScoreAsAAAInTheTopScoresAcrossARestart() throws Exception {
        Playfield.start();
        Playfield.lose(700);
        press(HASH);
        assertEquals(1, canvas.state);
        assertEquals(700, midlet.highScores[0]);
        assertEquals("AAA", midlet.highScoreNames[0]);
        // Three presses reach TOP SCORE, menu state 3.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(SELECT);
        assertEquals(3, menuState());
        press(HASH);
        assertEquals(0, menuState());

        // Clearing the slot in memory and reloading shows the 700 came back from the record store,
        // as it would after a restart.
        midlet.highScores[0] = 0;
        ScoreEntryForm.loadScores();
        midlet.readScores(ScoreEntryForm.scoreString);
        assertEquals(700, midlet.highScores[0]);
        assertEquals("AAA", midlet.highScoreNames[0]);
    }

    @Test
    public void b_submitWalksCountryNameFormHighScoresAndSendsTheScore() throws Exception {
        press(SELECT);
        press(HASH);
        waitFor(() -> canvas.gameData.state == 3 && canvas.gameData.subState == 1);
        Playfield.lose(1234);
        press(STAR);
        assertEquals(10, canvas.state);
        // The expected country holds when the selector starts at row 0, column 0. RIGHT then moves
        // to the letter B and DOWN to grid[1][1], Bangladesh.
        press(RIGHT);
        press(DOWN);
        press(SELECT);
        assertEquals("Bangladesh", midlet.country);
        Form form = (Form) shown();
        ((TextField) form.get(0)).setString("");
        command("OK");
        assertTrue(shown() instanceof Alert);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, shown());
        waitFor(() -> shown() == form);
        ((TextField) form.get(0)).setString("Tester");
        ((TextField) form.get(1)).setString("t@example.com");
        command("OK");
        assertTrue(shown() instanceof HighScoreScreen);
        command("Submit");
        assertTrue(shown() instanceof ScoreSubmitForm);
        String port = System.getProperty("http.proxyPort");
        // Port 0 picks a free port, and a backlog of 1 is enough for the single request.
        slowRelay(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()), port);
        command("Submit");
        // The form is still shown because the relay holds the request back. The test then waits,
        // within waitFor's 60 seconds, for the canvas.
        assertTrue(shown() instanceof ScoreSubmitForm);
        waitFor(() -> shown() == canvas);
        assertEquals(1, canvas.state);
        assertEquals(1234, midlet.highScores[0]);
        assertEquals("Tester", midlet.highScoreNames[0]);
        assertTrue(http(TOP_TEN).contains("Tester|1234|Bangladesh\n"));
        // Only DX may exist, so the submission creates no other record store.
        assertArrayEquals(new String[] { "DX" }, RecordStore.listRecordStores());
    }

    /** Points the game's HTTP at a relay that hands its one request on to the score server two seconds late. */
    static void slowRelay(ServerSocket slow, String port) {
        // The proxy port is switched before the game connects, so its next request goes to the
        // relay.
        System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
        Thread relay = new Thread(() -> {
            // try-with-resources closes the listening socket and both connections once the answer
            // is copied. Any error is dropped.
            try (ServerSocket s = slow; Socket game = s.accept(); Socket server = new Socket("127.0.0.1", Integer.parseInt(port))) {
                // Restored as soon as the one connection is accepted, so later requests such as
                // http(TOP_TEN) go straight to the server.
                System.setProperty("http.proxyPort", port);
                Thread.sleep(2000);
                Thread ask = new Thread(() -> {
                    try {
                        // The request is copied on its own daemon thread while this thread copies
                        // the answer back. Each transferTo runs until its side closes.
                        game.getInputStream().transferTo(server.getOutputStream());
                    } catch (IOException e) {
                    }
                });
                ask.setDaemon(true);
                ask.start();
                server.getInputStream().transferTo(game.getOutputStream());
            } catch (Exception e) {
            }
        });
        relay.setDaemon(true);
        relay.start();
    }

    @Test
    public void c_globalScoreShowsTheTopTenOfTheScoreServer() throws Exception {
        // Sends a second score directly, as another handset would, so the table has two rows.
        http("http://www.scores.example/backend/scoresubmission.asp?game=guardians&name=Ann&score=900"
                + "&series=N240_320&email=a@example.com&country=Chile");
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(SELECT);
        assertEquals(4, menuState());
        press(STAR);
        // After STAR, the test waits for canvas state -4, then reads the lines buildEntries
        // filled.
        waitFor(() -> canvas.state == -4);
        // Tester's 1234 from b_ ranks above Ann's 900. Name and score are shown, the country is
        // not.
        assertEquals("1. Tester 1234", canvas.loader.scoreLines[1].toString());
        assertEquals("2. Ann 900", canvas.loader.scoreLines[2].toString());
        press(SELECT);
        assertEquals(1, canvas.state);
        assertEquals(0, menuState());
    }
}
