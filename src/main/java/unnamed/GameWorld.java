/*
 * Runs one stage loop of a path-defence game, in which enemies walk a route read from map
 * resources toward a core while towers lob arcing shots at enemies inside their square range.
 * update() is called once per frame. In state 2 it advances newStageInit one step at a time until
 * the stage is built. In states 1 and 3 it moves enemies, towers, shots, the core and the cursor,
 * then sorts the drawOrder table that tells BoardRenderer what to paint. handleKey() drives a mode
 * field for buying, placing, moving, upgrading and selling towers, plus a pause menu and a back
 * screen. setRenderer must be called before initGame, because initGame loads images through the
 * renderer; setMenu supplies the GameCanvas the pause menu acts on.
 */
package unnamed;

import game.GameCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Core game controller — manages enemies, towers, cursor, state flow, and rendering coordination.
 */
public final class GameWorld {
    /**
     * Read here only for menuItems.length, which bounds the pause-menu index kept in step while
     * state is -2.
     */
    public GameAssets utils;
    /**
     * state values used here: 2 builds the stage, 4 waits after building, 3 is pre-wave play, 1 is
     * a running wave, 20 is a cleared wave, -4 is a destroyed core, -2 is the pause menu and -3 is
     * the back screen. step counts stage-building steps, and is reused as the pause-menu index.
     */
    public int score, level, subState, state, step;
    /**
     * Holds the state to return to when the pause menu or the back screen closes.
     */
    private int savedState;
    /**
     * Spent directly on purchases, upgrades and moves; income goes through addGold, which also
     * raises score.
     */
    public int gold;

    /**
     * gridCols and gridRows bound cursor movement and size mapGrid. The tile half sizes are set in
     * initGame from the floor tile image and used as the pixel step per grid cell.
     */
    private int gridCols = 16, gridRows = 16, tileHalfW, tileHalfH;
    /**
     * Interaction mode for the tower UI: 1 browse, 2 place a just-bought tower, 3 pick a tower
     * type to buy, 4 pick a move destination, 5 pick an upgrade, 8 set by the remove key, 10 the
     * action menu of a selected tower.
     */
    int        mode;

