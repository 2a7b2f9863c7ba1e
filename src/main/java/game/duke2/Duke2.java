/*
 * Starts the game as a MIDlet: the constructor fills the shared GameState fields (display, midlet,
 * seeded random), opens the save store and loads its data, then loads sounds, fonts and menu
 * images. startApp shows the splash sequence on a fresh start, and otherwise puts the current
 * canvas back on screen and resumes it. pauseApp pauses the game canvas or the splash clock. Every
 * screen switch first goes through GameState.releaseCanvas, so only one canvas is tracked at a
 * time.
 */
package game.duke2;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Duke2 extends MIDlet implements CommandListener
{
	public static boolean paused = false;

	public Duke2()
	{
		GameState.display = Display.getDisplay(this);
		GameState.timerPaused = false;
		
		// Set before checkVersion, which reads the application property through this field.
		GameState.midlet = this;
		GameState.checkVersion();

		GameState.random = new Random();
		GameState.random.setSeed(System.currentTimeMillis());

		try
		{
			this.initGame();
			// Runs only after initGame opened the store; any exception lands in showError, which
			// at this point has no game canvas and so only prints the message.
			GameState.saveStore.loadAll();
		}
		catch (Exception e)
		{
			GameState.showError(e.getMessage());
		}

		Sound.loadSounds();

		FontRenderer.loadFonts("/font_base.png", "/font_high.png");
		FontRenderer.loadSplash("/menu/duke_generic.png");
		FontRenderer.loadTitle("/menu/menu_selector.png");
	}

	private void initGame()
	{
		if (GameState.saveStore != null)
		{
			GameState.saveStore.close();
			GameState.saveStore = null;
			System.gc();
		}

		GameState.saveStore = new SaveStore();
		if (!GameState.saveStore.open())
		{
			// A failed open ends the app through destroyApp.
			exitGame();
		}
	}

	public final void startApp()
	{
		if (!GameState.timerPaused)
		{

			showSplash(1, false, (byte)2);
		}
		else
		{

			if (GameState.getCanvas() != null)
			{

				GameState.display.setCurrent(GameState.getCanvas());

				if (GameState.getGameCanvas() != null)
				{
					GameState.getGameCanvas().setPaused(false);
				}
				else
				{
					if (GameState.getSplashCanvas() != null)
					{
						GameState.getSplashCanvas().resume();
					}
				}
			}
		}
		paused = false;
	}

	private static void showSplash(int step, boolean paused, byte splashType)
	{

		GameState.releaseCanvas();
		System.gc();

		GameState.setSplashCanvas(new SplashCanvas(step, paused, splashType));

		GameState.display.setCurrent(GameState.getCanvas());
	}

	public static void startNewGame()
	{

		GameState.releaseCanvas();
		System.gc();

		GameState.setGameCanvas(new GameScreen());
		GameScreen canvas = GameState.getGameCanvas();

		canvas.init();
		canvas.setMode(2);

		GameState.display.setCurrent(canvas);
		canvas.setPaused(true);
	}

	public final void pauseApp()
	{
		paused = true;

		if (GameState.getGameCanvas() != null)
		{

			if (Sound.currentSlot >= 13)
			{
				Sound.stopCurrent();
			}
			GameState.getGameCanvas().setActive(false);
		}
		else if (GameState.getSplashCanvas() != null)
		{
			// Pausing the shared clock also makes startApp take its resume branch next time.
			SplashCanvas.pauseTimers();
			return;
		}
	}

	public final void destroyApp(boolean unconditional)
	{

		Sound.stopCurrent();

		Sound.release();
		if (GameState.saveStore != null)
		{
			GameState.saveStore.close();
			GameState.saveStore = null;
			System.gc();
		}
		notifyDestroyed();
	}

	public final void exitGame()
	{
		destroyApp(true);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (command != List.SELECT_COMMAND && command.getCommandType() != 4)
		{
			if (command.getCommandType() == 2)
			{
				return;
			}
			if (command.getCommandType() == 7)
			{
				return;
			}
			return;
		}
	}
}
