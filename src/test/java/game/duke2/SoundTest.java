package game.duke2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Music and effects through the host's media API (MicroEmulator's javax.microedition.media). */
public class SoundTest
{
	/**
	 * These are noted before the menu because later tests change the music.
	 */
	private static int splashStep;
	private static int introState;

	/** Starts the game, steps the splash with keys and notes its step when the music starts. */
	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
		Object splash = Host.canvas();
		Host.await("the intro", () -> {
			// Mode 1 means music is playing. Until then, key 49 ('1') advances the splash every
			// 100 ms.
			if (sound("currentMode").equals(1))
			{
				return true;
			}
			Host.key(49);
			Thread.sleep(100);
			return false;
		});
		splashStep = (Integer)Host.field(splash, "splashStep");
		// The state is read here, before toMenu and later tests stop the intro.
		introState = ((Player)((Object[])sound("musicPlayers"))[0]).getState();
		Host.toMenu();
	}

	private static Object sound(String name) throws Exception
	{
		return Host.get("Sound." + name);
	}

	/** A player of the host for the given slot, as loadSounds creates them from a resource. */
	private static Player hostPlayer() throws Exception
	{
		// A fresh host player from the intro resource, for a test to place in an effect slot.
		InputStream midi = SoundTest.class.getResourceAsStream("/sound/intro.mid");
		return Manager.createPlayer(midi, "audio/midi");
	}

	/** The intro loops from the splash image step; set_midi switches; play and Music off stop it. */
	@Test
	public void musicThroughTheGame() throws Exception
	{
		assertEquals("the splash image step", 5, splashStep);
		assertEquals(Player.STARTED, introState);
		// Slot 2 stays empty.
		assertNull("the host has no player for AMR effects", ((Object[])sound("sfxPlayers"))[2]);

		Host.newGame();
		// -1 means there is no current sound.
		assertEquals("play stops the music", -1, sound("currentSlot"));
		Host.chooseNewGame();
		Host.await("the briefing music of the opening cutscene", () -> Host.code() == 8 && sound("currentSlot").equals(1));

		Host.locked(Host.canvas(), "backToMenu");
		Object menu = Host.field(Host.canvas(), "mainMenu");
		// Item 1 is the Music toggle. The first select turns music off and stops it; the second
		// turns it on and starts slot 0.
		Host.locked(Host.canvas(), "onItemSelected", ((Object[])Host.field(menu, "items"))[1]);
		assertEquals(-1, sound("currentSlot"));
		Host.locked(Host.canvas(), "onItemSelected", ((Object[])Host.field(menu, "items"))[1]);
		assertEquals("Music on plays the intro again", 0, sound("currentSlot"));
	}

	/** An effect repeated within 700 ms of its start is dropped; after that a finished one restarts. */
	@Test
	public void effectRepeatRule() throws Exception
	{
		Player shot = hostPlayer();
		synchronized (Host.canvas())
		{
			((Object[])sound("sfxPlayers"))[0] = shot;
			Host.call("Sound", "stopCurrent");
			Host.call("Sound", "playSfx", 13, 1);
		}
		long first = (Long)sound("lastSfxTime");
		assertEquals(Player.STARTED, shot.getState());
		shot.stop();
		// This call comes within 700 ms of the first start, so it is dropped: the time stays the
		// same and the stopped player stays stopped.
		Host.locked("Sound", "playSfx", 13, 1);
		assertEquals(first, sound("lastSfxTime"));
		assertTrue(shot.getState() != Player.STARTED);
		// 750 ms passes the 700 ms window.
		Thread.sleep(750);
		Host.locked("Sound", "playSfx", 13, 1);
		assertTrue((Long)sound("lastSfxTime") > first);
		assertEquals(Player.STARTED, shot.getState());

		// Effects follow the Sound setting, not the Music one.
		shot.stop();
		// The window is waited out again so that only the Music setting differs.
		Thread.sleep(750);
		Host.set("GameState.musicOn", false);
		Host.locked("Sound", "playSfx", 13, 1);
		Host.set("GameState.musicOn", true);
		assertEquals(Player.STARTED, shot.getState());
	}

	/** stopCurrent forgets the current sound, also when stopping it fails. */
	@Test
	public void stopCurrentClearsItsState() throws Exception
	{
		synchronized (Host.canvas())
		{
			Host.call("Sound", "playLoop", 0, -1);
			Host.call("Sound", "stopCurrent");
			assertEquals(0, sound("currentMode"));
			assertEquals(-1, sound("currentSlot"));
			// Mode 2 is an effect.
			Host.set("Sound.currentMode", 2);
			Host.set("Sound.currentSlot", 14); // an effect without a player: stop throws
			Host.call("Sound", "stopCurrent");
			assertEquals(0, sound("currentMode"));
			assertEquals(-1, sound("currentSlot"));
			assertEquals(0, sound("currentLoops"));
		}
	}

	/** restartLoop plays endless music again, and only endless music. */
	@Test
	public void restartLoopOnlyForEndlessMusic() throws Exception
	{
		Player intro = (Player)((Object[])sound("musicPlayers"))[0];
		Player briefing = (Player)((Object[])sound("musicPlayers"))[1];
		synchronized (Host.canvas())
		{
			// Loops -1 is endless and gets restarted, while loops 1 plays once and does not.
			Host.call("Sound", "playLoop", 0, -1);
			intro.stop();
			Host.call("Sound", "restartLoop");
			assertEquals(Player.STARTED, intro.getState());

			Host.call("Sound", "playLoop", 1, 1);
			briefing.stop();
			Host.call("Sound", "restartLoop");
			assertTrue(briefing.getState() != Player.STARTED);
		}
	}
}
