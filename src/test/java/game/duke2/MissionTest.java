package game.duke2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionTest
{
	/**
	 * New game -> mission 1 (key, lock, the part behind the door, the exit) -> load_script|2 ->
	 * mission 2 (the timed lock after its countdown) -> the script's end -> the main menu.
	 */
	@Test
	public void missionsPlayThroughToTheMenu() throws Exception
	{
		Host.startToMenu();
		Host.newGame();
		assertEquals((short)40, Host.get("GameState.hud.posX"));

		Host.place(388, 230);
		Host.await("the lock to stay shut", () -> "The door is locked!".equals(Host.message()));
		Host.place(330, 290);
		Host.await("the key", () -> Boolean.TRUE.equals(Host.get("GameState.hud.stunned")));
		Host.place(388, 230);
		Host.await("the part behind the door", () -> Host.get("GameState.hud.posX").equals((short)440));

		Host.place(600, 230);
		Host.await("mission 2", () -> "The Pit".equals(Host.get("GameState.level.levelName")));
		assertEquals((byte)2, Host.get("GameState.inventory.mission"));
		assertEquals((byte)1, Host.get("GameState.difficulty"));

		Object script = Host.get("GameState.inventory");
		assertEquals(1, Host.locked(script, "getTimerState"));
		Host.put(script, "timerEnd", 1L);
		Host.await("the timed lock to run out", () -> "The gate opens when the timer runs out!".equals(Host.message()));
		Host.place(590, 230);
		Host.await("the main menu", () -> Host.code() == 2);
	}
}
