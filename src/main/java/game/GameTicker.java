package game;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/** Repaints the canvas on each tick while it is shown; the game steps as it paints. */
final class GameTicker extends TimerTask {
    private final Canvas canvas;
    private final GameCanvas game;

    GameTicker(Canvas canvas, GameCanvas game) {
        this.canvas = canvas;
        this.game = game;
    }

    public void run() {
        if (game.isShown()) {
            canvas.repaint();
        }
    }
}
