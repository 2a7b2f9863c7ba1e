/*
 * Tests game rules against the game's real resources: script parsing, level loading with its solid
 * checks, and enemy damage and death. One game start serves every test, and each game class is
 * reached by name through Host. Calls that touch state the frame thread also reads, such as the
 * script runner, the enemy manager or GameState.level, run under the canvas lock so that no frame
 * runs halfway through them.
 */
package game.duke2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules that read the game's resources, so they run in the host. */
public class HostRulesTest
{
	/**
	 * Runs once for the whole class, so that the player, the enemy manager and the script runner
	 * exist before any test uses them.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		// Waits for the main menu, where frames step nothing, so the tests can drive the
		// subsystems directly.
		Host.startToMenu();
	}

	/** Comments and blank lines are skipped, fields split at '|', and 65 commands fit. */
	@Test
	public void scriptParsing() throws Exception
	{
		Object script = Host.get("GameState.scriptRunner");
		// Script 9 is the parser test's script from the test data on the host's class path; a true
		// result means it loaded.
		assertTrue((Boolean)Host.locked(script, "loadScript", (byte)9));
		// The count includes the empty last entry, index 65, along with the commands before it.
		assertEquals(66, Host.field(script, "lineCount"));
		String[] lines = (String[])Host.field(script, "lines");
		assertEquals("set_spawn_odds|7", lines[0]);
		assertEquals("set_kill_all|2", lines[62]);
		assertEquals("set_kill_all|1", lines[64]);
		assertEquals("", lines[65]);
		// splitNextLine reads on from the first line, so consecutive calls return consecutive
		// lines, and the second call keeps an empty trailing field.
		assertArrayEquals(new String[] {"set_spawn_odds", "7"}, (String[])Host.call(script, "splitNextLine"));
		assertArrayEquals(new String[] {"set_text", "a b", "c d", ""}, (String[])Host.call(script, "splitNextLine"));
	}

	/**
	 * The casts to short are needed because Host.call invokes by reflection, which will not narrow
	 * a boxed Integer to a short parameter.
	 */
	private static boolean free(Object level, int x, int y, boolean walking) throws Exception
	{
		return (Boolean)Host.call(level, "canMoveTo", (short)x, (short)y, walking);
	}

	/** A level file gives its bounds, tiles, remaining entities and shifted solids. */
	@Test
	public void levelFileAndSolids() throws Exception
	{
		// A Level made apart from GameState.level, so loading it does not replace the level the
		// game holds.
		Object level = Host.make("Level");
		Host.locked(level, "loadLevel", (byte)1);
		assertEquals((short)640, Host.field(level, "right"));
		assertEquals((short)320, Host.field(level, "bottom"));
		assertEquals((short)800, Host.field(level, "tileCount"));
		assertEquals("the turret and the crate leave the list", (short)4, Host.field(level, "entityCount"));
		// Solid 1 is the wall shifted to x 404, which makes it 16 px wide and so covering x 404 to
		// 419.
		Object wall = ((Object[])Host.field(level, "solids"))[1];
		assertEquals((short)404, Host.field(wall, "x"));
		assertEquals((short)16, Host.field(wall, "width"));

		assertFalse(free(level, 100, 100, false));
		assertTrue(free(level, 100, 200, false));
		// 410 falls inside that wall, so the move is refused even with the flag true.
		assertFalse(free(level, 410, 200, true));
		// Just outside the left and bottom bounds (right 640, bottom 320), so both are refused.
		assertFalse(free(level, -1, 200, false));
		assertFalse(free(level, 100, 321, false));
		// A level shorter than the screen is drawn from its top row.
		Host.put(level, "bottom", (short)160);
		// The test passes if drawing the short level raises no exception.
		Host.call(level, "centerOn", (short)100, (short)100, (short)0);
		Host.call(level, "drawLevel", Image.createImage(176, 176).getGraphics());

		Object pit = Host.make("Level");
		Host.locked(pit, "loadLevel", (byte)2);
		assertFalse("a pit edge stops a walker's check", free(pit, 330, 220, false));
		assertTrue("but not a flyer's", free(pit, 330, 220, true));
		// The lock keeps frames out while GameState.level briefly points at the pit; it is set
		// back to null at the end.
		synchronized (Host.canvas())
		{
			Host.set("GameState.level", pit);
			Host.put(pit, "startY", (short)-100);
			assertTrue((Boolean)Host.call(pit, "checkSolidHit", (short)330, (short)220));
			assertEquals("the pit starts a fall", 4, Host.get("GameState.player.jetpackMode"));
			assertFalse((Boolean)Host.call(pit, "checkSolidHit", (short)100, (short)100));
			Host.set("GameState.level", null);
		}
	}

	/** Hits take health; the lethal hit starts the death, pays the reward and ends the wave. */
	@Test
	public void enemyDamageAndDeath() throws Exception
	{
		Object enemyManager = Host.get("GameState.enemyManager");
		synchronized (Host.canvas())
		{
			Host.call(enemyManager, "clearEnemies");
			// A fresh wave after clearEnemies, so the spawned enemy takes slot 0 and the remaining
			// count starts from it alone.
			Host.call(enemyManager, "startWave", (byte)1);
			Host.call(enemyManager, "spawn", (byte)0, (short)7, (short)100, (short)200, null);
			Object pig = ((Object[])Host.field(enemyManager, "enemies"))[0];
			int armor = (Integer)Host.get("GameState.player.armor");
			// A hit of 2 leaves 4 hit points and stage 8; the following hit of 4 is the lethal
			// one.
			Host.call(enemyManager, "damageEnemy", (short)0, (byte)2);
			assertEquals((short)4, Host.field(pig, "hitPoints"));
			assertEquals((byte)8, Host.field(pig, "stage"));
			Host.call(enemyManager, "damageEnemy", (short)0, (byte)4);
			assertEquals("dying", (byte)2, Host.field(pig, "stage"));
			assertEquals(true, Host.field(pig, "dead"));
			assertEquals(0, Host.call(enemyManager, "remainingCount"));
			// The kill adds 200 to the player's armor value, read before the first hit.
			assertEquals(armor + 200, Host.get("GameState.player.armor"));
			Host.call(enemyManager, "clearEnemies");

			// The turret type is removed at once when killed, and no longer counts as alive.
			Object alive = Host.field(enemyManager, "aliveCount");
			// Unlike the first spawn, which passed null, the turret is given its own Sprite2.
			Host.call(enemyManager, "spawn", (byte)13, (short)7, (short)100, (short)200, Host.make("Sprite2"));
			Host.call(enemyManager, "damageEnemy", (short)0, (byte)100);
			Host.call(enemyManager, "updateTurret", ((Object[])Host.field(enemyManager, "enemies"))[0]);
			assertEquals(alive, Host.field(enemyManager, "aliveCount"));
		}
	}
}
