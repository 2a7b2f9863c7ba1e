package game.duke2;

/**
 * A 3D position vector packed into 16-bit shorts with a flags byte and an active flag.
 */
final class Vector3
{

	/**
	 * X position component.
	 */
	short posX = 0;

	/**
	 * Y position component.
	 */
	short posY = 0;

	/**
	 * Z position component.
	 */
	short posZ = 0;

	/**
	 * Flags byte.
	 */
	byte flags = 0;

	/**
	 * Whether this vector is active.
	 */
	boolean active = true;
}
