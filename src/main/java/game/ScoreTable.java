/*
 * Fetches the top ten from the score server on each buildEntries call and turns every answer line
 * into a display line in scoreLines. The raw lines go to entries for paint and keyPressed. Before
 * buildEntries, the caller must fill scoreLines with at least eleven buffers: slot 0 holds the
 * header or the error, slots 1 to 10 the ranks. finished becomes true whether or not the request
 * worked, so a caller can wait on it before painting.
 */
package game;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

import unnamed.GameAssets;

/** The global scorecard: the top ten that the score server holds. */
final class ScoreTable {
    private final GameMIDlet midlet;
    private final GameAssets resources;
    /**
     * These buffers are only appended to, so text already in them stays.
     */
    StringBuffer[] scoreLines;
    String[] entries;
    /**
     * volatile, so a thread other than the one running buildEntries sees the new value.
     */
    volatile boolean finished;
    private int selected;

    ScoreTable(GameMIDlet midlet, GameAssets resources) {
        this.midlet = midlet;
        this.resources = resources;
    }

    /** Reads the top ten, a line "name|score|country" each, into the score lines. */
    final String[] buildEntries() {
        String[] list = new String[10];
        for (int i = 0; i < list.length; i++) {
            list[i] = "";
        }
        HttpConnection hc = null;
        try {
            hc = (HttpConnection) Connector.open("http://www.scores.example/backend/topten.asp?game="
                    + GameAssets.gameId);
            InputStream in = hc.openInputStream();
            StringBuffer body = new StringBuffer();
            int b;
            while ((b = in.read()) != -1) {
                body.append((char) b);
            }
            in.close();
            // Each byte was stored as one char from 0 to 255. getBytes with ISO-8859-1 gives the
            // raw bytes back, and they are then decoded as UTF-8.
            String text = new String(body.toString().getBytes("ISO-8859-1"), "UTF-8");
            scoreLines[0].append("RANK NAME SCORE");
            int n = 0;
            // Stops at ten lines or at the end of the text. A final newline leaves from equal to
            // the length, so it adds no empty entry.
            for (int from = 0; n < list.length && from < text.length(); n++) {
                int end = text.indexOf('\n', from);
                list[n] = text.substring(from, end < 0 ? text.length() : end);
                from = end < 0 ? text.length() : end + 1;
                int bar = list[n].indexOf('|');
                // From "Tester|1234|Bangladesh" this builds "1. Tester 1234": the name up to the
                // first bar, then the score between the first and second bars. A line with fewer
                // than two bars makes substring throw, and the catch below reports that as
                // CONNECTION FAILED.
                scoreLines[n + 1].append(n + 1).append(". ").append(list[n].substring(0, bar))
                        .append(' ').append(list[n].substring(bar + 1, list[n].indexOf('|', bar + 1)));
            }
            // An empty answer shows only the header and this line.
            if (n == 0) {
                scoreLines[1].append("NO SCORES YET");
            }
        } catch (Exception e) {
            System.out.println(e);
            scoreLines[0].append("CONNECTION FAILED");
        } finally {
            try {
                if (hc != null) {
                    hc.close();
                }
            } catch (Exception e) {
            }
            // entries is replaced and finished set even after a failure, so paint finds ten
            // strings, empty where nothing was read.
            entries = list;
            finished = true;
        }
        return list;
    }

    final void paint(Graphics g) {
        int x = GameAssets.screenWidth / 2;
        WrappedText.drawText(g, "GLOBAL SCORECARD", x, 20, GameAssets.fontImage);
        for (int i = 0; i < scoreLines.length; i++) {
            // The trailing bar stops "Ann" from matching a line that starts "Anna|". An empty
            // player name highlights no row.
            boolean own = i > 0 && entries[i - 1].startsWith(midlet.playerName + "|")
                    && midlet.playerName.length() > 0;
            // selected counts entries from 0, while line i shows entry i - 1. The grey bar starts
            // 3 pixels above the text.
            if (i > 0 && i - 1 == selected) {
                g.setColor(0x555555);
                g.fillRect(10, 40 + i * 18 - 3, GameAssets.screenWidth - 20, 16);
            }
            WrappedText.drawText(g, scoreLines[i].toString(), x, 40 + i * 18,
                    own ? GameAssets.highlightStyle : GameAssets.fontImage);
        }
        WrappedText.drawText(g, "SELECT: MENU", x, GameAssets.screenHeight - 20, GameAssets.fontImage);
    }

    /** Up and down move the marked row. */
    final void keyPressed(int key) {
        if (key == 1 || key == resources.keyUpA || key == resources.keyUpB) {
            // 1 and 6 are Canvas.UP and Canvas.DOWN. Up from 0 wraps to the last entry, 9, and
            // down from 9 wraps to 0.
            selected = selected > 0 ? selected - 1 : entries.length - 1;
        } else if (key == 6 || key == resources.keyDownA || key == resources.keyDownB) {
            selected = (selected + 1) % entries.length;
        }
    }
}
