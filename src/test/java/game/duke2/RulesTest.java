package game.duke2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Rules of the pure classes, run on the plain JVM: they read no resources. */
public class RulesTest
{
	/** Touching at the left or top edge is apart, at the right or bottom edge overlapping. */
	@Test
	public void rectEdges()
	{
		// The rect is at x 10, y 10, 20 wide and 20 high, so its edges are at 10 and 30.
		Rect r = new Rect(10, 10, 20, 20);
		// This one ends at x 10, the left edge, so it counts as apart.
		assertFalse(r.intersects((short)0, (short)10, (short)10, (short)5));
		// This one starts at x 30, the right edge, so it counts as overlapping.
		assertTrue(r.intersects((short)30, (short)10, (short)5, (short)5));
		assertFalse(r.intersects((short)10, (short)0, (short)5, (short)10));
		assertTrue(r.intersects((short)10, (short)30, (short)5, (short)5));
		// contains excludes both x edges, 10 and 30, although intersects counts 30.
		assertFalse(r.contains((short)10, (short)15));
		assertTrue(r.contains((short)11, (short)15));
		assertFalse(r.contains((short)30, (short)15));

		Rect band = new Rect(0, 0, 40, 10);
		// At y 5, x 6 is inside the slanted band, while x 5 and x 35 are not.
		assertTrue(band.containsSlanted((short)6, (short)5));
		assertFalse(band.containsSlanted((short)5, (short)5));
		assertFalse(band.containsSlanted((short)35, (short)5));
	}

	/**
	 * Takes y first, then x.
	 */
	private static Cell cell(int y, int x)
	{
		Cell c = new Cell();
		c.offsetY = (short)y;
		c.offsetX = (short)x;
		return c;
	}

	/** Sorted by offsetY then offsetX, -1 among the 0s; a second insert never links a cycle. */
	@Test
	public void renderQueueOrder()
	{
		RenderQueue queue = new RenderQueue();
		Cell a = cell(1, 50), b = cell(0, 30), c = cell(-1, 20), d = cell(1, 10);
		queue.insert(a);
		queue.insert(b);
		queue.insert(c);
		queue.insert(d);
		// Re-inserting d with a new offsetY leaves it where it first went, and the list still ends
		// in null.
		d.offsetY = -5;
		queue.insert(d);
		assertTrue(queue.head == c && c.next == b && b.next == d && d.next == a && a.next == null);
	}

	/** Each pickup adds the refill, capped at the weapon's maximum; an empty weapon is armed. */
	@Test
	public void ammoCaps()
	{
		Player player = new Player();
		// Two pistol pickups reach 200, and the third stops at the 250 maximum.
		player.addAmmo((byte)0);
		player.addAmmo((byte)0);
		assertEquals(200, player.weapons[0].ammo);
		player.addAmmo((byte)0);
		assertEquals(250, player.weapons[0].ammo);
		// Weapon 2 was empty, so its pickup also selects it.
		player.addAmmo((byte)2);
		assertEquals(8, player.weapons[2].ammo);
		assertEquals(2, player.weaponIndex);
	}

	/** Health stays within 0 and 50; at 0 the player dies once and later changes are ignored. */
	@Test
	public void healthBounds()
	{
		Player player = new Player();
		player.reset();
		// Adding 20 to a full bar is capped at 50.
		player.changeHealth(20);
		assertEquals(50, player.health);
		// Health falls to 0, not -10, and the death state starts.
		player.changeHealth(-60);
		assertEquals(0, player.health);
		assertEquals(Player.DAMAGED, player.animState);
		player.changeHealth(10);
		assertEquals(0, player.health);
	}

	/** The lock timer: off, counting down, expired, and finished, which stays. */
	@Test
	public void lockTimerStates() throws Exception
	{
		ScriptRunner script = new ScriptRunner();
		assertEquals(0, script.getTimerState());
		// startTimer is private, so it is called by reflection. The argument is in ms, and the
		// duration reads back as 1 s.
		Method start = ScriptRunner.class.getDeclaredMethod("startTimer", long.class);
		start.setAccessible(true);
		start.invoke(script, 1000L);
		assertEquals(1, script.getTimerState());
		assertEquals(1, script.getTimerDuration());
		while (script.getTimerState() == 1)
		{
			Thread.sleep(2);
			// The timer reads the frame time, so the loop must advance it or it would never end.
			GameState.updateFrameTime();
		}
		assertEquals(2, script.getTimerState());
		assertEquals(0, script.getTimerSeconds());
		script.finishTimer();
		assertEquals(3, script.getTimerState());
	}

	/** showText's y: 0 is the bottom line, -1 the centre, -2 under the title, others as given. */
	@Test
	public void cutsceneTextSentinels() throws Exception
	{
		// showText reads these statics. With a height of 176, the bottom line is 151 and the line
		// under the title is 27.
		GameState.screenHeight = 176;
		GameState.centerY = 88;
		Cutscene scene = new Cutscene();
		int[][] cases = {{0, 151}, {-1, 88}, {-2, 27}, {60, 60}};
		java.lang.reflect.Field y = Cutscene.class.getDeclaredField("textY");
		y.setAccessible(true);
		for (int[] c : cases)
		{
			scene.showText("x", c[0]);
			assertEquals(c[1], y.getShort(scene));
		}
	}
}
