package unnamed;

/** A thing on the playfield: the cursor, the core, and the base of enemies and towers. */
class Sprite2 {
    int status;
    int cellX, cellY;
    int offsetX, offsetY;
    int depth;
    int kind;
    int interval;
    int totalFrames, frame;
    int hp;
    int idleCounter;
    int stepCount;
    long lastMoveTime;
}
