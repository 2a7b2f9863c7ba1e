package game.duke2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.Test;

public class MenuTest
{
	/**
	 * The MIDP Canvas game action values for UP, DOWN and FIRE.
	 */
	private static final int UP = 1, DOWN = 6, FIRE = 8;

	/** One start of the game serves the tests of this class; each leaves the main menu up. */
	@BeforeClass
	public static void start() throws Exception
	{
		Host.startToMenu();
	}

	/** The main menu, with the first item selected. */
	private static Object menu() throws Exception
	{
		// The selection is reset each time because the tests share one start and one menu, and any
		// test may leave another item selected.
		Object menu = Host.field(Host.canvas(), "mainMenu");
		Host.call(menu, "setSelected", 0);
		return menu;
	}

	private static String selected(Object menu) throws Exception
	{
		return (String)Host.call(Host.call(menu, "getSelectedItem"), "getText");
	}

	/** Music, Sound and Speed change and save at once; after Exit and a new start they are back. */
	@Test
	public void settingsPersistAcrossExitAndRestart() throws Exception
	{
		Object menu = menu();
		// Menu actions take effect asynchronously, so each step waits for the item text instead of
		// asserting at once.
		Host.action(DOWN);
		Host.action(FIRE);
		Host.await("music off", () -> "Music: Off".equals(selected(menu)));
		Host.action(DOWN);
		Host.action(FIRE);
		Host.await("sound off", () -> "Sound: Off".equals(selected(menu)));
		Host.action(DOWN);
		// Each FIRE steps the speed once, so the number of presses is tied to the expected "Speed:
		// 3".
		for (int i = 0; i < 3; i++)
		{
			Host.action(FIRE);
		}
		Host.await("speed 3", () -> "Speed: 3".equals(selected(menu)));

		Host.action(DOWN);
		// Exit comes right after Speed, so one more DOWN reaches it.
		Host.await("Exit", () -> "Exit".equals(selected(menu)));
		Host.action(FIRE);
		// The MIDlet's end shows as the save store and the effect players being released.
		Host.await("the MIDlet to end", () -> Host.get("GameState.saveStore") == null);
		assertNull(Host.get("Sound.sfxPlayers"));

		Host.restart();
		assertEquals(Boolean.FALSE, Host.get("GameState.musicOn"));
		assertEquals(Boolean.FALSE, Host.get("GameState.sfxOn"));
		// The cast is needed because assertEquals compares boxed values, and an Integer 3 would
		// not equal the Byte read back.
		assertEquals((byte)3, Host.get("GameState.gameSpeed"));
		// Restart builds a new menu, so the old reference can't be reused. One DOWN from the first
		// item lands on Music.
		Object again = Host.field(Host.toMenu(), "mainMenu");
		Host.action(DOWN);
		Host.await("the saved music setting in the menu", () -> "Music: Off".equals(selected(again)));
	}

	/** The selection wraps at both ends. */
	@Test
	public void menuSelectionWrapsAround() throws Exception
	{
		Object menu = menu();
		Host.action(UP);
		Host.await("the last item", () -> "Exit".equals(selected(menu)));
		Host.action(DOWN);
		Host.await("the first item", () -> "New game".equals(selected(menu)));
	}

	/** A store with a record count other than 0 or 5 is deleted and written again with 5. */
	@Test
	public void saveStoreRecreatesAStoreOfAnotherSize() throws Exception
	{
		// The game's five records must already be there. The record added here makes six, a size
		// that open must not keep.
		RecordStore store = RecordStore.openRecordStore("duke2save", true);
		store.addRecord(new byte[] {1}, 0, 1);
		assertEquals(6, store.getNumRecords());
		store.closeRecordStore();

		// This is set before open so that the rewritten fourth record carries it. RMS record IDs
		// start at 1, so getRecord(4) is that record.
		Host.set("GameState.gameSpeed", (byte)4);
		Object save = Host.make("SaveStore");
		assertTrue((Boolean)Host.call(save, "open"));
		store = RecordStore.openRecordStore("duke2save", false);
		assertEquals(5, store.getNumRecords());
		assertEquals(4, store.getRecord(4)[0]);
	}

	/** An unknown script command shows the error screen; Continue goes back to the main menu. */
	@Test
	public void errorScreenReturnsToTheMenu() throws Exception
	{
		Object screen = Host.canvas();
		Object script = Host.get("GameState.scriptRunner");
		// The three script steps run under the canvas's lock, so they act as one step against
		// other code that locks the canvas.
		synchronized (screen)
		{
			// The command name is the text before '|', as the expected message shows.
			Host.put(script, "lines", new String[] {"bogus|1"});
			Host.put(script, "lineCount", 1);
			Host.call(script, "processLines");
		}
		assertEquals(24, Host.code());
		assertEquals("Unknown command in script!: bogus", Host.get("GameState.errorMessage"));
		Command next = (Command)Host.get("GameState.selectCommand");
		assertEquals("Continue", next.getLabel());
		Host.display().commandAction(next, (Displayable)screen);
		Host.await("the main menu", () -> Host.code() == 2);
	}

	/** The host's pauseApp stops the frames and the game clock; startApp shows the canvas again. */
	@Test
	public void hostPauseAndResume() throws Exception
	{
		Object screen = Host.canvas();
		MIDletBridge.getMIDletAccess().pauseApp();
		assertNull(Host.field(screen, "frames"));
		assertEquals(Boolean.TRUE, Host.get("GameState.timerPaused"));

		MIDletBridge.getMIDletAccess().startApp();
		assertTrue(Host.field(screen, "frames") != null);
		assertEquals(Boolean.FALSE, Host.get("GameState.timerPaused"));
		Host.await("the canvas shown again", () -> Host.display().getCurrent() == screen);
	}

	/** In play, Weapon switches as key 3 does; Pause shows the paused screen, Continue resumes and Quit leaves. */
	@Test
	public void pauseAndWeaponCommandsInPlay() throws Exception
	{
		Host.newGame();
		Displayable screen = (Displayable)Host.canvas();
		// One command slot is relabelled: it reads Weapon in play and Continue when paused.
		Command weapon = (Command)Host.get("GameState.selectCommand");
		assertEquals("Weapon", weapon.getLabel());
		Host.display().commandAction(weapon, screen);
		Host.await("the weapon switch", () -> "You only have a Pistol!".equals(Host.message()));

		Host.display().commandAction((Command)Host.get("GameState.pauseCommand"), screen);
		Host.await("the paused screen", () -> Host.code() == 9);
		// While paused, the elapsed time must not move during the 200 ms sleep.
		long clock = (Long)Host.call("GameState", "getElapsedTime");
		Thread.sleep(200);
		assertEquals("the game clock stands still", clock, Host.call("GameState", "getElapsedTime"));
		Command resume = (Command)Host.get("GameState.selectCommand");
		assertEquals("Continue", resume.getLabel());
		Host.display().commandAction(resume, screen);
		// Resumed play must show code 0 and also move the clock past its paused value.
		Host.await("play again", () -> Host.code() == 0 && (Long)Host.call("GameState", "getElapsedTime") > clock);

		Host.display().commandAction((Command)Host.get("GameState.pauseCommand"), screen);
		Host.await("the paused screen", () -> Host.code() == 9);
		Command quit = (Command)Host.get("GameState.backCommand");
		assertEquals("Quit", quit.getLabel());
		Host.display().commandAction(quit, screen);
		Host.await("the main menu", () -> Host.code() == 2);
	}
}
