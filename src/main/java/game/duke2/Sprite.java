/*
 * Plain per-object record whose public fields other classes read and write directly; it has no
 * behaviour of its own except that each sprite gets its own Cell, created with kind 2.
 */
package game.duke2;

final class Sprite
{

	Sprite2 tile = null;
	public long ticks;
	public long lastTime;
	public long deadline;
	public int hp;
	public short hitPoints;
	public short x;
	public short y;
	public short speedY;
	public byte frame;
	public byte direction;
	public byte type;
	public byte stage = 0;
	public byte frameRow = 0;
	public byte frameCount;
	public byte action;
	public byte energy;
	public byte firstFrame;
	public short score;
	public byte facing;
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
