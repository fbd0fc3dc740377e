/*
 * Starts the game once. It reads the stored score string into the five-entry arrays and the player
 * fields, then builds the canvas. Other screens reach this shared state through their midlet
 * reference. A later startApp, such as one after a pause, only shows the existing canvas again.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameAssets;

/** The start: loads the local scores and shows the game canvas. */
public final class GameMIDlet extends MIDlet {
    Display display;
    GameCanvas canvas;
    String playerName = "", email = "", country = "";
    int[] highScores = new int[5];
    String[] highScoreNames = new String[5];
    HighScoreScreen highScoreScreen;
    Entity selector;
    ScoreTable loader;

    protected void startApp() {
        if (canvas != null) {
            display.setCurrent(canvas);
            return;
        }
        display = Display.getDisplay(this);
        // loadScores runs before readScores, which parses the static ScoreEntryForm.scoreString.
        ScoreEntryForm.loadScores();
        readScores(ScoreEntryForm.scoreString);
        GameAssets resources = new GameAssets();
        canvas = new GameCanvas(this, resources);
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
    }

    /** Reads the stored form n0@s0/n1*s1~n2^s2(n3)s3!n4#s4%player&email$country+ */
    final void readScores(String stored) {
        String marks = "@/*~^()!#%&$+";
        String[] parts = new String[marks.length()];
        int from = 0;
        // Each mark is searched for only after the previous one. A field may therefore contain
        // marks earlier in the list, as the '@' in an email does, but not its own closing mark. A
        // missing mark makes indexOf return -1, and substring then throws.
        for (int i = 0; i < parts.length; i++) {
            int to = stored.indexOf(marks.charAt(i), from);
            parts[i] = stored.substring(from, to);
            from = to + 1;
        }
        for (int i = 0; i < 5; i++) {
            highScoreNames[i] = parts[2 * i];
            // Names and scores alternate: for "Ann@900/..." parts[0] is "Ann" and parts[1] is
            // "900". A non-numeric score throws NumberFormatException.
            highScores[i] = Integer.parseInt(parts[2 * i + 1]);
        }
        playerName = parts[10];
        email = parts[11];
        country = parts[12];
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.resources.stopSounds();
        }
    }

    public final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Shows d, or the game canvas when d is null. */
    final void showScreen(Displayable d) {
        display.setCurrent(d == null ? canvas : d);
    }
}
