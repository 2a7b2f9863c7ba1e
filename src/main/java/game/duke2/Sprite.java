package game.duke2;

/**
 * Holds per-sprite motion, animation and counter fields. The attached Cell is tagged as kind 2 at
 * construction.
 */
final class Sprite
{

	Sprite2 tile = null;
	public long ticks;
	public long lastTime;
	public long deadline;
	public int hp;
	public short frameWidth;
	public short frameHeight;
	public short speedX;
	public short speedY;
	public byte state;
	public byte direction;
	public byte animFrame;
	public byte stunTimer = 0;
	public byte lives = 0;
	public byte health;
	public byte shield;
	public byte energy;
	public byte mana;
	public short score;
	public byte keys;
	public byte coins;
	public byte gems;
	public byte ammo;
	public short distance;

	public boolean dead = false;
	public Animation animation;
	public short zOrder;
	public boolean visible = false;

	Cell stats = new Cell();

	public Sprite()
	{

		this.stats.kind = 2;
	}
}
