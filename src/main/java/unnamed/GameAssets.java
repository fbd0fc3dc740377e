package unnamed;

import game.WrappedText;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * What this build knows of its handset: the screen, the keys, the images, the
 * texts of the menus and the sound.
 */
public final class GameAssets {
    public static final int screenWidth = 240, screenHeight = 320;
    /** The handset this build is for. */
    public static final String deviceModel = "N240_320";
    public static final String gameId = "guardians", series = deviceModel;
    public static final Random random = new Random();

    /**
     * These are static, so each new GameAssets replaces the images for every user. An image that
     * fails to load is null.
     */
    public static Image fontImage, fontImageAlt, normalStyle, highlightStyle;
    /** Pixels between two letters of the bitmap font. */
    public static int letterSpacing = 0;
    public static WrappedText wrappedText;

    // keypad keys that stand for the game actions, and the soft keys of the handset
    public int keyFireA = '5', keyFireB = -5;
    public int keyHashA = -7, keyHashB = -22;
    public int keyUpA = '2', keyUpB = -1;
    public int keyDownA = '8', keyDownB = -2;
    public int keyRightA = '6', keyRightB = -4;
    public int keyStarA = -6, keyStarB = -21;
    public int keyLeftA = '4', keyLeftB = -3;

    public String[] menuItems;
    public int textTop, textX, softKeyOffset, spacing;
    public int linesPerPage = 6;
    /** 1: sound on, 2: sound off. */
    public int soundMode;
    private Player music;

    public GameAssets() {
        fontImage = loadImage("/t/f0");
        fontImageAlt = loadImage("/t/f1");
        normalStyle = loadImage("/t/f2");
        highlightStyle = loadImage("/t/f3");
        wrappedText = new WrappedText(screenWidth, screenHeight);
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(name + ".png");
        } catch (IOException e) {
            System.out.println("no image " + name);
            return null;
        }
    }

    /** Angles in degrees, results scaled by 1000. */
    public static int sin(int deg) {
        // Example: sin(30) = 500 and sin(90) = 1000. The cast truncates toward zero, so sin(45) =
        // 707.
        return (int) (Math.sin(Math.toRadians(deg)) * 1000);
    }

    public static int cos(int deg) {
        return (int) (Math.cos(Math.toRadians(deg)) * 1000);
    }

    /** Turns the handset's arrows and select into game actions, its soft keys into '*' and '#'. */
    public static int mapKey(int keyCode) {
        // Canvas.UP, DOWN, LEFT, RIGHT and FIRE are 1, 6, 2, 5 and 8, the values that Unit.keyUp
        // to keyFire hold. Other codes pass through unchanged.
        switch (keyCode) {
        case -1:
            return Canvas.UP;
        case -2:
            return Canvas.DOWN;
        case -3:
            return Canvas.LEFT;
        case -4:
            return Canvas.RIGHT;
        case -5:
            return Canvas.FIRE;
        case -6:
            return '*';
        case -7:
            return '#';
        default:
            return keyCode;
        }
    }

    public final void setLayout(int softKeyOffset, int textTop, int textX) {
        this.softKeyOffset = softKeyOffset;
        this.textTop = textTop;
        this.textX = textX;
    }

    public final void setMode(int menuState) {
        // Only 99 picks the pause menu. The tests reach items by position, so TOP SCORE must stay
        // fourth and GLOBAL SCORE fifth.
        if (menuState == 99) {
            menuItems = new String[] { "RESUME", "RESTART", "MAIN MENU", "EXIT" };
        } else {
            menuItems = new String[] { "NEW GAME", "INSTRUCTIONS", "SOUND", "TOP SCORE",
                    "GLOBAL SCORE", "ABOUT", "EXIT" };
        }
    }

    /** The game menu; n is 4 where it has no SOUND item. */
    public final void createMenu(int n) {
        if (n == 4) {
            menuItems = new String[] { "RESUME", "RESTART", "MAIN MENU", "EXIT" };
        } else {
            menuItems = new String[] { "RESUME", "RESTART", "SOUND", "MAIN MENU", "EXIT" };
        }
    }

    /** Loads the music when the sound is on. */
    public final void playMenuMusic() {
        // The music loads only once. With soundMode 2, or 0 before it is set, nothing is loaded.
        if (soundMode == 1 && music == null) {
            try {
                music = Manager.createPlayer(getClass().getResourceAsStream("/s/m.wav"), "audio/x-wav");
                // A loop count of -1 repeats without end.
                music.setLoopCount(-1);
            } catch (Exception e) {
                System.out.println("no sound: " + e);
            }
        }
    }

    /** Starts the loaded music. */
    public final void playIntroMusic() {
        if (music != null) {
            try {
                music.start();
            } catch (Exception e) {
                System.out.println("no sound: " + e);
            }
        }
    }

    /** A short tone to say that the sound is on. */
    public final void playSoundEffects() {
        if (soundMode == 1) {
            try {
                // Plays note 72 for 150 ms at volume 60 of 100.
                Manager.playTone(72, 150, 60);
            } catch (Exception e) {
                System.out.println("no tone: " + e);
            }
        }
    }

    public final void startMusicOnly() {
        soundMode = 1;
        playMenuMusic();
        playIntroMusic();
    }

    public final void stopSounds() {
        if (music != null) {
            music.close();
            // Setting it to null lets playMenuMusic create a new player later.
            music = null;
        }
    }

    /** Turns the sound off. */
    public final void release() {
        soundMode = 2;
        stopSounds();
    }
}
