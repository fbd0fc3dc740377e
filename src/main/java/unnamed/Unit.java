package unnamed;

/** A tower, and the keys of the playfield. */
final class Unit extends Sprite2 {
    /**
     * -6 and -7 are the soft key codes that GameAssets.mapKey turns into '*' and '#'.
     */
    static final int keyMenu = '*', keyMenuAlt = -6;
    static final int keyBack = '#', keyBackAlt = -7;
    /**
     * These are game action values as GameAssets.mapKey returns them; the Alt keys are keypad
     * digits.
     */
    static final int keyUp = 1, keyUpAlt = '2';
    static final int keyDown = 6, keyDownAlt = '8';
    static final int keyLeft = 2, keyLeftAlt = '4';
    static final int keyRight = 5, keyRightAlt = '6';
    static final int keyFire = 8, keyFireAlt = '5';
    /** Opens SELECT TOWER. */
    static final int keyCancel = '1';
    /** Opens the help box, closes a box. */
    static final int keyRemove = '0';
    /** Sends the wave. */
    static final int keyStart = '7';
    /** The clear key of handsets that have one. */
    static final int keyClear = -8;

    int damage, range;
    int[] targets;
    int[][] shots;
    int mode, targetId;
    /** The speed of the shot in flight, in hundredths of a pixel a step. */
    int vx, vy, dx;
    int cost;
    int curCol, curRow, dstCol, dstRow;
    /** Levels of power, range, fire rate and speed; GameWorld sets power. */
    int powerLevel, rangeLevel = 1, fireRateLevel = 1, speedLevel = 1;
}
