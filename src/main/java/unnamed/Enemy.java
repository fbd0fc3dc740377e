package unnamed;

/** An enemy walking the path towards the core. */
final class Enemy extends Sprite2 {
    int reward;
    int idleLimit;
    int variant;
    int spawnIndex;
    int boosted;
}
