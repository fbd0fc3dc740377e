package game;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game started in MicroEmulator's headless mode, and the keys of its handset. */
public final class Handset {
    /**
     * These are the raw codes of the emulated handset, which GameAssets.mapKey turns into actions.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, STAR = -6, HASH = -7;
    public static GameMIDlet midlet;
    public static GameCanvas canvas;

    /** Starts the MIDlet once in this JVM. */
    public static void start() throws Exception {
        // All test classes in the JVM share this one running game, so each leaves its state for
        // the next.
        if (midlet != null) {
            return;
        }
        // With the system class loader the MIDlet's classes are the test's own, so the cast to
        // GameMIDlet and the field reads work.
        Headless.main(new String[] { "--usesystemclassloader", "--device",
                "org/microemu/device/large/device.xml", "game.GameMIDlet" });
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).canvas != null);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    /** Starts the game and answers the sound question with key; ends on the main menu. */
    public static void toMenu(int key) throws Exception {
        start();
        // -11 is the sound question and 1 is the main menu, as these waits require.
        waitFor(() -> canvas.state == -11);
        press(key);
        press(SELECT);
        waitFor(() -> canvas.state == 1);
    }

    /** Presses and releases a key as the handset does, then lets the game paint a few frames. */
    public static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        // Tests assert right after a press, so this pause is what lets the game handle the key.
        Thread.sleep(300);
    }

    /** Holds a key down until c holds. */
    public static void hold(int key, Condition c) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        // If c never holds, waitFor throws after 60 seconds and the key is never released.
        waitFor(c);
        display.keyReleased(key);
        Thread.sleep(100);
    }

    /** Main menu, NEW GAME, START: ends when the level waits for its wave. */
    public static unnamed.GameWorld newGame() throws Exception {
        toMenu(HASH);
        press(SELECT);
        // HASH on the story starts the game, as MenuTextsTest checks.
        press(HASH);
        waitFor(() -> canvas.gameData.state == 3 && canvas.gameData.subState == 1);
        return canvas.gameData;
    }

    /** Runs r on the event thread, between two frames. */
    public static void serially(Runnable r) throws Exception {
        midlet.display.callSerially(r);
        // callSerially returns at once, so the sleep is the only wait for r.
        Thread.sleep(100);
    }

    /** Chooses the command with the given label on the screen shown now. */
    public static void command(String label) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Displayable shown = display.getCurrent();
        // getCommands is not public. The first command whose label matches exactly is chosen.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(shown)) {
            if (((Command) c).getLabel().equals(label)) {
                display.commandAction((Command) c, shown);
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /** Starts the score-server stand-in of stubs/ and points this JVM's HTTP at it. */
    public static void scoreServer() throws Exception {
        String port = "18097";
        Process server = new ProcessBuilder("java", "stubs/ScoreServer.java", port).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // These settings send every HTTP request of this JVM, from the game and from http alike,
        // to the local server, whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        waitFor(() -> {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", Integer.parseInt(port))) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    /** What the score server answers to a request, as another handset would ask it. */
    public static String http(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    public static unnamed.BoardRenderer renderer() {
        return canvas.renderer;
    }

    public static int menuState() {
        return canvas.scene.state;
    }

    public static Displayable shown() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition c) throws Exception {
        // Polls every 50 ms for at most 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
