/*
 * Spawns, runs and retires up to 8 enemies per wave, with wave sizes, spawn gaps and alive caps
 * scaled by the game speed. init pulls the wave size, the two spawn types and the spawn odds from
 * the script runner and loads their sheets; it must run before update. Each frame, update samples
 * the clock and the player position into shared fields, steps the spawn phases and calls
 * updateEnemies, which runs each slot's AI and queues on-screen slots so render can later be
 * called by slot index. damageEnemy moves a slot into the dying stage, and updateDying then
 * finishDeath decide between an item drop and the end-of-wave action.
 */
package game.duke2;

import javax.microedition.lcdui.Graphics;

/**
 * Owns the fixed pool of 8 enemy slots and the per-type sprite sheets, and drives wave spawning,
 * enemy AI and the death sequence. A slot's stage is its life stage: 0 means free, 8 just
 * spawned, 5 active, 2 dying.
 */
final class EnemyManager {

    /**
     * Enemies spawned so far in the current wave; startWave and init reset it, and it advances
     * only when spawn succeeds.
     */
    private byte spawnedCount = 0;
    /**
     * Number of spawns allowed in the wave, as scaled by scaleByDifficulty; remainingCount
     * subtracts kills from it.
     */
    private byte waveSize = 0;
    /**
     * Set to the same value as waveSize; the kill that reaches it is flagged as the wave's last,
     * and waveLimit - 1 marks the boss spawn point.
     */
    private byte waveLimit = 0;
    /**
     * Elapsed time after which the next spawn attempt may run; 0 after init, so the first update
     * with a positive clock tries at once.
     */
    private long nextSpawnTime;
    /**
     * Base spawn gap in ms; each attempt waits this plus a random extra of up to the same amount.
     */
    private short spawnInterval;
    private Sprite[] enemies;
    /**
     * Clock value sampled once at the start of update; every lastTime and deadline check in the AI
     * compares against it.
     */
    private long currentTime;
    /**
     * Player x passed through toScreenX, so it is compared with toScreenX of enemy x, never with
     * raw world x.
     */
    private short px;
    /**
     * Player y taken unconverted; enemy y values are compared with it directly.
     */
    private short py;
    /**
     * One EnemyType per type id 0 to 16, built in the constructor and indexed by each slot's type.
     */
    private EnemyType[] enemyTypes = new EnemyType[17];
    /**
     * Primary spawn type; nextSpawnType is the second type, mixed in or held back for the boss,
     * with NO_TARGET meaning none.
     */
    private byte spawnType;
    private byte nextSpawnType;
    /**
     * Copied from the script runner in init and again before each mixed spawn; 255 selects
     * boss-wave rules.
     */
    private short spawnOdds;
    private byte killedCount;
    private byte maxAlive;
    private byte aliveCount;
    /**
     * Set to 7 by init and passed to spawn as the score argument for every wave spawn.
     */
    private short spawnFlag;
    /**
     * Position saved before a walking step so a blocked step can be undone.
     */
    private short eX;
    private short eY;
    /**
     * Spawn phase: PHASE_SPAWN normally, TRANS for the pause before a boss, PHASE_BOSS after it,
     * CAM_WAIT after setPhaseDelay.
     */
    private byte phase = 0;
    /**
     * End time of the TRANS or CAM_WAIT pause.
     */
    private long phaseEndTime;
    /**
     * Horizontal screen distance within which an active enemy steers toward the player; 150 after
     * init.
     */
    private int maxDistance;
    /**
     * Random extra distance past one screen width at which spawns are placed; init takes it from
     * spawnDist and setRange overrides it.
     */
    private int range;
    /**
     * Kills since the last drop; dropItem forces a drop once this passes 6.
     */
    private int idleTicks;
    /**
     * Drops made since init; with hasFired it forces a set choice on the third drop.
     */
    private int attemptCount;
    private boolean hasFired;
    /**
     * Sheets shared by all slots of one type, indexed by type; only types below TYPE_TURRET take
     * theirs from here.
     */
    private Sprite2[] sprites = new Sprite2[13];

    /**
     * Delay in ms before the first frame step of a hit or attack animation.
     */
    private static final byte SPAWN_GAP = 70;

    /**
     * Base alive cap before scaleUpCount raises it.
     */
    private static final int otherLimit = 4;
    private static final byte MODE_SURVIVAL = 2;
    private static final byte MODE_CAMPAIGN = 3;

    private static final byte PHASE_SPAWN = 0;
    private static final byte CAM_WAIT = 1;
    private static final byte PHASE_BOSS = 2;
    private static final byte TRANS = 3;
    private static final byte STATE_CUTSCENE = 8;

    private static final byte MFOOT = 11;
    private static final byte TYPE_TURRET = 13;
    private static final byte NO_TARGET = 127;

    private static final byte DEAD = 0;

    /**
     * The world position of slot i.
     */
    public final int getEnemyX(int i) {
        return enemies[i].x;
    }

    public final int getEnemyY(int i) {
        return enemies[i].y;
    }

    public final Sprite getEnemy(int i) {
        return enemies[i];
    }

    /**
     * Every type and slot is created up front so later code can index enemyTypes and enemies
     * directly.
     */
    public EnemyManager() {
        enemies = new Sprite[8];
        for (byte type = 0; type < 17; type++) {
            enemyTypes[type] = new EnemyType(type);
        }
        for (int i = 0; i < 8; i++) {
            enemies[i] = new Sprite();
        }
    }

