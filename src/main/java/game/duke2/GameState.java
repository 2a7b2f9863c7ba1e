/*
 * Holds the state every class shares as static fields: the display and midlet, the one current
 * canvas, the soft-key commands, random helpers and a frame clock. The current canvas is stored
 * with a kind byte, so getGameCanvas and getSplashCanvas return null when the other kind or none
 * is current, and releaseCanvas must run before a new one is set. The clock is driven by
 * updateFrameTime, which gives a clamped per-frame delta and adds it to elapsed time only while
 * setTimerPaused has not paused it. showError drops game resources and switches the game canvas to
 * mode 24.
 */
package game.duke2;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class GameState
{

	public static int SCREEN_MENU = 0;
	public static int SCREEN_GAME = 1;

	public static int SCREEN_SPLASH = 2;
	public static int currentMode = SCREEN_MENU;
	public static SaveStore saveStore = null;
	public static Duke2 midlet = null;
	public static Display display = null;
	private static Canvas currentCanvas = null;
	/**
	 * 0 for none, 1 for a GameScreen, 2 for a SplashCanvas; it always changes together with
	 * currentCanvas.
	 */
	private static byte currentCanvasKind = 0;
	public static Command selectCommand = null;
	public static Command backCommand = null;
	public static Command exitCommand = null;
	public static Command pauseCommand = null;
	public static Random random = null;
	public static short screenWidth = 0;
	public static short screenHeight = 0;
	public static short centerX = 0;
	public static short centerY = 0;
	public static boolean musicOn = true;
	public static boolean sfxOn = true;
	public static byte gameSpeed = 0;
	public static byte difficulty = 0;
	/**
	 * showError does nothing while this holds 24; SplashCanvas checks it for 20.
	 */
	private static byte stateCode = 2;
	public static String errorMessage = "";
	public static boolean timerPaused = false;

	public static Level level = null;
	public static Player player = null;
	public static EnemyManager enemyManager = null;
	public static Cutscene cutscene = null;
	public static ScriptRunner scriptRunner = null;
	public static SpriteManager spriteManager = null;
	public static RenderQueue renderQueue = null;
	public static boolean loaded = false;
	public static long frameDelta = 1L;
	private static long lastFrameTime = 0L;
	private static long elapsedTime = 0L;
	private static long pausedTime = 0L;
	private static long pauseStart = 0L;

	public static void checkVersion()
	{

		String appProperty;
		if ((appProperty = midlet.getAppProperty("MIDlet-Version")) == null)
		{
			return;
		}
	}

	public static void releaseResources()
	{

		boolean hadGameCanvas = false;

		if (getGameCanvas() != null)
		{
			// setActive(true) here is matched by setPaused(false) after collection, and both run
			// only when a game canvas was current on entry.
			getGameCanvas().setActive(true);
			hadGameCanvas = true;
		}

		level = null;

		if (enemyManager != null)
		{
			enemyManager.releaseResources();
		}

		if (spriteManager != null)
		{
			spriteManager.reset();
		}

		if (cutscene != null)
		{
			cutscene.reset();
		}

		if (player != null)
		{
			player.setPosX((short)20);
		}

		System.gc();

		if (hadGameCanvas)
		{
			getGameCanvas().setPaused(false);
		}
	}

	public static void setGameCanvas(GameScreen canvas)
	{

		currentCanvas = canvas;
		currentCanvasKind = 1;
	}

	public static void setSplashCanvas(SplashCanvas canvas)
	{

		currentCanvas = canvas;
		currentCanvasKind = 2;
	}

	public static GameScreen getGameCanvas()
	{
		if (currentCanvasKind == 1)
		{
			return (GameScreen)currentCanvas;
		}
		return null;
	}

	public static SplashCanvas getSplashCanvas()
	{
		if (currentCanvasKind == 2)
		{
			return (SplashCanvas)currentCanvas;
		}
		return null;
	}

	public static Canvas getCanvas()
	{
		return currentCanvas;
	}

	public static int getGameAction(int keyCode)
	{
		// Throws NullPointerException when no canvas is current, as right after releaseCanvas.
		return currentCanvas.getGameAction(keyCode);
	}

	public static void releaseCanvas()
	{

		switch (currentCanvasKind)
		{

			// A game canvas is released and unloaded; a splash canvas only pauses the shared
			// clock. Either way the tracked canvas is cleared.
			case 1:
				((GameScreen)currentCanvas).setActive(true);
				((GameScreen)currentCanvas).releaseResources();
				((GameScreen)currentCanvas).unload();
				break;
			case 2:
				SplashCanvas.pauseTimers();
				break;
			default:
				break;
		}

		currentCanvas = null;
		currentCanvasKind = 0;
	}

	public static int randomInt(int max)
	{
		// Reduces a random int to 0..max-1; with nextInt giving -37 and max 10, abs gives 37 and
		// the result is 7. max must not be zero, or the modulo throws ArithmeticException.
		return Math.abs(random.nextInt()) % max;
	}

	public static short randomShort(int max)
	{
		return (short)(Math.abs(random.nextInt()) % max);
	}

	public static void clearCommands(Displayable screen)
	{

		// The host's removeCommand throws on null, so only the commands that exist are removed.
		Command[] commands = {backCommand, exitCommand, selectCommand, pauseCommand};
		for (int i = 0; i < commands.length; i++)
		{
			if (commands[i] != null)
			{
				screen.removeCommand(commands[i]);
			}
		}

		// Cleared so that setupCommands only shows the commands the new mode creates.
		backCommand = null;
		exitCommand = null;
		selectCommand = null;
		pauseCommand = null;
	}

	public static void setupCommands(int mode, Displayable screen, CommandListener listener)
	{

		// Clearing first keeps commands of the previous mode off the screen.
		clearCommands(screen);

		switch (mode)
		{

			case 0:
				selectCommand = new Command("Weapon", Command.OK, 2);
				// falls through: this mode also gets the Pause command
			case 8:
			case 19:
				pauseCommand = new Command("Pause", Command.SCREEN, 1);
				break;
			case 2:
			case 11:
			case 29:
				selectCommand = new Command("Select", Command.OK, 1);
				break;
			case 3:
			case 4:
			case 6:
			case 7:
			case 14:
			case 15:
			case 20:
			case 28:
				backCommand = new Command("Back", Command.BACK, 2);
				selectCommand = new Command("Select", Command.OK, 1);
				break;
			case 9:
				selectCommand = new Command("Continue", Command.OK, 1);
				backCommand = new Command("Quit", Command.BACK, 2);
				break;
			case 10:
			case 22:
				selectCommand = new Command("Select", Command.OK, 1);
				break;
			case 12:
			case 13:
				backCommand = new Command("Back", Command.BACK, 1);
				break;
			case 23:
				exitCommand = new Command("Exit", Command.EXIT, 2);
				break;
			case 24:
				selectCommand = new Command("Continue", Command.OK, 1);
				break;
			default:
				break;
		}

		// Only created commands are added, in the order back, exit, select, pause; a mode with no
		// case leaves the screen with none.
		if (backCommand != null)
		{
			screen.addCommand(backCommand);
		}

		if (exitCommand != null)
		{
			screen.addCommand(exitCommand);
		}

		if (selectCommand != null)
		{
			screen.addCommand(selectCommand);
		}

		if (pauseCommand != null)
		{
			screen.addCommand(pauseCommand);
		}

		screen.setCommandListener(listener);
	}

	public static void setStateCode(byte code)
	{
		stateCode = code;
	}

	public static byte getStateCode()
	{
		return stateCode;
	}

	public static void showError(String message)
	{
		// When the state code is 24 the call is ignored, so resources are not released again and
		// errorMessage is unchanged.
		if (stateCode != 24)
		{

			releaseResources();
			errorMessage = message;
			System.out.println(message);

			// The error screen is a mode of the game canvas; with none current the message is
			// only printed.
			if (getGameCanvas() != null)
			{
				getGameCanvas().setMode(24);
			}
		}
	}

	public static void resetTimers()
	{

		pausedTime = 0L;
		pauseStart = 0L;
		frameDelta = 1L;
		lastFrameTime = 0L;
		elapsedTime = 0L;
		timerPaused = false;
	}

	public static void setTimerPaused(boolean paused)
	{
		// Only a change of state acts: a second pause keeps the first pauseStart, and an unpause
		// while running adds nothing.
		if (paused && !timerPaused)
		{

			pauseStart = System.currentTimeMillis();
			timerPaused = true;
		}
		else if (!paused && timerPaused)
		{

			// Pausing at 10000 ms and resuming at 10400 ms adds 400 to pausedTime.
			pausedTime += System.currentTimeMillis() - pauseStart;
			pauseStart = 0L;
			timerPaused = false;
		}
	}

	public static void startTimer()
	{

		lastFrameTime = System.currentTimeMillis();
		pausedTime = 0L;

		// When the clock is already paused, the pause interval restarts at the new base time.
		if (timerPaused)
		{
			pauseStart = lastFrameTime;
		}
		else
		{
			pauseStart = 0L;
		}
	}

	public static void updateFrameTime()
	{

		long currentTime = System.currentTimeMillis();
		frameDelta = currentTime - lastFrameTime;

		// Clamped to 1..100 ms: calls 250 ms apart give 100, two in the same millisecond give 1,
		// and the first call after resetTimers, with lastFrameTime 0, also gives 100.
		if (frameDelta < 1L)
		{
			frameDelta = 1L;
		}

		if (frameDelta > 100L)
		{
			frameDelta = 100L;
		}

		lastFrameTime = currentTime;

		// While paused the base time still moves on, so the pause itself is never counted as one
		// long frame.
		if (!timerPaused)
		{
			elapsedTime += frameDelta;
		}
	}

	public static long getLastFrameTime()
	{
		return lastFrameTime;
	}

	public static long getElapsedTime()
	{
		return elapsedTime;
	}

	public static int packRgb(int r, int g, int b)
	{
		// Packs three 8-bit channels as 0xRRGGBB; r 255, g 128, b 0 give 0xFF8000. Values above
		// 255 spill into the next channel.
		return r << 16 | g << 8 | b;
	}
}
