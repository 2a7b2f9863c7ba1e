/*
 * Plays the missions through in the host with one shared game start. One test goes from New game
 * through mission 1's lock, key, door and exit, then its closing cutscene, into mission 2 and on
 * to the main menu. The other starts mission 2 directly to check the boss wave and the pit fall.
 * The player is moved with Host.place rather than with keys, and each step waits on the message,
 * position or state code it should produce.
 */
package game.duke2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MissionTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.startToMenu();
	}

	/**
	 * New game -> mission 1 (key, lock, the part behind the door, the exit, the closing cutscene)
	 * -> load_script|2 ->
	 * mission 2 (the timed lock after its countdown) -> the script's end -> the main menu.
	 */
	@Test
	public void missionsPlayThroughToTheMenu() throws Exception
	{
		Host.newGame();
		assertEquals((short)40, Host.get("GameState.player.posX"));

		// At the door without the key, only the locked message appears.
		Host.place(388, 230);
		Host.await("the lock to stay shut", () -> "The door is locked!".equals(Host.message()));
		Host.place(330, 290);
		Host.await("the key", () -> Boolean.TRUE.equals(Host.get("GameState.player.hasKey")));
		// Back at the door with the key, the player is moved to x 440 behind it.
		Host.place(388, 230);
		Host.await("the part behind the door", () -> Host.get("GameState.player.posX").equals((short)440));

		Host.place(600, 230);
		Host.await("the closing cutscene", () -> Host.code() == 8);
		assertEquals("Mission 1 complete", ((String[])Host.field(Host.get("GameState.cutscene"), "lines"))[0]);
		// FIRE is pressed on every poll because the cutscene ignores keys until its key block
		// ends.
		Host.await("mission 2", () -> {
			Host.action(8);
			return Host.code() == 0;
		});
		Host.await("mission 2", () -> "The Pit".equals(Host.get("GameState.level.levelName")));
		assertEquals((byte)2, Host.get("GameState.scriptRunner.mission"));
		assertEquals((byte)1, Host.get("GameState.difficulty"));

		Object script = Host.get("GameState.scriptRunner");
		assertEquals(1, Host.locked(script, "getTimerState"));
		// An end time of 1 ms is already past on the game clock, so the countdown runs out at the
		// next check.
		Host.put(script, "timerEnd", 1L);
		Host.await("the timed lock to run out", () -> "The gate opens when the timer runs out!".equals(Host.message()));
		Host.place(590, 230);
		Host.await("the main menu", () -> Host.code() == 2);
	}

	/**
	 * Mission 2's boss wave holds its last spawn, the boss, until the others are dead; the pit's
	 * edge starts a fall that kills.
	 */
	@Test
	public void bossWaveAndPit() throws Exception
	{
		Host.set("GameState.gameSpeed", (byte)0);
		synchronized (Host.canvas())
		{
			// as New game starts mission 1
			Host.call(Host.canvas(), "setPaused", false);
			Host.call(Host.get("GameState.scriptRunner"), "startLevel", (byte)2);
			Host.call(Host.canvas(), "goOn");
		}
		assertEquals("The Pit", Host.get("GameState.level.levelName"));
		Object enemyManager = Host.get("GameState.enemyManager");
		Host.await("three spawns", () -> (Byte)Host.field(enemyManager, "spawnedCount") == 3);
		Host.await("the pause before the boss", () -> (Byte)Host.field(enemyManager, "phase") == 2);
		// After 1.5 s still three spawns: the boss stays held while the others live.
		Thread.sleep(1500);
		assertEquals((byte)3, Host.field(enemyManager, "spawnedCount"));

		Object[] enemies = (Object[])Host.field(enemyManager, "enemies");
		synchronized (Host.canvas())
		{
			for (int i = 0; i < enemies.length; i++)
			{
				// Only slots with a nonzero stage are damaged, and 100 is enough to kill each.
				if ((Byte)Host.field(enemies[i], "stage") != 0)
				{
					Host.call(enemyManager, "damageEnemy", (short)i, (byte)100);
				}
			}
		}
		Host.await("the boss", () -> (Byte)Host.field(enemyManager, "spawnedCount") == 4);
		boolean boss = false;
		for (Object enemy : enemies)
		{
			// Type 10 in an active slot after the fourth spawn is the held boss.
			boss |= (Byte)Host.field(enemy, "type") == 10 && (Byte)Host.field(enemy, "stage") != 0;
		}
		assertTrue("the tanker is the last spawn", boss);

		// The pit edge the level test also uses for its walker check.
		Host.place(330, 220);
		Host.await("the fall", () -> "Duke fell to his death! Press OK!".equals(Host.message()));
	}
}
