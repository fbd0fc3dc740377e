/*
 * Builds a form of the five local high scores with the latest score inserted. It keeps that table,
 * with the player's name, email and country, as one string in the marked form
 * GameMIDlet.readScores parses. Submit hands the midlet, the score and this screen to a
 * ScoreSubmitForm, and Cancel returns to the menu. submit later replaces record 1 with that string
 * and clears pending.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shows the local table with the new score (GameCanvas.page) filed in it; Submit
 * goes on to the submission of the score.
 */
final class HighScoreScreen extends Form implements CommandListener {
    private final GameMIDlet midlet;
    private final Command submitCommand = new Command("Submit", Command.SCREEN, 1);
    private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    /**
     * Set only as the constructor's last step, after the items and commands exist.
     */
    boolean ready;
    /** The local table with the new score filed, in the stored form; null once it is written. */
    String pending;

    HighScoreScreen(GameMIDlet midlet) {
        super("High Scores");
        this.midlet = midlet;
        int[] scores = new int[5];
        String[] names = new String[5];
        int score = GameCanvas.page;
        String name = midlet.playerName;
        // One pass inserts by carrying. Whenever the carried score beats slot i, the two swap and
        // the displaced entry is carried on. With 900, 700, 500, 300, 100 and a new 600, slot 2
        // takes 600, 500 and 300 move down, and 100 drops off. The test is strict, so a new score
        // equal to a slot's goes below it.
        for (int i = 0; i < 5; i++) {
            scores[i] = midlet.highScores[i];
            names[i] = midlet.highScoreNames[i];
            if (scores[i] < score) {
                int s = scores[i];
                scores[i] = score;
                score = s;
                String n = names[i];
                names[i] = name;
                name = n;
            }
        }
        String marks = "@/*~^()!#%";
        StringBuffer table = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            // For each rank this writes name, opening mark, score and closing mark. These are the
            // first ten marks readScores expects.
            table.append(names[i]).append(marks.charAt(2 * i)).append(scores[i]).append(marks.charAt(2 * i + 1));
            append((i + 1) + ". " + names[i] + " " + scores[i] + "\n");
        }
        // Appending the StringBuffer to a String concatenates its contents. The new score's row
        // carries the player's name, and the last three fields keep the stored player values.
        pending = table + midlet.playerName + "&" + midlet.email + "$" + midlet.country + "+";
        append("Your score: " + GameCanvas.page + "\n");
        addCommand(submitCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        ready = true;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == submitCommand) {
            midlet.display.setCurrent(new ScoreSubmitForm(midlet, GameCanvas.page, this));
        } else if (c == cancelCommand) {
            midlet.canvas.returnToMenu();
        }
    }

    /** Writes the table to the record store "DX"; a connection left open by an earlier try is closed first. */
    final void submit(HttpConnection hc, String table) throws IOException, RecordStoreException {
        if (hc != null) {
            hc.close();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(table);
        out.close();
        RecordStore rs = RecordStore.openRecordStore("DX", true);
        try {
            // setRecord replaces record 1, so that record must already exist. Otherwise an
            // InvalidRecordIDException, a RecordStoreException, is thrown and pending stays set.
            // The finally block closes the store either way.
            rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        } finally {
            rs.closeRecordStore();
        }
        pending = null;
    }

    final void release() {
        deleteAll();
        pending = null;
    }
}