    /**
     * Resets wave counters and the two active spawn types from the script runner, then loads their
     * sheets. Returns false only when a type has no sheet case in loadSprite; an exception still
     * returns true.
     */
    public final boolean init() {
        // Releasing first resets slots below type 13 and drops old sheets before the new wave's
        // sheets load.
        try {
            releaseResources();
            maxDistance = 150;
            range = GameState.scriptRunner.spawnDist;
            attemptCount = 0;
            hasFired = false;
            killedCount  = 0;
            spawnedCount = 0;
            aliveCount   = 0;
            phase = PHASE_SPAWN;
            startWave(GameState.scriptRunner.monsterCount);
            // Example: 4 at gameSpeed 2 gives a cap of 5 enemies alive at once.
            maxAlive      = (byte) scaleUpCount(otherLimit);
            // Example: 500 at gameSpeed 3 gives 500 / 3 = 166 ms between attempts before the
            // random extra.
            spawnInterval = (short) scaleDownCount(500);
            nextSpawnTime    = 0;
            spawnFlag     = 7;
            // This assignment is overwritten two lines later by the script runner value.
            nextSpawnType = NO_TARGET;
            spawnType = GameState.scriptRunner.monsterTypes[0];
            nextSpawnType = GameState.scriptRunner.monsterTypes[1];
            spawnOdds = GameState.scriptRunner.spawnOdds;

            // Types 1, 8, 9, 12 and 16 and NO_TARGET pass without loading anything; a type with no
            // case fails here.
            if (!loadSprite(spawnType)) return false;
            return loadSprite(nextSpawnType);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Slots of type 13 or more keep their stage and tile here; only lower types are reset and lose
     * their tile.
     */
    public final void releaseResources() {
        for (int i = 0; i < 8; i++) {
            if (enemies[i] != null && enemies[i].type < 13) {
                enemies[i].stage = DEAD;
                if (enemies[i].tile != null) {
                    enemies[i].tile.unload();
                }
                enemies[i].tile = null;
            }
        }

        for (int i = 0; i < 13; i++) {
            if (sprites[i] != null) {
                sprites[i].unload();
            }
            sprites[i] = null;
        }
        // Asks the VM to collect the dropped images before new ones load.
        System.gc();
    }

    /**
     * Takes the first free slot; returns false when all 8 slots are in use, and the caller then
     * delays its next attempt.
     */
    public final boolean spawn(byte type, short score, short spawnX, short spawnY, Sprite2 tile) {
        for (int i = 0; i < 8; i++) {
            if (enemies[i] == null) enemies[i] = new Sprite();
            if (enemies[i].stage == DEAD) {
                enemies[i].type    = type;
                enemies[i].x     = spawnX;
                enemies[i].y     = spawnY;
                enemies[i].dead     = false;
                // Hit points, width, visible and zOrder all come from the type's table, so two
                // enemies of one type start identical apart from position and score.
                enemies[i].hitPoints      = enemyTypes[type].hitPoints;
                enemies[i].action     = 0;
                enemies[i].stage     = 8;
                enemies[i].lastTime      = 0;
                enemies[i].ticks      = 0;
                // hp is seeded from the type's width and later divides frameDelta to give the
                // walking step size.
                enemies[i].hp    = enemyTypes[type].width;
                enemies[i].energy       = 0;
                enemies[i].frameRow    = 0;
                enemies[i].frame  = 0;
                enemies[i].score    = score;
                enemies[i].ammo     = 0;
                // distance is the ms per animation frame used by animate.
                enemies[i].distance = 70;
                enemies[i].deadline  = 0;
                enemies[i].visible  = enemyTypes[type].active;
                enemies[i].zOrder     = enemyTypes[type].ageTicks;
                // With no tile argument, types below 13 share the loaded sheet; type 13 and above
                // get a tile only from the argument.
                if (tile == null) {
                    if (type < TYPE_TURRET) {
                        enemies[i].tile = sprites[enemies[i].type];
                    }
                } else {
                    enemies[i].tile = tile;
                }

                // The plant mech gets its own Animation bound to this slot's index.
                if (type == MFOOT) {
                    enemies[i].animation = new Animation();
                    if (enemies[i].animation != null) {
                        enemies[i].animation.initTarget(i);
                    }
                }
                // Every successful spawn adds one to aliveCount; updateDying, or updateTurret for a
                // turret, subtracts it again when the slot is freed.
                aliveCount++;
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once per frame. In a cutscene it only updates the enemies that exist; otherwise it
     * also steps the spawn phases first.
     */
    public final void update() {
        // currentTime, px and py must be set before updateEnemies, because the AI methods read
        // them instead of asking GameState.
        currentTime = GameState.getElapsedTime();
        px = GameState.level.toScreenX(GameState.player.posX);
        py = GameState.player.posY;

        // In a cutscene no spawn timers or phases advance.
        if (GameState.getStateCode() == STATE_CUTSCENE) {
            updateEnemies();
            return;
        }
        if (phase == TRANS) {
            if (phaseEndTime < GameState.getElapsedTime()) {
                phase = PHASE_BOSS;
            }
        } else if (phase == CAM_WAIT) {
            if (phaseEndTime < GameState.getElapsedTime()) {
                GameState.loaded = true;
            }
        } else {
            // The timer is rescheduled before the checks, so an attempt that finds a full wave, a
            // full cap or no passable spot still waits a full gap.
            if (nextSpawnTime < currentTime) {
                nextSpawnTime = GameState.getElapsedTime() + spawnInterval + GameState.randomInt(spawnInterval);
                if (spawnedCount < waveSize && aliveCount < maxAlive) {
                    boolean haveSpawn = false;
                    short spawnX;
                    short spawnY;

                    // Both script coordinates zero means no fixed spawn point.
                    if (GameState.scriptRunner.spawnX == 0 && GameState.scriptRunner.spawnY == 0) {
                        // try ahead of the player first, then behind
                        spawnX  = (short)(GameState.player.posX + GameState.screenWidth + GameState.randomInt(range));
                        spawnY  = (short)(GameState.player.posY + GameState.randomInt(50) - 25);
                        // randomInt(spawnOdds) is 0 about 1 time in spawnOdds, and then the
                        // ahead spot is skipped. If spawnOdds is 1, ahead is never tried.
                        if (GameState.randomInt(GameState.scriptRunner.spawnOdds) != 0) {
                            haveSpawn = GameState.level.isPassable(spawnX, spawnY);
                        }
                        if (!haveSpawn) {
                            spawnX = (short)(GameState.player.posX - GameState.screenWidth - GameState.randomInt(range));
                            haveSpawn = GameState.level.isPassable(spawnX, spawnY);
                        }
                    } else {
                        // A fixed spawn x is used as given; a spawnY of 0 falls back to a random
                        // height around the player.
                        spawnY = GameState.scriptRunner.spawnY;
                        spawnX = GameState.scriptRunner.spawnX;
                        if (spawnY == 0) {
                            spawnY = (short)(GameState.player.posY + GameState.randomInt(50) - 25);
                        }
                        haveSpawn = GameState.level.isPassable(spawnX, spawnY);
                    }
                    // Without a passable spot nothing spawns until the next scheduled attempt.
                    if (haveSpawn) {
                        byte type = spawnType;
                        short flag = spawnFlag;
                        if (nextSpawnType != NO_TARGET) {
                            spawnOdds = GameState.scriptRunner.spawnOdds;
                            // A spawnOdds of 255 marks a boss wave: the second type is used only
                            // as the last spawn of the wave. Any other value mixes it in at
                            // random, about 1 in spawnOdds.
                            if (spawnOdds == 255) {
                                // Example with waveLimit 5: at spawnedCount 4 in PHASE_SPAWN the
                                // phase becomes TRANS for 2000 ms and nothing spawns; after that,
                                // in PHASE_BOSS, attempts keep returning until killedCount is 4,
                                // then the boss type spawns. Each early return calls updateEnemies
                                // itself because it skips the call at the end.
                                if (spawnedCount == (waveLimit - 1)) {
                                    if (phase == PHASE_SPAWN) {
                                        phaseEndTime = GameState.getElapsedTime() + 2000;
                                        phase = TRANS;
                                        updateEnemies();
                                        return;
                                    } else if (killedCount != (waveLimit - 1)) {
                                        updateEnemies();
                                        return;
                                    } else {
                                        type = nextSpawnType;
                                        flag = spawnFlag;
                                    }
                                }
                            } else if (GameState.randomInt(spawnOdds) == 0) {
                                type = nextSpawnType;
                                flag = spawnFlag;
                            }
                        }
                        // A failed spawn pushes the next try 3500 ms away and does not count
                        // toward the wave.
                        if (!spawn(type, flag, spawnX, spawnY, null)) {
                            nextSpawnTime = GameState.getElapsedTime() + 3500;
                        } else {
                            spawnedCount++;
                        }
                    }
                }
            }
        }
       updateEnemies();
    }

    /**
     * Runs AI for every live slot and queues the ones on screen for depth-sorted drawing. Slots
     * with visible set skip their AI, except updateDying once dying, but are still queued.
     */
    private void updateEnemies() {

        // Free slots are skipped, so their tile may be null without harm.
        for (int i = 0; i < 8; i++) {
            if (enemies[i] == null || enemies[i].stage == DEAD) {
                continue;
            }
            switch (enemies[i].type) {
            case TYPE_TURRET:
                updateTurret(enemies[i]);
                break;
            default:
                // Visible slots skip the AI until they are dying, when updateEnemy hands them to
                // updateDying.
                if (enemies[i].visible && enemies[i].stage != 2) {
                    break;
                }
                updateEnemy(enemies[i]);
                break;
            }
            // The box is the tile frame centred on x with its bottom edge at y; a turret freed
            // this frame is still queued, and render returns early for it.
            if (GameState.level.isInView((short)(enemies[i].x - enemies[i].tile.frameWidth / 2),
                        (short)(enemies[i].y - enemies[i].tile.frameHeight),
                        enemies[i].tile.frameWidth, enemies[i].tile.frameHeight)) {
                // The queue entry carries the slot index, read back as i in render, and the
                // enemy's y as its depth value.
                enemies[i].stats.flags = (byte)i;
                enemies[i].stats.offsetX   = enemies[i].y;
                enemies[i].stats.offsetY  = 1;
                GameState.renderQueue.insert(enemies[i].stats);
            }
        }
    }

    /**
     * i is a slot index. Visible enemies first draw the type's extra frame, at ground level or at
     * startY depending on whether the spot is passable. Then the body is drawn, raised by zOrder,
     * which updateDying lowers over time.
     */
    public final void render(Graphics g, byte i) {
        if (enemies[i] == null || enemies[i].stage == DEAD) return;

        // Converts world coordinates to the screen point all frames are drawn from.
        Point off = GameState.level.toScreenPoint(enemies[i].x, enemies[i].y);
        if (enemies[i].visible) {
            // The extra frame index is the type's sound field; on an impassable spot it is lifted
            // by the level's startY.
            if (GameState.level.isPassable(enemies[i].x, enemies[i].y)) {
                enemies[i].tile.drawFrame(g, off.x, off.y,
                    enemyTypes[enemies[i].type].sound,
                    enemies[i].frameRow,
                    true);
            } else {
                enemies[i].tile.drawFrame(g, off.x, off.y - GameState.level.startY,
                    enemyTypes[enemies[i].type].sound,
                    enemies[i].frameRow,
                    true);
            }
        }
        // zOrder lifts the body above the point; while dying it falls toward 0 or toward startY.
        enemies[i].tile.drawFrame(g, off.x, off.y - enemies[i].zOrder,
            enemies[i].frame,
            enemies[i].frameRow,
            true);


        // The Animation is painted after the body, so it appears on top.
        if (enemies[i].animation != null) {
            enemies[i].animation.paint(g);
        }
    }

    /**
     * Returns the first matching slot in index order, not the closest; both distances must be
     * strictly below margin, x in screen terms and y raw. Example: margin 10, distX 9 and distY 3
     * matches. Dying slots are ignored; -1 means none.
     */
    public final short findEnemyNear(short x, short y, short margin) {
        short distX;
        short distY;
        x = GameState.level.toScreenX(x);
        for (short i = 0; i < 8; i++) {
            if (enemies[i] != null && enemies[i].stage != DEAD) {
                if (enemies[i].stage != 2) {
                    distX = (short) Math.abs(x - GameState.level.toScreenX(enemies[i].x));
                    distY = (short) Math.abs(y - enemies[i].y);
                    if (distX < margin && distY < margin) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Frees every slot and drops its Animation. aliveCount and sheets are left alone, so init or
     * startWave must follow before a new wave.
     */
    public final void clearEnemies() {
        for (int i = 0; i < 8; i++) {
            if (enemies[i] != null) {
                enemies[i].stage = DEAD;
                if (enemies[i].animation != null) {
                    enemies[i].animation = null;
                }
            }
        }
    }

    /**
     * Any call counts a player hit, and hit points are lowered before the death check.
     */
    public final void damageEnemy(short i, byte damage) {
        GameState.player.addHit();
        Sprite enemy = enemies[i];
        enemies[i].hitPoints -= damage;
        if (enemies[i].hitPoints < 1) {

            enemy.action = 0;
            // The type's height becomes the ms per frame of the death animation.
            enemy.distance = enemyTypes[enemy.type].height;
            GameState.player.addCoin();
            // Rewards are granted at the moment of the killing blow, before the death animation.
            GameState.player.addArmor(enemyTypes[enemy.type].rewardValue);
            enemies[i].stage   = 2;
            // A turret is left out of the kill count, so it never ends a wave.
            if (enemy.type != TYPE_TURRET) {
                killedCount++;
            }
            // The kill that reaches the wave size marks this enemy. When its death animation
            // finishes, finishDeath runs the end-of-wave action.
            if (killedCount == waveLimit) {
                enemies[i].dead = true;
            }
            // The slot is freed 5000 ms after death whether or not the animation has ended.
            enemies[i].lastTime = GameState.getElapsedTime() + 5000;
            // facing 0 picks the left-facing death row and frame, otherwise the right-facing ones;
            // frameCount is set to the type's cooldown.
            if (enemies[i].facing == 0) {
                enemies[i].frameRow = enemyTypes[enemy.type].attackDamage;
                enemies[i].frame = enemyTypes[enemy.type].ammo;
            } else {
                 enemies[i].frameRow = enemyTypes[enemy.type].attackRange;
                 enemies[i].frame = enemyTypes[enemy.type].reloadTime;
            }
            enemies[i].frameCount = enemyTypes[enemy.type].cooldown;
            enemies[i].firstFrame   = enemies[i].frame;
            enemies[i].ticks  = GameState.getElapsedTime() + enemy.distance;
        } else {
            // An animated enemy that is mid-attack takes damage without being staggered.
            if (enemy.animation != null) {
                if (enemy.action == 2) {
                    return;
                }
            }
            // A hit stops vertical motion and walking and pauses the next AI decision by the
            // type's spawnInterval.
            enemy.speedY = 0;
            enemy.lastTime = GameState.getElapsedTime() + (enemyTypes[enemy.type].spawnInterval);
            enemy.action = 0;
            // A team value of 127 leaves the current frame unchanged on a hit.
            if (enemyTypes[enemy.type].team != 127) {
                if (enemy.facing == 0) {
                    enemy.frameRow = enemyTypes[enemy.type].team;
                    enemy.frame = enemyTypes[enemy.type].speed;
                } else {
                    enemy.frameRow = enemyTypes[enemy.type].startDelay;
                    enemy.frame = enemyTypes[enemy.type].groupId;
                }
            }
            // The hit animation plays at most once per twice spawnInterval. Example: spawnInterval
            // 300 means hits within 600 ms of the last one only stagger.
            if (enemy.deadline < currentTime) {
                enemy.deadline = currentTime + (enemyTypes[enemy.type].spawnInterval * 2);
                if (enemyTypes[enemy.type].lifeLimit != 127) {
                    if (enemy.facing == 0) {
                        enemy.frameRow = enemyTypes[enemy.type].fireRate;
                        enemy.frame = enemyTypes[enemy.type].dropChance;
                    } else {
                        enemy.frameRow = enemyTypes[enemy.type].pierce;
                        enemy.frame = enemyTypes[enemy.type].dropAmount;
                    }
                    enemy.frameCount = enemyTypes[enemy.type].lifeLimit;
                    enemy.firstFrame   = enemy.frame;
                    enemy.ticks  = GameState.getElapsedTime() + SPAWN_GAP;
                    // A freshly spawned enemy that is hit becomes active at once.
                    if (enemy.stage == 8) {
                        enemy.stage = 5;
                    }
                }
            }
        }
    }

    /**
     * Example: level 6 at gameSpeed 3 gives 6 + 6 + 2 = 14 for both waveSize and waveLimit.
     */
    public final void startWave(byte level) {
        this.spawnedCount = 0;
        this.killedCount  = 0;
        this.waveSize = scaleByDifficulty(level);
        this.waveLimit    = this.waveSize;
    }

    /**
     * Picks the live enemy nearest in screen x whose y is strictly within range of y, and returns
     * its offset from the given point. p.x starts at 10000 so any real enemy is nearer; if none
     * qualifies p.x stays 10000. Ties keep the lower slot.
     */
    final Point findNearestOffset(short x, short y, short range) {
        Point p = new Point();
        p.x   = 10000;
        x  = GameState.level.toScreenX(x);
        short currentX;

        for (int i = 0; i < 8; i++) {
            if (enemies[i] != null) {
                if (enemies[i].stage != 0) {
                    if (enemies[i].stage != 2) {
                        // Types whose collidable value is 3 are never chosen.
                        if (enemyTypes[enemies[i].type].collidable != 3) {
                            currentX = GameState.level.toScreenX(enemies[i].x);
                            if (Math.abs(currentX - x) < Math.abs(p.x)) {
                                if (Math.abs(enemies[i].y - y) < range) {
                                    p.x = (short)(currentX - x);
                                    p.y = (short)(enemies[i].y - y);
                                }
                            }
                        }
                    }
                }
            }
        }
        return p;
    }


    /**
     * Freezes spawning for delay ms. After that, update sets GameState.loaded.
     */
    final void setPhaseDelay(int delay) {
        phaseEndTime = GameState.getElapsedTime() + delay;
        phase = CAM_WAIT;
    }

    /**
     * Each case loads one sheet into sprites at the type's index, reusing its Sprite2 object if
     * one exists.
     */
    private boolean loadSprite(byte type) {
        try {
            switch (type) {
                case 0:
                    if (sprites[0] == null) {
                        sprites[0] = new Sprite2();
                    }
                    sprites[0].loadImageScaled("/chars/pig.png", 4, 3);
                    return true;
                case 1:
                case 8:
                case 9:
                case 12:
                case 16:
                case NO_TARGET:
                    // These types use no sheet of their own, so there is nothing to load.
                    return true;
                case 2:
                    if (sprites[2] == null) {
                        sprites[2] = new Sprite2();
                    }
                    sprites[2].loadImageScaled("/chars/a_t.png", 4, 4);
                    return true;
                case 10:
                    if (sprites[10] == null) {
                        sprites[10] = new Sprite2();
                    }
                    sprites[10].loadImageScaled("/chars/tanker.png", 10, 1);
                    return true;
                case MFOOT:
                    if (sprites[MFOOT] == null) {
                        sprites[MFOOT] = new Sprite2();
                    }
                    sprites[MFOOT].loadImageScaled("/chars/plantmech.png", 9, 1);
                    return true;
                default:
                    break;
            }
            // A type with no case returns false, and init then returns false.
            return false;
        } catch (Exception e) {
            // A load error is shown to the player but still reported as success, so init carries
            // on.
            GameState.showError("Failed to load enemy: " + type + " :" + e.getMessage());
            return true;
        }
    }

    /**
     * Levels 0 to 2 are never scaled. Speeds 0 to 4 multiply by about 1, 1.5, 2, 2.33 and 3, with
     * integer division. Example: level 5 at speed 1 gives 5 + 2 = 7. Results above 127 wrap in the
     * byte cast: 50 at speed 4 gives 150, stored as -106. An unknown speed leaves the level
     * unchanged.
     */
    private static byte scaleByDifficulty(byte level) {
        if (level <= 2) return level;
        switch (GameState.gameSpeed) {
            case 0:
                return level;
            case 1:
                return (byte)(level + level / 2);
            case 2:
                return (byte)(level + level);
            case 3:
                return (byte)(level + level + level / 3);
            case 4:
                return (byte)(level * 3);
        }
        return level;
    }

    /**
     * A count of 1 stays 1 at every speed; otherwise speeds 0 to 4 add 0, 1, 1, 2 and 3.
     */
    private static int scaleUpCount(int count) {
        if (count == 1) return 1;
        switch (GameState.gameSpeed) {
            case 0:
                return count;
            case 1:
                return count + 1;
            case 2:
                return count + 1;
            case 3:
                return count + 2;
            case 4:
                return count + 3;
        }
        return count;
    }

    /**
     * Example for 500: speeds 0 to 4 give 500, 334, 250, 166 and 125; a count of 1 is never
     * reduced.
     */
    private static int scaleDownCount(int count) {
        if (count == 1) return 1;
        switch (GameState.gameSpeed) {
            case 0:
                return count;
            case 1:
                return count - count / 3;
            case 2:
                return count / 2;
            case 3:
                return count / 3;
            case 4:
                return count / 4;
        }
        return count;
    }

    /**
     * Runs once per non-final death. At most 7 kills in a row are skipped, since idleTicks 7
     * forces the next call through.
     */
    private void dropItem(Sprite enemy) {
        // usually wait a few more kills before dropping something
        if (GameState.randomInt(4) != 0 && idleTicks <= 6) {
            idleTicks++;
            return;
        }
        attemptCount++;
        idleTicks = 0;

        // max bounds the random choice below: 7 before level 4, 8 for levels 4 to 8, 13 for 9 to
        // 11, 8 for 12, 13, 16 and 17, and 9 otherwise.
        int act = 0;
        int max = 9;
        byte lvl;
        if ((lvl = GameState.scriptRunner.currentLevel) < 4) {
            max = 7;
        } else if (lvl < 9) {
            max = 8;
        } else if (lvl >= 9 && lvl <= 11) {
            max = 13;
        } else if ((lvl >= 12 && lvl <= 13)
            || (lvl >= 16 && lvl <= 17)) {
            max = 8;
        }

        // From the third drop, while none of act 1, 2, 3 or 13 has been chosen, one of act 1 or 3
        // is forced.
        if (attemptCount >= 3 && !hasFired) {
            switch (GameState.randomInt(2)) {
                case 0:
                    act = 1;
                    hasFired = true;
                    break;
                case 1:
                    act = 3;
                    hasFired = true;
                    break;
            }
        } else {
            // With max 7 only cases 0 to 6 can occur, so act 13 and 14 need a higher max.
            switch (GameState.randomInt(max)) {
                case 0:
                    act = 4;
                    break;
                case 1:
                    act = 0;
                    break;
                case 2:
                    act = 1;
                    hasFired = true;
                    break;
                case 3:
                    act = 2;
                    hasFired = true;
                    break;
                case 4:
                    act = 3;
                    hasFired = true;
                    break;
                case 5:
                    act = 11;
                    break;
                case 6:
                    act = 4;
                    break;
                case 7:
                    act = 13;
                    hasFired = true;
                    break;
                case 8:
                    act = 14;
                    break;
                case 9:
                    act = 14;
                    break;
                case 10:
                    act = 14;
                    break;
                case 11:
                    act = 14;
                    break;
                case 12:
                    act = 14;
                    break;

            }
        }

        // act is passed as the third argument of spriteManager.spawn, at the dead enemy's
        // position.
        GameState.spriteManager.spawn((byte) 1, (byte) 1, (byte) act,
            enemy.x,
            enemy.y, null);
    }

    /**
     * Steps a frame loop of frameCount frames from firstFrame, distance ms each. Example:
     * firstFrame 4, frameCount 3 gives 4, 5, 6, 4. A count of 0 freezes the loop and a count of 1
     * holds on firstFrame.
     */
    private static void animate(Sprite enemy) {
        // Step trace: frame 6, firstFrame 4, frameCount 3 gives (6 + 1 - 4) % 3 = 0, so frame 4. A
        // frame below firstFrame is pulled back in: frame 2 gives |(-1) % 3| = 1, so frame 5.
        if (enemy.frameCount == 0) {
            return;
        } else if (enemy.frameCount == 1) {
            enemy.frame = enemy.firstFrame;
        } else {
            if (enemy.ticks < GameState.getElapsedTime()) {
                if (enemy.animation != null) {
                    // An attacking enemy with an Animation holds one frame past firstFrame.
                    if (enemy.action == 2) {
                        enemy.frame = (byte)(enemy.firstFrame + 1);
                        return;
                    }
                }
                enemy.frame = (byte)(enemy.firstFrame + Math.abs((enemy.frame + 1
                    - enemy.firstFrame) % enemy.frameCount));
                enemy.ticks = GameState.getElapsedTime() + enemy.distance;
            }
        }
    }

    /**
     * AI for one enemy. action: 0 idle, 1 walking, 2 attacking. lastTime is when the
     * next decision is due. Dying enemies only run updateDying.
     */
    private void updateEnemy(Sprite enemy) {
        int dist;
        // Computed before the dying check, and used by the attack code at the end of this method.
        short enemyX = GameState.level.toScreenX(enemy.x);
        if (enemy.stage == 2) {
            updateDying(enemy);
            return;
        }
        if (enemy.animation != null) {
            enemy.animation.update();
        }
        // Decisions run only when lastTime has passed; the movement and attack code below runs
        // every frame.
        if (enemy.lastTime < currentTime) {
            // spawn sets lastTime to 0, so the first update after spawning turns the enemy active.
            if (enemy.stage == 8) {
                enemy.stage = 5;
                enemy.lastTime = 0;
            } else if (enemy.action == 2) {
                // After an attack, collidable 1 turns back toward the player's side once ammo is
                // above 0; collidable 2 does so only with ammo above 1 and on a coin flip. Both
                // then wait 2200 to 4400 ms, and other cases walk on in their old direction.
                if ((enemyTypes[enemy.type].collidable == 1)
                    && (enemy.ammo > 0)) {
                    faceTarget(enemy);
                    enemy.lastTime = currentTime + 2200 + GameState.randomInt(2200);
                    enemy.ammo = 0;
                } else if ((enemyTypes[enemy.type].collidable == 2)
                        && (enemy.ammo > 1)
                        && GameState.randomInt(2) == 1) {
                    faceTarget(enemy);
                    enemy.lastTime = currentTime + 2200 + GameState.randomInt(2200);
                    enemy.ammo = 0;
                } else {
                    enemy.action = 1;
                    enemy.frameCount     = enemyTypes[enemy.type].walkFrames;
                    setDirection(enemy, enemy.direction);
                    enemy.lastTime  = currentTime + 200 + GameState.randomInt(400);
                }
            } else {
                // Vertical motion reschedules the next decision, but the rest of this branch still
                // runs.
                if (enemy.speedY != 0) {
                    enemy.lastTime  = currentTime + 200 + GameState.randomInt(400);
                }

                if (enemy.stage == 5) {

                    enemyX = GameState.level.toScreenX(enemy.x);
                    dist = px - enemyX;
                    // Steering only happens within maxDistance of the player, measured in screen
                    // x.
                    if (Math.abs(dist) < maxDistance) {
                        steerTo(enemy, px, py);
                    }
                    // attackFrames is the horizontal reach and idleFrames the inner distance;
                    // inside idleFrames the enemy walks toward the player's side for 600 to 2600
                    // ms instead of attacking.
                    if (Math.abs((px - enemyX)) < (0 + enemyTypes[enemy.type].attackFrames)) {
                        if (Math.abs(dist) < (0 + enemyTypes[enemy.type].idleFrames)) {
                            if (enemyX < px) {
                                setDirection(enemy, (byte) 1);
                            } else {
                                setDirection(enemy, (byte) 0);
                            }
                            enemy.action = 1;
                            enemy.lastTime = currentTime + 600 + GameState.randomInt(2000);
                        } else {
                            // Between the two distances the enemy attacks only when isInLine
                            // holds; otherwise it walks and decides again 100 ms later.
                            boolean inLine = isInLine(enemy);
                            enemy.action = 0;
                            if (!inLine) {
                                enemy.frameCount = enemyTypes[enemy.type].walkFrames;
                                enemy.lastTime  = currentTime + 100;
                                enemy.action = 1;
                            } else {
                                // in line with the player: attack
                                if ((enemyX - px) < 0) {
                                    enemy.direction = 1;
                                } else {
                                    enemy.direction = 0;
                                }
                                setAnimation(enemy, enemy.direction);
                                if (enemy.animation == null) {
                                    // A score of 255 means no projectile; such enemies hurt the
                                    // player in the melee check at the end of this method.
                                    if (enemy.score != 255) {
                                        GameState.spriteManager.spawn(enemy.direction, (byte) 1,
                                            (byte) enemy.score,
                                            enemy.x, enemy.y, null);
                                    }
                                } else {
                                    enemy.animation.start();
                                }
                                enemy.ammo++;
                                enemy.ticks  = GameState.getElapsedTime() + SPAWN_GAP;
                                enemy.action = 2;
                                // Attack length is armor frames times ms per frame plus
                                // scoreValue. Example: armor 4, distance 70, scoreValue 300 gives
                                // 580 ms.
                                enemy.lastTime = GameState.getElapsedTime();
                                enemy.lastTime = enemy.lastTime
                                    + (enemyTypes[enemy.type].armor * enemy.distance);
                                enemy.lastTime = enemy.lastTime
                                    + enemyTypes[enemy.type].scoreValue;
                                // gems 0 allows one melee hit for this attack.
                                enemy.gems = 0;
                            }
                        }
                    } else {
                        // Out of reach, the enemy keeps walking in its current direction.
                        setDirection(enemy, enemy.direction);
                        enemy.action = 1;
                    }
                }
            }
        }

        // Walking: the step is frameDelta / hp, so hp acts as a slowness divisor. Example:
        // frameDelta 60 and hp 3 moves 20 px. Directions are 0 left, 1 right, 2 up, 3 down, 4
        // right-up, 5 right-down, 6 left-up, 7 left-down. facing is 0 left and 1 right.
        if (enemy.action == 1) {
            eX = enemy.x;
            eY = enemy.y;
            dist = (int) (GameState.frameDelta / enemy.hp);
            enemy.frameCount = enemyTypes[enemy.type].walkFrames;
            if (enemy.direction == 1) {
                enemy.frameRow = enemyTypes[enemy.type].startDelay;
                // coins keeps the last horizontal row so straight up or down movement keeps the
                // sprite's facing.
                enemy.coins = enemy.frameRow;
                enemy.facing = 1;
                enemy.x += dist;
            } else if (enemy.direction == 4) {
                enemy.frameRow = enemyTypes[enemy.type].startDelay;
                enemy.coins = enemy.frameRow;
                enemy.x += dist;
                enemy.y -= dist;
                enemy.facing = 1;
            } else if (enemy.direction == 5) {
                enemy.frameRow = enemyTypes[enemy.type].startDelay;
                enemy.coins = enemy.frameRow;
                enemy.x += dist;
                enemy.y += dist;
                enemy.facing = 1;
            } else if (enemy.direction == 7) {
                enemy.frameRow = enemyTypes[enemy.type].team;
                enemy.coins = enemy.frameRow;
                enemy.x -= dist;
                enemy.y += dist;
                enemy.facing = 0;
            } else if (enemy.direction == 6) {
                enemy.frameRow = enemyTypes[enemy.type].team;
                enemy.coins = enemy.frameRow;
                enemy.x -= dist;
                enemy.y -= dist;
                enemy.facing = 0;
            } else if (enemy.direction == 0) {
                enemy.frameRow  = enemyTypes[enemy.type].team;
                enemy.x -= dist;
                enemy.coins = enemy.frameRow;
                enemy.facing = 0;
            } else if (enemy.direction == 2) {
                enemy.frameRow = enemy.coins;
                enemy.y -= dist;
            } else if (enemy.direction == 3) {
                enemy.frameRow  = enemy.coins;
                enemy.y += dist;
            }

            animate(enemy);

            // blocked: step back and pick a random direction
            if (!GameState.level.isPassable(enemy.x, enemy.y)) {
                enemy.x = eX;
                enemy.y = eY;
                enemy.direction = (byte) GameState.randomInt(8);
                enemy.lastTime = currentTime + 100 + GameState.randomInt(800);
            }
        } else if (enemy.action == 2) {
            // Directions 2 and 3 leave facing as it was.
            switch (enemy.direction) {
            case 0:
            case 6:
            case 7:
                enemy.facing = 0;
                break;
            case 1:
            case 4:
            case 5:
                enemy.facing = 1;
                break;
            }

            // && binds tighter than ||, so this tests the left range for facing 0 or the right
            // range for facing 1; the attack plays until frame + 1 reaches the start frame plus
            // armor.
            if ((enemy.facing == 0)
                && (enemy.frame + 1 < (enemyTypes[enemy.type].stunTime + enemyTypes[enemy.type].armor))
                || (enemy.facing == 1)
                && (enemy.frame + 1 < (enemyTypes[enemy.type].knockback + enemyTypes[enemy.type].armor))) {
                animate(enemy);
            } else {
                // Melee damage is applied only after the attack animation ends, only when the
                // player is within attackFrames but not within idleFrames and in line; gems then
                // blocks a second hit in the same attack.
                if (enemy.score == 255) {
                    if (enemy.gems == 0) {
                        if (Math.abs(enemyX - px) < (0 + enemyTypes[enemy.type].attackFrames)) {
                            if (Math.abs(enemyX - px) < (0 + enemyTypes[enemy.type].idleFrames) == false) {
                                if (isInLine(enemy)) {
                                     GameState.player.changeHealth(-enemyTypes[enemy.type].moveFrames);
                                }
                            }
                            enemy.gems = 1;
                        }
                        // ammo grows on each frame here while gems is 0, and feeds the collidable
                        // checks above.
                        enemy.ammo++;
                    }
                } else {
                    // Ranged enemies return to the walking frame count; action stays 2 until
                    // lastTime passes.
                    enemy.frameCount = enemyTypes[enemy.type].walkFrames;
                }
            }
        }
    }

    /**
     * AI for a turret. Its death removes it at once with one effect instead of running
     * updateDying. Otherwise, while on screen, it fires every 400 ms left, right or down, using
     * ±30 px as the dead zone.
     */
    private void updateTurret(Sprite enemy) {
        short enemyX;
        byte animID;
        if (enemy.stage == 2) {
            enemy.stage = 0;
            // A turret is freed here, so aliveCount is lowered here and not in updateDying.
            aliveCount--;
            GameState.spriteManager.spawn((byte) 1, (byte) 0, (byte) 12,
                enemy.x,
                enemy.y, null);
            return;
        }
        // With level power off turrets do nothing.
        if (GameState.level.powerOn == 0) {
            return;
        }
        enemyX = GameState.level.toScreenX(enemy.x);
        // Turrets only fire when within one screen width of the player in screen x.
        if (Math.abs(enemyX - px) > GameState.screenWidth) {
            return;
        }
        if (enemy.lastTime < currentTime) {
            enemy.lastTime = currentTime + 400;
            // Example: enemyX - px of 45 fires left with frame 0 and animID 7; -45 fires right;
            // anything from -30 to 30 fires down.
            if (enemyX - px > 30) {
                enemy.direction = 0;
                enemy.frame = 0;
                animID = 7;
            } else if (enemyX - px < -30) {
                enemy.direction = 1;
                enemy.frame = 2;
                animID = 5;
            } else {
                enemy.direction = 3;
                enemy.frame = 1;
                animID = 3;
            }

            // The projectile starts 5 px below the turret and uses the turret's score as its type
            // argument.
            GameState.spriteManager.spawn(animID, (byte) 1, (byte) enemy.score,
                enemy.x,
                (short)(enemy.y + 5), null);
        }
    }

    /**
     * Directions 2 and 3 change only direction and frameCount, keeping the current first frame.
     */
    private void setDirection(Sprite enemy, byte direction) {
        enemy.direction = direction;
        enemy.frameCount  = enemyTypes[enemy.type].walkFrames;
        switch (direction) {
        case 0:
        case 6:
        case 7:
            enemy.firstFrame = enemyTypes[enemy.type].speed;
            break;
        case 1:
        case 4:
        case 5:
            enemy.firstFrame = enemyTypes[enemy.type].groupId;
            return;
        }
    }

    /**
     * In line means within 16 px of the player's y, bounds included. Example: py 100 accepts y
     * from 84 to 116.
     */
    private boolean isInLine(Sprite enemy) {
        boolean inLine = true;
        if (enemy.y < py - 16) {
            inLine = false;
        } else if (enemy.y > py + 16) {
            inLine = false;
        }
        return inLine;
    }

    /**
     * Dying: zOrder drops 4 per frame. The death animation plays, then finishDeath runs. The
     * slot is freed when the 5 s set in damageEnemy runs out.
     */
    private void updateDying(Sprite enemy) {
        // Once zOrder goes below 0 it is set back to 0 on a passable spot, or otherwise held at no
        // less than startY.
        enemy.zOrder -= 4;
        if (enemy.zOrder < 0) {
            if (GameState.level.isPassable(enemy.x, enemy.y)) {
                enemy.zOrder = 0;
            } else if (enemy.zOrder < GameState.level.getStartY()) {
                enemy.zOrder = GameState.level.getStartY();
            }
        }

        // Example: firstFrame 10 and frameCount 4 run frames 10 to 12 through animate, and
        // finishDeath runs once frame 13 is reached.
        if (enemy.frame + 1 < enemy.frameCount + enemy.firstFrame) {
            animate(enemy);
        } else {
            enemy.animation = null;
            finishDeath(enemy);
        }

        // The slot is freed by the 5 s timer even if the animation is still running.
        if (enemy.lastTime < currentTime) {
            enemy.stage = DEAD;
            aliveCount--;
        }
    }

    /**
     * energy makes this run only once per death, even though updateDying calls it every frame
     * after the animation ends.
     */
    private void finishDeath(Sprite enemy) {
        if (enemy.energy == 0) {
            enemy.energy = 1;
        } else {
            return;
        }

        // Only the last enemy of the wave runs the killAll action: 0 spawns an item of act 6,
        // survival waits 3000 ms before setting loaded, campaign ends the timer; other values do
        // nothing.
        if (enemy.dead) {
            switch (GameState.scriptRunner.killAll) {
            case 0:
                GameState.spriteManager.spawn((byte) 1,
                    (byte) 1,
                    (byte) 6,
                    enemy.x,
                    enemy.y, null);
                break;
            case MODE_SURVIVAL:
                setPhaseDelay(3000);
                break;
            case MODE_CAMPAIGN:
                GameState.scriptRunner.finishTimer();
                break;
            }
        } else {
            // killedCount is read when the animation ends, so later kills can change which branch
            // runs. In a survival boss wave, the non-last death that sees waveLimit - 1 kills
            // starts the same 3000 ms delay.
            if (killedCount == (waveLimit - 1)) {
                if (spawnOdds == 255) {
                    if (GameState.scriptRunner.killAll == MODE_SURVIVAL) {
                        setPhaseDelay(3000);
                    }
                }
            }
            dropItem(enemy);
        }
    }

    /**
     * Walks toward the player's side: right if the enemy is left of the player in screen x,
     * otherwise left.
     */
    private void faceTarget(Sprite enemy) {
        if (GameState.level.toScreenX(enemy.x) < px) {
            setDirection(enemy, (byte) 1);
        } else {
            setDirection(enemy, (byte) 0);
        }
        enemy.action = 1;
    }

    private void steerTo(Sprite enemy, short targetX, short targetY) {
        short distX = (short)(GameState.level.toScreenX(enemy.x) - targetX);
        short distY;
        // Within 9 px vertically the enemy moves straight sideways; otherwise diagonally, upward
        // when it is below the target. Example: distX -40 and distY 20 picks 4, right and up. A
        // distX of 0 counts as the target being on the left.
        if ((distY = (short)(enemy.y - targetY)) < 10 && distY > -10) {
            if (distX < 0) {
                setDirection(enemy, (byte) 1);
            } else {
                setDirection(enemy, (byte) 0);
            }
        } else {
            if (distX < 0) {
                if (distY > 0) {
                    setDirection(enemy, (byte) 4);
                } else {
                    setDirection(enemy, (byte) 5);
                }
            } else {
                if (distY > 0) {
                    setDirection(enemy, (byte) 6);
                } else {
                    setDirection(enemy, (byte) 7);
                }
            }
        }
    }

    /**
     * Direction 1 uses the right-facing attack row and frame, 0 the left-facing ones; other
     * directions keep the current frame. frameCount becomes armor, matching the end-of-attack test
     * in updateEnemy.
     */
    private void setAnimation(Sprite enemy, byte direction) {
        if (direction == 1) {
            enemy.frameRow = enemyTypes[enemy.type].canSwim;
            enemy.frame   = enemyTypes[enemy.type].knockback;
        } else if (direction == 0) {
            enemy.frameRow = enemyTypes[enemy.type].canFly;
            enemy.frame  = enemyTypes[enemy.type].stunTime;
        }
        enemy.firstFrame  = enemy.frame;
        enemy.frameCount = enemyTypes[enemy.type].armor;
    }

    /**
     * Lasts until the next init, which resets range from the script runner.
     */
    final void setRange(int range) {
        this.range = range;
    }

    final int remainingCount() {
        // Turret kills are not in killedCount. Example: waveSize 14 with 9 counted kills leaves 5.
        return waveSize - killedCount;
    }
}
