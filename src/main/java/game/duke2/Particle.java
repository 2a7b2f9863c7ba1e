package game.duke2;

/**
 * One actor group moved by a cutscene: the level animation group it moves, its velocity in px
 * per 100 ms and the offset reached so far.
 */
final class Particle
{
	short group;
	short velX;
	short velY;
	/**
	 * At a velocity of 20 px per 100 ms, a 50 ms frame adds 10 px to the offset.
	 */
	short offsetX;
	short offsetY;
}
