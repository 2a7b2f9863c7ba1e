package game.duke2;

/**
 * One entity placed in a level: its position, sprite id, group and a visible flag.
 */
final class LevelObject
{

	/**
	 * X position component.
	 */
	short x = 0;

	/**
	 * Y position component.
	 */
	short y = 0;

	/**
	 * Sprite id, the index into the level's sprite cache.
	 */
	short spriteId = 0;

	/**
	 * Group, which chooses the entity's offset animation or hands it to another manager.
	 */
	byte group = 0;

	/**
	 * Whether drawLevel draws this entity.
	 */
	boolean visible = true;
}
