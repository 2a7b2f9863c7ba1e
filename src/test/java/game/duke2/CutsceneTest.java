package game.duke2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CutsceneTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.startToMenu();
	}

	/** New game opens with the cutscene of mission 1, over the level as its backdrop. */
	private static Object opening() throws Exception
	{
		Host.chooseNewGame();
		Host.await("the opening cutscene", () -> {
			// The state code is read under the canvas lock, so it is never seen halfway through a
			// step.
			synchronized (Host.canvas())
			{
				return Host.code() == 8;
			}
		});
		return Host.get("GameState.cutscene");
	}

	/** Title, text, portrait, pan and a moving actor; FIRE after the key block starts the level. */
	@Test
	public void openingCutsceneThenPlay() throws Exception
	{
		Object scene = opening();
		assertEquals("Mission 1: The Base", ((String[])Host.field(scene, "lines"))[0]);
		assertTrue(((String)Host.field(scene, "text")).startsWith("Aliens hold the base."));
		assertTrue(Host.field(scene, "portrait") != null);
		// This runs under the canvas lock, because frames read the scene while it loads.
		assertTrue("a portrait that loads reports success", (Boolean)Host.locked(scene, "loadPortrait", 1));
		short viewX = (Short)Host.get("GameState.level.view.x");
		Host.await("the pan", () -> (Short)Host.get("GameState.level.view.x") > viewX);
		Host.await("the dropship to move", () -> (Short)Host.field(((Object[])Host.get("GameState.level.anims"))[1], "x") > 0);
		short textX = (Short)Host.field(scene, "textX");
		// This waits for at least 14 px of scroll from where the text stood.
		Host.await("the text to scroll", () -> (Short)Host.field(scene, "textX") <= textX - 14);

		Host.await("play", () -> {
			// FIRE is pressed on every poll, because keys do nothing while the key block lasts.
			Host.action(8);
			synchronized (Host.canvas())
			{
				// Mode 0 alone is not enough: the player's bar sprite shows that the level's
				// player setup has run.
				return Host.code() == 0 && Host.get("GameState.player.barSprite") != null;
			}
		});
		assertEquals("the player at the start", (short)40, Host.get("GameState.player.posX"));
		assertEquals("The Base", Host.get("GameState.level.levelName"));
	}

	/** Keys do nothing during the block; after it, key 6 dismisses the scene. */
	@Test
	public void keyBlock() throws Exception
	{
		Object scene = opening();
		// Holding the lock keeps a frame from ending the block or the scene between these calls.
		synchronized (Host.canvas())
		{
			Host.call(scene, "blockFor", 700);
			// Key 54 is KEY_NUM6, the confirm key.
			Host.call(scene, "onKey", 54);
			assertEquals(0L, Host.field(scene, "dismissAt"));
			Host.call(scene, "blockFor", 0);
			Host.call(scene, "onKey", 54);
			assertEquals(1L, Host.field(scene, "dismissAt"));
		}
		Host.await("play", () -> Host.code() == 0);
	}

	/** The scene ends by itself once the text has scrolled off the left edge. */
	@Test
	public void scrollEnd() throws Exception
	{
		Object scene = opening();
		synchronized (Host.canvas())
		{
			// This puts the text's right end 14 px from the left edge, so a little more scrolling
			// takes it off.
			Host.put(scene, "textX", (short)(14 - (Integer)Host.call("FontRenderer", "measureText", Host.field(scene, "text"))));
		}
		Host.await("play", () -> Host.code() == 0);
	}
}
