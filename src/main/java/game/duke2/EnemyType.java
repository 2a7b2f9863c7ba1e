/*
 * Builds a fixed set of enemy stats from a single type code. All state is public mutable fields
 * with no methods, so callers read and change them directly. Values are set in three layers: the
 * field initializers, then the constructor's shared defaults, then the per-type switch. Each later
 * layer overrides the earlier one, so an instance ends with the switch value if there is one and
 * otherwise the constructor default. The initializer only counts for fields the constructor never
 * assigns.
 */
package game.duke2;

final class EnemyType {
    public short hitPoints;
    public byte walkFrames;
    public byte team = 1;
    public byte startDelay = 0;
    public byte groupId = 0;
    public byte speed = 0;
    public byte attackRange;
    public byte attackDamage;
    public byte cooldown;
    public byte canFly = 0;
    public byte canSwim = 0;
    public byte armor;
    public byte knockback;
    public byte stunTime;
    public byte ammo = 0;
    public byte reloadTime = 0;
    public short scoreValue = 1000;
    public byte width = 16;
    public byte lifeLimit = 127;
    /**
     * dropChance and dropAmount have no initializer or shared default, so they stay zero for every
     * type except 10 and 11.
     */
    public byte dropChance;
    public byte dropAmount;
    public byte fireRate = 0;
    public byte pierce = 0;
    public short spawnInterval = 400;
    public byte attackFrames = 0;
    public byte idleFrames = 0;
    public short height = 70;
    /**
     * This initializer never survives, because the constructor sets 90 first. Only types 0 (200),
     * 10 and 11 (5000) and 13 (750) end with a different value.
     */
    public short rewardValue = 5000;
    /**
     * No case assigns moveFrames, so every instance ends with the constructor's 3, never this 5.
     */
    public byte moveFrames = 5;
    public byte collidable = 1;
    public byte sound;
    /**
     * Both active and ageTicks are reset to false and 0 in the constructor, and nothing in this
     * class changes them afterwards.
     */
    public boolean active = false;
    public short ageTicks = (short) 0;

    /**
     * The type code is a signed byte, so negative codes fall to the default branch like any other
     * unlisted code.
     */
    public EnemyType(byte unitType) {
        // Shared defaults; the type-specific values below override some of them.
        startDelay = 0;
        team = 1;
        speed = 0;
        groupId = 0;
        ammo = 0;
        reloadTime = 0;
        scoreValue = 1000;
        width = 16;
        lifeLimit = 127;
        fireRate = 0;
        pierce = 0;
        spawnInterval = 400;
        attackFrames = 0;
        idleFrames = 0;
        height = 70;
        rewardValue = 90;
        moveFrames = 3;
        collidable = 1;
        active = false;
        ageTicks = 0;
        // Type codes 1, 8, 9, 12, 16 and any unlisted code fall through with only the shared
        // defaults, leaving hitPoints, walkFrames, armor and the other unset fields at zero.
        switch (unitType) {
            // Type 0 sets team to 0, overriding the shared default of 1.
            case 0:
                hitPoints = 6;
                walkFrames = 2;
                speed = 2;
                groupId = 0;
                team = 0;
                attackRange = 2;
                attackDamage = 2;
                cooldown = 4;
                canFly = 1;
                canSwim = 1;
                armor = 2;
                knockback = 0;
                stunTime = 2;
                attackFrames = 50;
                idleFrames = 18;
                rewardValue = 200;
                collidable = 0;
                break;
            case 1:
                break;
            case 2:
                hitPoints = 3;
                walkFrames = 3;
                cooldown = 4;
                attackRange = 2;
                attackDamage = 3;
                armor = 1;
                canFly = 1;
                canSwim = 0;
                knockback = 3;
                stunTime = 3;
                attackFrames = 60;
                idleFrames = 28;
                scoreValue = 300;
                width = 16;
                collidable = 0;
                break;
            case 8:
                break;
            case 9:
                break;
            // Types 10 and 11 share hitPoints 150, ammo 6, reloadTime 6, lifeLimit 1,
            // spawnInterval 100 and rewardValue 5000. They differ in walkFrames, groupId,
            // cooldown, armor, stunTime, drop values, idleFrames and width.
            case 10:
                walkFrames = 1;
                speed = 0;
                groupId = 1;
                cooldown = 4;
                reloadTime = 6;
                ammo = 6;
                armor = 2;
                knockback = 4;
                stunTime = 2;
                lifeLimit = 1;
                dropChance = 6;
                dropAmount = 1;
                team = 0;
                hitPoints = 150;
                attackFrames = 64;
                idleFrames = 18;
                collidable = 1;
                rewardValue = 5000;
                width = 16;
                scoreValue = 800;
                spawnInterval = 100;
                break;
            case 11:
                walkFrames = 3;
                speed = 0;
                groupId = 3;
                cooldown = 3;
                reloadTime = 6;
                ammo = 6;
                armor = 1;
                knockback = 4;
                stunTime = 1;
                lifeLimit = 1;
                dropChance = 2;
                dropAmount = 5;
                team = 0;
                hitPoints = 150;
                attackFrames = 64;
                idleFrames = 30;
                collidable = 1;
                rewardValue = 5000;
                width = 10;
                scoreValue = 800;
                spawnInterval = 100;
                break;
            case 12:
                break;
            case 13:
                hitPoints = 15;
                // Byte.MAX_VALUE is 127, a team value distinct from the 0 and 1 that the other
                // types end with.
                team = Byte.MAX_VALUE;
                walkFrames = 1;
                attackRange = 0;
                attackDamage = 0;
                cooldown = 0;
                canFly = 1;
                canSwim = 0;
                armor = 0;
                knockback = 3;
                stunTime = 3;
                rewardValue = 750;
                break;
            // Type 14 never sets team or rewardValue, so it keeps the shared team 1 and reward 90.
            case 14:
                hitPoints = 1;
                walkFrames = 1;
                attackRange = 0;
                attackDamage = 0;
                cooldown = 0;
                canFly = 1;
                canSwim = 0;
                armor = 0;
                knockback = 3;
                stunTime = 3;
                break;
            case 15:
                hitPoints = 1;
                walkFrames = 2;
                team = 0;
                // This assignment repeats the shared default of 0, so type 15's startDelay matches
                // every other type.
                startDelay = 0;
                attackRange = 0;
                attackDamage = 0;
                cooldown = 2;
                canFly = 1;
                canSwim = 0;
                armor = 0;
                knockback = 3;
                stunTime = 3;
                ammo = 2;
                // This is the only type whose collidable ends at a value other than 0 or 1.
                collidable = 3;
                break;
            case 16:
                break;
            default:
                break;
        }
    }
}