    /**
     * Also serves as the highlighted entry in the menus of modes 3, 5 and 10; handleKey cycles it
     * and resets it to 0 when a menu opens.
     */
    int towerType;
    /**
     * cursor has kind -200, so updateActor moves it one cell in the direction held in its depth
     * field (1 to 4, 0 for none). core has kind 100; enemies that reach the path end reduce its
     * hp.
     */
    Sprite2 cursor, core;
    Enemy[] enemies;
    /**
     * Counts enemies not yet finished. It drops only when a death animation completes, and the
     * wave ends when it reaches 0 with the core still alive.
     */
    int enemyCount;
    /**
     * Holds Unit objects; towerCount is incremented and decremented alongside every add and
     * remove.
     */
    Vector towers;
    /**
     * Screen position of the first path cell; enemy offsets are added to it for drawing and for
     * shot targeting.
     */
    int mapOffsetX, mapOffsetY;
    /**
     * Rows are {layer, id, z}. Rows 0 to enemies.length-1 hold enemies (layer 2), and the
     * following rows hold towers (layer 1). Rows are sorted by z each running frame so that nearer
     * sprites are painted last; there are 100 rows in all.
     */
    int[][] drawOrder;
    /**
     * Counts update ticks for the delays after a wave ends and for the pre-wave countdown in state
     * 3.
     */
    private int frameTimer;
    /**
     * Number of towers bought of each type (0, 1, 2). Each purchase raises the next price of that
     * type, and releaseTower lowers the count again.
     */
    int count0, count1, count2;
    /**
     * Rows of {x, y, r}, filled by setStageParams with a negative x start, a y inside the screen
     * margins and r in 0..4.
     */
    private int[][] particles, particles2;
    private Enemy targetEnemy;
    private BoardRenderer renderer;
    /**
     * focusX and focusY record the cell of the tower last passed to setFocus; moveCost is the gold
     * charged when a move in mode 4 is confirmed.
     */
    int focusX, focusY, moveCost;
    /**
     * Set each running frame to whether an idle tower sits under the cursor; in mode 1 the fire
     * key opens the tower menu only when it is true.
     */
    boolean canBuild;
    /**
     * notEnoughGold is 1 after a failed purchase or upgrade. selectedIndex indexes towers for the
     * menus, placing, upgrades and removal.
     */
    int notEnoughGold, towerCount, selectedIndex;
    /**
     * dir is the last cursor step, applied once as a shot nudge. bulletR is half the horizontal
     * gap between launch point and target. gravity is added to a shot's vertical speed each step,
     * and speed is the horizontal drift whose sign follows the target side.
     */
    private int dir, bulletR = 70, gravity = 150, speed = 90;
    /**
     * Each row is {row, column, direction}: column feeds cellX, row feeds cellY, and direction 1
     * to 4 picks the diagonal an enemy walks from that waypoint.
     */
    int[][] path;
    /**
     * Tile values 1 to 6 read from the level's m file; the count of value 2 sets the path length.
     */
    int[][] mapGrid;
    /**
     * A 35 by 35 grid of values 0 to 6 read from bg.txt.
     */
    int[][] backgroundGrid;
    private GameCanvas menu;
    /**
     * Starts a fresh game at level 1 with score 0. Setting state to 2 lets update() keep building
     * the stage that init() starts.
     */
    public void initGame() {
        score = 0;
        level = 1;
        subState = 1;
        renderer.loadImages();
        state = 2;
        // Half-tile sizes come from the floor tile; for example, a 62-pixel-wide, 32-pixel-high
        // tile gives tileHalfW 32 and tileHalfH 16, and every cursor and sprite step is measured
        // in these.
        tileHalfW = (renderer.floorTile.getWidth() + 2) / 2;
        tileHalfH = renderer.floorTile.getHeight() / 2;
        // With step still at 0, the call to newStageInit inside init runs stage step 1.
        init();
    }
    /**
     * Resets the tower list, the core, the purchase counters and the starting gold, then runs one
     * stage-building step. Restarting from the pause menu also comes through here.
     */
    private void init() {
        if (towers != null) {
            towers = null;
        }
        towers = new Vector();
        // Runs before the core is reset, so step 1's cursor and drawOrder setup happens on the
        // first call from initGame.
        newStageInit();
        if (core == null) {
            core = new Sprite2();
        }
        // Core settings: 4 animation frames at 300 ms, status 1 alive, kind 100 so updateActor
        // treats it as the core, and 500 hp, which is 25 leaked enemies at 20 damage each.
        core.interval = 300;
        core.totalFrames = 4;
        core.frame = 0;
        core.status = 1;
        core.kind = 100;
        core.hp = 500;
        selectedIndex = 0;
        towerCount = 0;
        gold = 2500;
        count2 = 0;
        count1 = 0;
        count0 = 0;
        // Shows the title screen while update() finishes the remaining stage steps.
        renderer.loadTitleScreen();
    }
    /**
     * Each call increments step and runs the case for the new value. Only steps 1, 4, 6, 8 and 10
     * do work, so starting from 0 it takes ten calls to finish a stage. Step 10 returns step to 0,
     * so the next stage starts again at step 1.
     */
    private void newStageInit() {
        renderer.blinkCounter = 0;
        step++;
        switch (step) {
        case 1:
            // drawOrder is zeroed in place when it already exists, so later stages reuse the same
            // 100 rows.
            if (drawOrder != null) {
                for (int i = 0; i < drawOrder.length; i++) {
                    drawOrder[i][2] = drawOrder[i][1] = drawOrder[i][0] = 0;
                }
            } else
                drawOrder = new int[100][3];
            if (cursor == null)
                cursor = new Sprite2();
            cursor.interval = 150;
            // The cursor starts on cell 11,11. The offset lines below net out to offsetX 0 and
            // offsetY -16*tileHalfH; for example, tileHalfH 16 gives -256.
            cursor.cellX = cursor.cellY = 11;
            cursor.offsetX = cursor.offsetY = 0;
            cursor.offsetX += 8 * tileHalfW;
            cursor.offsetY -= 8 * tileHalfH;
            cursor.offsetX -= 8 * tileHalfW;
            cursor.offsetY -= 8 * tileHalfH;
            cursor.depth = 0;
            cursor.kind = -200;
            // Both arrays are allocated once and refilled with fresh random values on every stage.
            if (particles == null)
                particles = new int[15][3];
            setStageParams(particles);
            if (particles2 == null)
                particles2 = new int[2][3];
            setStageParams(particles2);
            break;
        case 4:
            // Picks map 1 to 5 at random; loadLevel reads both the tile grid and the path for that
            // map.
            loadLevel(1 + random(5));
            loadBackground();
            break;
        // Builds the wave: the enemy count depends on the level and the enemy kinds on a random
        // type.
        case 6:
            int type = random(4);
            enemies = null;
            enemyCount = 0;
            int k2 = 0;
            // The tests run in order, so a level that is a multiple of 10 gets 1 or 2 boss enemies
            // even when it is also a multiple of 6 or 8. Level 24 gets 30 because the
            // multiple-of-6 test runs before the multiple-of-8 test.
            if (level % 10 == 0) {
                k2 = 1 + random(2);
                System.out.println("big boss");
            } else if (level % 6 == 0)
                k2 = 30;
            else if (level % 8 == 0)
                k2 = 40;
            else
                k2 = 20;
            // Projects the first path cell into isometric screen space. For path[0] = {2, 5},
            // tileHalfW 32, tileHalfH 16 and screen width 240: x = 120 + (5-2)*32 = 216 and y =
            // (2+5)*16 + 15 = 127.
            mapOffsetX = GameAssets.screenWidth / 2 + (this.path[0][1] - this.path[0][0]) * this.tileHalfW;
            mapOffsetY = ((this.path[0][0] + this.path[0][1]) * this.tileHalfH + 15);
            // Any previous wave's array is dropped and replaced here, so the enemy indices in
            // drawOrder and in tower targets refer to this array.
            enemies = new Enemy[k2];
            // type is a kind from 0 to 3 and k3 is the next kind, wrapping: type 3 gives k3 0.
            int loop = 0, ii = 0, k3 = (type + 1) % 4;
            // enemyCount rises before each initMonster call, so the idle delay it computes grows
            // with the index: the first enemy waits 15 ticks, the second 30, and so on.
            while (ii < enemies.length) {
                enemies[ii] = new Enemy();
                enemyCount++;
                // On multiples of 6 or 8, the enemies at positions 2 to 6 (five of them) are kind
                // k3 variant 1 and the rest are kind type variant 2. This branch is checked first,
                // so level 30 lands here.
                if (level % 6 == 0 || level % 8 == 0) {
                    if (loop >= 2 && loop <= 6) {
                        initMonster(enemies[ii], k3, 1, ii);
                        System.out.println("3-6=" + k3);
                    } else {
                        initMonster(enemies[ii], type, 2, ii);
                        System.out.println("else=" + type);
                    }
                } else if (level % 10 == 0) {
                    if (ii % 2 == 0) {
                        initMonster(enemies[ii], type, 2, ii);
                        System.out.println("else=" + type);
                        enemies[ii].interval = 100;
                    } else {
                        initMonster(enemies[ii], k3, 1, ii);
                        System.out.println("1=" + k3);
                        enemies[ii].interval = 500;
                    }
                } else
                    initMonster(enemies[ii], type, 2, ii);
                ii++;
                loop++;
            }
            // Hands the level and random type to the renderer.
            renderer.setupEnemies(level, type);
            break;
        case 8:
            queueEnemies();
            break;
        // Last step: hands control to the play loop in state 4 with mode 1, step back to 0, and
        // the renderer's intro position and timers reset.
        case 10:
            renderer.freeMemory();
            renderer.loadDigits();
            mode = 1;
            step = 0;
            // Resets the live count to the full wave, because the loop above also counted up while
            // creating enemies.
            enemyCount = enemies.length;
            renderer.loadBackground(0);
            subState = 7;
            frameTimer = 0;
            System.out.println("\ninit over...game start...");
            System.gc();
            state = 4;
            renderer.phaseTimer = 0;
            renderer.offsetY = -90;
            renderer.offsetX = 0;
            renderer.phase = 0;
        }
    }
    /**
     * Gives every enemy its drawOrder row, with depth z taken from its screen y.
     */
    private void queueEnemies() {
        for (int i = 0; i < enemies.length; i++)
            setDrawEntry(i, mapOffsetY + enemies[i].offsetY, 2, i);
    }
    /**
     * Each row gets an x of 0 or less (down to -10 times the screen width), a y at least 30 pixels
     * inside the top and bottom edges, and a third value from 0 to 4.
     */
    private void setStageParams(int a[][]) {
        for (int i = 0; i < a.length; i++) {
            a[i][0] = -random(GameAssets.screenWidth) * 10;
            a[i][1] = 30 + random(GameAssets.screenHeight - 60);
            a[i][2] = random(5);
        }
    }
    /**
     * Writes one drawOrder row. The column order {layer, id, z} is what the sort in update() swaps
     * as a unit.
     */
    private void setDrawEntry(int idx, int z, int layer, int id) {
        drawOrder[idx][0] = layer;
        drawOrder[idx][1] = id;
        drawOrder[idx][2] = z;
    }
    /**
     * Sets a fresh enemy to waiting status -1, with hp and reward scaled by level and an idle
     * delay that staggers spawns.
     */
    private void initMonster(Enemy monster, int kind, int variant, int index) {
        // Multiples of 10 double the hp, since the multiplications bind tighter than the shift:
        // level 10 gives 3000 << 1 = 6000 hp and a reward of 500. Level 3 gives 900 hp and a
        // reward of 15.
        if (level >= 10 && level % 10 == 0) {
            monster.hp = 30 * level * 10 << 1;
            monster.reward = 500;
        } else {
            monster.hp = 30 * level * 10;
            monster.reward = 5 * level;
        }
        monster.totalFrames = 6;
        monster.kind = kind;
        monster.interval = 150;
        monster.frame = 0;
        // Status -1 keeps the enemy off the path until its idleCounter climbs to 0 in updateActor.
        monster.status = -1;
        monster.idleLimit = 2;
        monster.variant = variant;
        monster.offsetY = 0;
        monster.offsetX = 0;
        monster.depth = 0;
        monster.spawnIndex = index;
        monster.idleCounter = -enemyCount * 15;
    }
    /**
     * Masking off the sign bit keeps the remainder in 0..x-1; x must be positive, because 0 throws
     * ArithmeticException.
     */
    static int random(int x) {
        return (GameAssets.random.nextInt() & 0x7FFFFFFF) % x;
    }
    /**
     * One frame of game logic. States 1 and 3 share the body; state 2 builds the stage.
     */
    public final void update() {
        switch (state) {
        case 1:
        case 3:
            // Only a running wave (state 1) moves enemies and checks towers against them; state 3
            // still animates towers, the core and the cursor.
            if (state == 1)
                for (int i = 0; i < enemies.length; i++) {
                    // Live enemies that are walking (status 1 to 4) are tested against every tower
                    // that is not sold, removed or being destroyed.
                    if (enemies[i].hp > 0) {
                        if ((towerCount > 0)
                                && ((enemies[i].status == 1) || (enemies[i].status == 2)
                                        || (enemies[i].status == 3) || (enemies[i].status == 4))) {
                            Enemy enemy = this.enemies[i];
                            for (int j = 0; j < towers.size(); j++) {
                                Unit t;
                                if (((t = (Unit) towers.elementAt(j)).status != -1)
                                        && (t.status != -2) && (t.status != 4)) {
                                    int newStatus = 1;
                                    // An enemy on the tower's current cell destroys it: the tower
                                    // starts its 8-frame destruction and releaseTower frees or
                                    // hits its targets.
                                    if ((t.status != 4)
                                            && ((t.curCol == enemy.cellX)
                                                    && (t.curRow == enemy.cellY))) {
                                        setupActor(t, 4, 1);
                                        enemy.status = 1;
                                        releaseTower(t);
                                    } else if ((enemy.cellX >= t.curCol - t.range)
                                            && (enemy.cellX <= t.curCol
                                                    + t.range)
                                            && (enemy.cellY >= t.curRow
                                                    - t.range)
                                            && (enemy.cellY <= t.curRow
                                                    + t.range)) {
                                        switch (t.kind) {
                                        case 10:
                                        case 11:
                                        case 12:
                                            // A free tower locks onto this enemy and launches a
                                            // shot from a point derived from its cell, shifted by
                                            // the cursor's scroll offsets.
                                            if (t.targetId == -1) {
                                                t.targets[0] = enemy.spawnIndex;
                                                newStatus = 2;
                                                t.targetId = enemy.spawnIndex;
                                                t.shots[0][0] = (cursor.offsetX
                                                        + GameAssets.screenWidth
                                                        / 2
                                                        + (t.cellX - t.cellY)
                                                                * renderer.tileHalfWidth - 10);
                                                t.shots[0][1] = (cursor.offsetY
                                                        + (t.cellX + t.cellY)
                                                        * renderer.tileHalfHeight - 55);
                                                // Half the horizontal distance from launch point to
                                                // target. Its sign decides the drift direction, and
                                                // its size scales the launch speed.
                                                bulletR = (cursor.offsetX + mapOffsetX + this.enemies[t.targets[0]].offsetX - t.shots[0][0]) / 2;
                                                if (bulletR < 0)
                                                    t.dx = -speed;
                                                else
                                                    t.dx = speed;

                                                // The two lines below give vx the sign of bulletR
                                                // and vy the value -|bulletR|*cos(70)/10 after the
                                                // flip, so vy gets the same sign whichever side the
                                                // target is on.
                                                t.vx = (bulletR)
                                                        * GameAssets.sin(70)
                                                        / 10;
                                                t.vy = -(bulletR)
                                                        * GameAssets.cos(70)
                                                        / 10;
                                                if (bulletR < 0)
                                                    t.vy = -t.vy;
                                                break;
                                            }
                                            // The enemy stays in status 2 while this tower holds
                                            // it; any tower in range that does not hold it sets it
                                            // back to 1, so the last tower checked decides.
                                            if (t.targetId == enemy.spawnIndex)
                                                newStatus = 2;
                                            break;
                                        default:
                                            break;
                                        }
                                        enemy.status = newStatus;
                                    }
                                }
                            }
                        }
                        // Only live enemies are moved and given a new draw depth.
                        updateActor(enemies[i]);
                        setDrawEntry(i, mapOffsetY + enemies[i].offsetY, 2, i);
                    } else if (enemies[i].status != -300) {
                        if ((enemies[i].status != -200) && (enemies[i].status != -201))
                            if (enemies[i].hp == -999)
                                setupActor(enemies[i], -201, 0);
                            else
                                setupActor(enemies[i], -200, 0);
                        updateActor(enemies[i]);
                        setDrawEntry(i, mapOffsetY + enemies[i].offsetY, 2, i);
                    }
                }

            // Towers run in both state 1 and state 3, so shots already in flight continue while a
            // wave is paused before start.
            if (towerCount > 0) {
                for (int i = 0; i < towers.size(); i++) {
                    Unit t;
                    if ((t = (Unit) towers.elementAt(i)).status != -2)
                        updateActor(t);
                    // Tower depth is its isometric base y. For example, cell 3,4 with tileHalfH 16
                    // and offsetY 0 gives (3+4)*16 + 32 = 144.
                    setDrawEntry(enemies.length + i, (t.cellX + t.cellY)
                            * tileHalfH + t.offsetY + 2 * tileHalfH, 1, i);
                    switch (t.kind) {
                    case 10:
                    case 11:
                    case 12:
                        // shots[0] holds {x, y, flag, hitX, hitY}; a flag of 2 means no shot is
                        // flying.
                        if (t.targetId != -1) {
                            targetEnemy = enemies[t.targets[0]];
                            switch (t.mode) {
                            case 1:
                                t.shots[0][2] = 1;
                                break;
                            default:
                                break;
                            }

                            // The target point uses the same cursor scroll as the launch point, so
                            // both sit in the same screen space.
                            int targetX = cursor.offsetX + mapOffsetX
                                    + enemies[t.targets[0]].offsetX;
                            int targetY = cursor.offsetY + mapOffsetY
                                    + enemies[t.targets[0]].offsetY;
                            if (t.shots[0][2] != 2) {
                                int bulletX = t.shots[0][0], bulletY = t.shots[0][1];
                                // The hit box is 200 by 200 around the target, starting 100 pixels
                                // left of it and 5 pixels above; the shot counts as a 20 by 20
                                // square.
                                int boxW = 200;
                                int boxH = 200;
                                int boxTop = targetY - 5;
                                int boxLeft = targetX - 100;
                                int bulletW = 20;
                                int bulletH = 20;
                                boolean hit = ((boxTop + boxW >= bulletY
                                        && boxTop <= bulletY + bulletW
                                        && boxLeft + boxH >= bulletX && boxLeft <= bulletX
                                        + bulletH));
                                if (hit) {
                                    // Damage is applied only if the target is still alive and
                                    // still inside the tower's square range when the shot lands;
                                    // otherwise the enemy is released to status 1.
                                    if (targetEnemy.hp > 0)
                                        if (targetEnemy.cellX >= t.curCol - t.range
                                                && targetEnemy.cellX <= t.curCol
                                                        + t.range
                                                && targetEnemy.cellY >= t.curRow
                                                        - t.range
                                                && targetEnemy.cellY <= t.curRow
                                                        + t.range) {
                                            // fireRateLevel multiplies each hit: damage 200 at
                                            // fire-rate level 2 removes 400 hp.
                                            targetEnemy.hp -= t.damage
                                                    * t.fireRateLevel;
                                            targetEnemy.status = 2;
                                        } else
                                            targetEnemy.status = 1;
                                    // The tower is freed to pick a new target, and the impact
                                    // point is kept in slots 3 and 4.
                                    t.targetId = -1;
                                    t.mode = -1;
                                    t.shots[0][2] = 2;
                                    t.shots[0][3] = t.shots[0][0];
                                    t.shots[0][4] = t.shots[0][1];
                                }
                            }
                            if (t.shots[0][2] != 2) {
                                // vertical speed grows by gravity each step; horizontal adds the fixed speed
                                int nextVy = t.vy + gravity;
                                // Uses the midpoint of old and new vertical speed for the step, in
                                // hundredths of a pixel. For example, vy -500 with gravity 150
                                // moves y by (-500+75)/100 = -4 and leaves vy at -350.
                                int stepY = (t.vy + gravity / 2) / 100;
                                t.vy = nextVy;
                                t.shots[0][1] += stepY;
                                t.shots[0][0] += (t.vx + t.dx) / 100;
                                // A shot that falls below the screen ends without a hit.
                                if (t.shots[0][1] >= GameAssets.screenHeight) {
                                    t.targetId = -1;
                                    t.mode = -1;
                                    t.shots[0][2] = 2;
                                }
                                // A pending cursor step moves the shot 22 by 11 pixels in the same
                                // directions the cursor step moved cursor.offsetX and offsetY.
                                switch (dir) {
                                case 1:
                                    t.shots[0][0] -= 22;
                                    t.shots[0][1] += 11;
                                    break;
                                case 2:
                                    t.shots[0][0] += 22;
                                    t.shots[0][1] -= 11;
                                    break;
                                case 3:
                                    t.shots[0][0] += 22;
                                    t.shots[0][1] += 11;
                                    break;
                                case 4:
                                    t.shots[0][0] -= 22;
                                    t.shots[0][1] -= 11;
                                    break;
                                default:
                                    break;
                                }
                                // dir is cleared right after use, so a cursor step nudges at most
                                // one shot.
                                if (dir != 0) {
                                    dir = 0;
                                }
                                t.mode++;
                            }
                        }
                    default:
                        break;
                    }
                }
            }

            // A bubble sort by z over the enemy and tower rows. All three columns move together so
            // that each entry keeps its layer and id.
            switch (state) {
            case 1:
                int col = enemies.length + towers.size();
                for (int i = 0; i < col; i++)
                    for (int j = 0; j < col - i - 1; j++)
                        if (drawOrder[j][2] > drawOrder[j + 1][2]) {
                            int swap = drawOrder[j + 1][0];
                            drawOrder[j + 1][0] = drawOrder[j][0];
                            drawOrder[j][0] = swap;
                            swap = drawOrder[j + 1][1];
                            drawOrder[j + 1][1] = drawOrder[j][1];
                            drawOrder[j][1] = swap;
                            swap = drawOrder[j + 1][2];
                            drawOrder[j + 1][2] = drawOrder[j][2];
                            drawOrder[j][2] = swap;
                        }

                break;
            default:
                break;
            }
            updateActor(core);
            updateActor(cursor);
            // canBuild is recomputed every frame from the cursor cell. selectTowerAtCursor also
            // updates selectedIndex when not in mode 2.
            if (selectTowerAtCursor())
                canBuild = true;
            else
                canBuild = false;
            // Wave cleared with the core alive: at tick 2 the level-up background loads, and after
            // more than 30 ticks the game moves to state 20 and waits for the fire key.
            if ((enemyCount <= 0) && (core.hp > 0))
                if (frameTimer > 30) {
                    state = 20;
                    frameTimer = 0;
                    renderer.loadGameOver(1);
                } else {
                    frameTimer++;
                    if (frameTimer == 2) {
                        renderer.background = null;
                        renderer.background = GameAssets
                                .loadImage("/levelup");
                        subState = 5;
                        System.out.println("levelup...");
                    }
                }
            else if (core.hp <= 0)
                if (frameTimer > 30) {
                    // Core destroyed: after more than 30 ticks the game-over image loads and state
                    // -4 ends play.
                    state = -4;
                    renderer.loadGameOverImage();
                    subState = -1;
                    frameTimer = 0;
                } else
                    frameTimer++;
            // Pre-wave countdown: 20 ticks after the stage starts, subState 7 gives way to 1 and
            // the second background loads.
            if ((state == 3) && (subState == 7)) {
                frameTimer++;
                if (frameTimer == 20) {
                    subState = 1;
                    frameTimer = 0;
                    renderer.loadBackground(1);
                }
            }
            break;
        // One building step per frame, until step 10 switches state.
        case 2:
            newStageInit();
            break;
        default:
            break;
        }
    }
    /**
     * Advances one level and rebuilds the stage through state 2. Towers and purchase counters are
     * kept, because only init() resets them.
     */
    private void nextLevel() {
        level++;
        state = 2;
        // The bonus uses the new level: going from 3 to 4 adds 800 gold and 800 score.
        addGold(level * 200);
        frameTimer = 0;
        renderer.background = null;
        renderer.loadTitleScreen();
        subState = 1;
    }
    /**
     * Restarts an animation with a new status. Kind 0 gives 4 frames and kind 1 gives 8; other
     * kinds keep their frame count. All play at 60 ms per frame.
     */
    private static void setupActor(Sprite2 obj, int status, int kind) {
        obj.status = status;
        obj.frame = 0;
        switch (kind) {
        case 0:
            obj.totalFrames = 4;
            break;
        case 1:
            obj.totalFrames = 8;
            break;
        }

        obj.interval = 60;
        System.out.println("init exp...");
    }
    /**
     * Advances one sprite by one tick when its interval in milliseconds has passed. It dispatches
     * on kind: 0 to 3 are enemies, 10 to 12 towers, 100 the core and -200 the cursor.
     */
    private void updateActor(Sprite2 obj) {
        if ((System.currentTimeMillis() - obj.lastMoveTime) >= obj.interval) {
            switch (obj.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Statuses outside 1 to 4 are waiting (-1), dying (-200 or -201) or finished; they
                // animate in place without walking.
                if ((obj.status != 1) && (obj.status != 2)
                        && (obj.status != 3) && (obj.status != 4)) {
                    if (obj.status == -1) // 起始
                    {
                        obj.idleCounter++;
                        // Spawn time: the walk interval follows the level, minus 2 ms per level.
                        // With idleLimit 2: level 3 gives 90-6 = 84 ms, level 10 gives 80+180-20 =
                        // 240 ms, and level 15 gives 30-30 = 0 ms.
                        if (obj.idleCounter == 0) {
                            if (level >= 10 && level % 10 == 0)
                                obj.interval = ((Enemy) obj).idleLimit * 40 + 180;
                            else if (level % 15 == 0)
                                obj.interval = ((Enemy) obj).idleLimit * 15;
                            else
                                obj.interval = ((Enemy) obj).idleLimit * 45;
                            obj.interval -= 2 * level;
                            obj.status = 1;
                            // Spawning puts the enemy on the first waypoint's cell; its pixel
                            // offset is still 0 from initMonster.
                            obj.cellX = path[0][1];
                            obj.cellY = path[0][0];
                            // The first enemy to spawn after the start key clears the pre-wave
                            // background.
                            if (subState == 6) {
                                subState = 1;
                                renderer.clearBackground();
                            }
                        }
                        break;
                    }
                    if ((obj.status != -200) && (obj.status != -201))
                        break;
                    // The death animation runs to its last frame before the enemy is counted out.
                    if (obj.frame < obj.totalFrames - 1) {
                        obj.frame++;
                        break;
                    }
                    // Enemies that reached the core (hp -999) are removed without reward.
                    if (obj.hp != -999) {
                        addGold(((Enemy) obj).reward);
                        System.out.println("add googel..."
                                + enemyCount);
                    }
                    // Status -300 makes update() skip this enemy from now on, so enemyCount drops
                    // only once per enemy.
                    obj.hp = -100;
                    enemyCount--;
                    obj.status = -300;
                    break;
                }
                if (obj.frame < obj.totalFrames - 1)
                    obj.frame++;
                else {
                    obj.frame = 0;
                    // A kind-12 release adds 400 ms to the interval; it is taken back at the next
                    // wrap of the walk animation.
                    if (((Enemy) obj).boosted == 1) {
                        obj.interval -= 400;
                        obj.status = 1;
                        ((Enemy) obj).boosted = 0;
                    }
                }
                // Each tick moves the enemy 2 pixels across and 1 vertically along the waypoint's
                // diagonal. After tileHalfH ticks (for example 16 ticks, 32 by 16 pixels) it
                // reaches the next waypoint. Directions 1 to 4 are up-right, down-left, up-left
                // and down-right.
                switch (path[obj.depth][2]) {
                case 1:
                    obj.offsetX = obj.offsetX + 2;
                    obj.offsetY = obj.offsetY - 1;
                    obj.stepCount++;
                    if (obj.stepCount >= tileHalfH)
                        advanceWaypoint(obj);
                    break;
                case 2:
                    obj.offsetX = obj.offsetX - 2;
                    obj.offsetY = obj.offsetY + 1;
                    obj.stepCount--;
                    if (obj.stepCount <= -tileHalfH)
                        advanceWaypoint(obj);
                    break;
                case 3:
                    obj.offsetX = obj.offsetX - 2;
                    obj.offsetY = obj.offsetY - 1;
                    obj.stepCount--;
                    if (obj.stepCount <= -tileHalfH)
                        advanceWaypoint(obj);
                    break;
                case 4:
                    obj.offsetX = obj.offsetX + 2;
                    obj.offsetY = obj.offsetY + 1;
                    obj.stepCount++;
                    if (obj.stepCount >= tileHalfH)
                        advanceWaypoint(obj);
                    break;
                default:
                    break;
                }
                break;
            case 10:
            case 11:
            case 12:
                // A tower in destruction (status 4) leaves the tower list after its last frame.
                if (obj.status == 4) {
                    if (obj.frame < obj.totalFrames - 1)
                        obj.frame++;
                    else {
                        obj.status = -2;
                        towers.removeElement(obj);
                        towerCount--;
                    }
                } else {
                    if (obj.frame < obj.totalFrames - 1)
                        obj.frame++;
                    else {
                        obj.frame = 0;
                    }
                    // A moving tower (status 2) walks one cell at a time, columns first and then
                    // rows. curCol and curRow change per cell, and range checks use them, while
                    // cellX and cellY change only on arrival.
                    if (obj.status == 2) {
                        Unit unit = (Unit) obj;
                        if (unit.curCol < unit.dstCol) {
                            obj.offsetX = obj.offsetX + 2;
                            obj.offsetY = obj.offsetY + 1;
                            obj.stepCount++;
                            if (obj.stepCount >= tileHalfH) {
                                obj.stepCount = 0;
                                unit.curCol++;
                            }
                        } else if (unit.curCol > unit.dstCol) {
                            obj.offsetX = obj.offsetX - 2;
                            obj.offsetY = obj.offsetY - 1;
                            obj.stepCount--;
                            if (obj.stepCount <= -tileHalfH) {
                                obj.stepCount = 0;
                                unit.curCol--;
                            }
                        } else if (unit.curRow > unit.dstRow) {
                            obj.offsetX = obj.offsetX + 2;
                            obj.offsetY = obj.offsetY - 1;
                            obj.stepCount++;
                            if (obj.stepCount >= tileHalfH) {
                                obj.stepCount = 0;
                                unit.curRow--;
                                System.out.println("up one...");
                            }
                        } else if (unit.curRow < unit.dstRow) {
                            obj.offsetX = obj.offsetX - 2;
                            obj.offsetY = obj.offsetY + 1;
                            obj.stepCount--;
                            if (obj.stepCount <= -tileHalfH) {
                                obj.stepCount = 0;
                                unit.curRow++;
                            }
                        } else {
                            obj.status = 1;
                            obj.offsetX = 0;
                            obj.offsetY = 0;
                            obj.cellX = unit.dstCol;
                            obj.cellY = unit.dstRow;
                        }
                    }
                }
                break;
            // Core animation. Status -100 is its destruction, which ends at -300 on the last
            // frame.
            case 100:
                if (obj.frame < obj.totalFrames - 1)
                    obj.frame++;
                else {
                    if (obj.status == -100) {
                        obj.status = -300;
                        break;
                    }
                    obj.frame = 0;
                }
                if (obj.hp > 0) {
                    // The core animates faster as it weakens: 300 ms at 400 hp or more, down to 60
                    // ms below 150 hp.
                    if (obj.hp >= 400)
                        obj.interval = 300;
                    else if (obj.hp >= 300)
                        obj.interval = 200;
                    else if (obj.hp >= 150)
                        obj.interval = 100;
                    else
                        obj.interval = 60;
                    // Status 3 is the hit reaction set by advanceWaypoint; it lasts until
                    // stepCount passes 20 and then returns to 1.
                    if (obj.status == 3) {
                        if (obj.stepCount > 20) {
                            obj.status = 1;
                            break;
                        }
                        obj.stepCount++;
                    }
                }
                break;
            // Cursor movement: one cell per tick in the held direction. cellY stays within 1 to
            // gridCols-1 and cellX within 1 to gridRows-2. The offsets shift the opposite way to
            // scroll the map.
            case -200:
                switch (cursor.depth) {
                case 1:
                    if (cursor.cellY > 1) {
                        cursor.cellY--;
                        cursor.offsetX -= tileHalfW;
                        cursor.offsetY += tileHalfH;
                        dir = 1;
                    }
                    break;
                case 2:
                    if (cursor.cellY < gridCols - 1) {
                        cursor.cellY++;
                        cursor.offsetX += tileHalfW;
                        cursor.offsetY -= tileHalfH;
                        dir = 2;
                    }
                    break;
                case 3:
                    if (cursor.cellX > 1) {
                        cursor.cellX--;
                        cursor.offsetX += tileHalfW;
                        cursor.offsetY += tileHalfH;
                        dir = 3;
                    }
                    break;
                case 4:
                    if (cursor.cellX < gridRows - 2) {
                        cursor.cellX++;
                        cursor.offsetX -= tileHalfW;
                        cursor.offsetY -= tileHalfH;
                        dir = 4;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }

            // Stamped after every dispatch, including early breaks, so the interval always
            // measures from the last handled tick.
            obj.lastMoveTime = System.currentTimeMillis();
        }
    }
    /**
     * Income raises gold and score together; purchases subtract from gold alone.
     */
    private void addGold(int i) {
        gold += i;
        score += i;
    }
    /**
     * Called when an enemy finishes a path segment. At the last waypoint it strikes the core;
     * otherwise it moves on to the next waypoint's cell.
     */
    private void advanceWaypoint(Sprite2 obj) {
        // hp -999 sends the enemy into its no-reward death on its next update, and the core loses
        // 20 hp and restarts its hit reaction.
        if (obj.depth == path.length - 1) {
            obj.hp = -999;
            core.hp -= 20;
            core.status = 3;
            core.stepCount = 0;
            // At 0 hp the core switches to an 8-frame destruction at 80 ms; update() sees hp at or
            // below 0 and ends the game after its delay.
            if (this.core.hp <= 0) {
                this.core.hp = -100;
                this.core.status = -100;
                core.frame = 0;
                this.core.totalFrames = 8;
                this.core.interval = 80;
                System.out.println("power...destroy...");
            }
            System.out.println("attack power source...!");
        } else {
            obj.depth++;
            obj.stepCount = 0;
            obj.cellX = path[obj.depth][1];
            obj.cellY = path[obj.depth][0];
        }
    }
    public final void setRenderer(BoardRenderer renderer) {
        this.renderer = renderer;
    }
    /**
     * Routes a key press according to state and mode. States 1, 3 and 4 share the play controls,
     * -2 is the pause menu, -3 the back screen, and 20 waits for fire to start the next level.
     */
    public final void handleKey(int key) {
        if ((state == 1) || (state == 3) || (state == 4)) {
            // The menu keys open the pause menu with its index (step) at entry 0; the back keys
            // open the -3 screen. Either way the current state is saved to return to.
            if ((key == 42) || (key == Unit.keyMenu)
                    || (key == Unit.keyMenuAlt)) {
                savedState = state;
                state = -2;
                step = 0;
                renderer.handleMenuChoice(0);
            } else if ((key == 35) || (key == Unit.keyBack)
                    || (key == Unit.keyBackAlt)) {
                savedState = state;
                state = -3;
            }
            // In state 4, and after opening a menu, only the keys above act.
            if ((state != 1) && (state != 3))
                return;
            if ((key == Unit.keyUp) || (key == Unit.keyUpAlt)) {
                // Up and right cycle towerType in the upgrade menu (mode 5, wrapping over 0 to 3);
                // outside the menus handled here they set the cursor's move direction. For
                // example, up from 0 in mode 5 gives 3.
                if (mode == 7)
                    towerType = (towerType - 1) <= 0 ? 0 : towerType - 1;
                else if (mode == 5)
                    towerType = (towerType - 1) < 0 ? 3 : towerType - 1;
                else
                    cursor.depth = 1;
                return;
            }
            if ((key == Unit.keyRight) || (key == Unit.keyRightAlt)) {
                if (mode == 7)
                    towerType = (towerType + 1) >= 2 ? 1 : towerType + 1;
                else if (mode == 5)
                    towerType = (towerType + 1) >= 4 ? 0 : towerType + 1;
                else
                    cursor.depth = 2;
                System.out.println("towerType=" + towerType);
                return;
            }
            // Left and down cycle towerType in the buy menu (mode 3, clamped to 0 to 2) and in the
            // tower menu (mode 10, wrapping over 0 to 2). Otherwise they set the cursor direction;
            // for example, down from 2 in mode 10 gives 0.
            if ((key == Unit.keyLeft) || (key == Unit.keyLeftAlt)) {
                if (mode == 3)
                    towerType = (towerType - 1) <= 0 ? 0 : towerType - 1;
                else if (mode == 10)
                    towerType = (towerType - 1) < 0 ? 2 : towerType - 1;
                else
                    cursor.depth = 3;
                return;
            }
            if ((key == Unit.keyDown) || (key == Unit.keyDownAlt)) {
                if (mode == 3)
                    towerType = (towerType + 1) >= 2 ? 2 : towerType + 1;
                else if (mode == 10)
                    towerType = (towerType + 1) >= 3 ? 0 : towerType + 1;
                else
                    cursor.depth = 4;
                return;
            }
            // Keys other than fire: cancel, remove, start and clear.
            if ((key != Unit.keyFire) && (key != Unit.keyFireAlt)) {
                if (key == Unit.keyCancel) {
                    // Cancel opens the buy menu from browsing, or while placing takes the
                    // just-bought tower back out of the list.
                    if ((mode == 1) || (mode == 8)) {
                        mode = 3;
                        towerType = 0;
                        if (notEnoughGold == 1) {
                            notEnoughGold = 0;
                        }
                    } else if (mode == 2) {
                        mode = 1;
                        removeTowerAt(selectedIndex);
                        System.out.println("not use");
                    }
                } else if (key == Unit.keyRemove) {
                    // The first press of remove moves mode 1 to 8; in mode 2 it removes the
                    // unplaced tower. It then returns to mode 1.
                    if (mode == 1) {
                        mode = 8;
                        return;
                    }
                    if (mode == 2) {
                        removeTowerAt(selectedIndex);
                        System.out.println("not use");
                    }
                    mode = 1;
                } else if (key == Unit.keyStart) {
                    // Start begins the wave from state 3 once the countdown (subState 7) has
                    // ended; subState 6 is cleared when the first enemy spawns.
                    if ((subState != 7) && (state == 3)) {
                        state = 1;
                        subState = 6;
                        mode = 1;
                    }
                } else if ((key == Unit.keyClear) && (towers.size() > 0)) {
                    // Writes the first tower's cell values into its shot position.
                    Unit tower = (Unit) towers.elementAt(0);
                    tower.shots[0][0] = tower.cellX;
                    tower.shots[0][1] = tower.cellY - 70;
                }
                return;
            }
            if (state != 20) {
                switch (mode) {
                // Fire in browse mode opens the menu of the tower under the cursor and marks that
                // tower with status 3 through setFocus.
                case 1:
                    if (canBuild) {
                        mode = 10;
                        setFocus(3);
                        System.out.println("select....");
                        towerType = 0;
                        if (notEnoughGold == 1) {
                            notEnoughGold = 0;
                        }
                    }
                    break;
                case 2:
                    // Places the new tower only on a cell with no idle tower.
                    if (!selectTowerAtCursor()) {
                        confirmPlacement(selectedIndex);
                    }
                    break;
                // Buying: each type's price rises with how many of that type are held. Type 0
                // costs 800, then 1300, then 1800; type 1 costs 1500 plus 800 per tower; type 2
                // costs 2000 plus 1000 per tower.
                case 3: {
                    int cost = -1;
                    switch (towerType) {
                    case 0:
                        if (gold >= 800 + 500 * count0) {
                            cost = 800 + 500 * count0;
                            count0++;
                        }
                        break;
                    case 1:
                        if (gold >= 1500 + 800 * count1) {
                            cost = 1500 + 800 * count1;
                            count1++;
                        }
                        break;
                    case 2:
                        if (gold >= 2000 + 1000 * count2) {
                            cost = 2000 + 1000 * count2;
                            count2++;
                        }
                        break;
                    default:
                        break;
                    }

                    // Costs are always positive, so -1 means gold was short.
                    if (cost > 0) {
                        Unit tower = new Unit();
                        if (towerType == 0) {
                            tower.damage = 200;
                            tower.range = 1;
                            tower.interval = 450;
                            tower.targets = new int[1];
                            tower.shots = new int[1][5];
                            tower.mode = 0;
                            tower.targetId = -1;
                            tower.powerLevel = 2;
                        } else if (towerType == 1) {
                            tower.damage = 200;
                            tower.range = 1;
                            tower.interval = 450;
                            tower.targets = new int[1];
                            tower.shots = new int[1][5];
                            tower.mode = 0;
                            tower.targetId = -1;
                            tower.powerLevel = 2;
                        } else if (towerType == 2) {
                            tower.damage = 200;
                            tower.range = 1;
                            tower.interval = 450;
                            tower.targets = new int[1];
                            tower.shots = new int[1][5];
                            tower.mode = 0;
                            tower.targetId = -1;
                            tower.powerLevel = 2;
                        }
                        // The three types differ only in damage (200, 300 and 400) and in kind
                        // (10, 11 and 12).
                        tower.damage += towerType * 100;
                        tower.kind = 10 + towerType;
                        tower.cost = cost;
                        System.out.println("type=" + tower.kind);
                        // depth records the tower's index at purchase, and selectedIndex follows
                        // it so that mode 2 places this tower.
                        tower.depth = towerCount++;
                        towers.addElement(tower);
                        selectedIndex = tower.depth;
                        gold -= cost;
                        mode = 2;
                    } else
                        notEnoughGold = 1;
                    break;
                }
                case 4:
                    // Moves go ahead only onto a free cell and only if gold covers moveCost.
                    if ((!selectTowerAtCursor()) && (gold >= moveCost)) {
                        confirmPlacement(selectedIndex);
                    }
                    break;
                case 5: {
                    // Upgrades the selected tower, by towerType: 0 doubles damage, 1 widens range,
                    // 2 raises the hit multiplier and 3 shortens the interval by 80 ms. Each is
                    // priced at purchase cost times the current level; for example, an 800 tower
                    // at powerLevel 2 pays 1600.
                    if (selectedIndex < towerCount) {
                        Unit tower = (Unit) towers.elementAt(selectedIndex);
                        int price = 0;
                        switch (towerType) {
                        case 0:
                            if (tower.powerLevel < 3) {
                                price = tower.cost * tower.powerLevel;
                                if (gold >= price) {
                                    tower.damage <<= 1;
                                    tower.powerLevel++;
                                } else
                                    price = -1;
                            }
                            break;
                        case 1:
                            // Kind-12 towers stop range upgrades once rangeLevel reaches 1; the
                            // others stop at 3.
                            int maxLevel = 3;
                            if (tower.kind == 12)
                                maxLevel = 1;
                            if (tower.rangeLevel < maxLevel) {
                                price = tower.cost * tower.rangeLevel;
                                if (gold >= price) {
                                    tower.range++;
                                    tower.rangeLevel++;
                                } else
                                    price = -1;
                            }
                            break;
                        case 2:
                            if (tower.fireRateLevel < 3) {
                                price = tower.cost * tower.fireRateLevel;
                                if (gold >= price) {
                                    tower.fireRateLevel++;
                                    if (tower.kind == 12)
                                        tower.targetId -= 25;
                                    System.out
                                            .println("quantity="
                                                    + tower.fireRateLevel);
                                } else
                                    price = -1;
                            }
                            break;
                        case 3:
                            if (tower.speedLevel < 5) {
                                price = tower.cost * tower.speedLevel;
                                if (gold >= price) {
                                    tower.speedLevel++;
                                    tower.interval -= 80;
                                } else
                                    price = -1;
                            }
                            break;
                        default:
                            break;
                        }

                        // A maxed upgrade leaves price at 0, so nothing is charged and no shortage
                        // is flagged.
                        if (price != -1)
                            this.gold -= price;
                        else
                            notEnoughGold = 1;
                    }
                    // After a paid or maxed upgrade the tower menu reopens; a shortage keeps mode
                    // 5 with the flag set.
                    if (notEnoughGold == 0) {
                        mode = 10;
                        setFocus(3);
                        System.out.println("select....");
                        towerType = 0;
                        if (notEnoughGold == 1) {
                            notEnoughGold = 0;
                        }
                    }
                    break;
                }
                // Tower menu: entry 0 opens upgrades, 1 starts a move, and 2 sells the tower for
                // the renderer's panelValue.
                case 10:
                    switch (towerType) {
                    case 0:
                        mode = 5;
                        if (notEnoughGold == 1) {
                            notEnoughGold = 0;
                        }
                        break;
                    case 1:
                        mode = 4;
                        break;
                    case 2:
                        // Setting status -1 keeps the sold tower out of targeting until
                        // removeTowerAt drops it from the list.
                        gold += renderer.panelValue;
                        setFocus(-1);
                        removeTowerAt(selectedIndex);
                        mode = 1;
                        break;
                    default:
                        break;
                    }
                    towerType = 0;
                    break;
                default:
                    break;
                }
                return;
            }
        } else if (state == -2) {
            // Fire or key 8 acts on the highlighted pause entry. One layout has four entries and
            // the other five: resume, restart through startGame and init, a release call in the
            // five-entry layout, return to menu, and exit.
            if ((key == 8) || (key == Unit.keyFire) || (key == Unit.keyFireAlt)) {
                if (GameAssets.deviceModel == "N40") {
                    switch (step) {
                    case 0:
                        state = savedState;
                        renderer.handleMenuChoice(1);
                        break;
                    case 1:
                        menu.startGame();
                        init();
                        break;
                    case 2:
                        menu.releaseResources();
                        renderer.release();
                        menu.returnToMenu();
                        break;
                    case 3:
                        menu.midlet.exitApp();
                        break;
                    default:
                        break;
                    }
                } else {
                    switch (step) {
                    case 0:
                        state = savedState;
                        renderer.handleMenuChoice(1);
                        break;
                    case 1:
                        menu.startGame();
                        init();
                        break;
                    case 2:
                        menu.resources.release();
                        break;
                    case 3:
                        menu.releaseResources();
                        renderer.release();
                        menu.returnToMenu();
                        break;
                    case 4:
                        menu.midlet.exitApp();
                        break;
                    default:
                        break;
                    }
                }
                // The index resets to 0 after a choice, except after entry 2.
                if (step != 2) {
                    step = 0;
                }
            } else if ((key == 6) || (key == Unit.keyRight) || (key == Unit.keyRightAlt)) {
                // Moves the highlight down, wrapping: with 5 items, step 4 goes to 0.
                step = (step + 1) % utils.menuItems.length;
            } else if ((key == 1) || (key == Unit.keyUp) || (key == Unit.keyUpAlt)) {
                // Moves the highlight up, wrapping from 0 to the last entry.
                if ((--step) < 0) {
                    step += utils.menuItems.length;
                }
            }
            return;
        } else if (state == -3) {
            // Only the back keys close the -3 screen.
            if ((key == 35) || (key == Unit.keyBack) || (key == Unit.keyBackAlt)) {
                state = savedState;
            }
            return;
        } else if ((state != 20)
                || ((key != 8) && (key != Unit.keyFire) && (key != Unit.keyFireAlt))) {
            return;
        }
        // Reached only in state 20 with a fire key; any other state or key has already returned.
        renderer.clearGameOver();
        nextLevel();
    }
    /**
     * Indices past the end are ignored. After the removal, later towers shift down one place, so
     * stored indices above i no longer match their towers.
     */
    private void removeTowerAt(int i) {
        if (i < towers.size()) {
            releaseTower((Unit) towers.elementAt(i));
            towers.removeElementAt(i);
            towerCount--;
            canBuild = false;
        }
    }
    /**
     * Frees a tower's targets and lowers its type's purchase count. It runs when a tower is
     * removed, sold or destroyed by an enemy stepping onto it.
     */
    private void releaseTower(Unit t) {
        // Kind 10 returns its single target to walking.
        switch (t.kind) {
        case 10:
            if (t.targetId != -1) {
                enemies[t.targets[0]].status = 1;
                t.targetId = -1;
                t.mode = -1;
            }
            // The count never drops below 0: a count of 1 becomes 0 and 3 becomes 2.
            if (count0 - 1 <= 0)
                count0 = 0;
            else
                count0--;
            break;
        case 11:
            // Kind 11 uses targetId as a counter, decrementing it once for each target it frees.
            for (int i = 0; i < t.targets.length; i++) {
                if (t.targetId != -1) {
                    targetEnemy = enemies[t.targets[i]];
                    targetEnemy.status = 1;
                    t.targetId--;
                    t.targets[i] = -1;
                }
            }

            if (count1 - 1 <= 0)
                count1 = 0;
            else
                count1--;
            break;
        // Kind 12 deals one last hit (damage times fireRateLevel) to each target not already
        // slowed and adds 400 ms to its interval. updateActor removes the slow at that enemy's
        // next animation wrap.
        case 12:
            for (int i = 0; i < t.targets.length; i++) {
                if (t.targetId != -1) {
                    targetEnemy = enemies[t.targets[i]];
                    if (targetEnemy.boosted == 0) {
                        targetEnemy.hp -= t.damage * t.fireRateLevel;
                        targetEnemy.interval += 400;
                        targetEnemy.boosted = 1;
                    }
                }
            }

            if (count2 - 1 <= 0)
                count2 = 0;
            else {
                count2--;
            }
            break;
        default:
            break;
        }
    }
    /**
     * Gives the selected tower status k and records its cell as the focus; status -1 removes it
     * from targeting in update().
     */
    final void setFocus(int k) {
        // The selectedIndex < towerCount check keeps elementAt inside the list.
        if ((towers.size() > 0) && (selectedIndex < towerCount)) {
            Unit tower = (Unit) towers
                    .elementAt(selectedIndex);
            tower.status = k;
            focusX = tower.cellX;
            focusY = tower.cellY;
        }
    }
    /**
     * Returns true when a tower that is neither moving (2) nor being destroyed (4) stands on the
     * cursor cell, and returns the first such tower found.
     */
    private boolean selectTowerAtCursor() {
        Sprite2 t = null;
        boolean b = false;
        for (int i = 0; i < towers.size(); i++) {
            if ((((t = (Sprite2) towers.elementAt(i)).status != 2) && (t.status != 4))
                    && (t.cellX == cursor.cellX) && (t.cellY == cursor.cellY)) {
                b = true;
                // In mode 2 selectedIndex must stay on the tower being placed, so it is left
                // unchanged.
                if (mode != 2)
                    selectedIndex = i;
                break;
            }
        }
        return b;
    }
    /**
     * Finishes placing or moving the selected tower and returns to browse mode.
     */
    private void confirmPlacement(int index) {
        if (index < towerCount) {
            Unit tower = (Unit) towers.elementAt(index);
            // Placing sets the cell and the range cell at once and activates the tower with status
            // 1.
            if (mode == 2) {
                tower.cellX = cursor.cellX;
                tower.cellY = cursor.cellY;
                tower.curCol = cursor.cellX;
                tower.curRow = cursor.cellY;
            } else if (mode == 4) {
                // Moving sets only the destination and charges moveCost; status 2 makes
                // updateActor walk the tower there cell by cell.
                tower.dstCol = cursor.cellX;
                tower.dstRow = cursor.cellY;
                gold -= moveCost;
            }
            ((Sprite2) towers.elementAt(index)).status = mode == 2 ? 1
                    : 2;
            mode = 1;
        }
    }
    /**
     * Clears the held direction so the cursor stops at its current cell.
     */
    public final void resetCursorDir() {
        cursor.depth = 0;
    }

    /**
     * Reads the path for a level from l<level>.txt as a stream of values taken three at a time
     * into rows of {row, column, direction}. rows comes from loadLevel's count of path tiles.
     */
    private void loadMap(int rows, int level) {
        path = null;
        path = new int[rows][3];
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            String s = "/map/l" + level + ".txt";
            // If the resource is missing or holds more triples than rows, the exception is printed
            // and path keeps whatever was read up to then.
            InputStream i = (getClass().getResourceAsStream(s));
            int b;
            while ((b = i.read()) != -1)
                bout.write(b);
            i.close();
            byte[] data = bout.toByteArray();
            int col = 0, row = 0;
            // Commas and newlines separate values, each of which is a single character: 'a' to 'f'
            // read as 10 to 15 and digits as 0 to 9. For example, "3,b,1" gives {3, 11, 1}.
            for (int idx = 0; idx < data.length; idx++)
                if (((char) data[idx] != ',') && ((char) data[idx] != '\n')) {
                    int k;
                    if (((char) data[idx] >= 'a')
                            && ((char) data[idx] <= 'f'))
                        k = (char) data[idx] - 97 + 10;
                    else
                        k = (char) data[idx] - 48;
                    // Characters whose value falls outside 0 to 26 are skipped without advancing
                    // the column.
                    if ((k >= 0) && (k <= 26)) {
                        path[row][col] = k;
                        col++;
                        // Every third value completes a row.
                        if (col % 3 == 0) {
                            row++;
                            col = 0;
                        }
                    }
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads bg.txt into a 35 by 35 grid of single-digit values 0 to 6, filled row by row.
     */
    private void loadBackground() {
        backgroundGrid = null;
        backgroundGrid = new int[35][35];
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            String s = "/map/bg.txt";
            InputStream i = (getClass().getResourceAsStream(s));
            int b;
            while ((b = i.read()) != -1)
                bout.write(b);
            i.close();
            byte[] data = bout.toByteArray();
            int col = 0, row = 0;
            // Characters other than digits 0 to 6, commas and newlines are skipped, so only kept
            // digits advance the fill position.
            for (int idx = 0; idx < data.length; idx++) {
                int k;
                if (((char) data[idx] != ',') && ((char) data[idx] != '\n'))
                    if (((k = (char) data[idx] - 48) >= 0) && (k <= 6)) {
                        backgroundGrid[row][col] = k;
                        col++;
                        // Each run of 35 kept digits fills one row.
                        if (col % 35 == 0) {
                            row++;
                            col = 0;
                        }
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Loads the tile grid for a map number, then loads its path sized by the number of tiles with
     * value 2.
     */
    private void loadLevel(int level) {
        int pathLength = 0;
        mapGrid = null;
        // The grid is 18 rows of 17 columns, filled by kept digits in reading order.
        mapGrid = new int[gridCols + 2][gridRows + 1];
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            String s = "/map/m" + level + ".txt";
            System.out.println(s);
            InputStream i = (getClass().getResourceAsStream(s));
            int b;
            while ((b = i.read()) != -1)
                bout.write(b);
            i.close();
            byte[] data = bout.toByteArray();
            int col = 0, row = 0;
            for (int idx = 0; idx < data.length; idx++) {
                int k;
                // Only digits 1 to 6 are stored; a 0 or any other character is skipped without
                // taking a slot.
                if (((char) data[idx] != ',') && ((char) data[idx] != '\n'))
                    if (((k = (char) data[idx] - 48) >= 1) && (k <= 6)) {
                        mapGrid[row][col] = k;
                        col++;
                        // A new row starts after every 17 kept digits.
                        if (col % (gridRows + 1) == 0) {
                            row++;
                            col = 0;
                        }
                        // tiles of value 2 are path cells
                        if (k == 2)
                            pathLength++;
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path file must hold one triple for each value-2 tile counted here, or the path rows
        // and the file entries will not line up.
        loadMap(pathLength, level);
    }
    public final void setMenu(GameCanvas menu) {
        this.menu = menu;
    }
}
